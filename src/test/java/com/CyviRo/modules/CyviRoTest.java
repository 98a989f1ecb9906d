/*
 * Runs CyviRo.main end to end against a temporary game folder. The runner's paths are static
 * fields, so useGameDir points them at the test folder before each run. The first test uses one
 * jar for each classification route; the others cover a cut-off ModData download and a game folder
 * without mods.
 */
package com.CyviRo.modules;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CyviRoTest {

    @TempDir
    Path dir;

    /**
     * These statics are shared by every test in the JVM, so each test has to set them before
     * calling main.
     */
    private void useGameDir(Path game) {
        CyviRoRunner.baseFolderPath = game.toString();
        CyviRoRunner.dataFolderPath = game.resolve("cyviro_data").toString();
        CyviRoRunner.modDataPath = game.resolve("cyviro_data/ModData.txt").toString();
        CyviRoRunner.jsonFilePath = game.resolve("cyviro_data/mod_environments.json").toString();
    }

    private static String[] names(Path folder) {
        // File.list gives no fixed order, so the names are sorted before comparing; a missing
        // folder gives null.
        String[] names = folder.toFile().list();
        Arrays.sort(names);
        return names;
    }

    @Test
    void classifiesEveryJarIntoItsFolder() throws Exception {
        Path game = dir.resolve("game");
        Path mods = Files.createDirectories(game.resolve("mods"));
        // Listed only in the shared JSON, as "optional", so it should land in "服务端可选".
        TestSupport.jar(mods, "shared.jar", "fabric.mod.json", "{\"id\": \"sharedmod\", \"name\": \"Shared\"}");
        // The catalog keys this jar's SHA-1 to a Modrinth project with server_side "required".
        String fast = TestSupport.jar(mods, "fast.jar", "fabric.mod.json", "{\"id\": \"fastmod\", \"name\": \"Fast\"}");
        // Found through the "Wiki Thing|维基物品" line and the mcmod entry whose env reads "客户端需装,
        // 服务端无效", so it should give "unsupported".
        TestSupport.jar(mods, "wiki.jar", "META-INF/mods.toml", "[[mods]]\nmodId=\"wikimod\"\ndisplayName=\"Wiki Thing\"\n");
        // Not a zip, so no source can name it and it should end up in "无法识别".
        Files.writeString(mods.resolve("mystery-1.0.jar"), "not a zip");
        Files.createDirectories(game.resolve("服务端需装"));
        // A file from an earlier run that the clearing step must remove.
        Files.writeString(game.resolve("服务端需装/stale.jar"), "old");

        HttpServer server = TestSupport.stub(dir.resolve("data"),
            "ModData.txt", "jei|物品管理器 (Just Enough Items/JEI)\nWiki Thing|维基物品\n",
            "mod_environments.json", "{\"sharedmod\": \"optional\"}",
            "catalog.json", """
                {"modrinth": {"versions": {"%s": "P1"}, "projects": {"P1": {"title": "Fast", "server_side": "required"}}},
                 "mcmod": {"2": {"name": "[WT] 维基物品 (Wiki Thing)", "env": "客户端需装, 服务端无效"}}}
                """.formatted(ModProcessor.getFileSha1(fast)));
        try {
            useGameDir(game);
            String url = TestSupport.url(server);
            CyviRo.main(new String[]{url + "/ModData.txt", url});

            // Only fast.jar remains, which shows stale.jar was removed.
            assertArrayEquals(new String[]{"fast.jar"}, names(game.resolve("服务端需装")));
            assertArrayEquals(new String[]{"shared.jar"}, names(game.resolve("服务端可选")));
            assertArrayEquals(new String[]{"wiki.jar"}, names(game.resolve("服务端无效")));
            assertArrayEquals(new String[]{"mystery-1.0.jar"}, names(game.resolve("无法识别")));
            // The mods folder still holds all four jars because they are copied, not moved.
            assertArrayEquals(new String[]{"fast.jar", "mystery-1.0.jar", "shared.jar", "wiki.jar"}, names(mods));
            assertTrue(Files.exists(game.resolve("cyviro_data/ModData.txt")));

            JsonObject local = JsonParser.parseString(Files.readString(Path.of(CyviRoRunner.jsonFilePath))).getAsJsonObject();
            String stored = new String(URI.create(url + "/mod_environments.json").toURL().openStream().readAllBytes(),
                StandardCharsets.UTF_8);
            JsonObject remote = JsonParser.parseString(stored).getAsJsonObject();
            // Both the local file and the served file must hold the new results, which checks
            // saving as well as uploading.
            for (JsonObject environments : new JsonObject[]{local, remote}) {
                assertEquals("required", environments.get("fastmod").getAsString());
                assertEquals("unsupported", environments.get("wikimod").getAsString());
            }
        } finally {
            server.stop(0);
        }
    }

    @Test
    void droppedModDataDownloadLeavesNoFile() throws Exception {
        Path mods = Files.createDirectories(dir.resolve("mods"));
        TestSupport.jar(mods, "jei.jar", "fabric.mod.json", "{\"id\": \"jei\"}");
        // Bound to an ephemeral loopback port with a backlog of one.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket client = socket.accept()) {
                    client.getInputStream().read(new byte[4096]);
                    // Content-Length promises 100 bytes but the body is shorter and the socket
                    // then closes, so the client gets a truncated body.
                    client.getOutputStream().write(
                        "HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\njei|物品管理器\n".getBytes(StandardCharsets.UTF_8));
                } catch (IOException e) {
                    // the client has gone; nothing left to send
                }
            }).start();
            useGameDir(dir);
            // Nothing listens on port 1, so every server call fails.
            CyviRo.main(new String[]{"http://127.0.0.1:" + socket.getLocalPort() + "/ModData.txt", "http://127.0.0.1:1"});
        }
        // A truncated download must not leave a partial ModData.txt.
        assertFalse(Files.exists(dir.resolve("cyviro_data/ModData.txt")));
    }

    @Test
    void gameDirWithoutModsLeavesNoOutputFolders() throws Exception {
        useGameDir(dir);
        // With no mods folder, the game folder must stay empty, with no output folders created.
        CyviRo.main(new String[]{"http://127.0.0.1:1/ModData.txt", "http://127.0.0.1:1"});
        assertEquals(0, dir.toFile().list().length);
    }
}

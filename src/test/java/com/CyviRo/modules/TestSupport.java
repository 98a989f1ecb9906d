package com.CyviRo.modules;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubs.StubServer;

/** Test helpers: small jars, and the stand-in server started on data made by the test. */
final class TestSupport {

    /** Writes a zip named {@code name} holding the given entry name / content pairs. */
    static String jar(Path dir, String name, String... entries) throws IOException {
        Path jar = dir.resolve(name);
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(jar))) {
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return jar.toString();
    }

    /** Writes the file name / content pairs into dataDir, starts the stand-in on it and points every online lookup at it. */
    static HttpServer stub(Path dataDir, String... files) throws IOException {
        Files.createDirectories(dataDir);
        for (int i = 0; i < files.length; i += 2) {
            Files.writeString(dataDir.resolve(files[i]), files[i + 1]);
        }
        HttpServer server = StubServer.start(0, dataDir);
        String url = url(server);
        ModProcessor.modrinthApiUrl = url;
        ModProcessor.mcmodUrl = url;
        ModSearcher.mcmodSearchUrl = url;
        CurseForgeManager.curseForgeApiUrl = url;
        return server;
    }

    static String url(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }
}

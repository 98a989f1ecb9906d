/*
 * Checks the fingerprint hash against fixed values and the slug lookup on a jar the catalog does
 * not list. Jars and an HttpServer serving a catalog keyed by the known jar's fingerprint come
 * from TestSupport.
 */
package com.CyviRo.modules;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CurseForgeManagerTest {

    @TempDir
    Path dir;

    @Test
    void fingerprintSkipsWhitespaceBytes() throws Exception {
        // "Hello World\r\n" filters to 10 bytes, which gives two blocks and a 2-byte tail;
        // "abcdefg h" filters to "abcdefgh", 8 bytes, with no tail.
        assertEquals(1756117720L, CurseForgeManager.getFingerprint(Files.writeString(dir.resolve("a"), "Hello World\r\n").toString()));
        assertEquals(1080400154L, CurseForgeManager.getFingerprint(Files.writeString(dir.resolve("b"), "abcdefg h").toString()));
    }

    @Test
    void slugOfAKnownJarFindsItsModDataLine() throws Exception {
        String known = TestSupport.jar(dir, "known.jar", "fabric.mod.json", "{\"id\": \"waystones\"}");
        String unknown = TestSupport.jar(dir, "unknown.jar", "fabric.mod.json", "{\"id\": \"other\"}");
        // The fingerprint is computed at run time so the catalog key matches whatever bytes
        // TestSupport.jar wrote.
        HttpServer server = TestSupport.stub(dir.resolve("data"), "catalog.json", """
            {"curseforge": {"fingerprints": {"%d": 245755}, "mods": {"245755": {"slug": "waystones"}}}}
            """.formatted(CurseForgeManager.getFingerprint(known)));
        try {
            List<String> modData = List.of("jei|物品管理器", "传送石碑@waystones");
            // The ModData line ending in "@waystones" is expected to match through the modid,
            // giving {2, "moddata"}.
            assertArrayEquals(new Object[]{2, "moddata"}, ModSearcher.searchWikiId(modData, known, "Portal Stones", "waystones"));
            // The catalog does not list this jar's fingerprint, so the lookup must give null.
            assertNull(CurseForgeManager.getModSlug(unknown));
        } finally {
            // Stopped in finally so the port is freed even when an assertion fails.
            server.stop(0);
        }
    }
}

/*
 * Checks getModInfo on each descriptor format, getFileSha1, and the two online lookups. Each jar
 * is built by TestSupport.jar from alternating entry paths and contents, and the online test
 * serves a catalog through TestSupport.stub keyed by the known jar's SHA-1.
 */
package com.CyviRo.modules;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModProcessorTest {

    @TempDir
    Path dir;

    /**
     * The varargs alternate entry path and entry content.
     */
    private String[] info(String name, String... entries) throws Exception {
        return ModProcessor.getModInfo(TestSupport.jar(dir, name, entries));
    }

    @Test
    void getModInfoReadsEachDescriptor() throws Exception {
        // From an array only the first object is read; the second is ignored.
        assertArrayEquals(new String[]{"jei", "Just Enough Items"}, info("a.jar", "mcmod.info",
            "[{\"modid\": \"jei\",\n \"name\": \"Just Enough Items\"}, {\"modid\": \"other\"}]"));
        assertArrayEquals(new String[]{"ic2", "IndustrialCraft 2"}, info("b.jar", "mcmod.info",
            "{\"modid\": \"ic2\", \"name\": \"IndustrialCraft 2\"}"));
        // The modListVersion 2 layout wraps the list in modList.
        assertArrayEquals(new String[]{"buildcraft", "BuildCraft"}, info("b2.jar", "mcmod.info",
            "{\"modListVersion\": 2, \"modList\": [{\"modid\": \"buildcraft\", \"name\": \"BuildCraft\"}]}"));
        // Without a name field the name comes back as an empty string, not null.
        assertArrayEquals(new String[]{"sodium", ""}, info("c.jar", "fabric.mod.json", "{\"id\": \"sodium\"}"));
        // Quilt keeps the id under quilt_loader and the name under metadata.
        assertArrayEquals(new String[]{"qsl", "Quilt Standard Libraries"}, info("d.jar", "quilt.mod.json",
            "{\"quilt_loader\": {\"id\": \"qsl\", \"metadata\": {\"name\": \"Quilt Standard Libraries\"}}}"));
        // The dependency block has its own modId="forge" and the description spans lines; the
        // expected "create" shows that only the [[mods]] table is read.
        String forgeToml = """
            modLoader="javafml"
            loaderVersion="[47,)"
            license="MIT"

            [[mods]]
            modId="create"
            version="0.5.1"
            displayName="Create"
            description='''
            Building tools and
            aesthetic technology.
            '''

            [[dependencies.create]]
                modId="forge"
                mandatory=true
                versionRange="[47,)"
                ordering="NONE"
                side="BOTH"
            """;
        assertArrayEquals(new String[]{"create", "Create"}, info("e.jar", "META-INF/mods.toml", forgeToml));
        assertArrayEquals(new String[]{"ae2", "Applied Energistics 2"}, info("f.jar", "META-INF/neoforge.mods.toml",
            "modLoader=\"javafml\"\n[[mods]]\nmodId=\"ae2\"\ndisplayName=\"Applied Energistics 2\"\n"));
        // With both descriptors present, the fabric.mod.json values are expected.
        assertArrayEquals(new String[]{"sodium", "Sodium"}, info("g.jar", "META-INF/mods.toml", forgeToml,
            "fabric.mod.json", "{\"id\": \"sodium\", \"name\": \"Sodium\"}"));
        Path notZip = Files.writeString(dir.resolve("jei-1.20.1-forge-15.2.0.jar"), "not a zip");
        // When the file is not a zip, both fields are expected to be "jei", the same value
        // normalizeModName gives for this name.
        assertArrayEquals(new String[]{"jei", "jei"}, ModProcessor.getModInfo(notZip.toString()));
    }

    @Test
    void getFileSha1HashesContentOrGivesNull() throws Exception {
        Path file = Files.writeString(dir.resolve("abc.txt"), "abc");
        // Expected as the lowercase hex digest of "abc"; a missing file gives null instead of
        // throwing.
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", ModProcessor.getFileSha1(file.toString()));
        assertNull(ModProcessor.getFileSha1(dir.resolve("missing.jar").toString()));
    }

    @Test
    void onlineLookupsReadTheStandIn() throws Exception {
        String known = TestSupport.jar(dir, "known.jar", "fabric.mod.json", "{\"id\": \"lithium\"}");
        String sha1 = ModProcessor.getFileSha1(known);
        // Same bytes and same SHA-1, but without the .jar name.
        Path sameBytesNoJar = Files.copy(Path.of(known), dir.resolve("known.zip"));
        String unknown = TestSupport.jar(dir, "unknown.jar", "fabric.mod.json", "{\"id\": \"other\"}");
        HttpServer server = TestSupport.stub(dir.resolve("data"), "catalog.json", """
            {"modrinth": {"versions": {"%s": "gvQqBUqZ"},
                          "projects": {"gvQqBUqZ": {"title": "Lithium", "client_side": "optional", "server_side": "required"}}},
             "mcmod": {"2785": {"name": "[JEI] 物品管理器 (Just Enough Items)", "env": "客户端需装, 服务端可选"}}}
            """.formatted(sha1));
        try {
            Map<String, Object> result = ModProcessor.lookupModrinthServerSupport(known);
            assertEquals("Lithium", result.get("project_title"));
            assertEquals("gvQqBUqZ", result.get("project_id"));
            assertEquals("optional", result.get("client_side"));
            assertEquals("required", result.get("server_side"));
            assertNull(ModProcessor.lookupModrinthServerSupport(unknown));
            // Null despite the listed hash, so the lookup depends on the file name as well as the
            // content.
            assertNull(ModProcessor.lookupModrinthServerSupport(sameBytesNoJar.toString()));

            // The env text comes back with "运行环境: " in front.
            assertEquals("运行环境: 客户端需装, 服务端可选", ModProcessor.getMcmodServerSupport(2785));
            // Id 1 is not in the catalog, so the result must start with "解析错误: " rather than
            // throw.
            assertTrue(ModProcessor.getMcmodServerSupport(1).startsWith("解析错误: "));
        } finally {
            server.stop(0);
        }
    }
}

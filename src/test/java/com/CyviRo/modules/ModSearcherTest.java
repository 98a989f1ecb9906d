/*
 * All tests share one HttpServer serving an mcmod catalog; the static TempDir and server are set
 * up in BeforeAll and stopped in AfterAll.
 */
package com.CyviRo.modules;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModSearcherTest {

    @TempDir
    static Path dir;
    static HttpServer server;

    @BeforeAll
    static void startStandIn() throws Exception {
        // Four entries carry similar Mekanism names, and entry 104 is named exactly "Mekanism".
        server = TestSupport.stub(dir.resolve("data"), "catalog.json", """
            {"mcmod": {"2785": {"name": "[JEI] 物品管理器 (Just Enough Items)", "env": "客户端需装, 服务端可选"},
                       "101": {"name": "[MEKE] 通用机械附属 (Mekanism Extras)", "env": "服务端需装"},
                       "102": {"name": "[MEKG] 通用机械发电 (Mekanism Generators)", "env": "服务端需装"},
                       "103": {"name": "[MEKT] 通用机械工具 (Mekanism Tools)", "env": "服务端需装"},
                       "104": {"name": "[MEK] 通用机械 (Mekanism)", "env": "服务端需装"},
                       "2021": {"name": "[Create] 机械动力 (Create)", "env": "客户端需装, 服务端需装"}}}
            """);
    }

    @AfterAll
    static void stopStandIn() {
        server.stop(0);
    }

    @Test
    void searchModViaMcmodApiComparesTheFirstThreeResults() {
        // Expected to pick entry 2785 by its English name.
        assertEquals(2785, ModSearcher.searchModViaMcmodApi("Just Enough Items"));
        // Expected null even though entry 104 carries this name; the test's name says only the
        // first three results are compared.
        assertNull(ModSearcher.searchModViaMcmodApi("Mekanism"));
    }

    @Test
    void searchWikiIdFindsModDataLineThenSearch() throws Exception {
        String jar = TestSupport.jar(dir, "a.jar", "fabric.mod.json", "{\"id\": \"x\"}");
        List<String> modData = List.of("appleskin|苹果皮", "jei|物品管理器 (Just Enough Items/JEI)");
        // The ModData line for "jei" is expected to answer first, giving {2, "moddata"}.
        assertArrayEquals(new Object[]{2, "moddata"}, ModSearcher.searchWikiId(modData, jar, "Just Enough Items", "jei"));
        // No ModData line matches "create", so the search is expected to fall back to the API and
        // give {2021, "mcmod_api"}.
        assertArrayEquals(new Object[]{2021, "mcmod_api"}, ModSearcher.searchWikiId(modData, jar, "Create", "create"));
    }
}

/*
 * Holds the command-line entry and the per-jar decision of how a mod relates to the server.
 * classifyMod reads the jar's id and name, then tries three sources in turn and stops at the first
 * answer: the shared JSON the caller loaded, Modrinth by file, and the MC wiki through
 * ModSearcher. A fresh answer other than "unknown" is recorded through ServerCommunicator so it
 * can later be merged into the shared file.
 */
package com.CyviRo.modules;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 程序入口与单个mod的服务端支持判定
 */
public class CyviRo {
    private static final Logger LOGGER = LogManager.getLogger(CyviRo.class);

    /**
     * 启动分类程序，需在游戏目录下运行
     * @param args args[0]为ModData.txt下载链接，args[1]为服务器地址
     */
    public static void main(String[] args) {
        // Both the ModData link and the server address are needed; otherwise only the usage line
        // is printed.
        if (args.length < 2) {
            System.out.println("用法: java -jar cyviro.jar <ModData.txt下载链接> <服务器地址>");
            return;
        }
        new CyviRoRunner().runClassification(args[0], args[1]);
    }

    /**
     * 判定mod的服务端支持情况：依次查询共享数据、Modrinth和MC百科
     * @param modDataCache Mod数据缓存
     * @param jsonData 已加载的mod环境数据
     * @param jarFile jar文件路径
     * @return "required"、"optional"、"unsupported"或"unknown"
     */
    public static String classifyMod(List<String> modDataCache, JsonObject jsonData, String jarFile) {
        try {
            String[] info = ModProcessor.getModInfo(jarFile);
            String modid = info[0];
            String name = info[1];
            // False for a null or empty id; the shared-data lookup and the recording step are then
            // skipped.
            boolean hasId = modid != null && !modid.isEmpty();

            // 共享数据
            if (hasId && jsonData.has(modid)) {
                // The stored value is returned as it is, without checking it is one of the four
                // results, and it is not recorded again.
                return jsonData.get(modid).getAsString();
            }

            // Modrinth
            String classification = "unknown";
            Map<String, Object> modrinthInfo = ModProcessor.lookupModrinthServerSupport(jarFile);
            // Only the three known values count; a null map, a missing key or any other value
            // falls through to the wiki search.
            if (modrinthInfo != null && List.of("required", "optional", "unsupported").contains(modrinthInfo.get("server_side"))) {
                classification = (String) modrinthInfo.get("server_side");
            } else {
                // MC百科
                String searchName = name != null && !name.isEmpty() ? name : (hasId ? modid : "");
                Object[] wikiResult = ModSearcher.searchWikiId(modDataCache, jarFile, searchName, modid);
                if (wikiResult != null) {
                    // The first element must be an Integer; any other type makes the cast throw,
                    // which gives "unknown".
                    String environment = ModProcessor.getMcmodServerSupport((Integer) wikiResult[0]);
                    // The first matching text wins, so order matters; "客户端需装, 服务端无效" matches only
                    // the third check and gives "unsupported", while text with none of the three
                    // leaves "unknown".
                    if (environment.contains("服务端需装")) {
                        classification = "required";
                    } else if (environment.contains("服务端可选")) {
                        classification = "optional";
                    } else if (environment.contains("服务端无效")) {
                        classification = "unsupported";
                    }
                }
            }

            if (hasId && !"unknown".equals(classification)) {
                ServerCommunicator.addModEnvironment(modid, classification);
            }
            return classification;
        } catch (Exception e) {
            // Any exception gives "unknown" instead of propagating to the caller.
            LOGGER.error("分类 " + jarFile + " 时出错: " + e.getMessage());
            return "unknown";
        }
    }
}

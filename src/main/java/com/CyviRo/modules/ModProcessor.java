/*
 * Reads a mod jar's own metadata to get an id and display name, hashes jar files, and queries two
 * public mod sites for server-side support. getModInfo checks several manifest files in a fixed
 * order and falls back to a normalized file name. lookupModrinthServerSupport hashes the jar with
 * getFileSha1 and then makes two Modrinth API requests, while getMcmodServerSupport scrapes an
 * mcmod.cn class page. The two public base URL fields are shared static state, read on every
 * request. Hashing and lookup failures come back as null and page failures as message text.
 */
package com.CyviRo.modules;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import com.moandjiezana.toml.Toml;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Mod处理器，用于获取mod信息和在线查询
 */
public class ModProcessor {
    private static final Logger LOGGER = LogManager.getLogger(ModProcessor.class);
    
    // 在线服务地址 - 可用系统属性指向本机的替身服务器
    public static String modrinthApiUrl = System.getProperty("cyviro.modrinth", "https://api.modrinth.com");
    /**
     * Each value is read once when the class loads. Request paths are appended directly, so a base
     * URL ending in a slash produces a double slash.
     */
    public static String mcmodUrl = System.getProperty("cyviro.mcmod", "https://www.mcmod.cn");
    
    /**
     * 从mod文件中获取信息
     * @param modFilePath 文件路径
     * @return 包含id和name的数组
     */
    public static String[] getModInfo(String modFilePath) {
        // Manifests are tried in this order: mcmod.info, fabric.mod.json, quilt.mod.json,
        // META-INF/mods.toml, META-INF/neoforge.mods.toml. The first one that yields a result
        // wins. An exception in any of them jumps straight to the file-name fallback without
        // trying the later manifests.
        try {
            try (ZipFile zf = new ZipFile(modFilePath)) {
                // 尝试读取Forge旧版mcmod.info
                ZipEntry mcmodInfoEntry = zf.getEntry("mcmod.info");
                if (mcmodInfoEntry != null) {
                    try (InputStream is = zf.getInputStream(mcmodInfoEntry);
                         BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
                        
                        // Lines are joined without newlines. That is harmless for JSON, where a
                        // raw line break can only be whitespace between tokens.
                        StringBuilder content = new StringBuilder();
                        String line;
                        while ((line = reader.readLine()) != null) {
                            content.append(line);
                        }
                        
                        JsonElement data = JsonParser.parseString(content.toString());
                        // 第2版mcmod.info是对象，mod列在其modList数组中
                        if (data.isJsonObject() && data.getAsJsonObject().has("modList")) {
                            data = data.getAsJsonObject().get("modList");
                        }
                        if (data.isJsonArray()) {
                            JsonArray dataArray = data.getAsJsonArray();
                            // An empty array returns nothing here and falls through to the Fabric
                            // check.
                            if (dataArray.size() > 0) {
                                // Only the first entry is used. An entry that is not an object
                                // throws, which ends in the file-name fallback.
                                JsonObject modData = dataArray.get(0).getAsJsonObject();
                                String modid = modData.has("modid") ? modData.get("modid").getAsString() : "";
                                // The name falls back to the id: {"modid":"foo"} gives
                                // ["foo","foo"]; a missing modid gives "".
                                String name = modData.has("name") ? modData.get("name").getAsString() : modid;
                                return new String[]{modid, name};
                            }
                        } else if (data.isJsonObject()) {
                            // 有些mcmod.info可能是单个对象而不是数组
                            JsonObject dataObject = data.getAsJsonObject();
                            String modid = dataObject.has("modid") ? dataObject.get("modid").getAsString() : "";
                            String name = dataObject.has("name") ? dataObject.get("name").getAsString() : modid;
                            return new String[]{modid, name};
                        }
                    }
                }
                
                // 尝试读取Fabric fabric.mod.json
                ZipEntry fabricJsonEntry = zf.getEntry("fabric.mod.json");
                if (fabricJsonEntry != null) {
                    try (InputStream is = zf.getInputStream(fabricJsonEntry);
                         BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
                        
                        StringBuilder content = new StringBuilder();
                        String line;
                        while ((line = reader.readLine()) != null) {
                            content.append(line);
                        }
                        
                        // Unlike mcmod.info, a missing name here yields "" rather than the id.
                        JsonObject data = JsonParser.parseString(content.toString()).getAsJsonObject();
                        String modid = data.has("id") ? data.get("id").getAsString() : "";
                        String name = data.has("name") ? data.get("name").getAsString() : "";
                        return new String[]{modid, name};
                    }
                }
                
                // 尝试读取Quilt quilt.mod.json
                ZipEntry quiltJsonEntry = zf.getEntry("quilt.mod.json");
                if (quiltJsonEntry != null) {
                    try (InputStream is = zf.getInputStream(quiltJsonEntry);
                         BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
                        
                        StringBuilder content = new StringBuilder();
                        String line;
                        while ((line = reader.readLine()) != null) {
                            content.append(line);
                        }
                        
                        JsonObject data = JsonParser.parseString(content.toString()).getAsJsonObject();
                        // The id comes from quilt_loader.id and the name from
                        // quilt_loader.metadata.name; whichever is missing stays "".
                        String modid = "";
                        if (data.has("quilt_loader")) {
                            JsonObject quiltLoader = data.get("quilt_loader").getAsJsonObject();
                            if (quiltLoader.has("id")) {
                                modid = quiltLoader.get("id").getAsString();
                            }
                        }
                        String name = "";
                        if (data.has("quilt_loader")) {
                            JsonObject quiltLoader = data.get("quilt_loader").getAsJsonObject();
                            if (quiltLoader.has("metadata")) {
                                JsonObject metadata = quiltLoader.get("metadata").getAsJsonObject();
                                if (metadata.has("name")) {
                                    name = metadata.get("name").getAsString();
                                }
                            }
                        }
                        return new String[]{modid, name};
                    }
                }
                
                // 尝试读取新版mods.toml
                ZipEntry modsTomlEntry = zf.getEntry("META-INF/mods.toml");
                if (modsTomlEntry != null) {
                    try (InputStream is = zf.getInputStream(modsTomlEntry);
                         BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
                        
                        StringBuilder content = new StringBuilder();
                        String line;
                        while ((line = reader.readLine()) != null) {
                            // Newlines are kept here, unlike the JSON readers, because TOML keys
                            // and tables are line-based.
                            content.append(line).append("\n");
                        }
                        
                        // 使用toml4j解析
                        Toml modsToml = new Toml().read(content.toString());
                        if (modsToml.contains("mods")) {
                            List<Object> modsList = modsToml.getList("mods");
                            if (modsList != null && !modsList.isEmpty()) {
                                // [[mods]] is an array of tables, and only the first is read. If
                                // modId is not a string, the cast throws and the file-name
                                // fallback is used.
                                Map<String, Object> modInfo = (Map<String, Object>) modsList.get(0);
                                String modid = (String) modInfo.getOrDefault("modId", "");
                                String displayName = (String) modInfo.getOrDefault("displayName", modid);
                                return new String[]{modid, displayName};
                            }
                        } else if (modsToml.contains("modId")) {
                            String modid = modsToml.getString("modId");
                            String displayName = modsToml.getString("displayName", modid);
                            return new String[]{modid, displayName};
                        }
                    }
                }
                
                // 尝试读取NeoForge neoforge.mods.toml
                ZipEntry neoforgeTomlEntry = zf.getEntry("META-INF/neoforge.mods.toml");
                // Reached only when mods.toml is absent or produced no result.
                if (neoforgeTomlEntry != null) {
                    try (InputStream is = zf.getInputStream(neoforgeTomlEntry);
                         BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
                        
                        StringBuilder content = new StringBuilder();
                        String line;
                        while ((line = reader.readLine()) != null) {
                            content.append(line).append("\n");
                        }
                        
                        // 使用toml4j解析
                        Toml modsToml = new Toml().read(content.toString());
                        if (modsToml.contains("mods")) {
                            List<Object> modsList = modsToml.getList("mods");
                            if (modsList != null && !modsList.isEmpty()) {
                                Map<String, Object> modInfo = (Map<String, Object>) modsList.get(0);
                                String modid = (String) modInfo.getOrDefault("modId", "");
                                String displayName = (String) modInfo.getOrDefault("displayName", modid);
                                return new String[]{modid, displayName};
                            }
                        } else if (modsToml.contains("modId")) {
                            String modid = modsToml.getString("modId");
                            String displayName = modsToml.getString("displayName", modid);
                            return new String[]{modid, displayName};
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Only the message is logged, without a stack trace, and execution continues to the
            // file-name fallback.
            LOGGER.error("读取 " + modFilePath + " 时出错: " + e.getMessage());
        }
        
        // 如果文件读取失败，使用标准化的文件名
        String filename = new File(modFilePath).getName();
        // The normalized file name serves as both the id and the display name.
        String modid = NameNormalizer.normalizeModName(filename);
        return new String[]{modid, modid};
    }
    
    /**
     * 计算文件的SHA1
     * @param filePath 文件路径
     * @return SHA1哈希值
     */
    public static String getFileSha1(String filePath) {
        try {
            // Reads the file in 64 KB chunks into the digest, so memory use stays fixed whatever
            // the jar size.
            java.security.MessageDigest sha1 = java.security.MessageDigest.getInstance("SHA1");
            try (java.io.InputStream fis = java.nio.file.Files.newInputStream(java.nio.file.Paths.get(filePath))) {
                byte[] data = new byte[65536]; // 64KB buffer
                int read;
                while ((read = fis.read(data)) != -1) {
                    sha1.update(data, 0, read);
                }
                
                byte[] hashBytes = sha1.digest();
                StringBuilder sb = new StringBuilder();
                for (byte b : hashBytes) {
                    // Each byte becomes two zero-padded lowercase hex digits, and negative bytes
                    // print unsigned: 0x0a gives "0a" and -1 gives "ff". The 20 digest bytes give
                    // 40 characters.
                    sb.append(String.format("%02x", b));
                }
                return sb.toString();
            }
        } catch (Exception e) {
            LOGGER.error("计算文件SHA1时出错: " + e.getMessage());
            // null tells callers the hash is unavailable; lookupModrinthServerSupport then skips
            // the network entirely.
            return null;
        }
    }
    
    /**
     * 在线查询Modrinth以获取模组的服务端支持信息
     * @param filePath 文件路径
     * @return 包含支持信息的字典，如果未找到则返回null
     */
    public static Map<String, Object> lookupModrinthServerSupport(String filePath) {
        // The cheap local checks run before hashing or any network call.
        if (!java.nio.file.Files.exists(java.nio.file.Paths.get(filePath))) {
            return null;
        }
        
        File file = new File(filePath);
        // The extension check ignores case, so "Mod.JAR" passes.
        if (!file.isFile() || !filePath.toLowerCase().endsWith(".jar")) {
            return null;
        }
        
        // 计算文件的SHA1
        String fileHash = getFileSha1(filePath);
        if (fileHash == null) {
            return null;
        }
        
        try {
            // 构造Modrinth API URL
            String urlStr = modrinthApiUrl + "/v2/version_file/" + fileHash;
            java.net.URL url = new java.net.URI(urlStr).toURL();
            java.net.HttpURLConnection connection = (java.net.HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("User-Agent", "PCL2-Modrinth-Lookup/1.0 (Java)");
            connection.setConnectTimeout(10000); // 10秒超时
            connection.setReadTimeout(10000);
            
            // Any status other than 200, such as 404 for a file Modrinth does not know, is treated
            // as not found.
            if (connection.getResponseCode() != 200) {
                return null;
            }
            
            StringBuilder content = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    content.append(line);
                }
            }
            
            JsonObject versionInfo = JsonParser.parseString(content.toString()).getAsJsonObject();
            // A response without project_id makes get return null, and the resulting exception
            // ends in a null result.
            String projectId = versionInfo.get("project_id").getAsString();
            
            // 获取项目信息
            String projectUrlStr = modrinthApiUrl + "/v2/project/" + projectId;
            java.net.URL projectUrl = new java.net.URI(projectUrlStr).toURL();
            java.net.HttpURLConnection projectConnection = (java.net.HttpURLConnection) projectUrl.openConnection();
            projectConnection.setRequestMethod("GET");
            projectConnection.setRequestProperty("User-Agent", "PCL2-Modrinth-Lookup/1.0 (Java)");
            projectConnection.setConnectTimeout(10000); // 10秒超时
            projectConnection.setReadTimeout(10000);
            // This second request does not check the status. An error status makes getInputStream
            // throw, which also ends in null.
            projectConnection.connect();
            
            StringBuilder projectContent = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(projectConnection.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    projectContent.append(line);
                }
            }
            
            JsonObject projectInfo = JsonParser.parseString(projectContent.toString()).getAsJsonObject();
            
            Map<String, Object> result = new HashMap<>();
            result.put("file_name", file.getName());
            // title is required: without it the call throws and the whole lookup returns null.
            result.put("project_title", projectInfo.get("title").getAsString());
            result.put("project_id", projectId);
            // The two side fields default to "unknown" when absent.
            result.put("client_side", projectInfo.has("client_side") ? projectInfo.get("client_side").getAsString() : "unknown");
            result.put("server_side", projectInfo.has("server_side") ? projectInfo.get("server_side").getAsString() : "unknown");
            // The map mixes String values with Gson JsonArray values, so callers must cast by key.
            result.put("loaders", projectInfo.has("loaders") ? projectInfo.get("loaders").getAsJsonArray() : new JsonArray());
            result.put("game_versions", projectInfo.has("game_versions") ? projectInfo.get("game_versions").getAsJsonArray() : new JsonArray());
            return result;
        } catch (Exception e) {
            // 网络错误或API限制
            return null;
        }
    }
    
    /**
     * 在线查询MCMOD中文Wiki以获取模组的运行环境信息
     * @param wikiId mcmod.cn的类ID
     * @return 运行环境信息文本，未找到或出错时返回提示信息
     */
    public static String getMcmodServerSupport(int wikiId) {
        try {
            // The int id is formatted in decimal straight into the path; for example, 123 gives
            // /class/123.html.
            String urlStr = mcmodUrl + "/class/" + wikiId + ".html";
            java.net.URL url = new java.net.URI(urlStr).toURL();
            java.net.HttpURLConnection connection = (java.net.HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36");
            connection.setConnectTimeout(10000); // 10秒超时
            connection.setReadTimeout(10000);
            
            StringBuilder content = new StringBuilder();
            // No status check is made; an error status makes getInputStream throw, and the caller
            // gets the error text.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                // Lines are joined without separators, which the HTML parser tolerates for
                // locating elements.
                while ((line = reader.readLine()) != null) {
                    content.append(line);
                }
            }
            
            // 使用jsoup解析HTML
            Document doc = Jsoup.parse(content.toString());
            
            // 查找运行环境信息
            Elements elements = doc.select("li.col-lg-4");
            for (Element element : elements) {
                if (element.text().contains("运行环境:")) {
                    return element.text().trim();
                }
            }
            
            // Misses and errors both come back as message strings, never null, so callers can only
            // tell them apart by the text.
            return "未找到运行环境信息";
        } catch (Exception e) {
            // 网络错误或解析错误
            return "解析错误: " + e.getMessage();
        }
    }
}

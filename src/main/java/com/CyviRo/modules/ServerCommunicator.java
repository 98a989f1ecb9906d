/*
 * Keeps the shared mod-environment JSON in step between the server and a local file.
 * downloadModEnvironmentsFromServer replaces the local file with the server's copy,
 * addModEnvironment collects results in memory, saveModEnvironment merges them into the file named
 * by CyviRoRunner.jsonFilePath, and syncModEnvironmentsWithServer posts that file's bytes back.
 * The upload sends only what the file holds, so this run's results reach the server only if
 * saveModEnvironment runs before the sync. Every method logs its errors and returns normally.
 */
package com.CyviRo.modules;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 与CyviRo服务器通信，下载、保存并同步共享的mod环境数据
 */
public class ServerCommunicator {
    private static final Logger LOGGER = LogManager.getLogger(ServerCommunicator.class);

    // 本次运行中得到的分类结果，分类在线程池中并发进行
    private static final Map<String, String> modEnvironments = new ConcurrentHashMap<>();

    /**
     * 从服务器下载mod环境JSON文件，失败时保留本地文件
     * @param serverUrl 服务器地址
     * @param jsonFilePath 保存路径
     */
    public static void downloadModEnvironmentsFromServer(String serverUrl, String jsonFilePath) {
        try {
            java.net.HttpURLConnection connection = openConnection(serverUrl, "GET");
            int responseCode = connection.getResponseCode();
            if (responseCode != 200) {
                LOGGER.error("下载mod环境数据失败，HTTP状态码: " + responseCode);
                return;
            }
            // The body is read completely before anything is written, so a failure while reading
            // leaves the old file; Files.write creates or truncates the file, and its parent
            // folder must exist.
            try (java.io.InputStream in = connection.getInputStream()) {
                java.nio.file.Files.write(java.nio.file.Paths.get(jsonFilePath), in.readAllBytes());
            }
            LOGGER.info("已从服务器下载mod环境数据");
        } catch (Exception e) {
            LOGGER.error("下载mod环境数据时出错，使用本地数据: " + e.getMessage());
        }
    }

    /**
     * 记录本次运行得到的分类结果
     * @param modid mod的ID
     * @param classification 分类结果
     */
    public static void addModEnvironment(String modid, String classification) {
        // A null modid or classification throws NullPointerException from the map.
        modEnvironments.put(modid, classification);
    }

    /**
     * 将记录的分类结果合并进本地mod环境JSON文件
     */
    public static void saveModEnvironment() {
        try {
            java.nio.file.Path jsonPath = java.nio.file.Paths.get(CyviRoRunner.jsonFilePath);
            JsonObject data = new JsonObject();
            // A missing file starts from an empty object; a file that is not a JSON object throws,
            // and nothing is written.
            if (java.nio.file.Files.exists(jsonPath)) {
                data = JsonParser.parseString(java.nio.file.Files.readString(jsonPath, StandardCharsets.UTF_8)).getAsJsonObject();
            }
            for (Map.Entry<String, String> entry : modEnvironments.entrySet()) {
                // This run's results overwrite the same keys from the file, and keys found only in
                // the file are kept.
                data.addProperty(entry.getKey(), entry.getValue());
            }
            java.nio.file.Files.writeString(jsonPath, new GsonBuilder().setPrettyPrinting().create().toJson(data),
                StandardCharsets.UTF_8);
            LOGGER.info("已保存mod环境数据: " + CyviRoRunner.jsonFilePath);
        } catch (Exception e) {
            LOGGER.error("保存mod环境数据时出错: " + e.getMessage());
        }
    }

    /**
     * 将本地mod环境JSON文件上传到服务器合并
     * @param serverUrl 服务器地址
     */
    public static void syncModEnvironmentsWithServer(String serverUrl) {
        try {
            // The file is sent byte for byte without parsing; if it is missing, reading throws
            // before any connection is opened.
            byte[] body = java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(CyviRoRunner.jsonFilePath));
            java.net.HttpURLConnection connection = openConnection(serverUrl, "POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setDoOutput(true);
            try (java.io.OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            int responseCode = connection.getResponseCode();
            if (responseCode == 200) {
                LOGGER.info("已同步mod环境数据到服务器");
            } else {
                LOGGER.error("同步mod环境数据失败，HTTP状态码: " + responseCode);
            }
        } catch (Exception e) {
            LOGGER.error("同步mod环境数据时出错: " + e.getMessage());
        }
    }

    private static java.net.HttpURLConnection openConnection(String serverUrl, String method) throws Exception {
        // Download and upload use this same URL, differing only in the method.
        java.net.URL url = new java.net.URI(serverUrl + "/mod_environments.json").toURL();
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) url.openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(10000); // 10秒超时
        connection.setReadTimeout(10000);
        return connection;
    }
}

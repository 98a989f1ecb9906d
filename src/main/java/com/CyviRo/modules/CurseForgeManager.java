/*
 * Looks up a mod's CurseForge slug from a local file in two HTTP steps. getFingerprint reads the
 * whole file, drops whitespace bytes and hashes the rest into an unsigned 32-bit number.
 * getModSlug posts that number to the fingerprints endpoint, takes the id of the first exact
 * match, then fetches that mod's record and reads its slug. Both requests go through
 * openConnection and readJson, which read the public static URL and key fields on every call, so
 * assigning those fields redirects later lookups. Every failure in getModSlug ends in null rather
 * than an exception.
 */
package com.CyviRo.modules;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 通过文件指纹在CurseForge查询mod的slug
 */
public class CurseForgeManager {
    private static final Logger LOGGER = LogManager.getLogger(CurseForgeManager.class);

    // CurseForge API地址和密钥 - 可用系统属性设置
    public static String curseForgeApiUrl = System.getProperty("cyviro.curseforge", "https://api.curseforge.com");
    public static String curseForgeApiKey = System.getProperty("cyviro.curseforge.key", "");

    /**
     * 获取mod文件对应的CurseForge slug
     * @param modFilePath 文件路径
     * @return slug，未找到或出错时返回null
     */
    public static String getModSlug(String modFilePath) {
        try {
            long fingerprint = getFingerprint(modFilePath);

            java.net.HttpURLConnection connection = openConnection("/v1/fingerprints", "POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            try (java.io.OutputStream out = connection.getOutputStream()) {
                // The body holds a single number, so it is built as text, e.g.
                // {"fingerprints":[1756117720]}.
                out.write(("{\"fingerprints\":[" + fingerprint + "]}").getBytes(StandardCharsets.UTF_8));
            }
            if (connection.getResponseCode() != 200) {
                return null;
            }
            // If data or exactMatches is absent, Gson returns null here and the following call
            // throws; the catch below turns that into null.
            JsonArray matches = readJson(connection).getAsJsonObject("data").getAsJsonArray("exactMatches");
            if (matches.isEmpty()) {
                return null;
            }
            // Only the first exact match is used; any further matches are ignored.
            long modId = matches.get(0).getAsJsonObject().get("id").getAsLong();

            java.net.HttpURLConnection modConnection = openConnection("/v1/mods/" + modId, "GET");
            if (modConnection.getResponseCode() != 200) {
                return null;
            }
            return readJson(modConnection).getAsJsonObject("data").get("slug").getAsString();
        } catch (Exception e) {
            LOGGER.error("查询CurseForge时出错: " + e.getMessage());
            return null;
        }
    }

    /**
     * 计算CurseForge文件指纹：去除空白字节(9, 10, 13, 32)后以种子1计算32位MurmurHash2
     */
    static long getFingerprint(String modFilePath) throws java.io.IOException {
        // The whole file is held in memory, so memory use grows with the jar's size.
        byte[] raw = java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(modFilePath));
        // Sized for the worst case where nothing is filtered; after the loop only the first length
        // bytes are meaningful.
        byte[] data = new byte[raw.length];
        int length = 0;
        for (byte b : raw) {
            if (b != 9 && b != 10 && b != 13 && b != 32) {
                data[length++] = b;
            }
        }

        final int m = 0x5bd1e995;
        // Seeded with 1 mixed with the filtered length, not the file size: "Hello World\r\n" is 13
        // bytes on disk but 10 after filtering, so the start value is 1 ^ 10 = 11.
        int hash = 1 ^ length;
        int index = 0;
        for (; index + 4 <= length; index += 4) {
            // Four bytes are packed little-endian, with each masked to 0..255 so negative bytes
            // don't sign-extend.
            int k = (data[index] & 0xff) | (data[index + 1] & 0xff) << 8
                | (data[index + 2] & 0xff) << 16 | (data[index + 3] & 0xff) << 24;
            k *= m;
            k ^= k >>> 24;
            k *= m;
            hash = hash * m ^ k;
        }
        // The cases fall through on purpose so a 3-byte tail mixes all three bytes; with 10 bytes
        // the loop covers 8 and case 2 takes the last two, while with 8 bytes no case runs.
        switch (length - index) {
            case 3:
                hash ^= (data[index + 2] & 0xff) << 16;
            case 2:
                hash ^= (data[index + 1] & 0xff) << 8;
            case 1:
                hash ^= data[index] & 0xff;
                hash *= m;
        }
        hash ^= hash >>> 13;
        hash *= m;
        hash ^= hash >>> 15;
        // The mask turns the signed int into its unsigned value in a long, so a negative hash
        // becomes a number between 2^31 and 2^32-1.
        return hash & 0xffffffffL;
    }

    private static java.net.HttpURLConnection openConnection(String path, String method) throws Exception {
        // The base URL is joined to the path as plain text.
        java.net.URL url = new java.net.URI(curseForgeApiUrl + path).toURL();
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) url.openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Accept", "application/json");
        // The key header is sent on every request, even when it holds the empty default.
        connection.setRequestProperty("x-api-key", curseForgeApiKey);
        connection.setConnectTimeout(10000); // 10秒超时
        connection.setReadTimeout(10000);
        return connection;
    }

    private static JsonObject readJson(java.net.HttpURLConnection connection) throws java.io.IOException {
        try (java.io.InputStream in = connection.getInputStream()) {
            // Requires a JSON object at the top level; an array or primitive throws, which the
            // caller's catch turns into null.
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }
}

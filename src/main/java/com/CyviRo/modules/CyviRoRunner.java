/*
 * Sorts the jar files in the working directory's mods folder into four sibling folders by how each
 * mod runs on a server, then saves and syncs the collected environment data. runClassification
 * checks the folders and makes sure a cached ModData.txt exists, downloading it only when absent.
 * It reads that file into memory, asks ServerCommunicator for the environments JSON, clears the
 * four target folders and hands everything to processModsFolder. That method classifies jars on a
 * small thread pool but copies the results on the calling thread in list order.
 */
package com.CyviRo.modules;

import com.google.gson.JsonObject;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CyviRoRunner {
    private static final Logger LOGGER = LogManager.getLogger(CyviRoRunner.class);
    
    // 基础文件夹路径 - 从System.getProperty("user.dir")获取
    public static String baseFolderPath = System.getProperty("user.dir");
    /**
     * These paths are computed once, when the class loads, from baseFolderPath. Assigning a new
     * baseFolderPath later does not move the data folder or the two files below.
     */
    public static String dataFolderPath = baseFolderPath + "/cyviro_data";
    
    // 文件路径
    public static String modDataPath = dataFolderPath + "/ModData.txt";
    public static String jsonFilePath = dataFolderPath + "/mod_environments.json";
    
    /**
     * 运行分类程序
     * @param modDataUrl ModData.txt下载链接
     * @param serverUrl 服务器地址
     */
    public void runClassification(String modDataUrl, String serverUrl) {
        // Every exception in the run is caught here and logged, so the caller always returns
        // normally and cannot tell success from failure.
        try {
            LOGGER.info("开始分类...");
            
            // 检查并验证路径
            if (baseFolderPath == null || baseFolderPath.isEmpty()) {
                LOGGER.error("基础目录路径不能为空！");
                return;
            }
            
            // 验证基础文件夹是否存在
            if (!java.nio.file.Files.exists(java.nio.file.Paths.get(baseFolderPath))) {
                LOGGER.error("基础文件夹路径不存在: " + baseFolderPath);
                return;
            }
            
            // 验证mods文件夹是否存在
            String modsFolderPath = java.nio.file.Paths.get(baseFolderPath, "mods").toString();
            if (!java.nio.file.Files.exists(java.nio.file.Paths.get(modsFolderPath))) {
                LOGGER.error("mods文件夹路径不存在: " + modsFolderPath);
                return;
            }
            
            // 定义分类目标文件夹（在基础目录下）
            String serverRequiredFolder = java.nio.file.Paths.get(baseFolderPath, "服务端需装").toString();
            String serverOptionalFolder = java.nio.file.Paths.get(baseFolderPath, "服务端可选").toString();
            String serverUnsupportedFolder = java.nio.file.Paths.get(baseFolderPath, "服务端无效").toString();
            String unknownFolder = java.nio.file.Paths.get(baseFolderPath, "无法识别").toString();
            
            // 确保数据文件夹存在
            if (!java.nio.file.Files.exists(java.nio.file.Paths.get(dataFolderPath))) {
                // This also creates missing parent directories, and it must run before the
                // download writes its .part file here.
                java.nio.file.Files.createDirectories(java.nio.file.Paths.get(dataFolderPath));
            }
            
            // 检查ModData.txt是否存在，不存在则下载
            if (!java.nio.file.Files.exists(java.nio.file.Paths.get(modDataPath))) {
                LOGGER.info("ModData.txt文件不存在，正在下载...");
                
                // 下载ModData.txt文件
                if (!downloadModData(modDataUrl, modDataPath)) {
                    LOGGER.error("下载ModData.txt文件失败");
                    return;
                } else {
                    LOGGER.info("ModData.txt文件下载完成");
                }
            }
            
            // 加载Mod数据到内存
            List<String> modDataCache = java.nio.file.Files.readAllLines(Path.of(modDataPath), java.nio.charset.StandardCharsets.UTF_8);
            
            // 从服务器下载mod环境JSON文件
            ServerCommunicator.downloadModEnvironmentsFromServer(serverUrl, jsonFilePath);
            
            // 清空各个分类文件夹（在复制新文件前先清空）
            String[] folders = {serverRequiredFolder, serverOptionalFolder, serverUnsupportedFolder, unknownFolder};
            // Clearing comes after both downloads and before any copy, so each run's folders hold
            // only that run's results.
            FileManager.clearClassificationFolders(folders);
            
            // 处理mods文件夹
            processModsFolder(modDataCache, jsonFilePath, modsFolderPath, 
                            serverRequiredFolder, serverOptionalFolder, 
                            serverUnsupportedFolder, unknownFolder);
            
            // 保存本地mod环境JSON文件
            ServerCommunicator.saveModEnvironment();
            
            // 同步到服务器
            ServerCommunicator.syncModEnvironmentsWithServer(serverUrl);
            
            // This is logged even when individual files failed, because processModsFolder catches
            // and logs its own errors.
            LOGGER.info("分类完成！");
        } catch (Exception e) {
            LOGGER.error("分类过程中出现错误: " + e.getMessage(), e);
        }
    }
    
    /**
     * 下载ModData.txt文件
     * @param modDataUrl 下载链接
     * @param modDataPath 保存路径
     * @return 是否下载成功
     */
    private boolean downloadModData(String modDataUrl, String modDataPath) {
        // Any failure, including a bad URL, a network error or a short body, is logged and
        // reported as false instead of thrown.
        try {
            // Going through URI first means a malformed string fails with a syntax exception,
            // which the handler below turns into false.
            java.net.URL url = new java.net.URI(modDataUrl).toURL();
            java.net.URLConnection connection = url.openConnection();
            try (java.io.InputStream in = connection.getInputStream()) {
                // 先写入临时文件，完整下载后再移到目标位置，连接中断时不留下残缺的文件
                java.nio.file.Path partPath = java.nio.file.Paths.get(modDataPath + ".part");
                // REPLACE_EXISTING overwrites a .part file left over from an earlier interrupted
                // download.
                long size = java.nio.file.Files.copy(in, partPath, 
                                      java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                // A length of -1 means the server sent none, and the check is skipped. For
                // example, a header of 5000 bytes with 4200 copied throws, leaving the .part file
                // and the target untouched.
                if (connection.getContentLengthLong() >= 0 && size != connection.getContentLengthLong()) {
                    throw new java.io.IOException("下载不完整: " + size + "/" + connection.getContentLengthLong() + " 字节");
                }
                // The target is replaced only after the size check passes, so readers never see a
                // half-written ModData.txt.
                java.nio.file.Files.move(partPath, java.nio.file.Paths.get(modDataPath),
                                      java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                return true;
            }
        } catch (Exception e) {
            LOGGER.error("下载ModData.txt失败: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * 处理mods文件夹，分类并复制文件
     * @param modDataCache Mod数据缓存
     * @param jsonFilePath JSON文件路径
     * @param modsFolderPath mods文件夹路径
     * @param serverRequiredFolder 服务端需装文件夹
     * @param serverOptionalFolder 服务端可选文件夹
     * @param serverUnsupportedFolder 服务端无效文件夹
     * @param unknownFolder 无法识别文件夹
     */
    private void processModsFolder(List<String> modDataCache, String jsonFilePath, String modsFolderPath,
                                  String serverRequiredFolder, String serverOptionalFolder,
                                  String serverUnsupportedFolder, String unknownFolder) {
        // Classification runs in parallel, but results are consumed in submission order on this
        // thread, so copies and progress lines follow the order of the jar list.
        try {
            // 获取所有jar文件
            List<String> jarFiles = FileManager.processModsFolder(modsFolderPath);
            
            // An empty list returns before any thread pool is created.
            if (jarFiles.isEmpty()) {
                LOGGER.info("mods文件夹中没有找到jar文件");
                return;
            }
            
            int totalFiles = jarFiles.size();
            LOGGER.info("找到 " + totalFiles + " 个mod文件");
            LOGGER.info("--------------------------------------------------------------------------------");
            
            // 预加载JSON数据到内存
            JsonObject jsonData = new JsonObject();
            if (java.nio.file.Files.exists(java.nio.file.Paths.get(jsonFilePath))) {
                try {
                    String content = new String(java.nio.file.Files.readAllBytes(
                        java.nio.file.Paths.get(jsonFilePath)), "UTF-8");
                    // If the top level is not an object, this throws, the handler logs it, and
                    // jsonData stays the empty object.
                    jsonData = com.google.gson.JsonParser.parseString(content).getAsJsonObject();
                } catch (Exception e) {
                    LOGGER.error("读取JSON文件时出错: " + e.getMessage());
                }
            }
            
            // 创建线程池
            int numWorkers = Math.min(Runtime.getRuntime().availableProcessors(), 8);
            java.util.concurrent.ExecutorService executor = 
                java.util.concurrent.Executors.newFixedThreadPool(numWorkers);
            
            List<java.util.concurrent.Future<ClassificationResult>> futures = new java.util.ArrayList<>();
            
            // 提交任务
            for (String jarFile : jarFiles) {
                // The lambda needs an effectively final reference because jsonData may be
                // reassigned above; every task shares this one object and modDataCache.
                final JsonObject finalJsonData = jsonData;
                java.util.concurrent.Future<ClassificationResult> future = executor.submit(() -> {
                    String classification = CyviRo.classifyMod(modDataCache, finalJsonData, jarFile);
                    return new ClassificationResult(jarFile, classification);
                });
                futures.add(future);
            }
            
            // 关闭线程池
            executor.shutdown();
            
            // 处理结果并复制文件（在主线程中顺序执行）
            for (int index = 0; index < futures.size(); index++) {
                java.util.concurrent.Future<ClassificationResult> future = futures.get(index);
                // If get fails, result is never read, so the error line below names the file as an
                // empty string.
                String jarFile = "";
                try {
                    // Each wait lasts up to 30 seconds, counted from when this thread starts
                    // waiting. On a timeout the file is skipped and logged, while its task keeps
                    // running.
                    ClassificationResult result = future.get(30, java.util.concurrent.TimeUnit.SECONDS);
                    jarFile = result.getJarFile();
                    String classification = result.getClassification();
                    
                    // For example, the third of eight files gives 3 * 100.0 / 8 = 37.5, printed as
                    // 37.5%.
                    double progress = (index + 1) * 100.0 / totalFiles;
                    LOGGER.info(String.format("进度: %d/%d (%.1f%%)", index + 1, totalFiles, progress));
                    LOGGER.info("处理: " + new File(jarFile).getName());
                    
                    // The boolean from FileManager only chooses which log line follows; a failed
                    // copy does not stop the loop.
                    boolean copySuccess = FileManager.copyModToFolder(jarFile, classification,
                        serverRequiredFolder, serverOptionalFolder,
                        serverUnsupportedFolder, unknownFolder);
                    
                    if (copySuccess) {
                        String classificationName = getClassificationName(classification);
                        LOGGER.info("  分类结果: " + classificationName);
                    } else {
                        LOGGER.error("  文件复制失败");
                    }
                    
                    LOGGER.info("--------------------------------------------------------------------------------");
                } catch (Exception e) {
                    LOGGER.error("处理 " + jarFile + " 时出错: " + e.getMessage(), e);
                    LOGGER.info("--------------------------------------------------------------------------------");
                }
            }
            
            // 等待所有任务完成
            try {
                // By now every future has been read, so only tasks that timed out can still be
                // running. They get 60 more seconds and are then interrupted.
                if (!executor.awaitTermination(60, java.util.concurrent.TimeUnit.SECONDS)) {
                    executor.shutdownNow();
                }
            } catch (InterruptedException e) {
                executor.shutdownNow();
                // Restores the interrupt flag that catching InterruptedException cleared, so
                // callers can still see it.
                Thread.currentThread().interrupt();
            }
            
            // 显示最终进度
            LOGGER.info(String.format("进度: %d/%d (100.0%%)", totalFiles, totalFiles));
        } catch (Exception e) {
            LOGGER.error("处理mods文件夹时出现错误: " + e.getMessage(), e);
        }
    }
    
    /**
     * 获取分类名称
     * @param classification 分类结果
     * @return 分类名称
     */
    private String getClassificationName(String classification) {
        // Switching on a null string throws NullPointerException, which the per-file handler
        // catches after the copy has already been made.
        switch (classification) {
            // Each known code maps to the display name of its target folder; any other non-null
            // string falls to the default.
            case "required":
                return "服务端需装";
            case "optional":
                return "服务端可选";
            case "unsupported":
                return "服务端无效";
            case "unknown":
                return "无法识别";
            default:
                return "未知";
        }
    }
    
    /**
     * 分类结果类
     */
    private static class ClassificationResult {
        /**
         * Keeps the jar path together with its classification, so each result carries the path it
         * belongs to.
         */
        private final String jarFile;
        private final String classification;
        
        public ClassificationResult(String jarFile, String classification) {
            this.jarFile = jarFile;
            this.classification = classification;
        }
        
        public String getJarFile() {
            return jarFile;
        }
        
        public String getClassification() {
            return classification;
        }
    }
}

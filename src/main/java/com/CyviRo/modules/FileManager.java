/*
 * Handles the file side of classification: listing the jars to examine, resetting the output
 * folders, and copying each jar into the folder its result names. Jars are copied, not moved, so
 * the mods folder stays as it was. Leftovers from an earlier run stay in the output folders unless
 * clearClassificationFolders runs before the copies.
 */
package com.CyviRo.modules;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 文件管理：列出jar文件、清空分类文件夹、复制mod到分类文件夹
 */
public class FileManager {
    private static final Logger LOGGER = LogManager.getLogger(FileManager.class);

    /**
     * 列出mods文件夹中的所有jar文件
     * @param modsFolderPath mods文件夹路径
     * @return 按文件名排序的jar文件路径
     */
    public static List<String> processModsFolder(String modsFolderPath) throws java.io.IOException {
        // Files.list gives only direct children, so jars in subfolders are not found;
        // try-with-resources closes the directory stream.
        try (Stream<Path> files = java.nio.file.Files.list(java.nio.file.Paths.get(modsFolderPath))) {
            // isRegularFile drops a folder named like a jar, and the suffix check ignores case, so
            // "C.JAR" counts but "x.jar.disabled" does not; the name sort is case-sensitive, so
            // "C.JAR" comes before "a.jar".
            return files.filter(java.nio.file.Files::isRegularFile)
                .filter(file -> file.getFileName().toString().toLowerCase().endsWith(".jar"))
                .sorted((a, b) -> a.getFileName().toString().compareTo(b.getFileName().toString()))
                .map(Path::toString)
                .collect(Collectors.toList());
        }
    }

    /**
     * 清空分类文件夹，不存在则创建
     * @param folders 分类文件夹路径
     */
    public static void clearClassificationFolders(String[] folders) throws java.io.IOException {
        for (String folder : folders) {
            Path folderPath = java.nio.file.Paths.get(folder);
            // A missing folder is created and needs no clearing.
            if (!java.nio.file.Files.exists(folderPath)) {
                java.nio.file.Files.createDirectories(folderPath);
                continue;
            }
            try (Stream<Path> entries = java.nio.file.Files.walk(folderPath)) {
                // 倒序删除，先删文件再删子文件夹，保留分类文件夹本身
                for (Path entry : entries.sorted((a, b) -> b.compareTo(a)).collect(Collectors.toList())) {
                    // The walk includes the root folder itself, which is skipped so it survives; a
                    // failed delete throws out of the method and leaves later folders untouched.
                    if (!entry.equals(folderPath)) {
                        java.nio.file.Files.delete(entry);
                    }
                }
            }
        }
    }

    /**
     * 按分类结果将mod复制到对应文件夹
     * @param jarFile jar文件路径
     * @param classification 分类结果
     * @return 是否复制成功
     */
    public static boolean copyModToFolder(String jarFile, String classification, String serverRequiredFolder,
                                          String serverOptionalFolder, String serverUnsupportedFolder,
                                          String unknownFolder) {
        // Any classification not matched below, including null and "unknown", goes to the unknown
        // folder.
        String targetFolder = unknownFolder;
        if ("required".equals(classification)) {
            targetFolder = serverRequiredFolder;
        } else if ("optional".equals(classification)) {
            targetFolder = serverOptionalFolder;
        } else if ("unsupported".equals(classification)) {
            targetFolder = serverUnsupportedFolder;
        }
        try {
            Path source = java.nio.file.Paths.get(jarFile);
            // REPLACE_EXISTING overwrites a jar of the same name; if the target folder does not
            // exist the copy throws and false is returned.
            java.nio.file.Files.copy(source, java.nio.file.Paths.get(targetFolder).resolve(source.getFileName()),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (Exception e) {
            LOGGER.error("复制 " + jarFile + " 到 " + targetFolder + " 时出错: " + e.getMessage());
            return false;
        }
    }
}

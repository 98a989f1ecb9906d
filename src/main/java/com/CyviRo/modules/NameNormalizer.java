/*
 * Turns mod file names and display names into comparable lowercase, hyphen-joined forms and scores
 * how alike two strings are. Both normalizers handle possessives and apostrophes, split on
 * underscores, whitespace and hyphens, drop loader keywords, and cut a trailing "mod". Only the
 * file-name variant also strips an extension and bracket tags and stops at the first version-like
 * word. ModSearcher pairs extractLettersOnly with calculateSimilarity: it first reduces names to
 * lowercase ASCII letters, then scores them by character overlap that ignores order. All methods
 * are static and keep no state.
 */
package com.CyviRo.modules;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NameNormalizer {

    private static final Logger LOGGER = LogManager.getLogger(NameNormalizer.class);

    // 预编译正则表达式模式
    private static final Pattern BRACKETS_PATTERN = Pattern.compile("[【】\\[\\]].*?[】\\]]");
    private static final Pattern SPLIT_PATTERN = Pattern.compile("[_\\s-]+");
    private static final Pattern LETTERS_ONLY_PATTERN = Pattern.compile("[^a-zA-Z]");
    private static final Pattern POSSESSIVE_PATTERN = Pattern.compile("'s\\b");
    /**
     * A word counts as a version when a digit appears somewhere before a dot, as in "1.20.1" or
     * "v2.0", but not "1" or "v2".
     */
    private static final Pattern VERSION_PATTERN = Pattern.compile(".*\\d.*\\..*");

    // 关键词集合
    private static final String[] KEYWORDS = {"neoforge", "forge", "fabric", "mc", "mod"};


    /**
     * 标准化mod名称
     * <p>
     * 此方法用于清理和标准化mod名称，移除多余的标识符和版本号，
     * 并将名称转换为标准化格式(小写，用连字符连接)。
     */
    public static String normalizeModName(String filename) {
        String name = filename;
        // 移除文件扩展名（如果存在）
        int lastDotIndex = filename.lastIndexOf('.');
        // The > 0 test leaves names that start with a dot whole, so ".hidden" keeps its dot.
        if (lastDotIndex > 0) {
            name = filename.substring(0, lastDotIndex);
        }

        // 将【】和[]及其内容替换为连字符
        Matcher bracketsMatcher = BRACKETS_PATTERN.matcher(name);
        // Replacing a tag with a hyphen makes it act as a word separator in the split below.
        name = bracketsMatcher.replaceAll("-");

        // 将&符号替换为and
        name = name.replace("&", "and");

        // 处理所有格
        Matcher possessiveMatcher = POSSESSIVE_PATTERN.matcher(name);
        // "Steve's" becomes "Steves", and the \b requires a word boundary after the 's; the
        // remaining apostrophes are then removed.
        name = possessiveMatcher.replaceAll("s");
        name = name.replace("'", "");

        // 分割名称
        String[] words = SPLIT_PATTERN.split(name);

        // 构建有效单词列表
        List<String> validWords = new ArrayList<>();
        for (String word : words) {
            if (!word.isEmpty()) {
                // 检查是否为版本号模式
                if (VERSION_PATTERN.matcher(word).matches()) {
                    // This is break, not continue, so the version word and every word after it are
                    // dropped. For "JEI-1.20.1-forge.jar", the extension goes, the words are
                    // "JEI", "1.20.1" and "forge", the loop stops at "1.20.1", and the result is
                    // "jei".
                    break;
                }
                // 检查是否不是关键词
                boolean isKeyword = false;
                for (String keyword : KEYWORDS) {
                    if (word.equalsIgnoreCase(keyword)) {
                        isKeyword = true;
                        break;
                    }
                }
                if (!isKeyword) {
                    // 移除末尾的"mod"
                    if (word.toLowerCase().endsWith("mod") && word.length() > 3) {
                        word = word.substring(0, word.length() - 3);
                    }
                    if (!word.isEmpty()) {
                        validWords.add(word.toLowerCase());
                    }
                }
            }
        }

        // Returns null when nothing survives, for example for "forge-mod.jar".
        return validWords.isEmpty() ? null : String.join("-", validWords);
    }

    /**
     * Same steps as normalizeModName but without extension, bracket or version handling, and it
     * returns "unknown" instead of null. A null argument throws from the matcher.
     */
    public static String normalizeDisplayName(String displayName) {
        Matcher possessiveMatcher = POSSESSIVE_PATTERN.matcher(displayName);
        displayName = possessiveMatcher.replaceAll("s");
        displayName = displayName.replace("'", "");

        String[] words = SPLIT_PATTERN.split(displayName);
        List<String> validWords = new ArrayList<>();

        for (String word : words) {
            if (!word.isEmpty()) {
                boolean isKeyword = false;
                for (String keyword : KEYWORDS) {
                    if (word.equalsIgnoreCase(keyword)) {
                        isKeyword = true;
                        break;
                    }
                }
                if (!isKeyword) {
                    // 移除末尾的"mod"
                    String lowerWord = word.toLowerCase();
                    if (lowerWord.endsWith("mod") && word.length() > 3) {
                        word = word.substring(0, word.length() - 3);
                    }
                    if (!word.isEmpty()) {
                        validWords.add(word.toLowerCase());
                    }
                }
            }
        }

        return validWords.isEmpty() ? "unknown" : String.join("-", validWords);
    }

    /**
     * 只提取字母内容
     * <p>
     * 此方法移除字符串中的所有非字母字符，并转换为小写，
     * 用于进行相似度计算时的文本标准化。
     */
    public static String extractLettersOnly(String text) {
        // Removes digits, spaces and non-ASCII letters alike, so a purely Chinese name becomes the
        // empty string.
        Matcher matcher = LETTERS_ONLY_PATTERN.matcher(text);
        return matcher.replaceAll("").toLowerCase();
    }

    /**
     * 计算两个字符串之间的相似度
     * <p>
     * 此方法计算两个字符串中共有字符的比例，
     * 用于判断mod名称或显示名称之间的相似度。
     */
    public static double calculateSimilarity(String str1, String str2) {
        // Null or empty input scores 0, so two empty strings never count as a match.
        if (str1 == null || str2 == null || str1.isEmpty() || str2.isEmpty()) {
            return 0.0;
        }

        int commonChars = 0;
        // Each character of str2 can be matched only once, so "aab" against "ab" counts 2 common
        // characters, not 3.
        boolean[] usedChars = new boolean[str2.length()];

        for (int i = 0; i < str1.length(); i++) {
            char c = str1.charAt(i);
            for (int j = 0; j < str2.length(); j++) {
                if (!usedChars[j] && str2.charAt(j) == c) {
                    commonChars++;
                    usedChars[j] = true;
                    break;
                }
            }
        }

        int maxLen = Math.max(str1.length(), str2.length());
        // Dividing by the longer length penalizes extra characters, so "jei" against "jeii" gives
        // 3/4 = 75. Order is ignored, so "abc" against "cba" gives 100.
        return (double) commonChars / maxLen * 100;
    }
}

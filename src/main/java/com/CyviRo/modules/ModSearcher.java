/*
 * Resolves a mod to an identifier, first by scanning cached text lines locally and then by
 * querying the mcmod search site over HTTP. searchWikiId tries a slug match and then a fuzzy
 * display-name match against each cached line, and returns the 1-based line number tagged
 * "moddata". If that fails, it calls searchModViaMcmodApi with the display name and then the
 * modid, and returns the parsed wiki ID tagged "mcmod_api". Both paths reduce names with
 * NameNormalizer.extractLettersOnly and accept a similarity of 90 or more. All remote calls share
 * one static rate limiter, so concurrent callers are throttled together.
 */
package com.CyviRo.modules;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import com.google.common.util.concurrent.RateLimiter;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ModSearcher {

    private static final Logger LOGGER = LogManager.getLogger(ModSearcher.class);
    // MC百科搜索地址 - 可用系统属性指向本机的替身服务器
    public static String mcmodSearchUrl = System.getProperty("cyviro.mcmod.search", "https://search.mcmod.cn");
    private static final ReentrantReadWriteLock cacheLock = new ReentrantReadWriteLock();
    /**
     * Guava limiter at 0.5 permits per second, so acquire spaces calls about two seconds apart
     * across all threads.
     */
    private static final RateLimiter rateLimiter = RateLimiter.create(0.5); // 控制API调用频率
    /**
     * Removes these substrings anywhere in an already letters-only name, so "jeiforge" becomes
     * "jei".
     */
    private static final Pattern KEYWORD_PATTERN = Pattern.compile("neoforge|forge|fabric|mc|mod|quilt");

    /**
     * 使用MC百科搜索API查找Mod的WikiID
     *
     * @param displayName Mod的显示名称
     * @return 找到的WikiID，如果未找到则返回null
     */
    public static Integer searchModViaMcmodApi(String displayName) {
        try {

            // Blocks until the shared limiter grants a permit, before any network work starts.
            rateLimiter.acquire();

            // UTF-8 percent-encoding keeps spaces and CJK characters valid in the key parameter. A
            // null displayName throws here and ends in the catch as null.
            String encodedDisplayName = URLEncoder.encode(displayName, StandardCharsets.UTF_8.toString());
            String searchUrl = mcmodSearchUrl + "/s?key=" + encodedDisplayName + "&filter=1&mold=1";

            // A 10-second timeout or an HTTP error throws, and the catch turns it into null.
            Document doc = Jsoup.connect(searchUrl)
                    .userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36")
                    .timeout(10000)
                    .get();

            // 解析搜索结果
            Elements links = new Elements();

            // 1. 所有div class="head"的a标签
            Elements headDivs = doc.select("div.head");
            for (Element headDiv : headDivs) {
                // Keeps only anchors inside div.head whose href contains /class/<digits>.html, in
                // page order.
                Elements headLinks = headDiv.select("a[href~=/class/\\d+\\.html]");
                links.addAll(headLinks);
            }

            // Only ASCII letters survive, lowercased, so "Just Enough Items" becomes
            // "justenoughitems".
            String normalizedDisplayName = NameNormalizer.extractLettersOnly(displayName);
            int count = 0;

            for (Element link : links) {
                // Only the first three result links are considered, and reaching a fourth returns
                // null without inspecting it.
                if (count >= 3) {
                    return null;
                }
                count++;
                String linkText = link.text().trim();

                List<String> parts = new ArrayList<>();
                boolean foundBracket = false;
                Pattern bracketPattern = Pattern.compile("\\((.*?)\\)");
                Matcher bracketMatcher = bracketPattern.matcher(linkText);
                // When the title has a parenthesised part, only its content is compared, not the
                // rest, so "Just Enough Items (JEI)" yields "JEI". The split on "(" keeps the text
                // before any further open parenthesis.
                if (bracketMatcher.find()) {
                    foundBracket = true;
                    String bracketContent = bracketMatcher.group(1);
                    parts.add(bracketContent.split(Pattern.quote("("))[0]);
                }

                if (!foundBracket) {
                    // Without parentheses, square-bracket tags are dropped and only the text
                    // before the first hyphen is compared, so "[JEI] Just Enough Items - Extra"
                    // gives "Just Enough Items".
                    String textWithoutBrackets = linkText.replaceAll("\\[.*?\\]", "").trim();
                    if (!textWithoutBrackets.isEmpty()) {
                        if (textWithoutBrackets.contains("-")) {
                            textWithoutBrackets = textWithoutBrackets.split("-", 2)[0].trim();
                        }
                        parts.add(textWithoutBrackets);
                    }
                }

                for (String part : parts) {
                    String normalizedPart = NameNormalizer.extractLettersOnly(part);
                    double similarity = NameNormalizer.calculateSimilarity(normalizedDisplayName, normalizedPart);

                    // The ID is the digit group captured from the same href pattern used to select
                    // the link, parsed as an Integer.
                    if (similarity >= 90.0) {
                        String href = link.attr("href");
                        Pattern wikiIdPattern = Pattern.compile("/class/(\\d+)\\.html");
                        Matcher wikiIdMatcher = wikiIdPattern.matcher(href);

                        if (wikiIdMatcher.find()) {
                            String wikiId = wikiIdMatcher.group(1);
                            LOGGER.info("  通过MC百科搜索API找到匹配项: " + linkText + " (相似度: " + String.format("%.2f", similarity) + "%)");
                            return Integer.parseInt(wikiId);
                        }
                    }
                }
            }

            return null;

        } catch (Exception e) {
            LOGGER.error("  MC百科搜索API调用失败: " + e.getMessage());
            return null;
        }
    }

    /**
     * Returns {1-based line number, "moddata"}, {wiki ID, "mcmod_api"} or null. Cache lines are
     * checked in order and the first hit wins, with the slug test running before the name test on
     * each line.
     */
    public static Object[] searchWikiId(List<String> modDataCache, String modFilePath, String displayName, String modid) {

        String slug = CurseForgeManager.getModSlug(modFilePath);

        String normalized_displayName = NameNormalizer.extractLettersOnly(displayName);
        for (int lineNum = 0; lineNum < modDataCache.size(); lineNum++) {
            String line = modDataCache.get(lineNum);

            if (slug != null && line.contains(slug)) {
                // Fields are separated by |, @ or ¨, and the slug must equal a whole field once
                // spaces are removed, not just appear inside one.
                List<String> lineText = new ArrayList<>(List.of(line.split("[|@¨]")));
                for (String text : lineText) {
                    if (slug.equals(text.replace(" ",""))) {
                        return new Object[]{lineNum + 1,"moddata"};
                    }
                }
            }

            String normalized_line = NameNormalizer.extractLettersOnly(line);
            // Cheap substring prefilter before the per-field scoring. If the display name has no
            // ASCII letters, it normalizes to "" and every line passes, but calculateSimilarity
            // returns 0 for empty input, so no line matches by name.
            if (normalized_line.contains(normalized_displayName)) {
                List<String> lineText = new ArrayList<>(List.of(line.split("[|@¨]")));
                for (int i = 0; i < lineText.size(); i++) {
                    String text = lineText.get(i);

                    // Parenthesised contents are split on "/" and appended to lineText. Because
                    // the loop reads the growing size, those aliases are scored in later
                    // iterations.
                    Matcher bracketMatcher = Pattern.compile("\\((.*?)\\)").matcher(text);
                    if (bracketMatcher.find()) {
                        List<String> bracketParts = List.of(bracketMatcher.group(1).split("/"));
                        lineText.addAll(bracketParts);
                    }

                    // Skips fields that are blank or contain common CJK ideographs, so only
                    // Latin-script names are compared.
                    if (!text.replace(" ","").isEmpty() && !Pattern.compile("[\\u4e00-\\u9fa5]").matcher(text).find()){
                        String normalizedText = NameNormalizer.extractLettersOnly(text);

                        // 移除关键词后再计算相似度
                        normalizedText = KEYWORD_PATTERN.matcher(normalizedText).replaceAll("");
                        double displayNameSimilarity = NameNormalizer.calculateSimilarity(normalized_displayName, normalizedText);
                        if (displayNameSimilarity >= 90.0) {

                            return new Object[]{lineNum + 1,"moddata"};
                        }
                    }
                }
            }
        }


        if (displayName != null && !displayName.isEmpty()) {
            // Removes only lowercase "mod" before the remote search. The local scan above used the
            // unmodified name.
            displayName = displayName.replace("mod","");
            Integer wikiId = searchModViaMcmodApi(displayName);
            if (wikiId != null) {
                return new Object[]{wikiId, "mcmod_api"};
            }

            // 如果显示名称搜索失败，尝试使用modid搜索
            if (modid != null && !modid.isEmpty()) {
                // Runs only after the display-name search found nothing, and it waits for another
                // rate-limiter permit.
                wikiId = searchModViaMcmodApi(modid);
                if (wikiId != null) {
                    return new Object[]{wikiId, "mcmod_api"};
                }
            }
        }
        return null;

    }
}

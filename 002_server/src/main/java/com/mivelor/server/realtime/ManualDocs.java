/*
 * Answers a free-text question with the best-matching sections of local Markdown manuals, returned
 * as a JSON string. search calls loadSections, which gets files from listDocFiles, splits each at
 * "## " headings and caches the result until the summed modification times change. search then
 * scores every section against terms built from the query and emits at most three within a
 * character budget. Every outcome, including failures, is a JSON object with a state field.
 */
package com.mivelor.server.realtime;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * MaxQuery 产品手册检索——给“问这个软件怎么用”的问答当底稿。
 *
 * <p>手册是只读文本；检索本身只读本地文件，不出网。
 */
@Component
public class ManualDocs {

    private static final Logger log = LoggerFactory.getLogger(ManualDocs.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** 返回给模型的预算：最多 3 个小节，总计不超过 1500 字符。 */
    private static final int MAX_SECTIONS = 3;
    private static final int MAX_CHARS = 1500;

    record Section(String file, String title, String body, int score) {}

    /** 缓存的全部小节；docs 不存在时加载结果为空表。 */
    private volatile List<Section> cached;

    public String search(String query) {
        try {
            List<Section> all = loadSections();
            // An empty list means no tier found any manual; this returns a failed state rather
            // than an empty result.
            if (all.isEmpty()) {
                return err("manual_unavailable",
                        "手册资源不可用（未找到 docs/user 目录）——按你的既有知识回答并说明不确定");
            }
            // 检索词：原始分词 + CJK 二元组 + 英文/数字连续串。
            List<String> terms = new ArrayList<>(Arrays.stream(
                            query.toLowerCase(Locale.ROOT).split("[\\s,，。.?？!！]+"))
                    .filter(t -> t.length() >= 1).distinct().toList());
            // Besides whole tokens, each token adds its Han-character bigrams and its runs of two
            // or more ASCII letters or digits; e.g. "导出 csv文件" gives terms 导出, csv文件, then 导出, 文件
            // and csv.
            List<String> bigrams = new ArrayList<>();
            List<String> latinTokens = new ArrayList<>();
            Pattern latinRun = Pattern.compile("[a-z0-9]{2,}");
            for (String t : terms) {
                String cjk = t.replaceAll("[^\\p{IsHan}]+", "");
                for (int i = 0; i + 2 <= cjk.length(); i++) bigrams.add(cjk.substring(i, i + 2));
                Matcher m = latinRun.matcher(t.toLowerCase(Locale.ROOT));
                while (m.find()) latinTokens.add(m.group());
            }
            // Only the added lists are de-duplicated, so a bigram equal to a whole token appears
            // twice and scores twice.
            terms.addAll(bigrams.stream().distinct().toList());
            terms.addAll(latinTokens.stream().distinct().toList());
            List<Section> hits = new ArrayList<>();
            for (Section s : all) {
                int score = 0;
                // hay includes the title, so a term found in the title scores 3 + 1 = 4, and one
                // found only in the body scores 1.
                String hay = (s.title() + "\n" + s.body()).toLowerCase(Locale.ROOT);
                String titleLc = s.title().toLowerCase(Locale.ROOT);
                for (String t : terms) {
                    if (titleLc.contains(t)) score += 3; // 标题命中加权
                    if (hay.contains(t)) score++;
                }
                if (score > 0) hits.add(new Section(s.file(), s.title(), s.body(), score));
            }
            // Highest score first; List.sort is stable, so ties keep the file-and-section load
            // order.
            hits.sort(Comparator.comparingInt(Section::score).reversed());

            ObjectNode r = MAPPER.createObjectNode();
            if (hits.isEmpty()) {
                r.put("state", "effective");
                r.put("note", "手册里没有直接相关的小节——如实告诉用户手册未覆盖，别编造");
                r.set("sections", MAPPER.createArrayNode());
                return r.toString();
            }
            r.put("state", "effective");
            ArrayNode arr = MAPPER.createArrayNode();
            // Shared 1,500-character budget: with bodies of 1,000 and 800 characters, the first
            // goes whole (500 left), the second is cut to 500 plus "…" (budget -1), and a third is
            // skipped.
            int budget = MAX_CHARS;
            for (var s : hits.stream().limit(MAX_SECTIONS).toList()) {
                if (budget <= 0) break;
                String body = s.body();
                if (body.length() > budget) body = body.substring(0, budget) + "…";
                ObjectNode o = MAPPER.createObjectNode();
                o.put("from", s.file() + " § " + s.title());
                // Trimming affects only the output; the budget is charged the untrimmed length.
                o.put("text", body.trim());
                arr.add(o);
                budget -= body.length();
            }
            r.set("sections", arr);
            r.put("note", "以上是产品手册原文小节——按它回答，别编造手册里没有的功能");
            return r.toString();
        } catch (Exception e) {
            log.warn("[manual-docs] search failed", e);
            return err("internal_error", String.valueOf(e.getMessage()));
        }
    }

    private static String err(String code, String msg) {
        ObjectNode o = MAPPER.createObjectNode();
        o.put("state", "failed");
        o.put("error", code);
        o.put("message", msg);
        return o.toString();
    }

    /** 缓存对应的文件戳（各文件修改时间之和）；未变化时复用缓存。 */
    private volatile long cachedStamp = -1;
    /** 类路径兜底：把打进 jar 的 docs/user 解到临时目录，再走同一套 .md 切分。 */
    private static volatile File classpathExtractDir;

    /** 按 "## " 标题把各手册切成小节。 */
    private List<Section> loadSections() throws Exception {
        List<File> files = listDocFiles();
        long stamp = 0;
        // The stamp is the sum of lastModified values; an empty file list gives 0, which differs
        // from the initial -1, so an empty result is cached too.
        for (File f : files) stamp += f.lastModified();
        var hit = cached;
        if (hit != null && stamp == cachedStamp) return hit;
        List<Section> out = new ArrayList<>();
        for (File f : files) {
            String text = Files.readString(f.toPath(), StandardCharsets.UTF_8);
            // Multiline split at lines starting with "## "; "### " lines stay in the body. Text
            // before the first heading also becomes a section titled by its first line, and parts
            // with no newline or an empty first line are dropped.
            for (String part : text.split("(?m)^## ")) {
                if (part.isBlank()) continue;
                int nl = part.indexOf('\n');
                if (nl <= 0) continue;
                out.add(new Section(f.getName(), part.substring(0, nl).trim(), part.substring(nl + 1), 0));
            }
        }
        cached = out;
        cachedStamp = stamp;
        return out;
    }

    /** docs 目录三级解析：-Dmaxquery.docs.dir（或 MAXQUERY_DOCS_DIR）→ 相对常见位置 → 类路径内置兜底。 */
    private List<File> listDocFiles() throws Exception {
        // The system property wins over the environment variable; a blank result, or a directory
        // with no .md files, falls through to the next tier.
        String override = System.getProperty("maxquery.docs.dir", System.getenv().getOrDefault("MAXQUERY_DOCS_DIR", ""));
        if (!override.isBlank()) {
            File dir = new File(override);
            File[] files = dir.listFiles((d, n) -> n.endsWith(".md"));
            if (files != null && files.length > 0) return List.of(files);
        }
        // Relative candidates resolve against the process working directory; the first with at
        // least one .md file wins.
        for (String cand : new String[]{"../docs/user", "docs/user", "server/../docs/user"}) {
            File dir = new File(cand);
            File[] files = dir.listFiles((d, n) -> n.endsWith(".md"));
            if (files != null && files.length > 0) return List.of(files);
        }
        // 最后兜底：打进 jar 的内置 docs/user。
        List<File> extracted = new ArrayList<>();
        ClassLoader cl = ManualDocs.class.getClassLoader();
        // Created once per JVM and shared by all instances because the field is static; marked for
        // deletion at exit.
        if (classpathExtractDir == null) {
            File tmp = Files.createTempDirectory("mq-docs").toFile();
            tmp.deleteOnExit();
            classpathExtractDir = tmp;
        }
        try (InputStream idxStream = cl.getResourceAsStream("docs/user/index.txt")) {
            if (idxStream == null) {
                log.warn("[manual-docs] classpath tier: docs/user/index.txt stream is null");
                return extracted;
            }
            // index.txt lists one resource name per line; blank lines and names with no resource
            // are skipped. An already-extracted file is not copied again, so its timestamp and the
            // cache stamp stay stable across calls.
            for (String n : new String(idxStream.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                String name = n.trim();
                if (name.isEmpty()) continue;
                try (InputStream in = cl.getResourceAsStream("docs/user/" + name)) {
                    if (in == null) continue;
                    File f = new File(classpathExtractDir, name);
                    if (!f.exists()) Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    f.deleteOnExit();
                    extracted.add(f);
                }
            }
        }
        log.info("[manual-docs] classpath tier extracted {} manuals", extracted.size());
        return extracted;
    }
}

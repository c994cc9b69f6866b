/*
 * Copies successfully recognized images from a corpus manifest into a video project's characters
 * and environments lists, without calling a model. inject loads the project map and, in append
 * mode, seeds the lists from it. It indexes the entries by name and walks each SUCCEEDED image
 * with a vision record, classifying it with isCharacter and naming it with nameOf. An existing
 * name only gets its image path updated; otherwise a new entry with a genId id is added. In append
 * mode it then removes entries whose image was reclassified to the other kind, and finally saves
 * both lists back into the project.
 */
package com.mivelor.server.aigc.corpus;

import com.mivelor.server.aigc.AigcProjectService;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 素材 manifest → 视频人物/场景库桥接（确定性写入、不经 LLM）。
 *
 * <p>把已识图的素材 manifest 里的图直接写进视频项目的
 * {@code characters[*].portraitPath} / {@code environments[*].imagePath}。
 *
 * <p>映射口径（一张图 ↔ 一个人物或场景，由 visionRecord.usableAs 单值枚举定）：
 * usableAs==character → 登记为人物（portraitPath）；其余 usableAs（environment/background/screenshot/…）→ 登记为场景（imagePath）。
 *
 * <p>append=false 时不保留项目原有的人物/场景，以本次素材重建；append=true 时保留原有项并按同名更新。
 */
@Service
public class VideoCorpusInjector {

    private static final Logger log = LoggerFactory.getLogger(VideoCorpusInjector.class);
    private static final SecureRandom RND = new SecureRandom();

    private final AigcProjectService projectService;

    public VideoCorpusInjector(AigcProjectService projectService) {
        this.projectService = projectService;
    }

    /**
     * characters and environments count only newly added entries, not path updates; revoked counts
     * entries removed in append mode.
     */
    public record InjectResult(int characters, int environments, int revoked) {}

    /**
     * @param append true=保留已有项并追加；false=以本次素材重建人物/场景列表。
     */
    public InjectResult inject(String projectId, CorpusManifest manifest, boolean append) throws Exception {
        Map<String, Object> project = projectService.get(projectId);
        if (project == null) {
            // Thrown before anything is changed or saved.
            throw new IllegalArgumentException("Project not found: " + projectId);
        }

        List<Map<String, Object>> characters = new ArrayList<>();
        List<Map<String, Object>> environments = new ArrayList<>();
        if (append) {
            // The existing maps are the same objects held by the project, so later put calls
            // change them in place; non-map elements are not carried over.
            if (project.get("characters") instanceof List<?> l) for (Object c : l) if (c instanceof Map<?, ?> m) characters.add((Map<String, Object>) m);
            if (project.get("environments") instanceof List<?> l) for (Object e : l) if (e instanceof Map<?, ?> m) environments.add((Map<String, Object>) m);
        }

        // 名称去重索引（同名不重复登记，但更新其 portraitPath/imagePath）
        Map<String, Map<String, Object>> charByName = new LinkedHashMap<>();
        // Entries without a name are keyed as "null", and when names repeat, the later entry wins
        // the index.
        for (Map<String, Object> c : characters) charByName.put(String.valueOf(c.get("name")), c);
        Map<String, Map<String, Object>> envByName = new LinkedHashMap<>();
        for (Map<String, Object> e : environments) envByName.put(String.valueOf(e.get("name")), e);

        int addedChars = 0, addedEnvs = 0;
        for (CorpusManifest.ImageEntry img : manifest.images()) {
            CorpusManifest.VisionRecord v = img.vision();
            // Failed images and images without a vision record are ignored by both the add pass
            // and the revocation pass.
            if (v == null || !"SUCCEEDED".equals(img.status())) continue; // 仅 SUCCEEDED 参与
            boolean isChar = isCharacter(v.usableAs());
            String name = nameOf(img, v);
            if (isChar) {
                Map<String, Object> existing = charByName.get(name);
                if (existing != null) {
                    // A name match replaces only the image path; the id and description stay as
                    // they were.
                    existing.put("portraitPath", img.assetPath());
                } else {
                    Map<String, Object> c = new LinkedHashMap<>();
                    c.put("id", genId("char"));
                    c.put("name", name);
                    c.put("description", v.caption());
                    c.put("portraitPath", img.assetPath());
                    characters.add(c);
                    charByName.put(name, c);
                    addedChars++;
                }
            } else {
                Map<String, Object> existing = envByName.get(name);
                if (existing != null) {
                    existing.put("imagePath", img.assetPath());
                } else {
                    Map<String, Object> e = new LinkedHashMap<>();
                    e.put("id", genId("env"));
                    e.put("name", name);
                    e.put("description", v.caption());
                    e.put("imagePath", img.assetPath());
                    environments.add(e);
                    envByName.put(name, e);
                    addedEnvs++;
                }
            }
        }

        // append 时：已有人物的图本次被识为场景（或已有场景的图被识为人物）→ 撤销该项。
        int revoked = 0;
        // Example: an existing character with portraitPath a.png, whose image a.png is now
        // recognized as an environment, is removed, while the environment for a.png has already
        // been added above.
        if (append) {
            Set<String> toChar = new HashSet<>(), toEnv = new HashSet<>();
            for (CorpusManifest.ImageEntry img : manifest.images()) {
                CorpusManifest.VisionRecord v = img.vision();
                if (v == null || !"SUCCEEDED".equals(img.status())) continue;
                if (isCharacter(v.usableAs())) toChar.add(img.assetPath()); else toEnv.add(img.assetPath());
            }
            int beforeC = characters.size();
            characters.removeIf(c -> toEnv.contains(c.get("portraitPath")));
            int beforeE = environments.size();
            environments.removeIf(e -> toChar.contains(e.get("imagePath")));
            revoked = (beforeC - characters.size()) + (beforeE - environments.size());
        }

        // Without append, these lists hold only this run's entries, so earlier characters and
        // environments are discarded on save.
        project.put("characters", characters);
        project.put("environments", environments);
        projectService.save(projectId, project);

        log.info("[VideoCorpusInjector] project={} corpus={} +{}characters +{}environments -{}revoked (append={})",
                projectId, manifest.corpusId(), addedChars, addedEnvs, revoked, append);
        return new InjectResult(addedChars, addedEnvs, revoked);
    }

    /** character → 人物；其余可用类型（environment/background/screenshot/…）→ 场景。 */
    private static boolean isCharacter(String usableAs) {
        return "character".equals(usableAs);
    }

    /**
     * 一张图对应的人物/场景名：优先 subjects 唯一主体，其次取文件名（去扩展名与 8 位尾缀段）。
     */
    private static String nameOf(CorpusManifest.ImageEntry img, CorpusManifest.VisionRecord v) {
        // A single non-blank subject wins, so subjects ["Alice"] gives "Alice"; zero or several
        // subjects fall back to the file name.
        if (v.subjects() != null && v.subjects().size() == 1 && !v.subjects().get(0).isBlank()) {
            return v.subjects().get(0).trim();
        }
        String path = img.assetPath() == null ? "" : img.assetPath();
        String base = path.substring(path.lastIndexOf('/') + 1); // 文件名
        int dot = base.lastIndexOf('.');
        String stem = dot > 0 ? base.substring(0, dot) : base;
        // "assets/hero.1a2b3c4d.png" gives "hero", while "assets/hero.v2.png" keeps "hero.v2"
        // because its last segment is not 8 characters long.
        int shaDot = stem.lastIndexOf('.'); // <name>.<8 位段>.<ext> → 去尾 8 位段
        if (shaDot > 0 && stem.length() - shaDot - 1 == 8) stem = stem.substring(0, shaDot);
        // The stem is blank only when the path is empty or ends with '/', and then imageRef is
        // used as the name.
        return stem.isBlank() ? img.imageRef() : stem;
    }

    /** 生成 prefix-10 位十六进制随机 id。 */
    static String genId(String prefix) {
        // Eight random bytes give 16 hex digits, and the first 10 are kept, as in
        // "char-3f9a0c12be"; %02x prints a negative byte as two unsigned hex digits.
        byte[] b = new byte[8];
        RND.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return prefix + "-" + sb.substring(0, 10);
    }
}

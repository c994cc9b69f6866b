/*
 * Turns a corpus manifest of texts and images into prompt material for a language model, then maps
 * corpus images onto the slides of a generated deck using only manifest metadata. The static
 * builders produce the outline, body text and per-image digest lines fed to the model. annotate
 * converts each slide from JSON into a mutable map, places the images it references within each
 * layout's capacity, then backfills unreferenced images into open slots. annotateAndPersist stores
 * that result as the project's corpusDeck, and reannotate later rebuilds the stored intents
 * against a newer manifest. All paths share slotCapacity and the dense-screenshot clamp, so they
 * agree on how many images a page holds.
 */
package com.mivelor.server.aigc.corpus;

import com.fasterxml.jackson.databind.JsonNode;
import com.mivelor.server.aigc.AigcProjectService;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 成稿后注入器：把 corpus 的 images[] 按清单元数据贴到已成稿 deck 的单页上。
 *
 * <ul>
 *   <li>注入器不读图、不调 LLM——只按 manifest 里的元数据（{@code usableAs / caption / ocr / dims}）做机械映射；
 *       回填时「哪张图放哪页」由 {@link CorpusImageMatcher} 的文本打分决定。</li>
 *   <li>结果写到项目的 {@code corpusDeck} 槽；{@code corpusDeck.mode = append|replace}。</li>
 *   <li>只按 {@code layout} 容量往页上挂 {@code corpusImage}（单槽）/ {@code corpusImages}（多槽），
 *       不改页上其余字段，也不加页。</li>
 * </ul>
 */
@Service
public class SlidesCorpusInjector {

  private static final Logger log = LoggerFactory.getLogger(SlidesCorpusInjector.class);

  /**
   * Both persisting methods read the whole project map with get, change it, and write it back with
   * saveFresh.
   */
  private final AigcProjectService projectService;

  public SlidesCorpusInjector(AigcProjectService projectService) {
    this.projectService = projectService;
  }

  /**
   * injected counts distinct refs placed, backfill included; skipped counts refs dropped during
   * the reference pass; unused lists manifest refs that ended up on no slide.
   */
  public record InjectResult(int injected, int skipped, List<String> unused) {}

  /** 无图槽 layout：这些页绝不挂 corpus 图。 */
  static final Set<String> NO_IMAGE_SLOT_LAYOUTS = Set.of(
      "section", "transition", "two-column", "capability", "scenario", "infographic",
      "feature-list", "quote", "timeline", "band-flow", "band-matrix", "band-stack");

  /**
   * 自带固定图槽的 layout：回填时即便缺 {@code imagePrompt} 也可接图
   * （{@code image-text}、{@code image-grid}、{@code chart-insight}）。
   */
  static final Set<String> ALWAYS_IMAGE_SLOT_LAYOUTS = Set.of(
      "image-text", "image-grid", "chart-insight");

  /** {@code image-grid} 的图槽数；其余有图槽的 layout 为 1。 */
  static final int GRID_CAPACITY = 4;

  // 原生宽 ≥1200px 的截图属密集档：多槽页里只要有密集档图，本页容量就降到 GRID_CAPACITY_DENSE，
  // 多出的图落 unused。
  static final int DENSE_SCREENSHOT_MIN_W = 1200;
  /**
   * The clamp applies only when a layout holds more than this, so in practice only image-grid
   * drops from 4 to 2; single-slot layouts are never affected.
   */
  static final int GRID_CAPACITY_DENSE = 2;

  /** 截图是否处于密集档：usableAs=screenshot 且原生宽 ≥1200px。 */
  static boolean isDenseScreenshot(CorpusManifest.ImageEntry img) {
    // Without dims the native width is unknown, so the image is never treated as dense.
    if (img == null || img.dims() == null) return false;
    CorpusManifest.VisionRecord v = img.vision();
    return v != null && isDense(v.usableAs(), img.dims().w());
  }

  /** 按页上已写入的意图判定密集档：usableAs=screenshot 且 dims.w ≥1200。 */
  static boolean isDenseIntent(Map<String, Object> intent) {
    if (intent == null) return false;
    // Reads back the map shape written by intentOf; a missing or mistyped usableAs becomes null
    // and a missing dims.w becomes 0, and either makes the result false.
    String ua = intent.get("usableAs") instanceof String s ? s : null;
    int w = 0;
    if (intent.get("dims") instanceof Map<?, ?> d && d.get("w") instanceof Number n) w = n.intValue();
    return isDense(ua, w);
  }

  private static boolean isDense(String usableAs, int nativeWidth) {
    // Example: a screenshot 1280 px wide is dense; a 1199 px screenshot or a 2000 px chart is not.
    return "screenshot".equals(usableAs) && nativeWidth >= DENSE_SCREENSHOT_MIN_W;
  }

  /** digest 中密集档截图的标注。 */
  public static final String DENSE_MARK = "[密集截图]";

  /**
   * 消费端提示：digest 含密集截图标注时，给出「勿塞满、拆多页」指令；
   * 否则返回 null（不注入无关文本）。
   */
  public static String denseGridNotice(List<String> digest) {
    // A null digest, or one with no dense-marked line, yields null, so callers can skip the notice
    // entirely.
    if (digest == null) return null;
    boolean any = false;
    for (String l : digest) {
      if (l != null && l.contains(DENSE_MARK)) { any = true; break; }
    }
    if (!any) return null;
    // The text is built from the constants, so the numbers the model is told always match the
    // clamp that capacityFor and backfill apply.
    return "\n注意：标注 " + DENSE_MARK + " 的图是原生宽 ≥" + DENSE_SCREENSHOT_MIN_W + "px 的界面截图，"
        + "一页里并排太多会糊到看不清 —— 成稿时这类图在一页 image-grid 里最多保留 " + GRID_CAPACITY_DENSE
        + " 张，多出的会被丢回未使用。需要展示 3 张以上这类截图时请拆成多页（每页 ≤" + GRID_CAPACITY_DENSE
        + " 张），并让 bullets 图注与 notes 讲解的张数与该页实际放上的张数一致。";
  }

  /**
   * 该页可容图数：layout 容量超过 {@link #GRID_CAPACITY_DENSE}、且候选图中有任一张属密集档时，
   * 把容量钳到 {@link #GRID_CAPACITY_DENSE}；其余情况按 layout 容量。
   */
  static int capacityFor(String layout, List<CorpusManifest.ImageEntry> candidates) {
    int cap = slotCapacity(layout);
    // Layouts with zero or one slot can't be clamped further, so the candidate scan is skipped.
    if (cap <= GRID_CAPACITY_DENSE) return cap;
    for (CorpusManifest.ImageEntry img : candidates) {
      // Example: an image-grid page with four resolved refs, one of them a 1600 px screenshot,
      // gets capacity 2, so annotate skips the third and fourth refs.
      if (isDenseScreenshot(img)) return GRID_CAPACITY_DENSE;
    }
    return cap;
  }

  static int slotCapacity(String layout) {
    // A slide with no layout is treated like a single-slot layout such as image-text.
    if (layout == null) return 1;
    if (NO_IMAGE_SLOT_LAYOUTS.contains(layout)) return 0;
    if ("image-grid".equals(layout)) return GRID_CAPACITY;
    return 1;
  }

  /**
   * 文本优先：按 manifest.order 排好的「source-text」。大纲骨架 + 正文分章节，
   * 喂给 LLM 用作整册主题 / 叙事蓝本。图不进这段——单独走 {@link #buildImageDigest}。
   */
  public static String buildSourceText(CorpusManifest manifest) {
    // Outline and body grow in one pass and are joined at the end, so every outline line comes
    // before any body text.
    StringBuilder outline = new StringBuilder("【大纲】\n");
    StringBuilder body = new StringBuilder("\n【正文】\n");
    for (CorpusManifest.TextEntry t : orderedTexts(manifest)) {
      outline.append(t.relPath());
      if (t.headings() != null && !t.headings().isEmpty()) {
        outline.append(" — ").append(String.join("; ", t.headings()));
      }
      outline.append('\n');
      // A null body gives an empty section under its heading rather than dropping the heading.
      body.append("## ").append(t.relPath()).append('\n')
          .append(t.body() == null ? "" : t.body()).append("\n\n");
    }
    // trim removes the trailing blank lines left by the last section.
    return outline.append(body).toString().trim();
  }

  /**
   * 无文本时的「source-text」：一句话 + 目录清单 + 每张图的描述/文字（由 Vision 产出），
   * 让 LLM 据此组织叙事蓝本。有文本时走 {@link #buildSourceText}。
   */
  public static String buildImageOnlySourceText(CorpusManifest manifest) {
    List<CorpusManifest.ImageEntry> ordered = orderedImages(manifest);
    // An empty image list yields an empty string, not a bare header.
    if (ordered.isEmpty()) return "";
    StringBuilder outline = new StringBuilder("【大纲】\n")
        .append("（本次导入没有文本材料，只有图片。请根据下列图片的内容描述组织一份演示文稿；")
        .append("每张图的主题就是一页的候选素材，页序跟随素材顺序。）\n");
    StringBuilder body = new StringBuilder("\n【正文】\n");
    for (CorpusManifest.ImageEntry img : ordered) {
      CorpusManifest.VisionRecord v = img.vision();
      // Caption and OCR are used only when a vision record exists and status is SUCCEEDED; a
      // vision record on a failed entry is ignored.
      boolean recognized = v != null && "SUCCEEDED".equals(img.status());
      String name = basename(img.assetPath());
      // 大纲骨架：路径 + caption（让 LLM 建页序）
      outline.append(img.dir() == null || img.dir().isBlank() ? name : img.dir() + " / " + name);
      if (recognized && v.caption() != null && !v.caption().isBlank()) {
        outline.append(" — ").append(v.caption());
      }
      outline.append('\n');
      // 正文：图描述（caption + 图中文字），页内用
      body.append("## ").append(img.imageRef()).append(' ').append(name).append('\n');
      if (recognized) {
        if (v.caption() != null && !v.caption().isBlank()) body.append(v.caption()).append('\n');
        if (v.ocr() != null && !v.ocr().isBlank()) body.append("图中文字：").append(v.ocr()).append('\n');
      } else {
        body.append("（未做内容识别，仅有文件名与目录可供判断）\n");
      }
      body.append('\n');
    }
    return outline.append(body).toString().trim();
  }

  /** 按 manifest.order 给出文本条目顺序；order 缺失/为空时退回导入顺序。 */
  private static List<CorpusManifest.TextEntry> orderedTexts(CorpusManifest manifest) {
    if (manifest.order() == null || manifest.order().isEmpty()) {
      // With no order list the manifest's own texts list is returned as is.
      return manifest.texts();
    }
    Map<String, CorpusManifest.TextEntry> byId = new LinkedHashMap<>();
    // If two texts share a textId, the later one overwrites the earlier in this map and only the
    // later appears in the output.
    for (CorpusManifest.TextEntry t : manifest.texts()) byId.put(t.textId(), t);
    List<CorpusManifest.TextEntry> out = new ArrayList<>();
    for (String ref : manifest.order()) {
      // remove makes a ref listed twice in order appear once; order entries that name no text,
      // such as image refs from the same shared order list, find nothing and are skipped.
      CorpusManifest.TextEntry t = byId.remove(ref);
      if (t != null) out.add(t);
    }
    // order 没覆盖到的按稳定自然序追加，不丢材料
    List<CorpusManifest.TextEntry> rest = new ArrayList<>(byId.values());
    // Texts the order list doesn't mention are appended after the ordered ones, sorted by relPath
    // with the grouper's natural order.
    rest.sort(Comparator.comparing(CorpusManifest.TextEntry::relPath, CorpusGrouper.NATURAL_ORDER));
    out.addAll(rest);
    return out;
  }

  /** 按 manifest.order 给出图片顺序（与文本路径同构；缺 order 退回导入序）。 */
  private static List<CorpusManifest.ImageEntry> orderedImages(CorpusManifest manifest) {
    if (manifest.order() == null || manifest.order().isEmpty()) {
      return manifest.images();
    }
    Map<String, CorpusManifest.ImageEntry> byRef = new LinkedHashMap<>();
    // Later images with the same imageRef overwrite earlier ones, as in orderedTexts.
    for (CorpusManifest.ImageEntry img : manifest.images()) byRef.put(img.imageRef(), img);
    List<CorpusManifest.ImageEntry> out = new ArrayList<>();
    for (String ref : manifest.order()) {
      CorpusManifest.ImageEntry img = byRef.remove(ref);
      if (img != null) out.add(img);
    }
    List<CorpusManifest.ImageEntry> rest = new ArrayList<>(byRef.values());
    // Unordered images go last, sorted by assetPath.
    rest.sort(Comparator.comparing(CorpusManifest.ImageEntry::assetPath, CorpusGrouper.NATURAL_ORDER));
    out.addAll(rest);
    return out;
  }

  private static String basename(String path) {
    if (path == null) return "";
    // Only forward slashes split the path: "a/b/c.png" gives "c.png", and a path without one is
    // returned whole.
    int idx = path.lastIndexOf('/');
    return idx < 0 ? path : path.substring(idx + 1);
  }

  /**
   * 图片 digest：每张图一行，供 LLM 判「哪张图配哪段文字」。
   * 标 {@code [unrecognized]} 的图（未识别成功）只给文件名+目录，排在末尾。
   */
  public static List<String> buildImageDigest(CorpusManifest manifest) {
    List<String> lines = new ArrayList<>();
    List<String> unrecognized = new ArrayList<>();
    // Iterates manifest.images rather than manifest.order; recognized lines keep import order and
    // all unrecognized lines are appended after them.
    for (CorpusManifest.ImageEntry img : manifest.images()) {
      CorpusManifest.VisionRecord v = img.vision();
      if (v == null || !"SUCCEEDED".equals(img.status())) {
        // 未做内容识别：只标注文件名与目录，不编 caption
        StringBuilder sb = new StringBuilder();
        sb.append(img.imageRef()).append(" [unrecognized]")
            .append(" 文件: ").append(basename(img.assetPath()));
        if (img.dir() != null && !img.dir().isBlank()) sb.append(" | 属于: ").append(img.dir());
        unrecognized.add(sb.toString());
        continue;
      }
      StringBuilder sb = new StringBuilder();
      sb.append(img.imageRef()).append(" [").append(v.usableAs()).append("] ").append(v.caption());
      if (v.ocr() != null && !v.ocr().isBlank()) sb.append(" | 文字: ").append(v.ocr());
      if (img.dir() != null && !img.dir().isBlank()) sb.append(" | 属于: ").append(img.dir());
      // This mark is the marker denseGridNotice searches the digest for.
      if (isDenseScreenshot(img)) sb.append(" | ").append(DENSE_MARK); // 密集档可见
      lines.add(sb.toString());
    }
    lines.addAll(unrecognized);
    return lines;
  }

  /**
   * 注入 + 落盘旁路槽：按 {@code corpus.images} 标注 deck 的页，写入 {@code project.corpusDeck}。
   *
   * @param mode   "replace" 或其他（按 "append" 记），写进 corpusDeck.mode
   * @param deck   成稿产出的 slides
   */
  public InjectResult annotateAndPersist(String projectId, CorpusManifest manifest,
                                         JsonNode deck, String mode) throws Exception {
    // Annotation runs first and only touches memory, so nothing is stored if the project lookup
    // then fails.
    Annotated annotated = annotate(manifest, deck);

    Map<String, Object> project = projectService.get(projectId);
    if (project == null) throw new IllegalArgumentException("Project not found: " + projectId);

    // corpusDeck is rebuilt from scratch, so any earlier corpusDeck on the project, including a
    // designBrief from a previous run, is replaced whole.
    Map<String, Object> corpusDeck = new LinkedHashMap<>();
    corpusDeck.put("corpusId", manifest.corpusId());
    corpusDeck.put("createdAt", Instant.now().toString());
    // Any mode other than exactly "replace", null included, is stored as append.
    corpusDeck.put("mode", "replace".equals(mode) ? "replace" : "append");
    corpusDeck.put("slides", annotated.slides());
    corpusDeck.put("unused", annotated.unused());
    corpusDeck.put("skipped", annotated.skipped());
    corpusDeck.put("injected", annotated.injected());
    // designBrief comes from the raw deck JSON, not from the annotated slides, and is written only
    // if at least one field survives sanitizing.
    Map<String, Object> brief = sanitizeDesignBrief(deck == null ? null : deck.get("designBrief"));
    if (brief != null) corpusDeck.put("designBrief", brief);

    project.put("corpusDeck", corpusDeck);
    projectService.saveFresh(projectId, project);
    log.info("[SlidesCorpusInjector] project={} corpus={} injected={} skipped={} unused={}",
        projectId, manifest.corpusId(), annotated.injected(), annotated.skipped(), annotated.unused().size());
    return new InjectResult(annotated.injected(), annotated.skipped(), annotated.unused());
  }

  /**
   * 内存版标注（不落盘），供 {@link #annotateAndPersist} 使用。
   * 顺序对齐：{@code deck.slides[i]} ↔ 输出第 i 页。
   */
  public Annotated annotate(CorpusManifest manifest, JsonNode deck) {
    // Later entries with a duplicate imageRef overwrite earlier ones in this lookup.
    Map<String, CorpusManifest.ImageEntry> byRef = new LinkedHashMap<>();
    for (CorpusManifest.ImageEntry img : manifest.images()) byRef.put(img.imageRef(), img);

    // used spans all slides, which is what keeps an image on at most one slide unless it is a logo
    // or background; insertion order is kept.
    Set<String> used = new LinkedHashSet<>();
    int skipped = 0;
    List<Map<String, Object>> outSlides = new ArrayList<>();

    // path yields a missing node for an absent slides field, which is not an array, so the loop is
    // skipped, outSlides stays empty and backfill has no page to fill.
    JsonNode slides = deck == null ? null : deck.path("slides");
    if (slides != null && slides.isArray()) {
      for (JsonNode s : slides) {
        Map<String, Object> slide = new LinkedHashMap<>();
        // Every field is converted to a plain mutable Java value so the slide can be edited here
        // and stored later.
        s.fields().forEachRemaining(f -> slide.put(f.getKey(), jsonToPlain(f.getValue())));

        String layout = slide.get("layout") instanceof String ls ? ls : null;

        // 预解析可用的引用图，供密集档降档
        List<CorpusManifest.ImageEntry> resolved = new ArrayList<>();
        // This first pass only collects manifest entries to decide the dense clamp; unknown refs
        // are ignored here and counted as skipped in the second pass.
        for (String ref : refsOf(slide)) {
          CorpusManifest.ImageEntry e = byRef.get(ref);
          if (e != null) resolved.add(e);
        }
        int cap = capacityFor(layout, resolved); // 该页可容图数（含密集档降档）
        List<Map<String, Object>> intents = new ArrayList<>();
        for (String ref : refsOf(slide)) {
          CorpusManifest.ImageEntry img = byRef.get(ref);
          CorpusManifest.VisionRecord v = img == null ? null : img.vision();
          // An image without a vision record defaults to illustration, which passes every filter
          // below and renders as a photo.
          String ua = v == null ? "illustration" : v.usableAs();
          // logo / background 可在多页重复使用
          boolean reusable = "logo".equals(ua) || "background".equals(ua);
          // Check order matters: unknown and character refs are counted as skipped before the
          // capacity test, so they never use a slot. Example: image-grid refs [a (character), b,
          // c] places b and c.
          if (img == null) { skipped++; continue; }      // 跳过：manifest 里没有的 ref
          if ("character".equals(ua)) { skipped++; continue; } // 跳过：角色图不上页
          if (cap == 0) { skipped++; continue; }          // 无图槽 layout，绝不挂
          if (intents.size() >= cap) { skipped++; continue; } // 容量已满
          // The used check comes after the capacity check, so a repeated ref on a full page counts
          // as skipped for capacity, not reuse; logo and background refs may repeat on later
          // slides.
          if (used.contains(ref) && !reusable) { skipped++; continue; } // 该图已被前页消费（logo/background 例外）
          used.add(ref);
          intents.add(intentOf(img, ua));
        }
        // writeIntents first removes any corpusImage or corpusImages already on the slide, so a
        // slide with no accepted ref ends with neither field.
        writeIntents(slide, layout, intents);
        // 已落成 corpusImage(s)，剥掉原来的 imageRef(s) 字段
        slide.remove("imageRef");
        slide.remove("imageRefs");
        outSlides.add(slide);
      }
    }

    // 确定性回填（零 LLM）：把未引用的可上屏图灌进还有空槽的占位页，就地改写 outSlides / used。
    int backfilled = backfillPlaceholders(manifest, outSlides, used);
    if (backfilled > 0) {
      log.info("[SlidesCorpusInjector] 确定性回填 {} 张未引用图到 imagePrompt 占位页", backfilled);
    }

    List<String> unused = new ArrayList<>();
    for (CorpusManifest.ImageEntry img : manifest.images()) {
      if (!used.contains(img.imageRef())) unused.add(img.imageRef());
    }
    // injected is the number of distinct refs placed; a logo shown on three slides counts once.
    return new Annotated(outSlides, used.size(), skipped, unused);
  }

  /**
   * 确定性回填：把 manifest 里未引用、且非 logo/background/character 的图机械地灌进 {@code outSlides}，
   * 改写各页的 {@code corpusImage} / {@code corpusImages}，并把回填过的 ref 补进 {@code used}。返回回填张数。
   *
   * <p>合格槽位：
   * <ul>
   *   <li>layout 有图槽（{@code slotCapacity > 0}）；</li>
   *   <li>layout 属 {@link #ALWAYS_IMAGE_SLOT_LAYOUTS}，或页上有非空 {@code imagePrompt}；</li>
   *   <li>该页容量未满（已有 + 已回填 &lt; 容量，密集档按 {@link #GRID_CAPACITY_DENSE} 收口）。</li>
   * </ul>
   */
  private static int backfillPlaceholders(CorpusManifest manifest,
                                          List<Map<String, Object>> outSlides, Set<String> used) {
    // 1) 候选池：未被引用 + 可上屏（非 logo/background/character）。
    List<CorpusManifest.ImageEntry> pool = new ArrayList<>();
    // The pool keeps manifest.images order, and pool indices are what the matcher's pairs and the
    // taken array refer to.
    for (CorpusManifest.ImageEntry img : manifest.images()) {
      if (used.contains(img.imageRef())) continue;
      String ua = img.vision() == null ? "illustration" : img.vision().usableAs();
      if ("logo".equals(ua) || "background".equals(ua) || "character".equals(ua)) continue;
      pool.add(img);
    }
    // With nothing to place, the slides are left exactly as annotate wrote them.
    if (pool.isEmpty()) return 0;

    // 2) 按当前 layout 算每页容量，imgs 预填现有槽（供容量测算）。
    int n = outSlides.size();
    int[] caps = new int[n];
    List<List<Map<String, Object>>> imgs = new ArrayList<>(n);
    for (int i = 0; i < n; i++) {
      Map<String, Object> slide = outSlides.get(i);
      // A copy of the page's current intents, so counting and appending here doesn't touch the
      // slide until step 5 writes back.
      imgs.add(new ArrayList<>(existingIntents(slide)));
      String layout = slide.get("layout") instanceof String ls ? ls : null;
      int cap = slotCapacity(layout);
      if (cap == 0) { caps[i] = 0; continue; }                       // 无图槽 → 不灌
      // 已有密集档图时容量降到 DENSE（与 capacityFor 同口径）
      if (cap > GRID_CAPACITY_DENSE && imgs.get(i).stream().anyMatch(SlidesCorpusInjector::isDenseIntent)) {
        cap = GRID_CAPACITY_DENSE;
      }
      // 自带固定图槽的 layout 恒可回填，其余 layout 要求 imagePrompt。
      boolean alwaysSlot = layout != null && ALWAYS_IMAGE_SLOT_LAYOUTS.contains(layout);
      if (!alwaysSlot) {
        // Only a non-blank imagePrompt string marks a placeholder page; for example a null-layout
        // page with imagePrompt "x" and no images gets one slot.
        boolean hasPrompt = slide.get("imagePrompt") instanceof String ip && !ip.isBlank();
        caps[i] = hasPrompt ? cap : 0;                               // 有 imagePrompt = 占位页；否则不灌
      } else {
        caps[i] = cap;
      }
    }

    // 3) 语义匹配：按文本打分的排序把图派到最匹配的页。
    boolean[] taken = new boolean[pool.size()];
    int assigned = 0;
    // Pairs are taken in the order rank returns them; the first pair whose slide still has room
    // claims the image.
    for (CorpusImageMatcher.Pair pair : CorpusImageMatcher.rank(outSlides, pool)) {
      if (taken[pair.imageIdx()]) continue;
      int si = pair.slideIdx();
      if (imgs.get(si).size() >= caps[si]) continue;
      CorpusManifest.ImageEntry img = pool.get(pair.imageIdx());
      // 密集档降档：放入密集图时本页容量降到 DENSE，撞了新容量就不放
      if (caps[si] > GRID_CAPACITY_DENSE && isDenseScreenshot(img)) caps[si] = GRID_CAPACITY_DENSE;
      if (imgs.get(si).size() >= caps[si]) continue;
      taken[pair.imageIdx()] = true;
      used.add(img.imageRef());
      imgs.get(si).add(intentOf(img, img.vision() == null ? "illustration" : img.vision().usableAs()));
      assigned++;
    }

    // 4) 顺序兜底：剩下的图按序填给还有空槽的页。
    int p = 0;
    for (int si = 0; si < n && p < pool.size(); si++) {
      List<Map<String, Object>> have = imgs.get(si);
      while (have.size() < caps[si] && p < pool.size()) {
        if (taken[p]) { p++; continue; }
        CorpusManifest.ImageEntry img = pool.get(p);
        // 密集档降档（同口径）
        if (caps[si] > GRID_CAPACITY_DENSE && isDenseScreenshot(img)) caps[si] = GRID_CAPACITY_DENSE;
        // break leaves p on the refused dense image, so the next slide with room tries it; the
        // lowered cap stays on this slide.
        if (have.size() >= caps[si]) break; // 密集图撞了新容量，不进来
        taken[p] = true; p++;
        used.add(img.imageRef());
        have.add(intentOf(img, img.vision() == null ? "illustration" : img.vision().usableAs()));
        assigned++;
      }
    }

    // 5) 把每页实际落位写回（单槽 layout → corpusImage；多槽 → corpusImages）。
    for (int i = 0; i < n; i++) {
      Map<String, Object> slide = outSlides.get(i);
      String layout = slide.get("layout") instanceof String ls ? ls : null;
      List<Map<String, Object>> have = imgs.get(i);
      // Only pages that have images are rewritten; pages left empty keep their fields untouched.
      if (!have.isEmpty()) writeIntents(slide, layout, have);
    }
    return assigned;
  }

  /* ── designBrief：只保留校验通过的 accentColor 与截断后的 motif ── */
  private static final Pattern HEX6 = Pattern.compile("^#[0-9a-fA-F]{6}$");
  private static final int MOTIF_MAX_CHARS = 80;

  /**
   * 清洗 designBrief：accentColor 必须是合法 #RRGGBB；motif 截到
   * {@link #MOTIF_MAX_CHARS}。两者皆无则返 null（免写空槽）。
   */
  static Map<String, Object> sanitizeDesignBrief(JsonNode brief) {
    if (brief == null || !brief.isObject()) return null;
    Map<String, Object> out = new LinkedHashMap<>();
    // asText("") turns a missing field into an empty string, and trim runs before validation, so "
    // #A1B2C3 " is accepted and stored trimmed; three-digit colors are rejected.
    String c = brief.path("accentColor").asText("").trim();
    if (HEX6.matcher(c).matches()) out.put("accentColor", c);
    String m = brief.path("motif").asText("").trim();
    if (!m.isEmpty()) {
      // Cut to MOTIF_MAX_CHARS UTF-16 units, then trimmed again so the cut doesn't end in a space.
      out.put("motif", m.length() > MOTIF_MAX_CHARS ? m.substring(0, MOTIF_MAX_CHARS).trim() : m);
    }
    return out.isEmpty() ? null : out;
  }

  /**
   * 零 LLM 重挂：复用 {@code corpusDeck.slides} 上已有的 {@code corpusImages[] / corpusImage}，
   * 按已存的 ref 查新 manifest 重建意图（找不到即丢），重算 {@code unused / injected} 并落盘。
   * 原本无图的页不加图。
   *
   * @return 重挂结果；{@code corpusDeck} 缺失或没有 slides 列表时返 null
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public InjectResult reannotate(String projectId, CorpusManifest manifest) throws Exception {
    // Unlike annotateAndPersist, this starts from the slides already stored in corpusDeck and
    // edits them in place inside the project map.
    Map<String, Object> project = projectService.get(projectId);
    if (project == null) throw new IllegalArgumentException("Project not found: " + projectId);
    Object raw = project.get("corpusDeck");
    // No stored deck, or one without a slides list, returns null without saving anything.
    if (!(raw instanceof Map<?, ?>) || !(((Map) raw).get("slides") instanceof List)) return null;
    Map<String, Object> corpusDeck = (Map<String, Object>) raw;

    Map<String, CorpusManifest.ImageEntry> byRef = new LinkedHashMap<>();
    for (CorpusManifest.ImageEntry img : manifest.images()) byRef.put(img.imageRef(), img);

    Set<String> used = new LinkedHashSet<>();
    List<Map<String, Object>> slides = (List<Map<String, Object>>) corpusDeck.get("slides");
    for (Map<String, Object> slide : slides) {
      List<Map<String, Object>> have = existingIntents(slide);
      if (have.isEmpty()) continue;                                  // 原本无图——不凭空加
      String layout = slide.get("layout") instanceof String ls ? ls : null;
      // A layout that now has no slots loses its stored images entirely.
      if (slotCapacity(layout) == 0) {                               // 无图槽：清掉旧意图
        removeIntents(slide);
        continue;
      }
      // 与 annotate 同口径：跳角色图 + 超容量截断
      List<CorpusManifest.ImageEntry> resolved = new ArrayList<>();
      // The clamp uses the new manifest's dims, so a grid can shrink from 4 to 2 if a referenced
      // screenshot is now at least 1200 px wide.
      for (Map<String, Object> intent : have) {
        if (intent.get("imageRef") instanceof String r) {
          CorpusManifest.ImageEntry e = byRef.get(r);
          if (e != null) resolved.add(e);
        }
      }
      int cap = capacityFor(layout, resolved);                         // 含密集档降档
      List<Map<String, Object>> next = new ArrayList<>();
      for (Map<String, Object> intent : have) {
        String ref = intent.get("imageRef") instanceof String r ? r : null;
        CorpusManifest.ImageEntry img = ref == null ? null : byRef.get(ref);
        // Refs missing from the new manifest are dropped silently and not counted anywhere.
        if (img == null) continue;                                   // 新 manifest 里没有的 ref 丢弃
        CorpusManifest.VisionRecord v = img.vision();
        String ua = v == null ? "illustration" : v.usableAs();
        // There is no used check here, so a ref stored on two slides stays on both.
        if ("character".equals(ua) || next.size() >= cap) continue;   // 角色 / 超容量：跳
        next.add(intentOf(img, ua));                                  // 按新 manifest 重建意图
        used.add(ref);
      }
      // A page whose intents all drop loses both fields rather than keeping an empty list.
      if (next.isEmpty()) removeIntents(slide);
      else writeIntents(slide, layout, next);
    }

    List<String> unused = new ArrayList<>();
    for (CorpusManifest.ImageEntry img : manifest.images()) {
      if (!used.contains(img.imageRef())) unused.add(img.imageRef());
    }
    // Only unused and injected are refreshed; mode, createdAt, skipped and designBrief keep their
    // stored values.
    corpusDeck.put("unused", unused);
    corpusDeck.put("injected", used.size());
    projectService.saveFresh(projectId, project);
    log.info("[SlidesCorpusInjector] reannotate project={} corpus={} injected={} unused={}（零 LLM）",
        projectId, manifest.corpusId(), used.size(), unused.size());
    // skipped is reported as 0 because this path does not count dropped refs.
    return new InjectResult(used.size(), 0, unused);
  }

  /** 给定 usableAs，构造页上的图像意图。 */
  static Map<String, Object> intentOf(CorpusManifest.ImageEntry img, String usableAs) {
    // This map is also the shape that existingIntents reads back and isDenseIntent inspects on
    // later passes.
    Map<String, Object> intent = new LinkedHashMap<>();
    intent.put("imageRef", img.imageRef());
    intent.put("imagePath", img.assetPath());
    // chart and diagram keep their kind; every other value, screenshot and environment included,
    // becomes photo.
    String kind = switch (usableAs) {
      case "chart" -> "chart";
      case "diagram" -> "diagram";
      // screenshot 按 photo 处理；密集截图的降档由 capacityFor 管
      case "screenshot" -> "photo";
      default -> "photo";
    };
    intent.put("imageKind", kind);
    // 只有 chart / diagram / screenshot / environment 标为大图
    intent.put("big", "chart".equals(usableAs) || "diagram".equals(usableAs)
        || "screenshot".equals(usableAs) || "environment".equals(usableAs));
    if ("background".equals(usableAs)) intent.put("imageTreatment", "scrim");
    intent.put("usableAs", usableAs);
    // dims are written only when both sides are positive; without them isDenseIntent sees width 0
    // and never clamps.
    if (img.dims() != null && img.dims().w() > 0 && img.dims().h() > 0) {
      Map<String, Object> dims = new LinkedHashMap<>();
      dims.put("w", img.dims().w());
      dims.put("h", img.dims().h());
      intent.put("dims", dims); // 透传真实分辨率
    }
    CorpusManifest.VisionRecord v = img.vision();
    if (v != null && v.caption() != null) intent.put("caption", v.caption());
    return intent;
  }

  /** 该页引用的所有 corpus 图 ref：{@code imageRefs[]} 优先，回退单张 {@code imageRef}。保序。 */
  private static List<String> refsOf(Map<String, Object> slide) {
    List<String> out = new ArrayList<>();
    // imageRefs wins when it yields any usable entry; non-string or blank entries are dropped and
    // the rest trimmed. Duplicates are kept, and annotate's used check then skips a repeat unless
    // it is a logo or background.
    if (slide.get("imageRefs") instanceof List<?> arr) {
      for (Object o : arr) {
        if (o instanceof String r && !r.isBlank()) out.add(r.trim());
      }
    }
    if (out.isEmpty() && slide.get("imageRef") instanceof String r && !r.isBlank()) out.add(r.trim());
    return out;
  }

  /** 读页上已有的图像意图（{@code corpusImages[]} 优先，回退单张 {@code corpusImage}）。 */
  @SuppressWarnings("unchecked")
  static List<Map<String, Object>> existingIntents(Map<String, Object> slide) {
    List<Map<String, Object>> out = new ArrayList<>();
    if (slide.get("corpusImages") instanceof List<?> arr) {
      // Non-map elements are ignored; the list is new, but its maps are the slide's own objects,
      // so editing them edits the slide.
      for (Object o : arr) if (o instanceof Map<?, ?> m) out.add((Map<String, Object>) m);
    }
    if (out.isEmpty() && slide.get("corpusImage") instanceof Map<?, ?> m) {
      out.add((Map<String, Object>) m);
    }
    return out;
  }

  /** 写图像意图：先清旧槽，再按容量落 {@code corpusImages[]} / {@code corpusImage}。 */
  private static void writeIntents(Map<String, Object> slide, String layout,
                                   List<Map<String, Object>> intents) {
    removeIntents(slide);
    if (intents.isEmpty()) return;
    // Only image-grid has more than one slot; for any other layout only the first intent is kept.
    // Example: two intents on image-text store just the first as corpusImage.
    if (slotCapacity(layout) > 1) {
      slide.put("corpusImages", new ArrayList<>(intents));
    } else {
      slide.put("corpusImage", intents.get(0));
    }
  }

  private static void removeIntents(Map<String, Object> slide) {
    slide.remove("corpusImage");
    slide.remove("corpusImages");
  }

  /**
   * Same counts as InjectResult plus the annotated slides, ordered like the deck's slides.
   */
  public record Annotated(List<Map<String, Object>> slides, int injected, int skipped, List<String> unused) {}

  /** JsonNode → 可变的普通 Java 值（文本/数字/布尔/列表/Map），供回填与持久化。 */
  private static Object jsonToPlain(JsonNode n) {
    // JSON null becomes a Java null, so the key stays in the slide map with a null value.
    if (n == null || n.isNull()) return null;
    if (n.isTextual()) return n.asText();
    // numberValue keeps the node's numeric type, such as Integer or Double; isDenseIntent reads
    // width through Number, so any of them works.
    if (n.isNumber()) return n.numberValue();
    if (n.isBoolean()) return n.asBoolean();
    if (n.isArray()) {
      List<Object> list = new ArrayList<>();
      for (JsonNode c : n) list.add(jsonToPlain(c));
      return list;
    }
    if (n.isObject()) {
      Map<String, Object> map = new LinkedHashMap<>();
      n.fields().forEachRemaining(f -> map.put(f.getKey(), jsonToPlain(f.getValue())));
      return map;
    }
    // Any other node kind falls back to its text form.
    return n.asText();
  }
}

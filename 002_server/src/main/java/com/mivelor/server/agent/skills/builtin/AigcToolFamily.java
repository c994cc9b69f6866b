/*
 * Runs one aigc action per call against a single project document, and keeps a per-session record
 * of the projects changed so far. execute lays nested params over the top-level arguments and
 * resolves the project from params.projectId or from the project open in the session. It then
 * loads the project and sends each action to a service call or a helper, and the helpers write to
 * the stored document through update. After a successful action the project is merged into a
 * caveat in the static CAVEATS map, keyed by session id; consumeFinishCaveat removes and returns
 * that caveat at finish time, and clearSessionBookkeeping discards it.
 */
package com.mivelor.server.agent.skills.builtin;

import com.aliyun.odps.agentic.tool.SkillParameter;
import com.aliyun.odps.agentic.tool.SkillResult;
import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.skills.Skill;
import com.mivelor.server.aigc.AigcFileImportService;
import com.mivelor.server.aigc.AigcGenerationService;
import com.mivelor.server.aigc.AigcProjectService;
import com.mivelor.server.aigc.MusicGenService;
import com.mivelor.server.aigc.pipeline.AigcPipelineService;
import com.mivelor.server.imagegen.VideoGenService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * The "aigc" tool (slides, audio and video projects) and the per-session delivery facts it
 * leaves for the finish step: which projects were changed in this run and whether a change is
 * still to be rendered, so the final answer can tell the user.
 *
 * <p>Each action works on one project (params.projectId, else the project open in the session)
 * through the aigc services the /api/v1/aigc endpoints use, and writes its result into the
 * project document.</p>
 */
@Component
public class AigcToolFamily implements Skill {

    private static final Logger log = LoggerFactory.getLogger(AigcToolFamily.class);

    /** How long generateVideo waits for the clip, and how often it asks. */
    private static final long VIDEO_MAX_WAIT_MS = 900_000L;
    /**
     * At one poll every 2 s, the 900 s wait allows roughly 450 polls before generateVideo gives
     * up.
     */
    private static final long VIDEO_POLL_INTERVAL_MS = 2_000L;

    /** Actions whose result is new or changed project content (slides, images, audio, video). */
    private static final Set<String> CONTENT_ACTIONS = Set.of(
            "importFile", "fillImage", "generateImage", "editSlide", "addSlide", "generateAudio",
            "generateMusic", "generateVideo", "compose", "concatAudio");

    /**
     * Static, so every instance shares it; each value is the caveat built up by that session's
     * successful actions since it was last consumed or cleared.
     */
    private static final Map<String, FinishCaveat> CAVEATS = new ConcurrentHashMap<>();

    /**
     * What the final answer must say about aigc work of this run: the projects changed, whether a
     * render is still pending, and an optional detail line.
     */
    public record FinishCaveat(Set<String> changedProjects, boolean renderPending, String detail) {

        /**
         * Copies the set into an immutable one and turns null into an empty set; a null element
         * fails with NullPointerException, and the copy's iteration order is unspecified, so the
         * joined project list need not follow the order in which projects were changed.
         */
        public FinishCaveat {
            changedProjects = changedProjects != null ? Set.copyOf(changedProjects) : Set.of();
        }

        /**
         * Unions both project sets, keeps renderPending if either side has it, and lets the other
         * caveat's detail win when it has one; for example {A} merged with {B, detail "x"} gives
         * {A, B} with detail "x", while merging an empty caveat returns this unchanged.
         */
        public FinishCaveat merge(FinishCaveat other) {
            if (other == null || other.isEmpty()) return this;
            Set<String> projects = new LinkedHashSet<>(changedProjects);
            projects.addAll(other.changedProjects);
            return new FinishCaveat(projects, renderPending || other.renderPending,
                    other.detail != null ? other.detail : detail);
        }

        public boolean isEmpty() {
            // A blank detail counts as no detail, so a caveat holding only whitespace text is
            // empty.
            return changedProjects.isEmpty() && !renderPending && (detail == null || detail.isBlank());
        }

        /** The reminder for the model at finish time; empty when there is nothing to say. */
        public String guidance() {
            if (isEmpty()) return "";
            // Starts with a space so it can be appended directly after another sentence.
            return " Tell the user which aigc projects were changed (" + String.join(", ", changedProjects) + ")"
                    + (renderPending ? " and that their preview must be re-rendered before it shows the changes." : ".")
                    + (detail != null ? " " + detail : "");
        }

        /** The note appended to the final answer, in the user's language; empty when there is nothing to say. */
        public String userNotice(boolean zh) {
            if (isEmpty()) return "";
            String projects = String.join(", ", changedProjects);
            // zh picks the Chinese wording; both versions list the projects and mention the
            // re-render only when renderPending is set.
            if (zh) {
                return "已修改的 AIGC 项目：" + projects + (renderPending ? "（预览需重新渲染后才会显示改动）" : "");
            }
            return "Changed AIGC projects: " + projects + (renderPending ? " (re-render the preview to see the changes)" : "");
        }
    }

    /** Takes the session's delivery facts, leaving none behind. */
    public static FinishCaveat consumeFinishCaveat(String sessionId) {
        // ConcurrentHashMap.remove takes the entry atomically, so two concurrent consumers never
        // both receive the same facts; a null session, or one with nothing recorded, yields an
        // empty caveat rather than null.
        FinishCaveat caveat = sessionId != null ? CAVEATS.remove(sessionId) : null;
        return caveat != null ? caveat : new FinishCaveat(Set.of(), false, null);
    }

    public static void clearSessionBookkeeping(String sessionId) {
        // Drops the session's facts without returning them; a null id is skipped because
        // ConcurrentHashMap rejects null keys.
        if (sessionId != null) CAVEATS.remove(sessionId);
    }

    public static boolean isContentProducingAction(String action) {
        // The same set decides which actions execute accepts, so a new action needs both an entry
        // here and a branch in execute's switch.
        return action != null && CONTENT_ACTIONS.contains(action);
    }

    /** The number of items (slides, images, clips) a result lists; 0 when it lists none. */
    public static int countContentItems(Object result) {
        if (!(result instanceof Map<?, ?> map)) return 0;
        // Keys are tried in this order and the first whose value is a collection wins; a
        // concatAudio result {finalAudioPath, items: [a, b]} counts 2, while an addSlide result
        // {slideId, position} has none of these keys and counts 0.
        for (String key : new String[]{"items", "slides", "images", "clips", "assets"}) {
            if (map.get(key) instanceof Collection<?> items) return items.size();
        }
        return map.get("itemCount") instanceof Number n ? n.intValue() : 0;
    }

    private final AigcProjectService projectService;
    private final AigcGenerationService generationService;
    private final MusicGenService musicGenService;
    private final AigcFileImportService fileImportService;

    public AigcToolFamily(AigcProjectService projectService, AigcGenerationService generationService,
                          MusicGenService musicGenService, AigcFileImportService fileImportService) {
        this.projectService = projectService;
        this.generationService = generationService;
        this.musicGenService = musicGenService;
        this.fileImportService = fileImportService;
    }

    @Override
    public String getName() {
        return "aigc";
    }

    @Override
    public String getDescription() {
        // The #N form described here is resolved by pick, which also accepts a bare number.
        return "AIGC projects: slides, audio and video. params.projectId defaults to the open project. Actions: "
                + "importFile{fileId, mode?}; addSlide{title?, bullets?, notes?, layout?, imagePrompt?, position?}; "
                + "editSlide{slideId, title?, bullets?, notes?, layout?}; fillImage{slideId, assetPath | prompt, elementId?}; "
                + "generateImage{prompt, segmentId?, size?, refPaths?}; generateAudio{text, voice, segmentId?}; "
                + "generateMusic{prompt, lyrics?, isInstrumental?, gender?, format?, segmentId?}; "
                + "generateVideo{prompt, imagePath?, duration?, resolution?, ratio?, segmentId?}; compose{videoPaths?}; "
                + "concatAudio{versionPaths?}. A slideId is the page's #N (1-based) or its id.";
    }

    @Override
    public SkillParameter[] getParameters() {
        return new SkillParameter[]{
                SkillParameter.string("action", "aigc action name", true),
                new SkillParameter("params", "object", "Action-specific parameters", false),
        };
    }

    @Override
    public SkillResult execute(Map<String, Object> args, AgentContext context) {
        // With null args the action is null, fails the check below and is reported as 'null', so
        // args is non-null from here on.
        String action = args == null ? null : str(args.get("action"));
        if (!isContentProducingAction(action)) {
            return SkillResult.failure("aigc: unknown action '" + action + "'. Valid actions: "
                    + String.join(", ", new java.util.TreeSet<>(CONTENT_ACTIONS)) + ".");
        }
        // Parameters may come nested under params or beside action.
        Map<String, Object> p = new LinkedHashMap<>(args);
        // Nested params are copied over the top-level keys, so they win on a clash: {action:
        // addSlide, title: A, params: {title: B}} adds a slide titled B.
        p.remove("params");
        p.putAll(asMap(args.get("params")));
        String projectId = str(p.get("projectId"));
        // Falls back to the session's open project only when no non-blank projectId was passed.
        if (projectId == null && context != null) projectId = context.getAigcProjectId();
        if (projectId == null) {
            return SkillResult.failure("aigc " + action + ": no aigc project is open; pass params.projectId");
        }
        try {
            // fillImage, compose and concatAudio read this snapshot to resolve slides and
            // segments; writes go through update instead.
            Map<String, Object> project = projectService.get(projectId);
            if (project == null) return SkillResult.failure("aigc " + action + ": project not found: " + projectId);
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("projectId", projectId);
            // CONTENT_ACTIONS has ten members and nine of them have their own case, so default is
            // reached only by concatAudio.
            data.putAll(switch (action) {
                case "importFile" -> fileImportService.importByFileId(projectId, required(p, "fileId"), str(p.get("mode")));
                case "addSlide" -> addSlide(projectId, p);
                case "editSlide" -> editSlide(projectId, p);
                case "fillImage" -> fillImage(projectId, project, p);
                case "generateImage" -> generateImage(projectId, p);
                case "generateAudio" -> generateAudio(projectId, p);
                case "generateMusic" -> generateMusic(projectId, p);
                case "generateVideo" -> generateVideo(projectId, p);
                case "compose" -> compose(projectId, project, p);
                default -> concatAudio(projectId, project, p);
            });
            String sessionId = context != null ? context.getSessionId() : null;
            // Reached only when the action returned normally, so a failed action leaves no caveat;
            // without a session id nothing is recorded.
            if (sessionId != null) {
                projectService.touchSession(projectId, sessionId);
                String name = str(project.get("title"));
                // The entry reads "Title (id)" when the project has a non-blank title, else just
                // the id; merging keeps one entry per distinct string across calls.
                CAVEATS.merge(sessionId, new FinishCaveat(Set.of(name != null ? name + " (" + projectId + ")" : projectId),
                        false, null), FinishCaveat::merge);
            }
            return SkillResult.success("aigc " + action + " changed project " + projectId, data);
        } catch (IllegalArgumentException e) {
            return SkillResult.failure("aigc " + action + ": " + e.getMessage());
        } catch (Exception e) {
            log.error("[aigc] action {} on {} failed", action, projectId, e);
            return SkillResult.failure("aigc " + action + " failed: " + e.getMessage());
        }
    }

    // ==================== Slides ====================

    private Map<String, Object> addSlide(String projectId, Map<String, Object> p) throws Exception {
        Map<String, Object> slide = new LinkedHashMap<>();
        // The id is chosen here, before update runs, so the returned slideId matches the stored
        // one.
        slide.put("id", "slide-" + shortId());
        String layout = str(p.get("layout"));
        slide.put("layout", layout != null ? layout : "title-content");
        String title = str(p.get("title"));
        List<String> bullets = strList(p.get("bullets"));
        String imagePrompt = str(p.get("imagePrompt"));
        List<Map<String, Object>> elements = new ArrayList<>();
        if (title != null) slide.put("title", title);
        // The title element is added even when empty, which keeps the order editSlide relies on:
        // the first text element is the title and the second the body; z is the element's place in
        // the list, 0, 1 and then 2 for a frame.
        elements.add(element("text", 0.06, 0.06, 0.88, 0.14, elements.size(), title != null ? title : ""));
        // The body is 0.88 wide, or 0.48 when a picture frame will sit at x 0.58 beside it.
        elements.add(element("text", 0.06, 0.24, imagePrompt != null ? 0.48 : 0.88, 0.68, elements.size(),
                String.join("\n", bullets)));
        if (imagePrompt != null) {
            // An empty picture frame that fillImage fills later.
            Map<String, Object> frame = element("image", 0.58, 0.24, 0.36, 0.68, elements.size(), null);
            frame.put("imagePrompt", imagePrompt);
            elements.add(frame);
        }
        slide.put("elements", elements);
        if (str(p.get("notes")) != null) slide.put("notes", str(p.get("notes")));
        slide.put("status", "generated");
        // A one-slot array lets the update callback pass its computed position back out of the
        // lambda.
        int[] position = new int[1];
        update(projectId, doc -> {
            List<Map<String, Object>> slides = mapList(doc, "slides");
            // Converts the 1-based position and clamps it to the list: with three slides, position
            // 1, 0 or a negative number inserts at the front, and 10 clamps to 3 and appends,
            // reporting position 4; without a position the slide is appended.
            int at = p.get("position") instanceof Number n ? Math.clamp(n.intValue() - 1, 0, slides.size()) : slides.size();
            slides.add(at, slide);
            // Renumbers every slide so each index again equals its place in the list after the
            // insert.
            for (int i = 0; i < slides.size(); i++) slides.get(i).put("index", i);
            position[0] = at + 1;
        });
        return Map.of("slideId", slide.get("id"), "position", position[0]);
    }

    private Map<String, Object> editSlide(String projectId, Map<String, Object> p) throws Exception {
        String slideId = required(p, "slideId");
        String title = str(p.get("title"));
        String notes = str(p.get("notes"));
        String layout = str(p.get("layout"));
        // Presence, not content, decides: bullets given as an empty list or as blank text clear
        // the body to an empty string.
        boolean hasBullets = p.get("bullets") != null;
        if (title == null && notes == null && layout == null && !hasBullets) {
            throw new IllegalArgumentException("nothing to change: pass title, bullets, notes or layout");
        }
        String[] id = new String[1];
        // The slide is looked up inside the callback, in the stored document, so an unknown
        // slideId throws IllegalArgumentException from there.
        update(projectId, doc -> {
            Map<String, Object> slide = findSlide(doc, slideId);
            id[0] = String.valueOf(slide.get("id"));
            if (layout != null) slide.put("layout", layout);
            if (notes != null) slide.put("notes", notes);
            // The page's first text element is its title, the second its body.
            List<Map<String, Object>> texts = mapList(slide, "elements").stream()
                    .filter(e -> "text".equals(e.get("type"))).toList();
            if (title != null) {
                slide.put("title", title);
                if (!texts.isEmpty()) texts.get(0).put("text", title);
            }
            // Bullets are dropped silently when the slide has fewer than two text elements;
            // likewise, a title only sets the slide's title field when the slide has no text
            // element.
            if (hasBullets && texts.size() > 1) texts.get(1).put("text", String.join("\n", strList(p.get("bullets"))));
        });
        return Map.of("slideId", id[0]);
    }

    private Map<String, Object> fillImage(String projectId, Map<String, Object> project, Map<String, Object> p)
            throws Exception {
        String slideId = required(p, "slideId");
        // Resolves "#N" against the snapshot to the slide's stable id once, so the generated file
        // name and the later lookup inside update both use that id rather than a position.
        String slideKey = String.valueOf(findSlide(project, slideId).get("id"));
        String path = str(p.get("assetPath"));
        // An image is generated only when no assetPath is given, and prompt is then required; the
        // file goes under slides/, named after the slide id.
        if (path == null) {
            path = generationService.generateImage(projectId, "slides/" + slideKey + "-" + shortId() + ".png",
                    required(p, "prompt"), null, str(p.get("size")), "sanitize").localPath();
        }
        String imagePath = path;
        String elementId = str(p.get("elementId"));
        String[] placed = new String[1];
        update(projectId, doc -> {
            List<Map<String, Object>> elements = mapList(findSlide(doc, slideKey), "elements");
            // Comparing on imagePath != null puts false first, and min keeps the first of equal
            // elements, so with frames [filled, empty, empty] the first empty frame is chosen; an
            // explicit elementId goes through pick instead.
            Map<String, Object> target = elementId != null ? pick(elements, elementId, "element")
                    // The page's empty picture frame, else its first picture, else a new one.
                    : elements.stream().filter(e -> "image".equals(e.get("type")))
                            .min(Comparator.comparing(e -> e.get("imagePath") != null)).orElse(null);
            if (target == null) {
                target = element("image", 0.58, 0.24, 0.36, 0.68, elements.size(), null);
                elements.add(target);
            }
            target.put("imagePath", imagePath);
            placed[0] = String.valueOf(target.get("id"));
        });
        return Map.of("slideId", slideKey, "elementId", placed[0], "imagePath", imagePath);
    }

    // ==================== Media ====================

    private Map<String, Object> generateImage(String projectId, Map<String, Object> p) throws Exception {
        AigcGenerationService.GenImageResult r = generationService.generateImage(projectId,
                "images/agent-" + shortId() + ".png", required(p, "prompt"), strList(p.get("refPaths")),
                str(p.get("size")), "sanitize");
        // Without segmentId the image is stored as a project asset under imageAssets; with one, it
        // becomes that segment's key frame and the segment is marked image-ready.
        attach(projectId, "segments", str(p.get("segmentId")), "imageAssets", r.localPath(),
                seg -> { seg.put("keyFramePath", r.localPath()); seg.put("status", "image-ready"); });
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("localPath", r.localPath());
        out.put("sanitized", r.sanitized());
        out.put("finalPrompt", r.finalPrompt());
        return out;
    }

    private Map<String, Object> generateAudio(String projectId, Map<String, Object> p) throws Exception {
        String text = required(p, "text");
        String path = generationService.synthesizeVoiceSample(projectId, "audio/narration-" + shortId() + ".wav",
                text, str(p.get("voice")), true);
        Map<String, Object> version = audioVersion(path, text);
        // Each synthesis is added to the segment as a new version and made active; earlier
        // versions are kept.
        attach(projectId, "audioSegments", str(p.get("segmentId")), "audioAssets", path, seg -> addVersion(seg, version));
        return Map.of("localPath", path);
    }

    private Map<String, Object> generateMusic(String projectId, Map<String, Object> p) throws Exception {
        String prompt = required(p, "prompt");
        String segmentId = str(p.get("segmentId"));
        // An explicit segmentId is passed to the music service in place of a generated music-<id>
        // value; only a real boolean true turns on isInstrumental, so the text "true" does not.
        MusicGenService.MusicResult r = musicGenService.generateMusic(projectId,
                segmentId != null ? segmentId : "music-" + shortId(), prompt, str(p.get("lyrics")),
                Boolean.TRUE.equals(p.get("isInstrumental")), orDefault(str(p.get("gender")), "female"),
                orDefault(str(p.get("format")), "mp3"));
        Map<String, Object> version = audioVersion(r.localPath(), prompt);
        // The version also records the returned duration and, when present, the lyrics.
        version.put("duration", r.duration());
        if (r.lyrics() != null) version.put("lyrics", r.lyrics());
        attach(projectId, "audioSegments", segmentId, "audioAssets", r.localPath(), seg -> addVersion(seg, version));
        return Map.of("localPath", r.localPath(), "duration", r.duration());
    }

    private Map<String, Object> generateVideo(String projectId, Map<String, Object> p) throws Exception {
        String prompt = required(p, "prompt");
        String imagePath = str(p.get("imagePath"));
        // Only a numeric duration is used; a duration sent as text becomes null.
        Integer duration = p.get("duration") instanceof Number n ? n.intValue() : null;
        String resolution = str(p.get("resolution"));
        // With imagePath the clip is submitted together with that image; otherwise submitTextVideo
        // gets the prompt, and only that path passes ratio.
        VideoGenService.SubmitResult sr = imagePath != null
                ? generationService.submitVideo(projectId, imagePath, prompt, duration, resolution, null)
                : generationService.submitTextVideo(projectId, prompt, duration, resolution, str(p.get("ratio")), null);
        if (!sr.success || sr.taskId == null) {
            throw new IllegalStateException(sr.error != null ? sr.error : "video submit failed");
        }
        long start = System.currentTimeMillis();
        while (true) {
            VideoGenService.VideoStatus vs = generationService.pollVideo(sr.taskId);
            // A success without a local path keeps the loop polling, so it ends in the timeout
            // rather than a result.
            if ("SUCCEEDED".equals(vs.status) && vs.localPath != null) {
                attach(projectId, "segments", str(p.get("segmentId")), "videoAssets", vs.localPath,
                        seg -> seg.put("finalVideoPath", vs.localPath));
                return Map.of("localPath", vs.localPath, "model", String.valueOf(vs.model));
            }
            if ("FAILED".equals(vs.status)) throw new IllegalStateException(vs.error != null ? vs.error : "video failed");
            // The limit is checked after each poll, so the last poll can land up to one interval
            // past 900 s; the caller's thread is held for the whole wait, and an interrupt during
            // the sleep ends the action as a logged failure.
            if (System.currentTimeMillis() - start > VIDEO_MAX_WAIT_MS) throw new IllegalStateException("video timed out");
            Thread.sleep(VIDEO_POLL_INTERVAL_MS);
        }
    }

    /** Joins the given clips, else the segments' videos in page order, into the project's final video. */
    private Map<String, Object> compose(String projectId, Map<String, Object> project, Map<String, Object> p)
            throws Exception {
        List<String> paths = strList(p.get("videoPaths"));
        if (paths.isEmpty()) {
            // Uses each segment's finalVideoPath in index order and skips segments without one;
            // byIndex treats a missing index as 0.
            paths = byIndex(mapList(project, "segments")).stream().map(s -> str(s.get("finalVideoPath")))
                    .filter(v -> v != null).toList();
        }
        if (paths.isEmpty()) throw new IllegalArgumentException("videoPaths is required (no segment has a video yet)");
        String path = generationService.compose(projectId, paths);
        // Stores the joined file as the project's finalVideoPath, which attach removes again when
        // a segment gets a new clip.
        update(projectId, doc -> doc.put("finalVideoPath", path));
        return Map.of("localPath", path, "clips", paths);
    }

    /** Joins the given audio files, else each segment's active version, into the project's final audio. */
    private Map<String, Object> concatAudio(String projectId, Map<String, Object> project, Map<String, Object> p)
            throws Exception {
        List<String> paths = strList(p.get("versionPaths"));
        if (paths.isEmpty()) {
            // The same fallback as compose, but over audioSegments and each segment's active audio
            // version.
            paths = byIndex(mapList(project, "audioSegments")).stream().map(AigcPipelineService::activeAudioVersionPath)
                    .filter(v -> v != null).toList();
        }
        if (paths.isEmpty()) throw new IllegalArgumentException("versionPaths is required (no segment has audio yet)");
        String path = generationService.concatAudio(projectId, paths);
        update(projectId, doc -> doc.put("finalAudioPath", path));
        return Map.of("finalAudioPath", path, "items", paths);
    }

    // ==================== Project document ====================

    private void update(String projectId, Consumer<Map<String, Object>> change) throws Exception {
        // Every edit is made inside this callback, on the document that saveWithRetry supplies,
        // and that same map is returned for saving.
        projectService.saveWithRetry(projectId, fresh -> {
            change.accept(fresh);
            return fresh;
        }, 3);
    }

    /**
     * Writes a generated file into the project: onto the named segment of the list, else as an
     * asset beside the imported ones. A new version drops the final cut built from the old ones.
     */
    private void attach(String projectId, String listKey, String segmentId, String assetsKey, String path,
                        Consumer<Map<String, Object>> onSegment) throws Exception {
        update(projectId, doc -> {
            if (segmentId != null) {
                // An unknown segmentId throws IllegalArgumentException from pick, so nothing is
                // saved for it.
                onSegment.accept(pick(mapList(doc, listKey), segmentId, "segment"));
                // The segments list feeds the project's final video and any other list feeds its
                // final audio; that cut is removed because it no longer matches the new version.
                doc.remove("segments".equals(listKey) ? "finalVideoPath" : "finalAudioPath");
                return;
            }
            Map<String, Object> asset = new LinkedHashMap<>();
            // The name is the text after the last '/', or the whole path when it has none.
            asset.put("name", path.substring(path.lastIndexOf('/') + 1));
            asset.put("path", path);
            asset.put("importedAt", System.currentTimeMillis());
            mapList(doc, assetsKey).add(asset);
        });
    }

    private static Map<String, Object> audioVersion(String path, String prompt) {
        Map<String, Object> v = new LinkedHashMap<>();
        v.put("id", "ver-" + shortId());
        v.put("createdAt", System.currentTimeMillis());
        v.put("localPath", path);
        v.put("prompt", prompt);
        return v;
    }

    private static void addVersion(Map<String, Object> segment, Map<String, Object> version) {
        mapList(segment, "audioVersions").add(version);
        segment.put("activeVersionId", version.get("id"));
        segment.put("status", "generated");
    }

    private static Map<String, Object> findSlide(Map<String, Object> doc, String slideId) {
        return pick(mapList(doc, "slides"), slideId, "slide");
    }

    /** The entry at a 1-based "#N" (or bare N) position, else the one with that id. */
    private static Map<String, Object> pick(List<Map<String, Object>> list, String ref, String what) {
        // The leading # is stripped only for the position test, and the id lookup compares the ref
        // as given: with four slides, "#2" and "2" both give the second, while "#9" is out of
        // range, matches no id "#9" and throws "slide not found: #9 (4 in project)".
        String n = ref.startsWith("#") ? ref.substring(1) : ref;
        if (n.matches("\\d+")) {
            int i = Integer.parseInt(n) - 1;
            if (i >= 0 && i < list.size()) return list.get(i);
        }
        return list.stream().filter(e -> ref.equals(String.valueOf(e.get("id")))).findFirst()
                .orElseThrow(() -> new IllegalArgumentException(what + " not found: " + ref + " (" + list.size() + " in project)"));
    }

    /**
     * Text is left out when null, as for picture frames; the id is "el-" followed by ten hex
     * characters.
     */
    private static Map<String, Object> element(String type, double x, double y, double w, double h, int z, String text) {
        Map<String, Object> el = new LinkedHashMap<>();
        el.put("id", "el-" + shortId());
        el.put("type", type);
        el.put("x", x);
        el.put("y", y);
        el.put("w", w);
        el.put("h", h);
        el.put("z", z);
        if (text != null) el.put("text", text);
        return el;
    }

    /** The list under the key, made mutable and put back into the map. */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> mapList(Map<String, Object> map, String key) {
        List<Map<String, Object>> list = new ArrayList<>();
        // Only map entries are kept, so other values are also dropped from the stored list; the
        // entries are the same map objects, so edits to them change the document.
        if (map.get(key) instanceof List<?> raw) {
            for (Object o : raw) if (o instanceof Map<?, ?> m) list.add((Map<String, Object>) m);
        }
        // Puts the new list back even on a read or a missing key, so an absent list becomes an
        // empty one in the map.
        map.put(key, list);
        return list;
    }

    private static List<Map<String, Object>> byIndex(List<Map<String, Object>> list) {
        // Returns a sorted copy; the sort is stable, so entries with equal or missing indexes
        // (treated as 0) keep their list order.
        return list.stream().sorted(Comparator.comparingInt(
                s -> s.get("index") instanceof Number n ? n.intValue() : 0)).toList();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object o) {
        // Anything that is not a map, null included, becomes an empty immutable map.
        return o instanceof Map<?, ?> m ? (Map<String, Object>) m : Map.of();
    }

    private static List<String> strList(Object o) {
        List<String> out = new ArrayList<>();
        // A single non-blank value becomes one item, so a comma-separated string is not split;
        // blank and null entries are skipped and the rest are trimmed.
        if (o instanceof Collection<?> c) {
            for (Object v : c) if (str(v) != null) out.add(str(v));
        } else if (str(o) != null) {
            out.add(str(o));
        }
        return out;
    }

    private static String required(Map<String, Object> p, String key) {
        String v = str(p.get(key));
        if (v == null) throw new IllegalArgumentException("params." + key + " is required");
        return v;
    }

    private static String str(Object o) {
        // Blank and null both become null, and other values their trimmed string form, so 5
        // becomes "5" and " " becomes null.
        return o == null || String.valueOf(o).isBlank() ? null : String.valueOf(o).trim();
    }

    private static String orDefault(String v, String fallback) {
        return v != null ? v : fallback;
    }

    private static String shortId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 10);
    }
}

/*
 * Serves the Citywalk REST endpoints: stored configuration, world creation and polling,
 * first-frame image checks, session preparation, travel listing and recording versions. World and
 * travel calls resolve a model name with model(), forward the request to the upstream client, and
 * turn a HappyOysterException into an error response through err() and httpStatusFor(). Some world
 * responses are changed in place before they are returned: upstreamData() finds the data object
 * with or without an "output" envelope, and addLocalFirstFrame() adds local image paths from the
 * artifact service. The artifact service keeps local project folders and recording versions, and
 * failures there are logged without undoing upstream work.
 */
package com.mivelor.server.citywalk;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mivelor.server.dto.ApiResponse;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * Citywalk HTTP 入口。
 *
 * <ul>
 *   <li>{@code /config}            — 组件内配置（API URL、API Key、模型、启用状态）</li>
 *   <li>{@code /worlds/**}         — 世界：创建 / 轮询 / 列表 / 删除 / 首帧上传</li>
 *   <li>{@code /enter-prep}        — 进入体验前的 token + ticket 一键准备</li>
 *   <li>{@code /travels/**}        — 行程产物 / 登记 / 归档</li>
 *   <li>{@code /versions}          — 本地记录的 world 录制版本</li>
 * </ul>
 *
 * <p>所有上游接口都对应 {@link HappyOysterClient} 的方法，本控制器只负责：
 * <ol>
 *   <li>校验入参；</li>
 *   <li>透传上游响应，异常转 ApiResponse error。</li>
 * </ol>
 */
@RestController
@RequestMapping("/api/v1/citywalk")
public class CitywalkController {

    private static final Logger log = LoggerFactory.getLogger(CitywalkController.class);

    private static final String DEFAULT_API_URL = "";
    /**
     * The configuration endpoints report and store this family name, while model() falls back to
     * DEFAULT_MODEL for per-request calls, so the two defaults are separate values.
     */
    private static final String DEFAULT_MODEL_FAMILY = "happyoyster-1.0";
    private static final String DEFAULT_MODEL = "happyoyster-1.0-adventure";

    /**
     * All three collaborators are set once in the constructor and shared by every request.
     */
    private final HappyOysterClient client;
    private final CitywalkConfigRepository configRepository;
    private final CitywalkArtifactService artifactService;

    public CitywalkController(HappyOysterClient client,
                              CitywalkConfigRepository configRepository,
                              CitywalkArtifactService artifactService) {
        this.client = client;
        this.configRepository = configRepository;
        this.artifactService = artifactService;
    }

    // ── 配置 ───────────────────────────────────────────────────────────────

    /** 读取配置（Key 不回传，只返回 apiKeyPresent）。 */
    @GetMapping("/config")
    public ResponseEntity<ApiResponse<Map<String, Object>>> getConfig() {
        // findLatest() may return null before any save, so each field below has its own fallback
        // for that case.
        CitywalkConfig c = configRepository.findLatest();
        Map<String, Object> dto = new LinkedHashMap<>();
        String raw = c == null ? "" : orEmpty(c.getApiKey());
        dto.put("apiUrl", c == null ? DEFAULT_API_URL : orEmpty(c.getApiUrl()));
        dto.put("apiKey", raw.isBlank() ? "" : "");
        // A stored model that is null or blank is reported as the default family, the same value a
        // save without a model would store.
        dto.put("model", c == null ? DEFAULT_MODEL_FAMILY : orDefault(c.getModel(), DEFAULT_MODEL_FAMILY));
        // Reports false both when nothing is stored and when the stored record is disabled.
        dto.put("enabled", c != null && c.isEnabled());
        // The presence flag comes from the trimmed-or-raw stored key, so a key made only of spaces
        // counts as absent.
        dto.put("apiKeyPresent", !raw.isBlank());
        return ResponseEntity.ok(ApiResponse.ok(dto));
    }

    /**
     * 保存配置。前端提交明文 API Key；apiKey 为空字符串则保持原值。
     * body: { apiUrl, apiKey, model, enabled }
     */
    @PutMapping("/config")
    public ResponseEntity<ApiResponse<Map<String, Object>>> saveConfig(@RequestBody Map<String, Object> body) {
        // The family is checked before anything is read or written. A request without a model
        // falls back to the default family and still goes through the same allow-list check.
        String modelFamily = str(body.get("model"), DEFAULT_MODEL_FAMILY).trim();
        if (!HappyOysterClient.ALLOWED_MODEL_FAMILIES.contains(modelFamily)) {
            return ResponseEntity.badRequest()
                    .body(ApiResponse.error("不支持的 Citywalk 模型：" + modelFamily));
        }

        // Loaded only so a blank or masked key can carry the previous key forward.
        CitywalkConfig existing = configRepository.findLatest();
        String apiUrl = str(body.get("apiUrl"), "").trim();
        // A blank URL skips normalization, so it can be saved as long as enabled is false. A
        // normalization failure becomes a 400 carrying the exception's message.
        if (!apiUrl.isBlank()) {
            try {
                apiUrl = HappyOysterClient.normalizeAppGatewayOrigin(apiUrl);
            } catch (HappyOysterException e) {
                return ResponseEntity.badRequest().body(ApiResponse.error(e.getMessage()));
            }
        }

        String apiKey = str(body.get("apiKey"), "").trim();
        // 前端遮蔽占位（••••••••）视为未修改，沿用旧值
        if ((apiKey.isBlank() || "••••••••".equals(apiKey)) && existing != null) {
            apiKey = orEmpty(existing.getApiKey());
        }
        // Only a JSON boolean true enables the config; the string "true" or a missing field leaves
        // it disabled.
        boolean enabled = Boolean.TRUE.equals(body.get("enabled"));
        // This check runs after the old key has been carried over, so a request can enable the
        // config while leaving the key unchanged.
        if (enabled && (apiUrl.isBlank() || apiKey.isBlank())) {
            return ResponseEntity.badRequest().body(ApiResponse.error("启用 Citywalk 前请配置百炼 API URL 与 API Key"));
        }

        // A new object is built from the request every time, so every field except the key takes
        // its value from this body or its default, not from the previous record.
        CitywalkConfig c = new CitywalkConfig();
        c.setApiUrl(apiUrl);
        c.setApiKey(apiKey);
        c.setModel(modelFamily);
        c.setEnabled(enabled);
        configRepository.save(c);
        // The response is produced by reading the store again, so it shows what findLatest()
        // returns after the save, in the same shape as GET.
        return getConfig();
    }

    /** 连通性测试：请求一页世界列表。 */
    @PostMapping("/config/test")
    public ResponseEntity<ApiResponse<Object>> testConfig(@RequestBody(required = false) Map<String, Object> body) {
        // Both the body and its model are optional; either missing gives DEFAULT_MODEL.
        String model = model(body == null ? null : body.get("model"));
        try {
            // The smallest page is requested as a connectivity probe. Any upstream error goes
            // through err() to a mapped HTTP status.
            JsonNode r = client.listWorlds(model, "page=1&pageSize=1");
            Map<String, Object> ok = new LinkedHashMap<>();
            ok.put("ok", true);
            ok.put("apiHost", client.apiHost());
            ok.put("hostMode", client.hasApiUrl() ? "configured" : "missing");
            // Gives 0 when the upstream reply has no numeric code field.
            ok.put("upstreamCode", r.path("code").asInt(0));
            return ResponseEntity.ok(ApiResponse.ok(ok));
        } catch (HappyOysterException e) {
            return err(e);
        }
    }

    // ── 世界（Worlds） ────────────────────────────────────────────────────

    @PostMapping("/worlds")
    public ResponseEntity<ApiResponse<Object>> createWorld(@RequestBody Map<String, Object> body) {
        String model = model(body.get("model"));
        Map<String, Object> req = new LinkedHashMap<>();
        // Async stays on unless the body sends a literal false; a missing field or any other value
        // counts as true.
        req.put("async", !Boolean.FALSE.equals(body.get("async")));
        req.put("perspective", str(body.get("perspective"), "third_person"));
        req.put("prompt", str(body.get("prompt"), ""));
        req.put("creationModel", str(body.get("creationModel"), "simple"));
        req.put("uploadMode", str(body.get("uploadMode"), "first_frame"));
        Object evt = body.get("eventStyle");
        // eventStyle is forwarded only when it has text, and keeps whatever JSON type the client
        // sent.
        if (evt != null && !String.valueOf(evt).isBlank()) req.put("eventStyle", evt);
        Object ff = body.get("firstFrameImage");
        // Only an object is forwarded upstream. The same value is decoded again below so the image
        // can also be saved locally.
        if (ff instanceof Map<?, ?>) req.put("firstFrameImage", ff);
        CitywalkArtifactService.FirstFrameAsset firstFrame;
        try {
            // Decoding and the MIME check run before the upstream call, so a bad image fails with
            // 400 and no world is created.
            firstFrame = uploadedFirstFrame(ff, str(body.get("firstFrameMime"), ""));
        } catch (IOException e) {
            return ResponseEntity.badRequest().body(ApiResponse.error(e.getMessage()));
        }
        String refWorldId = str(body.get("refWorldId"), "");
        if (!refWorldId.isBlank()) req.put("refWorldId", refWorldId);
        try {
            JsonNode response = client.createWorld(model, req);
            JsonNode data = upstreamData(response);
            // A blank id means no local project is set up, but the upstream response is still
            // returned as is.
            String worldId = data.path("encryptedWorldId").asText("");
            if (!worldId.isBlank()) {
                try {
                    // str() replaces only a missing prompt with the id; an empty prompt string
                    // gives the project an empty name.
                    artifactService.ensureProject(worldId, str(body.get("prompt"), worldId), model);
                    if (firstFrame != null) artifactService.saveFirstFrame(worldId, firstFrame);
                    // Writes the local paths into the data node inside response, so the body
                    // returned below includes them.
                    addLocalFirstFrame(data, worldId);
                } catch (Exception e) {
                    log.warn("Citywalk 项目目录初始化失败（不回滚已创建的云端世界）: {}", e.getMessage());
                }
            }
            return ResponseEntity.ok(ApiResponse.ok(response));
        } catch (HappyOysterException e) {
            return err(e);
        }
    }

    @GetMapping("/worlds/build-status")
    public ResponseEntity<ApiResponse<Object>> buildStatus(@RequestParam(required = false) String model,
                                                           @RequestParam String encryptedWorldId) {
        try {
            JsonNode response = client.buildStatus(model(model), encryptedWorldId);
            // Paths are added to the polled data the same way as on creation; addLocalFirstFrame
            // swallows its own errors, so polling never fails because of local files.
            addLocalFirstFrame(upstreamData(response), encryptedWorldId);
            return ResponseEntity.ok(ApiResponse.ok(response));
        } catch (HappyOysterException e) {
            return err(e);
        }
    }

    @GetMapping("/worlds/detail")
    public ResponseEntity<ApiResponse<Object>> worldDetail(@RequestParam(required = false) String model,
                                                           @RequestParam String encryptedWorldId) {
        try {
            // Passed through without changes.
            return ResponseEntity.ok(ApiResponse.ok(client.worldDetail(model(model), encryptedWorldId)));
        } catch (HappyOysterException e) {
            return err(e);
        }
    }

    @GetMapping("/worlds")
    public ResponseEntity<ApiResponse<Object>> listWorlds(@RequestParam(required = false) String model,
                                                          @RequestParam(required = false) Integer page,
                                                          @RequestParam(required = false) Integer pageSize,
                                                          @RequestParam(required = false) String status) {
        // Page defaults to 1 and size to 20. Numbers need no encoding, while status is
        // URL-encoded: status "a b" gives page=1&pageSize=20&status=a+b.
        StringBuilder q = new StringBuilder();
        q.append("page=").append(page == null ? 1 : page);
        q.append("&pageSize=").append(pageSize == null ? 20 : pageSize);
        if (status != null && !status.isBlank()) {
            q.append("&status=").append(queryValue(status));
        }
        try {
            String resolvedModel = model(model);
            JsonNode response = client.listWorlds(resolvedModel, q.toString());
            JsonNode items = upstreamData(response).path("items");
            if (items.isArray()) {
                // Every listed world with an id gets a local project, so listing also creates
                // folders for worlds made elsewhere. The try sits inside the loop, so one failed
                // item does not stop the rest.
                for (JsonNode item : items) {
                    String worldId = item.path("encryptedWorldId").asText("");
                    if (worldId.isBlank()) continue;
                    try {
                        // asText(worldId) uses the id only when the name field is missing or null.
                        artifactService.ensureProject(worldId, item.path("name").asText(worldId), resolvedModel);
                        addLocalFirstFrame(item, worldId);
                    } catch (Exception e) {
                        log.warn("Citywalk 项目目录同步失败 world={}: {}", worldId, e.getMessage());
                    }
                }
            }
            return ResponseEntity.ok(ApiResponse.ok(response));
        } catch (HappyOysterException e) {
            return err(e);
        }
    }

    @PostMapping("/worlds/delete")
    public ResponseEntity<ApiResponse<Object>> deleteWorld(@RequestBody Map<String, Object> body) {
        try {
            // No validation here: a missing id is sent upstream as an empty string.
            return ResponseEntity.ok(ApiResponse.ok(client.deleteWorld(
                    model(body.get("model")), str(body.get("encryptedWorldId"), ""))));
        } catch (HappyOysterException e) {
            return err(e);
        }
    }

    /** 上传首帧图（multipart）。校验后返回 base64、MIME 与尺寸，不落盘。 */
    @PostMapping("/worlds/upload-first-frame")
    public ResponseEntity<ApiResponse<Object>> uploadFirstFrame(@RequestParam("file") MultipartFile file) {
        if (file == null || file.isEmpty()) {
            return ResponseEntity.badRequest().body(ApiResponse.error("文件为空"));
        }
        // The limit is 6 × 1024 × 1024 = 6,291,456 bytes, computed as a long to match getSize().
        if (file.getSize() > 6 * 1024 * 1024L) {
            return ResponseEntity.badRequest().body(ApiResponse.error("首帧图不能超过 6MB"));
        }
        try {
            // inspectFirstFrame checks the bytes and reports the detected MIME and size. Its
            // IOException becomes a 400, and any other failure becomes a 500.
            CitywalkArtifactService.FirstFrameAsset frame = CitywalkArtifactService.inspectFirstFrame(file.getBytes());
            Map<String, Object> out = new LinkedHashMap<>();
            // The base64 text matches the firstFrameImage.base64 field that createWorld later
            // decodes.
            out.put("base64", Base64.getEncoder().encodeToString(frame.bytes()));
            out.put("mime", frame.mime());
            out.put("width", frame.width());
            out.put("height", frame.height());
            return ResponseEntity.ok(ApiResponse.ok(out));
        } catch (IOException e) {
            return ResponseEntity.badRequest().body(ApiResponse.error(e.getMessage()));
        } catch (Exception e) {
            log.warn("Citywalk 首帧图上传失败: {}", e.getMessage());
            return ResponseEntity.internalServerError().body(ApiResponse.error("首帧图处理失败：" + e.getMessage()));
        }
    }

    // ── 进入体验前的 token + ticket ───────────────────────────────────────

    /**
     * 一次获取 apiHost、临时 token 与 ticket。
     * body: { model?, encryptedWorldId, maxExperienceTimeSec?, expireInSeconds? }
     */
    @PostMapping("/enter-prep")
    public ResponseEntity<ApiResponse<Object>> enterPrep(@RequestBody Map<String, Object> body) {
        String model = model(body.get("model"));
        String encryptedWorldId = str(body.get("encryptedWorldId"), "");
        // intOr rounds numeric input, so 90.4 or "90.4" become 90. Non-numeric input falls back to
        // the default.
        int maxSec = intOr(body.get("maxExperienceTimeSec"), 60);
        int expire = intOr(body.get("expireInSeconds"), 1800);
        if (encryptedWorldId.isBlank()) {
            return ResponseEntity.badRequest().body(ApiResponse.error("缺少 encryptedWorldId"));
        }
        // Only the duration is restricted here; the token lifetime is passed on without a range
        // check.
        if (maxSec != 60 && maxSec != 90 && maxSec != 120) {
            return ResponseEntity.badRequest().body(ApiResponse.error("体验时长仅支持 60、90 或 120 秒"));
        }
        try {
            // 1) 临时 key
            JsonNode tokenResp = client.mintTempToken(expire);
            // The token is looked up under output.data, then data, then the top level.
            // asText(null) yields null for a missing node, so firstNonBlank skips paths that are
            // absent.
            String token = firstNonBlank(
                    tokenResp.path("output").path("data").path("token").asText(null),
                    tokenResp.path("data").path("token").asText(null),
                    tokenResp.path("token").asText(null));
            // The full upstream reply is put in the message so the error shows which shape was
            // received.
            if (token == null || token.isBlank()) {
                return ResponseEntity.internalServerError()
                        .body(ApiResponse.error("临时 token 获取失败：" + tokenResp));
            }
            // 2) 探索票
            JsonNode credResp = client.getTravelCredential(model, encryptedWorldId);
            // The ticket is looked up with the same three-path pattern as the token.
            String ticket = firstNonBlank(
                    credResp.path("output").path("data").path("ticket").asText(null),
                    credResp.path("data").path("ticket").asText(null),
                    credResp.path("ticket").asText(null));
            if (ticket == null || ticket.isBlank()) {
                return ResponseEntity.internalServerError()
                        .body(ApiResponse.error("探索票获取失败：" + credResp));
            }
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("apiHost", client.apiHost());
            out.put("model", model);
            out.put("token", token);
            out.put("ticket", ticket);
            // The validated duration is echoed back, but the token lifetime is not.
            out.put("maxExperienceTimeSec", maxSec);
            return ResponseEntity.ok(ApiResponse.ok(out));
        } catch (HappyOysterException e) {
            return err(e);
        }
    }

    // ── 行程（Travels） ───────────────────────────────────────────────────

    @GetMapping("/travels")
    public ResponseEntity<ApiResponse<Object>> listTravels(@RequestParam(required = false) String model,
                                                           @RequestParam(required = false) Integer page,
                                                           @RequestParam(required = false) Integer pageSize,
                                                           @RequestParam(required = false) String status,
                                                           @RequestParam(required = false) String encryptedWorldId) {
        // The query is built the same way as for worlds, with an optional world filter; both
        // string values are URL-encoded.
        StringBuilder q = new StringBuilder();
        q.append("page=").append(page == null ? 1 : page);
        q.append("&pageSize=").append(pageSize == null ? 20 : pageSize);
        if (status != null && !status.isBlank()) {
            q.append("&status=").append(queryValue(status));
        }
        if (encryptedWorldId != null && !encryptedWorldId.isBlank()) {
            q.append("&encryptedWorldId=").append(queryValue(encryptedWorldId));
        }
        try {
            return ResponseEntity.ok(ApiResponse.ok(client.listTravels(model(model), q.toString())));
        } catch (HappyOysterException e) {
            return err(e);
        }
    }

    @GetMapping("/travels/artifacts")
    public ResponseEntity<ApiResponse<Object>> travelArtifacts(@RequestParam(required = false) String model,
                                                               @RequestParam String encryptedTravelId) {
        try {
            // Passed through without changes.
            return ResponseEntity.ok(ApiResponse.ok(
                    client.travelArtifacts(model(model), encryptedTravelId)));
        } catch (HappyOysterException e) {
            return err(e);
        }
    }

    /**
     * 登记一次行程对应的录制版本。
     */
    @PostMapping("/travels/register")
    public ResponseEntity<ApiResponse<Object>> registerTravel(@RequestBody Map<String, Object> body) {
        String m = model(body.get("model"));
        String worldId = str(body.get("encryptedWorldId"), "");
        String travelId = str(body.get("encryptedTravelId"), "");
        // Both ids must have text; worldName falls back to the world id and startedAt to an empty
        // string.
        if (worldId.isBlank() || travelId.isBlank()) {
            return ResponseEntity.badRequest().body(ApiResponse.error("缺少 worldId 或 travelId"));
        }
        try {
            CitywalkArtifactService.TravelVersion v = artifactService.registerVersion(
                    m, worldId, str(body.get("worldName"), worldId),
                    travelId, str(body.get("startedAt"), ""));
            return ResponseEntity.ok(ApiResponse.ok(v));
        } catch (Exception e) {
            log.warn("Citywalk travel 版本登记失败: {}", e.getMessage());
            return ResponseEntity.internalServerError()
                    .body(ApiResponse.error("录制版本登记失败：" + e.getMessage()));
        }
    }

    /**
     * 登记录制版本并异步启动行程归档。
     */
    @PostMapping("/travels/archive")
    public ResponseEntity<ApiResponse<Object>> archiveTravel(@RequestBody Map<String, Object> body) {
        String m = model(body.get("model"));
        String worldId = str(body.get("encryptedWorldId"), "");
        String travelId = str(body.get("encryptedTravelId"), "");
        if (worldId.isBlank() || travelId.isBlank()) {
            return ResponseEntity.badRequest().body(ApiResponse.error("缺少 worldId 或 travelId"));
        }
        try {
            // The version is registered first, so the client receives it in the body. If
            // registration throws, the archive call is never made.
            CitywalkArtifactService.TravelVersion v = artifactService.registerVersion(
                    m, worldId, str(body.get("worldName"), worldId),
                    travelId, str(body.get("startedAt"), ""));
            artifactService.archiveTravelAsync(m, worldId, str(body.get("worldName"), worldId), travelId);
            // 202 Accepted is sent once archiveTravelAsync returns, together with the version
            // registered above.
            return ResponseEntity.accepted().body(ApiResponse.ok(v));
        } catch (Exception e) {
            log.warn("Citywalk travel 归档启动失败: {}", e.getMessage());
            return ResponseEntity.internalServerError()
                    .body(ApiResponse.error("录制归档启动失败：" + e.getMessage()));
        }
    }

    // ── 版本 ───────────────────────────────────────────────────────────────

    @GetMapping("/versions")
    public ResponseEntity<ApiResponse<Object>> listVersions(@RequestParam String encryptedWorldId) {
        try {
            // Any exception from the artifact service becomes a 500 with its message.
            return ResponseEntity.ok(ApiResponse.ok(artifactService.listVersions(encryptedWorldId)));
        } catch (Exception e) {
            log.warn("Citywalk 版本列表读取失败: {}", e.getMessage());
            return ResponseEntity.internalServerError()
                    .body(ApiResponse.error("录制版本读取失败：" + e.getMessage()));
        }
    }

    /**
     * Returns null when the value is not an object or has no base64 text, so createWorld continues
     * without a local first frame. With a declared MIME, it must match the type detected from the
     * decoded bytes.
     */
    private static CitywalkArtifactService.FirstFrameAsset uploadedFirstFrame(Object value, String declaredMime)
            throws IOException {
        if (!(value instanceof Map<?, ?> frame)) return null;
        Object encoded = frame.get("base64");
        if (!(encoded instanceof String base64) || base64.isBlank()) return null;
        CitywalkArtifactService.FirstFrameAsset asset = CitywalkArtifactService.decodeFirstFrame(base64);
        if (!declaredMime.isBlank()) {
            String trimmedMime = declaredMime.trim();
            // "image/jpg" is mapped to "image/jpeg" and other values are lowercased: " IMAGE/PNG "
            // becomes "image/png" after the trim.
            String normalized = "image/jpg".equalsIgnoreCase(trimmedMime)
                    ? "image/jpeg"
                    : trimmedMime.toLowerCase(Locale.ROOT);
            // A mismatch is thrown as IOException, which createWorld turns into a 400 before any
            // upstream call.
            if (!asset.mime().equals(normalized)) {
                throw new IOException("First frame MIME does not match its content");
            }
        }
        return asset;
    }

    private void addLocalFirstFrame(JsonNode data, String worldId) {
        // Only object nodes can take new fields; arrays, missing nodes and other types are left as
        // they are.
        if (!(data instanceof ObjectNode object)) return;
        try {
            String path = artifactService.firstFramePath(worldId);
            String thumbnailPath = artifactService.firstFrameThumbnailPath(worldId);
            // Each path is added only when the artifact service returns one, so a world without a
            // saved image gets no path fields.
            if (path != null) object.put("localFirstFramePath", path);
            if (thumbnailPath != null) object.put("localFirstFrameThumbnailPath", thumbnailPath);
        } catch (Exception e) {
            log.warn("Citywalk 首帧路径读取失败 world={}: {}", worldId, e.getMessage());
        }
    }

    // ── 工具 ──────────────────────────────────────────────────────────────

    private ResponseEntity<ApiResponse<Object>> err(HappyOysterException e) {
        // The client sees the exception message with a status mapped from the upstream code.
        return ResponseEntity.status(httpStatusFor(e.getHttpStatus()))
                .body(ApiResponse.error(e.getMessage()));
    }

    /**
     * 0 becomes 400, any code of 500 or more becomes 502, and other codes are kept when Spring
     * knows them. For example, 404 stays 404, 503 becomes 502, and an unknown code becomes 400.
     */
    private static HttpStatus httpStatusFor(int upstream) {
        if (upstream == 0) return HttpStatus.BAD_REQUEST;
        if (upstream >= 500) return HttpStatus.BAD_GATEWAY;
        HttpStatus resolved = HttpStatus.resolve(upstream);
        return resolved != null ? resolved : HttpStatus.BAD_REQUEST;
    }

    /**
     * Trims the value and uses DEFAULT_MODEL when it is null or blank: " m1 " gives "m1", and "  "
     * gives the default.
     */
    private static String model(Object v) {
        String m = v == null ? "" : String.valueOf(v).trim();
        return m.isBlank() ? DEFAULT_MODEL : m;
    }

    /**
     * Only null takes the default, so an empty string stays empty. Other types go through
     * String.valueOf, so a number 5 becomes "5".
     */
    private static String str(Object v, String def) {
        return v == null ? def : String.valueOf(v);
    }

    private static String orEmpty(String s) { return s == null ? "" : s; }

    private static String orDefault(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value;
    }

    /**
     * Accepts numbers or numeric strings and rounds half up: 89.6 gives 90 and "119.5" gives 120.
     * Null or unparsable input gives def.
     */
    private static int intOr(Object v, int def) {
        if (v == null) return def;
        try {
            return (int) Math.round(Double.parseDouble(String.valueOf(v)));
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * Encodes as form data in UTF-8, so a space becomes "+" and "&" becomes "%26".
     */
    private static String queryValue(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /**
     * {"output":{"data":{…}}} and {"data":{…}} both give the inner data. An "output" that is not
     * an object is ignored, and a reply without "data" gives the envelope itself.
     */
    private static JsonNode upstreamData(JsonNode response) {
        JsonNode envelope = response.has("output") && response.path("output").isObject()
                ? response.path("output")
                : response;
        return envelope.has("data") ? envelope.path("data") : envelope;
    }

    /**
     * Returns the first value that is neither null nor blank, or null when no value qualifies.
     */
    private static String firstNonBlank(String... vals) {
        for (String v : vals) if (v != null && !v.isBlank()) return v;
        return null;
    }
}

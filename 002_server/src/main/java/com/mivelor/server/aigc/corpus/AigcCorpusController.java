/*
 * REST endpoints that start corpus jobs for a project and let clients poll or cancel them. ingest
 * validates parameters and reads the uploaded files fully into memory within size caps. It then
 * hands them, together with pasted text, to AigcCorpusService.submit. structure starts a job
 * through structureFromCorpus, and relabel forwards image label updates and returns the service's
 * result directly. The two job-starting endpoints reply with jobId and corpusId. Clients then read
 * the job's snapshot from AigcCorpusJobRegistry through /job/{jobId} or /job/active. A
 * ConflictException from the service becomes HTTP 409 carrying the id of the job already running.
 */
package com.mivelor.server.aigc.corpus;

import com.mivelor.server.dto.ApiResponse;
import com.mivelor.server.util.MultipartLimits;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * AIGC 公共语料层 REST 接口。
 */
@RestController
@RequestMapping("/api/v1/aigc/corpus")
public class AigcCorpusController {

    private static final Logger log = LoggerFactory.getLogger(AigcCorpusController.class);

    private final AigcCorpusService corpusService;
    private final AigcCorpusJobRegistry registry;

    public AigcCorpusController(AigcCorpusService corpusService, AigcCorpusJobRegistry registry) {
        this.corpusService = corpusService;
        this.registry = registry;
    }

    /**
     * ingest：上传 + 贴文，返回 jobId。前端按 jobId 轮询 {@code /job/{jobId}}。
     * files 与 relPaths 下标一一对应（relPaths 缺省取 file.getOriginalFilename()）。
     * 冲突时 → 409 + 现存 jobId。
     */
    @PostMapping("/ingest")
    public ResponseEntity<ApiResponse<Map<String, Object>>> ingest(
            @RequestParam("projectId") String projectId,
            @RequestParam("target") String target,
            @RequestPart(value = "files", required = false) MultipartFile[] files,
            @RequestParam(value = "relPaths", required = false) String[] relPaths,
            @RequestParam(value = "pastedText", required = false) String pastedText,
            @RequestParam(value = "mode", required = false, defaultValue = "append") String mode,
            @RequestParam(value = "count", required = false) Integer count,
            @RequestParam(value = "language", required = false) String language,
            @RequestParam(value = "thinking", required = false, defaultValue = "false") boolean thinking,
            @RequestParam(value = "structure", required = false, defaultValue = "true") boolean structure
    ) {
        // The try also covers getBytes, whose I/O failure falls through to the generic 500 branch.
        try {
            if (projectId == null || projectId.isBlank()) {
                return ResponseEntity.badRequest().body(ApiResponse.error("projectId is required"));
            }
            // Exact, case-sensitive check: "Slides" is rejected.
            if (!"slides".equals(target) && !"video".equals(target)) {
                return ResponseEntity.badRequest().body(ApiResponse.error("target must be slides or video"));
            }
            // Any mode other than exactly "replace", including an unknown value, means append.
            boolean append = !"replace".equals(mode);
            List<AigcCorpusService.UploadFile> upload = new ArrayList<>();
            if (files != null) {
                long totalBytes = 0;
                for (int i = 0; i < files.length; i++) {
                    // 单文件上限 1GB；整批字节全程驻留内存，故单批合计封顶 2GB。
                    if (files[i].getSize() > MultipartLimits.IN_MEMORY_SINGLE_FILE_BYTES) {
                        return ResponseEntity.badRequest().body(ApiResponse.error(
                                "该上传通道单文件上限 1GB: " + files[i].getOriginalFilename()));
                    }
                    // The running total is checked before each file is read. Example, with the 1GB
                    // and 2GB limits the messages name: three 0.9GB files pass at 0.9 and 1.8GB,
                    // but the third reaches 2.7GB. The whole request is then rejected, and nothing
                    // is submitted.
                    totalBytes += files[i].getSize();
                    if (totalBytes > MultipartLimits.IN_MEMORY_REQUEST_TOTAL_BYTES) {
                        return ResponseEntity.badRequest().body(ApiResponse.error(
                                "语料批量导入合计超过 2GB 内存安全上限，请分批导入"));
                    }
                    // Uses the relPath at the same index. It falls back to the original filename
                    // when relPaths is absent or shorter than files, or when the entry is null or
                    // blank.
                    String rel = (relPaths != null && i < relPaths.length && relPaths[i] != null && !relPaths[i].isBlank())
                            ? relPaths[i] : files[i].getOriginalFilename();
                    // Reads each file's full content into memory; this is why the total-size cap
                    // exists.
                    upload.add(new AigcCorpusService.UploadFile(rel, files[i].getBytes()));
                }
            }
            // Any file, even a zero-byte one, satisfies this check; without files, non-blank
            // pasted text is required.
            if (upload.isEmpty() && (pastedText == null || pastedText.isBlank())) {
                return ResponseEntity.badRequest().body(ApiResponse.error("files or pastedText is required"));
            }
            // count and language may be null and are passed on unchanged, as are the thinking and
            // structure flags.
            AigcCorpusJobRegistry.CorpusJob job = corpusService.submit(
                    projectId, target, upload, pastedText, append, count, language, thinking, structure);
            Map<String, Object> dto = new LinkedHashMap<>();
            dto.put("jobId", job.jobId());
            dto.put("corpusId", job.corpusId());
            return ResponseEntity.ok(ApiResponse.ok(dto));
        } catch (AigcCorpusService.ConflictException e) {
            Map<String, Object> dto = new LinkedHashMap<>();
            dto.put("jobId", e.runningJobId());
            // The existing job's id goes in the detail so the client can poll that job instead of
            // starting another.
            return ResponseEntity.status(409).body(ApiResponse.errorWithDetail(e.getMessage(), dto));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest().body(ApiResponse.error(e.getMessage()));
        } catch (Exception e) {
            log.error("[Corpus] ingest failed", e);
            // Any other failure is logged and returned as 500 with the exception message.
            return ResponseEntity.internalServerError().body(ApiResponse.error(e.getMessage()));
        }
    }

    /** 当前项目正在运行的语料任务快照，无则 null。 */
    @GetMapping("/job/active")
    public ResponseEntity<ApiResponse<Map<String, Object>>> activeJob(@RequestParam String projectId) {
        // Only a running job is returned; with none, the reply is 200 with null data rather than
        // 404.
        AigcCorpusJobRegistry.CorpusJob job = registry.findRunningByProject(projectId);
        return ResponseEntity.ok(ApiResponse.ok(job == null ? null : job.snapshot()));
    }

    @GetMapping("/job/{jobId}")
    public ResponseEntity<ApiResponse<Map<String, Object>>> job(@PathVariable String jobId) {
        AigcCorpusJobRegistry.CorpusJob job = registry.get(jobId);
        // An unknown id gives 404 with an empty body, unlike activeJob.
        if (job == null) return ResponseEntity.notFound().build();
        return ResponseEntity.ok(ApiResponse.ok(job.snapshot()));
    }

    @PostMapping("/job/{jobId}/cancel")
    public ResponseEntity<ApiResponse<Map<String, Object>>> cancel(@PathVariable String jobId) {
        AigcCorpusJobRegistry.CorpusJob job = registry.get(jobId);
        if (job == null) return ResponseEntity.notFound().build();
        // The reply carries cancelled=true for any job found in the registry.
        job.requestCancel();
        Map<String, Object> dto = new LinkedHashMap<>();
        dto.put("cancelled", true);
        return ResponseEntity.ok(ApiResponse.ok(dto));
    }

    /**
     * structure：已落盘语料 + pastedText → 拆解，返回 jobId 供前端轮询 {@code /job/{jobId}}。
     * 参数非法 → 400；冲突 → 409 + 现存 jobId。
     */
    @PostMapping("/structure")
    public ResponseEntity<ApiResponse<Map<String, Object>>> structure(@RequestBody Map<String, Object> body) {
        try {
            // Each body value is read with a type pattern, so a value of the wrong JSON type
            // counts as absent.
            String projectId = body.get("projectId") instanceof String s ? s : null;
            if (projectId == null || projectId.isBlank()) {
                return ResponseEntity.badRequest().body(ApiResponse.error("projectId is required"));
            }
            // Any JSON number is accepted and truncated by intValue, e.g. 3.7 becomes 3.
            Integer count = body.get("count") instanceof Number n ? n.intValue() : null;
            String language = body.get("language") instanceof String s ? s : null;
            // Only a JSON boolean true enables thinking; the string "true" does not.
            boolean thinking = Boolean.TRUE.equals(body.get("thinking"));
            // An absent mode, or any value other than the string "replace", means append.
            boolean append = !"replace".equals(body.get("mode"));
            String extraText = body.get("pastedText") instanceof String s ? s : null;
            AigcCorpusJobRegistry.CorpusJob job = corpusService.structureFromCorpus(
                    projectId, count, language, thinking, append, extraText);
            Map<String, Object> dto = new LinkedHashMap<>();
            dto.put("jobId", job.jobId());
            dto.put("corpusId", job.corpusId());
            return ResponseEntity.ok(ApiResponse.ok(dto));
        } catch (AigcCorpusService.ConflictException e) {
            Map<String, Object> dto = new LinkedHashMap<>();
            dto.put("jobId", e.runningJobId());
            return ResponseEntity.status(409).body(ApiResponse.errorWithDetail(e.getMessage(), dto));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest().body(ApiResponse.error(e.getMessage()));
        } catch (Exception e) {
            log.error("[Corpus] structure failed", e);
            return ResponseEntity.internalServerError().body(ApiResponse.error(e.getMessage()));
        }
    }

    /**
     * relabel：改图片用途标签（imageRef → usableAs）。
     * 带 {@code reinject=true} 时可不带 updates；target 默认 slides。
     */
    @PostMapping("/relabel")
    public ResponseEntity<ApiResponse<Map<String, Object>>> relabel(@RequestBody Map<String, Object> body) {
        try {
            String projectId = body.get("projectId") instanceof String s ? s : null;
            if (projectId == null || projectId.isBlank()) {
                return ResponseEntity.badRequest().body(ApiResponse.error("projectId is required"));
            }
            List<Map<String, String>> updates = new ArrayList<>();
            // Non-map entries are skipped. A map missing either key still adds a partial, possibly
            // empty, update. So [{"imageRef":5}] yields one empty update and passes the emptiness
            // check below.
            if (body.get("updates") instanceof List<?> list) {
                for (Object o : list) {
                    if (o instanceof Map<?, ?> m) {
                        Map<String, String> u = new LinkedHashMap<>();
                        if (m.get("imageRef") instanceof String s) u.put("imageRef", s);
                        if (m.get("usableAs") instanceof String s) u.put("usableAs", s);
                        updates.add(u);
                    }
                }
            }
            boolean reinject = Boolean.TRUE.equals(body.get("reinject"));
            // Without updates the request is valid only when reinject is exactly true.
            if (updates.isEmpty() && !reinject) {
                return ResponseEntity.badRequest().body(ApiResponse.error("updates is required (or reinject=true)"));
            }
            // Unlike ingest, target is not checked against slides or video here; absent or
            // non-string values default to slides.
            String target = body.get("target") instanceof String s ? s : "slides";
            // The service's result map is returned as the response data as is.
            Map<String, Object> result = corpusService.relabel(projectId, updates, reinject, target);
            return ResponseEntity.ok(ApiResponse.ok(result));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest().body(ApiResponse.error(e.getMessage()));
        } catch (Exception e) {
            log.error("[Corpus] relabel failed", e);
            return ResponseEntity.internalServerError().body(ApiResponse.error(e.getMessage()));
        }
    }
}

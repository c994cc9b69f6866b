/*
 * Exposes the document-sync REST endpoints and hands each request to DocSyncService, or to
 * SyncExecutor for running syncs, wrapping results in ApiResponse. Most handlers catch any
 * exception and return an error response built from a fixed prefix plus the exception message; the
 * plain list, lookup and delete handlers let exceptions propagate instead. The OAuth flow spans
 * two calls sharing oauthStates: getOAuthUrl issues a random state and the callback must consume
 * it before the code is exchanged. The debugging endpoints fetch the configured token afresh on
 * every call rather than holding it here.
 */
package com.mivelor.server.docsync.controller;

import com.mivelor.server.docsync.dto.CreateSourceRequest;
import com.mivelor.server.docsync.dto.DiagnosticResultDto;
import com.mivelor.server.docsync.dto.DocNodeDto;
import com.mivelor.server.docsync.dto.DocSyncSourceDto;
import com.mivelor.server.docsync.dto.SyncConfigRequest;
import com.mivelor.server.docsync.dto.SyncTaskDto;
import com.mivelor.server.docsync.service.DocSyncService;
import com.mivelor.server.docsync.service.SyncExecutor;
import com.mivelor.server.dto.ApiResponse;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.util.HtmlUtils;

/**
 * 文档同步 API 控制器。
 *
 * 提供以下功能：
 * <ul>
 *   <li>数据源连接管理（创建/列表/获取/删除 + 诊断）</li>
 *   <li>文档浏览 & 搜索</li>
 *   <li>飞书授权（OAuth2）</li>
 *   <li>联调调试（文档浏览/预览/DDL/分享）</li>
 *   <li>数据同步（同步任务创建 + 执行）</li>
 * </ul>
 */
@RestController
@RequestMapping("/api/v1/docsync")
public class DocSyncController {

    private final DocSyncService docSyncService;
    private final SyncExecutor syncExecutor;
    // Issued OAuth states; the callback accepts each once, whichever browser it arrives from.
    private final Set<String> oauthStates = ConcurrentHashMap.newKeySet();

    /**
     * Both services arrive through constructor injection and are kept final; the only other
     * state is the set of issued OAuth states.
     */
    public DocSyncController(DocSyncService docSyncService, SyncExecutor syncExecutor) {
        this.docSyncService = docSyncService;
        this.syncExecutor = syncExecutor;
    }

    // ==================== 配置管理（平台级） ====================

    /**
     * 获取全部平台配置列表。
     */
    @GetMapping("/config")
    public ApiResponse<Map<String, Map<String, String>>> getConfigs() {
        return ApiResponse.ok(docSyncService.getAllPlatformConfigs());
    }

    /**
     * 保存指定平台配置。
     *
     * @param platform 平台标识
     * @param request 配置内容 { appId, appSecret }
     */
    @PutMapping("/config/{platform}")
    public ApiResponse<Void> saveConfig(@PathVariable String platform, @RequestBody Map<String, String> request) {
        try {
            // Missing keys become empty strings rather than nulls, so the service always receives
            // non-null values; an absent body is rejected by Spring before this method runs.
            String appId = request.getOrDefault("appId", "");
            String appSecret = request.getOrDefault("appSecret", "");
            docSyncService.savePlatformConfig(platform, appId, appSecret);
            return ApiResponse.ok(null);
        } catch (Exception e) {
            return ApiResponse.error("保存配置失败: " + e.getMessage());
        }
    }

    // ==================== 飞书授权（OAuth2） ====================

    /**
     * 获取飞书授权链接。
     */
    @GetMapping("/oauth/url")
    public ApiResponse<Map<String, String>> getOAuthUrl() {
        try {
            // 回调地址指向本地后端
            String redirectUri = "http://localhost:8899/api/v1/docsync/oauth/callback";
            // The state is stored before the URL is built, so if building fails the state stays in
            // the set and is never consumed.
            String oauthState = UUID.randomUUID().toString();
            oauthStates.add(oauthState);
            String url = docSyncService.buildOAuthUrlFromConfig(redirectUri, oauthState);
            return ApiResponse.ok(Map.of("url", url));
        } catch (Exception e) {
            return ApiResponse.error("获取授权链接失败: " + e.getMessage());
        }
    }

    /**
     * OAuth2 回调（浏览器 GET 访问，飞书授权后重定向到此路径）。
     * 用授权码完成授权，然后返回 HTML 页面通知用户。
     */
    @GetMapping("/oauth/callback")
    public org.springframework.http.ResponseEntity<String> oauthCallbackGet(
            @org.springframework.web.bind.annotation.RequestParam(required = false) String code,
            @org.springframework.web.bind.annotation.RequestParam(required = false) String state) {
        String html;
        try {
            // remove both checks and consumes the state in one step, so a replayed state fails.
            // The state is consumed even when the code check below fails, so a retry with the same
            // state is rejected.
            if (state == null || !oauthStates.remove(state)) {
                html = "<html><body><h3>授权失败：state 校验不通过</h3></body></html>";
            } else if (code == null || code.isEmpty()) {
                html = "<html><body><h3>授权失败：未收到授权码</h3></body></html>";
            } else {
                // Only reached with a valid state and a non-empty code; any exception from the
                // exchange falls to the catch and yields the failure page.
                Map<String, String> result = docSyncService.handleOAuthCallbackFromConfig(code);
                String userName = result.getOrDefault("userName", "");
                // The user name is HTML-escaped before being embedded, because it comes from the
                // provider's response and is written into markup.
                html = "<html><body style='text-align:center;padding:60px;font-family:system-ui'>"
                        + "<h2 style='color:#52c41a'>✅ 飞书授权成功</h2>"
                        + "<p>已获取用户访问权限" + (userName.isEmpty() ? "" : "（" + HtmlUtils.htmlEscape(userName) + "）") + "</p>"
                        + "<p style='color:#999'>此窗口将自动关闭，请返回 MaxQuery 继续操作</p>"
                        + "<script>setTimeout(()=>window.close(),2000)</script>"
                        + "</body></html>";
            }
        } catch (Exception e) {
            // String.valueOf turns a null message into the text "null" so htmlEscape always gets a
            // string.
            html = "<html><body style='text-align:center;padding:60px;font-family:system-ui'>"
                    + "<h2 style='color:#ff4d4f'>❌ 授权失败</h2>"
                    + "<p>" + HtmlUtils.htmlEscape(String.valueOf(e.getMessage())) + "</p>"
                    + "</body></html>";
        }
        // Every branch, failures included, answers with HTTP 200 and an HTML page, because the
        // caller is a browser window rather than the API client.
        return org.springframework.http.ResponseEntity.ok()
                .header("Content-Type", "text/html;charset=UTF-8")
                .body(html);
    }

    /**
     * 查询飞书授权状态。
     */
    @GetMapping("/oauth/status")
    public ApiResponse<Map<String, Object>> getOAuthStatus() {
        return ApiResponse.ok(docSyncService.getOAuthStatusFromConfig());
    }

    /**
     * 断开飞书授权。
     */
    @PostMapping("/disconnect")
    public ApiResponse<Void> disconnect(@org.springframework.web.bind.annotation.RequestParam(defaultValue = "feishu") String platform) {
        try {
            // With no platform parameter the value defaults to "feishu".
            docSyncService.disconnect(platform);
            return ApiResponse.ok(null);
        } catch (Exception e) {
            return ApiResponse.error("断开失败: " + e.getMessage());
        }
    }

    // ==================== 联调调试 ====================

    /**
     * 浏览飞书文档空间（使用配置中的 token）。
     */
    @GetMapping("/browse")
    public ApiResponse<List<DocNodeDto>> browseSimple(
            @org.springframework.web.bind.annotation.RequestParam(required = false) String parentId) {
        try {
            // The token comes from the saved config, not from a data source, unlike the per-source
            // browse endpoint; a null parentId is passed through as-is.
            String token = docSyncService.getConfigToken();
            List<DocNodeDto> nodes = docSyncService.browseWithToken(token, parentId);
            return ApiResponse.ok(nodes);
        } catch (Exception e) {
            return ApiResponse.error("浏览失败: " + e.getMessage());
        }
    }

    /**
     * 预览电子表格内容（GET，使用配置 token）。
     *
     * @param token 表格文档 token
     * @param maxRows 最大行数
     */
    @GetMapping("/preview-sheet")
    public ApiResponse<Map<String, Object>> previewSheet(
            @org.springframework.web.bind.annotation.RequestParam String token,
            @org.springframework.web.bind.annotation.RequestParam(defaultValue = "10") int maxRows) {
        try {
            String userToken = docSyncService.getConfigToken();
            // maxRows is forwarded unchanged, with a default of 10 and no range check here.
            Map<String, Object> preview = docSyncService.previewSheet(userToken, token, maxRows);
            return ApiResponse.ok(preview);
        } catch (Exception e) {
            return ApiResponse.error("预览失败: " + e.getMessage());
        }
    }

    /**
     * 生成表格建表 SQL。
     *
     * @param request { "token": "fileToken", "tableName": "表名" }
     */
    @PostMapping("/generate-ddl")
    public ApiResponse<Map<String, String>> generateDDL(@RequestBody Map<String, String> request) {
        try {
            String fileToken = request.get("token");
            String tableName = request.get("tableName");
            String userToken = docSyncService.getConfigToken();
            String ddl = docSyncService.generateSheetDDL(userToken, fileToken, tableName);
            // Map.of rejects null values, so a request without tableName, or a null DDL from the
            // service, throws NullPointerException here and is reported as a DDL generation error.
            return ApiResponse.ok(Map.of("ddl", ddl, "tableName", tableName));
        } catch (Exception e) {
            return ApiResponse.error("DDL生成失败: " + e.getMessage());
        }
    }

    /**
     * 分享查询结果到飞书电子表格。
     *
     * @param request { "title": "标题", "columns": [...], "rows": [[...], ...] }
     */
    @PostMapping("/share-to-feishu")
    public ApiResponse<Map<String, String>> shareToFeishu(@RequestBody Map<String, Object> request) {
        try {
            // A title that is present but not a string throws ClassCastException, which the catch
            // reports as a share failure.
            String title = (String) request.getOrDefault("title", "查询结果");
            @SuppressWarnings("unchecked")
            List<String> columns = (List<String>) request.get("columns");
            @SuppressWarnings("unchecked")
            List<List<String>> rows = (List<List<String>>) request.get("rows");

            // Both lists are validated before the token is fetched, so a malformed request never
            // triggers a token lookup.
            if (columns == null || rows == null) {
                return ApiResponse.error("缺少 columns 或 rows");
            }
            String token = docSyncService.getConfigToken();
            Map<String, String> result = docSyncService.shareToFeishuSheet(token, title, columns, rows);
            return ApiResponse.ok(result);
        } catch (Exception e) {
            return ApiResponse.error("分享失败: " + e.getMessage());
        }
    }

    // ==================== 数据源连接管理 ====================

    /**
     * 创建数据源连接。
     *
     * @param request 连接配置请求
     * @return 创建成功的数据源信息
     */
    @PostMapping("/sources")
    public ApiResponse<DocSyncSourceDto> createSource(@RequestBody CreateSourceRequest request) {
        try {
            // Any exception from the service, including validation failures, is turned into an
            // error response with the message prefixed.
            DocSyncSourceDto source = docSyncService.createSource(request);
            return ApiResponse.ok(source);
        } catch (Exception e) {
            return ApiResponse.error("创建数据源失败: " + e.getMessage());
        }
    }

    /**
     * 获取所有数据源列表。
     */
    @GetMapping("/sources")
    public ApiResponse<List<DocSyncSourceDto>> listSources() {
        return ApiResponse.ok(docSyncService.listSources());
    }

    /**
     * 获取数据源详情。
     */
    @GetMapping("/sources/{id}")
    public ApiResponse<DocSyncSourceDto> getSource(@PathVariable String id) {
        DocSyncSourceDto source = docSyncService.getSource(id);
        // A null from the service means no source has this id and becomes an error response
        // instead of ok(null).
        if (source == null) {
            return ApiResponse.error("数据源不存在: " + id);
        }
        return ApiResponse.ok(source);
    }

    /**
     * 删除数据源。
     */
    @DeleteMapping("/sources/{id}")
    public ApiResponse<Void> deleteSource(@PathVariable String id) {
        // No try block here, so a service exception propagates to Spring instead of becoming an
        // ApiResponse error.
        docSyncService.deleteSource(id);
        return ApiResponse.ok(null);
    }

    // ==================== 诊断 ====================

    /**
     * 诊断数据源连接状态。
     */
    @PostMapping("/sources/{id}/diagnose")
    public ApiResponse<DiagnosticResultDto> diagnoseSource(@PathVariable String id) {
        try {
            DiagnosticResultDto result = docSyncService.diagnoseSource(id);
            return ApiResponse.ok(result);
        } catch (Exception e) {
            return ApiResponse.error("诊断失败: " + e.getMessage());
        }
    }

    // ==================== 文档浏览 ====================

    /**
     * 浏览飞书文档空间目录。
     *
     * @param id 数据源 ID
     * @param parentId 父节点 ID（可选）
     * @param type 节点类型（可选）
     * @return 文档节点列表
     */
    @GetMapping("/sources/{id}/browse")
    public ApiResponse<List<DocNodeDto>> browse(@PathVariable String id,
                                                 @RequestParam(required = false) String parentId,
                                                 @RequestParam(required = false) String type) {
        try {
            // type and parentId are both optional and passed through as null when absent;
            // filtering by them is left to the service.
            List<DocNodeDto> nodes = docSyncService.browse(id, parentId, type);
            return ApiResponse.ok(nodes);
        } catch (Exception e) {
            return ApiResponse.error("浏览失败: " + e.getMessage());
        }
    }

    /**
     * 搜索飞书文档。
     *
     * @param id 数据源 ID
     * @param q 搜索关键字
     * @return 文档列表
     */
    @GetMapping("/sources/{id}/search")
    public ApiResponse<List<DocNodeDto>> searchDocs(@PathVariable String id,
                                                      @RequestParam String q) {
        try {
            List<DocNodeDto> nodes = docSyncService.searchDocs(id, q);
            return ApiResponse.ok(nodes);
        } catch (Exception e) {
            return ApiResponse.error("搜索失败: " + e.getMessage());
        }
    }

    // ==================== 同步任务 ====================

    /**
     * 创建同步任务（创建后自动执行）。
     *
     * @param request 同步配置请求
     * @param connectionId 数据库连接 ID（可选）
     * @return 同步任务信息
     */
    @PostMapping("/sync-tasks")
    public ApiResponse<SyncTaskDto> createSyncTask(@RequestBody SyncConfigRequest request,
                                                    @RequestParam(required = false) String connectionId) {
        try {
            // Creation must come first because executeSync is driven by the id of the task it
            // returns.
            SyncTaskDto task = docSyncService.createSyncTask(request);
            // 创建后立即执行同步
            syncExecutor.executeSync(task.getId(), connectionId);
            return ApiResponse.ok(task);
        } catch (Exception e) {
            return ApiResponse.error("创建同步任务失败: " + e.getMessage());
        }
    }

    /**
     * 获取所有同步任务。
     */
    @GetMapping("/sync-tasks")
    public ApiResponse<List<SyncTaskDto>> listTasks() {
        return ApiResponse.ok(docSyncService.listTasks());
    }

    /**
     * 获取同步任务详情。
     */
    @GetMapping("/sync-tasks/{id}")
    public ApiResponse<SyncTaskDto> getTask(@PathVariable String id) {
        SyncTaskDto task = docSyncService.getTask(id);
        // As with getSource, a missing task is reported as an error instead of ok(null).
        if (task == null) {
            return ApiResponse.error("任务不存在: " + id);
        }
        return ApiResponse.ok(task);
    }

    /**
     * 删除同步任务。
     */
    @DeleteMapping("/sync-tasks/{id}")
    public ApiResponse<Void> deleteTask(@PathVariable String id) {
        // No try block here either, so a service exception reaches Spring's error handling
        // directly.
        docSyncService.deleteTask(id);
        return ApiResponse.ok(null);
    }
}

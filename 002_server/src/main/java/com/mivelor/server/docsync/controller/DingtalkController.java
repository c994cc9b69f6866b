/*
 * Serves DingTalk knowledge-base access over HTTP: a configuration check, an auth-code OAuth
 * login, the login status, and browsing of spaces and documents as DocNodeDto trees. The login
 * path runs through /oauth/url, which issues a random state and stores it in a shared set, then
 * /oauth/callback, which removes that state before handing the auth code to the connector to get a
 * user session; /oauth/status and /browse then ask the connector whether a user is authorized.
 * Browse ids carry their level in a prefix: empty gives a synthetic root dt_root, dt_root lists
 * workspaces, dt_ws_<id> lists a workspace's nodes and dt_node_<id> lists a node's children.
 */
package com.mivelor.server.docsync.controller;

import com.mivelor.server.docsync.dto.DocNodeDto;
import com.mivelor.server.docsync.service.dingtalk.DingtalkConnector;
import com.mivelor.server.dto.ApiResponse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.util.HtmlUtils;

/**
 * 钉钉知识库连接器控制器。
 *
 * 使用 authCode 方式：
 *   1. 前端跳转到 /oauth/url 获取的授权页
 *   2. 用户扫码/登录后钉钉回调到 /oauth/callback?authCode=xxx
 *   3. 后端用 authCode 换取用户 token，完成授权
 */
@RestController
@RequestMapping("/api/v1/docsync/dingtalk")
public class DingtalkController {
    /**
     * Every DingTalk call and the authorized user come from the connector; the controller itself
     * keeps only the issued OAuth states.
     */
    private final DingtalkConnector connector;
    // Issued OAuth states; the callback accepts each once, whichever browser it arrives from.
    private final Set<String> oauthStates = ConcurrentHashMap.newKeySet();

    public DingtalkController(DingtalkConnector connector) {
        this.connector = connector;
    }

    /** 检查是否已配置 */
    @GetMapping("/configured")
    public ApiResponse<Map<String, Object>> isConfigured() {
        return ApiResponse.ok(Map.of("configured", connector.isConfigured()));
    }

    /**
     * 获取授权页 URL。
     * 返回将用户重定向到钉钉授权页面的链接。
     */
    @GetMapping("/oauth/url")
    public ApiResponse<Map<String, String>> getOAuthUrl() {
        try {
            // A fresh random UUID per request, registered before the URL that carries it is built
            // and returned.
            String oauthState = UUID.randomUUID().toString();
            oauthStates.add(oauthState);
            String url = connector.buildOAuthUrl(oauthState);
            return ApiResponse.ok(Map.of("url", url));
        } catch (Exception e) {
            return ApiResponse.error("获取授权链接失败: " + e.getMessage());
        }
    }

    /**
     * OAuth 回调处理。
     * 钉钉授权页完成后会重定向到此地址，此处用 authCode 换取用户 token。
     * 返回 HTML 页面并自动关闭授权窗口。
     */
    @GetMapping("/oauth/callback")
    public ResponseEntity<String> oauthCallback(
            @RequestParam(required = false) String authCode,
            @RequestParam(required = false) String state) {
        String html;
        try {
            // remove returns false for a state never issued or already used, and it runs before
            // the authCode check, so a callback without a code still consumes its state and a bad
            // state never reaches the connector.
            if (state == null || !oauthStates.remove(state)) {
                html = "<html><body><h3>授权失败：state 校验不通过</h3></body></html>";
            } else if (authCode != null && !authCode.isEmpty()) {
                // If the exchange throws, the catch below renders the message in a failure page
                // instead of this success page.
                DingtalkConnector.UserSession user = connector.handleOAuthCallback(authCode);
                // The nickname is HTML-escaped before insertion; the inline script closes the
                // popup window after 2000 ms.
                html = "<html><body style='text-align:center;padding:60px;font-family:system-ui'>"
                     + "<h2 style='color:#52c41a'>✅ 钉钉授权成功</h2>"
                     + "<p>" + escapeHtml(user.nick) + "</p>"
                     + "<p style='color:#999'>此窗口将自动关闭</p>"
                     + "<script>setTimeout(()=>window.close(),2000)</script>"
                     + "</body></html>";
            } else {
                html = "<html><body><h3>授权失败：未收到授权码</h3></body></html>";
            }
        } catch (Exception e) {
            html = "<html><body style='text-align:center;padding:60px;font-family:system-ui'>"
                 + "<h2 style='color:#ff4d4f'>❌ 授权失败</h2>"
                 + "<p>" + escapeHtml(e.getMessage()) + "</p></body></html>";
        }
        // Every branch, failures included, answers HTTP 200 with an HTML body and an explicit
        // UTF-8 content type.
        return ResponseEntity.ok()
                .header("Content-Type", "text/html;charset=UTF-8")
                .body(html);
    }

    /** 查询当前用户授权状态 */
    @GetMapping("/oauth/status")
    public ApiResponse<Map<String, Object>> getOAuthStatus() {
        // When not authorized the response carries only the flag, with no user fields.
        if (!connector.isAuthorized()) {
            return ApiResponse.ok(Map.of("authorized", false));
        }
        var user = connector.getCurrentUser();
        var status = new HashMap<String, Object>();
        status.put("authorized", true);
        status.put("userName", user.nick);
        status.put("unionId", user.unionId);
        return ApiResponse.ok(status);
    }

    /** 浏览钉钉知识库。 */
    @GetMapping("/browse")
    public ApiResponse<List<DocNodeDto>> browse(
            @RequestParam(required = false) String parentId) {
        try {
        if(!connector.isAuthorized()) {
            return ApiResponse.error("请先完成钉钉用户授权");
        }
        // A missing or empty parentId returns only the synthetic root node without calling
        // DingTalk, but only after the authorization check above passes.
        if (parentId == null || parentId.isEmpty()) {
            var root = new DocNodeDto();
            root.setId("dt_root");
            root.setName("钉钉知识库");
            root.setNodeType("wiki_space");
            root.setHasChildren(true);
            root.setPermissionStatus("readable");
            root.setSyncStatus("not_synced");
            return ApiResponse.ok(List.of(root));
        }
        // 根节点 → 列出空间列表，失败时展示错误占位节点
        if ("dt_root".equals(parentId)) {
            try {
                return ApiResponse.ok(connector.listWorkspaces());
            } catch (Exception e) {
                var err = new DocNodeDto();
                err.setId("dt_error");
                // The failure becomes a placeholder node so the tree shows it instead of an error
                // response; example: a 200-character message is cut to its first 80 characters.
                err.setName("⚠ " + e.getMessage().substring(0, Math.min(80, e.getMessage().length())));
                err.setNodeType("doc");
                err.setPermissionStatus("no_permission");
                return ApiResponse.ok(List.of(err));
            }
        }
        // 空间下 → 列出该空间的文档（dt_ws_xxx 格式）
        if (parentId.startsWith("dt_ws_")) {
            // Example: dt_ws_abc gives workspace id abc.
            String wsId = parentId.substring("dt_ws_".length());
            try {
                return ApiResponse.ok(connector.listNodes(wsId));
            } catch (Exception e) {
                return ApiResponse.error("浏览知识库失败: " + e.getMessage());
            }
        }
        // 节点下 → 列出子节点
        if (parentId.startsWith("dt_node_")) {
            String nodeId = parentId.substring("dt_node_".length());
            // This branch has no inner catch, so a connector failure here reaches the outer catch
            // with the generic browse-failure message.
            return ApiResponse.ok(connector.listNodes(nodeId));
        }
        // An id with an unrecognised prefix yields an empty list rather than an error.
        return ApiResponse.ok(List.of());
            } catch (Exception e) {
                return ApiResponse.error("浏览失败: " + e.getMessage());
            }
    }

    /** 对嵌入 HTML 的文本转义，null 输出为 "null" */
    private static String escapeHtml(String text) {
        // HtmlUtils escapes characters such as <, > and & so the text cannot add markup to the
        // page.
        return HtmlUtils.htmlEscape(String.valueOf(text));
    }

}

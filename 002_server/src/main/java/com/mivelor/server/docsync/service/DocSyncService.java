/*
 * Keeps platform credentials and data sources in the repository, runs the Feishu OAuth flow and
 * browsing through FeishuConnector, and turns spreadsheet contents into previews, written sheets
 * and MaxCompute-style table DDL. Credentials come either from a source row in the repository or
 * from the connector's saved config, and they feed the token calls. The user token that the
 * connector caches after OAuth is what the browse, preview and share paths need, so the
 * authorization callback must run before them. savePlatformConfig keeps the stored config and the
 * connectors' in-memory config in step. Sync tasks are persisted here with their selection and
 * storage options serialized to JSON.
 */
package com.mivelor.server.docsync.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.docsync.dto.CreateSourceRequest;
import com.mivelor.server.docsync.dto.DiagnosticResultDto;
import com.mivelor.server.docsync.dto.DocNodeDto;
import com.mivelor.server.docsync.dto.DocSyncSourceDto;
import com.mivelor.server.docsync.dto.SyncConfigRequest;
import com.mivelor.server.docsync.dto.SyncTaskDto;
import com.mivelor.server.docsync.repository.DocSyncRepository;
import com.mivelor.server.docsync.service.dingtalk.DingtalkConnector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DocSyncService {
    private static final Logger log = LoggerFactory.getLogger(DocSyncService.class);
    /**
     * Shared by every call to serialize task selection and config. It is never reconfigured, and
     * Jackson's ObjectMapper is thread-safe for writes once set up.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    private final DocSyncRepository repository;
    private final FeishuConnector feishuConnector;

    /**
     * Optional bean, so this field may stay null when no DingTalk connector exists. Every DingTalk
     * branch below checks it for null first.
     */
    @Autowired(required = false)
    private DingtalkConnector dingtalkConnector;

    public DocSyncService(DocSyncRepository repository, FeishuConnector feishuConnector) {
        this.repository = repository;
        this.feishuConnector = feishuConnector;
    }

    // ==================== 数据源与平台配置 ====================

    public DocSyncSourceDto createSource(CreateSourceRequest request) {
        // Fills in defaults for a missing type, auth mode and name before the insert. It then
        // reads the row back by the returned id, so the caller gets the stored form of the source.
        String id = repository.createSource(
                request.getType() != null ? request.getType() : "feishu",
                request.getAppId(),
                request.getAppSecret(),
                request.getAuthMode() != null ? request.getAuthMode() : "tenant",
                request.getName() != null ? request.getName() : "飞书数据源");
        return repository.getSource(id);
    }

    public List<DocSyncSourceDto> listSources() {
        return repository.listSources();
    }

    public DocSyncSourceDto getSource(String id) {
        return repository.getSource(id);
    }

    public void deleteSource(String id) {
        repository.deleteSource(id);
    }

    public String[] getSourceCredentials(String sourceId) {
        return repository.getSourceCredentials(sourceId);
    }

    /** 获取所有平台配置，返回脱敏的 appSecret（仅后4位可见） */
    public java.util.Map<String, java.util.Map<String, String>> getAllPlatformConfigs() {
        // Each value is read as [appId, appSecret]. Both slots are null-guarded, but the array is
        // assumed to hold at least two elements.
        Map<String, String[]> raw = repository.getAllConfigs();
        java.util.Map<String, java.util.Map<String, String>> result = new java.util.HashMap<>();
        for (java.util.Map.Entry<String, String[]> entry : raw.entrySet()) {
            String[] creds = entry.getValue();
            String appId = creds[0] != null ? creds[0] : "";
            String appSecret = creds[1] != null ? creds[1] : "";
            // 脱敏：只显示后4位
            String maskedSecret = appSecret.length() > 4
                ? "****" + appSecret.substring(appSecret.length() - 4)
                : (appSecret.isEmpty() ? "" : "****");
            // configured is "true" only when both the ID and the secret are non-empty. The inner
            // map is immutable.
            result.put(entry.getKey(), java.util.Map.of(
                "appId", appId,
                "appSecret", maskedSecret,
                "configured", String.valueOf(!appId.isEmpty() && !appSecret.isEmpty())
            ));
        }
        return result;
    }

    /** 保存平台配置 */
    public void savePlatformConfig(String platform, String appId, String appSecret) {
        appId = appId != null ? appId.trim() : "";
        appSecret = appSecret != null ? appSecret.trim() : "";
        String[] existing = repository.getConfig(platform);
        String existingAppId = existing != null && existing[0] != null ? existing[0] : "";
        String existingSecret = existing != null && existing[1] != null ? existing[1] : "";
        // A blank secret sent with the same app ID keeps the stored secret, so a form that
        // resubmits only the ID does not wipe it. With stored (A, s1), a call with (A, "") keeps
        // s1 and counts as unchanged. A call with (B, "") stores an empty secret and counts as
        // changed.
        boolean sameApp = existing != null && existingAppId.equals(appId);
        String effectiveSecret = appSecret.isEmpty() && sameApp ? existingSecret : appSecret;
        boolean credentialChanged = !existingAppId.equals(appId) || !existingSecret.equals(effectiveSecret);
        // 保存到数据库
        repository.saveConfig(platform, appId, effectiveSecret);
        // A cached token belongs to the old credentials, so it is dropped whenever the ID or the
        // effective secret differs. An unchanged resave keeps the token.
        if (credentialChanged) {
            repository.deleteToken(platform);
        }
        // 通知对应 Connector reload
        if ("feishu".equals(platform)) {
            // The connector is reloaded after the database write, so its in-memory config matches
            // what was just stored.
            feishuConnector.reloadConfig(appId, effectiveSecret);
        }
        if ("dingtalk".equals(platform) && dingtalkConnector != null) {
            dingtalkConnector.reloadConfig(appId, effectiveSecret);
        }
    }

    public void disconnect(String platform) {
        if ("feishu".equals(platform)) feishuConnector.disconnect();
        // For DingTalk this reloads the current client ID with an empty secret instead of calling
        // a disconnect method.
        if ("dingtalk".equals(platform) && dingtalkConnector != null) dingtalkConnector.reloadConfig(dingtalkConnector.getClientId(), "");
    }

    // ==================== OAuth ====================

    public String buildOAuthUrl(String appId, String redirectUri, String state) {
        return feishuConnector.buildOAuthUrl(appId, redirectUri, state);
    }

    public java.util.Map<String, String> handleOAuthCallback(String sourceId, String code) throws Exception {
        // creds[0] is used as the app ID and creds[1] as the secret. The source's status is set to
        // oauth_ok only after the code exchange succeeds. A failed exchange throws before any
        // status change.
        String[] creds = repository.getSourceCredentials(sourceId);
        if (creds == null) throw new RuntimeException("Source not found: " + sourceId);
        FeishuConnector.UserTokenEntry entry = feishuConnector.getUserAccessToken(creds[0], creds[1], code);
        repository.updateSourceStatus(sourceId, "oauth_ok");
        Map<String, String> result = new java.util.HashMap<>();
        result.put("userName", entry.userName);
        result.put("userId", entry.userId);
        result.put("status", "authorized");
        return result;
    }

    public Map<String, Object> getOAuthStatus(String sourceId) {
        String[] creds = repository.getSourceCredentials(sourceId);
        if (creds == null) return Map.of("authorized", false, "reason", "source not found");
        // Looks up the token the connector cached under the source's app ID. A token that has
        // expired still reports authorized=true, with expired=true alongside.
        FeishuConnector.UserTokenEntry entry = feishuConnector.getCachedUserToken(creds[0]);
        if (entry == null) return Map.of("authorized", false);
        Map<String, Object> status = new java.util.HashMap<>();
        status.put("authorized", true);
        status.put("userName", entry.userName);
        status.put("expired", entry.isExpired());
        return status;
    }

    // ==================== 基于配置的 OAuth（无需先建数据源）====================

    /** 用已保存的 config 构建 OAuth URL */
    public String buildOAuthUrlFromConfig(String redirectUri, String state) {
        // Fails early here, whereas the callback and status methods below read the config app ID
        // without this check.
        if (!feishuConnector.isConfigured()) {
            throw new RuntimeException("飞书 App ID/App Secret 未配置完整");
        }
        return feishuConnector.buildOAuthUrl(feishuConnector.getConfigAppId(), redirectUri, state);
    }

    /** 用已保存的 config 处理 OAuth 回调 */
    public java.util.Map<String, String> handleOAuthCallbackFromConfig(String code) throws Exception {
        // Exchanges the code with the app ID and secret saved in the connector config. No source
        // row is touched, unlike handleOAuthCallback.
        FeishuConnector.UserTokenEntry entry = feishuConnector.getUserAccessToken(
                feishuConnector.getConfigAppId(), feishuConnector.getConfigAppSecret(), code);
        java.util.Map<String, String> result = new java.util.HashMap<>();
        result.put("userName", entry.userName);
        result.put("userId", entry.userId);
        result.put("status", "authorized");
        return result;
    }

    /** 用已保存的 config 查询授权状态 */
    public java.util.Map<String, Object> getOAuthStatusFromConfig() {
        FeishuConnector.UserTokenEntry entry = feishuConnector.getCachedUserToken(feishuConnector.getConfigAppId());
        if (entry == null) return java.util.Map.of("authorized", false);
        java.util.Map<String, Object> status = new java.util.HashMap<>();
        status.put("authorized", true);
        status.put("userName", entry.userName);
        status.put("expired", entry.isExpired());
        return status;
    }

    // ==================== 飞书表格写入 ====================

    /**
     * 将数据写入飞书电子表格
     * 1. 创建电子表格
     * 2. 获取第一个 sheet 的 ID
     * 3. 写入表头 + 数据行
     */
    public java.util.Map<String, String> shareToFeishuSheet(String token, String title,
            java.util.List<String> columns, java.util.List<java.util.List<String>> rows) throws Exception {
        // 1. 创建电子表格
        com.fasterxml.jackson.databind.JsonNode createResult = feishuConnector.createSpreadsheet(token, title);
        // Missing JSON paths resolve to an empty string, so a response without a token fails the
        // check below instead of throwing on null.
        String spreadsheetToken = createResult.path("data").path("spreadsheet")
                .path("spreadsheet_token").asText();
        String url = createResult.path("data").path("spreadsheet").path("url").asText("");

        if (spreadsheetToken.isEmpty()) {
            throw new RuntimeException("创建表格失败");
        }

        // 2. 获取 sheet 信息，拿到第一个 sheet 的 ID
        com.fasterxml.jackson.databind.JsonNode metaResult = feishuConnector.getSheetMeta(token, spreadsheetToken);
        com.fasterxml.jackson.databind.JsonNode sheetsNode = metaResult.path("data").path("spreadsheet").path("sheets");
        // Only the first sheet of the new spreadsheet receives the data.
        String sheetId = sheetsNode.isArray() && sheetsNode.size() > 0
                ? sheetsNode.get(0).path("sheet_id").asText() : "";

        if (sheetId.isEmpty()) {
            throw new RuntimeException("获取工作表失败");
        }

        // 3. 构建完整数据（表头 + 数据行）
        java.util.List<java.util.List<Object>> allRows = new java.util.ArrayList<>();
        // 第一行：表头
        allRows.add(new java.util.ArrayList<>(columns));
        // 后续行：数据
        for (java.util.List<String> row : rows) {
            allRows.add(new java.util.ArrayList<>(row));
        }

        // 4. 写入数据
        int totalRows = allRows.size();
        // The range width comes from the header count and its height from the header plus the data
        // rows. For 3 columns and 10 rows the range is "<sheetId>!A1:C11".
        int totalCols = columns.size();
        String colLetter = colLetter(totalCols);
        String range = sheetId + "!A1:" + colLetter + totalRows;
        feishuConnector.writeSheetValues(token, spreadsheetToken, range, allRows);

        java.util.Map<String, String> result = new java.util.HashMap<>();
        result.put("spreadsheetToken", spreadsheetToken);
        // When the response has no URL, a sheet link is built from the spreadsheet token.
        result.put("url", url.isEmpty() ? "https://feishu.cn/sheets/" + spreadsheetToken : url);
        result.put("title", title);
        // rowCount counts data rows only, so the header row is excluded.
        result.put("rowCount", String.valueOf(rows.size()));
        return result;
    }

    /** 获取已保存 config 对应的有效用户 token */
    public String getConfigToken() throws Exception {
        FeishuConnector.UserTokenEntry entry = feishuConnector.getCachedUserToken(feishuConnector.getConfigAppId());
        // A missing token and an expired token are both rejected with the same message. Browse and
        // share calls that go through here therefore need a fresh authorization.
        if (entry == null || entry.isExpired()) throw new RuntimeException("请先完成飞书用户授权");
        return entry.accessToken;
    }

    // ==================== 诊断 ====================

    public DiagnosticResultDto diagnoseSource(String sourceId) {
        String[] creds = repository.getSourceCredentials(sourceId);
        if (creds == null) throw new RuntimeException("Source not found: " + sourceId);
        List<DiagnosticResultDto.CheckItem> checks = new java.util.ArrayList<>();

        // 1. 凭证验证
        try {
            // This only checks that the app credentials can obtain a tenant token. A failure
            // returns at once, so the source status in the repository is not updated on that path.
            feishuConnector.getTenantAccessToken(creds[0], creds[1]);
            checks.add(new DiagnosticResultDto.CheckItem("应用凭证", "pass", "App ID/Secret 有效"));
        } catch (Exception e) {
            checks.add(new DiagnosticResultDto.CheckItem("应用凭证", "fail", "凭证无效: " + e.getMessage()));
            return new DiagnosticResultDto(checks, "fail");
        }

        // 2. 用户授权
        FeishuConnector.UserTokenEntry userEntry = feishuConnector.getCachedUserToken(creds[0]);
        // The drive check runs only when a valid user token exists. Otherwise the result holds
        // just two checks.
        if (userEntry == null) {
            checks.add(new DiagnosticResultDto.CheckItem("用户授权", "fail", "未授权，请点击下方「飞书用户授权」按钮"));
        } else if (userEntry.isExpired()) {
            checks.add(new DiagnosticResultDto.CheckItem("用户授权", "fail", "授权已过期，请重新授权"));
        } else {
            checks.add(new DiagnosticResultDto.CheckItem("用户授权", "pass",
                    "已授权" + (userEntry.userName.isEmpty() ? "" : "（" + userEntry.userName + "）")));

            // 3. 云盘验证（能列出云盘根目录 = 用户身份能访问云盘）
            try {
                feishuConnector.listDriveFiles(userEntry.accessToken, null);
                checks.add(new DiagnosticResultDto.CheckItem("云盘访问", "pass", "用户身份可正常访问云盘"));
            } catch (Exception e) {
                checks.add(new DiagnosticResultDto.CheckItem("云盘访问", "fail", e.getMessage()));
            }
        }

        boolean allPass = checks.stream().allMatch(c -> "pass".equals(c.getStatus()));
        boolean anyFail = checks.stream().anyMatch(c -> "fail".equals(c.getStatus()));
        // Once any check fails the overall result is "partial", and it is "pass" only when every
        // check passed. The persisted status is "healthy" only in the all-pass case.
        String overall = allPass ? "pass" : (anyFail ? "partial" : "pass");
        String status = allPass ? "healthy" : "unhealthy";
        repository.updateSourceStatus(sourceId, status);
        return new DiagnosticResultDto(checks, overall);
    }

    // ==================== 浏览 ====================

    /** 使用给定的用户 token 浏览云盘与知识库 */
    public List<DocNodeDto> browseWithToken(String token, String parentId) throws Exception {
        // 虚拟根节点（无 parentId 时返回顶层）
        if (parentId == null || parentId.isEmpty()) {
            // Returns two fixed virtual roots whose IDs, "root_drive" and "root_wiki", are the
            // parentId values handled just below.
            List<DocNodeDto> roots = new java.util.ArrayList<>();
            
            DocNodeDto driveRoot = new DocNodeDto();
            driveRoot.setId("root_drive");
            driveRoot.setName("我的云盘");
            driveRoot.setNodeType("folder");
            driveRoot.setHasChildren(true);
            driveRoot.setPermissionStatus("readable");
            driveRoot.setSyncStatus("not_synced");
            roots.add(driveRoot);
            
            DocNodeDto wikiRoot = new DocNodeDto();
            wikiRoot.setId("root_wiki");
            wikiRoot.setName("知识库");
            wikiRoot.setNodeType("wiki_space");
            wikiRoot.setHasChildren(true);
            wikiRoot.setPermissionStatus("readable");
            wikiRoot.setSyncStatus("not_synced");
            roots.add(wikiRoot);
            
            return roots;
        }

        // 根据 parentId 类型决定展开内容
        if ("root_wiki".equals(parentId)) {
            // 展开知识库空间列表
            try {
                return feishuConnector.listWikiSpaces(token);
            } catch (Exception e) {
                // 获取失败时，返回提示节点而非抛异常
                DocNodeDto errNode = new DocNodeDto();
                errNode.setId("wiki_error");
                // The error text is cut to at most 60 characters so it fits as a node name. The
                // caller gets one placeholder node instead of an exception.
                errNode.setName("⚠ Wiki 权限未开通: " + e.getMessage().substring(0, Math.min(60, e.getMessage().length())));
                errNode.setNodeType("doc");
                errNode.setPermissionStatus("no_permission");
                return List.of(errNode);
            }
        }

        if ("root_drive".equals(parentId)) {
            // 展开云盘根目录
            try {
                return feishuConnector.listDriveFiles(token, null);
            } catch (Exception e) {
                DocNodeDto errNode = new DocNodeDto();
                errNode.setId("drive_error");
                errNode.setName("⚠ 云盘权限未开通: " + e.getMessage().substring(0, Math.min(60, e.getMessage().length())));
                errNode.setNodeType("doc");
                errNode.setPermissionStatus("no_permission");
                return List.of(errNode);
            }
        }

        // The remaining IDs are routed by prefix, and the part after the prefix is passed on as
        // the platform token. For example, "drive_abc" lists folder "abc".
        if (parentId.startsWith("wiki_space_")) {
            // 展开 Wiki 空间下的节点
            String spaceId = parentId.substring("wiki_space_".length());
            return feishuConnector.listWikiNodes(token, spaceId, null);
        }

        if (parentId.startsWith("wiki_node_")) {
            // 展开 Wiki 节点下的子节点
            String nodeToken = parentId.substring("wiki_node_".length());
            // 需要找到所属空间——遍历所有空间
            List<DocNodeDto> spaces = feishuConnector.listWikiSpaces(token);
            for (DocNodeDto space : spaces) {
                try {
                    List<DocNodeDto> nodes = feishuConnector.listWikiNodes(token, space.getToken(), nodeToken);
                    if (!nodes.isEmpty()) return nodes;
                } catch (Exception e) {
                    // 该空间查询失败时继续尝试下一个空间
                }
            }
            return List.of();
        }

        if (parentId.startsWith("drive_")) {
            // 展开云盘文件夹
            String folderToken = parentId.substring("drive_".length());
            return feishuConnector.listDriveFiles(token, folderToken);
        }

        // 未知类型：返回空列表
        return List.of();
    }

    /** Sheet 内容预览（前 N 行） */
    public Map<String, Object> previewSheet(String token, String sheetToken, int maxRows) throws Exception {
        // 先获取 sheet 元信息
        com.fasterxml.jackson.databind.JsonNode meta = feishuConnector.getSheetMeta(token, sheetToken);
        // When the sheets node is missing, size() is 0, so sheetCount becomes 0 and the preview
        // block below is skipped.
        com.fasterxml.jackson.databind.JsonNode sheets = meta.path("data").path("spreadsheet").path("sheets");
        String title = meta.path("data").path("spreadsheet").path("title").asText("Sheet");

        Map<String, Object> result = new java.util.HashMap<>();
        result.put("title", title);
        result.put("sheetCount", sheets.size());

        if (sheets.isArray() && sheets.size() > 0) {
            // 取第一个 sheet 预览
            com.fasterxml.jackson.databind.JsonNode firstSheet = sheets.get(0);
            String sheetId = firstSheet.path("sheet_id").asText();
            String sheetTitle = firstSheet.path("title").asText("Sheet1");
            // Grid sizes default to 100 rows and 26 columns (A to Z) when the metadata omits them.
            int rowCount = firstSheet.path("grid_properties").path("row_count").asInt(100);
            int colCount = firstSheet.path("grid_properties").path("column_count").asInt(26);

            // 读取前 N 行
            int effectiveRows = Math.min(rowCount, maxRows + 1); // +1 包含表头
            String range = sheetId + "!A1:" + colLetter(colCount) + effectiveRows;
            com.fasterxml.jackson.databind.JsonNode valuesResult = feishuConnector.getSheetValues(
                    token, sheetToken, range);
            com.fasterxml.jackson.databind.JsonNode values = valuesResult.path("data")
                    .path("valueRange").path("values");

            java.util.List<java.util.List<String>> rows = new java.util.ArrayList<>();
            if (values.isArray()) {
                for (com.fasterxml.jackson.databind.JsonNode row : values) {
                    java.util.List<String> cells = new java.util.ArrayList<>();
                    if (row.isArray()) {
                        for (com.fasterxml.jackson.databind.JsonNode cell : row) {
                            // Every cell is flattened to text, and a cell that is not an array row
                            // yields an empty cell list.
                            cells.add(cell.asText(""));
                        }
                    }
                    rows.add(cells);
                }
            }

            result.put("sheetTitle", sheetTitle);
            result.put("totalRows", rowCount);
            result.put("totalCols", colCount);
            result.put("rows", rows);
            if (!rows.isEmpty()) {
                result.put("headers", rows.get(0));
                // dataRows is a subList view of rows and starts after the header. A read that
                // returned only the header row gives an empty dataRows.
                result.put("dataRows", rows.subList(1, Math.min(rows.size(), maxRows + 1)));
            }
        }
        return result;
    }

    public String generateSheetDDL(String token, String sheetToken, String tableName) throws Exception {
        // Only the headers matter here. previewSheet stores them under "headers" only when at
        // least one row came back, so a null here means the first sheet was empty or absent.
        Map<String, Object> preview = previewSheet(token, sheetToken, 5);
        java.util.List<String> headers = (java.util.List<String>) preview.get("headers");

        if (headers == null || headers.isEmpty()) {
            return "CREATE TABLE IF NOT EXISTS " + tableName + " (row_data STRING) LIFECYCLE 365;";
        }

        // 清洗列名：去首尾空格，找最后一个非空列名的位置（截断尾部空列）
        int lastNonEmpty = headers.size() - 1;
        // Trailing blank headers are dropped, while blank headers in the middle are kept. For
        // ["Name", "", "Age", "", ""] the loop stops at index 2, so three columns are emitted.
        while (lastNonEmpty >= 0 && (headers.get(lastNonEmpty) == null || headers.get(lastNonEmpty).trim().isEmpty())) {
            lastNonEmpty--;
        }
        if (lastNonEmpty < 0) {
            // 全部是空列名 → 单列兜底
            return "CREATE TABLE IF NOT EXISTS " + tableName + " (row_data STRING) LIFECYCLE 365;";
        }

        java.util.Set<String> usedNames = new java.util.HashSet<>();
        StringBuilder ddl = new StringBuilder();
        ddl.append("CREATE TABLE IF NOT EXISTS ").append(tableName).append(" (\n");

        for (int i = 0; i <= lastNonEmpty; i++) {
            // Each accepted name is added to usedNames before the next header, so later duplicates
            // get numbered. For example, ["Name", "Name"] becomes name and name_1.
            String col = sanitizeColumnName(headers.get(i), i, usedNames);
            usedNames.add(col);
            if (i > 0) ddl.append(",\n");
            // The original header text, cleaned, is kept as the column comment, since the column
            // name may have lost every non-ASCII character.
            ddl.append("  ").append(col).append(" STRING COMMENT '").append(escapeSqlComment(headers.get(i))).append("'");
        }
        ddl.append("\n) LIFECYCLE 365;");
        return ddl.toString();
    }

    /**
     * MaxCompute 保留字列表（不能用作列名，会自动 +_col）
     */
    private static final java.util.Set<String> MC_RESERVED = java.util.Set.of(
            "table", "column", "select", "from", "where", "insert", "update", "delete", "create",
            "drop", "alter", "index", "view", "order", "group", "by", "as", "join", "left", "right",
            "inner", "outer", "on", "in", "not", "and", "or", "like", "between", "is", "null",
            "true", "false", "limit", "offset", "partition", "if", "exists", "into", "values",
            "set", "case", "when", "then", "else", "end", "union", "all", "distinct", "having",
            "desc", "asc"
    );

    /**
     * MaxCompute 标识符清洗：只保留字母/数字/下划线，其余字符替换为下划线
     * 同时规避 MaxCompute 保留字（自动加 _col 后缀）
     * 去重：同名列自动追加数字后缀
     */
    private String sanitizeColumnName(String raw, int index, java.util.Set<String> usedNames) {
        // Blank headers get a positional name taken from the column index.
        if (raw == null || raw.trim().isEmpty()) return colLetterName(index);
        // 去首尾空格
        String cleaned = raw.trim()
                .replaceAll("[^a-zA-Z0-9_]", "_")
                .replaceAll("_+", "_")
                .replaceAll("^_|_$", "");
        if (cleaned.isEmpty()) return colLetterName(index);
        // 数字开头加前缀
        if (Character.isDigit(cleaned.charAt(0))) cleaned = "c_" + cleaned;
        // MaxCompute 保留字规避
        cleaned = cleaned.toLowerCase();
        // The reserved check runs on the lowercased name, so "Order" becomes "order_col".
        if (MC_RESERVED.contains(cleaned)) cleaned = cleaned + "_col";
        // 去重：同名列追加数字后缀
        String base = cleaned;
        int suffix = 1;
        // The suffix counts up from the base name until it is free. If name and name_1 are both
        // taken, the result is name_2.
        while (usedNames.contains(cleaned)) {
            cleaned = base + "_" + suffix++;
        }
        return cleaned;
    }

    private String colLetterName(int index) {
        StringBuilder sb = new StringBuilder();
        int n = index + 1;
        // Bijective base-26 with lowercase letters, where n is pre-decremented so that there is no
        // zero digit. Index 0 gives col_a, index 25 gives col_z and index 26 gives col_aa.
        while (n > 0) { n--; sb.insert(0, (char)('a' + n % 26)); n /= 26; }
        return "col_" + sb.toString();
    }

    private String colLetter(int col) {
        StringBuilder sb = new StringBuilder();
        // Same scheme as colLetterName but uppercase and 1-based, matching spreadsheet column
        // labels: 1 gives A, 26 gives Z and 27 gives AA. A count of 0 gives an empty string.
        while (col > 0) { col--; sb.insert(0, (char)('A' + col % 26)); col /= 26; }
        return sb.toString();
    }

    private String escapeSqlComment(String s) {
        if (s == null) return "";
        // Quotes and backslashes are removed so the text cannot end the quoted COMMENT literal.
        // Newlines become spaces, and the result is capped at 60 characters.
        String cleaned = s.replace("'", "").replace("\\", "").replace("\n", " ");
        return cleaned.substring(0, Math.min(cleaned.length(), 60));
    }

    /** 浏览入口：使用 config 的用户 token（sourceId 与 browseType 不参与） */
    public List<DocNodeDto> browse(String sourceId, String parentId, String browseType) throws Exception {
        // Throws when no valid user token is cached, so browsing needs a completed authorization
        // against the saved config.
        String token = getConfigToken();
        return browseWithToken(token, parentId);
    }

    public List<DocNodeDto> searchDocs(String sourceId, String query) throws Exception {
        String[] creds = repository.getSourceCredentials(sourceId);
        if (creds == null) throw new RuntimeException("Source not found: " + sourceId);
        // Search uses the source's tenant token rather than a user token, unlike the browse path.
        String token = feishuConnector.getTenantAccessToken(creds[0], creds[1]);
        JsonNode result = feishuConnector.searchDocs(token, query);
        List<DocNodeDto> nodes = new java.util.ArrayList<>();
        JsonNode items = result.path("data").path("docs_entities");
        if (items.isArray()) {
            for (JsonNode item : items) {
                DocNodeDto node = new DocNodeDto();
                // The "search_" prefix matches none of the prefixes browseWithToken handles, so
                // expanding a result node returns an empty list.
                node.setId("search_" + item.path("docs_token").asText());
                node.setName(item.path("title").asText());
                node.setToken(item.path("docs_token").asText());
                String type = item.path("docs_type").asText();
                node.setNodeType(mapSearchType(type));
                node.setObjType(type);
                node.setUrl(item.path("url").asText());
                node.setPermissionStatus("readable");
                node.setSyncStatus("not_synced");
                nodes.add(node);
            }
        }
        return nodes;
    }

    // ==================== 同步任务 ====================

    public SyncTaskDto createSyncTask(SyncConfigRequest request) {
        try {
            // 优先使用 selectedNodes（带类型信息），否则使用 selectedNodeIds
            Object selection = (request.getSelectedNodes() != null && !request.getSelectedNodes().isEmpty())
                    ? request.getSelectedNodes() : request.getSelectedNodeIds();
            String selectionJson = mapper.writeValueAsString(selection);
            java.util.Map<String, String> configMap = new java.util.HashMap<>();
            configMap.put("importMode", request.getImportMode() != null ? request.getImportMode() : "file");
            configMap.put("docStorageMode", request.getDocStorageMode() != null ? request.getDocStorageMode() : "text_chunks");
            configMap.put("sheetStorageMode", request.getSheetStorageMode() != null ? request.getSheetStorageMode() : "row_json");
            configMap.put("bitableStorageMode", request.getBitableStorageMode() != null ? request.getBitableStorageMode() : "record_json");
            String configJson = mapper.writeValueAsString(configMap);
            // 统计节点数
            int resourceCount = (request.getSelectedNodes() != null && !request.getSelectedNodes().isEmpty())
                    ? request.getSelectedNodes().size()
                    : (request.getSelectedNodeIds() != null ? request.getSelectedNodeIds().size() : 0);
            String id = repository.createTask(
                    request.getSourceId(),
                    request.getName() != null ? request.getName() : "同步任务",
                    request.getTargetProject(), request.getTablePrefix() != null ? request.getTablePrefix() : "feishu_",
                    request.getMode() != null ? request.getMode() : "oneshot",
                    selectionJson, configJson, resourceCount);
            return repository.getTask(id);
        } catch (Exception e) {
            // Serialization and repository errors alike surface as one unchecked exception, with
            // the cause kept.
            throw new RuntimeException("Failed to create sync task", e);
        }
    }

    public List<SyncTaskDto> listTasks() {
        return repository.listTasks();
    }

    public SyncTaskDto getTask(String id) {
        return repository.getTask(id);
    }

    public void deleteTask(String id) {
        repository.deleteTask(id);
    }

    private String mapSearchType(String docsType) {
        // 搜索返回的 docs_type 映射为节点类型：3=sheet, 8=bitable，其余按 doc 处理
        if (docsType == null) return "doc";
        // Any code not listed, including unknown ones, falls through to "doc".
        return switch (docsType) {
            case "1", "2", "15", "16" -> "doc";
            case "3" -> "sheet";
            case "8" -> "bitable";
            case "7", "12" -> "doc";
            default -> "doc";
        };
    }
}

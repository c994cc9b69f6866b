/*
 * Obtains temporary MaxCompute credentials by running the ncs command-line tool instead of asking
 * for an AccessKey. The form offers a fixed endpoint list, a project name and an account picker
 * filled by invokeAction("listAccounts"), which runs "ncs list authorizations" and parses its text
 * table. buildCredentialCommand turns the chosen account's type, id and appSubType into an ncs
 * credential command, and that command goes to an ExternalCredentialsProvider that builds the
 * client. Only the command string is persisted, not the account map, so restoreOdpsClient needs
 * just endpoint, project and processCommand and never repeats the account lookup.
 */
package com.mivelor.server.plugin.builtin;

import com.aliyun.odps.Odps;
import com.aliyun.odps.agentic.net.NetworkTransport;
import com.mivelor.server.credentials.ExternalCredentialsProvider;
import com.mivelor.server.plugin.AuthProviderExtension;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.springframework.stereotype.Component;

/**
 * NCS 鉴权提供者（AKless 模式）
 *
 * <p>通过 NCS 命令行工具获取临时凭证，无需配置 AccessKey。</p>
 *
 * @see com.mivelor.server.credentials.ExternalCredentialsProvider
 */
@Component
public class NcsAuthProvider implements AuthProviderExtension {

    /** 内网 Endpoint 列表 */
    private static final List<SelectOption> INTERNAL_ENDPOINTS = List.of(
            new SelectOption("国内弹内", "http://service-corp.odps.aliyun-inc.com/api"),
            new SelectOption("新加坡弹内", "http://service-all.ali-sg-lazada.odps.aliyun-inc.com/api"),
            new SelectOption("德国弹内", "http://service-corp.eu-central-1.odps.aliyun-inc.com/api"),
            new SelectOption("美国蚂蚁弹内", "http://service-corp.us-east-1-alipay.odps.aliyun-inc.com/api"),
            new SelectOption("越南蚂蚁弹内", "http://service-corp.ap-southeast-4-alipay.odps.aliyun-inc.com/api")
    );

    @Override
    public String getId() {
        return "AKLESS";
    }

    @Override
    public String getDisplayName() {
        return "AKless 鉴权";
    }

    @Override
    public String getDescription() {
        return "AKless 模式通过 NCS 获取临时凭证，无需配置 AccessKey。请先安装 NCS 命令行工具并完成登录，在阿里内网环境使用。";
    }

    @Override
    public String getIcon() {
        return "Shield";
    }

    @Override
    public int getPriority() {
        return 50;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public AuthFormSchema getFormSchema() {
        // The account picker's value is the id, type and appSubType of the chosen item, which
        // createOdpsClient reads back as a Map. Items are sorted into the three groups by their
        // type field. listNcsAccounts produces only "employee" items with no appSubType, so only
        // the first group is filled from that action.
        return new AuthFormSchema(
                List.of(
                        FormField.select("endpoint", "弹内 Endpoint")
                                .required()
                                .options(INTERNAL_ENDPOINTS),
                        FormField.text("project", "项目名称 (Project)")
                                .required().placeholder("MaxCompute 项目名称"),
                        // 分组选择器：从 NCS 获取账号列表，按 type 分组展示
                        FormField.groupedSelect("account", "登录账号")
                                .required()
                                .dataSource(DataSource.fromAction("listAccounts"))
                                .groupBy("type")
                                .groups(List.of(
                                        new GroupConfig("employee", "个人账号", "使用个人工号登录"),
                                        new GroupConfig("department", "公共账号", "使用部门公共账号登录"),
                                        new GroupConfig("app", "应用账号", "使用应用账号或应用名称登录")
                                ))
                                .itemLabelField("displayName")
                                .itemValueFields(List.of("id", "type", "appSubType"))
                                .itemDescriptionField("appSubType")
                                .itemDescriptionMapping(Map.of(
                                        "legacy", "存量应用账号",
                                        "new", "增量应用"
                                ))
                ),
                false
        );
    }

    /**
     * The unchecked cast lets a non-Map account value fail with a ClassCastException. The keys
     * inside the map are not checked: a missing id is formatted into the command as the text
     * "null".
     */
    @Override
    public Odps createOdpsClient(Map<String, Object> formData) throws AuthenticationException {
        String endpoint = (String) formData.get("endpoint");
        String project = (String) formData.get("project");
        @SuppressWarnings("unchecked")
        Map<String, String> account = (Map<String, String>) formData.get("account");

        if (endpoint == null || endpoint.isEmpty()) {
            throw new AuthenticationException("Endpoint 不能为空");
        }
        if (project == null || project.isEmpty()) {
            throw new AuthenticationException("项目名称不能为空");
        }
        if (account == null) {
            throw new AuthenticationException("请选择登录账号");
        }

        String accountType = account.get("type");
        String accountId = account.get("id");
        String appSubType = account.get("appSubType");

        // Construct the underlying NCS command based on parameters
        String processCommand = buildCredentialCommand(accountType, accountId, appSubType);

        // A new provider is created on every call, with the same 60L argument that
        // restoreOdpsClient passes, so fresh and restored clients are built alike.
        ExternalCredentialsProvider provider = new ExternalCredentialsProvider(processCommand, 60L);
        Odps odps = provider.buildOdpsClient(endpoint, project);

        return odps;
    }

    /**
     * If no account was chosen, processCommand is left out and a later restoreOdpsClient on this
     * data throws an AuthenticationException.
     */
    @Override
    public Map<String, String> getPersistentData(Map<String, Object> formData) {
        Map<String, String> data = new HashMap<>();
        data.put("authType", "AKLESS");
        data.put("endpoint", (String) formData.get("endpoint"));
        data.put("project", (String) formData.get("project"));

        // 保存由选中账号生成的凭证命令（用于重建 provider）
        @SuppressWarnings("unchecked")
        Map<String, String> account = (Map<String, String>) formData.get("account");
        if (account != null) {
            String accountType = account.get("type");
            String accountId = account.get("id");
            String appSubType = account.get("appSubType");

            // Build the underlying NCS command string for persistence
            String processCommand = buildCredentialCommand(accountType, accountId, appSubType);
            data.put("processCommand", processCommand);
        }

        return data;
    }

    @Override
    public Odps restoreOdpsClient(Map<String, String> persistentData) throws AuthenticationException {
        String endpoint = persistentData.get("endpoint");
        String project = persistentData.get("project");
        String processCommand = persistentData.get("processCommand");

        // Only null is rejected here; empty saved strings go on to the provider.
        if (endpoint == null || project == null || processCommand == null) {
            throw new AuthenticationException("缺少必要的连接信息");
        }

        ExternalCredentialsProvider provider = new ExternalCredentialsProvider(processCommand, 60L);
        return provider.buildOdpsClient(endpoint, project);
    }

    /**
     * 根据账号类型构建 NCS 凭证获取命令
     *
     * @param accountType 账号类型：employee/department/app
     * @param accountId 账号 ID
     * @param appSubType 应用子类型（仅 app 类型使用）：legacy/new/odpsapp
     * @return NCS 命令字符串
     */
    private String buildCredentialCommand(String accountType, String accountId, String appSubType) {
        // Matching ignores case. employee and department both map to odpsuser --employee-id. app
        // with appSubType "new" or "odpsapp" maps to odpsapp --app-name. app with any other
        // appSubType, including null or "legacy", maps to odpsaccount --account-name. For example,
        // type "app", subtype "legacy" and id "x" give "ncs create credential odpsaccount
        // --account-name x -o template -t odpscmd".
        if ("employee".equalsIgnoreCase(accountType) || "department".equalsIgnoreCase(accountType)) {
            return String.format("ncs create credential odpsuser --employee-id %s -o template -t odpscmd", accountId);
        } else if ("app".equalsIgnoreCase(accountType)) {
            if ("new".equalsIgnoreCase(appSubType) || "odpsapp".equalsIgnoreCase(appSubType)) {
                return String.format("ncs create credential odpsapp --app-name %s -o template -t odpscmd", accountId);
            } else {
                return String.format("ncs create credential odpsaccount --account-name %s -o template -t odpscmd", accountId);
            }
        } else {
            // 默认使用 employee 类型
            return String.format("ncs create credential odpsuser --employee-id %s -o template -t odpscmd", accountId);
        }
    }

    // --- Action Provider ---

    @Override
    public List<String> getSupportedActions() {
        return List.of("listAccounts");
    }

    @Override
    public Object invokeAction(String action, Map<String, Object> params) {
        // params is ignored. An unknown action returns an error map instead of throwing, while
        // listAccounts failures surface as IllegalStateException.
        if ("listAccounts".equals(action)) {
            return listNcsAccounts();
        }
        return Map.of("error", "Unknown action: " + action);
    }

    /**
     * 调用 NCS 命令获取账号列表
     */
    private List<Map<String, Object>> listNcsAccounts() {
        Process process;
        try {
            // An IOException here means the ncs process could not be started at all, for example
            // when the tool is not installed or not found on the path.
            process = startListAccountsProcess();
        } catch (IOException e) {
            throw new IllegalStateException(
                    "无法启动 ncs，请安装 NCS 命令行工具并确保 Studio 能找到 ncs，然后重启 Studio。"
            );
        }

        // Output is drained on a virtual thread while this thread waits, so the process cannot
        // block on a full pipe and then hit the timeout. Closing the executor at the end of the
        // try waits for the reader task.
        try (ExecutorService executor = Executors.newVirtualThreadPerTaskExecutor()) {
            Future<String> output = executor.submit(() ->
                    new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
            try {
                // The process gets up to 15 seconds to exit. A non-zero exit code is reported
                // before any output is parsed, and the reader then gets at most one more second to
                // return the collected text.
                if (!process.waitFor(15, TimeUnit.SECONDS)) {
                    throw new IllegalStateException("NCS 账号加载超时，请在终端完成 NCS 登录后重试。");
                }
                if (process.exitValue() != 0) {
                    throw new IllegalStateException(
                            "NCS 账号加载失败，请检查 NCS 登录状态和内网连接后重试（退出码 " + process.exitValue() + "）。"
                    );
                }

                return parseAuthorizationsOutput(output.get(1, TimeUnit.SECONDS));
            } catch (InterruptedException e) {
                // Restores the interrupt flag before converting the interruption into an
                // IllegalStateException.
                Thread.currentThread().interrupt();
                throw new IllegalStateException("NCS 账号加载已中断。");
            } catch (ExecutionException | TimeoutException e) {
                throw new IllegalStateException("无法读取 NCS 账号列表，请重新登录 NCS 后重试。");
            } finally {
                // Runs on every path, including success, where the process has already exited. It
                // kills a hung process and cancels the reader so the executor close does not wait
                // forever.
                process.destroyForcibly();
                output.cancel(true);
            }
        }
    }

    Process startListAccountsProcess() throws IOException {
        // Standard error is merged into standard output, so the single reader in listNcsAccounts
        // collects both and neither pipe is left unread.
        return NetworkTransport.processBuilder("ncs", "list", "authorizations")
                .redirectErrorStream(true)
                .start();
    }

    /**
     * 解析 ncs list authorizations 的文本输出
     */
    private List<Map<String, Object>> parseAuthorizationsOutput(String output) {
        List<Map<String, Object>> accounts = new ArrayList<>();
        // \R splits on any line-break style, so CRLF output parses the same as LF.
        String[] lines = output.split("\\R");

        for (String line : lines) {
            line = line.trim();
            // Any trimmed line starting with "Id" is treated as the header, and lines made only of
            // dashes and whitespace are treated as separators.
            if (line.isEmpty() || line.startsWith("Id") || line.matches("^[-\\s]+$")) {
                continue; // 跳过标题行和分隔线
            }

            // Columns are split on runs of two or more whitespace characters, so single spaces
            // inside a column stay together. Rows with fewer than four columns are dropped. For
            // example, "a1  x  identity  odps-user:::buc-user/123456" gives type "identity" and an
            // account with id and displayName both "123456".
            String[] parts = line.split("\\s{2,}");
            if (parts.length >= 4) {
                String targetType = parts[2].trim();
                String targetId = parts[3].trim();

                // 只处理 odps-user:::buc-user/ 类型的账号
                if ("identity".equalsIgnoreCase(targetType)) {
                    String userId = extractOdpsUserId(targetId);
                    if (userId != null) {
                        Map<String, Object> account = new HashMap<>();
                        account.put("id", userId);
                        account.put("type", "employee");
                        account.put("displayName", userId);
                        // Duplicate rows are not merged, so the same user can appear more than
                        // once.
                        accounts.add(account);
                    }
                }
            }
        }

        return accounts;
    }

    /**
     * 从 Target ID 中提取 odps-user ID
     * 格式：odps-user:::buc-user/123456
     * 提取：123456
     */
    private String extractOdpsUserId(String targetId) {
        // Takes the text after the first marker, trimmed, and returns it only if it is one or more
        // digits. A missing marker, nothing after it, or a value such as "12a" all give null.
        String marker = "odps-user:::buc-user/";
        int start = targetId.indexOf(marker);
        if (start == -1) {
            return null;
        }

        String userId = targetId.substring(start + marker.length()).trim();
        return userId.matches("\\d+") ? userId : null;
    }
}

/*
 * Offers an AccessKey login for MaxCompute through the ODPS SDK. The form schema lists the fixed
 * region table as endpoint choices and adds project, key ID and secret fields. createOdpsClient
 * checks those four strings and hands an AliyunAccount, the endpoint and the project to the
 * injected OdpsClientFactory. getPersistentData saves the same four values plus an authType tag,
 * and restoreOdpsClient sends that saved map back through createOdpsClient, so a restored
 * connection goes through the same checks and factory call as a new one.
 */
package com.mivelor.server.plugin.builtin;

import com.aliyun.odps.Odps;
import com.aliyun.odps.account.AliyunAccount;
import com.mivelor.server.plugin.AuthProviderExtension;
import com.mivelor.server.service.OdpsClientFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * AccessKey 鉴权提供者
 * 使用 ODPS REST API + AccessKey 进行认证
 */
@Component
public class AkSkAuthProvider implements AuthProviderExtension {

    /**
     * Set once in the constructor and used only by createOdpsClient, so fresh logins and restores
     * build their clients the same way.
     */
    private final OdpsClientFactory odpsClientFactory;

    public AkSkAuthProvider(OdpsClientFactory odpsClientFactory) {
        this.odpsClientFactory = odpsClientFactory;
    }

    /**
     * Label and endpoint URL pairs offered by the endpoint select field; List.of makes the list
     * unmodifiable and rejects null entries.
     */
    static final List<SelectOption> REGIONS = List.of(
            // 中国大陆
            new SelectOption("China East 1 (Hangzhou)", "http://service.cn-hangzhou.maxcompute.aliyun.com/api"),
            new SelectOption("China East 1 Finance (Hangzhou)", "https://service.cn-hangzhou-finance.maxcompute.aliyun.com/api"),
            new SelectOption("China East 2 (Shanghai)", "http://service.cn-shanghai.maxcompute.aliyun.com/api"),
            new SelectOption("China East 2 Finance (Shanghai)", "https://service.cn-shanghai-finance-1.maxcompute.aliyun.com/api"),
            new SelectOption("China North 2 (Beijing)", "http://service.cn-beijing.maxcompute.aliyun.com/api"),
            new SelectOption("China North 2 Gov (Beijing)", "https://service.cn-north-2-gov-1.maxcompute.aliyun.com/api"),
            new SelectOption("China North 3 (Zhangjiakou)", "https://service.cn-zhangjiakou.maxcompute.aliyun.com/api"),
            new SelectOption("China North 6 (Ulanqab)", "https://service.cn-wulanchabu.maxcompute.aliyun.com/api"),
            new SelectOption("China South 1 (Shenzhen)", "http://service.cn-shenzhen.maxcompute.aliyun.com/api"),
            new SelectOption("China South 1 Finance (Shenzhen)", "https://service.cn-shenzhen-finance-1.maxcompute.aliyun.com/api"),
            new SelectOption("China Southwest 1 (Chengdu)", "https://service.cn-chengdu.maxcompute.aliyun.com/api"),
            new SelectOption("China (Hong Kong)", "http://service.cn-hongkong.maxcompute.aliyun.com/api"),

            // 亚太
            new SelectOption("Singapore", "http://service.ap-southeast-1.maxcompute.aliyun.com/api"),
            new SelectOption("Malaysia (Kuala Lumpur)", "https://service.ap-southeast-3.maxcompute.aliyun.com/api"),
            new SelectOption("Indonesia (Jakarta)", "https://service.ap-southeast-5.maxcompute.aliyun.com/api"),
            new SelectOption("Japan (Tokyo)", "https://service.ap-northeast-1.maxcompute.aliyun.com/api"),
            new SelectOption("South Korea (Seoul)", "https://service.ap-northeast-2.maxcompute.aliyun.com/api"),

            // 欧洲
            new SelectOption("Germany (Frankfurt)", "https://service.eu-central-1.maxcompute.aliyun.com/api"),
            new SelectOption("UK (London)", "https://service.eu-west-1.maxcompute.aliyun.com/api"),

            // 美洲
            new SelectOption("US West (Silicon Valley)", "https://service.us-west-1.maxcompute.aliyun.com/api"),
            new SelectOption("US East (Virginia)", "https://service.us-east-1.maxcompute.aliyun.com/api"),
            new SelectOption("Mexico", "https://service.na-south-1.maxcompute.aliyun.com/api"),

            // 中东
            new SelectOption("UAE (Dubai)", "https://service.me-east-1.maxcompute.aliyun.com/api")
    );

    /**
     * The same literal is written as the authType value in getPersistentData.
     */
    @Override
    public String getId() {
        return "AK_SK";
    }

    @Override
    public String getDisplayName() {
        return "AccessKey Authentication";
    }

    @Override
    public String getDescription() {
        return "Connect to MaxCompute via ODPS REST API. Requires valid AccessKey and project access permissions.";
    }

    @Override
    public String getIcon() {
        return "Key";
    }

    @Override
    public int getPriority() {
        return 100;
    }

    @Override
    public boolean isAvailable() {
        return true;  // AK SK 总是可用
    }

    /**
     * Only the endpoint field has a default value and it is not marked required; the other three
     * fields are required.
     */
    @Override
    public AuthFormSchema getFormSchema() {
        return new AuthFormSchema(
                List.of(
                        FormField.select("endpoint", "Region / Endpoint")
                                .defaultValue("http://service.cn-hangzhou.maxcompute.aliyun.com/api")
                                .options(REGIONS),
                        FormField.text("project", "Project Name")
                                .required().placeholder("MaxCompute project name"),
                        FormField.text("accessKeyId", "AccessKey ID")
                                .required().placeholder("Your AccessKey ID"),
                        FormField.password("accessKeySecret", "AccessKey Secret")
                                .required().placeholder("••••••••")
                ),
                true
        );
    }

    /**
     * Each value is cast to String before any check, so a non-String value ends the call with a
     * ClassCastException rather than an AuthenticationException.
     */
    @Override
    public Odps createOdpsClient(Map<String, Object> formData) throws AuthenticationException {
        String endpoint = (String) formData.get("endpoint");
        String project = (String) formData.get("project");
        String accessKeyId = (String) formData.get("accessKeyId");
        String accessKeySecret = (String) formData.get("accessKeySecret");

        // 验证必填字段
        if (endpoint == null || endpoint.isEmpty()) {
            throw new AuthenticationException("Endpoint is required");
        }
        if (project == null || project.isEmpty()) {
            throw new AuthenticationException("Project name is required");
        }
        if (accessKeyId == null || accessKeyId.isEmpty()) {
            throw new AuthenticationException("AccessKey ID is required");
        }
        if (accessKeySecret == null || accessKeySecret.isEmpty()) {
            throw new AuthenticationException("AccessKey Secret is required");
        }

        // The try also covers building the AliyunAccount, so any exception from it or from the
        // factory comes back as an AuthenticationException that keeps the cause and copies its
        // message.
        try {
            // 创建 AliyunAccount
            AliyunAccount account = new AliyunAccount(accessKeyId, accessKeySecret);

            // 使用 OdpsClientFactory 创建客户端
            return odpsClientFactory.createOdpsClient(account, endpoint, project);
        } catch (Exception e) {
            throw new AuthenticationException("Failed to create ODPS client: " + e.getMessage(), e);
        }
    }

    /**
     * Copies the raw form values without checking them; an absent key is stored as a null value,
     * which HashMap allows.
     */
    @Override
    public Map<String, String> getPersistentData(Map<String, Object> formData) {
        Map<String, String> data = new HashMap<>();
        data.put("authType", "AK_SK");
        data.put("endpoint", (String) formData.get("endpoint"));
        data.put("project", (String) formData.get("project"));
        data.put("accessKeyId", (String) formData.get("accessKeyId"));
        data.put("accessKeySecret", (String) formData.get("accessKeySecret"));
        return data;
    }

    /**
     * The copy widens the values to Object to match createOdpsClient, which ignores the extra
     * authType entry and reports missing saved fields with the same messages as a fresh login.
     */
    @Override
    public Odps restoreOdpsClient(Map<String, String> persistentData) throws AuthenticationException {
        // 转换为 Map<String, Object>
        Map<String, Object> formData = new HashMap<>(persistentData);
        return createOdpsClient(formData);
    }
}

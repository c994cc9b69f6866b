/*
 * Connects to MaxCompute with temporary STS credentials that the user types in directly. The form
 * asks for an endpoint, project, AccessKey ID, AccessKey Secret and Security Token.
 * createOdpsClient requires all five to be non-blank, builds an StsAccount and delegates to
 * OdpsClientFactory. getPersistentData saves all five with an authType of STS. restoreOdpsClient
 * passes them back through createOdpsClient, so the same checks and error messages apply to saved
 * connections.
 */
package com.mivelor.server.plugin.builtin;

import com.aliyun.odps.Odps;
import com.aliyun.odps.account.StsAccount;
import com.mivelor.server.plugin.AuthProviderExtension;
import com.mivelor.server.service.OdpsClientFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class StsAuthProvider implements AuthProviderExtension {

    private final OdpsClientFactory odpsClientFactory;

    public StsAuthProvider(OdpsClientFactory odpsClientFactory) {
        this.odpsClientFactory = odpsClientFactory;
    }

    @Override
    public String getId() {
        return "STS";
    }

    @Override
    public String getDisplayName() {
        return "STS Token Authentication";
    }

    @Override
    public String getDescription() {
        return "Connect with temporary AccessKey credentials and a Security Token.";
    }

    @Override
    public String getIcon() {
        return "ShieldCheck";
    }

    @Override
    public int getPriority() {
        return 90;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public AuthFormSchema getFormSchema() {
        return new AuthFormSchema(
                List.of(
                        FormField.select("endpoint", "Region / Endpoint")
                                .defaultValue("http://service.cn-hangzhou.maxcompute.aliyun.com/api")
                                .options(AkSkAuthProvider.REGIONS),
                        FormField.text("project", "Project Name")
                                .required()
                                .placeholder("MaxCompute project name"),
                        FormField.text("accessKeyId", "STS AccessKey ID")
                                .required()
                                .placeholder("Temporary AccessKey ID"),
                        FormField.password("accessKeySecret", "STS AccessKey Secret")
                                .required()
                                .placeholder("Temporary AccessKey Secret"),
                        FormField.password("securityToken", "Security Token")
                                .required()
                                .placeholder("STS Security Token")
                ),
                true
        );
    }

    @Override
    public Odps createOdpsClient(Map<String, Object> formData) throws AuthenticationException {
        String endpoint = required(formData, "endpoint", "Endpoint");
        String project = required(formData, "project", "Project name");
        String accessKeyId = required(formData, "accessKeyId", "STS AccessKey ID");
        String accessKeySecret = required(formData, "accessKeySecret", "STS AccessKey Secret");
        String securityToken = required(formData, "securityToken", "Security Token");

        // Wraps every construction failure, keeping the cause and appending its message to the
        // error.
        try {
            StsAccount account = new StsAccount(accessKeyId, accessKeySecret, securityToken);
            return odpsClientFactory.createOdpsClient(account, endpoint, project);
        } catch (Exception e) {
            throw new AuthenticationException("Failed to create STS ODPS client: " + e.getMessage(), e);
        }
    }

    @Override
    public Map<String, String> getPersistentData(Map<String, Object> formData) {
        // stringValue stores missing fields as empty strings, so a restore with an absent field
        // fails with "<label> is required".
        Map<String, String> data = new HashMap<>();
        data.put("authType", "STS");
        data.put("endpoint", stringValue(formData.get("endpoint")));
        data.put("project", stringValue(formData.get("project")));
        data.put("accessKeyId", stringValue(formData.get("accessKeyId")));
        data.put("accessKeySecret", stringValue(formData.get("accessKeySecret")));
        data.put("securityToken", stringValue(formData.get("securityToken")));
        return data;
    }

    @Override
    public Odps restoreOdpsClient(Map<String, String> persistentData) throws AuthenticationException {
        return createOdpsClient(new HashMap<>(persistentData));
    }

    /**
     * Null, empty or whitespace-only values fail with the label, for example "Security Token is
     * required". Accepted values are returned untrimmed.
     */
    private static String required(Map<String, Object> formData, String key, String label) throws AuthenticationException {
        String value = stringValue(formData.get(key));
        if (value.isBlank()) {
            throw new AuthenticationException(label + " is required");
        }
        return value;
    }

    /**
     * Non-string values are converted with toString and null becomes "", so callers never receive
     * null.
     */
    private static String stringValue(Object value) {
        return value == null ? "" : value.toString();
    }
}

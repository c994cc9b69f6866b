/*
 * Registers a second OSS connection type for temporary STS credentials by subclassing the AK/SK
 * provider. Only the id, display text, priority and form schema are overridden, so client
 * creation, connection testing, endpoint rules and persistence are all inherited. The inherited
 * getPersistentData keeps securityToken whenever it is non-blank, so the token required here is
 * stored and handed to OssStorageClient again on restore.
 */
package com.mivelor.server.plugin.objectstorage.builtin;

import com.mivelor.server.plugin.AuthProviderExtension;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Object Storage Provider — STS temporary credential authentication.
 *
 * <p>Uses AccessKey ID + AccessKey Secret + Security Token for temporary credentials.
 * Otherwise identical structure to AccessKey provider.
 */
@Component
public class OssStsProvider extends OssProvider {

    private static final Logger log = LoggerFactory.getLogger(OssStsProvider.class);

    @Override public String getId() { return "OSS_STS"; }
    @Override public String getDisplayName() { return "STS Token Authentication"; }
    @Override public String getDescription() {
        return "Connect to Alibaba Cloud OSS with temporary STS credentials "
                + "(AccessKey + Security Token).";
    }
    /**
     * Compared with the parent's 70 when providers are sorted; both OSS entries share one data
     * source type and differ in this order and in their forms.
     */
    @Override public int getPriority() { return 68; }

    /**
     * The fields and default match the parent form, plus a required securityToken; the key names
     * are kept identical so the inherited createClient and getPersistentData read them without any
     * mapping.
     */
    @Override
    public AuthProviderExtension.AuthFormSchema getFormSchema() {
        return new AuthProviderExtension.AuthFormSchema(List.of(
                AuthProviderExtension.FormField.select("endpoint", "Region / Endpoint")
                        .required()
                        .options(ENDPOINT_OPTIONS)
                        .defaultValue("https://oss-cn-beijing.aliyuncs.com"),
                AuthProviderExtension.FormField.text("accessKeyId", "STS AccessKey ID")
                        .required()
                        .placeholder("Temporary AccessKey ID"),
                AuthProviderExtension.FormField.password("accessKeySecret", "STS AccessKey Secret")
                        .required()
                        .placeholder("Temporary AccessKey Secret"),
                AuthProviderExtension.FormField.password("securityToken", "Security Token")
                        .required()
                        .placeholder("Temporary Security Token"),
                AuthProviderExtension.FormField.text("bucket", "Bucket (optional)")
                        .placeholder("Leave empty to list all buckets")
        ), true);
    }
}

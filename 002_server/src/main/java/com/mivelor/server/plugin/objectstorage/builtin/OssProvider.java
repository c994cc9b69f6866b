/*
 * Exposes Alibaba Cloud OSS and S3-compatible storage as a selectable AK/SK connection type.
 * getFormSchema describes the form, and createClient turns submitted values into an
 * OssStorageClient. testConnection builds a client and probes it, while getPersistentData and
 * restoreClient store and later rebuild the same client. Each of these paths resolves the endpoint
 * through effectiveEndpoint and the bucket through normalizeBucket, so stored and freshly
 * submitted data pass the same scheme and blank-field rules. The endpoint list and static helpers
 * are shared with the STS subclass, which inherits all client logic.
 */
package com.mivelor.server.plugin.objectstorage.builtin;

import com.mivelor.server.dto.ProjectResponse;
import com.mivelor.server.plugin.AuthProviderExtension;
import com.mivelor.server.plugin.objectstorage.ObjectStorageClient;
import com.mivelor.server.plugin.objectstorage.ObjectStorageModels;
import com.mivelor.server.plugin.objectstorage.ObjectStorageProvider;
import com.mivelor.server.plugin.objectstorage.OssStorageClient;

import java.net.InetAddress;
import java.net.URI;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Object Storage Provider — AccessKey (AK/SK) authentication.
 *
 * <p>Supports Alibaba Cloud OSS with endpoint-based region selection,
 * and S3-compatible storage via a custom endpoint.
 */
@Component
public class OssProvider implements ObjectStorageProvider {

    private static final Logger log = LoggerFactory.getLogger(OssProvider.class);

    /** Alibaba Cloud OSS region / endpoint options for the region dropdown. */
    static final List<AuthProviderExtension.SelectOption> ENDPOINT_OPTIONS = List.of(
            option("China East 1 (Hangzhou)",    "https://oss-cn-hangzhou.aliyuncs.com"),
            option("China East 2 (Shanghai)",    "https://oss-cn-shanghai.aliyuncs.com"),
            option("China East 3 (Fuzhou)",      "https://oss-cn-fuzhou.aliyuncs.com"),
            option("China North 1 (Qingdao)",    "https://oss-cn-qingdao.aliyuncs.com"),
            option("China North 2 (Beijing)",    "https://oss-cn-beijing.aliyuncs.com"),
            option("China North 3 (Zhangjiakou)","https://oss-cn-zhangjiakou.aliyuncs.com"),
            option("China North 6 (Ulanqab)",    "https://oss-cn-wulanchabu.aliyuncs.com"),
            option("China South 1 (Shenzhen)",   "https://oss-cn-shenzhen.aliyuncs.com"),
            option("China South 2 (Heyuan)",     "https://oss-cn-heyuan.aliyuncs.com"),
            option("China South 3 (Guangzhou)",  "https://oss-cn-guangzhou.aliyuncs.com"),
            option("China Southwest 1 (Chengdu)","https://oss-cn-chengdu.aliyuncs.com"),
            option("China (Hong Kong)",          "https://oss-cn-hongkong.aliyuncs.com"),
            option("Singapore",                  "https://oss-ap-southeast-1.aliyuncs.com"),
            option("Japan (Tokyo)",              "https://oss-ap-northeast-1.aliyuncs.com"),
            option("US (Silicon Valley)",        "https://oss-us-west-1.aliyuncs.com"),
            option("US (Virginia)",              "https://oss-us-east-1.aliyuncs.com"),
            option("Germany (Frankfurt)",        "https://oss-eu-central-1.aliyuncs.com"),
            option("UK (London)",                "https://oss-eu-west-1.aliyuncs.com"),
            option("Transfer Acceleration (Global)", "https://oss-accelerate.aliyuncs.com")
    );

    /**
     * Each entry's value is already a full https URL, so effectiveEndpoint passes a dropdown
     * choice through without adding a scheme.
     */
    private static AuthProviderExtension.SelectOption option(String label, String value) {
        return new AuthProviderExtension.SelectOption(label, value);
    }

    /**
     * getId separates this provider from the STS subclass, while getDataSourceType is inherited,
     * so both providers report OSS.
     */
    @Override public String getId() { return "OSS_AK_SK"; }
    @Override public String getDataSourceType() { return "OSS"; }
    @Override public String getDisplayName() { return "AccessKey Authentication"; }

    @Override
    public String getDescription() {
        return "Connect to Alibaba Cloud OSS via AK/SK (optional STS token). "
                + "S3-compatible storage via custom endpoint.";
    }

    @Override public int getPriority() { return 70; }
    @Override public boolean isAvailable() { return true; }

    /**
     * The form has no securityToken or customEndpoint field, yet createClient and
     * effectiveEndpoint read both keys, so those values reach the client only when a caller puts
     * them in formData.
     */
    @Override
    public AuthProviderExtension.AuthFormSchema getFormSchema() {
        return new AuthProviderExtension.AuthFormSchema(List.of(
                AuthProviderExtension.FormField.select("endpoint", "Region / Endpoint")
                        .required()
                        .options(ENDPOINT_OPTIONS)
                        .defaultValue("https://oss-cn-beijing.aliyuncs.com"),
                AuthProviderExtension.FormField.text("accessKeyId", "AccessKey ID")
                        .required()
                        .placeholder("Your AccessKey ID"),
                AuthProviderExtension.FormField.password("accessKeySecret", "AccessKey Secret")
                        .required()
                        .placeholder("••••••••"),
                AuthProviderExtension.FormField.text("bucket", "Bucket (optional)")
                        .placeholder("Leave empty to list all buckets")
        ), true);
    }

    @Override
    public ObjectStorageClient createClient(Map<String, Object> formData) {
        String endpoint = effectiveEndpoint(formData);
        String accessKeyId = (String) formData.get("accessKeyId");
        String accessKeySecret = (String) formData.get("accessKeySecret");
        String securityToken = (String) formData.get("securityToken");
        String bucket = normalizeBucket((String) formData.get("bucket"));
        log.info("Creating OSS client: endpoint={}, bucket={}", endpoint, bucket != null ? bucket : "<instance-level>");
        return new OssStorageClient(endpoint, accessKeyId, accessKeySecret, securityToken, bucket);
    }

    /**
     * try-with-resources closes the client on every exit, including the bucket-not-found throw.
     * Listing buckets fails first on bad keys or an unreachable endpoint. When a bucket is named,
     * it must appear in that list and statBucket must also succeed. Without a bucket, the project
     * name carries the count, so three visible buckets give oss-3-buckets.
     */
    @Override
    public ProjectResponse testConnection(Map<String, Object> formData) throws Exception {
        try (ObjectStorageClient client = createClient(formData)) {
            List<ObjectStorageModels.BucketInfo> buckets = client.listBuckets();
            String bucket = normalizeBucket((String) formData.get("bucket"));
            if (bucket != null) {
                boolean found = buckets.stream()
                        .anyMatch(b -> bucket.equals(b.getName()));
                if (!found) {
                    throw new IllegalArgumentException("Bucket not found or access denied: " + bucket
                            + " (visible buckets: " + buckets.size() + ")");
                }
                // Probe bucket-scoped access before reporting the bucket as accessible.
                client.statBucket(bucket);
                return ProjectResponse.of(bucket, effectiveEndpoint(formData), "OSS",
                        "OSS connected, bucket " + bucket + " is accessible");
            }
            return ProjectResponse.of("oss-" + buckets.size() + "-buckets",
                    effectiveEndpoint(formData), "OSS",
                    "OSS connected, " + buckets.size() + " buckets visible");
        }
    }

    /**
     * Stores the resolved endpoint, not the raw endpoint/customEndpoint pair, so a custom endpoint
     * survives under the endpoint key with its scheme already added. Token and bucket are written
     * only when non-blank, which matches the absent keys a blank form produces. The key ID and
     * secret are written as given, possibly null.
     */
    @Override
    public Map<String, String> getPersistentData(Map<String, Object> formData) {
        Map<String, String> data = new LinkedHashMap<>();
        data.put("endpoint", effectiveEndpoint(formData));
        data.put("accessKeyId", (String) formData.get("accessKeyId"));
        data.put("accessKeySecret", (String) formData.get("accessKeySecret"));
        String token = (String) formData.get("securityToken");
        if (token != null && !token.isBlank()) {
            data.put("securityToken", token);
        }
        String bucket = normalizeBucket((String) formData.get("bucket"));
        if (bucket != null) {
            data.put("bucket", bucket);
        }
        return data;
    }

    @Override
    public ObjectStorageClient restoreClient(Map<String, String> persistentData) {
        Map<String, Object> formData = new LinkedHashMap<>(persistentData);
        return createClient(formData);
    }

    /** Uses customEndpoint when the user configured one (typically an S3-compatible host
     *  like MinIO), otherwise the predefined Alibaba Cloud region/endpoint dropdown.
     *  Protocol-normalized to {@code https://} when the configured value lacks a scheme.
     *  Plaintext {@code http://} is only allowed for loopback / private hosts — public
     *  endpoints must use TLS, otherwise the AccessKey signature would travel in
     *  clear text. */
    public static String effectiveEndpoint(Map<String, Object> formData) {
        // customEndpoint wins even when endpoint holds a dropdown value. Trimming first makes a
        // whitespace-only custom field fall back to the dropdown choice.
        String custom = trimToNull((String) formData.get("customEndpoint"));
        String selected = trimToNull((String) formData.get("endpoint"));
        String endpoint = custom != null ? custom : selected;
        if (endpoint == null || endpoint.isBlank()) {
            throw new IllegalArgumentException("endpoint 不能为空（选择地域或填写自定义 endpoint）");
        }
        // Auto-add https:// only when the value has no protocol. Explicit http:// is
        // rejected for public hosts; loopback / private hosts are permitted so that
        // local S3-compatible stores (e.g., MinIO at http://localhost:9000) work.
        if (!endpoint.startsWith("http://") && !endpoint.startsWith("https://")) {
            endpoint = "https://" + endpoint;
        }
        if (endpoint.startsWith("http://") && !isLoopbackOrPrivateHost(endpoint)) {
            throw new IllegalArgumentException(
                    "自定义 endpoint 不允许公网 http://（签名将明文传输）——请改用 https://；"
                    + "仅环回/私有网段地址（本地 MinIO 等）允许 http: " + endpoint);
        }
        return endpoint;
    }

    /** Returns true if the URL's host resolves to a loopback or RFC-1918 / site-local
     *  address. Unparseable / unresolvable hosts conservatively return false (deny). */
    static boolean isLoopbackOrPrivateHost(String endpoint) {
        try {
            // URI.create throws on malformed syntax, and the catch turns that into false. A URL
            // with no parsable host yields null here.
            String host = URI.create(endpoint).getHost();
            if (host == null) return false;
            InetAddress addr = InetAddress.getByName(host);
            return addr.isLoopbackAddress() || addr.isSiteLocalAddress();
        } catch (Exception e) {
            return false;
        }
    }

    /** Empty / whitespace-only bucket fields are treated as "no bucket" so users
     *  who leave the optional field blank don't produce a client scoped to a
     *  bucket named "". */
    private static String normalizeBucket(String raw) {
        String b = trimToNull(raw);
        return b == null ? null : b;
    }

    /**
     * Null, empty and whitespace-only input all become null; anything else comes back trimmed, so
     * " b1 " gives "b1".
     */
    private static String trimToNull(String s) {
        if (s == null) return null;
        String t = s.trim();
        return t.isEmpty() ? null : t;
    }

}

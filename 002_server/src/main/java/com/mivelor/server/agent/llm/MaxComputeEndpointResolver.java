package com.mivelor.server.agent.llm;

import java.net.URI;
import java.util.Locale;

/** Resolves MaxCompute region ids from endpoints and derives OpenAPI endpoints from region ids. */
public final class MaxComputeEndpointResolver {

    private static final String SERVICE_PREFIX = "service.";
    private static final String SERVICE_SUFFIX = ".maxcompute.aliyun.com";
    private static final String OPEN_API_PREFIX = "maxcompute.";
    private static final String OPEN_API_VPC_PREFIX = "maxcompute-vpc.";
    private static final String OPEN_API_SUFFIX = ".aliyuncs.com";

    private MaxComputeEndpointResolver() {}

    /**
     * Accepts `service.<region>.maxcompute.aliyun.com`, `maxcompute-vpc.<region>.aliyuncs.com`
     * and `maxcompute.<region>.aliyuncs.com`; returns null for any other host.
     */
    public static String resolveRegionId(String endpoint) {
        String host = extractHost(endpoint);
        if (host == null) {
            return null;
        }
        if (host.startsWith(SERVICE_PREFIX) && host.endsWith(SERVICE_SUFFIX)) {
            return between(host, SERVICE_PREFIX, SERVICE_SUFFIX);
        }
        if (host.startsWith(OPEN_API_VPC_PREFIX) && host.endsWith(OPEN_API_SUFFIX)) {
            return between(host, OPEN_API_VPC_PREFIX, OPEN_API_SUFFIX);
        }
        if (host.startsWith(OPEN_API_PREFIX) && host.endsWith(OPEN_API_SUFFIX)) {
            return between(host, OPEN_API_PREFIX, OPEN_API_SUFFIX);
        }
        return null;
    }

    /** Derives the public OpenAPI endpoint from a region id. */
    public static String publicOpenApiEndpoint(String regionId) {
        if (regionId == null
                || !regionId.trim().matches("[a-zA-Z0-9]+(?:-[a-zA-Z0-9]+)*")) {
            throw new IllegalArgumentException("Invalid MaxCompute regionId");
        }
        // Validation runs on the trimmed value; the host uses the trimmed, lower-cased form.
        String normalized = regionId.trim().toLowerCase(Locale.ROOT);
        // This one region maps to a host with no region segment.
        if ("me-east-1".equals(normalized)) {
            return "maxcompute.aliyuncs.com";
        }
        return OPEN_API_PREFIX + normalized + OPEN_API_SUFFIX;
    }

    public static String openApiEndpoint(String regionId, String environment) {
        if (regionId == null
                || !regionId.trim().matches("[a-zA-Z0-9]+(?:-[a-zA-Z0-9]+)*")) {
            throw new IllegalArgumentException("Invalid MaxCompute regionId");
        }
        String normalizedEnvironment = normalizeEnvironment(environment);
        if ("pre".equals(normalizedEnvironment)) {
            // The pre host is built directly, so the single-region special case in
            // publicOpenApiEndpoint does not apply here.
            return "maxcompute-pre-share." + regionId.trim().toLowerCase(Locale.ROOT) + OPEN_API_SUFFIX;
        }
        return publicOpenApiEndpoint(regionId);
    }

    static String normalizeEnvironment(String environment) {
        // Null or blank means production; any other value besides pre throws.
        String normalized = environment == null || environment.isBlank()
                ? "production" : environment.trim().toLowerCase(Locale.ROOT);
        if (!"production".equals(normalized) && !"pre".equals(normalized)) {
            throw new IllegalArgumentException("MaxCompute environment must be production or pre");
        }
        return normalized;
    }

    private static String extractHost(String endpoint) {
        if (endpoint == null || endpoint.isBlank()) {
            return null;
        }
        String value = endpoint.trim();
        try {
            // URI.create throws IllegalArgumentException on bad syntax, which is caught below and
            // turned into null.
            URI uri = URI.create(value.contains("://") ? value : "https://" + value);
            return uri.getHost() != null ? uri.getHost().toLowerCase(Locale.ROOT) : null;
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private static String between(String value, String prefix, String suffix) {
        // Guards overlapping prefix and suffix: "service.maxcompute.aliyun.com" has 29 chars
        // against 8 + 22, so substring(8, 7) would otherwise throw.
        if (value.length() <= prefix.length() + suffix.length()) {
            return null;
        }
        String regionId = value.substring(prefix.length(), value.length() - suffix.length());
        return regionId.isBlank() ? null : regionId;
    }
}

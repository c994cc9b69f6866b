/*
 * Lists the MaxCompute project names a set of credentials can see in one region, through the
 * MaxCompute OpenAPI ListProjects call. The endpoint URL comes from a configurable format string
 * filled with the region's public OpenAPI host. Its scheme and authority configure the SDK client.
 * Timeouts and an optional proxy from NetworkProxyService are applied before the results are paged
 * through. Every failure surfaces as an IllegalStateException with a user-facing message, and a
 * 403 gets its own permission hint.
 */
package com.mivelor.server.plugin.builtin;

import com.aliyun.credentials.api.ICredentials;
import com.aliyun.maxcompute20220104.Client;
import com.aliyun.maxcompute20220104.models.ListProjectsRequest;
import com.aliyun.maxcompute20220104.models.ListProjectsResponseBody;
import com.aliyun.tea.TeaException;
import com.aliyun.teaopenapi.models.Config;
import com.aliyun.teautil.models.RuntimeOptions;
import com.mivelor.server.agent.llm.MaxComputeEndpointResolver;
import com.mivelor.server.network.NetworkProxyService;

import java.net.URI;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class OpenApiProjectDiscovery {
    private final NetworkProxyService proxyService;

    /** The OpenAPI base URL; %s stands for the region's public OpenAPI host. */
    @Value("${maxquery.maxcompute.openapi-url:https://%s}")
    String openApiUrl = "https://%s";

    OpenApiProjectDiscovery(NetworkProxyService proxyService) {
        this.proxyService = proxyService;
    }

    List<String> listProjects(String region, ICredentials credentials) {
        URI url = URI.create(openApiUrl.formatted(MaxComputeEndpointResolver.publicOpenApiEndpoint(region)));
        String endpoint = url.getAuthority();
        try {
            Client client = createClient(new Config().setRegionId(region).setEndpoint(endpoint)
                    .setProtocol(url.getScheme().toUpperCase(Locale.ROOT)).setAccessKeyId(credentials.getAccessKeyId())
                    .setAccessKeySecret(credentials.getAccessKeySecret())
                    .setSecurityToken(credentials.getSecurityToken()));
            // Connection attempts time out after 10 s and each response read after 30 s.
            RuntimeOptions runtime = new RuntimeOptions().setConnectTimeout(10000).setReadTimeout(30000);
            // The proxy is chosen for the full URL of the OpenAPI endpoint; a null or blank
            // result means a direct connection.
            String proxy = proxyService.openApiProxyUrl(url.getScheme() + "://" + endpoint);
            if (proxy != null && !proxy.isBlank()) runtime.setHttpProxy(proxy).setHttpsProxy(proxy);
            return collectProjects(client, region, runtime);
        } catch (TeaException ex) {
            // Comparing through Integer.valueOf(403).equals is safe when the exception carries no
            // status code.
            if (Integer.valueOf(403).equals(ex.getStatusCode())) {
                throw new IllegalStateException("MaxCompute OpenAPI denied the project list request (403). " +
                        "Ask your RAM administrator to verify and, if needed, grant odps:ListProjects to your " +
                        "signed-in identity in the selected region, then retry.");
            }
            throw listingFailure();
        } catch (Exception ex) {
            throw listingFailure();
        }
    }

    /**
     * Package-private and non-static, so a subclass in the same package can supply a different
     * client.
     */
    Client createClient(Config config) throws Exception { return new Client(config); }

    /**
     * Sends ListProjects repeatedly, feeding each page's continuation marker into the next
     * request. The TreeSet sorts the names and drops duplicates across pages, and the result is an
     * unmodifiable copy.
     */
    private static List<String> collectProjects(Client client, String region, RuntimeOptions runtime) throws Exception {
        ListProjectsRequest request = new ListProjectsRequest().setRegion(region);
        TreeSet<String> names = new TreeSet<>();
        HashSet<String> seenMarkers = new HashSet<>();
        while (true) {
            ListProjectsResponseBody.ListProjectsResponseBodyData page = client.listProjectsWithOptions(request,
                    Map.of(), runtime).getBody().getData();
            // A page with a null project list counts as empty, and the loop still looks for a
            // marker to continue.
            if (page.getProjects() != null) {
                for (ListProjectsResponseBody.ListProjectsResponseBodyDataProjects project : page.getProjects()) names.add(project.getName());
            }
            // NextToken is preferred, and the older Marker field is used only when NextToken is
            // null.
            String marker = page.getNextToken() != null ? page.getNextToken() : page.getMarker();
            if (marker == null || marker.isBlank()) return List.copyOf(names);
            // a repeated marker would otherwise page forever
            if (!seenMarkers.add(marker)) throw listingFailure();
            request.setMarker(marker);
        }
    }

    private static IllegalStateException listingFailure() {
        return new IllegalStateException("Unable to list MaxCompute projects via OpenAPI; check the " +
                "selected region and network or proxy settings, then retry.");
    }
}

/*
 * Uses reflection to swap the HTTP client inside an OSS SDK client for a wrapper that strips any
 * Proxy-Authorization header and clears the request's auth cache before delegating. As a result,
 * proxy credentials configured on the SDK are sent only after the proxy asks for them. Close,
 * params and connection-manager calls pass unchanged to the original client. If the SDK fields
 * cannot be found, opened or cast, the given client is shut down and an IllegalStateException is
 * thrown, so no unwrapped client is returned.
 */
package com.mivelor.server.plugin.objectstorage;

import com.aliyun.oss.OSS;
import com.aliyun.oss.OSSClient;
import com.aliyun.oss.common.comm.DefaultServiceClient;

import java.io.IOException;
import java.lang.reflect.Field;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

final class OssProxyTransport {
    private OssProxyTransport() {}

    /**
     * Wraps the SDK's internal HTTP client so proxy credentials are sent only in response to a
     * proxy challenge rather than preemptively.
     */
    static OSS enableChallengeAuthentication(OSS client) {
        try {
            // Both names refer to SDK internals. If either field is renamed, this fails with
            // NoSuchFieldException, which the catch below handles.
            Field serviceField = OSSClient.class.getDeclaredField("serviceClient");
            Field transportField = DefaultServiceClient.class.getDeclaredField("httpClient");
            if (!serviceField.trySetAccessible() || !transportField.trySetAccessible()) {
                throw new IllegalAccessException("OSS transport is inaccessible");
            }
            Object service = serviceField.get(client);
            CloseableHttpClient delegate = (CloseableHttpClient) transportField.get(service);
            transportField.set(service, new CloseableHttpClient() {
                @Override
                protected CloseableHttpResponse doExecute(HttpHost target, HttpRequest request,
                        HttpContext context) throws IOException {
                    // Removing the header and clearing the auth cache together disable both
                    // preemptive paths: the header already on the request, and cached credentials
                    // that HttpClient would otherwise attach to later requests.
                    request.removeHeaders("Proxy-Authorization");
                    HttpClientContext adapted = HttpClientContext.adapt(context);
                    adapted.setAuthCache(null);
                    return delegate.execute(target, request, adapted);
                }

                @Override public void close() throws IOException { delegate.close(); }

                @Override public HttpParams getParams() { return delegate.getParams(); }

                @Override public ClientConnectionManager getConnectionManager() {
                    return delegate.getConnectionManager();
                }
            });
            return client;
        } catch (ReflectiveOperationException | ClassCastException | SecurityException failure) {
            // The client is shut down before rethrowing so its connections are released, since the
            // caller receives no client to close.
            client.shutdown();
            throw new IllegalStateException("OSS SDK 代理认证适配不可用，请核对 SDK 版本与代理回归测试",
                    failure);
        }
    }
}

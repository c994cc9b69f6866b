/*
 * Holds the PyPI settings that EmbeddedPipRunner reads, bound by Spring from properties under the
 * annotation's prefix.
 */
package com.mivelor.server.udf.deps.python;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = "maxquery.udf.python.pypi")
public class PypiConfig {
    /**
     * These defaults apply when no property is set: a mirror index whose host is also passed as
     * trusted.
     */
    private String indexUrl = "https://mirrors.aliyun.com/pypi/simple/";
    private String trustedHost = "mirrors.aliyun.com";
    /**
     * The number of seconds run waits for each pip process before killing it.
     */
    private int timeoutSeconds = 120;

    public String getIndexUrl() { return indexUrl; }
    public void setIndexUrl(String v) { indexUrl = v; }
    public String getTrustedHost() { return trustedHost; }
    public void setTrustedHost(String v) { trustedHost = v; }
    public int getTimeoutSeconds() { return timeoutSeconds; }
    public void setTimeoutSeconds(int v) { timeoutSeconds = v; }
}

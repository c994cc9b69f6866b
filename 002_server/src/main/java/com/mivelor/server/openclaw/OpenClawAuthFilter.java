package com.mivelor.server.openclaw;

import jakarta.annotation.PostConstruct;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Guards all of {@code /api/openclaw/**} behind the {@code X-MaxQuery-Token} header. The actual
 * comparison is delegated to {@link OpenClawTokenManager#verify(String)} (constant-time).
 *
 * <p>The filter is registered as a {@code @Component} plus a manual
 * {@link FilterRegistrationBean} pinned to high precedence. {@link #shouldNotFilter} ensures
 * the filter only ever sees the bridge URL space.
 *
 * <h3>Two operating modes</h3>
 * <ul>
 *   <li><b>Compat mode (default)</b> — when {@code maxquery.openclaw.auth.enforced=false},
 *       missing/invalid tokens are logged but the request is allowed.</li>
 *   <li><b>Enforced mode</b> — set the property to {@code true} to reject anything that does
 *       not present the right token.</li>
 * </ul>
 */
@Component
public class OpenClawAuthFilter extends OncePerRequestFilter {

    private static final Logger log = LoggerFactory.getLogger(OpenClawAuthFilter.class);

    private static final String HEADER_NAME = "X-MaxQuery-Token";

    /** Path prefix this filter guards. Made package-private for tests / registration. */
    static final String PATH_PREFIX = "/api/openclaw";

    private final OpenClawTokenManager tokenManager;

    @Value("${maxquery.openclaw.auth.enforced:false}")
    private boolean enforced;

    /**
     * 应用会话令牌：请求附带匹配的 {@code X-Session-Token} 头或查询参数
     * {@code st=...} 时同样放行。
     */
    @Value("${maxquery.session-token:}")
    private String appSessionToken;

    public OpenClawAuthFilter(OpenClawTokenManager tokenManager) {
        this.tokenManager = tokenManager;
        log.info("[OpenClaw] AuthFilter bean constructed (token manager wired)");
    }

    /** 以常量时间比较传入值与应用会话令牌。 */
    private boolean constantTimeEqualsSession(String provided) {
        byte[] a = provided.getBytes(StandardCharsets.UTF_8);
        byte[] b = appSessionToken.getBytes(StandardCharsets.UTF_8);
        return MessageDigest.isEqual(a, b);
    }

    @PostConstruct
    public void logEnforcementMode() {
        if (enforced) {
            log.info("[OpenClaw] Auth filter is ENFORCED — requests to {}/** must carry valid X-MaxQuery-Token", PATH_PREFIX);
        } else {
            log.warn("[OpenClaw] !!! Auth filter is in COMPAT MODE (enforced=false) !!! "
                + "Requests without a valid X-MaxQuery-Token are still allowed. "
                + "Set `maxquery.openclaw.auth.enforced=true` in application.properties "
                + "for production deployments.");
        }
    }

    @Override
    protected boolean shouldNotFilter(HttpServletRequest request) {
        // When the request is served by a mapped servlet, the part after the mapping is in
        // pathInfo. Both parts are joined so the prefix test sees the full path.
        String path = request.getServletPath();
        if (request.getPathInfo() != null) {
            path = path + request.getPathInfo();
        }
        return !path.startsWith(PATH_PREFIX);
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response,
                                    FilterChain chain) throws ServletException, IOException {
        // The bridge token is checked first; a match skips both the session token and the mode
        // checks.
        String header = request.getHeader(HEADER_NAME);
        if (tokenManager.verify(header)) {
            chain.doFilter(request, response);
            return;
        }
        // 回退到应用会话令牌（请求头优先，其次查询参数 st）。
        if (appSessionToken != null && !appSessionToken.isBlank()) {
            String st = request.getHeader("X-Session-Token");
            // A blank header counts as absent, so a non-blank header wins over the st query
            // parameter.
            if (st == null || st.isBlank()) {
                st = request.getParameter("st");
            }
            if (st != null && constantTimeEqualsSession(st)) {
                chain.doFilter(request, response);
                return;
            }
        } else if (!enforced) {
            // Dev-trust mode: no session token configured and not enforced, so let the request through.
            log.warn("[OpenClaw] Auth bypass (no app session token configured, dev-trust mode) for {} {}",
                request.getMethod(), request.getRequestURI());
            chain.doFilter(request, response);
            return;
        }
        if (enforced) {
            log.warn("[OpenClaw] Auth failed for {} {} (no/invalid X-MaxQuery-Token), rejecting",
                request.getMethod(), request.getRequestURI());
            // The chain is not called, so the controller never runs for a rejected request.
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            response.setContentType("application/json");
            response.getWriter().write("{\"error\":\"missing or invalid X-MaxQuery-Token\"}");
            return;
        }

        // Compat mode — log loudly, then fall through.
        log.warn("[OpenClaw] Auth bypass (compat mode) for {} {} — plugin should upgrade to send X-MaxQuery-Token",
            request.getMethod(), request.getRequestURI());
        chain.doFilter(request, response);
    }

    @Configuration
    static class Registration {
        private static final Logger regLog = LoggerFactory.getLogger(Registration.class);

        @Bean
        FilterRegistrationBean<OpenClawAuthFilter> openClawAuthFilterRegistration(OpenClawAuthFilter filter) {
            FilterRegistrationBean<OpenClawAuthFilter> reg =
                new FilterRegistrationBean<>(filter);
            // The URL pattern already limits this registration to the bridge space;
            // shouldNotFilter repeats the prefix test for any other way the filter gets invoked.
            reg.addUrlPatterns(PATH_PREFIX + "/*");
            reg.setName("openClawAuthFilter");
            // Runs ahead of filters that have a larger order value.
            reg.setOrder(Ordered.HIGHEST_PRECEDENCE + 50);
            regLog.info("[OpenClaw] FilterRegistrationBean created: urlPattern={}/* order={}",
                PATH_PREFIX, reg.getOrder());
            return reg;
        }
    }
}

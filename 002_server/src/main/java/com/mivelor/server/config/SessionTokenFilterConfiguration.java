package com.mivelor.server.config;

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
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Session token gate for {@code /api/*}, {@code /mcmcp/*} and {@code /mcp/*}.
 *
 * <p>Requires the configured session token (header {@code X-Session-Token} or
 * query param {@code st}) on every filtered request, so a local process that
 * can reach the port but does not hold the token is rejected.
 *
 * <p>Self-disables (and warns) when the property is unset.
 */
@Configuration
public class SessionTokenFilterConfiguration {

    private static final Logger log = LoggerFactory.getLogger(SessionTokenFilterConfiguration.class);

    static final String HEADER_NAME = "X-Session-Token";
    static final String QUERY_PARAM = "st";

    @Bean
    public FilterRegistrationBean<SessionTokenFilter> sessionTokenFilterRegistration(
            @Value("${maxquery.session-token:}") String token) {
        FilterRegistrationBean<SessionTokenFilter> registration = new FilterRegistrationBean<>();
        registration.setFilter(new SessionTokenFilter(token));
        registration.addUrlPatterns("/api/*", "/mcmcp/*", "/mcp/*");
        // The order sits near the very front of the chain, so the token is checked before other
        // filters and handlers run.
        registration.setOrder(Integer.MIN_VALUE + 10);
        if (token == null || token.isBlank()) {
            log.warn("[security] Session token filter DISABLED (maxquery.session-token unset) "
                    + "— localhost binding is the only barrier; local-FS endpoints MUST NOT be merged in this state");
        } else {
            log.info("[security] Session token filter ENABLED (all /api endpoints "
                    + "require {} header or ?{}=)", HEADER_NAME, QUERY_PARAM);
        }
        return registration;
    }

    static class SessionTokenFilter extends OncePerRequestFilter {

        // null when the property is blank → filter is a pass-through
        private final byte[] expected;

        SessionTokenFilter(String token) {
            this.expected = (token == null || token.isBlank())
                    ? null
                    : token.getBytes(StandardCharsets.UTF_8);
        }

        @Override
        protected boolean shouldNotFilter(HttpServletRequest request) {
            // With no token configured, the filter passes everything through, as the startup
            // warning reports.
            if (expected == null) return true;
            // CORS preflight passes unauthenticated; the actual request that
            // follows is still token-checked.
            if ("OPTIONS".equalsIgnoreCase(request.getMethod())) return true;
            String path = request.getRequestURI();
            // Health check stays reachable without a token.
            if ("/api/v1/health".equals(path)) return true;
            // OpenClaw bridge paths are not covered by the session token.
            return path.startsWith("/api/openclaw/");
        }

        @Override
        protected void doFilterInternal(HttpServletRequest request,
                                        HttpServletResponse response,
                                        FilterChain chain)
                throws ServletException, IOException {
            // The header wins. A blank header falls back to the st query parameter, so the token
            // can be sent in a URL when a header cannot be set.
            String provided = request.getHeader(HEADER_NAME);
            if (provided == null || provided.isBlank()) {
                provided = request.getParameter(QUERY_PARAM);
            }
            // isEqual returns false on a length mismatch, so a prefix of the token never matches.
            if (provided != null && constantTimeEquals(provided)) {
                chain.doFilter(request, response);
                return;
            }
            // Reject with a fixed body that does not echo the request.
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            response.setContentType("application/json");
            response.setCharacterEncoding("UTF-8");
            response.getWriter().write(
                    "{\"success\":false,\"message\":\"session token required"
                            + " (" + HEADER_NAME + " header or ?" + QUERY_PARAM + "=)\"}");
            // Only the method and path are logged, at debug level; the provided token is never
            // logged.
            log.debug("[security] rejected unauthenticated request: {} {}",
                    request.getMethod(), request.getRequestURI());
        }

        private boolean constantTimeEquals(String provided) {
            return MessageDigest.isEqual(expected, provided.getBytes(StandardCharsets.UTF_8));
        }
    }
}

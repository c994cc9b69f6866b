/*
 * Guards requests whose servlet path plus path info starts with /mcmcp/. Each one is checked
 * against its Origin header, or its Referer when Origin is missing or blank. Requests naming a
 * local host, or using a file or tauri scheme, pass on; any other value gets a 403; requests
 * carrying neither header pass unchecked.
 */
package com.mivelor.server.config;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Locale;
import java.util.Set;

import org.springframework.web.filter.OncePerRequestFilter;

/**
 * /mcmcp/** Origin 校验，防 DNS Rebinding。
 *
 * <p>读取 {@code Origin} 头，缺失时退回 {@code Referer}，按本机 host 白名单校验；
 * 两者都缺失时放行，不在白名单内则返回 403。</p>
 *
 * <p>Tauri {@code tauri://} 桌面协议放行。</p>
 */
public class McpOriginFilter extends OncePerRequestFilter {

    private static final Set<String> ALLOWED_ORIGIN_HOSTS = Set.of("localhost", "127.0.0.1", "tauri.localhost");

    @Override
    protected boolean shouldNotFilter(HttpServletRequest request) {
        // Path info is appended because, under some servlet mappings, the /mcmcp/ part sits there
        // rather than in the servlet path.
        String path = request.getServletPath();
        if (request.getPathInfo() != null) {
            path = path + request.getPathInfo();
        }
        return !path.startsWith("/mcmcp/");
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response,
                                    FilterChain chain) throws ServletException, IOException {
        // 优先读 Origin；Origin 缺失才看 Referer 兜底
        String origin = request.getHeader("Origin");
        if (origin == null || origin.isBlank()) {
            origin = request.getHeader("Referer");
        }
        if (origin == null || origin.isBlank()) {
            chain.doFilter(request, response);
            return;
        }
        if (isAllowedOrigin(origin)) {
            chain.doFilter(request, response);
            return;
        }
        // The chain is not continued, so the MCP handler never sees a rejected request.
        response.sendError(HttpServletResponse.SC_FORBIDDEN, "MCP origin not allowed: " + origin);
    }

    static boolean isAllowedOrigin(String origin) {
        // Origin 规范化：trim 首尾 + 小写（Referer "https://LOCALHOST:8082/" 之类形式也能识别）
        String o = origin.trim().toLowerCase(Locale.ROOT);
        // file:// 视为本机
        if (o.startsWith("file://")) return true;
        // Tauri 桌面协议
        if (o.startsWith("tauri://")) return true;
        // 剥掉 scheme（http://、https://），取 host 部分（host:port 或 host）
        String hostport = o.replaceFirst("^[a-z]+://", "").split("/")[0];
        String host = hostport.split(":")[0];
        // Matching is exact, so "localhost.example.com" or the literal "null" origin are rejected.
        return ALLOWED_ORIGIN_HOSTS.contains(host);
    }
}

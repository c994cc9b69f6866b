/*
 * Exposes a POST endpoint that first has NativeRequestGuard.requireNative check the request
 * against the configured session and native-network tokens, then schedules process exit on a
 * background thread and returns right away. The reply is built and returned while the exit thread
 * is still sleeping its 200ms, so the caller gets a response before the hook runs.
 */
package com.mivelor.server.controller;

import com.mivelor.server.config.NativeRequestGuard;
import com.mivelor.server.dto.ApiResponse;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 后端优雅停机（仅 native 本地调用，需 token）。
 *
 * <p>POST 返回后 JVM 在后台线程中延迟 200ms 异步退出。
 */
@RestController
@RequestMapping("/api/v1/shutdown")
public class ShutdownController {

    private static final Logger log = LoggerFactory.getLogger(ShutdownController.class);

    private final String sessionToken;
    private final String nativeNetworkToken;
    private final Runnable exitHook;

    @Autowired
    public ShutdownController(
            @Value("${maxquery.session-token:}") String sessionToken,
            @Value("${maxquery.native-network-token:}") String nativeNetworkToken) {
        // Spring uses this constructor: unset properties arrive as empty strings, and the exit
        // hook ends the JVM with status 0.
        this(sessionToken, nativeNetworkToken, () -> System.exit(0));
    }

    /**
     * Package-private so a caller in the same package can pass its own exitHook and avoid ending
     * the JVM.
     */
    ShutdownController(String sessionToken, String nativeNetworkToken, Runnable exitHook) {
        this.sessionToken = sessionToken;
        this.nativeNetworkToken = nativeNetworkToken;
        this.exitHook = exitHook;
    }

    @PostMapping
    public ApiResponse<Map<String, Object>> shutdown(HttpServletRequest request) {
        NativeRequestGuard.requireNative(request, sessionToken, nativeNetworkToken);
        log.info("[Shutdown] 授权关机请求收到，JVM 将于 200ms 后优雅退出");
        Thread t = new Thread(() -> {
            // If the sleep is interrupted, the interrupt flag is restored and the hook still runs,
            // so exit is never skipped.
            try { Thread.sleep(200); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            exitHook.run();
        }, "shutdown-exit");
        // A daemon thread does not by itself keep the JVM alive.
        t.setDaemon(true);
        t.start();
        return ApiResponse.ok(Map.of("exiting", true));
    }
}

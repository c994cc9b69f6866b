/*
 * Exposes desktop-side OpenClaw operations as HTTP endpoints, each delegating one call to
 * OpenClawDesktopService. All handlers share one error mapping through the error helper, which
 * returns a body with a single "error" key. The POST and DELETE handlers turn
 * IllegalStateException into 400, while any other exception gives 500. The GET handlers map every
 * exception to 500.
 */
package com.mivelor.server.openclaw;

import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Controller exposing desktop OpenClaw integration endpoints
 */
@RestController
@RequestMapping("/api/openclaw/desktop")
public class OpenClawDesktopController {

    private final OpenClawDesktopService desktopService;

    public OpenClawDesktopController(OpenClawDesktopService desktopService) {
        this.desktopService = desktopService;
    }

    /**
     * 连接 OpenClaw 检测
     */
    @GetMapping("/connection")
    public ResponseEntity<?> checkConnection() {
        // Read-only checks have no 400 branch, so any failure here, including an
        // IllegalStateException, is reported as 500.
        try {
            return ResponseEntity.ok(desktopService.checkConnection());
        } catch (Exception e) {
            return error(HttpStatus.INTERNAL_SERVER_ERROR, e);
        }
    }

    /**
     * MaxQuery 当前服务健康检测
     */
    @GetMapping("/health")
    public ResponseEntity<?> checkHealth() {
        try {
            return ResponseEntity.ok(desktopService.checkMaxQueryHealth());
        } catch (Exception e) {
            return error(HttpStatus.INTERNAL_SERVER_ERROR, e);
        }
    }

    /**
     * 打开 OpenClaw 控制面板
     */
    @PostMapping("/dashboard")
    public ResponseEntity<?> openDashboard() {
        try {
            // The result of openDashboard is wrapped as {"opened": value}, unlike the other
            // handlers, which return the service result directly.
            return ResponseEntity.ok(Map.of("opened", desktopService.openDashboard()));
        } catch (IllegalStateException e) {
            // This catch must stay ahead of the generic one, since Java rejects the reverse order
            // as unreachable. It is what separates a 400 from a 500.
            return error(HttpStatus.BAD_REQUEST, e);
        } catch (Exception e) {
            return error(HttpStatus.INTERNAL_SERVER_ERROR, e);
        }
    }

    /**
     * 检测 ACP Agent
     */
    @GetMapping("/acp")
    public ResponseEntity<?> detectAcpRegistration() {
        try {
            return ResponseEntity.ok(desktopService.detectAcpRegistration());
        } catch (Exception e) {
            return error(HttpStatus.INTERNAL_SERVER_ERROR, e);
        }
    }

    /**
     * 注册 ACP Agent
     */
    @PostMapping("/acp")
    public ResponseEntity<?> registerAcpAgent() {
        try {
            // Registration follows the same pattern: an IllegalStateException from the service is
            // reported as a client-side 400.
            return ResponseEntity.ok(desktopService.registerAcpAgent());
        } catch (IllegalStateException e) {
            return error(HttpStatus.BAD_REQUEST, e);
        } catch (Exception e) {
            return error(HttpStatus.INTERNAL_SERVER_ERROR, e);
        }
    }

    /**
     * 取消注册 ACP Agent
     */
    @DeleteMapping("/acp")
    public ResponseEntity<?> unregisterAcpAgent() {
        try {
            return ResponseEntity.ok(desktopService.unregisterAcpAgent());
        } catch (IllegalStateException e) {
            return error(HttpStatus.BAD_REQUEST, e);
        } catch (Exception e) {
            return error(HttpStatus.INTERNAL_SERVER_ERROR, e);
        }
    }

    /**
     * 重启 Gateway
     */
    @PostMapping("/gateway/restart")
    public ResponseEntity<?> restartGateway() {
        try {
            return ResponseEntity.ok(desktopService.restartGateway());
        } catch (IllegalStateException e) {
            return error(HttpStatus.BAD_REQUEST, e);
        } catch (Exception e) {
            return error(HttpStatus.INTERNAL_SERVER_ERROR, e);
        }
    }

    private ResponseEntity<Map<String, Object>> error(HttpStatus status, Exception e) {
        // An exception that has no message, or only a blank one, falls back to the generic text,
        // so the body never carries an empty error.
        String message = e.getMessage() != null && !e.getMessage().isBlank()
                ? e.getMessage()
                : "OpenClaw desktop integration request failed.";
        // The status chosen by the caller is used as given, and the body is always a one-entry
        // map.
        return ResponseEntity.status(status)
                .body(Map.of("error", message));
    }
}

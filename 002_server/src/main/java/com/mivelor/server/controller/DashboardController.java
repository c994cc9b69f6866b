/*
 * Exposes dashboard REST endpoints under /api/v1/dashboards, passing each request to
 * DashboardService for stored dashboard operations or to the optional DashboardDataService for
 * tile data, cache seeding and full refresh. Each handler wraps one service call in the same
 * shape. Success returns 200 with ApiResponse.ok, and IllegalArgumentException becomes 404 or 400
 * depending on the endpoint. Most other exceptions are logged and returned as 200 with an error
 * body. The three data endpoints first check for a missing data service and answer 503, and the
 * controller keeps no state beyond the two injected services.
 */
package com.mivelor.server.controller;

import com.mivelor.server.dto.ApiResponse;
import com.mivelor.server.dto.DashboardDTO;
import com.mivelor.server.dto.DashboardRequests;
import com.mivelor.server.dto.DashboardSummaryDTO;
import com.mivelor.server.service.DashboardService;
import com.mivelor.server.service.dashboard.DashboardDataService;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v1/dashboards")
public class DashboardController {
    /**
     * Used only in the generic catch branches; because the exception is passed last after the
     * placeholder arguments, SLF4J logs it with its stack trace instead of filling a placeholder.
     */
    private static final Logger log = LoggerFactory.getLogger(DashboardController.class);

    /**
     * Required collaborator, set once through the constructor, so the controller cannot be built
     * without it.
     */
    private final DashboardService service;

    /**
     * Optional bean: when none exists the field stays null, and the data endpoints below must
     * check it. Field injection happens after construction, so it is also null inside the
     * constructor.
     */
    @Autowired(required = false)
    private DashboardDataService dataService;

    public DashboardController(DashboardService service) {
        this.service = service;
    }

    /**
     * Omitting includeArchived means false, so a plain GET lists only what the service returns for
     * the non-archived case.
     */
    @GetMapping
    public ResponseEntity<ApiResponse<List<DashboardSummaryDTO>>> list(
            @RequestParam(value = "includeArchived", defaultValue = "false") boolean includeArchived) {
        try {
            return ResponseEntity.ok(ApiResponse.ok(service.listSummaries(includeArchived)));
        } catch (Exception e) {
            // Unexpected failures still answer HTTP 200, so clients must read the ApiResponse body
            // rather than the status to detect errors.
            log.error("列出看板失败", e);
            return ResponseEntity.ok(ApiResponse.error("列出看板失败: " + e.getMessage()));
        }
    }

    @GetMapping("/{id}")
    public ResponseEntity<ApiResponse<DashboardDTO>> get(@PathVariable String id) {
        try {
            return ResponseEntity.ok(ApiResponse.ok(service.getById(id)));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(ApiResponse.error(e.getMessage()));
        } catch (Exception e) {
            log.error("读取看板失败: {}", id, e);
            return ResponseEntity.ok(ApiResponse.error("读取看板失败: " + e.getMessage()));
        }
    }

    @PostMapping
    public ResponseEntity<ApiResponse<DashboardDTO>> create(
            @RequestBody DashboardRequests.CreateRequest req) {
        try {
            return ResponseEntity.ok(ApiResponse.ok(service.create(req)));
        } catch (IllegalArgumentException e) {
            // Here IllegalArgumentException is treated as invalid input and answered with 400
            // rather than 404.
            return ResponseEntity.badRequest().body(ApiResponse.error(e.getMessage()));
        } catch (Exception e) {
            log.error("创建看板失败", e);
            return ResponseEntity.ok(ApiResponse.error("创建看板失败: " + e.getMessage()));
        }
    }

    @PutMapping("/{id}")
    public ResponseEntity<ApiResponse<DashboardDTO>> update(
            @PathVariable String id, @RequestBody DashboardDTO dto) {
        try {
            // IllegalStateException is answered with 409 and IllegalArgumentException with 404;
            // the two are unrelated types, so only the handler chosen per exception matters.
            return ResponseEntity.ok(ApiResponse.ok(service.update(id, dto)));
        } catch (IllegalStateException e) {
            // 状态冲突返回 409
            return ResponseEntity.status(HttpStatus.CONFLICT).body(ApiResponse.error(e.getMessage()));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(ApiResponse.error(e.getMessage()));
        } catch (Exception e) {
            log.error("更新看板失败: {}", id, e);
            return ResponseEntity.ok(ApiResponse.error("更新看板失败: " + e.getMessage()));
        }
    }

    @PatchMapping("/{id}/rename")
    public ResponseEntity<ApiResponse<DashboardDTO>> rename(
            @PathVariable String id, @RequestBody DashboardRequests.RenameRequest req) {
        try {
            // Only the name field of the request body reaches the service; it is passed on as
            // given, even if null.
            return ResponseEntity.ok(ApiResponse.ok(service.rename(id, req.getName())));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest().body(ApiResponse.error(e.getMessage()));
        } catch (Exception e) {
            log.error("重命名看板失败: {}", id, e);
            return ResponseEntity.ok(ApiResponse.error("重命名看板失败: " + e.getMessage()));
        }
    }

    @DeleteMapping("/{id}")
    public ResponseEntity<ApiResponse<Void>> delete(@PathVariable String id) {
        try {
            service.delete(id);
            // Deletion has no payload to return, so the success envelope carries null data.
            return ResponseEntity.ok(ApiResponse.ok(null));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(ApiResponse.error(e.getMessage()));
        } catch (Exception e) {
            log.error("删除看板失败: {}", id, e);
            return ResponseEntity.ok(ApiResponse.error("删除看板失败: " + e.getMessage()));
        }
    }

    @PostMapping("/{id}/duplicate")
    public ResponseEntity<ApiResponse<DashboardDTO>> duplicate(@PathVariable String id) {
        try {
            // The response body is the DashboardDTO returned by the service for the copy
            // operation.
            return ResponseEntity.ok(ApiResponse.ok(service.duplicate(id)));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(ApiResponse.error(e.getMessage()));
        } catch (Exception e) {
            log.error("复制看板失败: {}", id, e);
            return ResponseEntity.ok(ApiResponse.error("复制看板失败: " + e.getMessage()));
        }
    }

    @PostMapping("/{id}/restore")
    public ResponseEntity<ApiResponse<DashboardDTO>> restore(@PathVariable String id) {
        try {
            // Restore uses the same 404 mapping as get, so an unknown id and any other
            // IllegalArgumentException from the service look alike to the caller.
            return ResponseEntity.ok(ApiResponse.ok(service.restore(id)));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(ApiResponse.error(e.getMessage()));
        } catch (Exception e) {
            log.error("恢复看板失败: {}", id, e);
            return ResponseEntity.ok(ApiResponse.error("恢复看板失败: " + e.getMessage()));
        }
    }

    /**
     * 追加一张磁贴到现有看板。请求体为磁贴对象。
     */
    @PostMapping("/{id}/tiles")
    public ResponseEntity<ApiResponse<DashboardDTO>> appendTile(
            @PathVariable String id, @RequestBody Object tile) {
        try {
            // The tile is bound as an untyped Object, so whatever JSON shape arrives is handed to
            // the service without a schema, and only the service's IllegalArgumentException turns
            // bad input into 400.
            return ResponseEntity.ok(ApiResponse.ok(service.appendTile(id, tile)));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest().body(ApiResponse.error(e.getMessage()));
        } catch (Exception e) {
            log.error("追加磁贴失败: {}", id, e);
            return ResponseEntity.ok(ApiResponse.error("追加磁贴失败: " + e.getMessage()));
        }
    }

    @GetMapping("/{id}/tiles/{tileId}/data")
    public ResponseEntity<ApiResponse<Map<String, Object>>> tileData(
            @PathVariable String id,
            @PathVariable String tileId,
            @RequestParam(required = false, defaultValue = "false") boolean force,
            @RequestParam(required = false) String filters) {
        // Without a data service bean every tile-data request gets 503 before any lookup is
        // attempted.
        if (dataService == null) {
            return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE)
                    .body(ApiResponse.error("数据服务不可用"));
        }
        try {
            // Note the argument order differs from the parameter order: filters comes before
            // force. filters is the raw query string, or null when absent, and force defaults to
            // false.
            return ResponseEntity.ok(ApiResponse.ok(
                    dataService.getTileData(id, tileId, filters, force)));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(ApiResponse.error(e.getMessage()));
        } catch (DashboardDataService.TileQueryException e) {
            // Tile query failures return their own message unprefixed, with HTTP 200, and are not
            // logged, unlike the generic branch below.
            return ResponseEntity.ok(ApiResponse.error(e.getMessage()));
        } catch (Exception e) {
            log.error("取磁贴数据失败: {}/{}", id, tileId, e);
            return ResponseEntity.ok(ApiResponse.error("取磁贴数据失败: " + e.getMessage()));
        }
    }

    /**
     * 用外部提交的数据预热磁贴缓存，返回是否已写入。
     */
    @PostMapping("/{id}/tiles/{tileId}/cache")
    public ResponseEntity<ApiResponse<Map<String, Object>>> seedTileCache(
            @PathVariable String id,
            @PathVariable String tileId,
            @RequestBody Map<String, Object> payload) {
        if (dataService == null) {
            return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE)
                    .body(ApiResponse.error("数据服务不可用"));
        }
        try {
            // The service's boolean result is wrapped as {"seeded": true|false}, so a request that
            // writes nothing is still a successful response.
            boolean seeded = dataService.seedCache(id, tileId, payload);
            return ResponseEntity.ok(ApiResponse.ok(Map.of("seeded", seeded)));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(ApiResponse.error(e.getMessage()));
        } catch (Exception e) {
            log.error("预热磁贴缓存失败: {}/{}", id, tileId, e);
            return ResponseEntity.ok(ApiResponse.error("预热磁贴缓存失败: " + e.getMessage()));
        }
    }

    @PostMapping("/{id}/refresh")
    public ResponseEntity<ApiResponse<Map<String, Object>>> refresh(@PathVariable String id) {
        if (dataService == null) {
            return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE)
                    .body(ApiResponse.error("数据服务不可用"));
        }
        try {
            // The count returned by refreshAll is sent back as {"refreshed": n}, for example
            // {"refreshed": 0} when nothing was refreshed.
            int refreshed = dataService.refreshAll(id);
            return ResponseEntity.ok(ApiResponse.ok(Map.of("refreshed", refreshed)));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(ApiResponse.error(e.getMessage()));
        } catch (Exception e) {
            log.error("全盘刷新失败: {}", id, e);
            return ResponseEntity.ok(ApiResponse.error("全盘刷新失败: " + e.getMessage()));
        }
    }

    // ===== 定时刷新 =====

    /**
     * 设置看板定时刷新策略（cron 与默认 TTL）。
     */
    @PatchMapping("/{id}/schedule")
    public ResponseEntity<ApiResponse<DashboardDTO>> setSchedule(
            @PathVariable String id, @RequestBody DashboardRequests.ScheduleRequest req) {
        try {
            // cron and defaultTtl are forwarded without checks here; fields missing from the body
            // arrive as null and any validation is left to the service.
            return ResponseEntity.ok(ApiResponse.ok(
                    service.setSchedule(id, req.getCron(), req.getDefaultTtl())));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(ApiResponse.error(e.getMessage()));
        } catch (Exception e) {
            log.error("设置定时刷新失败: {}", id, e);
            return ResponseEntity.ok(ApiResponse.error("设置定时刷新失败: " + e.getMessage()));
        }
    }

    /**
     * 上报本次刷新成功/失败的磁贴数。
     */
    @PostMapping("/{id}/refresh-result")
    public ResponseEntity<ApiResponse<Map<String, Object>>> reportRefreshResult(
            @PathVariable String id,
            @RequestParam(defaultValue = "0") int ok,
            @RequestParam(defaultValue = "0") int fail) {
        try {
            // ok and fail default to 0 when omitted, so POST .../refresh-result?ok=5 records 5
            // successes and 0 failures.
            service.recordRefreshResult(id, ok, fail);
            return ResponseEntity.ok(ApiResponse.ok(Map.of("recorded", true)));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(ApiResponse.error(e.getMessage()));
        } catch (Exception e) {
            log.error("记录刷新结果失败: {}", id, e);
            return ResponseEntity.ok(ApiResponse.error("记录刷新结果失败: " + e.getMessage()));
        }
    }

    /**
     * 切换刷新通知开关，enabled 以请求参数传入。
     */
    @PatchMapping("/{id}/notify")
    public ResponseEntity<ApiResponse<Map<String, Object>>> setNotify(
            @PathVariable String id, @RequestParam boolean enabled) {
        try {
            // enabled is a required query parameter, so a request without it is rejected by Spring
            // before this method runs.
            service.updateNotify(id, enabled);
            // The response echoes the requested flag, not a value read back from the service, so
            // it reflects what was asked rather than what was stored.
            return ResponseEntity.ok(ApiResponse.ok(Map.of("notifyOnRefresh", enabled)));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(ApiResponse.error(e.getMessage()));
        } catch (Exception e) {
            log.error("设置刷新通知失败: {}", id, e);
            return ResponseEntity.ok(ApiResponse.error("设置刷新通知失败: " + e.getMessage()));
        }
    }
}

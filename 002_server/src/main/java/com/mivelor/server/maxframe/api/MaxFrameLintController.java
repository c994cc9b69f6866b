/*
 * Runs MaxFrameLintService over posted source and returns its diagnostics together with the
 * elapsed time in milliseconds.
 */
package com.mivelor.server.maxframe.api;

import com.mivelor.server.maxframe.api.dto.MaxFrameDiagnostic;
import com.mivelor.server.maxframe.api.dto.MaxFrameLintRequest;
import com.mivelor.server.maxframe.api.dto.MaxFrameLintResponse;
import com.mivelor.server.maxframe.service.MaxFrameLintService;

import java.util.List;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/** Server-side MaxFrame source inspection entry. */
@RestController
@RequestMapping("/api/maxframe")
public class MaxFrameLintController {

    private final MaxFrameLintService lintService;

    public MaxFrameLintController(MaxFrameLintService lintService) {
        this.lintService = lintService;
    }

    /** 返回源码的诊断列表。 */
    @PostMapping("/lint")
    public MaxFrameLintResponse lint(@RequestBody(required = false) MaxFrameLintRequest req) {
        // 诊断耗时也返回给前端。
        long t0 = System.currentTimeMillis();
        // The body is optional, so an empty request passes a null source to the lint service
        // instead of being rejected with 400.
        List<MaxFrameDiagnostic> d = lintService.lint(req == null ? null : req.source());
        // The elapsed time covers only the lint call, measured with wall-clock millis; response
        // serialization is not included.
        return new MaxFrameLintResponse(d, System.currentTimeMillis() - t0);
    }
}

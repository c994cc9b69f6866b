/*
 * Maps draft create, list, read, source update, partial patch and delete requests onto
 * MaxFrameDraftService, except that delete goes to MaxFrameDraftLifecycleService. Each response
 * entity is converted through toSummary. Detail responses also load the source text through
 * service.readSource, so list responses never carry source. Create answers 201 with the detail,
 * get and update answer with a freshly read detail, and patch and delete answer 204 with no body.
 */
package com.mivelor.server.maxframe.api;

import com.mivelor.server.maxframe.api.dto.CreateMaxFrameDraftRequest;
import com.mivelor.server.maxframe.api.dto.MaxFrameDraftDetail;
import com.mivelor.server.maxframe.api.dto.MaxFrameDraftSummary;
import com.mivelor.server.maxframe.api.dto.PatchMaxFrameDraftRequest;
import com.mivelor.server.maxframe.api.dto.UpdateMaxFrameDraftRequest;
import com.mivelor.server.maxframe.service.MaxFrameDraftLifecycleService;
import com.mivelor.server.maxframe.service.MaxFrameDraftService;
import com.mivelor.server.maxframe.storage.MaxFrameDraftEntity;

import jakarta.validation.Valid;

import java.util.List;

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
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/** MaxFrame 草稿 HTTP 接口。 */
@RestController
@RequestMapping("/api/maxframe/drafts")
public class MaxFrameDraftController {

    private final MaxFrameDraftService service;
    private final MaxFrameDraftLifecycleService lifecycleService;

    public MaxFrameDraftController(MaxFrameDraftService service, MaxFrameDraftLifecycleService lifecycleService) {
        this.service = service;
        this.lifecycleService = lifecycleService;
    }

    @PostMapping
    public ResponseEntity<MaxFrameDraftDetail> create(@Valid @RequestBody CreateMaxFrameDraftRequest req) {
        // HTTP 记录 DTO 与服务层输入保持同形。
        MaxFrameDraftEntity e = service.create(new MaxFrameDraftService.CreateInput(
                req.connectionId(), req.projectName(), req.schemaName(), req.name(), req.description(),
                req.contextTableName(), req.contextTableProject(), req.contextTableSchema(),
                req.outputTableName(), req.outputTableProject(), req.outputTableSchema()));
        // The detail is built from the entity that create returned, without a second lookup.
        return ResponseEntity.status(HttpStatus.CREATED).body(toDetail(e));
    }

    @GetMapping
    public List<MaxFrameDraftSummary> list(@RequestParam("connectionId") String connectionId,
                                           @RequestParam("project") String project) {
        // Both query parameters are required, so Spring rejects a request that lacks either one
        // before this method runs.
        return service.list(connectionId, project).stream().map(this::toSummary).toList();
    }

    @GetMapping("/{id}")
    public MaxFrameDraftDetail get(@PathVariable String id) {
        return toDetail(service.get(id));
    }

    @PutMapping("/{id}")
    public MaxFrameDraftDetail update(@PathVariable String id, @RequestBody UpdateMaxFrameDraftRequest req) {
        // 未携带 source 时保持草稿不变。
        if (req.source() != null) service.updateSource(id, req.source());
        // The draft is always re-read, so the response shows the stored state; without a source
        // this is a plain get.
        return toDetail(service.get(id));
    }

    @PatchMapping("/{id}")
    public ResponseEntity<Void> patch(@PathVariable String id, @RequestBody PatchMaxFrameDraftRequest req) {
        // Also positional. The clear flags travel alongside the table names, and the service
        // decides how a clear flag combines with the names.
        service.patch(id, new MaxFrameDraftService.PatchInput(
                req.clearContextTable(), req.contextTableName(),
                req.contextTableProject(), req.contextTableSchema(),
                req.clearOutputTable(), req.outputTableName(),
                req.outputTableProject(), req.outputTableSchema(),
                req.engineOrderJson(), req.sqlSettingsJson(), req.sessionSettingsJson(),
                req.requirementsJson(), req.image(), req.quotaName(), req.envVarsJson()));
        return ResponseEntity.noContent().build();
    }

    @DeleteMapping("/{id}")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void delete(@PathVariable String id) {
        // Deletion goes through the lifecycle service, not the draft service used by every other
        // handler.
        lifecycleService.delete(id);
    }

    private MaxFrameDraftDetail toDetail(MaxFrameDraftEntity e) {
        // Each detail costs one source read. The source path appears both inside the summary and
        // as its own field.
        return new MaxFrameDraftDetail(toSummary(e), service.readSource(e), e.sourcePath());
    }

    private MaxFrameDraftSummary toSummary(MaxFrameDraftEntity e) {
        return new MaxFrameDraftSummary(e.id(), e.connectionId(), e.projectName(), e.schemaName(),
                e.name(), e.description(), e.sourcePath(), e.contextTableName(), e.contextTableProject(), e.contextTableSchema(),
                e.outputTableName(),
                e.outputTableProject(), e.outputTableSchema(),
                e.engineOrderJson(), e.sqlSettingsJson(), e.sessionSettingsJson(), e.requirementsJson(),
                e.image(), e.quotaName(), e.envVarsJson(),
                e.createdAt(), e.updatedAt());
    }
}

/*
 * Exposes MixCompute over REST under /api/v1/mixcompute, and each handler passes its input
 * straight to MixComputeService. Only two handlers shape the HTTP response themselves: getTask
 * turns a null task into 404, and deleteTask answers 204 with no body. Every other handler returns
 * whatever the service gives, serialized as JSON, and lets any exception propagate.
 */
package com.mivelor.server.mixcompute.api;

import com.mivelor.server.mixcompute.dto.CreateMixComputeTaskRequest;
import com.mivelor.server.mixcompute.dto.MixComputeTaskDto;
import com.mivelor.server.mixcompute.dto.OperatorDto;
import com.mivelor.server.mixcompute.dto.OperatorLibraryUploadResult;
import com.mivelor.server.mixcompute.dto.PreviewSqlResponse;
import com.mivelor.server.mixcompute.dto.PublishResult;
import com.mivelor.server.mixcompute.dto.TableContextDto;
import com.mivelor.server.mixcompute.dto.UpdateMixComputeTaskRequest;
import com.mivelor.server.mixcompute.service.MixComputeService;

import java.util.List;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/** MixCompute pipelines: tasks, operator library, table context, SQL preview and publish. */
@RestController
@RequestMapping("/api/v1/mixcompute")
public class MixComputeController {

    private final MixComputeService service;

    public MixComputeController(MixComputeService service) {
        this.service = service;
    }

    @GetMapping("/tasks")
    public List<MixComputeTaskDto> listTasks() {
        return service.listTasks();
    }

    @GetMapping("/tasks/{id}")
    public ResponseEntity<MixComputeTaskDto> getTask(@PathVariable("id") String id) {
        MixComputeTaskDto task = service.getTask(id);
        return task == null ? ResponseEntity.notFound().build() : ResponseEntity.ok(task);
    }

    @PostMapping("/tasks")
    public MixComputeTaskDto createTask(@RequestBody CreateMixComputeTaskRequest request) {
        return service.createTask(request);
    }

    @PutMapping("/tasks/{id}")
    public MixComputeTaskDto updateTask(@PathVariable("id") String id, @RequestBody UpdateMixComputeTaskRequest request) {
        // Missing tasks are not mapped to 404 here; the result depends entirely on the service.
        return service.updateTask(id, request);
    }

    @DeleteMapping("/tasks/{id}")
    public ResponseEntity<Void> deleteTask(@PathVariable("id") String id) {
        // Answers 204 whenever the service returns without throwing, including for ids that may
        // not exist.
        service.deleteTask(id);
        return ResponseEntity.noContent().build();
    }

    @GetMapping("/tasks/{id}/preview-sql")
    public PreviewSqlResponse previewSql(@PathVariable("id") String id) {
        return service.previewSql(id);
    }

    @PostMapping("/tasks/{id}/publish")
    public PublishResult publish(@PathVariable("id") String id) {
        return service.publish(id);
    }

    @GetMapping("/operators")
    public List<OperatorDto> operators() {
        return service.getOperators();
    }

    @PostMapping("/operators/custom")
    public OperatorLibraryUploadResult uploadOperators(@RequestBody String json) {
        return service.uploadCustomOperatorLibrary(json);
    }

    @GetMapping("/table-context")
    public TableContextDto tableContext(@RequestParam("connectionId") String connectionId,
                                        @RequestParam("project") String project,
                                        @RequestParam("tableName") String tableName,
                                        @RequestParam(value = "schemaName", required = false) String schemaName) {
        return service.getTableContext(connectionId, project, tableName, schemaName);
    }
}

/*
 * REST endpoints under /api/v1/secrets that turn JSON request records into SecretService calls and
 * wrap each result in ApiResponse. The class holds no state of its own beyond the service, so each
 * endpoint is a single delegation. Create answers 201. Update converts the kind text only when one
 * is sent. Delete and grant answer ok with no payload.
 */
package com.mivelor.server.secrets.api;

import com.mivelor.server.dto.ApiResponse;
import com.mivelor.server.secrets.SecretKind;
import com.mivelor.server.secrets.SecretService;

import java.util.List;
import java.util.Map;

import org.springframework.http.HttpStatus;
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

/**
 * Secrets CRUD + the Secrets panel's reveal/grant actions.
 */
@RestController
@RequestMapping("/api/v1/secrets")
public class SecretController {

    /**
     * Every endpoint delegates here; the controller itself keeps no state.
     */
    private final SecretService service;

    public SecretController(SecretService service) {
        this.service = service;
    }

    /**
     * Request bodies are bound from JSON into these records; create and update carry the same
     * fields.
     */
    public record CreateSecretRequest(String name, String kind, String value, String draftId) {}
    public record UpdateSecretRequest(String name, String kind, String value, String draftId) {}
    /**
     * granted is a primitive boolean, so a body that omits it binds as false rather than null.
     */
    public record GrantRequest(String draftId, boolean granted) {}

    /**
     * draftId is optional; when the query parameter is absent, null is passed on to the service.
     */
    @GetMapping
    public ApiResponse<List<SecretService.SecretView>> list(
            @RequestParam(required = false) String draftId) {
        return ApiResponse.ok(service.list(draftId));
    }

    @PostMapping
    public ResponseEntity<ApiResponse<SecretService.SecretView>> create(
            @RequestBody CreateSecretRequest req) {
        // Unlike update, the kind text goes to SecretKind.parse even when it is null, so create
        // always parses a kind.
        SecretService.SecretView view = service.create(
                req.name(), SecretKind.parse(req.kind()), req.value(), req.draftId());
        // Explicit status because a plain return would answer 200; create is the only endpoint
        // that sets its own status.
        return ResponseEntity.status(HttpStatus.CREATED).body(ApiResponse.ok(view));
    }

    @PutMapping("/{id}")
    public ApiResponse<SecretService.SecretView> update(
            @PathVariable String id, @RequestBody UpdateSecretRequest req) {
        // A missing kind is passed on as null instead of being parsed, so an update request may
        // leave it out.
        SecretKind kind = req.kind() == null ? null : SecretKind.parse(req.kind());
        return ApiResponse.ok(service.update(id, req.name(), kind, req.value(), req.draftId()));
    }

    @DeleteMapping("/{id}")
    public ApiResponse<Void> delete(@PathVariable String id) {
        service.delete(id);
        // The body is ApiResponse.ok with a null payload.
        return ApiResponse.ok(null);
    }

    /** Panel-initiated reveal of a secret's value. */
    @PostMapping("/{id}/reveal")
    public ApiResponse<Map<String, String>> reveal(@PathVariable String id) {
        // The revealed value is wrapped in a one-entry map under the key "value".
        return ApiResponse.ok(Map.of("value", service.reveal(id)));
    }

    @PostMapping("/{id}/grant")
    public ApiResponse<Void> grant(@PathVariable String id, @RequestBody GrantRequest req) {
        service.setGrant(id, req.draftId(), req.granted());
        return ApiResponse.ok(null);
    }
}

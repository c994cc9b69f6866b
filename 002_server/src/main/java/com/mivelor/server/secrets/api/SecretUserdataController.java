package com.mivelor.server.secrets.api;

import com.mivelor.server.secrets.SecretService;

import java.util.List;
import java.util.Map;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Machine-facing token-based secret resolution endpoints.
 *
 * <p><b>Fail-closed response shape:</b> a failure returns {@code ok:false} with a
 * {@code code}, never an empty/garbage body, so a caller can tell "denied"
 * apart from "empty value".
 */
@RestController
@RequestMapping("/api/v1/secrets/userdata")
public class SecretUserdataController {

    private final SecretService service;

    public SecretUserdataController(SecretService service) {
        this.service = service;
    }

    public record UserdataRequest(String token, String name) {}

    /** Resolves one secret by name for the token's draft. */
    @PostMapping("/get")
    public Map<String, Object> get(@RequestBody UserdataRequest req) {
        SecretService.Resolution r = service.resolveByToken(req.token(), req.name());
        if (r.isOk()) {
            // A null value is sent as an empty string, because Map.of rejects null; ok:true still
            // marks it as a real value and not a denial.
            return Map.of("ok", true, "value", r.value() == null ? "" : r.value());
        }
        // The failure enum name is the wire code, so renaming a constant changes what callers
        // receive.
        return Map.of("ok", false, "code", r.failure().name());
    }

    /**
     * Lists the secret names granted to the token's draft. An unknown token
     * is answered with {@code BAD_TOKEN}.
     */
    @PostMapping("/list")
    public Map<String, Object> list(@RequestBody UserdataRequest req) {
        // A token that maps to no draft gives null here, and that is the only case reported as
        // BAD_TOKEN.
        String draftId = service.draftForToken(req.token());
        if (draftId == null) {
            return Map.of("ok", false, "code", "BAD_TOKEN");
        }
        // Only the names granted to this token's draft are listed; values are fetched one at a
        // time through get.
        List<Map<String, String>> names = service.grantedNames(draftId);
        return Map.of("ok", true, "names", names);
    }
}

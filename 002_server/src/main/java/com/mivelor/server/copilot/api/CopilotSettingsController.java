/*
 * Exposes reading and updating of per-conversation copilot settings, keyed by conversation id plus
 * a required profile query parameter, by delegating to CopilotSettingsService. An update whose
 * patch sets a permission mode also notifies CopilotPermissionAsker for that conversation. An
 * IllegalArgumentException from either endpoint becomes a 400 response carrying the error message.
 */
package com.mivelor.server.copilot.api;

import com.mivelor.server.copilot.CopilotPermissionAsker;
import com.mivelor.server.copilot.CopilotSettingsService;

import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/copilot/settings")
public class CopilotSettingsController {

    private final CopilotSettingsService settings;
    private final CopilotPermissionAsker permissions;

    public CopilotSettingsController(CopilotSettingsService settings, CopilotPermissionAsker permissions) {
        this.settings = settings;
        this.permissions = permissions;
    }

    @GetMapping("/{conversationId}")
    public CopilotSettingsService.Settings get(@PathVariable String conversationId, @RequestParam String profile) {
        return settings.get(conversationId, profile);
    }

    @PutMapping("/{conversationId}")
    public CopilotSettingsService.Settings update(@PathVariable String conversationId,
                                                  @RequestParam String profile,
                                                  @RequestBody CopilotSettingsService.Patch patch) {
        // The update runs first, so if it throws, modeChanged is never called and the handler
        // below answers 400.
        CopilotSettingsService.Settings updated = settings.update(conversationId, profile, patch);
        // Any non-null permissionMode in the patch triggers the notice, even one equal to the
        // stored mode; a patch touching only other fields skips it.
        if (patch.permissionMode() != null) {
            permissions.modeChanged(conversationId);
        }
        return updated;
    }

    /**
     * Applies only to this controller's handlers; other exception types are not caught here.
     */
    @ExceptionHandler(IllegalArgumentException.class)
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    public Map<String, String> invalid(IllegalArgumentException error) {
        return Map.of("message", error.getMessage());
    }
}

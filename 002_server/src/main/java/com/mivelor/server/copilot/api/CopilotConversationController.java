/*
 * Serves REST endpoints under /api/copilot/conversations. They list conversation summaries for a
 * draft or context id, return one conversation's stored messages, and delete a conversation, each
 * by delegating to CopilotConversationRepository.
 */
package com.mivelor.server.copilot.api;

import com.mivelor.server.udf.storage.CopilotConversationRepository;

import java.util.List;
import java.util.Map;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/copilot/conversations")
public class CopilotConversationController {

    private final CopilotConversationRepository repo;

    public CopilotConversationController(CopilotConversationRepository repo) {
        this.repo = repo;
    }

    @GetMapping
    public List<CopilotConversationRepository.ConversationSummary> list(
            @RequestParam(required = false) String draftId,
            @RequestParam(required = false) String contextId,
            @RequestParam(defaultValue = "20") int limit) {
        // draftId wins whenever it is present, even if blank. For example, draftId="" with
        // contextId="c1" gives id "", which returns an empty list without consulting contextId.
        String id = draftId != null ? draftId : contextId;
        if (id == null || id.isBlank()) {
            return List.of();
        }
        // limit arrives unchecked, defaulting to 20, and goes straight to the repository.
        return repo.listByDraftOrContext(id, limit);
    }

    @GetMapping("/{convId}")
    public Map<String, Object> get(@PathVariable String convId) {
        var messages = repo.getMessages(convId);
        // Each stored message becomes a map of kind, contentJson and ts in repository order; a
        // conversation with no messages yields an empty messages list.
        return Map.of(
                "convId", convId,
                "messages", messages.stream().map(m -> Map.of(
                        "kind", m.kind(),
                        "contentJson", m.contentJson(),
                        "ts", m.ts())).toList());
    }

    @DeleteMapping("/{convId}")
    public Map<String, String> delete(@PathVariable String convId) {
        repo.deleteConversation(convId);
        return Map.of("status", "ok");
    }
}

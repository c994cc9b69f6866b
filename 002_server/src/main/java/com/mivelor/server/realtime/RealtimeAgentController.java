/*
 * Serves the realtime agent configuration and turn history over HTTP, backed by the config
 * repository and the turn store. Reading returns the latest stored config, or defaults when
 * nothing is saved, flattened into a map whose keys are the same names the update accepts. An
 * update is partial: it loads the current config or defaults, changes only the keys present in the
 * body, and saves the whole merged object back. The turn listing limits its size by both the
 * request and the configured history limit.
 */
package com.mivelor.server.realtime;

import com.mivelor.server.dto.ApiResponse;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * REST endpoints for the Realtime Agent module:
 *  - GET  /api/v1/realtime-agent/config       → load current config (defaults if none saved)
 *  - PUT  /api/v1/realtime-agent/config       → update config (body: partial fields)
 *  - GET  /api/v1/realtime-agent/turns        → list recent turn store rows
 *
 * WebSocket relay endpoint is wired separately via {@link RealtimeWebSocketConfig}.
 */
@RestController
@RequestMapping("/api/v1/realtime-agent")
public class RealtimeAgentController {

    private final RealtimeAgentConfigRepository configRepo;
    private final RealtimeTurnStore turnStore;

    public RealtimeAgentController(RealtimeAgentConfigRepository configRepo, RealtimeTurnStore turnStore) {
        this.configRepo = configRepo;
        this.turnStore = turnStore;
    }

    @GetMapping("/config")
    public ResponseEntity<ApiResponse<Map<String, Object>>> getConfig() {
        return ResponseEntity.ok(ApiResponse.ok(toDto(configRepo.findLatest())));
    }

    @PutMapping("/config")
    public ResponseEntity<ApiResponse<Map<String, Object>>> saveConfig(@RequestBody Map<String, Object> body) {
        // Clamp numeric fields to valid ranges
        if (body.get("historyLimit") instanceof Number historyNum && historyNum.intValue() < 1) {
            // Clamping runs before merging and only when the value arrives as a JSON number. Note
            // that a historyLimit of 0 or below becomes 500, not 1.
            body.put("historyLimit", 500);
        }
        if (body.get("dailyTokenCapK") instanceof Number capNum && capNum.intValue() < 0) {
            // A negative cap or idle time is raised to 0; values that are not numbers are left to
            // intOf below.
            body.put("dailyTokenCapK", 0);
        }
        if (body.get("idleSleepSec") instanceof Number idleNum && idleNum.intValue() < 0) {
            body.put("idleSleepSec", 0);
        }
        RealtimeAgentConfig c = configRepo.findLatest();
        if (c == null) {
            c = RealtimeAgentConfig.defaults();
        }
        if (body.containsKey("enabled")) {
            // Boolean fields become true only for a JSON true. A false, a null or the string
            // "true" all store false.
            c.setEnabled(Boolean.TRUE.equals(body.get("enabled")));
        }
        if (body.containsKey("model")) {
            // str keeps the current value when the input is null or empty, so an empty string
            // cannot clear a text field.
            c.setModel(str(body.get("model"), c.getModel()));
        }
        if (body.containsKey("voice")) {
            c.setVoice(str(body.get("voice"), c.getVoice()));
        }
        if (body.containsKey("vadMode")) {
            c.setVadMode(str(body.get("vadMode"), c.getVadMode()));
        }
        if (body.containsKey("silenceDurationMs")) {
            c.setSilenceDurationMs(intOf(body.get("silenceDurationMs"), c.getSilenceDurationMs()));
        }
        if (body.containsKey("interruptEnabled")) {
            c.setInterruptEnabled(Boolean.TRUE.equals(body.get("interruptEnabled")));
        }
        // Caption mode takes precedence; transcriptEnabled alone maps onto
        // the caption mode as on ("cinematic") or "off".
        if (body.containsKey("captionMode")) {
            String v = str(body.get("captionMode"), c.getCaptionMode());
            // An unknown caption mode is ignored entirely, leaving both captionMode and
            // transcriptEnabled unchanged. Any valid mode other than off turns transcripts on.
            if (RealtimeAgentConfig.CAPTION_MODES.contains(v)) {
                c.setCaptionMode(v);
                c.setTranscriptEnabled(!"off".equals(v));
            }
        } else if (body.containsKey("transcriptEnabled")) {
            // Reached only when captionMode is absent, so a transcriptEnabled sent together with
            // captionMode has no effect.
            boolean enabled = Boolean.TRUE.equals(body.get("transcriptEnabled"));
            c.setTranscriptEnabled(enabled);
            c.setCaptionMode(enabled ? "cinematic" : "off");
        }
        if (body.containsKey("outputMode")) {
            c.setOutputMode(str(body.get("outputMode"), c.getOutputMode()));
        }
        if (body.containsKey("language")) {
            c.setLanguage(str(body.get("language"), c.getLanguage()));
        }
        if (body.containsKey("glEffects")) {
            c.setGlEffects(Boolean.TRUE.equals(body.get("glEffects")));
        }
        if (body.containsKey("orbStyle")) {
            String v = str(body.get("orbStyle"), c.getOrbStyle());
            // Any orb style outside these four names is dropped without an error.
            if (Set.of("crystal", "nebula", "wave", "nucleus").contains(v)) c.setOrbStyle(v);
        }
        if (body.containsKey("customInstructions")) {
            Object v = body.get("customInstructions");
            // Unlike the str fields, a null here clears the instructions and an empty string is
            // stored as empty.
            c.setCustomInstructions(v == null ? null : String.valueOf(v));
        }
        if (body.containsKey("proactiveBroadcast")) {
            c.setProactiveBroadcast(Boolean.TRUE.equals(body.get("proactiveBroadcast")));
        }
        if (body.containsKey("enableSearch")) {
            c.setEnableSearch(Boolean.TRUE.equals(body.get("enableSearch")));
        }
        if (body.containsKey("idleSleepSec")) {
            c.setIdleSleepSec(intOf(body.get("idleSleepSec"), c.getIdleSleepSec()));
        }
        if (body.containsKey("dailyTokenCapK")) {
            c.setDailyTokenCapK(intOf(body.get("dailyTokenCapK"), c.getDailyTokenCapK()));
        }
        if (body.containsKey("historyLimit")) {
            c.setHistoryLimit(intOf(body.get("historyLimit"), c.getHistoryLimit()));
        }
        // The repository re-reads the saved row, so the response shows what was actually
        // persisted.
        return ResponseEntity.ok(ApiResponse.ok(toDto(configRepo.save(c))));
    }

    @GetMapping("/turns")
    public ResponseEntity<ApiResponse<Map<String, Object>>> turns(@RequestParam(value = "limit", required = false, defaultValue = "200") int limit) {
        // Bound the response by the configured history limit too
        RealtimeAgentConfig cfg = configRepo.findLatest();
        // With no config saved, the cap is 500. For example, limit=200 with historyLimit 100 lists
        // 100 turns, and listRecent itself never returns more than 500.
        int cap = cfg == null ? 500 : cfg.getHistoryLimit();
        var turns = turnStore.listRecent(Math.min(limit, cap));
        Map<String, Object> dto = new LinkedHashMap<>();
        dto.put("turns", turns);
        // total counts every stored turn, not just the ones returned.
        dto.put("total", turnStore.count());
        dto.put("historyLimit", cap);
        return ResponseEntity.ok(ApiResponse.ok(dto));
    }

    private static java.util.Map<String, Object> toDto(RealtimeAgentConfig c) {
        if (c == null) c = RealtimeAgentConfig.defaults();
        // The id and the daily token counters are not part of this map.
        java.util.Map<String, Object> m = new java.util.LinkedHashMap<>();
        m.put("enabled", c.isEnabled());
        m.put("model", c.getModel());
        m.put("voice", c.getVoice());
        m.put("vadMode", c.getVadMode());
        m.put("silenceDurationMs", c.getSilenceDurationMs());
        m.put("interruptEnabled", c.isInterruptEnabled());
        m.put("transcriptEnabled", c.isTranscriptEnabled());
        m.put("captionMode", c.getCaptionMode());
        m.put("outputMode", c.getOutputMode());
        m.put("customInstructions", c.getCustomInstructions() == null ? null : c.getCustomInstructions());
        m.put("language", c.getLanguage());
        m.put("glEffects", c.isGlEffects());
        m.put("orbStyle", c.getOrbStyle());
        m.put("proactiveBroadcast", c.isProactiveBroadcast());
        m.put("enableSearch", c.isEnableSearch());
        m.put("idleSleepSec", c.getIdleSleepSec());
        m.put("dailyTokenCapK", c.getDailyTokenCapK());
        m.put("historyLimit", c.getHistoryLimit());
        return m;
    }

    /**
     * Converts any value with String.valueOf, so a number becomes its text; null and empty input
     * return the fallback.
     */
    private static String str(Object v, String fallback) {
        if (v == null) {
            return fallback;
        }
        String s = String.valueOf(v);
        return s.isEmpty() ? fallback : s;
    }

    private static int intOf(Object v, int fallback) {
        // Numbers are truncated by intValue, so 2.9 becomes 2. Other values are parsed as text, so
        // "12" gives 12, while null or "abc" fails to parse and returns the fallback.
        if (v instanceof Number n) {
            return n.intValue();
        }
        try { return Integer.parseInt(String.valueOf(v)); }
        catch (Exception e) { return fallback; }
    }
}

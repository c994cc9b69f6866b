/*
 * Polls every knowledge base once a minute and starts an incremental build for each base whose
 * schedule interval has elapsed since lastRefreshAt. Bases that are off, paused, or in a BUILDING,
 * CREATING or DELETING status are skipped.
 */
package com.mivelor.server.knowledge;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/** 按知识库 schedule 自动触发 refresh。每 60s 扫一次，到点且不在构建中才起跑。 */
@Component
public class KnowledgeBaseScheduler {

    private static final Logger log = LoggerFactory.getLogger(KnowledgeBaseScheduler.class);
    private static final long DAY_MS = 24L * 60 * 60 * 1000;
    private final KnowledgeBaseService service;

    public KnowledgeBaseScheduler(KnowledgeBaseService service) {
        this.service = service;
    }

    /**
     * fixedDelay counts from the end of the previous tick, and the first tick comes two minutes
     * after startup.
     */
    @Scheduled(fixedDelay = 60_000, initialDelay = 120_000)
    public void tick() {
        for (Map<String, Object> kb : service.listBases()) {
            try {
                String schedule = String.valueOf(kb.getOrDefault("schedule", "off"));
                if ("off".equals(schedule) || "paused".equals(schedule)) continue;
                String status = String.valueOf(kb.get("status"));
                if ("BUILDING".equals(status) || "CREATING".equals(status) || "DELETING".equals(status)) continue;
                long interval = switch (schedule) {
                    case "daily" -> DAY_MS;
                    case "weekly" -> 7 * DAY_MS;
                    case "monthly" -> 30 * DAY_MS;
                    // An unrecognised schedule maps to Long.MAX_VALUE, so the elapsed check below
                    // never passes and that base is never started.
                    default -> Long.MAX_VALUE;
                };
                // A base never refreshed counts from 0 and starts on its first eligible tick. A
                // daily base last refreshed 25 hours ago also starts, since 25h is at least 24h.
                long last = kb.get("lastRefreshAt") instanceof Number n ? n.longValue() : 0;
                if (System.currentTimeMillis() - last < interval) continue;
                log.info("[KB] 定时增量刷新: {} ({})", kb.get("name"), schedule);
                service.startBuild((String) kb.get("kbId"), false);
            } catch (Exception e) {
                log.warn("[KB] 定时刷新检查失败: {}", e.getMessage());
            }
        }
    }
}

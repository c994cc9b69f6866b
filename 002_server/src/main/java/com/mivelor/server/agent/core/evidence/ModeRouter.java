/*
 * Holds ModeHandler instances keyed by the name each returns from mode(), so that a mode name can
 * be resolved to its handler and all modes can be described in one text block. The handlers are
 * registered once, in the constructor, in list order. The map is not changed after that.
 */
package com.mivelor.server.agent.core.evidence;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 分析模式路由器。
 *
 * <p>按构造时传入的 {@link ModeHandler} 列表，以 mode 名注册处理器（保持注册顺序）。
 */
public class ModeRouter {

    private static final Logger log = LoggerFactory.getLogger(ModeRouter.class);

    /**
     * Insertion order is kept. If two handlers report the same mode, the later one replaces the
     * earlier one but keeps the position of the first.
     */
    private final Map<String, ModeHandler> handlers = new LinkedHashMap<>();

    public ModeRouter(List<ModeHandler> handlerList) {
        for (ModeHandler h : handlerList) {
            handlers.put(h.mode(), h);
            log.info("[ModeRouter] Registered mode: {}", h.mode());
        }
    }

    /**
     * 按 mode 名查找处理器。
     *
     * @return 处理器实例，未找到返回 null
     */
    public ModeHandler resolve(String mode) {
        // An unknown mode returns null, so callers must handle that case.
        return handlers.get(mode);
    }

    /**
     * 获取所有已注册的 mode 名（有序）。
     */
    public List<String> registeredModes() {
        // Returns an unmodifiable snapshot, so callers cannot change the registry through it.
        return List.copyOf(handlers.keySet());
    }

    /**
     * 获取已注册处理器数量。
     */
    public int size() {
        return handlers.size();
    }

    /**
     * 生成所有已注册模式的文本描述。
     *
     * <p>格式：{@code mode — description | required: fields | when: hints}
     */
    public String buildDescription() {
        // Produces one line per handler under a header, for example "Deterministic analysis.
        // Modes:\n  trend — ... | required: metric,ds".
        return handlers.values().stream()
                .map(h -> {
                    ModeSpec s = h.spec();
                    String line = String.format("%s — %s | required: %s",
                            s.mode(), s.description(), String.join(",", s.requiredFields()));
                    if (s.whenToUse() != null && !s.whenToUse().isBlank()) {
                        line += " | when: " + s.whenToUse();
                    }
                    return line;
                })
                .collect(Collectors.joining("\n  ", "Deterministic analysis. Modes:\n  ", ""));
    }
}

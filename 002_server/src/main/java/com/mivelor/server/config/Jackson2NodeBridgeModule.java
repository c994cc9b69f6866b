/*
 * Registers a Jackson 3 module whose serializer embeds any Jackson 2 JsonNode met during Jackson 3
 * serialization as raw JSON text. It also logs one warning per distinct project class found on the
 * call stack. That makes the remaining Jackson 2 outputs visible without changing what they
 * return.
 */
package com.mivelor.server.config;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import tools.jackson.core.JsonGenerator;
import tools.jackson.databind.JacksonModule;
import tools.jackson.databind.SerializationContext;
import tools.jackson.databind.ValueSerializer;
import tools.jackson.databind.module.SimpleModule;

/**
 * Jackson 2 ⇄ Jackson 3 共存的过渡桥。
 *
 * <p>注册一个 Jackson 2 {@link JsonNode} 专用序列化器：用 Jackson 3 写出的内容里若含 Jackson 2 节点，
 * 通过 {@code gen.writeRawValue(node.toString())} 把它按 JSON 文本原样嵌入。</p>
 */
@Configuration
public class Jackson2NodeBridgeModule {

    private static final Logger log = LoggerFactory.getLogger(Jackson2NodeBridgeModule.class);

    @Bean
    JacksonModule jackson2NodeBridge() {
        SimpleModule m = new SimpleModule("jackson2-node-bridge");
        m.addSerializer(JsonNode.class, new Jackson2NodeSerializer());
        return m;
    }

    /**
     * 将 Jackson 2 {@link JsonNode} 以 JSON 文本嵌入 Jackson 3 流。
     *
     * <p>命中即 WARN 日志一行（按调用方类名去重），方便清点残留的 Jackson 2 出口。</p>
     */
    static final class Jackson2NodeSerializer extends ValueSerializer<JsonNode> {

        /**
         * Static, so the dedupe spans every serializer instance; it is a concurrent set because
         * serialization can run on many threads, and it grows by one entry per distinct site.
         */
        private static final Set<String> WARNED = ConcurrentHashMap.newKeySet();

        Jackson2NodeSerializer() {
        }

        @Override
        public void serialize(JsonNode value, JsonGenerator gen, SerializationContext ctx) {
            warnOnce();
            // writeRawValue inserts the text unchecked, so the output is only valid JSON if the
            // node's toString produces JSON.
            gen.writeRawValue(value.toString());
        }

        private void warnOnce() {
            // The stack is walked on every serialization, even for sites already warned about.
            String key = leakSite();
            if (WARNED.add(key)) {
                log.warn("[Jackson2Bridge] API 出口仍在返回 Jackson 2 的 JsonNode，已按原样透传；"
                        + "建议在 DTO 边界转成标准 List/Map。出口：{}", key);
            }
        }

        /** 调用栈中第一个本项目（非本桥）类的类名；找不到时为 "unknown"。 */
        private static String leakSite() {
            // The prefix filter also excludes the nested serializer class; the first remaining
            // frame is the nearest project caller, and "unknown" means only framework frames were
            // found.
            return StackWalker.getInstance().walk(frames -> frames
                    .map(StackWalker.StackFrame::getClassName)
                    .filter(c -> c.startsWith("com.mivelor.server")
                            && !c.startsWith("com.mivelor.server.config.Jackson2NodeBridge"))
                    .findFirst()
                    .orElse("unknown"));
        }
    }

}

/*
 * Enhances draft knowledge documents with an LLM. enhance and streamEnhance deep-copy the input
 * and walk a fixed scope order, table scopes before pack and playbooks. For each requested scope
 * they build a prompt, call the model through PromptManager and merge the parsed JSON back into
 * the copy by item id. Table scopes are split into batches when a rough token estimate or the item
 * count exceeds a per-scope limit. A scope whose calls return nothing, fail to parse or match no
 * ids is reported as a fallback and keeps its draft content, and a cancellation flag shared by
 * EnhancementContext copies can stop the streaming run.
 */
package com.mivelor.server.knowledge.build.rule;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.agent.core.PromptManager;
import com.mivelor.server.agent.llm.LLMClient;
import com.mivelor.server.knowledge.SemanticKnowledgeService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * LLM Enhancement Orchestrator
 * 使用 LLM 增强草稿文档
 * 包含 Token 预算控制和超限降级机制
 */
@Component
public class LlmEnhancementOrchestrator {

    private static final Logger log = LoggerFactory.getLogger(LlmEnhancementOrchestrator.class);
    /**
     * One shared ObjectMapper does every parse, serialization, token estimate and deep copy below.
     * It is never reconfigured after construction, and Jackson allows a configured mapper to be
     * shared across threads.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    // 最大 Token 预算（留一些余量给 system prompt）
    private static final int MAX_PROMPT_TOKENS = 8000;
    
    // 默认单批项目数
    private static final int MAX_ITEMS_PER_BATCH = 20;
    
    // 简化估算：中文按 2 tokens/char，其他按 0.5 tokens/char
    private static final int AVG_TOKENS_PER_CHAR = 2;
    
    // 字段值最大长度（超过此长度进行截断）
    private static final int MAX_FIELD_VALUE_LENGTH = 200;
    
    // 空响应重试次数
    private static final int MAX_EMPTY_RESPONSE_RETRIES = 1;
    /** 增强 LLM 请求温度（提取/补全任务用 0.1，客观输出） */
    private static final double ENHANCEMENT_TEMPERATURE = 0.1;
    
    /**
     * Every model call goes through promptManager.generateEnhancementOrThrow inside
     * requestEnhancement; callLlm, callLlmWithRetry and the two-phase helpers all reach the model
     * only through that method.
     */
    private final PromptManager promptManager;
    private final SemanticKnowledgeService knowledgeService;

    // Scope 别名 → 规范名映射，统一 verifiedqueries/verifiedQueries 等格式差异
    static final Map<String, String> SCOPE_CANONICAL_MAP = Map.ofEntries(
            Map.entry("terms", "terms"),
            Map.entry("entities", "entities"),
            Map.entry("metrics", "metrics"),
            Map.entry("joins", "joins"),
            Map.entry("verifiedqueries", "verifiedQueries"),
            Map.entry("pack", "pack"),
            Map.entry("playbooks", "playbooks")
    );

    /** 标准化单个 scope 字符串：小写化 + 去下划线 → 查表 → 无则原样返回 */
    static String canonicalScope(String raw) {
        // Lowercasing and dropping underscores turns verified_queries, VerifiedQueries and
        // verifiedqueries into the key verifiedqueries, which maps to verifiedQueries. A string
        // with no entry, such as Foo_Bar (key foobar), is returned in its raw spelling rather than
        // in normalized form. It therefore never matches the scope lists walked by enhance or
        // streamEnhance.
        if (raw == null) return null;
        String key = raw.toLowerCase(Locale.ROOT).replace("_", "");
        return SCOPE_CANONICAL_MAP.getOrDefault(key, raw);
    }

    /** 标准化 scope Set：遍历标准化所有 scope */
    static Set<String> canonicalizeScopeSet(Set<String> raw) {
        // A null set yields an empty immutable set, so every contains check in enhance and
        // streamEnhance fails and no scope runs. Null entries are dropped before mapping, and
        // aliases collapse: {verifiedQueries, verified_queries} becomes a one-element set.
        if (raw == null) return Set.of();
        return raw.stream()
                .filter(Objects::nonNull)
                .map(LlmEnhancementOrchestrator::canonicalScope)
                .collect(Collectors.toSet());
    }
    
    /**
     * 获取单批处理大小（按 scope 可配置）
     */
    private int getBatchSizeForScope(String scope) {
        // These sizes are upper bounds: calculateDynamicBatchSize can lower them, to no less than
        // 3, but never raises them. Scopes outside the list, pack included, get
        // MAX_ITEMS_PER_BATCH (20). A switch on a null String throws NullPointerException, so
        // scope must be non-null.
        return switch (scope) {
            case "metrics" -> 6;       // metrics 描述较长，减小批次
            case "entities" -> 15;     // entities 中等长度
            case "joins" -> 10;        // joins 中等长度
            case "verifiedQueries" -> 8; // SQL 较长，减小批次
            case "terms" -> 25;        // terms 较短，增加批次
            case "playbooks" -> 5;     // playbooks 内容较长（suggestedPrompts 等），使用小批次
            default -> MAX_ITEMS_PER_BATCH;
        };
    }
    
    /**
     * 根据实际内容长度动态计算最优批次大小
     * 
     * @param scope 增强范围
     * @param items 待处理的项目列表
     * @param baseBatchSize 基础批次大小
     * @return 动态计算的批次大小
     */
    private int calculateDynamicBatchSize(String scope, List<Map<String, Object>> items, int baseBatchSize) {
        // An empty list returns the base size unchanged, which also keeps the per-item average
        // below from dividing by a zero sample size.
        if (items.isEmpty()) {
            return baseBatchSize;
        }
        
        // 采样前几个项目估算平均 Token 消耗
        int sampleSize = Math.min(baseBatchSize, items.size());
        // The sample is a view of the leading items, at most baseBatchSize of them, so the
        // estimate reflects only the first items in the list. createSampleDoc places them under
        // the scope's list key next to a marker flag before they are measured.
        List<Map<String, Object>> sampleItems = items.subList(0, sampleSize);
        
        // 构造样本文档（只包含列表）
        Map<String, Object> sampleDoc = createSampleDoc(scope, sampleItems);
        // The estimate covers the whole sample map, JSON punctuation and the marker entry
        // included, so the per-item average comes out slightly above the items alone.
        int sampleTokens = estimateTokens(sampleDoc);
        
        // 计算单个项目的平均 Token 消耗
        int avgTokensPerItem = sampleTokens / sampleSize;
        
        // 计算安全的 Token 预算（留 1000 Token 作为 Prompt 开销）
        int safeBatchTokens = MAX_PROMPT_TOKENS - 1000;
        
        // 动态计算批次大小
        int dynamicBatchSize = safeBatchTokens / avgTokensPerItem;
        
        // 限制在合理范围内（最小 3，最大 baseBatchSize）
        dynamicBatchSize = Math.max(3, Math.min(dynamicBatchSize, baseBatchSize));
        
        // Worked example: sampleTokens 2100 over 6 sampled metrics gives avgTokensPerItem 350, and
        // 7000 / 350 = 20, cut by min(20, 6) to 6. With an average of 2500 tokens, 7000 / 2500 = 2
        // is raised to the floor of 3. A batch of three such items can then still exceed the
        // 7000-token budget.
        log.info("[LlmEnhancement] Dynamic batch size for scope={}, base={}, dynamic={}, avgTokensPerItem={}", 
                scope, baseBatchSize, dynamicBatchSize, avgTokensPerItem);
        
        return dynamicBatchSize;
    }
    
    /**
     * Scope 差异化 LLM 配置
     * 根据 Scope 复杂度调整 Max Tokens 和超时
     */
    LLMClient.RequestOptions enhancementRequestOptionsForScope(String scope) {
        // Only the max-token count and the timeout argument vary by scope; the temperature is
        // always ENHANCEMENT_TEMPERATURE. pack gets 4096 tokens with 240000, and the four simple
        // table scopes and any unknown scope get 6144 with 180000. verifiedQueries and playbooks
        // get 8192 with 300000, and requestEnhancement later layers a response format onto these
        // options.
        LLMClient.RequestOptions options;
        
        switch (scope) {
            case "pack" -> {
                // pack 增强使用更长 timeout
                options = LLMClient.RequestOptions.forEnhancement(4096, ENHANCEMENT_TEMPERATURE, 240000);
            }
            case "metrics", "entities", "terms", "joins" -> {
                // 简单 Scope，保持默认配置
                options = LLMClient.RequestOptions.forEnhancement(6144, ENHANCEMENT_TEMPERATURE, 180000);
            }
            case "verifiedQueries", "playbooks" -> {
                // verifiedQueries 可能生成很长的 SQL，提升 maxTokens
                options = LLMClient.RequestOptions.forEnhancement(8192, ENHANCEMENT_TEMPERATURE, 300000);
            }
            default -> {
                options = LLMClient.RequestOptions.forEnhancement(6144, ENHANCEMENT_TEMPERATURE, 180000);
            }
        }
        
        return options;
    }
    
    private Map<String, Object> createSampleDoc(String scope, List<Map<String, Object>> sampleItems) {
        // The _sampleEstimation entry lives only in this throwaway map. It is serialized by
        // estimateTokens and never sent to the model.
        Map<String, Object> sampleDoc = new LinkedHashMap<>();
        String listKey = getListKey(scope);
        sampleDoc.put(listKey, sampleItems);
        sampleDoc.put("_sampleEstimation", true);
        return sampleDoc;
    }

    public LlmEnhancementOrchestrator(PromptManager promptManager, SemanticKnowledgeService knowledgeService) {
        this.promptManager = promptManager;
        this.knowledgeService = knowledgeService;
    }

    /**
     * 批量增强结构化文档
     * 每个 scope 独立调用一次 LLM，避免混杂上下文
     * 支持 Token 预算控制和超限降级
     */
    public EnhancementResult enhance(EnhancementContext context, Map<String, Object> currentDocs) {
        // Non-streaming entry point, which differs from streamEnhance in three ways. Table scopes
        // go through enhanceTableScoped, so metrics never take the two-phase path. A scope with no
        // items counts as a fallback instead of skipped. Cancellation is observed only inside
        // batch loops and retried calls, never between scopes.
        String buildId = context.buildId();
        Set<String> enhanceScopeRaw = context.enhanceScope();
        // 标准化输入 scopes，统一 verifiedqueries/verifiedQueries 等格式差异
        Set<String> enhanceScope = canonicalizeScopeSet(enhanceScopeRaw);

        // When the caller supplied no allDocs, the context built next points allDocs at
        // currentDocs, the caller's input, not at the working copy. The schema segment that
        // requestEnhancement attaches to each call and the compact playbooks context in
        // buildEnhancementPrompt therefore describe the pre-enhancement documents.
        log.info("[LlmEnhancement] Starting enhancement for buildId={}, scopes={} (canonical={})", buildId, enhanceScopeRaw, enhanceScope);

        // 确保 allDocs 被设置（供 playbooks scope 使用完整上下文）
        EnhancementContext effectiveContext = context.allDocs() == null 
            ? context.withAllDocs(currentDocs) 
            : context;

        // 深拷贝以开始增强
        Map<String, Object> resultDocs = deepCopyDocs(currentDocs);
        // Each requested scope that appears in the two fixed lists ends in exactly one of
        // enhancedScopes or fallbackScopes. The returned EnhancementResult uses the five-argument
        // constructor, so its skippedScopes is always empty.
        Set<String> enhancedScopes = new HashSet<>();
        Set<String> fallbackScopes = new HashSet<>();
        List<String> warnings = new ArrayList<>();
        List<String> logs = new ArrayList<>();

        // 第一组：表数据增强（terms, entities, metrics, joins, verifiedQueries）
        List<String> tableScopedEnhancements = List.of("terms", "entities", "metrics", "joins", "verifiedQueries");
        
        // The fixed list sets the processing order, and requested scopes outside both lists are
        // ignored without a warning. Each scope has its own try/catch, so an exception in one, for
        // example a ClassCastException from a docs entry that is not a map, becomes a warning and
        // the loop moves on.
        for (String scope : tableScopedEnhancements) {
            if (enhanceScope.contains(scope)) {
                try {
                    boolean success = enhanceTableScoped(scope, resultDocs, effectiveContext);
                    if (success) {
                        enhancedScopes.add(scope);
                        logs.add("Enhanced: " + scope);
                    } else {
                        // A false return covers several cases: no doc, no items, a blank reply, an
                        // unparsable reply or zero id matches. It shares the fallback set with
                        // thrown exceptions, and only the warning text tells the two apart.
                        fallbackScopes.add(scope);
                        warnings.add(scope + ": LLM returned empty, fallback to draft");
                        logs.add("Fallback: " + scope);
                    }
                } catch (Exception e) {
                    fallbackScopes.add(scope);
                    warnings.add(scope + ": Enhancement failed - " + e.getMessage());
                    logs.add("Failed: " + scope + " - " + e.getMessage());
                    log.warn("[LlmEnhancement] Failed to enhance {}: {}", scope, e.getMessage());
                }
            }
        }

        // 第二组：领域级增强（pack, playbooks）
        // pack/playbooks 需要 allDocs 作为上下文（playbooks 用 pack 中的 name/description）
        List<String> domainScopedEnhancements = List.of("pack", "playbooks");
        
        // pack runs before playbooks, and enhanceDomainScoped passes resultDocs into the domain
        // prompt builder. The playbooks prompt therefore already sees pack and the table scopes as
        // enhanced earlier in this call.
        for (String scope : domainScopedEnhancements) {
            if (enhanceScope.contains(scope)) {
                try {
                    boolean success = enhanceDomainScoped(scope, resultDocs, effectiveContext);
                    if (success) {
                        enhancedScopes.add(scope);
                        logs.add("Enhanced: " + scope);
                    } else {
                        fallbackScopes.add(scope);
                        warnings.add(scope + ": LLM returned empty, fallback to draft");
                        logs.add("Fallback: " + scope);
                    }
                } catch (Exception e) {
                    fallbackScopes.add(scope);
                    warnings.add(scope + ": Enhancement failed - " + e.getMessage());
                    logs.add("Failed: " + scope + " - " + e.getMessage());
                    log.warn("[LlmEnhancement] Failed to enhance {}: {}", scope, e.getMessage());
                }
            }
        }

        log.info("[LlmEnhancement] Completed for buildId={}, enhanced={}, fallback={}", 
                buildId, enhancedScopes, fallbackScopes);

        // The returned docs are the deep copy, so the caller's currentDocs stays as it was. The
        // exception is when deepCopyDocs fell back to its one-level copy, in which case nested
        // documents are shared with the caller.
        return new EnhancementResult(resultDocs, enhancedScopes, fallbackScopes, warnings, logs);
    }

    /**
     * 小批次流式增强结构化文档
     * 每个 scope 逐批处理，提供实时进度反馈
     * 支持取消功能
     */
    public EnhancementResult streamEnhance(EnhancementContext context, Map<String, Object> currentDocs, 
                                            StreamEnhancementCallback callback) {
        // Streaming entry point. For each requested scope the callback sees onScopeStart, then
        // optional onBatchStart and onLlmResponse events, possibly onError, and finally
        // onScopeComplete. Completed, failed and skipped scopes carry a deep copy of the working
        // documents, so a listener keeps a snapshot that later scopes do not change. onComplete
        // fires once after both loops with the same result that is returned.
        String buildId = context.buildId();
        Set<String> enhanceScopeRaw = context.enhanceScope();
        // 标准化输入 scopes
        Set<String> enhanceScope = canonicalizeScopeSet(enhanceScopeRaw);
        
        // 确保 allDocs 被设置（供 playbooks scope 使用完整上下文）
        EnhancementContext effectiveContext = context.allDocs() == null 
            ? context.withAllDocs(currentDocs) 
            : context;
        
        log.info("[LlmEnhancement] Starting stream enhancement for buildId={}, scopes={} (canonical={})", buildId, enhanceScopeRaw, enhanceScope);

        // 深拷贝以开始增强
        Map<String, Object> resultDocs = deepCopyDocs(currentDocs);
        Set<String> enhancedScopes = new HashSet<>();
        Set<String> fallbackScopes = new HashSet<>();
        // Only this method fills skippedScopes, and only for table scopes whose list is absent or
        // empty; such scopes count as neither enhanced nor fallback.
        Set<String> skippedScopes = new HashSet<>();  // 记录"无候选项目"的Scope
        List<String> warnings = new ArrayList<>();
        List<String> logs = new ArrayList<>();

        // 第一组：表数据增强（逐批处理）
        List<String> tableScopedEnhancements = List.of("terms", "entities", "metrics", "joins", "verifiedQueries");
        
        for (String scope : tableScopedEnhancements) {
            // 检查是否被取消
            if (effectiveContext.isCancelled()) {
                // The cancellation test comes before the enhanceScope test, so after cancel()
                // every remaining scope in the fixed list, requested or not, gets one
                // onScopeComplete with warning Cancelled and no onScopeStart. Unlike the other
                // results it carries resultDocs itself rather than a copy.
                log.info("[LlmEnhancement] Enhancement cancelled at scope: {}", scope);
                callback.onScopeComplete(new ScopeEnhanceResult(scope, resultDocs, false, false, "Cancelled"));
                continue;
            }
            
            if (enhanceScope.contains(scope)) {
                // 检查 Scope 的项目列表是否为空
                Map<String, Object> doc = (Map<String, Object>) resultDocs.get(scope);
                String listKey = getListKey(scope);
                List<Map<String, Object>> items = doc != null ? extractList(doc, listKey) : null;
                
                // 列表为空时跳过该 Scope 并记录日志
                if (items == null || items.isEmpty()) {
                    log.info("[LlmEnhancement] Skipping scope {} because items is empty", scope);
                    skippedScopes.add(scope);
                    // A skipped scope still gets onScopeStart followed at once by onScopeComplete,
                    // so a progress listener sees every requested, non-cancelled table scope open
                    // and close.
                    callback.onScopeStart(scope);
                    callback.onScopeComplete(new ScopeEnhanceResult(scope, deepCopyDocs(resultDocs), false, false, true, "无候选项目，已跳过"));
                    continue;
                }
                
                callback.onScopeStart(scope);
                
                try {
                    // For metrics this takes the two-phase path. Other table scopes use one call
                    // or batches depending on their size.
                    boolean success = enhanceTableScopedWithCallback(scope, resultDocs, effectiveContext, callback);
                    
                    String errorMessage = null;
                    if (success) {
                        enhancedScopes.add(scope);
                        logs.add("Enhanced: " + scope);
                    } else {
                        fallbackScopes.add(scope);
                        errorMessage = scope + ": LLM returned empty, fallback to draft";
                        warnings.add(errorMessage);
                        logs.add("Fallback: " + scope);
                    }
                    
                    // fallback is passed as the negation of success, so a normal completion is
                    // either enhanced or fallback, never both.
                    callback.onScopeComplete(new ScopeEnhanceResult(scope, deepCopyDocs(resultDocs), success, !success, errorMessage));
                    
                } catch (Exception e) {
                    fallbackScopes.add(scope);
                    // An exception with a null message, such as many NullPointerExceptions, is
                    // reported by its simple class name so the warning never reads null.
                    String errorMsg = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
                    String fullWarning = scope + ": Enhancement failed - " + errorMsg;
                    warnings.add(fullWarning);
                    logs.add("Failed: " + fullWarning);
                    log.warn("[LlmEnhancement] Failed to enhance {}: {}", scope, e.getMessage(), e);
                    // onError comes before onScopeComplete, and both run inside the catch block;
                    // an exception thrown by the callback itself propagates out of streamEnhance.
                    callback.onError(scope, e);
                    callback.onScopeComplete(new ScopeEnhanceResult(scope, deepCopyDocs(resultDocs), false, true, fullWarning));
                }
            }
        }

        // 第二组：领域级增强
        // pack/playbooks 需要 allDocs 作为上下文（playbooks 用 pack 中的 name/description）
        List<String> domainScopedEnhancements = List.of("pack", "playbooks");
        
        for (String scope : domainScopedEnhancements) {
            if (effectiveContext.isCancelled()) {
                log.info("[LlmEnhancement] Enhancement cancelled at scope: {}", scope);
                callback.onScopeComplete(new ScopeEnhanceResult(scope, resultDocs, false, false, "Cancelled"));
                continue;
            }
            
            if (enhanceScope.contains(scope)) {
                // Domain scopes have no empty-list precheck, so they are never reported as
                // skipped; enhanceDomainScoped alone decides between enhanced and fallback.
                callback.onScopeStart(scope);
                
                try {
                    // There is no callback-aware domain path, so listeners get no onBatchStart or
                    // onLlmResponse events for pack and playbooks, only start and completion.
                    boolean success = enhanceDomainScoped(scope, resultDocs, effectiveContext);
                    
                    String errorMessage = null;
                    if (success) {
                        enhancedScopes.add(scope);
                        logs.add("Enhanced: " + scope);
                    } else {
                        fallbackScopes.add(scope);
                        errorMessage = scope + ": LLM returned empty, fallback to draft";
                        warnings.add(errorMessage);
                        logs.add("Fallback: " + scope);
                    }
                    
                    callback.onScopeComplete(new ScopeEnhanceResult(scope, deepCopyDocs(resultDocs), success, !success, errorMessage));
                    
                } catch (Exception e) {
                    fallbackScopes.add(scope);
                    String errorMsg = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
                    String fullWarning = scope + ": Enhancement failed - " + errorMsg;
                    warnings.add(fullWarning);
                    logs.add("Failed: " + fullWarning);
                    log.warn("[LlmEnhancement] Failed to enhance {}: {}", scope, e.getMessage(), e);
                    callback.onError(scope, e);
                    callback.onScopeComplete(new ScopeEnhanceResult(scope, deepCopyDocs(resultDocs), false, true, fullWarning));
                }
            }
        }

        // The six-argument constructor carries skippedScopes to the caller. onComplete runs before
        // the final log line and before the method returns.
        EnhancementResult result = new EnhancementResult(resultDocs, enhancedScopes, fallbackScopes, skippedScopes, warnings, logs);
        callback.onComplete(result);
        
        log.info("[LlmEnhancement] Stream enhancement completed for buildId={}, enhanced={}, fallback={}, skipped={}", 
                buildId, enhancedScopes, fallbackScopes, skippedScopes);

        return result;
    }

    /**
     * 增强表级数据
     * 支持 Token 预算检查和批次降级
     */
    private boolean enhanceTableScoped(String scope, Map<String, Object> docs, EnhancementContext context) {
        // The unchecked cast assumes each scope entry in docs is a JSON object. An absent entry
        // counts as a fallback, not as an error.
        Map<String, Object> doc = (Map<String, Object>) docs.get(scope);
        if (doc == null) {
            return false;
        }

        String listKey = getListKey(scope);
        // extractList hands back the list object stored in doc itself, so every merge below edits
        // resultDocs in place.
        List<Map<String, Object>> items = extractList(doc, listKey);
        if (items == null || items.isEmpty()) {
            log.info("[LlmEnhancement] No items to enhance for scope: {}", scope);
            return false;
        }

        // 截断字段值，控制 Token
        Map<String, Object> truncatedDoc = truncateDocForLlm(doc, scope);
        
        // Token 预算检查：先检查批次大小，再检查 Token 预算
        // 使用按 scope 可配置的批次大小，避免单批过多
        int estimatedTokens = estimateTokens(truncatedDoc);
        // The token estimate comes from the truncated copy, but the batch decision also compares
        // the raw item count with the dynamic size. Example: 40 terms with a base of 25 and a
        // dynamic size of 25 exceed the count and run as batches of 25 and 15, even when the
        // estimate stays under 8000.
        int baseBatchSize = getBatchSizeForScope(scope);
        
        // 动态计算最优批次大小
        int dynamicBatchSize = calculateDynamicBatchSize(scope, items, baseBatchSize);
        
        // The batched path receives doc and items, not truncatedDoc. createBatchDoc therefore
        // builds each batch prompt from the untruncated field values.
        if (estimatedTokens > MAX_PROMPT_TOKENS || items.size() > dynamicBatchSize) {
            log.info("[LlmEnhancement] Batch processing for scope={}, items={}, dynamicBatchSize={}, estimatedTokens={}", 
                    scope, items.size(), dynamicBatchSize, estimatedTokens);
            return enhanceTableScopedInBatches(scope, doc, items, context, dynamicBatchSize);
        }

        // 构建增强 prompt（使用截断后的文档）
        String prompt = buildEnhancementPrompt(scope, truncatedDoc, context);

        // 调用 LLM（单次调用，带重试），传递 batchIndex 用于日志追踪
        String llmResponse = callLlmWithRetry(prompt, context, scope, 0);
        // A null here means the call was cancelled, the call threw, or two attempts in a row came
        // back blank.
        if (llmResponse == null || llmResponse.isBlank()) {
            return false;
        }

        // 解析并合并结果
        try {
            // 解析 LLM 返回的增强内容
            Map<String, Object> enhanced = parseLlmResponse(llmResponse, scope);
            // When mergeDoc reports zero id matches the result is false. By then, however,
            // top-level keys of the reply other than the list key have already been copied into
            // doc.
            if (enhanced == null || enhanced.isEmpty()) {
                return false;
            }

            // 合并到原文档（保留结构，只替换部分字段）
            // 0 命中视为失败，回退到草稿
            return mergeDoc(scope, doc, enhanced);
        } catch (Exception e) {
            // parseLlmResponse returns null instead of throwing, so an exception reaching this
            // catch comes from mergeDoc.
            log.warn("[LlmEnhancement] Failed to parse LLM response for {}: {}", scope, e.getMessage());
            return false;
        }
    }

    /**
     * 增强表级数据（带回调）
     * 支持 Token 预算检查和批次降级
     */
    private boolean enhanceTableScopedWithCallback(String scope, Map<String, Object> docs, 
                                                     EnhancementContext context, 
                                                     StreamEnhancementCallback callback) {
        // Same contract as enhanceTableScoped plus progress events. metrics and playbooks branch
        // off before truncation because their two-phase flows build their own prompts from the raw
        // items.
        Map<String, Object> doc = (Map<String, Object>) docs.get(scope);
        if (doc == null) {
            return false;
        }

        String listKey = getListKey(scope);
        List<Map<String, Object>> items = extractList(doc, listKey);
        if (items == null || items.isEmpty()) {
            log.info("[LlmEnhancement] No items to enhance for scope: {}", scope);
            return false;
        }

        // Metrics 使用两阶段增强流程
        if ("metrics".equals(scope)) {
            // The two-phase flow ignores the token estimate and batch decision below: it always
            // makes one global check call and then runs semantic batches of six.
            return enhanceMetricsTwoPhase(doc, items, context, callback);
        }
        // playbooks 使用两阶段增强流程（校验修复 + 增量收集）
        if ("playbooks".equals(scope)) {
            return enhancePlaybooksTwoPhase(doc, items, context, callback);
        }
        
        // 截断字段值，控制 Token
        Map<String, Object> truncatedDoc = truncateDocForLlm(doc, scope);
        
        // Token 预算检查：先检查批次大小，再检查 Token 预算
        int estimatedTokens = estimateTokens(truncatedDoc);
        int baseBatchSize = getBatchSizeForScope(scope);
        
        // 动态计算最优批次大小
        int dynamicBatchSize = calculateDynamicBatchSize(scope, items, baseBatchSize);
        
        if (estimatedTokens > MAX_PROMPT_TOKENS || items.size() > dynamicBatchSize) {
            log.info("[LlmEnhancement] Batch processing for scope={}, items={}, dynamicBatchSize={}, estimatedTokens={}", 
                    scope, items.size(), dynamicBatchSize, estimatedTokens);
            return enhanceTableScopedInBatchesWithCallback(scope, doc, items, context, dynamicBatchSize, callback);
        }

        // 构建增强 prompt（使用截断后的文档）
        String prompt = buildEnhancementPrompt(scope, truncatedDoc, context);

        // 调用 LLM（带重试），传递 batchIndex 用于日志追踪
        String llmResponse = callLlmWithRetry(prompt, context, scope, 0);
        if (llmResponse == null || llmResponse.isBlank()) {
            return false;
        }

        // 提取摘要并回调
        String summary = extractEnhancementSummary(llmResponse, scope);
        // The summary comes from the raw reply before the merge. Listeners therefore get a message
        // even when the merge later matches no ids and the scope ends as a fallback.
        callback.onLlmResponse(scope, summary);

        // 解析并合并结果
        try {
            Map<String, Object> enhanced = parseLlmResponse(llmResponse, scope);
            if (enhanced == null || enhanced.isEmpty()) {
                return false;
            }
            // 0 命中视为失败，回退到草稿
            return mergeDoc(scope, doc, enhanced);
        } catch (Exception e) {
            log.warn("[LlmEnhancement] Failed to parse LLM response for {}: {}", scope, e.getMessage());
            return false;
        }
    }
    
    /**
     * Metrics 两阶段增强流程
     * Phase 1: 全局检查（一次性）
     *   - 检查所有指标的合理性（重复、命名、表达式）
     *   - 推荐新指标
     * Phase 2: 语义增强（逐批处理）
     *   - synonyms, description, relatedDimensions, unit
     */
    private boolean enhanceMetricsTwoPhase(Map<String, Object> doc, List<Map<String, Object>> items,
                                            EnhancementContext context,
                                            StreamEnhancementCallback callback) {
        
        // Phase 1: 全局检查
        callback.onLlmResponse("metrics", "Phase 1: 全局检查指标合理性...");
        // Phase 1 sends every metric in a single request whatever the count, using the compact
        // lines from buildGlobalMetricsValidationPrompt. A null result (blank reply, unparsable
        // reply or exception) skips all Phase 1 edits and the Phase 1 summary event.
        Map<String, Object> globalValidation = validateMetricsGlobal(items, context);
        
        int totalIssues = 0;
        int totalRecommended = 0;
        // items is the live list inside the metrics doc, so corrections, duplicate removals and
        // appended recommendations change resultDocs directly. They stay in place even if every
        // Phase 2 batch later fails.
        if (globalValidation != null) {
            // 应用全局修复（修改原始 items）
            totalIssues = applyGlobalValidationFixes(items, globalValidation);
            
            // 收集推荐指标（直接追加到 items）
            Set<String> existingIds = (Set<String>) (Set<?>) items.stream()
                .map(m -> m.get("id"))
                .collect(Collectors.toSet());
            // existingIds is gathered after duplicate removal, so a recommendation that reuses the
            // id of a removed duplicate is accepted. collectRecommendedMetrics adds each accepted
            // id to the set, which rejects a second recommendation with the same id in the same
            // reply.
            totalRecommended = collectRecommendedMetrics(globalValidation, items, existingIds);
            
            callback.onLlmResponse("metrics", String.format("Phase 1 完成: 修正 %d 个问题, 推荐 %d 个新指标", 
                totalIssues, totalRecommended));
        }
        
        // Phase 2: 语义增强（逐批处理）
        int batchSize = getBatchSizeForScope("metrics"); // 6
        // Phase 2 uses the fixed size of six with no dynamic adjustment and runs over the list as
        // changed by Phase 1, so recommended metrics are enhanced too. Example: 20 metrics minus 2
        // removed duplicates plus 3 recommendations give 21 items, and ceil(21 / 6) = 4 batches of
        // 6, 6, 6 and 3.
        int totalBatches = (int) Math.ceil((double) items.size() / batchSize);
        int successfulBatches = 0;
        
        for (int batchIndex = 0; batchIndex < totalBatches; batchIndex++) {
            if (context.isCancelled()) {
                log.info("[LlmEnhancement] Metrics enhancement cancelled at batch {}/{}", batchIndex + 1, totalBatches);
                break;
            }
            
            int start = batchIndex * batchSize;
            int end = Math.min(start + batchSize, items.size());
            // The new list holds the same map objects as items, so fields merged into batchItems
            // land in the metrics doc.
            List<Map<String, Object>> batchItems = new ArrayList<>(items.subList(start, end));
            
            callback.onBatchStart("metrics", batchIndex + 1, totalBatches, batchItems.size());
            callback.onLlmResponse("metrics", "Phase 2: 批次 " + (batchIndex + 1) + "/" + totalBatches + " 语义增强...");
            
            // 仅语义增强（synonyms, description, relatedDimensions, unit）
            boolean enhanced = enhanceMetricsSemantics(batchItems, context);
            // A batch counts only when at least one returned entry matched a metric id in the
            // batch.
            if (enhanced) {
                successfulBatches++;
            }
        }
        
        // 输出最终统计
        String summary = String.format("增强完成: 修正 %d 个问题, 推荐 %d 个新指标, 共 %d 个指标", 
            totalIssues, totalRecommended, items.size());
        callback.onLlmResponse("metrics", summary);
        
        log.info("[LlmEnhancement] Metrics two-phase enhancement completed: issues={}, recommended={}, total={}",
            totalIssues, totalRecommended, items.size());
        
        // true needs at least one Phase 2 batch with an id match, and Phase 1 alone never makes
        // the scope count as enhanced. Cancellation only stops the loop; the closing summary is
        // still reported.
        return successfulBatches > 0;
    }
    
    /**
     * Phase 1: 全局检查指标合理性
     */
    private Map<String, Object> validateMetricsGlobal(List<Map<String, Object>> metrics, EnhancementContext context) {
        // 构建全局检查 Prompt
        String prompt = buildGlobalMetricsValidationPrompt(metrics, context);
        
        // 调用 LLM
        try {
            // Calls requestEnhancement directly, so a blank reply gets no retry, though with a
            // registered schema one request can still be up to three calls with weaker response
            // formats. The reply is parsed under the metrics scope. A reply read as an array is
            // therefore wrapped under the metrics key and holds none of the fixes, recommendations
            // or duplicates keys read later.
            String response = requestEnhancement(prompt, context, "metrics");
            if (response == null || response.isBlank()) {
                return null;
            }
            return parseLlmResponse(response, "metrics");
        } catch (Exception e) {
            log.warn("[LlmEnhancement] Global metrics validation failed: {}", e.getMessage());
            return null;
        }
    }
    
    /**
     * 构建 Phase 1 全局检查 Prompt
     */
    private String buildGlobalMetricsValidationPrompt(List<Map<String, Object>> metrics, EnhancementContext context) {
        // Metrics are written as hand-built JSON-like lines rather than through ObjectMapper. name
        // is cut to 30 and expression to 50 characters by truncateField, while id and table are
        // appended as they are, so an absent table prints as the text null. The sparse format
        // requested here is keyed by metric id, matching what applyGlobalValidationFixes and
        // collectRecommendedMetrics read.
        StringBuilder prompt = new StringBuilder();
        prompt.append("你是数据仓库专家。完成两个任务：\n\n");
        
        prompt.append("## 任务1: 全局检查指标合理性\n");
        prompt.append("检查项：重复指标、命名不一致、表达式错误、聚合函数缺失、口径冲突\n");
        prompt.append("只输出有问题的指标，不需要输出正常的指标。\n\n");
        
        prompt.append("## 任务2: 推荐新指标\n");
        prompt.append("基于业务语义，推荐有价值的新指标（衍生指标、比率指标）\n");
        prompt.append("只推荐真正有价值的指标，不要推荐与现有指标重复的。\n\n");
        
        prompt.append("## 输出格式（稀疏输出）\n");
        prompt.append("```json\n");
        prompt.append("{\n");
        prompt.append("  \"fixes\": {\n");
        prompt.append("    \"指标id\": {\"field\": \"修正值\", \"reason\": \"原因\"}\n");
        prompt.append("  },\n");
        prompt.append("  \"recommendations\": [\n");
        prompt.append("    {\"id\": \"metric_new_xxx\", \"name\": \"\", \"table\": \"表名\", \"expression\": \"\", \"description\": \"\"}\n");
        prompt.append("  ],\n");
        prompt.append("  \"duplicates\": [\n");
        prompt.append("    {\"ids\": [\"id1\", \"id2\"], \"action\": \"merge\", \"keep\": \"id1\"}\n");
        prompt.append("  ]\n");
        prompt.append("}\n");
        prompt.append("```\n\n");
        
        prompt.append("## 当前 Metrics（紧凑格式）\n");
        prompt.append("[\n");
        for (Map<String, Object> m : metrics) {
            prompt.append("  {\"id\": \"").append(m.get("id")).append("\"");
            prompt.append(", \"name\": \"").append(truncateField(String.valueOf(m.get("name")), 30)).append("\"");
            prompt.append(", \"table\": \"").append(m.get("table")).append("\"");
            prompt.append(", \"expr\": \"").append(truncateField(String.valueOf(m.get("expression")), 50)).append("\"");
            prompt.append("},\n");
        }
        prompt.append("]\n\n");
        
        prompt.append("## 表信息\n");
        prompt.append("Domain: ").append(context.domain()).append("\n");
        // selectedTables must be non-null: String.join throws NullPointerException on a null
        // collection.
        prompt.append("Tables: ").append(String.join(", ", context.selectedTables())).append("\n");
        
        return prompt.toString();
    }
    
    /**
     * 截断字段值
     */
    private String truncateField(String s, int maxLen) {
        // String.valueOf(null) gives the text null, so that text is also mapped to an empty
        // string. Example: a 62-character expression with maxLen 50 becomes its first 50
        // characters plus three dots, 53 characters in all.
        if (s == null || "null".equals(s)) return "";
        return s.length() > maxLen ? s.substring(0, maxLen) + "..." : s;
    }
    
    /**
     * 应用全局检查修复
     */
    private int applyGlobalValidationFixes(List<Map<String, Object>> metrics, Map<String, Object> validationResult) {
        // The count is of field writes, not of metrics touched. A fixes entry {expression, unit,
        // reason} for one metric adds 2, because reason is skipped and each other key goes through
        // applyProtectedMerge. Evidence-protected keys are refused there and not counted, and
        // duplicate removals are not part of the count.
        int fixesApplied = 0;
        
        // 应用 fixes
        Object fixesObj = validationResult.get("fixes");
        if (fixesObj instanceof Map<?, ?> fixesMap) {
            for (Map<String, Object> metric : metrics) {
                String metricId = (String) metric.get("id");
                Object fix = fixesMap.get(metricId);
                if (fix instanceof Map<?, ?> fixMap) {
                    for (Map.Entry<?, ?> entry : fixMap.entrySet()) {
                        String key = (String) entry.getKey();
                        if (!"reason".equals(key)) {
                            if (applyProtectedMerge(metric, key, entry.getValue())) {
                                fixesApplied++;
                            }
                        }
                    }
                }
            }
        }
        
        // 删除重复指标（保留 keep 指定的那个）
        Object duplicatesObj = validationResult.get("duplicates");
        // Example: {ids: [m1, m2, m3], keep: m1} marks m2 and m3 for removal. When keep is absent
        // no id equals null, so every listed id is removed. Ids from all duplicate groups are
        // pooled before a single removeIf pass.
        if (duplicatesObj instanceof List<?> duplicatesList) {
            Set<String> toRemove = new HashSet<>();
            for (Object dup : duplicatesList) {
                if (dup instanceof Map<?, ?> dupMap) {
                    String keepId = (String) dupMap.get("keep");
                    Object idsObj = dupMap.get("ids");
                    if (idsObj instanceof List<?> ids) {
                        for (Object id : ids) {
                            if (!id.equals(keepId)) {
                                toRemove.add((String) id);
                            }
                        }
                    }
                }
            }
            // 移除重复的指标
            if (!toRemove.isEmpty()) {
                // removeIf edits the live metrics list, so removed metrics are also gone from the
                // metrics doc in resultDocs.
                metrics.removeIf(m -> toRemove.contains(m.get("id")));
                log.info("[LlmEnhancement] Removed {} duplicate metrics", toRemove.size());
            }
        }
        
        return fixesApplied;
    }
    
    /**
     * 收集推荐指标到给定列表
     */
    private int collectRecommendedMetrics(Map<String, Object> validationResult, 
                                           List<Map<String, Object>> collectedMetrics,
                                           Set<String> existingIds) {
        // A recommendation is accepted only with a non-null id not yet in existingIds and a
        // non-blank table and expression. Each accepted map is copied into a fresh LinkedHashMap,
        // gains a default unit when it has none, and is appended straight to the caller's list.
        int added = 0;
        
        // Reads the key "recommendations". Any recommendation under another key is ignored and
        // 0 is returned.
        Object recommendedObj = validationResult.get("recommendations");
        if (!(recommendedObj instanceof List<?> recommendedList) || recommendedList.isEmpty()) {
            return 0;
        }
        
        for (Object item : recommendedList) {
            if (!(item instanceof Map)) continue;
            
            @SuppressWarnings("unchecked")
            Map<String, Object> newMetric = new LinkedHashMap<>((Map<String, Object>) item);
            
            // 校验必填字段：id, table, expression
            String newId = (String) newMetric.get("id");
            if (newId == null || existingIds.contains(newId)) {
                continue;
            }
            
            String table = (String) newMetric.get("table");
            String expression = (String) newMetric.get("expression");
            
            // 跳过不完整的指标
            if (table == null || table.isBlank()) {
                log.warn("[LlmEnhancement] Skipping recommended metric {} without table field", newId);
                continue;
            }
            if (expression == null || expression.isBlank()) {
                log.warn("[LlmEnhancement] Skipping recommended metric {} without expression field", newId);
                continue;
            }
            
            // 补充默认值
            if (!newMetric.containsKey("unit")) {
                // containsKey rather than a null test is used, so an explicit null unit returned
                // by the model stays null instead of getting the default.
                newMetric.put("unit", "number");
            }
            
            // 添加到收集列表
            collectedMetrics.add(newMetric);
            existingIds.add(newId);
            added++;
            
            log.info("[LlmEnhancement] Collected recommended metric: {} (table={})", newId, table);
        }
        
        return added;
    }
    
    /**
     * Phase 2: 仅语义增强
     * synonyms, description, relatedDimensions, unit
     */
    private boolean enhanceMetricsSemantics(List<Map<String, Object>> metrics, EnhancementContext context) {
        // 构建语义增强 Prompt
        String prompt = buildMetricsSemanticEnhancementPrompt(metrics);
        
        // 调用 LLM
        try {
            // Blank replies are not retried here; such a batch just counts as unsuccessful in
            // enhanceMetricsTwoPhase.
            String response = requestEnhancement(prompt, context, "metrics");
            if (response == null || response.isBlank()) {
                log.warn("[LlmEnhancement] enhanceMetricsSemantics return false (branch=empty_response), batchSize={}", metrics.size());
                return false;
            }
            
            Map<String, Object> enhanced = parseLlmResponse(response, "metrics");
            // When parseLlmResponse reads the reply as an array it wraps it under the metrics key,
            // so that case also lands in this branch. A parsed object without a metrics list ends
            // the batch as false without trying the array parser below.
            if (enhanced != null) {
                // 返回 {"metrics":[...]} 包装格式时走这里
                Object enhancedList = enhanced.get("metrics");
                if (enhancedList instanceof List<?> list) {
                    int matched = mergeMetricsSemantics(metrics, list);
                    if (matched == 0) {
                        log.warn("[LlmEnhancement] enhanceMetricsSemantics return false (branch=zero_id_match), llmReturned={} items, origIds sample={}",
                                list.size(),
                                metrics.stream().limit(5).map(m -> m.get("id")).toList());
                        return false;
                    }
                    return true;
                } else {
                    log.warn("[LlmEnhancement] enhanceMetricsSemantics return false (branch=metrics_key_not_list), enhancedKeys={}, enhancedListType={}",
                            enhanced.keySet(),
                            enhancedList == null ? "null" : enhancedList.getClass().getSimpleName());
                    return false;
                }
            }
            
            // 如果返回的是 JSON 数组格式，使用辅助方法解析
            List<?> list = parseLlmResponseAsList(response, "metrics");
            if (list != null) {
                int matched = mergeMetricsSemantics(metrics, list);
                if (matched == 0) {
                    log.warn("[LlmEnhancement] enhanceMetricsSemantics return false (branch=zero_id_match_list), llmReturned={} items",
                            list.size());
                    return false;
                }
                return true;
            }
            
            log.warn("[LlmEnhancement] enhanceMetricsSemantics return false (branch=parse_failed), responseLen={}, head200={}",
                    response.length(), response.substring(0, Math.min(response.length(), 200)));
            return false;
            
        } catch (Exception e) {
            log.warn("[LlmEnhancement] enhanceMetricsSemantics return false (branch=exception): {}", e.getMessage(), e);
            return false;
        }
    }
    
    /**
     * 合并 Metrics 语义增强结果
     * @return 命中匹配数（按 id 命中并在原 metrics 里找到对应项）
     */
    private int mergeMetricsSemantics(List<Map<String, Object>> metrics, List<?> enhancedList) {
        // Each returned entry is matched against the batch by id with a linear scan, and the first
        // match wins. matched counts returned entries that found a metric, so two entries with the
        // same id count twice. Fields go through applyProtectedMerge, which drops evidence keys
        // and caps synonyms at three, and a non-string id throws ClassCastException, which
        // enhanceMetricsSemantics turns into false.
        int matched = 0;
        for (Object item : enhancedList) {
            if (!(item instanceof Map)) continue;
            @SuppressWarnings("unchecked")
            Map<String, Object> enhancedMetric = (Map<String, Object>) item;
            String id = (String) enhancedMetric.get("id");

            for (Map<String, Object> metric : metrics) {
                if (id != null && id.equals(metric.get("id"))) {
                    // 合并除 id 外的字段，证据保护字段跳过
                    for (Map.Entry<?, ?> entry : enhancedMetric.entrySet()) {
                        String key = (String) entry.getKey();
                        if ("id".equals(key)) continue;
                        applyProtectedMerge(metric, key, entry.getValue());
                    }
                    matched++;
                    break;
                }
            }
        }
        return matched;
    }
    
    /**
     * 辅助方法：当 LLM 返回 JSON 数组格式时解析
     */
    private List<?> parseLlmResponseAsList(String response, String scope) {
        // Any extraction or parse problem yields null rather than an exception, so callers only
        // test for null.
        try {
            String json = extractJsonArray(response);
            if (json == null) return null;
            return objectMapper.readValue(json, List.class);
        } catch (Exception e) {
            log.warn("[LlmEnhancement] Failed to parse JSON array for {}: {}", scope, e.getMessage());
            return null;
        }
    }
    
    /**
     * 提取 JSON 数组
     */
    private String extractJsonArray(String response) {
        // Fenced content is returned first even when it holds an object. Otherwise the slice runs
        // from the first [ to the last ], for example the reply Result: [{"id":"m1"}] done yields
        // [{"id":"m1"}].
        if (response == null) return null;
        
        String fenced = fencedContentOrNull(response);
        if (fenced != null) return fenced;
        
        int start = response.indexOf('[');
        int end = response.lastIndexOf(']');
        if (start >= 0 && end > start) {
            return response.substring(start, end + 1);
        }
        
        return null;
    }
    
    /**
     * 构建 Metrics 语义增强 Prompt
     */
    private String buildMetricsSemanticEnhancementPrompt(List<Map<String, Object>> metrics) {
        // The batch is serialized whole by toJsonStringStripped, so only the four evidence keys
        // are removed and no per-field length cut applies, unlike truncateDocForLlm. The requested
        // output is a bare array keyed by id, which mergeMetricsSemantics matches.
        StringBuilder prompt = new StringBuilder();
        prompt.append("你是业务语义专家。为 metrics 添加语义信息。\n\n");
        
        prompt.append("## 增强项（只返回这些字段）\n");
        prompt.append("1. id: 标识符（必填，用于匹配）\n");
        prompt.append("2. synonyms: 同义词数组（最多 3 个，中英混排；宁缺毋滥，去重且不与 name/id 重复）\n");
        prompt.append("3. description: 业务描述（1-2句话）\n");
        prompt.append("4. relatedDimensions: 相关分析维度数组\n");
        prompt.append("5. unit: 单位\n\n");
        
        prompt.append("## 输出格式（稀疏输出，只返回 id 和增强字段）\n");
        prompt.append("```json\n");
        prompt.append("[\n");
        prompt.append("  {\"id\": \"metric_xxx\", \"synonyms\": [\"成交额\", \"交易额\", \"gmv\"], \"description\": \"...\", \"relatedDimensions\": [\"channel\"], \"unit\": \"yuan\"}\n");
        prompt.append("]\n");
        prompt.append("```\n\n");
        
        prompt.append("## 重要规则\n");
        prompt.append("- 不要返回 expression、table 等核心字段\n");
        prompt.append("- 不要修改原有的核心字段\n");
        prompt.append("- 只返回语义相关的增强字段\n\n");
        
        prompt.append("## 当前 Metrics\n");
        prompt.append(toJsonStringStripped(metrics)).append("\n");
        
        return prompt.toString();
    }
    
    /**
     * 辅助方法：对象转 JSON 字符串
     */
    private String toJsonString(Object obj) {
        // If serialization fails the prompt gets the object's toString form instead of an
        // exception.
        try {
            return objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(obj);
        } catch (Exception e) {
            return obj.toString();
        }
    }

    // 证据受保护字段常量（四个字段，大小写敏感）
    private static final Set<String> EVIDENCE_PROTECTED_KEYS = 
        Set.of("evidence", "miningEvidence", "miningEvidenceState", "miningCandidates");
    private static final int SQL_FIELD_MAX_LENGTH = 4000;

    // LLM 输入前剥离证据受保护字段
    private String toJsonStringStripped(Object obj) {
         // Only top-level elements of a collection are stripped. Each map element is
         // shallow-copied and the evidence keys are removed from the copy, so the caller's maps
         // keep them. Nested maps and non-collection arguments pass through unchanged, and a
         // failed serialization falls back to toJsonString on the unstripped object.
         if (obj instanceof Collection<?> coll) {
             try {
                 List<Object> stripped = new ArrayList<>(coll.size());
                 for (Object item : coll) {
                     if (item instanceof Map<?, ?> m) {
                         Map<String, Object> copy = new LinkedHashMap<>((Map<String, Object>) m);
                         for (String k : EVIDENCE_PROTECTED_KEYS) {
                             copy.remove(k);
                         }
                         stripped.add(copy);
                     } else {
                         stripped.add(item);
                     }
                 }
                 return objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(stripped);
             } catch (Exception e) {
                 return toJsonString(obj);
             }
         }
         return toJsonString(obj);
    }

    // LLM 输出合并逻辑
    // 返回 true 表示字段已被合并，false 表示跳过（key 为空或保护字段）
    private static boolean applyProtectedMerge(Map<String, Object> target, String key, Object value) {
        // Used by the two-phase metric and playbook merges, while mergeDoc and mergeBatchResult
        // write fields themselves. false comes back only for a null key or one of the four
        // evidence keys, which lets callers count real writes. A synonyms value that is not a
        // list, such as a single string, is stored as it is.
        if (key == null) return false;
        // 硬保护：四个证据字段禁止写入
        if (EVIDENCE_PROTECTED_KEYS.contains(key)) {
            return false;
        }
        // synonyms 去重并封顶 3 条
        if (isSynonymField(key) && value instanceof List<?> list) {
            value = capSynonyms(list);
        }
        target.put(key, value);
        return true;
    }

    // 判断是否为需去重封顶的同义词字段
    static boolean isSynonymField(String key) {
        // The test is an exact, case-sensitive match, so a key spelled Synonyms is not capped.
        return "synonyms".equals(key);
    }

    // 同义词去重（忽略大小写、跳过空值）并截取前 3 条
    static List<String> capSynonyms(List<?> raw) {
        // Comparison uses the trimmed, lowercased text, while the first spelling seen is the one
        // kept, and non-string items are converted with toString. Example: [GMV, " gmv ", "",
        // null, sales, revenue, turnover] yields [GMV, sales, revenue]. " gmv " repeats GMV, the
        // blank and null are skipped, and the loop stops once three are held.
        if (raw == null || raw.isEmpty()) {
            return List.of();
        }
        final int LIMIT = 3;
        LinkedHashMap<String, String> seen = new LinkedHashMap<>();
        for (Object item : raw) {
            if (item == null) continue;
            String s = item.toString().trim();
            if (s.isEmpty()) continue;
            String lower = s.toLowerCase(Locale.ROOT);
            if (seen.containsKey(lower)) continue;
            seen.put(lower, s);
            if (seen.size() >= LIMIT) break;
        }
        return new ArrayList<>(seen.values());
    }

    /**
     * Playbooks 两阶段增强流程（逐批执行）
     * 
     * Phase 1: 检查现有场景合理性 + 推荐新场景
     *   - 检查 intentSignals 是否丰富、准确
     *   - 检查 suggestedPrompts 是否实用、多样
     *   - 增量收集推荐场景
     * 
     * Phase 2: 增强场景内容
     *   - description, intentSignals 扩展, suggestedPrompts 增强, checks 补充
     */
    private boolean enhancePlaybooksTwoPhase(Map<String, Object> doc, List<Map<String, Object>> items,
                                              EnhancementContext context,
                                              StreamEnhancementCallback callback) {
        
        // 批次大小（动态计算）
        int baseBatchSize = getBatchSizeForScope("playbooks"); // 5
        // Unlike metrics, Phase 1 runs per batch and both phases alternate inside one loop: check
        // and correct a batch, then enhance that same batch. The size comes from
        // calculateDynamicBatchSize capped at five. Example: 12 playbooks with size 5 run as
        // batches of 5, 5 and 2.
        int dynamicBatchSize = calculateDynamicBatchSize("playbooks", items, baseBatchSize);
        int totalBatches = (int) Math.ceil((double) items.size() / dynamicBatchSize);
        
        int totalIssues = 0;
        int totalRecommended = 0;
        int successfulBatches = 0;
        
        // 收集推荐场景（跨批次累积）
        List<Map<String, Object>> allRecommendedPlaybooks = new ArrayList<>();
        
        // 已知场景 ID（用于去重）
        Set<String> existingIds = (Set<String>) (Set<?>) items.stream()
            .map(p -> p.get("id"))
            .collect(Collectors.toSet());
        
        // ========== Phase 1: 检查已有场景 + 增量推荐 ==========
        for (int batchIndex = 0; batchIndex < totalBatches; batchIndex++) {
            if (context.isCancelled()) {
                log.info("[LlmEnhancement] Playbooks enhancement cancelled at batch {}/{}", batchIndex + 1, totalBatches);
                break;
            }
            
            int start = batchIndex * dynamicBatchSize;
            int end = Math.min(start + dynamicBatchSize, items.size());
            List<Map<String, Object>> batchItems = new ArrayList<>(items.subList(start, end));
            
            callback.onBatchStart("playbooks", batchIndex + 1, totalBatches, batchItems.size());
            callback.onLlmResponse("playbooks", "批次 " + (batchIndex + 1) + ": 检查场景合理性...");
            
            // Phase 1: 校验 + 修复 + 推荐
            Map<String, Object> validationResult = validateAndRecommendPlaybooks(batchItems, context);
            // Recommendations wait in allRecommendedPlaybooks until the loop ends instead of
            // joining items, so they never enter a later batch and never get Phase 2 enhancement.
            // The shared existingIds set still rejects later recommendations reusing an id already
            // collected.
            if (validationResult != null) {
                // 应用校验修复（修改原始 items）
                int issuesFixed = applyPlaybooksValidationFixes(batchItems, validationResult);
                totalIssues += issuesFixed;
                
                // 收集推荐场景
                int recommended = collectRecommendedPlaybooks(validationResult, allRecommendedPlaybooks, existingIds);
                totalRecommended += recommended;
                
                log.info("[LlmEnhancement] Playbooks Batch {}: fixed {} issues, collected {} new scenarios",
                    batchIndex + 1, issuesFixed, recommended);
            }
            
            // ========== Phase 2: 语义增强 ==========
            callback.onLlmResponse("playbooks", "批次 " + (batchIndex + 1) + ": 增强场景内容...");
            
            // 仅语义增强（description, intentSignals 扩展, suggestedPrompts 增强, checks 补充）
            boolean enhanced = enhancePlaybooksSemantics(batchItems, context);
            // A batch counts only when the semantic merge matched at least one playbook id.
            if (enhanced) {
                successfulBatches++;
                callback.onLlmResponse("playbooks", "批次 " + (batchIndex + 1) + "/" + totalBatches + " 完成");
            }
        }
        
        // 将推荐场景添加到原始 items
        if (!allRecommendedPlaybooks.isEmpty()) {
            // Collected recommendations are appended even when the loop stopped early on
            // cancellation, and they are included in the total reported next.
            items.addAll(allRecommendedPlaybooks);
            log.info("[LlmEnhancement] Added {} recommended playbooks to items", allRecommendedPlaybooks.size());
        }
        
        // 输出最终统计
        String summary = String.format("增强完成: 修正 %d 个问题, 推荐 %d 个新场景, 共 %d 个场景",
            totalIssues, totalRecommended, items.size());
        callback.onLlmResponse("playbooks", summary);
        
        log.info("[LlmEnhancement] Playbooks two-phase enhancement completed: issues={}, recommended={}, total={}",
            totalIssues, totalRecommended, items.size());
        
        // As with metrics, Phase 1 corrections and appended recommendations stay in the doc even
        // when the result is false because no semantic batch matched.
        return successfulBatches > 0;
    }
    
    /**
     * Phase 1: 校验并推荐分析场景
     */
    private Map<String, Object> validateAndRecommendPlaybooks(List<Map<String, Object>> playbooks, EnhancementContext context) {
        // 构建校验 Prompt
        String prompt = buildPlaybooksValidationPrompt(playbooks, context);
        
        try {
            // The reply is parsed under the playbooks scope. A reply read as an array is therefore
            // wrapped under scenarios and carries neither validatedPlaybooks nor
            // recommendedPlaybooks.
            String response = requestEnhancement(prompt, context, "playbooks");
            if (response == null || response.isBlank()) {
                return null;
            }
            return parseLlmResponse(response, "playbooks");
        } catch (Exception e) {
            log.warn("[LlmEnhancement] Playbooks validation failed: {}", e.getMessage());
            return null;
        }
    }
    
    /**
     * 构建 Playbooks 校验 Prompt
     */
    private String buildPlaybooksValidationPrompt(List<Map<String, Object>> playbooks, EnhancementContext context) {
        // Pairs the stripped batch with the full buildPlaybooksContext, which lists up to 30
        // fields per entity, whereas the semantic prompt uses the compact context with 15.
        // validatedPlaybooks and recommendedPlaybooks in the requested format are the keys read by
        // applyPlaybooksValidationFixes and collectRecommendedPlaybooks.
        StringBuilder prompt = new StringBuilder();
        prompt.append("你是数据分析场景专家。完成两个任务：\n\n");
        
        prompt.append("## 任务1: 检查现有场景合理性\n");
        prompt.append("检查项：\n");
        prompt.append("- intentSignals: 意图信号是否丰富、准确（至少包含中英文各2个）\n");
        prompt.append("- suggestedPrompts: 推荐提示是否实用、多样（至少3个，覆盖不同类别）\n");
        prompt.append("- checks: 检查方法是否合理、可执行\n");
        prompt.append("- name/description: 名称和描述是否清晰\n\n");
        
        prompt.append("## 任务2: 推荐新场景\n");
        prompt.append("基于以下信息推荐有价值的新场景：\n");
        prompt.append("- 已有指标(metrics): 可分析的数值指标\n");
        prompt.append("- 业务实体(entities): 核心数据维度\n");
        prompt.append("- 实体字段清单(entity.fields): preferredDimensions 只能引用这些真实字段名\n");
        prompt.append("- 字段特征(fieldTraits): AMOUNT/CHANNEL/CATEGORY/USER/TIME/LOCATION/STATUS\n");
        prompt.append("推荐场景类型：趋势分析、对比分析、分布分析、排名分析、异常检测、诊断分析\n\n");
        
        prompt.append("## 输出格式\n");
        prompt.append("{\n");
        prompt.append("  \"validatedPlaybooks\": [{\"id\": \"xxx\", \"valid\": true/false, \"issues\": [], \"fixes\": {}}],\n");
        prompt.append("  \"recommendedPlaybooks\": [{\"id\": \"scenario_new_xxx\", \"name\": \"场景名称\", ");
        prompt.append("\"intentSignals\": [\"中文信号\", \"English signal\"], ");
        prompt.append("\"suggestedPrompts\": [{\"text\": \"\", \"category\": \"trend|comparison|distribution|ranking|anomaly|diagnostic\", \"tags\": []}], ");
        prompt.append("\"checks\": []}]\n");
        prompt.append("}\n\n");
        
        prompt.append("## 当前 Playbooks (场景)\n");
        prompt.append(toJsonStringStripped(playbooks)).append("\n\n");
        
        prompt.append("## 上下文信息\n");
        prompt.append("Domain: ").append(context.domain()).append("\n");
        prompt.append("Tables: ").append(String.join(", ", context.selectedTables())).append("\n");
        prompt.append(buildPlaybooksContext(context));
        
        return prompt.toString();
    }
    
    /**
     * 应用 Playbooks 校验修复
     */
    private int applyPlaybooksValidationFixes(List<Map<String, Object>> playbooks, Map<String, Object> validationResult) {
        // Corrections apply only to entries whose valid flag is not exactly true (false or
        // absent), that carry a fixes object, and whose id is in this batch. Every key under fixes
        // goes through applyProtectedMerge, a reason key included, unlike the metrics path.
        // Example: {id: p1, valid: false, fixes: {name: X, checks: [...]}} adds 2 when p1 is in
        // the batch.
        int fixesApplied = 0;
        
        Object validatedObj = validationResult.get("validatedPlaybooks");
        if (validatedObj instanceof List<?> validatedList) {
            for (Object item : validatedList) {
                if (!(item instanceof Map)) continue;
                
                @SuppressWarnings("unchecked")
                Map<String, Object> validated = (Map<String, Object>) item;
                
                String id = (String) validated.get("id");
                Boolean valid = (Boolean) validated.get("valid");
                Object fixes = validated.get("fixes");
                
                if (!Boolean.TRUE.equals(valid) && fixes instanceof Map<?, ?> fixesMap && id != null) {
                    // 找到对应的 playbook 并应用修复
                    for (Map<String, Object> playbook : playbooks) {
                        if (id.equals(playbook.get("id"))) {
                            for (Map.Entry<?, ?> entry : fixesMap.entrySet()) {
                                if (applyProtectedMerge(playbook, (String) entry.getKey(), entry.getValue())) {
                                    fixesApplied++;
                                }
                            }
                            break;
                        }
                    }
                }
            }
        }
        
        return fixesApplied;
    }
    
    /**
     * 收集推荐的新场景
     */
    private int collectRecommendedPlaybooks(Map<String, Object> validationResult, 
                                             List<Map<String, Object>> collectedPlaybooks,
                                             Set<String> existingIds) {
        // A recommendation needs a non-null id not in existingIds, a non-blank name and a
        // non-empty intentSignals list; suggestedPrompts and checks are not examined. Accepted
        // maps are copied into the caller's list and their ids join existingIds, so a repeat in a
        // later batch is dropped.
        int added = 0;
        
        Object recommendedObj = validationResult.get("recommendedPlaybooks");
        if (!(recommendedObj instanceof List<?> recommendedList) || recommendedList.isEmpty()) {
            return 0;
        }
        
        for (Object item : recommendedList) {
            if (!(item instanceof Map)) continue;
            
            @SuppressWarnings("unchecked")
            Map<String, Object> newPlaybook = new LinkedHashMap<>((Map<String, Object>) item);
            
            // 校验必填字段
            String newId = (String) newPlaybook.get("id");
            if (newId == null || existingIds.contains(newId)) {
                continue;
            }
            
            String name = (String) newPlaybook.get("name");
            Object intentSignals = newPlaybook.get("intentSignals");
            
            // 确保必填字段存在
            if (name == null || name.isBlank()) {
                log.warn("[LlmEnhancement] Skipping recommended playbook {} without name", newId);
                continue;
            }
            // intentSignals must be a JSON array with at least one element; a single string or an
            // empty array rejects the recommendation.
            if (!(intentSignals instanceof List<?>) || ((List<?>) intentSignals).isEmpty()) {
                log.warn("[LlmEnhancement] Skipping recommended playbook {} without intentSignals", newId);
                continue;
            }
            
            // 添加到收集列表
            existingIds.add(newId);
            collectedPlaybooks.add(newPlaybook);
            added++;
            
            log.info("[LlmEnhancement] Collected recommended playbook: {}", newId);
        }
        
        return added;
    }

    /**
     * Playbooks 语义增强
     * 只增强：description, intentSignals 扩展, suggestedPrompts 增强, checks 补充
     */
    private boolean enhancePlaybooksSemantics(List<Map<String, Object>> playbooks, EnhancementContext context) {
        // Replies are merged only through the scenarios list. parseLlmResponse wraps an array
        // reply under that key, a parsed object without it gives false, and the array parser below
        // runs only when parsing produced nothing at all.
        String prompt = buildPlaybooksSemanticEnhancementPrompt(playbooks, context);
        
        try {
            String response = requestEnhancement(prompt, context, "playbooks");
            if (response == null || response.isBlank()) {
                return false;
            }
            
            // LLM 可能返回 JSON object 格式，也可能返回原始数组
            String listKey = getListKey("playbooks");
            Map<String, Object> enhanced = parseLlmResponse(response, "playbooks");
            if (enhanced != null) {
                // 返回 {"scenarios":[...]} 包装格式
                Object enhancedList = enhanced.get(listKey);
                if (enhancedList instanceof List<?> list) {
                    int matched = mergePlaybooksSemantics(playbooks, list);
                    if (matched == 0) {
                        log.warn("[LlmEnhancement] enhancePlaybooksSemantics 0 命中, llmReturned={}", list.size());
                        return false;
                    }
                    return true;
                }
                return false;
            }
            // 返回原始数组格式
            List<?> list = parseLlmResponseAsList(response, "playbooks");
            if (list != null) {
                int matched = mergePlaybooksSemantics(playbooks, list);
                if (matched == 0) {
                    log.warn("[LlmEnhancement] enhancePlaybooksSemantics 0 命中 (list path), llmReturned={}", list.size());
                    return false;
                }
                return true;
            }
            return false;
        } catch (Exception e) {
            log.warn("[LlmEnhancement] Playbooks semantic enhancement failed: {}", e.getMessage());
            return false;
        }
    }
    
    /**
     * 构建 Playbooks 语义增强 Prompt
     */
    private String buildPlaybooksSemanticEnhancementPrompt(List<Map<String, Object>> playbooks, EnhancementContext context) {
        // Asks for the complete playbooks JSON. mergePlaybooksSemantics copies back every returned
        // field of a matched id except id and the evidence keys, so fields echoed by the model
        // replace the current values.
        StringBuilder prompt = new StringBuilder();
        prompt.append("你是数据分析场景专家。为已验证的场景添加语义信息。\n\n");
        
        prompt.append("## 增强项\n");
        prompt.append("1. description: 场景描述（业务背景、分析目标、预期结果）\n");
        prompt.append("2. intentSignals: 扩展意图信号（中英文各3-5个）\n");
        prompt.append("3. suggestedPrompts: 增强推荐提示（每个场景3-5个，覆盖多类别）\n");
        prompt.append("   - 类别: trend, comparison, distribution, ranking, anomaly, diagnostic\n");
        prompt.append("   - 每个prompt需包含: text, category, tags\n");
        prompt.append("4. checks: 补充检查方法（基于可用原子检查组合）\n");
        prompt.append("   - 原子检查: time_range_filter, group_aggregate, dimension_split, delta_compare, rank_filter, anomaly_detect\n\n");
        prompt.append("5. preferredDimensions: 若需要补充或修正，只能使用上下文 entity.fields 中明确列出的真实字段名\n");
        prompt.append("   - fieldTraits 是语义提示，不是字段名；不要猜测 status_code、location 之类字段\n\n");
        
        prompt.append("## 输出格式\n");
        prompt.append("返回完整的 playbooks JSON，保持原有字段不变，只增加语义字段。\n\n");
        
        prompt.append("## 可用上下文\n");
        prompt.append(buildPlaybooksContextCompact(context)).append("\n");
        
        prompt.append("## 当前 Playbooks\n");
        prompt.append(toJsonStringStripped(playbooks)).append("\n");
        
        return prompt.toString();
    }
    
    /**
     * 合并 Playbooks 语义增强结果
     * @return 命中匹配数（按 id 命中并在原 playbooks 里找到对应项）
     */
    private int mergePlaybooksSemantics(List<Map<String, Object>> playbooks, List<?> enhancedList) {
        // Behaves like mergeMetricsSemantics except that entries without an id are skipped before
        // the scan. Counting and field protection are the same.
        int matched = 0;
        for (Object item : enhancedList) {
            if (!(item instanceof Map)) continue;
            @SuppressWarnings("unchecked")
            Map<String, Object> enhancedPlaybook = (Map<String, Object>) item;
            String id = (String) enhancedPlaybook.get("id");
            if (id == null) continue;
            for (Map<String, Object> playbook : playbooks) {
                if (id.equals(playbook.get("id"))) {
                    // 合并除 id 外的字段，证据保护字段跳过
                    for (Map.Entry<?, ?> entry : enhancedPlaybook.entrySet()) {
                        String key = (String) entry.getKey();
                        if ("id".equals(key)) continue;
                        applyProtectedMerge(playbook, key, entry.getValue());
                    }
                    matched++;
                    break;
                }
            }
        }
        return matched;
    }

    /**
     * 带回调的分批增强处理（每批带重试）
     */
    private boolean enhanceTableScopedInBatchesWithCallback(String scope, Map<String, Object> doc, 
                                                              List<Map<String, Object>> items, 
                                                              EnhancementContext context,
                                                              int batchSize,
                                                              StreamEnhancementCallback callback) {
        // Example: 23 entities with batch size 10 give ceil(23 / 10) = 3 batches covering indexes
        // 0-9, 10-19 and 20-22. batchItems is a subList view that stays valid only while items is
        // not structurally changed. mergeBatchResult edits only the maps inside, so the view
        // remains usable.
        String listKey = getListKey(scope);
        int totalBatches = (int) Math.ceil((double) items.size() / batchSize);
        int successfulBatches = 0;
        List<String> batchWarnings = new ArrayList<>();

        for (int batchIndex = 0; batchIndex < totalBatches; batchIndex++) {
            // 检查取消标志
            if (context.isCancelled()) {
                log.info("[LlmEnhancement] Batch processing cancelled at batch {}/{}", batchIndex + 1, totalBatches);
                break;
            }

            int start = batchIndex * batchSize;
            int end = Math.min(start + batchSize, items.size());
            List<Map<String, Object>> batchItems = items.subList(start, end);

            // 通知批次开始
            callback.onBatchStart(scope, batchIndex + 1, totalBatches, batchItems.size());
            log.info("[LlmEnhancement] Processing batch {}/{} for scope={}, items={}-{}",
                    batchIndex + 1, totalBatches, scope, start, end - 1);

            // 构建单批次文档
            Map<String, Object> batchDoc = createBatchDoc(scope, doc, batchItems, batchIndex, totalBatches);

            // 构建增强 prompt
            String prompt = buildEnhancementPrompt(scope, batchDoc, context);

            // 使用重试机制调用 LLM
            String llmResponse = callLlmWithRetry(prompt, context, scope, batchIndex);
            if (llmResponse != null && !llmResponse.isBlank()) {
                // 提取批次摘要并回调
                String summary = extractEnhancementSummary(llmResponse, scope);
                callback.onLlmResponse(scope, summary);

                // 解析并合并批次结果
                try {
                    Map<String, Object> enhanced = parseLlmResponse(llmResponse, scope);
                    if (enhanced != null && !enhanced.isEmpty()) {
                        // mergeBatchResult indexes the whole doc list, not just this batch, so a
                        // reply naming an id from another batch still counts as a match.
                        int matchedInBatch = mergeBatchResult(doc, enhanced, listKey, batchItems);
                        if (matchedInBatch > 0) {
                            successfulBatches++;
                        }
                    }
                } catch (Exception e) {
                    batchWarnings.add("Batch " + (batchIndex + 1) + " parse error: " + e.getMessage());
                    log.warn("[LlmEnhancement] Batch {} parse error for {}: {}",
                            batchIndex + 1, scope, e.getMessage());
                }
            } else {
                // 空响应也视为失败
                batchWarnings.add("Batch " + (batchIndex + 1) + " returned empty");
            }
        }

        log.info("[LlmEnhancement] Batch processing completed for scope={}, successful={}/{}",
                scope, successfulBatches, totalBatches);

        // 零命中视为整体失败
        return successfulBatches > 0;
    }

    /**
     * 提取增强摘要（用于回调）
     */
    private String extractEnhancementSummary(String llmResponse, String scope) {
        // Summaries are text for the callback only: the reply is parsed here separately from
        // parseLlmResponse. Extracted JSON that is an array fails the Map read and falls through
        // to the default text. Counts describe what the model returned, not what merged, e.g. two
        // returned terms carrying 3 and 2 synonyms report 2 terms and 5 synonyms.
        try {
            String json = extractJson(llmResponse);
            if (json == null) return scope + " 增强完成";

            Map<String, Object> parsed = objectMapper.readValue(json, Map.class);
            String listKey = getListKey(scope);
            Object itemsObj = parsed.get(listKey);

            if (itemsObj instanceof List<?> list && !list.isEmpty()) {
                int count = list.size();
                return switch (scope) {
                    case "terms" -> {
                        // 统计有多少个 synonyms
                        int synonymCount = 0;
                        for (Object item : list) {
                            if (item instanceof Map<?, ?> map) {
                                Object synonyms = map.get("synonyms");
                                if (synonyms instanceof List<?> sList) {
                                    synonymCount += sList.size();
                                }
                            }
                        }
                        if (synonymCount > 0) {
                            yield "增强 " + count + " 个术语，新增 " + synonymCount + " 个同义词";
                        }
                        yield "增强 " + count + " 个术语的描述和定义";
                    }
                    case "entities" -> "增强 " + count + " 个实体，补充属性描述和关联";
                    case "metrics" -> {
                        // 统计有 description 的指标数
                        int descCount = 0;
                        for (Object item : list) {
                            // descCount only switches between the two wordings; the reported
                            // number is always the size of the returned list.
                            if (item instanceof Map<?, ?> map && map.get("description") != null) {
                                descCount++;
                            }
                        }
                        if (descCount > 0) {
                            yield "增强 " + count + " 个指标，补充描述和计算说明";
                        }
                        yield "增强 " + count + " 个指标";
                    }
                    case "joins" -> "增强 " + count + " 个关联关系，补充关联条件";
                    case "verifiedQueries" -> "增强 " + count + " 个验证查询，优化 SQL 和描述";
                    case "playbooks" -> {
                        // 统计有多少个推荐 prompts
                        int promptCount = 0;
                        for (Object item : list) {
                            if (item instanceof Map<?, ?> map) {
                                Object prompts = map.get("suggestedPrompts");
                                if (prompts instanceof List<?> pList) {
                                    promptCount += pList.size();
                                }
                            }
                        }
                        if (promptCount > 0) {
                            yield "增强 " + count + " 个场景，新增 " + promptCount + " 个推荐问题";
                        }
                        yield "增强 " + count + " 个分析场景";
                    }
                    default -> "增强 " + count + " 个项目";
                };
            }
        } catch (Exception e) {
            log.warn("[LlmEnhancement] Failed to extract summary for {}: {}", scope, e.getMessage());
        }
        return scope + " 增强完成";
    }
    
    /**
     * 分批增强处理（每批带重试）
     */
    private boolean enhanceTableScopedInBatches(String scope, Map<String, Object> doc, 
                                                 List<Map<String, Object>> items, 
                                                 EnhancementContext context,
                                                 int batchSize) {
        // Same loop as enhanceTableScopedInBatchesWithCallback without the onBatchStart and
        // onLlmResponse events. A batch counts only when at least one id matched.
        String listKey = getListKey(scope);
        int totalBatches = (int) Math.ceil((double) items.size() / batchSize);
        int successfulBatches = 0;
        List<String> batchWarnings = new ArrayList<>();

        for (int batchIndex = 0; batchIndex < totalBatches; batchIndex++) {
            // 检查取消标志
            if (context.isCancelled()) {
                log.info("[LlmEnhancement] Batch processing cancelled at batch {}/{}", batchIndex + 1, totalBatches);
                break;
            }

            int start = batchIndex * batchSize;
            int end = Math.min(start + batchSize, items.size());
            List<Map<String, Object>> batchItems = items.subList(start, end);

            log.info("[LlmEnhancement] Processing batch {}/{} for scope={}, items={}-{}", 
                    batchIndex + 1, totalBatches, scope, start, end - 1);

            // 构建单批次文档
            Map<String, Object> batchDoc = createBatchDoc(scope, doc, batchItems, batchIndex, totalBatches);

            // 构建增强 prompt
            String prompt = buildEnhancementPrompt(scope, batchDoc, context);

            // 使用重试机制调用 LLM
            String llmResponse = callLlmWithRetry(prompt, context, scope, batchIndex);
            if (llmResponse != null && !llmResponse.isBlank()) {
                try {
                    Map<String, Object> enhanced = parseLlmResponse(llmResponse, scope);
                    if (enhanced != null && !enhanced.isEmpty()) {
                        int matchedInBatch = mergeBatchResult(doc, enhanced, listKey, batchItems);
                        if (matchedInBatch > 0) {
                            successfulBatches++;
                        }
                    }
                } catch (Exception e) {
                    batchWarnings.add("Batch " + (batchIndex + 1) + " parse error: " + e.getMessage());
                    log.warn("[LlmEnhancement] Batch {} parse error for {}: {}", 
                            batchIndex + 1, scope, e.getMessage());
                }
            } else {
                // 空响应也视为失败
                batchWarnings.add("Batch " + (batchIndex + 1) + " returned empty");
            }
        }

        log.info("[LlmEnhancement] Batch processing completed for scope={}, successful={}/{}", 
                scope, successfulBatches, totalBatches);

        // 零命中视为整体失败
        return successfulBatches > 0;
    }

    /**
     * 创建单批次文档
     */
    private Map<String, Object> createBatchDoc(String scope, Map<String, Object> originalDoc, 
                                                 List<Map<String, Object>> batchItems,
                                                 int batchIndex, int totalBatches) {
        // A shallow copy of the whole doc, so top-level fields beside the list go out with every
        // batch and count against each batch prompt. _batchInfo uses a 1-based index: batch 3 of 3
        // over 23 items with size 10 holds batchIndex 3, totalBatches 3, itemsInBatch 3,
        // totalItems 23. mergeBatchResult reads only the list key, so an echoed _batchInfo is
        // never merged.
        Map<String, Object> batchDoc = new LinkedHashMap<>(originalDoc);
        String listKey = getListKey(scope);
        
        // 替换为批次项目
        batchDoc.put(listKey, new ArrayList<>(batchItems));
        
        // 添加批次元信息
        batchDoc.put("_batchInfo", Map.of(
                "batchIndex", batchIndex + 1,
                "totalBatches", totalBatches,
                "itemsInBatch", batchItems.size(),
                "totalItems", originalDoc.get(listKey) instanceof List<?> list ? list.size() : 0
        ));
        
        return batchDoc;
    }

    /**
     * 合并批次结果
     * 按 id 构建原始索引进行匹配
     */
    private int mergeBatchResult(Map<String, Object> originalDoc, Map<String, Object> enhancedDoc, 
                                   String listKey, List<Map<String, Object>> batchItems) {
        // Unlike mergeDoc, this ignores top-level fields of the reply, skips item fields whose
        // names start with an underscore, and does not cap synonyms. Ids are compared as strings,
        // so a numeric 7 in the reply matches a draft id of "7". When two draft items share an id,
        // the later one wins the index and receives the fields.
        int matched = 0;
        Object enhancedItems = enhancedDoc.get(listKey);
        if (enhancedItems instanceof List<?> enhList) {
            // 构建按 id 的原始索引
            Map<String, Map<String, Object>> originalById = new LinkedHashMap<>();
            Object originalItems = originalDoc.get(listKey);
            if (originalItems instanceof List<?> origList) {
                for (Object item : origList) {
                    if (item instanceof Map<?, ?> rawMap) {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> map = (Map<String, Object>) rawMap;
                        Object id = map.get("id");
                        if (id != null) {
                            originalById.put(id.toString(), map);
                        }
                    }
                }
            }
            
            int notMatched = 0;
            List<String> sampleMismatched = new ArrayList<>();
            Set<String> enhancedFieldsSeen = new LinkedHashSet<>();
            for (Object item : enhList) {
                if (item instanceof Map<?, ?> rawMap) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> map = (Map<String, Object>) rawMap;
                    Object id = map.get("id");
                    String idStr = id != null ? id.toString() : null;

                    // 诊断：记录最多 8 个增强字段名
                    if (enhancedFieldsSeen.size() < 8) {
                        for (String k : map.keySet()) {
                            enhancedFieldsSeen.add(k);
                            if (enhancedFieldsSeen.size() >= 8) {
                                break;
                            }
                        }
                    }

                    // 按 id 查找原始项，替换为增强内容
                    if (idStr != null && originalById.containsKey(idStr)) {
                        Map<String, Object> original = originalById.get(idStr);
                        // 跳过 id 与下划线开头的内部字段
                        for (Map.Entry<String, Object> entry : map.entrySet()) {
                            if (!entry.getKey().equals("id") && !entry.getKey().startsWith("_")) {
                                original.put(entry.getKey(), entry.getValue());
                            }
                        }
                        matched++;
                    } else {
                        notMatched++;
                        if (sampleMismatched.size() < 3) {
                            sampleMismatched.add(idStr);
                        }
                    }
                }
            }

            // 0 命中时输出详细诊断
            if (matched == 0 && notMatched > 0) {
                log.warn("[LlmEnhancement] mergeBatchResult listKey={} 0 命中！enhanced={} 项无一匹配 origIds。"
                                + " 原始 IDs 样本={} | enhanced IDs 样本={} | enhanced 字段样本={}",
                        listKey, notMatched,
                        originalById.keySet().stream().limit(3).toList(),
                        sampleMismatched,
                        enhancedFieldsSeen);
            }
        }
        return matched;
    }

    /**
     * 截断文档中的字段值，避免超出 Token 限制
     * 
     * 截断规则：
     * 1. 字符串字段：截断到 MAX_FIELD_VALUE_LENGTH
     * 2. Map/List 字段：原样保留
     * 3. verifiedQueries 的 sql 字段：允许更长（4000）
     */
    private Map<String, Object> truncateDocForLlm(Map<String, Object> doc, String scope) {
        // The doc and each list item are copied one level deep; nested maps and lists are shared
        // with doc rather than copied, and non-map list elements are left out of the copy.
        // Example: a 250-character description becomes its first 200 characters plus
        // ...[truncated]. A 3000-character sql in verifiedQueries stays whole under the 4000
        // limit.
        Map<String, Object> truncated = new LinkedHashMap<>(doc);
        String listKey = getListKey(scope);
        Object items = truncated.get(listKey);
        
        if (items instanceof List<?> list) {
            List<Map<String, Object>> truncatedItems = new ArrayList<>();
            for (Object item : list) {
                if (item instanceof Map<?, ?> rawItem) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> originalItem = (Map<String, Object>) rawItem;
                    Map<String, Object> truncatedItem = new LinkedHashMap<>();
                    
                    for (Map.Entry<String, Object> entry : originalItem.entrySet()) {
                        String key = entry.getKey();
                        Object value = entry.getValue();
                        
                        // 根据字段类型决定截断长度
                        int maxLen = MAX_FIELD_VALUE_LENGTH;
                        if ("verifiedQueries".equals(scope) && "sql".equals(key)) {
                            maxLen = SQL_FIELD_MAX_LENGTH;  // SQL 字段允许更长
                        }
                        
                        if (value instanceof String str) {
                            if (str.length() > maxLen) {
                                // 截断并标记
                                truncatedItem.put(key, str.substring(0, maxLen) + "...[truncated]");
                            } else {
                                truncatedItem.put(key, str);
                            }
                        } else if (value instanceof Map || value instanceof List) {
                            // 保留复杂结构引用，不递归截断嵌套结构
                            truncatedItem.put(key, value);
                        } else {
                            truncatedItem.put(key, value);
                        }
                    }
                    truncatedItems.add(truncatedItem);
                }
            }
            truncated.put(listKey, truncatedItems);
        }
        
        return truncated;
    }

    /**
     * 估算文档的 Token 数量
     * 
     * 这是一个简化的估算，实际 Token 数可能略有差异
     */
    private int estimateTokens(Map<String, Object> doc) {
        // Serialization uses pretty printing, so indentation and newlines count as characters too.
        // Example: 100 Han characters and 301 others estimate 100 * 2 + 301 / 2 = 200 + 150 = 350
        // tokens, the odd character lost to integer division. A serialization failure returns
        // MAX_PROMPT_TOKENS (8000).
        try {
            String json = objectMapper.writerWithDefaultPrettyPrinter()
                    .writeValueAsString(doc);
            
            // 简单估算：中文字符按 2 tokens，其他按 0.5 tokens
            int chineseChars = 0;
            int otherChars = 0;
            
            for (char c : json.toCharArray()) {
                if (Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN) {
                    chineseChars++;
                } else {
                    otherChars++;
                }
            }
            
            return chineseChars * AVG_TOKENS_PER_CHAR + (otherChars / 2);
        } catch (Exception e) {
            return MAX_PROMPT_TOKENS; // 出错时返回最大值
        }
    }

    /**
     * 增强领域级数据（pack, playbooks）
     */
    private boolean enhanceDomainScoped(String scope, Map<String, Object> docs, EnhancementContext context) {
        // Handles pack and playbooks with one call through callLlm, which has neither an
        // empty-reply retry nor a cancellation check. Success rests only on a non-empty parsed
        // map, because mergeDoc's match result does not change the return. For pack, getListKey
        // falls back to the name pack, so mergeDoc merges only top-level fields unless the pack
        // doc holds a list under that key.
        Map<String, Object> doc = (Map<String, Object>) docs.get(scope);
        if (doc == null) {
            return false;
        }

        // 确保截断后的 doc 用于 Prompt
        Map<String, Object> truncatedDoc = truncateDocForLlm(doc, scope);
        
        // 构建增强 prompt（使用截断后的文档）
        String prompt = buildDomainEnhancementPrompt(scope, docs, truncatedDoc, context);
        
        // Token 预算检查 for domain scope
        if (prompt.length() > 16000) { // 域级 prompt 更保守
            // The 16000 limit counts characters of the finished prompt, not estimated tokens. The
            // fallback prompt drops the entity and metric summaries and, for playbooks, uses the
            // compact context; it is sent even if it is still over the limit.
            log.warn("[LlmEnhancement] Prompt too long for scope={}, length={}, truncating summary", 
                    scope, prompt.length());
            // 进一步缩减上下文
            prompt = buildMinimalDomainEnhancementPrompt(scope, truncatedDoc, context, docs);
        }

        // 调用 LLM
        String llmResponse = callLlm(prompt, context, scope);
        if (llmResponse == null || llmResponse.isBlank()) {
            return false;
        }

        try {
            // 解析并合并结果
            Map<String, Object> enhanced = parseLlmResponse(llmResponse, scope);
            if (enhanced == null || enhanced.isEmpty()) {
                return false;
            }

            // 合并到原文档
            mergeDoc(scope, doc, enhanced);
            return true;
        } catch (Exception e) {
            log.warn("[LlmEnhancement] Failed to parse LLM response for {}: {}", scope, e.getMessage());
            return false;
        }
    }

    /**
     * 构建表级增强 prompt
     */
    private String buildEnhancementPrompt(String scope, Map<String, Object> doc, EnhancementContext context) {
        // The doc is written as compact single-line JSON, unlike the pretty output of the domain
        // prompts. The sampling block is cut at 2000 characters, so the last table section can end
        // mid-line.
        StringBuilder prompt = new StringBuilder();
        
        // 领域和业务上下文
        prompt.append("Domain: ").append(context.domain()).append("\n");
        prompt.append("Tables: ").append(String.join(", ", context.selectedTables())).append("\n");
        
        // 提供数据采样信息（帮助 LLM 更准确地推断字段语义）
        if (context.sampling() != null && !context.sampling().isEmpty()) {
            String samplingContext = buildSamplingContext(context.sampling());
            // 限制采样信息长度
            if (samplingContext.length() > 2000) {
                samplingContext = samplingContext.substring(0, 2000) + "\n... (truncated)\n";
            }
            prompt.append("## Data Samples:\n").append(samplingContext);
        }
        
        // 提供完整上下文给 playbooks scope（使用 allDocs 信息）
        if ("playbooks".equals(scope)) {
            prompt.append(buildPlaybooksContextCompact(context));
        }
        
        // 当前文档
        prompt.append("\nJSON to enhance:\n");
        try {
            prompt.append(objectMapper.writeValueAsString(doc));
        } catch (Exception e) {
            prompt.append(doc.toString());
        }
        
        // 明确目标
        prompt.append("\n\nScope: ").append(scope);
        
        return prompt.toString();
    }
    
    /**
     * 构建 Playbooks 场景规划的完整上下文
     * 汇总 pack、metrics、terms、entities 为业务叙述，为 playbooks 提供语义基础
     * 
     * @param context 包含 allDocs 的 EnhancementContext
     * @return 格式化的上下文字符串
     */
    String buildPlaybooksContext(EnhancementContext context) {
        // A null context gives an empty string through the null allDocs branch of the overload
        // below.
        return buildPlaybooksContext(context != null ? context.allDocs() : null);
    }

    private String buildPlaybooksContext(Map<String, Object> allDocs) {
        StringBuilder ctx = new StringBuilder();
        // A null allDocs returns an empty string before any heading is written. Otherwise the
        // metrics, terms and entities headings are written even when that document is absent,
        // leaving an empty section.
        if (allDocs == null) return "";
        
        ctx.append("## Semantic Package (User Defined Business Context)\n");
        // pack 信息（用户定义的语义包名称与描述）
        if (allDocs.get("pack") instanceof Map<?, ?> packDoc) {
            String packName = stringValue(packDoc.get("name"));
            String packDescription = stringValue(packDoc.get("description"));
            if (packName != null && !packName.isEmpty()) {
                ctx.append("Package Name: ").append(packName).append("\n");
            }
            if (packDescription != null && !packDescription.isEmpty()) {
                ctx.append("Package Description: ").append(packDescription).append("\n");
            }
        }
        ctx.append("\n");
        
        // metrics 摘要
        ctx.append("## Available Metrics\n");
        if (allDocs.get("metrics") instanceof Map<?, ?> metricsDoc) {
            List<?> metrics = (List<?>) metricsDoc.get("metrics");
            if (metrics != null && !metrics.isEmpty()) {
                ctx.append("Total: ").append(metrics.size()).append(" metrics\n");
                // Only the first five slots are walked, and a non-map element still uses one. The
                // remainder line counts from the full size, so 12 metrics print five names and ...
                // and 7 more.
                for (int i = 0; i < Math.min(5, metrics.size()); i++) {
                    Object m = metrics.get(i);
                    if (m instanceof Map<?, ?> metric) {
                        ctx.append("- ").append(stringValue(metric.get("name")));
                        String type = stringValue(metric.get("type"));
                        if (type != null) {
                            ctx.append(" (").append(type).append(")");
                        }
                        ctx.append("\n");
                    }
                }
                if (metrics.size() > 5) {
                    ctx.append("... and ").append(metrics.size() - 5).append(" more\n");
                }
            }
        }
        ctx.append("\n");
        
        // terms 摘要
        ctx.append("## Business Terms\n");
        if (allDocs.get("terms") instanceof Map<?, ?> termsDoc) {
            List<?> terms = (List<?>) termsDoc.get("terms");
            if (terms != null && !terms.isEmpty()) {
                ctx.append("Total: ").append(terms.size()).append(" terms\n");
                for (int i = 0; i < Math.min(10, terms.size()); i++) {
                    Object t = terms.get(i);
                    if (t instanceof Map<?, ?> term) {
                        // The term name falls back from term to name. A synonyms list is flattened
                        // by stringValue, so [GMV, sales] prints as [GMV,sales].
                        String termName = firstNonBlankString(term.get("term"), term.get("name"));
                        if (!termName.isEmpty()) {
                            ctx.append("- ").append(termName);
                            String synonyms = stringValue(term.get("synonyms"));
                            if (synonyms != null && !synonyms.isEmpty()) {
                                ctx.append(" [").append(synonyms).append("]");
                            }
                            ctx.append("\n");
                        }
                    }
                }
                if (terms.size() > 10) {
                    ctx.append("... and ").append(terms.size() - 10).append(" more\n");
                }
            }
        }
        ctx.append("\n");
        
        // entities 摘要
        ctx.append("## Business Entities\n");
        // The field-naming rules are written before the entity inventory so they precede the field
        // lists they govern.
        appendPlaybooksFieldSelectionRules(ctx, false);
        if (allDocs.get("entities") instanceof Map<?, ?> entitiesDoc) {
            List<?> entities = (List<?>) entitiesDoc.get("entities");
            if (entities != null && !entities.isEmpty()) {
                ctx.append("Total: ").append(entities.size()).append(" entities\n");
                for (int i = 0; i < Math.min(5, entities.size()); i++) {
                    Object e = entities.get(i);
                    if (e instanceof Map<?, ?> entity) {
                        // The full context lists up to 30 field names per entity; the compact
                        // variant uses 15.
                        String entitySummary = buildPlaybooksEntityInventoryLine(entity, 30);
                        if (!entitySummary.isEmpty()) {
                            ctx.append("- ").append(entitySummary).append("\n");
                        }
                    }
                }
                if (entities.size() > 5) {
                    ctx.append("... and ").append(entities.size() - 5).append(" more\n");
                }
            }
        }
        ctx.append("\n");
        
        // fieldTraits（从 playbooks doc 获取）
        if (allDocs.get("playbooks") instanceof Map<?, ?> playbooksDoc) {
            // fieldTraits and domainType are read from the playbooks doc itself, the scope being
            // enhanced, not from the table scopes.
            Object fieldTraits = playbooksDoc.get("fieldTraits");
            if (fieldTraits instanceof List<?> traitsList && !traitsList.isEmpty()) {
                ctx.append("## Detected Field Traits\n");
                ctx.append("Traits: ").append(String.join(", ", 
                    traitsList.stream().map(Object::toString).toList()))
                   .append("\n");
                ctx.append("\n");
            }
            
            // domainType
            String domainType = stringValue(playbooksDoc.get("domainType"));
            if (domainType != null) {
                ctx.append("Domain Type: ").append(domainType).append("\n");
                ctx.append("\n");
            }
        }
        
        return ctx.toString();
    }
    
    /**
     * 构建 Playbooks 上下文（紧凑版本，用于严格 Token 限制场景）
     * 
     * @param context 包含 allDocs 的 EnhancementContext
     * @return 紧凑格式的上下文字符串
     */
    private String buildPlaybooksContextCompact(EnhancementContext context) {
        return buildPlaybooksContextCompact(context != null ? context.allDocs() : null);
    }

    private String buildPlaybooksContextCompact(Map<String, Object> allDocs) {
        StringBuilder ctx = new StringBuilder();
        // Produces a few dense lines. The pack description appears only when shorter than 100
        // characters, and at most five metric, term and entity names are listed with a (+N)
        // remainder. The field rule is appended even when no other section was written, so for
        // non-null allDocs the result is never empty.
        if (allDocs == null) return "";
        
        ctx.append("## Context:\n");
        // pack
        if (allDocs.get("pack") instanceof Map<?, ?> packDoc) {
            String packName = stringValue(packDoc.get("name"));
            String packDesc = stringValue(packDoc.get("description"));
            if (packName != null && !packName.isEmpty()) {
                ctx.append("Package: ").append(packName);
                if (packDesc != null && !packDesc.isEmpty() && packDesc.length() < 100) {
                    ctx.append(" - ").append(packDesc);
                }
                ctx.append("\n");
            }
        }
        // metrics 摘要
        if (allDocs.get("metrics") instanceof Map<?, ?> metricsDoc) {
            List<?> metrics = (List<?>) metricsDoc.get("metrics");
            if (metrics != null && !metrics.isEmpty()) {
                ctx.append("Metrics: ");
                ctx.append(metrics.stream().limit(5)
                    .filter(m -> m instanceof Map)
                    .map(m -> stringValue(((Map<?, ?>) m).get("name")))
                    .filter(n -> n != null && !n.isEmpty())
                    .collect(Collectors.joining(", ")));
                if (metrics.size() > 5) {
                    ctx.append(" (+").append(metrics.size() - 5).append(")");
                }
                ctx.append("\n");
            }
        }
        // terms 摘要
        if (allDocs.get("terms") instanceof Map<?, ?> termsDoc) {
            List<?> terms = (List<?>) termsDoc.get("terms");
            if (terms != null && !terms.isEmpty()) {
                ctx.append("Terms: ");
                ctx.append(terms.stream().limit(5)
                    .filter(t -> t instanceof Map)
                    .map(t -> firstNonBlankString(((Map<?, ?>) t).get("term"), ((Map<?, ?>) t).get("name")))
                    .filter(n -> !n.isEmpty())
                    .collect(Collectors.joining(", ")));
                if (terms.size() > 5) {
                    ctx.append(" (+").append(terms.size() - 5).append(")");
                }
                ctx.append("\n");
            }
        }
        // entities 摘要
        if (allDocs.get("entities") instanceof Map<?, ?> entitiesDoc) {
            List<?> entities = (List<?>) entitiesDoc.get("entities");
            if (entities != null && !entities.isEmpty()) {
                List<String> entitySummaries = new ArrayList<>();
                for (int i = 0; i < Math.min(5, entities.size()); i++) {
                    Object e = entities.get(i);
                    if (e instanceof Map<?, ?> entity) {
                        String entitySummary = buildPlaybooksEntityInventoryLine(entity, 15);
                        if (!entitySummary.isEmpty()) {
                            entitySummaries.add(entitySummary);
                        }
                    }
                }
                if (!entitySummaries.isEmpty()) {
                    ctx.append("Entities: ").append(String.join("; ", entitySummaries));
                    if (entities.size() > 5) {
                        ctx.append(" (+").append(entities.size() - 5).append(" more entities)");
                    }
                    ctx.append("\n");
                }
            }
        }
        // fieldTraits
        if (allDocs.get("playbooks") instanceof Map<?, ?> playbooksDoc) {
            Object fieldTraits = playbooksDoc.get("fieldTraits");
            if (fieldTraits instanceof List<?> traitsList && !traitsList.isEmpty()) {
                ctx.append("Traits: ").append(String.join(", ", 
                    traitsList.stream().map(Object::toString).toList()))
                   .append("\n");
            }
        }
        appendPlaybooksFieldSelectionRules(ctx, true);
        return ctx.toString();
    }

    private void appendPlaybooksFieldSelectionRules(StringBuilder ctx, boolean compact) {
        // Both forms carry the same rule. The compact form is a single line for tight prompts,
        // while the full form uses three lines under a heading.
        if (compact) {
            ctx.append("IMPORTANT: fieldTraits are semantic hints only; preferredDimensions must use exact field names from entity.fields and never invent names like status_code or location unless they explicitly exist.\n");
            return;
        }
        ctx.append("IMPORTANT:\n");
        ctx.append("- fieldTraits are semantic hints only, not concrete field names.\n");
        ctx.append("- preferredDimensions must reference exact field names from entity.fields.\n");
        ctx.append("- Never invent fields like status_code or location unless they explicitly appear in entity.fields.\n");
    }

    private String buildPlaybooksEntityInventoryLine(Map<?, ?> entity, int fieldLimit) {
        // Example: {name: Order, tableRole: fact, table: orders, primaryKey: id, timeField:
        // created_at} with 20 named fields and a limit of 15 yields Order (fact, table=orders,
        // pk=id, time=created_at): fields=the first 15 names (+5 more). An entity with neither
        // name nor table returns an empty string, which callers skip. One without field names ends
        // in fields=(not provided).
        String entityName = firstNonBlankString(entity.get("name"), entity.get("table"));
        if (entityName.isEmpty()) {
            return "";
        }
        List<String> headerParts = new ArrayList<>();
        String entityType = firstNonBlankString(entity.get("tableRole"), entity.get("entityType"));
        if (!entityType.isEmpty()) {
            headerParts.add(entityType);
        }
        String tableName = firstNonBlankString(entity.get("table"));
        if (!tableName.isEmpty()) {
            headerParts.add("table=" + tableName);
        }
        String primaryKey = firstNonBlankString(entity.get("primaryKey"));
        if (!primaryKey.isEmpty()) {
            headerParts.add("pk=" + primaryKey);
        }
        String timeField = firstNonBlankString(entity.get("timeField"));
        if (!timeField.isEmpty()) {
            headerParts.add("time=" + timeField);
        }

        StringBuilder summary = new StringBuilder(entityName);
        if (!headerParts.isEmpty()) {
            summary.append(" (").append(String.join(", ", headerParts)).append(")");
        }

        List<String> fieldNames = extractEntityFieldNames(entity);
        if (fieldNames.isEmpty()) {
            summary.append(": fields=(not provided)");
            return summary.toString();
        }

        int visibleCount = Math.min(fieldLimit, fieldNames.size());
        List<String> visibleFieldNames = fieldNames.subList(0, visibleCount);
        summary.append(": fields=").append(String.join(", ", visibleFieldNames));
        if (fieldNames.size() > visibleCount) {
            summary.append(" (+").append(fieldNames.size() - visibleCount).append(" more)");
        }
        return summary.toString();
    }

    private List<String> extractEntityFieldNames(Map<?, ?> entity) {
        // Names keep their first-seen order and repeats are dropped. Entries without a name and a
        // fields value that is not a list yield nothing.
        if (!(entity.get("fields") instanceof List<?> fields)) {
            return List.of();
        }
        Set<String> fieldNames = new LinkedHashSet<>();
        for (Object fieldObj : fields) {
            if (fieldObj instanceof Map<?, ?> field) {
                String fieldName = firstNonBlankString(field.get("name"));
                if (!fieldName.isEmpty()) {
                    fieldNames.add(fieldName);
                }
            }
        }
        return new ArrayList<>(fieldNames);
    }

    private String stringValue(Object value) {
        // Lists are joined with a bare comma and no spaces, so [a, b] becomes a,b, and other
        // objects use toString. null stays null so callers can test for absence.
        if (value == null) return null;
        if (value instanceof List<?> list) {
            return String.join(",", list.stream().map(Object::toString).toList());
        }
        return value.toString();
    }

    private String firstNonBlankString(Object... values) {
        // Returns the first argument whose string form is non-blank, otherwise an empty string,
        // never null. Whitespace-only values are passed over, so (" ", orders) gives orders.
        for (Object value : values) {
            String text = stringValue(value);
            if (text != null && !text.isBlank()) {
                return text;
            }
        }
        return "";
    }
    
    /**
     * 构建采样上下文摘要
     * 帮助 LLM 理解数据特征和模式
     */
    private String buildSamplingContext(Map<String, Object> sampling) {
        // Reads sampling.perTable as a list of maps holding table, sampleValues and enumValues,
        // and cuts sample lists to five values and enum lists to ten. A column whose value is not
        // a list prints its name with nothing after the colon. An absent table name prints as null
        // through String.valueOf.
        StringBuilder sb = new StringBuilder();
        Object perTable = sampling.get("perTable");
        if (perTable instanceof List<?> tables) {
            for (Object tableObj : tables) {
                if (tableObj instanceof Map<?, ?> table) {
                    String tableName = String.valueOf(table.get("table"));
                    Object sampleValues = table.get("sampleValues");
                    Object enumValues = table.get("enumValues");
                    
                    sb.append("### Table: ").append(tableName).append("\n");
                    
                    // 样本数据（前5个值）
                    if (sampleValues instanceof Map<?, ?> samples) {
                        sb.append("**Sample values (top 5 per column):**\n");
                        for (Map.Entry<?, ?> entry : samples.entrySet()) {
                            sb.append("- ").append(entry.getKey()).append(": ");
                            if (entry.getValue() instanceof List<?> values) {
                                sb.append(values.stream().limit(5).toList());
                            }
                            sb.append("\n");
                        }
                    }
                    
                    // 枚举值（帮助识别分类字段）
                    if (enumValues instanceof Map<?, ?> enums) {
                        sb.append("**Enum-like fields:**\n");
                        for (Map.Entry<?, ?> entry : enums.entrySet()) {
                            sb.append("- ").append(entry.getKey()).append(": ");
                            if (entry.getValue() instanceof List<?> values) {
                                sb.append(values.stream().limit(10).toList());
                            }
                            sb.append("\n");
                        }
                    }
                    sb.append("\n");
                }
            }
        }
        return sb.toString();
    }

    /**
     * 构建领域级增强 prompt
     */
    private String buildDomainEnhancementPrompt(String scope, Map<String, Object> allDocs, 
                                                  Map<String, Object> truncatedDoc, 
                                                  EnhancementContext context) {
        // allDocs here is the working document map handed over by enhanceDomainScoped, so the
        // summaries reflect scopes already enhanced earlier in the same run. Scopes other than
        // playbooks get at most ten entity lines and five metric names. pack also gets a field
        // whitelist and a list of fixed fields in its instructions.
        StringBuilder prompt = new StringBuilder();
        prompt.append("You are a semantic layer expert. Enhance the ").append(scope).append(" for this domain.\n\n");
        
        // 领域上下文
        prompt.append("Domain: ").append(context.domain()).append("\n\n");
        
        // 提供完整文档上下文（使用 allDocs）
        if ("playbooks".equals(scope)) {
            // playbooks 需要 pack + metrics + terms + entities 摘要作为语义基础
            prompt.append(buildPlaybooksContext(allDocs)).append("\n");
        } else {
            // 其他 scope 仅提供 entities 和 metrics 摘要（节省 Token）
            if (allDocs.get("entities") instanceof Map<?, ?> entitiesDocRaw) {
                @SuppressWarnings("unchecked")
                Map<String, Object> entitiesDoc = (Map<String, Object>) entitiesDocRaw;
                prompt.append("Entities summary (top 10):\n");
                List<Map<String, Object>> entities = extractList(entitiesDoc, "entities");
                if (entities != null) {
                    int count = 0;
                    for (Map<String, Object> entity : entities) {
                        // count++ is tested before the increment takes effect, so the eleventh
                        // entity breaks the loop and exactly ten lines are written.
                        if (count++ >= 10) break;
                        prompt.append("- ").append(entity.get("name"))
                              .append(" (").append(entity.get("table")).append(")\n");
                    }
                    if (entities.size() > 10) {
                        prompt.append("... and ").append(entities.size() - 10).append(" more entities\n");
                    }
                }
            }
            
            if (allDocs.get("metrics") instanceof Map<?, ?> metricsDocRaw) {
                @SuppressWarnings("unchecked")
                Map<String, Object> metricsDoc = (Map<String, Object>) metricsDocRaw;
                prompt.append("\nMetrics summary:\n");
                List<Map<String, Object>> metrics = extractList(metricsDoc, "metrics");
                if (metrics != null) {
                    prompt.append("Total metrics: ").append(metrics.size()).append("\n");
                    int count = 0;
                    for (Map<String, Object> metric : metrics) {
                        if (count++ >= 5) break;
                        prompt.append("- ").append(metric.get("name")).append("\n");
                    }
                }
            }
        }
        
        // 当前文档（使用截断后的副本）
        prompt.append("\nCurrent ").append(scope).append(" JSON:\n");
        try {
            prompt.append(objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(truncatedDoc));
        } catch (Exception e) {
            prompt.append(truncatedDoc.toString());
        }
        
        prompt.append("\n\nEnhancement instructions:\n");
        if ("pack".equals(scope)) {
            // pack 仅增强白名单字段
            prompt.append("- 仅修改/优化以下白名单字段，禁止返回其它任何字段：\n");
            prompt.append("    description, keywords, defaultMetrics, defaultDimensions, defaultTimeFields\n");
            prompt.append("- 不要返回：terms, entities, metrics, joins, verifiedQueries, playbooks 等子 doc\n");
            prompt.append("- 不要修改固定字段：schemaVersion, domain, name, status, sourceKind, tableRegistry, defaultTables\n");
            prompt.append("- description 控制在 1-2 句话内（≤ 80 字）\n");
            prompt.append("- keywords 5-10 个，避免冗余\n");
            prompt.append("- 输出必须是完整有效 JSON（任何截断都视为无效，整个增强会被丢弃）\n");
        } else {
            prompt.append("1. Improve business descriptions\n");
            prompt.append("2. Add relevant keywords and intent signals\n");
            prompt.append("3. Ensure consistency with entities and metrics\n");
            prompt.append("4. Return the enhanced JSON with the same structure\n");
        }
        prompt.append("\nReturn only valid JSON, no explanations.");
        
        return prompt.toString();
    }

    /**
     * 构建最小化领域级 prompt（用于降级场景）
     * allDocs 仅用于 playbooks 的紧凑上下文
     */
    private String buildMinimalDomainEnhancementPrompt(String scope, Map<String, Object> truncatedDoc, 
                                                         EnhancementContext context, Map<String, Object> allDocs) {
        // Keeps the domain, the selected tables, the truncated doc and the instructions, and drops
        // the entity and metric summaries. playbooks gets only the compact context from the
        // working document map.
        StringBuilder prompt = new StringBuilder();
        prompt.append("You are a semantic layer expert. Enhance the ").append(scope).append(" for this domain.\n\n");
        prompt.append("Domain: ").append(context.domain()).append("\n");
        prompt.append("Tables: ").append(String.join(", ", context.selectedTables())).append("\n\n");
        
        // playbooks 提供紧凑版上下文
        if ("playbooks".equals(scope)) {
            prompt.append(buildPlaybooksContextCompact(allDocs)).append("\n");
        }
        
        // 仅提供当前 scope 的 doc
        prompt.append("Current ").append(scope).append(" JSON:\n");
        try {
            prompt.append(objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(truncatedDoc));
        } catch (Exception e) {
            prompt.append(truncatedDoc.toString());
        }
        
        prompt.append("\n\nEnhancement instructions:\n");
        if ("pack".equals(scope)) {
            prompt.append("- 仅修改字段：description, keywords, defaultMetrics, defaultDimensions, defaultTimeFields\n");
            prompt.append("- 不要返回 terms/entities/metrics/joins/playbooks 子结构\n");
            prompt.append("- 不要修改 schemaVersion/domain/name/status/sourceKind/tableRegistry/defaultTables\n");
            prompt.append("- description ≤ 80 字；keywords 5-10 个\n");
            prompt.append("- 输出必须完整有效 JSON（截断视为无效）\n");
        } else {
            prompt.append("1. Improve business descriptions\n");
            prompt.append("2. Add relevant keywords for better semantic matching\n");
            prompt.append("3. Return the enhanced JSON with the same structure\n");
        }
        prompt.append("\nReturn only valid JSON, no explanations.");
        
        return prompt.toString();
    }

    private String requestEnhancement(String prompt, EnhancementContext context, String scope) {
        // One logical request can become up to three calls. With a registered schema it tries
        // json_schema, then json_object, then no response format, and only an exception from the
        // last attempt reaches the caller; without a schema it makes a single plain call. Every
        // attempt uses the scope's options and the same domainContext segment, which is null when
        // the context has no allDocs.
        LLMClient.RequestOptions baseOpts = enhancementRequestOptionsForScope(scope);

        // 按 scope 取 json_schema：命中后优先用，失败再降级 json_object → 纯文本
        Map<String, Object> jsonSchemaFmt = EnhancementSchemaRegistry.schemaForScope(scope);
        String domainContext = buildDomainSchemaContextSegment(context);
        if (jsonSchemaFmt == null) {
            // 该 scope 未注册 schema，仍携带可缓存域上下文
            return promptManager.generateEnhancementOrThrow(prompt, context.connectionId(),
                    baseOpts, domainContext);
        }

        try {
            return promptManager.generateEnhancementOrThrow(prompt, context.connectionId(),
                    baseOpts.withResponseFormat(jsonSchemaFmt), domainContext);
        } catch (Exception primary) {
            log.warn("[LlmEnhancement] json_schema 失败 scope={}, 降级 json_object: {}", scope, primary.getMessage());
            try {
                return promptManager.generateEnhancementOrThrow(prompt, context.connectionId(),
                        baseOpts.withResponseFormat(EnhancementSchemaRegistry.jsonObjectResponseFormat()),
                        domainContext);
            } catch (Exception secondary) {
                log.warn("[LlmEnhancement] json_object 失败 scope={}, 降级纯文本: {}", scope, secondary.getMessage());
                return promptManager.generateEnhancementOrThrow(prompt, context.connectionId(), baseOpts, domainContext);
            }
        }
    }

    /**
     * 从 EnhancementContext.allDocs 抽取 per-table 细粒度 schema 段（列 + 类型 + 角色 + 注释），
     * 作为跨批次复用的域上下文。
     */
    String buildDomainSchemaContextSegment(EnhancementContext context) {
        // Returns null only when context or allDocs is null, because the header line is always
        // written and the final isBlank test cannot trigger otherwise. The entities branch lists
        // every entity with up to 30 field rows. Without an entities map it lists the selected
        // table names instead, and an entities map with an empty list adds nothing.
        if (context == null) return null;
        Map<String, Object> allDocs = context.allDocs();
        if (allDocs == null) return null;

        StringBuilder sb = new StringBuilder();
        sb.append("[Per-Domain Schema Context — cached across batches]\n");

        Object packObj = allDocs.get("pack");
        if (packObj instanceof Map<?, ?> packMap) {
            String packName = stringValue(packMap.get("name"));
            String packDesc = stringValue(packMap.get("description"));
            if ((packName != null && !packName.isBlank())
                    || (packDesc != null && !packDesc.isBlank())) {
                sb.append("## 语义包业务背景\n");
                if (packName != null && !packName.isBlank()) sb.append("- 名称：").append(packName).append("\n");
                if (packDesc != null && !packDesc.isBlank()) sb.append("- 描述：").append(packDesc).append("\n");
                sb.append("\n");
            }
        }

        Object entitiesObj = allDocs.get("entities");
        if (entitiesObj instanceof Map<?, ?> entitiesMap) {
            Object listObj = entitiesMap.get("entities");
            if (listObj instanceof List<?> entityList && !entityList.isEmpty()) {
                sb.append("## 涉及表 Schema（列名 | 类型 | 角色 | 注释）\n");
                for (Object e : entityList) {
                    if (!(e instanceof Map<?, ?> entity)) continue;
                    String table = stringValue(entity.get("table"));
                    String name = stringValue(entity.get("name"));
                    String pk = stringValue(entity.get("primaryKey"));
                    String tf = stringValue(entity.get("timeField"));
                    // A blank table name falls back to the entity id, and if that is also absent
                    // the heading reads (unknown).
                    if (table == null || table.isBlank()) {
                        table = stringValue(entity.get("id"));
                    }
                    sb.append("### ").append(table != null ? table : "(unknown)");
                    if (name != null && !name.isBlank()) sb.append("（").append(name).append("）");
                    sb.append("\n");
                    if (pk != null && !pk.isBlank()) sb.append("- 主键：").append(pk).append("\n");
                    if (tf != null && !tf.isBlank()) sb.append("- 时间字段：").append(tf).append("\n");

                    Object fields = entity.get("fields");
                    if (fields instanceof List<?> fieldList && !fieldList.isEmpty()) {
                        sb.append("\n| name | type | role | comment |\n");
                        sb.append("|---|---|---|---|\n");
                        int count = 0;
                        for (Object f : fieldList) {
                            if (!(f instanceof Map<?, ?> field)) continue;
                            // The 31st map field writes the overflow row and stops. Its count is
                            // fieldList.size() - 30, which also counts non-map entries; 45 fields
                            // print 30 rows and a row for 15 more fields.
                            if (count++ >= 30) {
                                sb.append("| ... | ")
                                        .append(fieldList.size() - 30)
                                        .append(" more fields | | |\n");
                                break;
                            }
                            sb.append("| ").append(safeCell(stringValue(field.get("name"))))
                                    .append(" | ").append(safeCell(stringValue(field.get("type"))))
                                    .append(" | ").append(safeCell(stringValue(field.get("semanticRole"))))
                                    .append(" | ").append(safeCell(stringValue(field.get("description"))))
                                    .append(" |\n");
                        }
                    }
                    sb.append("\n");
                }
            }
        } else if (context.selectedTables() != null && !context.selectedTables().isEmpty()) {
            sb.append("## 涉及表\n");
            for (String t : context.selectedTables()) sb.append("- ").append(t).append("\n");
            sb.append("\n");
        }

        String out = sb.toString();
        return out.isBlank() ? null : out;
    }

    private static String safeCell(String s) {
        // Replacing newlines with spaces and pipes with slashes keeps each value inside one
        // Markdown table cell, so a|b followed by a newline and c becomes a/b c.
        if (s == null || s.isEmpty()) return "";
        return s.replace("\n", " ").replace("|", "/").trim();
    }

    private String callLlm(String prompt, EnhancementContext context, String scope) {
        // Turns any exception from requestEnhancement into null. There is no empty-reply retry and
        // no cancellation check, unlike callLlmWithRetry.
        try {
            return requestEnhancement(prompt, context, scope);
        } catch (Exception e) {
            log.warn("[LlmEnhancement] LLM call failed: {}", e.getMessage());
            return null;
        }
    }
    
    /**
     * 带重试和指数退避的 LLM 调用
     * 仅对空响应重试；调用抛出异常时直接结束
     * 
     * @param prompt prompt 文本
     * @param context 增强上下文
     * @param scope 增强范围
     * @param batchIndex 批次索引
     * @return 响应内容，失败返回 null
     */
    private String callLlmWithRetry(String prompt, EnhancementContext context, String scope, int batchIndex) {
        // A non-blank reply returns at once, a thrown call stops with null, and cancellation is
        // checked before each attempt. A blank reply is retried once after calculateRetryDelay(1)
        // = 1000 ms, since MAX_EMPTY_RESPONSE_RETRIES is 1. That makes at most two attempts, each
        // of which may be up to three calls inside requestEnhancement.
        int emptyRetries = 0;
        String lastError = null;
        long callStartTime = System.currentTimeMillis();

        log.info("[LlmEnhancement] Starting LLM call for scope={}, batch={}, promptLength={}",
                scope, batchIndex, prompt != null ? prompt.length() : 0);

        while (true) {
            // 检查取消标志
            if (context.isCancelled()) {
                log.info("[LlmEnhancement] LLM call cancelled for scope={}, batch={}", scope, batchIndex);
                return null;
            }

            long attemptStartTime = System.currentTimeMillis();
            try {
                log.info("[LlmEnhancement] Calling LLM for scope={}, batch={}, emptyRetry={}/{}",
                        scope, batchIndex, emptyRetries, MAX_EMPTY_RESPONSE_RETRIES);
                String response = requestEnhancement(prompt, context, scope);
                long attemptElapsed = System.currentTimeMillis() - attemptStartTime;

                if (response != null && !response.isBlank()) {
                    log.info("[LlmEnhancement] LLM call succeeded for scope={}, batch={}, emptyRetry={}, elapsed={}ms, responseLength={}",
                            scope, batchIndex, emptyRetries, attemptElapsed, response.length());
                    if (emptyRetries > 0) {
                        log.info("[LlmEnhancement] Empty-response retry succeeded for scope={}, batch={}, retry={}",
                                scope, batchIndex, emptyRetries);
                    }
                    return response;
                }

                log.warn("[LlmEnhancement] LLM returned empty response for scope={}, batch={}, emptyRetry={}, elapsed={}ms",
                        scope, batchIndex, emptyRetries, attemptElapsed);
            } catch (Exception e) {
                long attemptElapsed = System.currentTimeMillis() - attemptStartTime;
                lastError = e.getMessage();
                log.warn("[LlmEnhancement] LLM call failed for scope={}, batch={}, elapsed={}ms, error={}",
                        scope, batchIndex, attemptElapsed, e.getMessage());
                break;
            }

            // With the limit of 1, the second blank reply ends the loop and the method returns
            // null.
            if (emptyRetries >= MAX_EMPTY_RESPONSE_RETRIES) {
                break;
            }

            emptyRetries++;
            long delayMs = calculateRetryDelay(emptyRetries);
            log.info("[LlmEnhancement] Retrying empty response in {}ms for scope={}, batch={}, retry={}/{}",
                    delayMs, scope, batchIndex, emptyRetries, MAX_EMPTY_RESPONSE_RETRIES);

            try {
                Thread.sleep(delayMs);
            } catch (InterruptedException e) {
                // Restoring the interrupt flag lets the caller's thread still see the
                // interruption; retrying stops and null is returned.
                Thread.currentThread().interrupt();
                break;
            }
        }

        long totalElapsed = System.currentTimeMillis() - callStartTime;
        log.error("[LlmEnhancement] Enhancement call finished without usable response for scope={}, batch={}, totalElapsed={}ms, lastError={}",
                scope, batchIndex, totalElapsed, lastError);
        return null;
    }
    
    /**
     * 计算指数退避延迟
     * 公式：baseDelay * 2^(retryCount-1)，上限 10秒
     */
    private long calculateRetryDelay(int retryCount) {
        // Example: retry 1 gives 1000 ms, 2 gives 2000, 4 gives 8000, and 5 would give 16000,
        // capped at 10000. retryCount must be at least 1, since the shift amount is retryCount -
        // 1.
        long baseDelayMs = 1000; // 1秒基础延迟
        long maxDelayMs = 10000; // 10秒上限
        long delay = baseDelayMs * (1L << (retryCount - 1)); // 指数增长
        return Math.min(delay, maxDelayMs);
    }

    // 解析 LLM 响应，解析失败时尝试从截断的 JSON 中恢复
    private Map<String, Object> parseLlmResponse(String response, String scope) {
        // Text starting with { becomes the map, and text starting with [ becomes a list wrapped
        // under the scope's list key (scenarios for playbooks, queries for verifiedQueries);
        // anything else returns null. On a parse error it extracts again and, for objects only,
        // tries recoverTruncatedJsonObject. A recovered map is returned only when it differs from
        // the input and is non-empty.
        try {
            String json = extractJson(response);
            if (json == null) {
                return null;
            }

            // 尝试解析为对象或数组
            if (json.trim().startsWith("{")) {
                return objectMapper.readValue(json, Map.class);
            } else if (json.trim().startsWith("[")) {
                List<?> list = objectMapper.readValue(json, List.class);
                // 包装为 {listKey: list} 格式
                String listKey = getListKey(scope);
                Map<String, Object> wrapped = new LinkedHashMap<>();
                wrapped.put(listKey, list);
                return wrapped;
            }

            return null;
        } catch (Exception e) {
            log.warn("[LlmEnhancement] Failed to parse JSON for {}: {}", scope, e.getMessage());
            // 尝试截断后解析（处理 JSON 被截断的情况）
            try {
                String json = extractJson(response);
                if (json != null && json.trim().startsWith("{")) {
                    String recovered = recoverTruncatedJsonObject(json);
                    if (recovered != null && !recovered.equals(json)) {
                        Map<String, Object> partial = objectMapper.readValue(recovered, Map.class);
                        if (partial != null && !partial.isEmpty()) {
                            log.info("[LlmEnhancement] Recovered {} fields from truncated JSON for scope={}",
                                    partial.size(), scope);
                            return partial;
                        }
                    }
                }
            } catch (Exception inner) {
                // 截断恢复也失败
                log.debug("[LlmEnhancement] Recovery from truncation also failed for {}: {}", scope, inner.getMessage());
            }
            return null;
        }
    }

    /**
     * 尝试修复截断的 JSON 对象
     * 策略：通过平衡括号计数找到最后一个完整的顶级字段，截断并闭合对象
     */
    private static String recoverTruncatedJsonObject(String json) {
        // Walks the text tracking nesting depth and whether it is inside a string, with a
        // backslash skipping the next character. If depth returns to zero the object is complete,
        // and the text up to that closing bracket is returned. Otherwise it cuts at the last comma
        // at depth 1 and appends a closing brace: {"a":1,"b":[1,2 has that comma at index 6 and
        // becomes {"a":1}. Without such a comma the result is null.
        if (json == null) return null;
        String trimmed = json.trim();
        if (!trimmed.startsWith("{")) return null;

        int depth = 0;
        boolean inString = false;
        boolean escape = false;
        int lastTopLevelComma = -1;

        for (int i = 0; i < trimmed.length(); i++) {
            char c = trimmed.charAt(i);

            if (escape) {
                escape = false;
                continue;
            }
            if (c == '\\') {
                escape = true;
                continue;
            }
            if (c == '"') {
                inString = !inString;
                continue;
            }
            if (inString) continue;

            switch (c) {
                case '{', '[' -> depth++;
                case '}', ']' -> {
                    depth--;
                    if (depth == 0) {
                        // 找到了最外层闭合，JSON 是完整的
                        return trimmed.substring(0, i + 1);
                    }
                }
                case ',' -> {
                    if (depth == 1) {
                        // 顶级字段之间的逗号
                        lastTopLevelComma = i;
                    }
                }
                default -> { }
            }
        }

        if (lastTopLevelComma > 0) {
            // 截到最后一个完整字段，并闭合对象
            return trimmed.substring(0, lastTopLevelComma) + "}";
        }
        return null;
    }

    private String extractJson(String response) {
        // Fenced content wins. Otherwise an object slice from the first { to the last } is tried
        // before an array slice from the first [ to the last ], and no usable slice gives null.
        if (response == null) return null;

        String fenced = fencedContentOrNull(response);
        if (fenced != null) return fenced;
        
        // 尝试找到 JSON 对象或数组（对象优先）
        int objStart = response.indexOf('{');
        int objEnd = response.lastIndexOf('}');
        if (objStart >= 0 && objEnd > objStart) {
            return response.substring(objStart, objEnd + 1);
        }
        
        int arrStart = response.indexOf('[');
        int arrEnd = response.lastIndexOf(']');
        if (arrStart >= 0 && arrEnd > arrStart) {
            return response.substring(arrStart, arrEnd + 1);
        }
        
        return null;
    }

    private static String fencedContentOrNull(String response) {
        // 提取 markdown 代码块中的内容（去除首尾空白）
        if (response.contains("```json")) {
            int start = response.indexOf("```json") + 7;
            int end = response.indexOf("```", start);
            if (end > start) return response.substring(start, end).trim();
        }

        if (response.contains("```")) {
            int start = response.indexOf("```") + 3;
            int end = response.indexOf("```", start);
            if (end > start) return response.substring(start, end).trim();
        }
        return null;
    }

    /**
     * 合并增强内容到原文档
     * @return true=至少合并了一个项目，false=0 命中，应视为失败
     */
    private boolean mergeDoc(String scope, Map<String, Object> original, Map<String, Object> enhanced) {
        // Works in two parts. List items are merged by string id into the draft items, every field
        // except id, with synonyms capped through capSynonyms. Then every top-level key of the
        // reply except the list key is copied onto the doc, whether or not an id matched. Example:
        // {terms: [{id: t1, synonyms: [...]}, {id: zz}], version: 2} against t1 and t2 merges t1,
        // counts zz as unmatched, sets version and returns true.
        String listKey = getListKey(scope);
        Object originalItems = original.get(listKey);
        Object enhancedItems = enhanced.get(listKey);
        
        // 命中性校验 - 至少有一次 id 命中
        int matched = 0;
        int notMatched = 0;
        List<String> sampleMismatchedIds = new ArrayList<>();
        Set<String> enhancedFieldsSeen = new LinkedHashSet<>();
        if (originalItems instanceof List<?> origList && enhancedItems instanceof List<?> enhList) {
            // 构建原始项目的索引，按 id 快速查找
            Map<String, Map<String, Object>> origById = new LinkedHashMap<>();
            for (Object item : origList) {
                if (item instanceof Map<?, ?> rawMap) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> map = (Map<String, Object>) rawMap;
                    Object id = map.get("id");
                    if (id != null) {
                        origById.put(id.toString(), map);
                    }
                }
            }

            // 合并增强内容（按 id 匹配）
            for (Object item : enhList) {
                if (item instanceof Map<?, ?> rawMap) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> map = (Map<String, Object>) rawMap;
                    Object id = map.get("id");
                    String idStr = id != null ? id.toString() : null;

                    // 诊断：记录最多 8 个增强字段名（用于排查未命中）
                    if (enhancedFieldsSeen.size() < 8) {
                        for (String k : map.keySet()) {
                            enhancedFieldsSeen.add(k);
                            if (enhancedFieldsSeen.size() >= 8) {
                                break;
                            }
                        }
                    }

                    if (idStr != null && origById.containsKey(idStr)) {
                        // 按 id 查找原始项目
                        Map<String, Object> orig = origById.get(idStr);
                        // 合并增强字段
                        for (Map.Entry<String, Object> entry : map.entrySet()) {
                            if (!entry.getKey().equals("id")) {
                                Object value = entry.getValue();
                                // synonyms 去重并截到 top 3
                                if (isSynonymField(entry.getKey()) && value instanceof List<?> list) {
                                    value = capSynonyms(list);
                                }
                                orig.put(entry.getKey(), value);
                            }
                        }
                        matched++;
                    } else {
                        notMatched++;
                        if (sampleMismatchedIds.size() < 3) {
                            sampleMismatchedIds.add(idStr);
                        }
                    }
                }
            }

            if (matched == 0 && notMatched > 0) {
                log.warn("[LlmEnhancement] mergeDoc scope={} 0 命中！enhanced={} 项无一匹配 origIds。"
                                + " 原始 IDs 样本={} | enhanced IDs 样本={} | enhanced 字段样本={}",
                        scope, notMatched,
                        origById.keySet().stream().limit(3).toList(),
                        sampleMismatchedIds,
                        enhancedFieldsSeen);
            } else if (notMatched > 0) {
                log.info("[LlmEnhancement] mergeDoc scope={} matched={} notMatched={} (部分命中)", scope, matched, notMatched);
            }
        }

        // 合并其他字段
        for (Map.Entry<String, Object> entry : enhanced.entrySet()) {
            if (!entry.getKey().equals(listKey)) {
                original.put(entry.getKey(), entry.getValue());
            }
        }
        
        // 返回命中性结果
        return matched > 0;
    }

    private String getListKey(String scope) {
        // Only two scopes store their list under another key: verifiedQueries under queries and
        // playbooks under scenarios. pack and unknown scopes return their own name.
        return switch (scope) {
            case "terms" -> "terms";
            case "entities" -> "entities";
            case "metrics" -> "metrics";
            case "joins" -> "joins";
            case "verifiedQueries" -> "queries";
            case "playbooks" -> "scenarios";  // playbooks 列表字段名为 scenarios
            default -> scope;
        };
    }

    /**
     * 深拷贝文档（JSON 序列化往返）
     */
    private Map<String, Object> deepCopyDocs(Map<String, Object> docs) {
        // A JSON round trip builds fresh LinkedHashMap and ArrayList instances, so edits on the
        // copy cannot reach the caller's maps. Values become plain JSON types on the way; a Set,
        // for example, comes back as a list. If serialization fails, a one-level copy is returned
        // and nested documents stay shared.
        try {
            String json = objectMapper.writeValueAsString(docs);
            return objectMapper.readValue(json, Map.class);
        } catch (Exception e) {
            log.warn("[LlmEnhancement] Failed to deep copy docs: {}", e.getMessage());
            // 降级使用简单拷贝
            return new LinkedHashMap<>(docs);
        }
    }

    private List<Map<String, Object>> extractList(Map<String, Object> doc, String key) {
        // Returns the stored list itself with an unchecked cast, not a copy, and element types are
        // not checked. Callers iterating it as maps therefore assume JSON objects. An absent or
        // non-list value gives null.
        Object value = doc.get(key);
        if (value instanceof List<?> list) {
            return (List<Map<String, Object>>) list;
        }
        return null;
    }

    // ========== 记录类 ==========

    /** 增强结果 */
    public record EnhancementResult(
        Map<String, Object> docs,
        Set<String> enhancedScopes,
        Set<String> fallbackScopes,
        Set<String> skippedScopes,  // 跳过的Scope（无候选项目）
        List<String> warnings,
        List<String> logs
    ) {
        // 不含 skippedScopes 的简化构造器
        public EnhancementResult(Map<String, Object> docs, Set<String> enhancedScopes, 
                                  Set<String> fallbackScopes, List<String> warnings, List<String> logs) {
            // Used by enhance, which has no skipped outcome; the fresh HashSet keeps skippedScopes
            // non-null for callers.
            this(docs, enhancedScopes, fallbackScopes, new HashSet<>(), warnings, logs);
        }
    }

    /** Scope 增强结果 */
    public record ScopeEnhanceResult(
        String scope,
        Map<String, Object> docs,
        boolean enhanced,        // 是否增强成功
        boolean fallback,        // 是否降级回草稿
        boolean skipped,         // 是否跳过（无候选项目）
        String warning           // 警告信息
    ) {
        // 不含 skipped 的简化构造器
        public ScopeEnhanceResult(String scope, Map<String, Object> docs, 
                                   boolean enhanced, boolean fallback, String warning) {
            // Used for every outcome except the empty-list skip in streamEnhance, so skipped is
            // false.
            this(scope, docs, enhanced, fallback, false, warning);
        }
    }

    // ========== 流式增强支持 ==========

    /**
     * 流式增强回调接口
     * 用于实时推送 LLM 批次增强进度
     */
    public interface StreamEnhancementCallback {
        /**
         * Scope 开始处理时调用
         * @param scope 当前 Scope
         */
        void onScopeStart(String scope);

        /**
         * 批次开始时调用
         * @param scope 当前 Scope
         * @param batchIndex 批次索引（从1开始）
         * @param totalBatches 总批次数
         * @param itemCount 本批次项目数
         */
        default void onBatchStart(String scope, int batchIndex, int totalBatches, int itemCount) {
            // 默认空实现
        }
        
        /**
         * LLM 响应返回时调用
         * @param scope 当前 Scope
         * @param summary 增强摘要（如："修正 3 个表达式，推荐 2 个新指标"）
         */
        default void onLlmResponse(String scope, String summary) {
            // 默认空实现
        }
        
        /**
         * 单个 Scope 增强完成时调用
         * @param result Scope 增强结果
         */
        void onScopeComplete(ScopeEnhanceResult result);
        
        /**
         * 全部增强完成时调用
         * @param result 总体增强结果
         */
        void onComplete(EnhancementResult result);
        
        /**
         * 增强过程出错时调用
         * @param scope 失败的 Scope
         * @param error 错误信息
         */
        void onError(String scope, Exception error);
    }

    /** 增强上下文 */
    public static class EnhancementContext {
        private final String buildId;
        private final String domain;
        private final String connectionId;
        private final String project;
        /**
         * Holds the scope names as the caller gave them; enhance and streamEnhance canonicalize
         * them before any lookup.
         */
        private final Set<String> enhanceScope;
        private final List<String> selectedTables;
        private final Map<String, Object> metadata;
        /**
         * Read by buildEnhancementPrompt, which expects a perTable list inside; null or empty
         * leaves out the Data Samples section.
         */
        private final Map<String, Object> sampling;
        private final Map<String, Object> allDocs;            // 完整文档上下文（用于 playbooks scope）
        private final AtomicBoolean cancellationFlag;         // 取消标志（副本间共享）

        /** 不含 allDocs 的构造器 */
        public EnhancementContext(
            String buildId, String domain, String connectionId, String project,
            Set<String> enhanceScope, List<String> selectedTables,
            Map<String, Object> metadata, Map<String, Object> sampling) {
            // Each public constructor starts with a fresh, unset cancellation flag; only
            // withAllDocs hands an existing flag to a new instance.
            this(buildId, domain, connectionId, project, enhanceScope, selectedTables, metadata, sampling, null, new AtomicBoolean(false));
        }
        
        /** 扩展构造器 */
        public EnhancementContext(
            String buildId, String domain, String connectionId, String project,
            Set<String> enhanceScope, List<String> selectedTables,
            Map<String, Object> metadata, Map<String, Object> sampling,
            Map<String, Object> allDocs) {
            this(buildId, domain, connectionId, project, enhanceScope, selectedTables, metadata, sampling, allDocs, new AtomicBoolean(false));
        }

        private EnhancementContext(
            String buildId, String domain, String connectionId, String project,
            Set<String> enhanceScope, List<String> selectedTables,
            Map<String, Object> metadata, Map<String, Object> sampling,
            Map<String, Object> allDocs, AtomicBoolean cancellationFlag) {
            this.buildId = buildId;
            this.domain = domain;
            this.connectionId = connectionId;
            this.project = project;
            this.enhanceScope = enhanceScope;
            this.selectedTables = selectedTables;
            this.metadata = metadata;
            this.sampling = sampling;
            this.allDocs = allDocs;
            this.cancellationFlag = cancellationFlag;
        }
        
        /** 创建副本并注入 allDocs（共享取消标志） */
        public EnhancementContext withAllDocs(Map<String, Object> allDocs) {
            // The copy shares cancellationFlag with this instance, so cancel() on the caller's
            // context reaches the effectiveContext used inside enhance and streamEnhance, and the
            // reverse also holds. The other fields are the same references, not copies.
            return new EnhancementContext(
                buildId, domain, connectionId, project, enhanceScope, 
                selectedTables, metadata, sampling, allDocs, cancellationFlag
            );
        }

        public String buildId() {
            return buildId;
        }

        public String domain() {
            return domain;
        }

        public String connectionId() {
            return connectionId;
        }

        public String project() {
            return project;
        }

        public Set<String> enhanceScope() {
            return enhanceScope;
        }

        public List<String> selectedTables() {
            return selectedTables;
        }

        public Map<String, Object> metadata() {
            return metadata;
        }

        public Map<String, Object> sampling() {
            return sampling;
        }

        public Map<String, Object> allDocs() {
            return allDocs;
        }
        
        /** 检查是否已取消 */
        public boolean isCancelled() {
            // The AtomicBoolean makes a cancel() from another thread visible to the enhancement
            // loop without extra locking.
            return cancellationFlag.get();
        }
        
        /** 请求取消 */
        public void cancel() {
            // Cancellation is one-way: nothing in the class clears the flag, so a cancelled
            // context and all its copies stay cancelled.
            cancellationFlag.set(true);
        }
    }
}

/*
 * Registers fixed and caller-supplied text segments on a SystemPromptBuilder through its addCached
 * method, each under a string key with an integer as the third argument. One path adds the
 * enhancement segments: Chinese instruction text that tells the model to return only the fields
 * each strict JSON schema lists for terms, entities, metrics, joins, verified queries and
 * playbooks. That text also says to keep items whose origin is user_picked_from_history unchanged,
 * apart from their descriptive fields. The other path spreads act-mode segments over four methods,
 * which the caller invokes on the same builder. The class holds no state, so each call only
 * appends to the builder it is given.
 */
package com.mivelor.server.agent.core.prompt;

import com.mivelor.server.agent.core.SystemPromptBuilder;

import org.springframework.stereotype.Component;

/**
 * Stable cached/system-prompt segments for long-lived prompts.
 */
@Component
public class PromptCacheBuilder {

    /**
     * Adds the role, general rule and six per-section rule segments. Their text is constant, so
     * every call adds the same segments, numbered 0, 1 and 10 through 15. The only part that
     * varies between calls is the optional domain context.
     */
    public void addEnhancementCachedSegments(
            SystemPromptBuilder builder,
            String domainContextSegment) {

        // Uses the key "role" and the number 0, the same pair that addActRoleSegment uses with
        // caller-supplied text. How the builder treats a key added twice depends on
        // SystemPromptBuilder.
        builder.addCached("role",
            "你是语义层增强专家。改进给定的 JSON 定义。\n\n",
            0);

        // Holds the rules shared by every section. Keep the structure and field names, return only
        // fields the schema lists so strict json_schema does not reject the whole block, and
        // return bare JSON. Items marked user_picked_from_history keep their core fields and may
        // only gain a description and synonyms.
        builder.addCached("general_rules",
            "核心规则：\n" +
            "1. 保持原有结构和字段名不变\n" +
            "2. 只返回 schema 列出的字段（避免被 strict json_schema 拒绝整段）\n" +
            "3. 返回纯 JSON，无解释文字\n" +
            "4. 保留用户钦定字段：任何 origin==\"user_picked_from_history\" 的项目，\n" +
            "   其核心字段（source/target/condition/expression/aggregation/table/sql）必须原样保留，\n" +
            "   只能补充 description 与同义词；不要改名/换表/改公式\n",
            1);

        // ★ TERMS 增强规则（schema strict 只接受 id/synonyms/description）
        builder.addCached("terms_rules",
            "[TERMS 增强规则]\n" +
            "必须输出字段（与 schema strict 对齐，缺一项整段会被拒）：\n" +
            "  - id        : 与输入完全一致\n" +
            "  - synonyms  : 同义词数组（最多 3 个，中英混排；业务别名/缩写/口语化；宁缺毋滥，去重且不含 id/name 本身）\n" +
            "  - description: 业务定义（1-2 句话，结合表上下文，避免\"用户下单的总金额\"这种泛义模板）\n\n" +
            "禁止输出（schema 未声明，strict 模式会拒）：\n" +
            "  - term / type / mappedColumns / candidateColumns / status / confidence / evidence / synonymsZh / synonymsEn\n\n" +
            "type 提示：输入里 type=dimension_value/entity/attribute/dimension/metric 都是合法\n" +
            "rule-draft 产出，不要把它带回输出（schema 没 type 字段会拒）。\n\n" +

            "✅ 好例子（term=\"ROI\"，输入含 mappedColumns=[\"dws_campaign_day_summary.revenue_amount\", \"...cost_amount\"]）：\n" +
            "{\"id\":\"term_roi\",\"synonyms\":[\"投资回报率\",\"ROI\",\"收入产出比\"],\n" +
            " \"description\":\"广告投放总收入与总花费之比，公式 SUM(revenue_amount)/NULLIF(SUM(cost_amount),0)，衡量投放经济效益\"}\n" +
            "❌ 坏例子：description=\"一个业务术语\" 泛义；缺 synonyms；带了 type\n",
            10);

        // ★ ENTITIES 增强规则（schema strict 接受 id/description/primaryKey，name 必填但可原样回填）
        builder.addCached("entities_rules",
            "[ENTITIES 增强规则]\n" +
            "必须输出字段（与 schema strict 对齐）：\n" +
            "  - id          : 与输入完全一致\n" +
            "  - name        : 中文名称（输入已有 name 也照原样回填 —— schema strict 要求字段存在）\n" +
            "  - description : 30-100 字业务描述，应结合表的 column comment 与列名体现业务粒度\n" +
            "  - primaryKey  : 主键字段名（输入有则照填；没有就根据 schema 推断最像 PK 的字段，如 xxx_id）\n\n" +
            "禁止输出：tableRole / timeField / table / fields 等（schema strict 会拒）\n\n" +

            "✅ 好例子：\n" +
            "{\"id\":\"entity_dim_advertiser\",\"name\":\"广告主\",\"primaryKey\":\"advertiser_id\",\n" +
            " \"description\":\"广告主维度表，记录广告主基本信息、行业归属、信用等级，是所有投放数据的归因主体\"}\n",
            11);

        // ★ METRICS 增强规则（schema 只接受 5 字段 id/description/synonyms/relatedDimensions/unit）
        builder.addCached("metrics_rules",
            "[METRICS 增强规则]\n" +
            "必须输出字段（与 schema strict 对齐）：\n" +
            "  - id                 : 与输入完全一致（用于匹配回填）\n" +
            "  - description        : 业务描述 1-2 句话（口径 + 适用场景；对 ratio/rate 类说清分子分母；\n" +
            "                         ⛔ 禁止复读表达式，例如禁写\"数值字段 X 的总和\"这种）\n" +
            "  - synonyms           : 同义词数组（最多 3 个，中英混排，如 [\"点击率\",\"CTR\",\"click_through_rate\"]；宁缺毋滥，去重）\n" +
            "  - relatedDimensions  : 该指标常一起分析的维度字段（如 [\"channel\",\"date\",\"region\"]）\n" +
            "  - unit               : 单位（元/笔/个/百分比/比率；无单位填空串 \"\"，禁止 null）\n\n" +
            "禁止输出：name / synonymsZh / synonymsEn / expression / table / aggregation\n" +
            "（schema additionalProperties=false 会被拒；name 由 draft 阶段已生成）\n\n" +

            "⚠️ 用户钦定保护：origin=\"user_picked_from_history\" 的 metric，expression 是用户从历史 SQL 钦定的\n" +
            "真实公式，必须原样保留；只补 description/synonyms/relatedDimensions/unit。\n\n" +

            "✅ 好例子（compound metric）：\n" +
            "{\"id\":\"metric_ctr\",\n" +
            " \"description\":\"广告点击数与曝光数之比，反映素材吸引力；行业均值 1-5%，低于 0.5% 需排查\",\n" +
            " \"synonyms\":[\"点击率\",\"CTR\",\"click_through_rate\"],\n" +
            " \"relatedDimensions\":[\"channel\",\"creative_id\",\"date\"],\n" +
            " \"unit\":\"百分比\"}\n",
            12);

        // ★ JOINS 增强规则（schema strict 只接受 id/description/relationshipType）
        builder.addCached("joins_rules",
            "[JOINS 增强规则]\n" +
            "必须输出字段（与 schema strict 对齐）：\n" +
            "  - id              : 与输入完全一致\n" +
            "  - description     : 业务关系描述（如\"广告事件归属广告主\"）\n" +
            "  - relationshipType: 严格枚举值 ∈ [\"one-to-one\", \"one-to-many\", \"many-to-one\", \"many-to-many\", \"unknown\"]\n" +
            "                      ⚠️ 用连字符不是下划线 —— \"one_to_one\" 会被 schema 拒\n" +
            "                      推断：fact→dimension 通常 many-to-one；dim→fact 反向 one-to-many\n\n" +
            "禁止输出：source / target / condition / sourceKey / targetKey / confidence / type / on\n" +
            "（schema 没声明，strict 拒）\n\n" +

            "⚠️ 用户钦定保护：origin=\"user_picked_from_history\" 的 join 是用户在 mining 步骤\n" +
            "亲手勾的真实历史 JOIN，source/target/on 严禁修改；只补 description。\n",
            13);

        // ★ VERIFIED_QUERIES 增强规则（初始 name 是机械化拼接，必须翻译成业务可读查询名）
        builder.addCached("verified_queries_rules",
            "[VERIFIED_QUERIES 增强规则]\n" +
            "背景：rule-draft 从 mining 历史抽出的 verified query 初始 name 是机械化拼接，\n" +
            "  如 \"JOIN dws_campaign_day_summary ⇄ dim_advertiser（历史样本）\"\n" +
            "     \"SUM(revenue)/NULLIF(SUM(cost),0)（历史样本）\"\n" +
            "  这种命名工程师才看得懂，**必须翻译成业务可读的查询名**。\n\n" +

            "输出字段：\n" +
            "  - id          : 与输入完全一致\n" +
            "  - name        : ⭐ 必须按 SQL 业务含义重命名，禁止保留\"（历史样本）\"尾缀\n" +
            "                  （重命名时参考 sql 字段的真实业务动作 + 上下文 metrics/terms）\n" +
            "  - description : 1-2 句业务描述（这个 SQL 解决什么业务问题）\n" +
            "  - tags        : 数组，从 [\"trend\",\"comparison\",\"ranking\",\"anomaly\",\"validation\"] 选 1-2 个\n" +
            "  - relatedMetrics: 数组，该查询用到的指标 id 列表（从上下文 metrics 上下文挑）\n" +
            "  - parameters  : 可参数化字段，格式 {\"name\":\"time_range\",\"type\":\"date_range\",\"default\":\"last_7_days\"}\n\n" +

            "⚠️ 用户钦定保护：origin=\"user_picked_from_history\" 的 verifiedQuery，sql 字段\n" +
            "必须原样保留，只能改 name/description/tags/parameters。\n\n" +

            "✅ 好例子（输入 sql=SELECT campaign_id, SUM(click_cnt)*1.0/NULLIF(SUM(impression_cnt),0) AS ctr ... GROUP BY campaign_id ORDER BY ctr DESC）：\n" +
            "{\"id\":\"vq_mined_xxx\",\"name\":\"活动点击率 CTR 排行\",\n" +
            " \"description\":\"按活动 id 聚合点击与曝光，计算 CTR 后倒序排列，用于发现高曝光低响应的素材问题\",\n" +
            " \"tags\":[\"ranking\",\"validation\"],\"relatedMetrics\":[\"metric_ctr\"],\n" +
            " \"parameters\":[{\"name\":\"top_n\",\"type\":\"integer\",\"default\":10}]}\n" +
            "❌ 坏例子：name=\"SUM(click)/SUM(impression)（历史样本）\" 没改；description 套模板\n",
            14);

        // ★ PLAYBOOKS 增强规则
        builder.addCached("playbooks_rules",
            "[PLAYBOOKS 增强规则]\n" +
            "输出字段：id, name, description, intentSignals, suggestedPrompts, checks, preferredMetrics, preferredDimensions\n\n" +

            "preferredDimensions 约束：\n" +
            "- 只能使用上下文中提供的 entity.fields 里的精确字段名\n" +
            "- fieldTraits 只是语义提示，不是字段名\n" +
            "- 不要臆造 status_code、location 这类字段，除非它们明确出现在 entity.fields 中\n\n" +

            "Field Trait → Scenario 匹配：\n" +
            "AMOUNT → amount_analysis (checks: baseline_compare, dimension_split, anomaly_detect)\n" +
            "CHANNEL → channel_analysis (checks: dimension_split:channel, rank_filter)\n" +
            "CATEGORY → category_analysis (checks: dimension_split:category, rank_filter)\n" +
            "TIME → trend_analysis (checks: time_range_filter, trend_analyze, delta_compare)\n" +
            "USER → user_analysis (checks: group_aggregate, distribution_stat, rank_filter)\n" +
            "LOCATION → location_analysis (checks: dimension_split:location, distribution_stat)\n" +
            "STATUS → status_flow (checks: group_aggregate, distribution_stat)\n" +
            "注：channel_analysis 默认仅含横向比较步骤；当 intentSignals/examples 显式包含\"环比/同比/对比上期/趋势/变化\"等时序证据时，再额外加入 delta_compare。\n\n" +

            "Atomic Checks：time_range_filter, group_aggregate, dimension_split, delta_compare, rank_filter, anomaly_detect, trend_analyze, distribution_stat\n" +
            "Composed Checks：baseline_compare_atomic, channel_split_atomic, storage_topn_atomic, partition_risk_atomic\n\n" +

            "suggestedPrompts 格式：{\"text\":\"提示文本\",\"category\":\"trend/comparison/distribution/ranking/anomaly\",\"tags\":[\"tag1\"]}\n",
            15);

        // Null, empty and whitespace-only text are all skipped here, because isBlank is true for a
        // value such as "  ". This check differs from the isEmpty check on semanticDomainRich
        // further down.
        if (domainContextSegment != null && !domainContextSegment.isBlank()) {
            // Number 50 falls outside the 0 to 15 range this method uses for its fixed segments.
            builder.addCached("domain_context", domainContextSegment, 50);
        }
    }

    /**
     * The caller supplies the role text. It is passed through without a null check, under the same
     * "role" key and number 0 that the enhancement path uses.
     */
    public void addActRoleSegment(SystemPromptBuilder builder, String roleText) {
        builder.addCached("role", roleText, 0);
    }

    /**
     * Adds the caller's environment text under number 2, again without a null or empty check.
     */
    public void addActEnvironmentSegment(SystemPromptBuilder builder, String envText) {
        builder.addCached("environment", envText, 2);
    }

    /**
     * Adds the workspace text under number 3. Together with the role and environment methods, the
     * act segments registered so far carry the numbers 0, 2 and 3.
     */
    public void addActWorkspaceSegment(SystemPromptBuilder builder, String workspaceText) {
        builder.addCached("workspace", workspaceText, 3);
    }

    /**
     * Adds the remaining act segments, numbered 20, 30, 40, 70, 80, 90 and 95. The rules,
     * completion, grounding and language texts are added unconditionally, whatever value the
     * caller passes, including null. Style and the rich semantic domain are each optional, under
     * different conditions.
     */
    public void addActPostToolsCachedSegments(
            SystemPromptBuilder builder,
            String rulesText,
            String completionText,
            String groundingText,
            String styleText,
            String languageText,
            String semanticDomainRich) {
        // The rules, completion and grounding segments are registered in that order, under numbers
        // 20, 30 and 40, with no validation of their text.
        builder.addCached("rules", rulesText, 20);
        builder.addCached("completion", completionText, 30);
        builder.addCached("grounding", groundingText, 40);
        // The mode line is fixed text rather than a parameter, so every call through this method
        // marks the prompt as act mode.
        builder.addCached("mode", "Current mode: act", 70);
        // Style is skipped only when it is null. An empty or whitespace-only string is still added
        // under number 80.
        if (styleText != null) {
            builder.addCached("style", styleText, 80);
        }
        // Language has no guard, so a null languageText is passed straight to addCached.
        builder.addCached("language", languageText, 90);
        // Only null or empty text is skipped. A whitespace-only value such as " " passes isEmpty
        // and is added under number 95, unlike the isBlank check used for domain context.
        if (semanticDomainRich != null && !semanticDomainRich.isEmpty()) {
            builder.addCached("semantic_domain_rich", semanticDomainRich, 95);
        }
    }

}

package com.mivelor.server.agent.semantic;

import org.springframework.stereotype.Component;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Orders candidate tables for a question: the question's subject (sales, user, product, traffic,
 * inventory) is inferred from its words, and tables whose names carry that subject's words rank
 * first; among equals, summary layers (ads, dws) come before detail (dwd) and raw (ods) layers.
 */
@Component
public class TableCandidateScorer {

    /** Intent → words in a question that signal it. */
    private static final Map<String, List<String>> QUESTION_WORDS = new LinkedHashMap<>();
    /** Intent → words in a table name that match it. */
    private static final Map<String, List<String>> TABLE_WORDS = new LinkedHashMap<>();

    static {
        QUESTION_WORDS.put("sales", List.of("销售", "订单", "交易", "收入", "营收", "gmv", "金额", "sales", "order", "revenue", "trade", "pay"));
        QUESTION_WORDS.put("user", List.of("用户", "会员", "客户", "注册", "活跃", "留存", "user", "customer", "member", "retention"));
        QUESTION_WORDS.put("product", List.of("商品", "产品", "品类", "类目", "sku", "product", "item", "goods", "category"));
        QUESTION_WORDS.put("traffic", List.of("流量", "访问", "点击", "曝光", "浏览", "pv", "uv", "visit", "click", "traffic", "page"));
        QUESTION_WORDS.put("inventory", List.of("库存", "仓库", "入库", "出库", "stock", "inventory", "warehouse"));
        TABLE_WORDS.put("sales", List.of("order", "trade", "sale", "pay", "gmv", "revenue", "income"));
        TABLE_WORDS.put("user", List.of("user", "customer", "member", "account", "cust"));
        TABLE_WORDS.put("product", List.of("item", "sku", "product", "goods", "category", "spu"));
        TABLE_WORDS.put("traffic", List.of("visit", "pv", "uv", "log", "click", "traffic", "page", "session"));
        TABLE_WORDS.put("inventory", List.of("stock", "inventory", "warehouse", "inv"));
    }

    /** The intent with the most signal words in the goal; null when none matches. */
    public String inferQueryIntent(String goal) {
        if (goal == null || goal.isBlank()) {
            return null;
        }
        String text = goal.toLowerCase(Locale.ROOT);
        String best = null;
        int bestHits = 0;
        // Iteration follows insertion order and only a strictly higher count replaces the best, so
        // a tie goes to the earlier intent: "订单用户" hits sales once and user once and yields
        // "sales".
        for (Map.Entry<String, List<String>> e : QUESTION_WORDS.entrySet()) {
            int hits = 0;
            for (String word : e.getValue()) {
                // This is a plain substring test, and a word counts once however often it appears,
                // so "pay" also matches inside "payment".
                if (text.contains(word)) hits++;
            }
            if (hits > bestHits) {
                best = e.getKey();
                bestHits = hits;
            }
        }
        return best;
    }

    /** Tables with their scores, highest first; equal scores keep the given order. */
    public List<Map.Entry<String, Integer>> rankTables(List<String> tables, String intent) {
        List<Map.Entry<String, Integer>> ranked = new ArrayList<>();
        // A null or unknown intent gives no subject words, and tables then differ only by their
        // layer bonus.
        List<String> words = intent != null ? TABLE_WORDS.getOrDefault(intent, List.of()) : List.of();
        for (String table : tables) {
            String name = table == null ? "" : table.toLowerCase(Locale.ROOT);
            int score = 0;
            for (String word : words) {
                // Each matching word adds 10, so one subject hit outweighs the largest layer bonus
                // of 2; under "sales", "dwd_order_pay" scores 10 + 10 + 1 = 21.
                if (name.contains(word)) score += 10;
            }
            // The layer prefix is read after the last dot, so "db.ads_x" gets the bonus; with no
            // dot, lastIndexOf gives -1 and the whole name is used.
            String bare = name.substring(name.lastIndexOf('.') + 1);
            if (bare.startsWith("ads_") || bare.startsWith("dws_")) score += 2;
            else if (bare.startsWith("dwd_")) score += 1;
            ranked.add(new AbstractMap.SimpleEntry<>(table, score));
        }
        // List.sort is stable, which keeps equal scores in input order; a null table scores as an
        // empty name but stays null in its entry.
        ranked.sort(Comparator.comparing((Map.Entry<String, Integer> e) -> e.getValue()).reversed());
        return ranked;
    }
}

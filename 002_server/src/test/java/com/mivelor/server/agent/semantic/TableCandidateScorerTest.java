/*
 * Checks that the scorer infers a subject from a question and ranks candidate tables by it.
 */
package com.mivelor.server.agent.semantic;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class TableCandidateScorerTest {

    private final TableCandidateScorer scorer = new TableCandidateScorer();

    @Test
    void tablesMatchingTheQuestionsSubjectRankFirst() {
        // A question about order amounts per channel maps to the sales intent.
        String intent = scorer.inferQueryIntent("上个月各渠道的订单金额是多少");

        assertThat(intent).isEqualTo("sales");
        // The order table matches the sales subject and comes first.
        assertThat(scorer.rankTables(List.of("ods_user_info", "dim_channel", "dwd_trade_order_di"), intent))
                .extracting(Map.Entry::getKey)
                .containsExactly("dwd_trade_order_di", "ods_user_info", "dim_channel");
        // Text with no recognised subject yields null.
        assertThat(scorer.inferQueryIntent("hello")).isNull();
    }
}

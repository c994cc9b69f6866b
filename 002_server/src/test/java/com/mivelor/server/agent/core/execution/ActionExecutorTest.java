/*
 * Checks how ActionExecutor handles executeQuery actions on the started server. Each test replaces
 * the registered executeQuery skill with one that only records the SQL string it is handed, then
 * runs a single action. It then checks either that the observation waits for confirmation with
 * nothing recorded, or the exact SQL that reached the skill after rewriting. Sessions come from
 * SessionManager, so a confirmation policy or scope contract set on the session bears on the
 * executor's decision.
 */
package com.mivelor.server.agent.core.execution;

import static org.assertj.core.api.Assertions.assertThat;

import com.aliyun.odps.agentic.tool.SkillParameter;
import com.aliyun.odps.agentic.tool.SkillResult;
import com.mivelor.server.StartedServerTest;
import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.TurnState;
import com.mivelor.server.agent.core.dto.AgentAction;
import com.mivelor.server.agent.core.dto.AgentObservation;
import com.mivelor.server.agent.session.SessionManager;
import com.mivelor.server.agent.skills.Skill;
import com.mivelor.server.agent.skills.SkillRegistry;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class ActionExecutorTest extends StartedServerTest {

    @Autowired
    ActionExecutorFactory factory;
    @Autowired
    SessionManager sessionManager;
    @Autowired
    SkillRegistry skillRegistry;

    @Test
    void destructiveSqlWaitsForConfirmationInsteadOfRunning() {
        List<Object> ranSql = new ArrayList<>();
        AgentObservation obs = runQuery(newContext(), "DROP TABLE orders", ranSql);

        assertThat(obs.isWaitingConfirmation()).isTrue();
        // An empty list shows the DROP never reached the skill; the executor stopped at
        // confirmation instead.
        assertThat(ranSql).isEmpty();
    }

    @Test
    void aWriteSqlInAScopeThatForbidsQueriesWaitsForScopeApproval() {
        List<Object> ranSql = new ArrayList<>();
        AgentContext ctx = newContext();
        // With the policy opened to FULL_ACCESS, the expected wait has to come from the scope
        // contract, whose forbiddenActions list names executeQuery.
        sessionManager.applySessionMutation(ctx.getSessionId(), s -> {
            s.setConfirmationPolicy("FULL_ACCESS");
            s.setScopeContract(new HashMap<>(Map.of("forbiddenActions", List.of("executeQuery"))));
        });
        AgentObservation obs = runQuery(ctx, "INSERT INTO orders VALUES (1)", ranSql);

        assertThat(obs.isWaitingConfirmation()).isTrue();
        assertThat(ranSql).isEmpty();
    }

    @Test
    void aDateColumnWithATableAliasIsComparedToDateaddAsValidSql() {
        List<Object> ranSql = new ArrayList<>();
        runQuery(newContext(), "SELECT o.id FROM orders o WHERE o.dt >= DATEADD(GETDATE(), -7, 'dd') LIMIT 10", ranSql);

        // Only the text up to the comparison operator is pinned: the aliased column is wrapped as
        // TO_CHAR(o.dt, 'yyyy-mm-dd') before being compared with the DATEADD expression.
        assertThat(ranSql).singleElement().asString().contains("WHERE TO_CHAR(o.dt, 'yyyy-mm-dd') >= ");
    }

    @Test
    void aStuckKeywordIsSpacedWithoutJoiningLinesOrTouchingLiterals() {
        List<Object> ranSql = new ArrayList<>();
        runQuery(newContext(), "SELECT a_FROM_ orders -- open ones\nWHERE status = 'on  hold' LIMIT 10", ranSql);

        // The whole string is pinned: "a_FROM_ orders" becomes "a FROM orders", the line comment
        // and its newline stay as they were, and the double space inside the quoted literal is
        // kept.
        assertThat(ranSql).containsExactly("SELECT a FROM orders -- open ones\nWHERE status = 'on  hold' LIMIT 10");
    }

    AgentContext newContext() {
        AgentContext ctx = new AgentContext();
        // A new session per call keeps policy and scope changes made by one test out of the
        // others.
        ctx.setSessionId(sessionManager.createSession("chat", "t").getId());
        return ctx;
    }

    /** Runs executeQuery through a new executor, with a skill that records the SQL it is handed instead of running it. */
    AgentObservation runQuery(AgentContext ctx, String sql, List<Object> ranSql) {
        // The real skill is looked up first so that the finally block can register it again.
        Skill executeQuery = skillRegistry.getSkill("executeQuery");
        // Registered under the same name, this recorder is what the executor finds for
        // executeQuery; it returns success without running anything.
        skillRegistry.register(new Skill() {
            public String getName() { return "executeQuery"; }
            public String getDescription() { return "run SQL"; }
            public SkillParameter[] getParameters() { return new SkillParameter[0]; }
            public SkillResult execute(Map<String, Object> args, AgentContext context) {
                ranSql.add(args.get("sql"));
                return SkillResult.success("ran");
            }
        });
        // The executor is assembled after the recorder is registered, with a 30 second duration.
        ActionExecutor executor = factory.assemble(Duration.ofSeconds(30), null, null, null, 0).actionExecutor();
        try {
            // The action carries only the sql argument, and it runs with an empty list and a fresh
            // TurnState.
            return executor.executeAction(new AgentAction("executeQuery", new HashMap<>(Map.of("sql", sql))),
                    ctx, List.of(), new TurnState(), 1);
        } finally {
            skillRegistry.register(executeQuery); // the started server is shared with the other tests
        }
    }
}

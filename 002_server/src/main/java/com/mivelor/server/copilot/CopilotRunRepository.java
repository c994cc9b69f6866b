/*
 * Persists copilot runs, their user inputs and an ordered event log in three SQL tables, and
 * serialises every access through synchronized methods. Each run keeps a seq counter, and every
 * state change (run start, phase change, input status change, finish) appends an event numbered
 * seq+1 and stores that number back on the run, so clients can page the log with events(runId,
 * since). Inputs start as 'accepted' and leave that status once, to 'consumed' or 'unprocessed',
 * and each move records its event seq as the input's receipt. The partial unique indexes allow
 * only one unreleased run per conversation and per resource, so a run must be finished with
 * released=true before another can start on either.
 */
package com.mivelor.server.copilot;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.annotation.PostConstruct;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.support.TransactionTemplate;

@Repository
public class CopilotRunRepository {
  /**
   * Shared mapper used only by json() to turn event payloads into the stored data_json text.
   */
  private static final ObjectMapper JSON = new ObjectMapper();
  private final JdbcTemplate jdbc;
  private final TransactionTemplate tx;
  /**
   * The transaction manager is built on the same DataSource as the JdbcTemplate, so statements the
   * template issues inside tx.execute join that transaction.
   */
  public CopilotRunRepository(@Qualifier("udfJdbcTemplate") JdbcTemplate jdbc) { this.jdbc = jdbc; this.tx = new TransactionTemplate(new DataSourceTransactionManager(Objects.requireNonNull(jdbc.getDataSource()))); }
  @PostConstruct
  public synchronized void initialize() {
    // IF NOT EXISTS makes every statement here repeatable at each startup; created_at and
    // updated_at hold epoch milliseconds from System.currentTimeMillis.
    jdbc.execute("CREATE TABLE IF NOT EXISTS copilot_run (\n" +
        "  run_id TEXT PRIMARY KEY, conv_id TEXT NOT NULL, draft_id TEXT,\n" +
        "  resource_key TEXT NOT NULL, binding_json TEXT NOT NULL, request_json TEXT NOT NULL,\n" +
        "  status TEXT NOT NULL, phase TEXT NOT NULL, seq INTEGER NOT NULL DEFAULT 0,\n" +
        "  released INTEGER NOT NULL DEFAULT 0, created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL)\n");
    // Inserting a second unreleased run for the same conversation fails on this index, and one for
    // the same resource fails on the next, until the earlier run has released=1.
    jdbc.execute("CREATE UNIQUE INDEX IF NOT EXISTS copilot_run_active_conv ON copilot_run(conv_id) WHERE released=0");
    jdbc.execute("CREATE UNIQUE INDEX IF NOT EXISTS copilot_run_active_resource ON copilot_run(resource_key) WHERE released=0");
    // The (conv_id, client_message_id) primary key makes a client message id usable once per
    // conversation, so a repeated insert with the same id throws instead of adding a second input.
    jdbc.execute("CREATE TABLE IF NOT EXISTS copilot_run_input (\n" +
        "  conv_id TEXT NOT NULL, client_message_id TEXT NOT NULL, run_id TEXT NOT NULL,\n" +
        "  sdk_message_id TEXT NOT NULL, request_json TEXT NOT NULL, request_hash TEXT NOT NULL,\n" +
        "  message TEXT NOT NULL, status TEXT NOT NULL, initial_input INTEGER NOT NULL,\n" +
        "  injected INTEGER NOT NULL DEFAULT 0, receipt_seq INTEGER NOT NULL DEFAULT 0,\n" +
        "  created_at INTEGER NOT NULL, PRIMARY KEY(conv_id, client_message_id))\n");
    jdbc.execute("CREATE INDEX IF NOT EXISTS copilot_run_input_pending ON copilot_run_input(run_id, status, injected)");
    // The (run_id, seq) primary key rejects two events with the same number for one run.
    jdbc.execute("CREATE TABLE IF NOT EXISTS copilot_run_event (\n" +
        "  run_id TEXT NOT NULL, seq INTEGER NOT NULL, event_type TEXT NOT NULL,\n" +
        "  data_json TEXT NOT NULL, created_at INTEGER NOT NULL, PRIMARY KEY(run_id, seq))\n");
  }

  public record Run(String convId, String runId, String draftId, String resourceKey, String bindingJson,
                    String requestJson, String status, String phase, long seq, boolean released) {
    /**
     * Terminal is decided by status alone; a terminal run can still be unreleased and keep its
     * index slots.
     */
    public boolean terminal() { return isTerminal(status); }
  }
  public record Input(String convId, String runId, String clientMessageId, String sdkMessageId, String requestJson,
                      String requestHash, String message, String status, boolean initial,
                      boolean injected, long seq) {}
  public record Receipt(String convId, String runId, String clientMessageId, String status, long seq) {}
  public record Event(String runId, long seq, String type, String dataJson) {}

  /**
   * Runs the action in one transaction and returns its result; a runtime exception from the action
   * rolls back every write made so far, so a failed input insert in createRun also undoes the run
   * row and its events.
   */
  private <T> T transaction(Supplier<T> action) {
    return tx.execute(ignored -> {
      // no-op write issued first so the transaction holds the write lock from the start
      jdbc.update("UPDATE copilot_run SET seq=seq WHERE 0");
      return action.get();
    });
  }
  public synchronized Run findRun(String runId) {
    // Returns null when no row has this id.
    return jdbc.query("SELECT * FROM copilot_run WHERE run_id=?", (rs,i)->new Run(rs.getString("conv_id"),
        rs.getString("run_id"),rs.getString("draft_id"),rs.getString("resource_key"),rs.getString("binding_json"),
        rs.getString("request_json"),rs.getString("status"),rs.getString("phase"),rs.getLong("seq"),
        rs.getBoolean("released")), runId).stream().findFirst().orElse(null);
  }
  public synchronized Input findInput(String convId, String clientMessageId) {
    return inputs("SELECT * FROM copilot_run_input WHERE conv_id=? AND client_message_id=?",
        convId, clientMessageId).stream().findFirst().orElse(null);
  }
  public synchronized Run latestConversationRun(String convId) {
    // Newest by created_at, with rowid breaking ties between runs created in the same millisecond;
    // null when the conversation has no run.
    String id = jdbc.query("SELECT run_id FROM copilot_run WHERE conv_id=? ORDER BY created_at DESC, rowid DESC LIMIT 1", (rs, i) -> rs.getString(1), convId).stream().findFirst().orElse(null);
    return id == null ? null : findRun(id);
  }
  public synchronized Run occupyingResource(String resource) {
    // The partial unique index on resource_key keeps this to at most one matching row.
    String id = jdbc.query("SELECT run_id FROM copilot_run WHERE resource_key=? AND released=0", (rs,i)->rs.getString(1), resource).stream().findFirst().orElse(null);
    return id == null ? null : findRun(id);
  }

  public synchronized Receipt createRun(String convId, String runId, String draftId, String resource, String bindingJson,
                                        String requestJson, String clientMessageId, String hash, String message) {
    // Trace for a new run: seq starts at 0, conv_started gets 1, the phase event 2 and the input's
    // message event 3, so the returned receipt carries seq 3.
    return transaction(() -> {
      long now=System.currentTimeMillis();
      jdbc.update("INSERT INTO copilot_run(run_id,conv_id,draft_id,resource_key,binding_json,request_json,"
          + "status,phase,created_at,updated_at)\nVALUES(?,?,?,?,?,?,'starting','starting',?,?)\n",
          runId,convId,draftId,resource,bindingJson,requestJson,now,now);
      appendInternal(runId,"conv_started",Map.of());
      appendInternal(runId,"phase",Map.of("phase","starting","status","starting","released",false));
      return insertInput(convId,runId,clientMessageId,requestJson,hash,message,true);
    });
  }
  public synchronized Receipt addInput(String convId, String runId, String clientMessageId,
                                       String requestJson, String hash, String message) {
    return transaction(() -> insertInput(convId,runId,clientMessageId,requestJson,hash,message,false));
  }
  /**
   * sdk_message_id starts equal to the client id; if runId names no run, appendInternal throws and
   * the surrounding transaction drops the inserted row.
   */
  private Receipt insertInput(String convId, String runId, String id, String requestJson, String hash, String message, boolean initial) {
    jdbc.update("INSERT INTO copilot_run_input(conv_id,client_message_id,run_id,sdk_message_id,request_json,"
        + "request_hash,message,status,initial_input,created_at)\nVALUES(?,?,?,?,?,?,?,'accepted',?,?)\n",
        convId,id,runId,id,requestJson,hash,message,initial,System.currentTimeMillis());
    long seq=appendInternal(runId,"message",Map.of("clientMessageId",id,"status","accepted","message",message));
    // The event seq exists only after appending, so the receipt is written in a second update and
    // the row is re-read to build the result.
    jdbc.update("UPDATE copilot_run_input SET receipt_seq=? WHERE conv_id=? AND client_message_id=?",seq,convId,id);
    return receipt(findInput(convId,id));
  }
  public static Receipt receipt(Input input) { return new Receipt(input.convId(),input.runId(),input.clientMessageId(),input.status(),input.seq()); }
  public synchronized List<Input> pending(String runId) {
    // Oldest first with rowid as tie-break, capped at 32 rows, so consume and finish act on at
    // most 32 inputs per call.
    return inputs("SELECT * FROM copilot_run_input WHERE run_id=? AND status='accepted' ORDER BY created_at, rowid LIMIT 32", runId);
  }
  public synchronized long outstandingCharacters(String runId) {
    // Sums the byte length of each accepted message cast to BLOB, not its character count;
    // COALESCE gives 0 when none are accepted.
    return Objects.requireNonNull(jdbc.queryForObject("SELECT COALESCE(SUM(length(CAST(message AS BLOB))),0) FROM copilot_run_input "
        + "WHERE run_id=? AND status='accepted'", Long.class, runId));
  }
  private List<Input> inputs(String sql, Object... args) {
    return jdbc.query(sql,(rs,i)->new Input(rs.getString("conv_id"),rs.getString("run_id"),rs.getString("client_message_id"),
        rs.getString("sdk_message_id"),rs.getString("request_json"),rs.getString("request_hash"),rs.getString("message"),rs.getString("status"),
        rs.getBoolean("initial_input"),rs.getBoolean("injected"),rs.getLong("receipt_seq")),args);
  }
  public synchronized void injected(Input input) {
    // The status guard leaves consumed or unprocessed inputs untouched; no event is appended for
    // this flag.
    jdbc.update("UPDATE copilot_run_input SET injected=1 WHERE conv_id=? AND client_message_id=? AND status='accepted'",
        input.convId(),input.clientMessageId());
  }
  public synchronized void bindInitialMessage(String runId, String sdkMessageId) {
    // Replaces the stored id of the run's still-accepted initial input with the one given.
    jdbc.update("UPDATE copilot_run_input SET sdk_message_id=? WHERE run_id=? AND initial_input=1 AND status='accepted'",
        sdkMessageId,runId);
  }
  /**
   * With initial=true only the initial input is consumed; otherwise inputs whose sdk id is in
   * sdkIds are, and the rest stay accepted.
   */
  public synchronized void consume(String runId, List<String> sdkIds, boolean initial) {
    transaction(() -> {
      for(Input input:pending(runId)) {
        if((initial&&input.initial())||(!initial&&sdkIds.contains(input.sdkMessageId())))
          transitionInput(input,"consumed");
      }
      return null;
    });
  }
  private void transitionInput(Input input,String status) {
    // The update succeeds only from 'accepted'; if another call already moved the input, no event
    // is written, so each input gets at most one status event after acceptance.
    if(jdbc.update("UPDATE copilot_run_input SET status=? WHERE conv_id=? AND client_message_id=? AND status=" +
        "'accepted'",status,input.convId(),input.clientMessageId())==0) return;
    long seq=appendInternal(input.runId(),"message",Map.of("clientMessageId",input.clientMessageId(),"status",status));
    jdbc.update("UPDATE copilot_run_input SET receipt_seq=? WHERE conv_id=? AND client_message_id=?",
        seq,input.convId(),input.clientMessageId());
  }

  public synchronized long append(String runId,String type,Map<String,Object> data) {
    return transaction(() -> {
      // An unknown run yields 0 and a terminal one its current seq, with nothing written, so
      // events arriving after finish are dropped.
      Run run=findRun(runId); if(run==null||run.terminal()) return run==null?0:run.seq(); return appendInternal(runId,type,data);
    });
  }
  private long appendInternal(String runId,String type,Map<String,Object> data) {
    // Example: a run at seq 5 gets event 6 and its seq becomes 6; convId, runId and seq overwrite
    // any same-named keys in data. Every caller runs this inside transaction(), so the read and
    // the increment stay together.
    Run run=Objects.requireNonNull(findRun(runId)); long seq=run.seq()+1; Map<String,Object> payload=new LinkedHashMap<>(data);
    payload.put("convId",run.convId()); payload.put("runId",runId); payload.put("seq",seq);
    jdbc.update("INSERT INTO copilot_run_event(run_id,seq,event_type,data_json,created_at) VALUES(?,?,?,?,?)",
        runId,seq,type,json(payload),System.currentTimeMillis());
    jdbc.update("UPDATE copilot_run SET seq=?,updated_at=? WHERE run_id=?",seq,System.currentTimeMillis(),runId);
    return seq;
  }
  public synchronized void phase(String runId,String status,String phase,Map<String,Object> extra) {
    transaction(() -> { Run run=findRun(runId); if(run==null||run.terminal()) return null;
      // A run already being cancelled keeps status 'cancelling' while its phase still advances, so
      // a later phase call cannot overwrite the cancel.
      String next="cancelling".equals(run.status())?"cancelling":status;
      jdbc.update("UPDATE copilot_run SET status=?,phase=? WHERE run_id=?",next,phase,runId);
      Map<String,Object> payload=new LinkedHashMap<>(extra); payload.put("status",next); payload.put("phase",phase); payload.put("released",false);
      appendInternal(runId,"phase",payload); return null; });
  }
  public synchronized boolean finish(String runId,String status,boolean released,Map<String,Object> extra) {
    // For a terminal run only a pending release is applied, logged as a phase event with phase
    // 'released'; the result is still false.
    return transaction(() -> { Run run=findRun(runId); if(run==null) return false; if(run.terminal()) {
      if(released&&!run.released()) { jdbc.update("UPDATE copilot_run SET released=1 WHERE run_id=?",runId);
        appendInternal(runId,"phase",Map.of("status",run.status(),"phase","released","released",true)); } return false; }
      // The status guard makes this the single step that ends a run; phase is set to the same
      // value as status.
      int changed=jdbc.update("UPDATE copilot_run SET status=?,phase=?,released=? WHERE run_id=? "
          + "AND status IN ('starting','running','cancelling')\n",status,status,released,runId);
      if(changed==0) return false;
      // Leftover accepted inputs are marked unprocessed before the done event, so their events
      // precede it in the log.
      for(Input input:pending(runId)) transitionInput(input,"unprocessed");
      // Returns true only for the call that moved the run into its final status.
      Map<String,Object> payload=new LinkedHashMap<>(extra); payload.put("status",status); payload.put("released",released); appendInternal(runId,"done",payload); return true; });
  }
  public synchronized void interruptUnreleased(boolean released) {
    // Each run is finished in its own transaction; runs already terminal but unreleased are
    // released only when released is true.
    for(String id:jdbc.query("SELECT run_id FROM copilot_run WHERE released=0",(rs,i)->rs.getString(1)))
      finish(id,"interrupted",released,Map.of("reason","server_interrupted"));
  }
  public synchronized List<Event> events(String runId,long since,int pageSize) {
    // since is exclusive and the page size is clamped: 0 becomes 1 and 500 becomes 128.
    return jdbc.query("SELECT run_id,seq,event_type,data_json FROM copilot_run_event WHERE run_id=? AND seq>? "
            + "ORDER BY seq LIMIT ?",(rs,i)->new Event(rs.getString(1),rs.getLong(2),rs.getString(3),rs.getString(4)),
        runId,since,Math.max(1,Math.min(pageSize,128)));
  }
  public static boolean isTerminal(String status) { return switch(status) { case "succeeded","failed","cancelled",
      "timed_out","interrupted" -> true; default -> false; }; }
  /**
   * Any serialisation failure surfaces as IllegalArgumentException.
   */
  public static String json(Object value) { try { return JSON.writeValueAsString(value); } catch(Exception e) { throw new IllegalArgumentException("Invalid runtime payload",e); } }
}

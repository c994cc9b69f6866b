/*
 * Creates and upgrades the server's local SQLite schema once at startup. After Spring injects the
 * JdbcTemplate and the data directory setting, init makes the directory and creates each table
 * with CREATE TABLE IF NOT EXISTS. It then adds columns that older databases lack through
 * executeAddColumnIfMissing and runs data fixes: some run on every start, and others run only
 * once, tracked by applyOnce in the schema_migration table. Last, it builds indexes and switches
 * the journal to WAL. The steps are written to be repeatable, so fresh and older databases both
 * reach the same schema after a restart. A table must exist before its columns are added, its rows
 * are updated or its indexes are built.
 */
package com.mivelor.server.config;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 数据库配置类
 * 负责初始化 SQLite 数据库表结构和添加索引
 */
@Configuration
public class DatabaseConfig {
    
    /**
     * Shared by init and both helpers; every column addition and one-time migration is reported
     * through it at info, and failures that are caught are reported at warn or debug.
     */
    private static final Logger log = LoggerFactory.getLogger(DatabaseConfig.class);
    
    private final JdbcTemplate jdbcTemplate;
    
    /**
     * Directory from the maxquery.data.dir property; the placeholder has no default, so a missing
     * property stops the bean from being created before init runs.
     */
    @Value("${maxquery.data.dir}")
    private String dataDir;
    
    public DatabaseConfig(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }
    
    /**
     * Runs once after injection. Any statement outside a try block that throws, such as a CREATE
     * TABLE, propagates out of init and fails bean creation. Statements wrapped in try blocks only
     * lose their own step.
     */
    @PostConstruct
    public void init() {
        // 确保数据目录存在
        File dir = new File(dataDir);
        // Creating the directory only when it is absent keeps restarts quiet. If mkdirs fails, it
        // returns false, that value is logged, and init continues regardless.
        if (!dir.exists()) {
            // mkdirs also creates missing parent directories, so a nested path such as a/b/c is
            // built in one call.
            boolean created = dir.mkdirs();
            // The absolute path is logged so a relative dataDir can be traced to where it actually
            // resolved.
            log.info("Created directory {}: {}", dir.getAbsolutePath(), created);
        }
        
        // schema_migration：一次性迁移的执行记录，见 applyOnce(...)。
        jdbcTemplate.execute("""
            CREATE TABLE IF NOT EXISTS schema_migration (
                key TEXT PRIMARY KEY,
                applied_at INTEGER DEFAULT (strftime('%s', 'now'))
            )
            """);
        
        // 创建连接表（含 connected 字段）
        jdbcTemplate.execute("""
            CREATE TABLE IF NOT EXISTS connections (
                id TEXT PRIMARY KEY,
                name TEXT NOT NULL,
                endpoint TEXT NOT NULL,
                project TEXT NOT NULL,
                access_key_id TEXT NOT NULL,
                access_key_secret TEXT NOT NULL,
                security_token TEXT,
                connected BOOLEAN DEFAULT 0,
                created_at INTEGER DEFAULT (strftime('%s', 'now')),
                updated_at INTEGER DEFAULT (strftime('%s', 'now'))
            )
            """);
        
        // 创建 SQL 文件表（含 project_name 和 connection_id 字段）
        jdbcTemplate.execute("""
            CREATE TABLE IF NOT EXISTS sql_files (
                id TEXT PRIMARY KEY,
                name TEXT NOT NULL,
                content TEXT DEFAULT '',
                modified INTEGER DEFAULT 0,
                created_at INTEGER DEFAULT (strftime('%s', 'now')),
                updated_at INTEGER DEFAULT (strftime('%s', 'now')),
                project_name TEXT,
                connection_id TEXT,
                FOREIGN KEY (connection_id) REFERENCES connections(id) ON DELETE SET NULL
            )
            """);
        
        // 创建查询历史表
        jdbcTemplate.execute("""
            CREATE TABLE IF NOT EXISTS query_history (
                id TEXT PRIMARY KEY,
                sql_text TEXT NOT NULL,
                columns_json TEXT,
                rows_json TEXT,
                row_count INTEGER DEFAULT 0,
                duration INTEGER DEFAULT 0,
                timestamp INTEGER DEFAULT (strftime('%s', 'now')),
                status TEXT,
                error TEXT,
                connection_id TEXT,
                logview_url TEXT,
                result_file_path TEXT,
                FOREIGN KEY (connection_id) REFERENCES connections(id) ON DELETE SET NULL
            )
            """);
        
        // 创建用户偏好设置表
        jdbcTemplate.execute("""
            CREATE TABLE IF NOT EXISTS user_preferences (
                key TEXT PRIMARY KEY,
                value TEXT
            )
            """);
        
        // 创建 AI 配置表
        jdbcTemplate.execute("""
            CREATE TABLE IF NOT EXISTS ai_config (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                api_url TEXT NOT NULL,
                api_key TEXT NOT NULL,
                model_name TEXT,
                use_builtin_ai INTEGER NOT NULL DEFAULT 0,
                created_at INTEGER DEFAULT (strftime('%s', 'now')),
                updated_at INTEGER DEFAULT (strftime('%s', 'now'))
            )
            """);
        // 兼容老库：CREATE TABLE IF NOT EXISTS 不会给已存在的表追加新列，必须显式 ALTER 回填。
        try {
            if (executeAddColumnIfMissing("ALTER TABLE ai_config ADD COLUMN use_builtin_ai INTEGER NOT NULL DEFAULT 0")) {
                // Logged only when the DDL actually ran, so each upgraded database reports this
                // once and later starts are silent.
                log.info("Added use_builtin_ai column to ai_config table");
            }
        } catch (Exception ignored) {}
        
        // 创建 TTS 配置表
        jdbcTemplate.execute("""
            CREATE TABLE IF NOT EXISTS tts_config (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                api_url TEXT NOT NULL,
                api_key TEXT NOT NULL,
                model TEXT,
                voice TEXT,
                instruction TEXT,
                enabled INTEGER DEFAULT 0,
                created_at INTEGER DEFAULT (strftime('%s', 'now')),
                updated_at INTEGER DEFAULT (strftime('%s', 'now'))
            )
            """);
        // 兼容老库：补播放倍率列。
        try {
            // playback_rate is absent from the CREATE TABLE above, so every database, new or old,
            // gets it through this path. Existing rows read 1.0 because a NOT NULL column added by
            // ALTER needs a non-null default.
            if (executeAddColumnIfMissing("ALTER TABLE tts_config ADD COLUMN playback_rate REAL NOT NULL DEFAULT 1.0")) {
                // On a brand-new database this line does log once, right after the table is
                // created, since the column only ever arrives by ALTER.
                log.info("Added playback_rate column to tts_config table");
            }
        } catch (Exception ignored) {}

        // 实时智能体配置表（单行）。
        jdbcTemplate.execute("""
            CREATE TABLE IF NOT EXISTS realtime_agent_config (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                enabled INTEGER DEFAULT 0,
                model TEXT DEFAULT 'qwen3.8-omni-flash-realtime',
                voice TEXT DEFAULT 'Tina',
                vad_mode TEXT DEFAULT 'semantic_vad',
                silence_duration_ms INTEGER DEFAULT 500,
                interrupt_enabled INTEGER DEFAULT 1,
                transcript_enabled INTEGER DEFAULT 1,
                caption_mode TEXT DEFAULT 'floating',
                output_mode TEXT DEFAULT 'text_audio',
                custom_instructions TEXT,
                proactive_broadcast INTEGER DEFAULT 1,
                idle_sleep_sec INTEGER DEFAULT 180,
                daily_token_cap_k INTEGER DEFAULT 2000,
                history_limit INTEGER DEFAULT 500,
                created_at INTEGER DEFAULT (strftime('%s', 'now')),
                updated_at INTEGER DEFAULT (strftime('%s', 'now'))
            )
            """);
        // 新增列回填：旧库升级时 CREATE TABLE IF NOT EXISTS 不会自动加新列，按需 ALTER 兜底
        try {
            // caption_mode must exist before the backfill below references it. On an old table
            // without it, that UPDATE would fail and only be logged at debug level.
            if (executeAddColumnIfMissing("ALTER TABLE realtime_agent_config ADD COLUMN caption_mode TEXT DEFAULT 'floating'")) {
                // Reached once per database that predates caption_mode. New tables already carry
                // the column from the CREATE TABLE.
                log.info("Added caption_mode column to realtime_agent_config table");
            }
        } catch (Exception ignored) {}
        // 旧数据回填：transcript_enabled=0 的行把 caption_mode 置为 off
        try {
            // Runs on every start, not once. It maps transcript_enabled=0 to caption_mode='off',
            // for example turning a row with (0, 'floating') into (0, 'off'). After that the WHERE
            // clause no longer matches, so repeat starts change nothing. A row later saved with
            // transcript_enabled=0 and another caption_mode is reset on the next start.
            jdbcTemplate.update(
                "UPDATE realtime_agent_config SET caption_mode='off' " +
                "WHERE transcript_enabled=0 AND (caption_mode IS NULL OR caption_mode<>'off')");
        } catch (Exception e) {
            // Debug rather than warn, because a failed backfill leaves the row usable and is
            // retried on the next start anyway.
            log.debug("caption_mode legacy backfill skipped: {}", e.getMessage());
        }
        // enable_search is not part of the CREATE TABLE, so new and old databases both receive it
        // here. Existing rows read 0.
        try {
            // NOT NULL with DEFAULT 0 is accepted by SQLite's ALTER only because the default is
            // non-null.
            if (executeAddColumnIfMissing(
                "ALTER TABLE realtime_agent_config ADD COLUMN enable_search INTEGER NOT NULL DEFAULT 0")) {
                // Logged once per database, on the start that first adds the column.
                log.info("Added enable_search column to realtime_agent_config table");
            }
        } catch (Exception ignored) {}
        // orb_style is also added only by ALTER, so each database gets it on its first start with
        // this code, and existing rows default to 'crystal'.
        try {
            // The regex in executeAddColumnIfMissing takes the table and column names from this
            // exact shape. Keeping the "ALTER TABLE t ADD COLUMN c" wording is what lets it skip
            // an existing column.
            if (executeAddColumnIfMissing(
                "ALTER TABLE realtime_agent_config ADD COLUMN orb_style TEXT DEFAULT 'crystal'")) {
                // Logged once per database, when the column is first created.
                log.info("Added orb_style column to realtime_agent_config table");
            }
        } catch (Exception ignored) {}
        // gl_effects arrives only through this ALTER, and existing rows start at 0.
        try {
            if (executeAddColumnIfMissing(
                "ALTER TABLE realtime_agent_config ADD COLUMN gl_effects INTEGER DEFAULT 0")) {
                // Logged once per database, on the start that first adds gl_effects.
                log.info("Added gl_effects column to realtime_agent_config table");
            }
        } catch (Exception ignored) {}
        // 用户语言：auto/zh/en
        try {
            // language is added only here, and existing rows read 'auto' until changed.
            if (executeAddColumnIfMissing(
                "ALTER TABLE realtime_agent_config ADD COLUMN language TEXT DEFAULT 'auto'")) {
                // Logged once per database.
                log.info("Added language column to realtime_agent_config table");
            }
        } catch (Exception ignored) {}
        // 每日 token 用量列
        try {
            executeAddColumnIfMissing(
                "ALTER TABLE realtime_agent_config ADD COLUMN daily_tokens_used INTEGER DEFAULT 0");
            // Only the second call's result decides the log line, so the message reflects whether
            // daily_tokens_day was added, not daily_tokens_used.
            if (executeAddColumnIfMissing(
                "ALTER TABLE realtime_agent_config ADD COLUMN daily_tokens_day INTEGER DEFAULT 0")) {
                // One message covers both columns, since on a normal upgrade they are added
                // together on the same start.
                log.info("Added daily token usage columns to realtime_agent_config table");
            }
        } catch (Exception ignored) {}

        // 实时智能体对话历史：每条 turn 一行。
        jdbcTemplate.execute("""
            CREATE TABLE IF NOT EXISTS realtime_agent_turns (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                voice_session_id TEXT NOT NULL,
                turn_index INTEGER NOT NULL,
                role TEXT NOT NULL,
                text TEXT,
                tool_name TEXT,
                tool_args TEXT,
                tool_result_digest TEXT,
                audio_ms INTEGER,
                created_at INTEGER DEFAULT (strftime('%s', 'now'))
            )
            """);
        // Index on created_at for reading or trimming turns by time. It sits outside any try, so a
        // failure here stops init.
        jdbcTemplate.execute("CREATE INDEX IF NOT EXISTS idx_rat_created ON realtime_agent_turns(created_at)");
        // Index for fetching all turns of one voice session. Rows carry turn_index but nothing
        // here enforces its uniqueness within a session.
        jdbcTemplate.execute("CREATE INDEX IF NOT EXISTS idx_rat_vs ON realtime_agent_turns(voice_session_id)");

        // 视频生成任务本地索引。
        jdbcTemplate.execute("""
            CREATE TABLE IF NOT EXISTS video_generation_jobs (
                task_id TEXT PRIMARY KEY,
                operation_id TEXT NOT NULL,
                model TEXT NOT NULL,
                session_id TEXT,
                aigc_project_id TEXT,
                status TEXT NOT NULL,
                local_path TEXT,
                error TEXT,
                provenance_json TEXT,
                created_at INTEGER NOT NULL
            )
            """);
        // created_at is NOT NULL with no default on this table, so every insert must supply it.
        // This index backs ordering or range scans on that value.
        jdbcTemplate.execute(
            "CREATE INDEX IF NOT EXISTS idx_video_generation_jobs_created " +
            "ON video_generation_jobs(created_at)");
        // 旧档 server_vad 统一规整为 semantic_vad。UPDATE 幂等, 二次启动是 no-op.
        jdbcTemplate.execute("UPDATE realtime_agent_config SET vad_mode='semantic_vad' WHERE vad_mode='server_vad'");
        
        // 创建图像生成/编辑配置表
        jdbcTemplate.execute("""
            CREATE TABLE IF NOT EXISTS image_gen_config (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                api_url TEXT NOT NULL,
                api_key TEXT NOT NULL,
                model TEXT,
                edit_model TEXT,
                video_model TEXT,
                default_size TEXT,
                style TEXT,
                negative_prompt TEXT,
                enabled INTEGER DEFAULT 0,
                created_at INTEGER DEFAULT (strftime('%s', 'now')),
                updated_at INTEGER DEFAULT (strftime('%s', 'now'))
            )
            """);
        
        // 创建 AIGC Pro 模式配置表
        jdbcTemplate.execute("""
            CREATE TABLE IF NOT EXISTS aigc_config (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                api_url TEXT NOT NULL,
                api_key TEXT NOT NULL,
                llm_model TEXT,
                t2i_model TEXT,
                edit_model TEXT,
                i2v_model TEXT,
                r2v_model TEXT,
                t2v_model TEXT,
                vision_model TEXT,
                tts_model TEXT,
                playback_rate REAL NOT NULL DEFAULT 1.0,
                music_model TEXT,
                enabled INTEGER DEFAULT 1,
                archive_enabled INTEGER DEFAULT 0,
                archive_conn_id TEXT,
                archive_project TEXT,
                archive_table TEXT,
                created_at INTEGER DEFAULT (strftime('%s', 'now')),
                updated_at INTEGER DEFAULT (strftime('%s', 'now'))
            )
            """);
        // Each of these four columns is already in the CREATE TABLE above, so the loop only alters
        // tables created before them. Each DDL has its own try, so one failure does not block the
        // rest.
        for (String ddl : new String[]{
                "ALTER TABLE aigc_config ADD COLUMN archive_enabled INTEGER DEFAULT 0",
                "ALTER TABLE aigc_config ADD COLUMN archive_conn_id TEXT",
                "ALTER TABLE aigc_config ADD COLUMN archive_project TEXT",
                "ALTER TABLE aigc_config ADD COLUMN archive_table TEXT"}) {
            // Results are ignored, so upgrades through this loop are not logged. A caught
            // exception skips just that one column until the next start.
            try { executeAddColumnIfMissing(ddl); } catch (Exception ignored) {}
        }
        // 兼容老库：补 r2v_model 列
        try {
            // r2v_model is in the current CREATE TABLE, so only older aigc_config tables reach the
            // ALTER and the log line.
            if (executeAddColumnIfMissing("ALTER TABLE aigc_config ADD COLUMN r2v_model TEXT")) {
                // Logged once per upgraded database.
                log.info("Added r2v_model column to aigc_config table");
            }
        } catch (Exception ignored) {}
        // 兼容老库：补 tts_model 列
        try {
            // tts_model is added to older tables only, and existing rows get NULL.
            if (executeAddColumnIfMissing("ALTER TABLE aigc_config ADD COLUMN tts_model TEXT")) {
                // Logged once per upgraded database.
                log.info("Added tts_model column to aigc_config table");
            }
        } catch (Exception ignored) {}
        // 兼容老库：补 music_model 列
        try {
            // music_model is added to older tables only, and existing rows get NULL.
            if (executeAddColumnIfMissing("ALTER TABLE aigc_config ADD COLUMN music_model TEXT")) {
                // Logged once per upgraded database.
                log.info("Added music_model column to aigc_config table");
            }
        } catch (Exception ignored) {}
        // 兼容老库：补 playback_rate 列
        try {
            // For older tables, existing rows take 1.0. The NOT NULL constraint is accepted only
            // because the default is non-null.
            if (executeAddColumnIfMissing("ALTER TABLE aigc_config ADD COLUMN playback_rate REAL NOT NULL DEFAULT 1.0")) {
                // Logged once per upgraded database.
                log.info("Added playback_rate column to aigc_config table");
            }
        } catch (Exception ignored) {}
        // 把历史 enabled=0 的老库回填为 1（只跑一次）。
        applyOnce("aigc_enabled_default_on", () -> {
            // Wrapped in applyOnce, so the flip to enabled=1 happens only on the first start that
            // sees the key missing. A user who later saves enabled=0 keeps that value, which a
            // plain UPDATE run on every start would overwrite.
            int n = jdbcTemplate.update("UPDATE aigc_config SET enabled = 1 WHERE enabled = 0");
            // n is the number of rows changed. For example, two rows at 0 log "2", while a fresh
            // database with no rows logs nothing but still records the key.
            if (n > 0) log.info("AIGC 模块默认开启：已回填 {} 行 aigc_config.enabled=1", n);
        });

        // ===== CityWalk 配置表 =====
        jdbcTemplate.execute("""
            CREATE TABLE IF NOT EXISTS citywalk_config (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                api_url TEXT,
                api_key TEXT,
                model TEXT DEFAULT 'happyoyster-1.0',
                workspace_id TEXT,
                region TEXT DEFAULT 'cn-beijing',
                enabled INTEGER DEFAULT 1,
                created_at INTEGER DEFAULT (strftime('%s', 'now')),
                updated_at INTEGER DEFAULT (strftime('%s', 'now'))
            )
            """);
        // UNIQUE(root_id, file_identity, tag_name) allows a given tag only once per file within a
        // root. A duplicate insert fails with a constraint error unless the writing statement
        // resolves the conflict. created_at and updated_at have no defaults and must be supplied.
        jdbcTemplate.execute("""
            CREATE TABLE IF NOT EXISTS local_file_tags (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                root_id TEXT NOT NULL,
                file_identity TEXT NOT NULL,
                path TEXT NOT NULL,
                tag_name TEXT NOT NULL,
                color TEXT,
                reason TEXT,
                source TEXT NOT NULL DEFAULT 'AI_SUGGESTED',
                created_at INTEGER NOT NULL,
                updated_at INTEGER NOT NULL,
                UNIQUE(root_id, file_identity, tag_name)
            )
            """);
        // Supports looking up all tags of one file within one root.
        jdbcTemplate.execute("CREATE INDEX IF NOT EXISTS idx_local_file_tags_identity ON local_file_tags(root_id, file_identity)");
        // Supports lookups by path across roots.
        jdbcTemplate.execute("CREATE INDEX IF NOT EXISTS idx_local_file_tags_path ON local_file_tags(path)");
        // citywalk_config 列在旧部署里可能晚于表创建——补齐列。
        for (String ddl : new String[]{
                "ALTER TABLE citywalk_config ADD COLUMN api_url TEXT",
                "ALTER TABLE citywalk_config ADD COLUMN api_key TEXT",
                "ALTER TABLE citywalk_config ADD COLUMN model TEXT DEFAULT 'happyoyster-1.0'"}) {
            try { executeAddColumnIfMissing(ddl); } catch (Exception ignored) {}
        }

        // 升级时把旧 workspace_id/region 迁入独立的 api_url/api_key/model（只跑一次）。
        applyOnce("citywalk_independent_api_config_v1", () -> jdbcTemplate.update("""
            UPDATE citywalk_config
            SET api_url = CASE
                    WHEN api_url IS NOT NULL AND trim(api_url) <> '' THEN api_url
                    WHEN workspace_id LIKE 'http://%' OR workspace_id LIKE 'https://%' THEN workspace_id
                    WHEN instr(workspace_id, 'maas.aliyuncs.com') > 0 THEN 'https://' || workspace_id
                    WHEN workspace_id IS NOT NULL AND trim(workspace_id) <> '' THEN
                        'https://llm-' || replace(workspace_id, 'llm-', '') || '.' ||
                        COALESCE(NULLIF(region, ''), 'cn-beijing') || '.maas.aliyuncs.com'
                    ELSE ''
                END,
                api_key = COALESCE(NULLIF(api_key, ''),
                    (SELECT api_key FROM aigc_config ORDER BY id DESC LIMIT 1), ''),
                model = COALESCE(NULLIF(model, ''), 'happyoyster-1.0')
            WHERE id = (SELECT id FROM citywalk_config ORDER BY id DESC LIMIT 1)
            """));

        // 凭据落盘加密迁移（只跑一次）。
        applyOnce("credential_at_rest_encrypt_v2", () -> CredentialAtRestMigration.migrate(jdbcTemplate));

        // 创建 AIGC 专业模式 声音克隆库
        jdbcTemplate.execute("""
            CREATE TABLE IF NOT EXISTS aigc_voice_clones (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                voice_id TEXT NOT NULL UNIQUE,
                name TEXT NOT NULL,
                target_model TEXT NOT NULL,
                original_audio_path TEXT,
                duration REAL,
                status TEXT DEFAULT 'active',
                created_at INTEGER DEFAULT (strftime('%s', 'now')),
                last_used_at INTEGER
            )
            """);
        
        // 创建导入任务表
        jdbcTemplate.execute("""
            CREATE TABLE IF NOT EXISTS import_tasks (
                id TEXT PRIMARY KEY,
                file_name TEXT NOT NULL,
                file_path TEXT NOT NULL,
                file_size INTEGER NOT NULL,
                file_type TEXT NOT NULL,
                target_project TEXT NOT NULL,
                target_table TEXT NOT NULL,
                import_mode TEXT NOT NULL,
                ddl TEXT,
                partition_info TEXT,
                status TEXT NOT NULL,
                progress INTEGER DEFAULT 0,
                created_at INTEGER DEFAULT (strftime('%s', 'now')),
                completed_at INTEGER,
                error_message TEXT,
                connection_id TEXT,
                FOREIGN KEY (connection_id) REFERENCES connections(id) ON DELETE SET NULL
            )
            """);
        
        // 创建混算任务表
        jdbcTemplate.execute("""
            CREATE TABLE IF NOT EXISTS mixcompute_tasks (
                id TEXT PRIMARY KEY,
                name TEXT NOT NULL,
                connection_id TEXT NOT NULL,
                project TEXT NOT NULL,
                table_name TEXT,
                schema_name TEXT,
                operator_library_version TEXT DEFAULT '1.0.0',
                status TEXT NOT NULL DEFAULT 'draft',
                pk_columns TEXT,
                is_delta_table BOOLEAN DEFAULT 0,
                publish_strategy TEXT DEFAULT 'update_fallback',
                pipeline_json TEXT,
                latest_instance_id TEXT,
                latest_logview_url TEXT,
                latest_sql TEXT,
                latest_error TEXT,
                execution_steps_json TEXT,
                created_at INTEGER DEFAULT (strftime('%s', 'now')),
                updated_at INTEGER DEFAULT (strftime('%s', 'now')),
                FOREIGN KEY (connection_id) REFERENCES connections(id) ON DELETE SET NULL
            )
            """);

        // Semantic 一键构建任务表
        jdbcTemplate.execute("""
            CREATE TABLE IF NOT EXISTS semantic_build_tasks (
                task_id TEXT PRIMARY KEY,
                domain TEXT NOT NULL,
                status TEXT NOT NULL,
                current_stage TEXT,
                stage_progress_pct INTEGER NOT NULL DEFAULT 0,
                overall_progress_pct INTEGER NOT NULL DEFAULT 0,
                wait_reason TEXT,
                wait_payload_json TEXT,
                wait_seq INTEGER NOT NULL DEFAULT 0,
                request_json TEXT NOT NULL,
                snapshot_json TEXT,
                mining_signals_json TEXT,
                error_message TEXT,
                error_code TEXT,
                connection_id TEXT,
                project TEXT,
                version INTEGER NOT NULL DEFAULT 0,
                heartbeat_at INTEGER,
                created_at INTEGER NOT NULL,
                updated_at INTEGER NOT NULL,
                started_at INTEGER,
                finished_at INTEGER,
                origin_session_id TEXT
            )
            """);
        // 兼容老库：补 origin_session_id 列
        try { executeAddColumnIfMissing("ALTER TABLE semantic_build_tasks ADD COLUMN origin_session_id TEXT"); }
        catch (Exception ignore) {}
        // Each row is one attempt of one stage of a build task, linked by task_id. attempt starts
        // at 1, and the index built further down makes listing a task's runs cheap.
        jdbcTemplate.execute("""
            CREATE TABLE IF NOT EXISTS semantic_build_stage_runs (
                stage_run_id INTEGER PRIMARY KEY AUTOINCREMENT,
                task_id TEXT NOT NULL,
                stage TEXT NOT NULL,
                attempt INTEGER NOT NULL DEFAULT 1,
                status TEXT NOT NULL,
                started_at INTEGER NOT NULL,
                finished_at INTEGER,
                error_message TEXT,
                output_summary TEXT
            )
            """);
        // event_id grows with each insert, so ordering by it within a task_id gives the order
        // events were written. The composite index built later serves exactly that.
        jdbcTemplate.execute("""
            CREATE TABLE IF NOT EXISTS semantic_build_task_events (
                event_id INTEGER PRIMARY KEY AUTOINCREMENT,
                task_id TEXT NOT NULL,
                event_type TEXT NOT NULL,
                stage TEXT,
                message TEXT,
                payload_json TEXT,
                created_at INTEGER NOT NULL
            )
            """);

        // AIGC 流水线任务表
        jdbcTemplate.execute("""
            CREATE TABLE IF NOT EXISTS aigc_pipeline_tasks (
                task_id TEXT PRIMARY KEY,
                project_id TEXT NOT NULL,
                status TEXT NOT NULL,
                current_phase TEXT,
                overall_progress_pct INTEGER NOT NULL DEFAULT 0,
                config_json TEXT,
                error_message TEXT,
                error_code TEXT,
                version INTEGER NOT NULL DEFAULT 0,
                heartbeat_at INTEGER,
                created_at INTEGER NOT NULL,
                updated_at INTEGER NOT NULL,
                started_at INTEGER,
                finished_at INTEGER
            )
            """);
        // Work units of a pipeline task. attempt and max_retries both start at 0, and
        // depends_on_json holds dependencies as text, so the code that reads it must enforce
        // ordering between items.
        jdbcTemplate.execute("""
            CREATE TABLE IF NOT EXISTS aigc_pipeline_items (
                item_id INTEGER PRIMARY KEY AUTOINCREMENT,
                task_id TEXT NOT NULL,
                type TEXT NOT NULL,
                ref_id TEXT,
                depends_on_json TEXT,
                status TEXT NOT NULL,
                attempt INTEGER NOT NULL DEFAULT 0,
                max_retries INTEGER NOT NULL DEFAULT 0,
                result_path TEXT,
                error_message TEXT,
                started_at INTEGER,
                finished_at INTEGER
            )
            """);
        // item_id is nullable, so an event can belong to the task as a whole or to a single
        // pipeline item.
        jdbcTemplate.execute("""
            CREATE TABLE IF NOT EXISTS aigc_pipeline_events (
                event_id INTEGER PRIMARY KEY AUTOINCREMENT,
                task_id TEXT NOT NULL,
                event_type TEXT NOT NULL,
                item_id INTEGER,
                message TEXT,
                payload_json TEXT,
                created_at INTEGER NOT NULL
            )
            """);

        // 后台 CodingJob 任务表。
        jdbcTemplate.execute("""
            CREATE TABLE IF NOT EXISTS coding_jobs (
                job_id TEXT PRIMARY KEY,
                parent_session_id TEXT NOT NULL,
                child_session_id TEXT NOT NULL,
                kind TEXT NOT NULL,
                goal TEXT,
                status TEXT NOT NULL,
                progress_pct INTEGER NOT NULL DEFAULT 0,
                parent_tool_call_id TEXT,
                connection_id TEXT,
                project TEXT,
                artifact_path TEXT,
                result_summary TEXT,
                error_message TEXT,
                error_code TEXT,
                version INTEGER NOT NULL DEFAULT 0,
                heartbeat_at INTEGER,
                created_at INTEGER NOT NULL,
                updated_at INTEGER NOT NULL,
                started_at INTEGER,
                finished_at INTEGER,
                outcome_reported_at INTEGER,
                inherited_reasoning TEXT
            )
            """);
        // 兼容老库：补 outcome_reported_at / inherited_reasoning 列
        try { executeAddColumnIfMissing("ALTER TABLE coding_jobs ADD COLUMN outcome_reported_at INTEGER"); }
        catch (Exception ignore) {}
        // Has its own try, independent of the outcome_reported_at ALTER above, so each column
        // succeeds or fails on its own.
        try { executeAddColumnIfMissing("ALTER TABLE coding_jobs ADD COLUMN inherited_reasoning TEXT"); }
        catch (Exception ignore) {}
        // Per-job event log, read in order through the (job_id, event_id) index built later.
        jdbcTemplate.execute("""
            CREATE TABLE IF NOT EXISTS coding_job_events (
                event_id INTEGER PRIMARY KEY AUTOINCREMENT,
                job_id TEXT NOT NULL,
                event_type TEXT NOT NULL,
                message TEXT,
                payload_json TEXT,
                created_at INTEGER NOT NULL
            )
            """);
        
        // 创建 SQL 文件版本表
        jdbcTemplate.execute("""
            CREATE TABLE IF NOT EXISTS sql_file_versions (
                id TEXT PRIMARY KEY,
                file_path TEXT NOT NULL,
                content TEXT NOT NULL,
                version_number INTEGER NOT NULL,
                snapshot_type TEXT NOT NULL DEFAULT 'manual',
                description TEXT,
                created_at INTEGER NOT NULL
            )
            """);
        
        // 创建 SQL 文件参数表
        jdbcTemplate.execute("""
            CREATE TABLE IF NOT EXISTS sql_file_params (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                file_path TEXT NOT NULL,
                param_name TEXT NOT NULL,
                param_value TEXT NOT NULL DEFAULT '',
                updated_at INTEGER DEFAULT (strftime('%s', 'now')),
                UNIQUE(file_path, param_name)
            )
            """);

        // 数据可视化：仪表盘（layout/tiles/filters 均为 JSON 文本列）
        jdbcTemplate.execute("""
            CREATE TABLE IF NOT EXISTS dashboards (
                id            TEXT PRIMARY KEY,
                name          TEXT NOT NULL,
                description   TEXT,
                connection_id TEXT,
                layout_json   TEXT NOT NULL DEFAULT '{}',
                tiles_json    TEXT NOT NULL DEFAULT '[]',
                filters_json  TEXT NOT NULL DEFAULT '[]',
                theme_json    TEXT,
                refresh_cron  TEXT,
                default_ttl   INTEGER DEFAULT 3600,
                version       INTEGER NOT NULL DEFAULT 1,
                status        TEXT NOT NULL DEFAULT 'active',
                created_at    INTEGER DEFAULT (strftime('%s','now')),
                updated_at    INTEGER DEFAULT (strftime('%s','now')),
                origin_session_id TEXT
            )
            """);
        // 兼容老库：补刷新结果、刷新提醒开关与来源会话列
        for (String ddl : new String[]{
                "ALTER TABLE dashboards ADD COLUMN last_refresh_at INTEGER",
                "ALTER TABLE dashboards ADD COLUMN last_refresh_result TEXT",
                "ALTER TABLE dashboards ADD COLUMN notify_on_refresh INTEGER NOT NULL DEFAULT 0",
                "ALTER TABLE dashboards ADD COLUMN origin_session_id TEXT"}) {
            // origin_session_id is already in the CREATE TABLE, so for it this only affects older
            // tables. The other three columns come only from ALTER, and notify_on_refresh reads 0
            // on existing rows.
            try { executeAddColumnIfMissing(ddl); } catch (Exception ignored) {}
        }

        // 迁移：为现有表添加新字段（如果不存在）
        try {
            // project_name and connection_id are both in the current CREATE TABLE, so these two
            // ALTERs only touch older sql_files tables. A column added this way carries no foreign
            // key clause.
            executeAddColumnIfMissing("ALTER TABLE sql_files ADD COLUMN project_name TEXT");
        } catch (Exception e) {
            // 迁移失败，忽略
        }
        
        // Kept separate from the project_name step so one failure does not skip the other.
        try {
            // Existing rows get NULL connection_id.
            executeAddColumnIfMissing("ALTER TABLE sql_files ADD COLUMN connection_id TEXT");
        } catch (Exception e) {
            // 迁移失败，忽略
        }
        
        // import_log is not in the CREATE TABLE, so every database gets it through this ALTER.
        try {
            // Existing import rows read NULL for import_log.
            executeAddColumnIfMissing("ALTER TABLE import_tasks ADD COLUMN import_log TEXT");
        } catch (Exception e) {
            // 迁移失败，忽略
        }
        
        // connection_id is already declared in the CREATE TABLE, so this only applies to older
        // import_tasks tables.
        try {
            // Existing rows get NULL connection_id.
            executeAddColumnIfMissing("ALTER TABLE import_tasks ADD COLUMN connection_id TEXT");
        } catch (Exception e) {
            // 迁移失败，忽略
        }
        
        // connected is in the current CREATE TABLE, so only older connections tables are altered.
        try {
            // Existing connections read 0 until updated.
            if (executeAddColumnIfMissing("ALTER TABLE connections ADD COLUMN connected BOOLEAN DEFAULT 0")) {
                // Logged once per upgraded database.
                log.info("Added connected column to connections table");
            }
        } catch (Exception e) {
            // 迁移失败，忽略
        }
        
        // 迁移：为 query_history 表添加新字段（如果不存在）
        try {
            // logview_url is in the current CREATE TABLE, so only older query_history tables get
            // it here.
            if (executeAddColumnIfMissing("ALTER TABLE query_history ADD COLUMN logview_url TEXT")) {
                // Logged once per upgraded database.
                log.info("Added logview_url column to query_history table");
            }
        } catch (Exception e) {
            // 迁移失败，忽略
        }
        
        // result_file_path is likewise only missing from older query_history tables.
        try {
            // Existing history rows read NULL.
            if (executeAddColumnIfMissing("ALTER TABLE query_history ADD COLUMN result_file_path TEXT")) {
                // Logged once per upgraded database.
                log.info("Added result_file_path column to query_history table");
            }
        } catch (Exception e) {
            // 迁移失败，忽略
        }
        
        // 迁移：为 mixcompute_tasks 表添加 execution_steps_json 字段（如果不存在）
        try {
            // execution_steps_json is in the current CREATE TABLE, so only older mixcompute_tasks
            // tables are altered.
            if (executeAddColumnIfMissing("ALTER TABLE mixcompute_tasks ADD COLUMN execution_steps_json TEXT")) {
                // Logged once per upgraded database.
                log.info("Added execution_steps_json column to mixcompute_tasks table");
            }
        } catch (Exception e) {
            // 迁移失败，忽略
        }

        // 迁移：为 mixcompute_tasks 表添加 worker_config_json 字段（如果不存在）
        try {
            // worker_config_json is not in the CREATE TABLE, so every database gets it here, and
            // the log appears on each database's first start.
            if (executeAddColumnIfMissing("ALTER TABLE mixcompute_tasks ADD COLUMN worker_config_json TEXT")) {
                // Logged once per database.
                log.info("Added worker_config_json column to mixcompute_tasks table");
            }
        } catch (Exception e) {
            // 迁移失败，忽略
        }
        
        // 迁移：为 connections 表添加认证相关字段（如果不存在）
        try {
            // Connections that existed before this column read 'AK_SK' as their auth type.
            if (executeAddColumnIfMissing("ALTER TABLE connections ADD COLUMN auth_type TEXT DEFAULT 'AK_SK'")) {
                // Logged once per database.
                log.info("Added auth_type column to connections table");
            }
        } catch (Exception e) {
            // 迁移失败，忽略
        }
        // 认证模板快照
        try {
            // Added without a log line. Existing rows read NULL.
            executeAddColumnIfMissing("ALTER TABLE connections ADD COLUMN auth_profile TEXT");
        } catch (Exception e) {
            // 迁移失败，忽略
        }
        // process_command arrives only through this ALTER, with NULL on existing rows.
        try {
            // NULL is the value existing connections see until one is saved.
            if (executeAddColumnIfMissing("ALTER TABLE connections ADD COLUMN process_command TEXT")) {
                log.info("Added process_command column to connections table");
            }
        } catch (Exception e) {
            // 迁移失败，忽略
        }
        // security_token is in the current CREATE TABLE, so only older connections tables reach
        // this ALTER.
        try {
            // Existing rows get NULL.
            if (executeAddColumnIfMissing("ALTER TABLE connections ADD COLUMN security_token TEXT")) {
                log.info("Added security_token column to connections table");
            }
        } catch (Exception e) {
            // 迁移失败，忽略
        }
        
        // 迁移：为 connections 表添加 data_source_type 字段（用于区分 ODPS 和 JDBC 数据源）
        try {
            // Connections created before this column read 'ODPS' as their data source type.
            if (executeAddColumnIfMissing("ALTER TABLE connections ADD COLUMN data_source_type TEXT DEFAULT 'ODPS'")) {
                // Logged once per database.
                log.info("Added data_source_type column to connections table");
            }
        } catch (Exception e) {
            // 迁移失败，忽略
        }
        
        // 迁移：为 connections 表添加 JDBC 相关字段
        try {
            // The JDBC fields below are all nullable and added only by ALTER, so existing
            // connections read NULL in each.
            if (executeAddColumnIfMissing("ALTER TABLE connections ADD COLUMN database_name TEXT")) {
                // Logged once per database.
                log.info("Added database_name column to connections table");
            }
        } catch (Exception e) {
            // 迁移失败，忽略
        }
        
        // Added only by ALTER, and NULL on existing rows.
        try {
            // Logged once per database.
            if (executeAddColumnIfMissing("ALTER TABLE connections ADD COLUMN jdbc_username TEXT")) {
                log.info("Added jdbc_username column to connections table");
            }
        } catch (Exception e) {
            // 迁移失败，忽略
        }
        
        // Added only by ALTER, and NULL on existing rows.
        try {
            // Logged once per database.
            if (executeAddColumnIfMissing("ALTER TABLE connections ADD COLUMN jdbc_password TEXT")) {
                log.info("Added jdbc_password column to connections table");
            }
        } catch (Exception e) {
            // 迁移失败，忽略
        }
        
        // jdbc_port is INTEGER and NULL on existing rows.
        try {
            // Logged once per database.
            if (executeAddColumnIfMissing("ALTER TABLE connections ADD COLUMN jdbc_port INTEGER")) {
                log.info("Added jdbc_port column to connections table");
            }
        } catch (Exception e) {
            // 迁移失败，忽略
        }
        
        // 迁移：为 image_gen_config 添加 edit_model 字段（如果不存在）
        try {
            // edit_model is in the current CREATE TABLE, so only older image_gen_config tables are
            // altered.
            if (executeAddColumnIfMissing("ALTER TABLE image_gen_config ADD COLUMN edit_model TEXT")) {
                // Logged once per upgraded database.
                log.info("Added edit_model column to image_gen_config table");
            }
        } catch (Exception e) {
            // 迁移失败，忽略
        }

        // 迁移：为 image_gen_config 添加 video_model 字段（如果不存在）
        try {
            // video_model is also in the current CREATE TABLE, so only older tables reach this
            // ALTER.
            if (executeAddColumnIfMissing("ALTER TABLE image_gen_config ADD COLUMN video_model TEXT")) {
                // Logged once per upgraded database.
                log.info("Added video_model column to image_gen_config table");
            }
        } catch (Exception e) {
            // 迁移失败，忽略
        }

        // 迁移：为 image_gen_config 添加 video_edit_model 字段（如果不存在）
        try {
            // video_edit_model is not in the CREATE TABLE, so every database gets it here.
            if (executeAddColumnIfMissing("ALTER TABLE image_gen_config ADD COLUMN video_edit_model TEXT")) {
                // Logged once per database.
                log.info("Added video_edit_model column to image_gen_config table");
            }
        } catch (Exception e) {
            // 迁移失败，忽略
        }

        // 创建缺失的索引（如果不存在）
        // IF NOT EXISTS 使这些语句幂等
        try {
            // connections 表索引
            jdbcTemplate.execute("CREATE INDEX IF NOT EXISTS idx_connections_project ON connections(project)");
            
            // sql_files 表索引
            jdbcTemplate.execute("CREATE INDEX IF NOT EXISTS idx_sql_files_connection ON sql_files(connection_id)");
            
            // query_history 表索引
            jdbcTemplate.execute("CREATE INDEX IF NOT EXISTS idx_query_history_timestamp ON query_history(timestamp)");
            // Serves filtering history by connection. The composite index further down also covers
            // filtering plus ordering by timestamp.
            jdbcTemplate.execute("CREATE INDEX IF NOT EXISTS idx_query_history_connection ON query_history(connection_id)");
            
            // import_tasks 表索引
            jdbcTemplate.execute("CREATE INDEX IF NOT EXISTS idx_import_tasks_created ON import_tasks(created_at)");
            // Supports finding import tasks by status.
            jdbcTemplate.execute("CREATE INDEX IF NOT EXISTS idx_import_tasks_status ON import_tasks(status)");

            // semantic_build_tasks / 事件表索引
            jdbcTemplate.execute("CREATE UNIQUE INDEX IF NOT EXISTS idx_semantic_build_tasks_domain_active ON semantic_build_tasks(domain) WHERE status IN ('PENDING','RUNNING','WAITING_USER','CANCEL_REQUESTED')");
            // Partial unique index. While a task for a domain is in PENDING, RUNNING, WAITING_USER
            // or CANCEL_REQUESTED, a second row for that domain in any of those states is
            // rejected. Finished or failed rows are outside the index, so many may share a domain.
            // All statements in this block share one try, so a failure here, for example on
            // existing duplicate active rows, skips every index after it.
            jdbcTemplate.execute("CREATE INDEX IF NOT EXISTS idx_semantic_build_tasks_status ON semantic_build_tasks(status)");
            // Supports scans by last update, such as finding tasks whose updated_at has gone
            // stale.
            jdbcTemplate.execute("CREATE INDEX IF NOT EXISTS idx_semantic_build_tasks_updated_at ON semantic_build_tasks(updated_at)");
            // Lists the stage runs belonging to one task.
            jdbcTemplate.execute("CREATE INDEX IF NOT EXISTS idx_stage_runs_task ON semantic_build_stage_runs(task_id)");
            // Reads one task's events in event_id order without a separate sort.
            jdbcTemplate.execute("CREATE INDEX IF NOT EXISTS idx_task_events_task ON semantic_build_task_events(task_id, event_id)");

            // aigc_pipeline_tasks / 事件表索引
            jdbcTemplate.execute("CREATE UNIQUE INDEX IF NOT EXISTS idx_aigc_pipeline_tasks_project_active ON aigc_pipeline_tasks(project_id) WHERE status IN ('PENDING','RUNNING','PAUSED','PAUSE_REQUESTED','CANCEL_REQUESTED')");
            // Supports status filters on pipeline tasks, separate from the per-project uniqueness
            // index above.
            jdbcTemplate.execute("CREATE INDEX IF NOT EXISTS idx_aigc_pipeline_tasks_status ON aigc_pipeline_tasks(status)");
            // Lists the items belonging to one pipeline task.
            jdbcTemplate.execute("CREATE INDEX IF NOT EXISTS idx_aigc_pipeline_items_task ON aigc_pipeline_items(task_id)");
            // Reads one pipeline task's events in event_id order.
            jdbcTemplate.execute("CREATE INDEX IF NOT EXISTS idx_aigc_pipeline_events_task ON aigc_pipeline_events(task_id, event_id)");

            // coding_jobs / 事件表索引
            jdbcTemplate.execute("CREATE INDEX IF NOT EXISTS idx_coding_jobs_status ON coding_jobs(status)");
            // Lists jobs for one parent session ordered by updated_at.
            jdbcTemplate.execute("CREATE INDEX IF NOT EXISTS idx_coding_jobs_parent ON coding_jobs(parent_session_id, updated_at)");
            // Reads one job's events in event_id order.
            jdbcTemplate.execute("CREATE INDEX IF NOT EXISTS idx_coding_job_events_job ON coding_job_events(job_id, event_id)");
            
            // query_history 表复合索引（用于按 connection_id 过滤并按 timestamp 排序）
            jdbcTemplate.execute("CREATE INDEX IF NOT EXISTS idx_query_history_connection_modified ON query_history(connection_id, timestamp)");
            
            // sql_files 表复合索引（用于按 connection_id 过滤并按 updated_at 排序）
            jdbcTemplate.execute("CREATE INDEX IF NOT EXISTS idx_sql_files_connection_modified ON sql_files(connection_id, updated_at)");
            
            // sql_file_versions 表索引（用于快速查询文件的历史版本）
            jdbcTemplate.execute("CREATE INDEX IF NOT EXISTS idx_sql_file_versions_path_version ON sql_file_versions(file_path, version_number)");

            // dashboards 表索引
            jdbcTemplate.execute("CREATE INDEX IF NOT EXISTS idx_dashboards_status ON dashboards(status)");
            // Supports ordering dashboards by last update.
            jdbcTemplate.execute("CREATE INDEX IF NOT EXISTS idx_dashboards_updated ON dashboards(updated_at)");
            
            // Reached only if every index statement in the block succeeded.
            log.info("数据库索引创建成功");
        } catch (Exception e) {
            // Only the first failing index is reported, and the indexes after it in the block stay
            // missing until a later start succeeds.
            log.warn("Failed to create indexes: {}", e.getMessage());
        }
        
        // 启用 SQLite WAL (Write-Ahead Logging) 模式
        try {
            // WAL mode is stored in the database file, so once set it stays in effect. Running it
            // on every start is harmless.
            jdbcTemplate.execute("PRAGMA journal_mode=WAL");
            log.info("SQLite WAL mode applied");
        } catch (Exception e) {
            // A failure here leaves the journal mode unchanged and does not stop startup.
            log.warn("Failed to set SQLite WAL mode: {}", e.getMessage());
        }
        
        // Logged after every step, regardless of whether caught steps above failed.
        log.info("Database initialized at {}/connections.db", dataDir);
    }

    /**
     * 仅当 ALTER 的目标列尚不存在时才执行（先查 pragma_table_info 判重）。
     *
     * @return 是否执行了 DDL
     */
    private boolean executeAddColumnIfMissing(String ddl) {
        // Extracts the table and the column name from the DDL, case-insensitively. For "ALTER
        // TABLE tts_config ADD COLUMN playback_rate REAL ..." group 1 is tts_config and group 2 is
        // playback_rate.
        Matcher m = ADD_COLUMN_PATTERN.matcher(ddl);
        // When the DDL does not match the pattern, the existence check is skipped and the
        // statement runs as given.
        if (m.find()) {
            Integer exists = jdbcTemplate.queryForObject(
                    "SELECT COUNT(*) FROM pragma_table_info(?) WHERE name = ?",
                    Integer.class, m.group(1), m.group(2));
            // The existing column case returns false without running any DDL, which is what keeps
            // the "Added ..." log lines to one per database.
            if (exists != null && exists > 0) return false;
        }
        // Failures propagate to the caller. In init each call sits in a try, so a failure skips
        // just that step.
        jdbcTemplate.execute(ddl);
        // true means the DDL ran, not that the column was newly added with any particular default.
        return true;
    }

    /**
     * \w+ matches only bare identifiers, so quoted or dotted names would not match and would
     * bypass the existence check.
     */
    private static final Pattern ADD_COLUMN_PATTERN = Pattern.compile(
            "ALTER TABLE (\\w+) ADD COLUMN (\\w+)", Pattern.CASE_INSENSITIVE);

    /**
     * 一次性迁移：按 key 记录在 schema_migration 中，已执行过则跳过；失败时记录警告，下次启动重试。
     */
    private void applyOnce(String key, Runnable body) {
        // Relies on schema_migration already existing. init creates it first, before any applyOnce
        // call.
        try {
            // The key is the primary key, so the count is 0 or 1.
            Integer done = jdbcTemplate.queryForObject(
                    "SELECT COUNT(*) FROM schema_migration WHERE key = ?", Integer.class, key);
            // An already-recorded key skips the body entirely, so later edits to that body never
            // reach databases that already ran it. A new key is needed to run changed logic.
            if (done != null && done > 0) return;
            // The body runs before the key is recorded. If it throws, nothing is recorded and it
            // runs again on the next start, so bodies must tolerate repeating partial work.
            body.run();
            // INSERT OR IGNORE leaves an existing row untouched instead of failing. applied_at
            // takes the current Unix time from the column default.
            jdbcTemplate.update("INSERT OR IGNORE INTO schema_migration (key) VALUES (?)", key);
            // Logged once per key per database, on the start that runs it.
            log.info("一次性迁移已执行: {}", key);
        } catch (Exception e) {
            // The warning carries only the message. The key stays unrecorded, which is what makes
            // the retry on the next start happen.
            log.warn("一次性迁移 {} 失败，下次启动重试: {}", key, e.getMessage());
        }
    }
}

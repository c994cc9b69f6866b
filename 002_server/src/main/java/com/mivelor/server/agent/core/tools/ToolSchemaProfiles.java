/*
 * Maps a tool name to a ready-made ToolSchemaProfile that holds a version number, a long and a
 * short tool description, and a long and a short text for each parameter, all as literal strings.
 * The single static method builds each profile through the library builder and keeps no state, so
 * there is no call order to respect and nothing is shared between calls. A null name gets a
 * fallback profile, a listed name gets its own profile, and any other name gets null. Many
 * descriptions name other tools, so a case label and the text that mentions it must be renamed
 * together.
 */
package com.mivelor.server.agent.core.tools;

import com.aliyun.odps.agentic.tool.schema.ToolSchemaProfile;

/**
 * {@link ToolSchemaProfile} registry for the tools advertised to the model.
 *
 * <p>Each profile carries a full ({@code descriptionL2} / {@code paramL2}) and a
 * compact ({@code descriptionL1} / {@code paramL1}) form of the tool description.
 *
 * <p>Tools NOT registered here return {@code null} from
 * {@link #defaultFor(String)}.
 */
public final class ToolSchemaProfiles {

    /**
     * Resolves the profile in three steps: a null check, an exact string match over the 23
     * labelled cases, then the default branch. The class has no fields and the method reads
     * nothing but its argument, so the same name always yields the same text. Callers must be
     * ready for a null return, because only those 23 names produce a profile.
     */
    public static ToolSchemaProfile defaultFor(String toolName) {
        // A switch on a null String throws NullPointerException, so this guard must stay ahead of
        // the switch. Note the asymmetry: null input returns a profile from fallbackFromRaw, while
        // an unknown non-null name returns null from the default branch.
        if (toolName == null) return ToolSchemaProfile.fallbackFromRaw("", "");
        // Matching is exact and case-sensitive: "ExecuteQuery", "execute_query" or a name with
        // surrounding spaces all land in the default branch and return null. Every case ends in a
        // return, so there is no fall-through between cases and their order has no effect on the
        // result.
        switch (toolName) {
            // Two parameters, sql and project. Both the full description and the full sql text
            // tell the model not to send SHOW TABLES, SHOW PARTITIONS or DESC here and name
            // listTables, getTablePartitions and getMultiTableSchema instead; those names must
            // match the case labels below for the advice to point at profiles that exist.
            case "executeQuery":
                // Every profile is built the same way: schemaVersion, then descriptionL2 and
                // descriptionL1, then paramL2 and paramL1 pairs keyed by parameter name, then
                // build(). In each of the 23 cases every paramL2 key has a paramL1 partner with
                // the same name; keep that pairing when adding a parameter so the full and compact
                // forms cover the same parameters.
                return ToolSchemaProfile.builder().schemaVersion(1)
                        .descriptionL2("Execute a SQL statement against MaxCompute and return results. "
                                + "Supports DQL (SELECT / WITH / EXPLAIN) which runs immediately, and "
                                + "DDL/DML (CREATE / INSERT / ALTER / DROP) which requires user approval "
                                + "before execution. For listing tables, partitions, or schemas, use "
                                + "listTables / getTablePartitions / getMultiTableSchema instead — do NOT "
                                + "pass SHOW TABLES / SHOW PARTITIONS / DESC <table> here.")
                        .descriptionL1("Execute SQL against MaxCompute. DQL runs immediately; "
                                + "DDL/DML triggers user confirmation before execution.")
                        .paramL2("sql", "A MaxCompute SQL statement. DQL (SELECT / WITH / EXPLAIN) "
                                + "executes immediately; DDL/DML (CREATE / INSERT / ALTER / DROP) "
                                + "triggers a confirmation card for user approval. "
                                + "Do not pass SHOW TABLES / SHOW PARTITIONS / DESC <table> — "
                                + "use the dedicated metadata tools.")
                        .paramL1("sql", "SQL statement. DQL auto-runs; DDL/DML needs user approval.")
                        .paramL2("project", "Optional MaxCompute project to target; defaults to "
                                + "the current session project.")
                        .paramL1("project", "Optional target project.")
                        .build();
            // One parameter, tables. The full text states a limit of 20 tables per call and allows
            // schema-qualified names; the compact text keeps neither detail, so a model shown only
            // the compact form is not told of the limit. Nothing in this method checks it.
            case "getMultiTableSchema":
                // Version 1, like 20 of the 23 entries. The compact description carries
                // "Read-only, parallel-safe" although the full description here says neither.
                return ToolSchemaProfile.builder().schemaVersion(1)
                        .descriptionL2("Fetch schemas for one or more tables in a single call. "
                                + "Returns column names, types and table comments.")
                        .descriptionL1("Fetch schemas for one or more tables in one call. "
                                + "Read-only, parallel-safe.")
                        .paramL2("tables", "List of table names (may be schema-qualified). Max 20 per call.")
                        .paramL1("tables", "Table names to fetch schemas for.")
                        .build();
            // One parameter, table. The full description ties this tool to executeQuery, telling
            // the model to pick a concrete partition from the list for use there; the compact form
            // drops that link and adds the read-only, parallel-safe wording instead.
            case "getTablePartitions":
                return ToolSchemaProfile.builder().schemaVersion(1)
                        .descriptionL2("List partitions of a partitioned table. Returns recent "
                                + "partition specs; use to pick a concrete partition for executeQuery.")
                        .descriptionL1("List partitions of a partitioned table. Read-only, parallel-safe.")
                        .paramL2("table", "Partitioned table name.")
                        .paramL1("table", "Table name.")
                        .build();
            // One parameter, query, which the full text allows to be natural language or a SQL
            // fragment. As in listTables and getTableStatistics, the compact description extends
            // the full form's "Read-only" to "Read-only, parallel-safe".
            case "searchSqlKnowledge":
                return ToolSchemaProfile.builder().schemaVersion(1)
                        .descriptionL2("Search the project's curated SQL knowledge base "
                                + "(approved patterns, snippets, FAQs) for relevant examples to guide SQL generation. "
                                + "Read-only.")
                        .descriptionL1("Search the SQL knowledge base for relevant patterns. "
                                + "Read-only, parallel-safe.")
                        .paramL2("query", "Free-form natural-language or SQL fragment to match against the knowledge base.")
                        .paramL1("query", "Search query.")
                        .build();
            // Five parameters: chartType, data, sql, xAxis, yAxis. The texts present data and sql
            // as alternatives: data is optional when sql is given, and sql is what runs when data
            // is absent, so reusing rows from an earlier turn needs no new query. The full
            // chartType text lists bar, line, pie, scatter and area. The compact description
            // routes UI cards to renderUI and dashboards to manageDashboard.
            case "generateChart":
                return ToolSchemaProfile.builder().schemaVersion(1)
                        .descriptionL2("Render a chart (bar/line/pie/scatter) from tabular data. "
                                + "If the data has already been queried in a prior turn, reuse it via the "
                                + "'data' parameter rather than re-executing the SQL.")
                        .descriptionL1("Render a single chart from tabular data (reuse prior query "
                                + "results). UI cards: renderUI; dashboards: manageDashboard.")
                        .paramL2("chartType", "Chart type: bar | line | pie | scatter | area.")
                        .paramL1("chartType", "Chart type.")
                        .paramL2("data", "Rows as an array of objects. Optional when 'sql' is provided.")
                        .paramL1("data", "Row data (optional if sql is set).")
                        .paramL2("sql", "SQL to (re)execute when 'data' is not supplied.")
                        .paramL1("sql", "Optional SQL to run.")
                        .paramL2("xAxis", "Column name used for the x-axis / category.")
                        .paramL1("xAxis", "X-axis column.")
                        .paramL2("yAxis", "Column name(s) used for the y-axis / series.")
                        .paramL1("yAxis", "Y-axis column(s).")
                        .build();
            // Three parameters: title, content, format. The full content text gives "__AUTO__", or
            // omitting content, as the way to request auto-synthesis and limits that to md; for
            // html the whole HTML must be passed. format names md as the default. The full
            // description restricts use to tasks whose contract requires a formal report.
            case "saveReport":
                return ToolSchemaProfile.builder().schemaVersion(1)
                        .descriptionL2("Persist a structured analysis report (title, sections, "
                                + "evidence, charts) to the workspace. Use only when the task contract "
                                + "requires a formal report.")
                        .descriptionL1("Save a structured analysis report.")
                        .paramL2("title", "Report title.")
                        .paramL1("title", "Report title.")
                        .paramL2("content", "Report body; omit or pass \"__AUTO__\" for auto-synthesis (md only). "
                                + "For html format, provide the full HTML content directly.")
                        .paramL1("content", "Report body.")
                        .paramL2("format", "Report format: md (default) or html.")
                        .paramL1("format", "md or html.")
                        .build();
            // Four parameters: finalAnswer, conclusions, summary, followUps. The conclusions text
            // defines the binding format: text copied verbatim from finalAnswer, resultRefs to
            // successful complete queries, status asserted by default or unverified, columnMap for
            // translated headers, and cellBindings with zero-based row, sourceRow and
            // sourceColumn. For example, the first data row under the header is row 0, since
            // derivedRows counts from zero excluding the header. summary is capped at 2000
            // characters in its text, and followUps asks for 2 to 3 lines of at most 10 words.
            case "finish":
                // Uses schemaVersion 3, while listTables and localFileBrowser use 2 and the rest
                // use 1; each case sets its number independently, so raising one entry's version
                // touches no other entry.
                return ToolSchemaProfile.builder().schemaVersion(3)
                        .descriptionL2("Submit the complete business answer in finalAnswer and "
                                + "analytical conclusions in conclusions for completion validation. All "
                                + "required deliverables must already exist. Use actual complete query "
                                + "resultRefs, never narrated evidence labels. If binding validation fails, "
                                + "correct the bindings and resubmit the complete report, retaining requested "
                                + "tables and SQL; do not rerun successful queries. Query-derived numbers "
                                + "must trace to actual query results; mark unbacked query conclusions "
                                + "uncertain in the business answer and unverified in metadata. "
                                + "Local file/content tasks need no query bindings or SQL disclaimers; "
                                + "report their actual tool outcomes.")
                        .descriptionL1("Submit complete finalAnswer; query-derived conclusions bind "
                                + "to real resultRefs. Local file/content tasks need no query bindings "
                                + "or SQL disclaimers. Repair bindings without discarding the report or "
                                + "repeating successful SQL.")
                        .paramL2("finalAnswer", "Complete user-facing answer in the user's language, "
                                + "including requested tables and SQL. No receipt IDs, H/E/C tags, "
                                + "verdict tokens or validation-repair logs.")
                        .paramL1("finalAnswer", "Complete business answer, including requested "
                                + "tables and SQL; no protocol noise.")
                        .paramL2("conclusions", "For each analytical conclusion, text must appear "
                                + "verbatim in finalAnswer; resultRefs must refer to current successful "
                                + "complete queries. status is asserted (default) or unverified; explain "
                                + "unverified limitations in the corresponding prose. Multiple claims may "
                                + "share receipts. For translated table headers, use the exact header line "
                                + "as text and columnMap from display headers to real query columns. "
                                + "For transposed/comparison tables, cellBindings maps each numeric cell "
                                + "(zero-based row, exact display column) to resultRef, zero-based "
                                + "sourceRow and sourceColumn. Declare inferred headers with derivedColumns "
                                + "and total-row indexes with derivedRows (zero-based, excluding the header); "
                                + "explain derivations in prose. Derived cells are not verified query copies; "
                                + "keep source cells bound and never mark all rows/columns derived.")
                        .paramL1("conclusions", "Analytical claims: verbatim text, actual resultRefs, "
                                + "asserted/unverified status. Unverified limitations must appear in that text.")
                        .paramL2("summary", "Optional short preview, capped at 2000 characters; "
                                + "never substitutes for finalAnswer.")
                        .paramL1("summary", "Optional short preview, not the complete analytical answer.")
                        .paramL2("followUps", "Include for analytical answers: 2-3 questions the "
                                + "user would ask NEXT, ONE PER LINE, ≤10 words each, first-person, in the "
                                + "user's language. Use concrete names from THIS analysis (tables, columns, "
                                + "metrics, values), NO pronouns. Favor drill-downs, breakdowns, "
                                + "comparisons, trends, or a next deliverable. Omit for confirmations, DDL, "
                                + "or trivial answers.")
                        .paramL1("followUps", "2-3 next questions, ONE PER LINE, ≤10 words, "
                                + "first-person, user's language. Concrete names from this analysis, no "
                                + "pronouns. Omit for confirmations/DDL/trivial.")
                        .build();
            // Three parameters: project, offset, limit. The paging texts give offset a default of
            // 0 and limit a default of 100 with a maximum of 500; with those defaults a second
            // page starts at offset 100, and the full offset text points at a hasMore field in the
            // response. The full project text warns against passing 'default', which it calls a
            // schema name.
            case "listTables":
                // The full description lists when to call: no explicit table names,
                // getMultiTableSchema returning 0 tables or partialFailure, or discovery before
                // writing SQL; both forms forbid guessing names from naming conventions.
                return ToolSchemaProfile.builder().schemaVersion(2)
                        .descriptionL2("List tables in the current project. Read-only. "
                                + "Use when the user has NOT specified explicit table names, when "
                                + "getMultiTableSchema returned 0 tables / partialFailure, or whenever you "
                                + "need to discover available tables before writing SQL. "
                                + "DO NOT guess table names from naming conventions.")
                        .descriptionL1("List tables in the current project. Read-only, parallel-safe. "
                                + "Use when table names are unknown or schema fetch failed; "
                                + "never guess from naming conventions.")
                        .paramL2("project", "Optional MaxCompute project to target; omit to use "
                                + "the active session project. Do NOT pass 'default' — that is a schema name, not a project.")
                        .paramL1("project", "Optional target project; omit to use session project.")
                        .paramL2("offset", "Skip first N results for pagination (default 0). "
                                + "Use with hasMore in response.")
                        .paramL1("offset", "Pagination offset (default 0).")
                        .paramL2("limit", "Max results per page (default 100, max 500).")
                        .paramL1("limit", "Page size (default 100, max 500).")
                        .build();
            // One parameter, table, with the same text in both forms; only the two descriptions
            // differ in length.
            case "getTableStatistics":
                return ToolSchemaProfile.builder().schemaVersion(1)
                        .descriptionL2("Fetch basic statistics (row count, size) for a table. Read-only.")
                        .descriptionL1("Fetch row-count / size statistics for a table. Read-only, parallel-safe.")
                        .paramL2("table", "Table name.")
                        .paramL1("table", "Table name.")
                        .build();
            // One parameter, snippet. Unlike executeQuery, this entry's full description calls the
            // tool read-only and mentions no approval step.
            case "executeSqlSnippet":
                return ToolSchemaProfile.builder().schemaVersion(1)
                        .descriptionL2("Execute a short SQL snippet (typically a knowledge-base sample) against MaxCompute. Read-only.")
                        .descriptionL1("Execute a short SQL snippet.")
                        .paramL2("snippet", "SQL snippet text.")
                        .paramL1("snippet", "SQL snippet.")
                        .build();
            // Three parameters: question, options, context. options is a single comma-separated
            // string rather than a list; the example "Confirm,Cancel" splits into two choices, and
            // omitting options is described as asking for free-text input.
            case "askUser":
                return ToolSchemaProfile.builder().schemaVersion(1)
                        .descriptionL2("Ask the user a clarifying question or request confirmation before proceeding. Returns the user's answer. Use when critical information is missing or a decision requires user input.")
                        .descriptionL1("Ask the user a question or request confirmation.")
                        .paramL2("question", "The question to ask the user.")
                        .paramL1("question", "Question text.")
                        .paramL2("options", "Comma-separated options (e.g. \"Confirm,Cancel\"). Optional; omit for free-text input.")
                        .paramL1("options", "Comma-separated options (optional).")
                        .paramL2("context", "Additional context to help the user understand the question.")
                        .paramL1("context", "Extra context (optional).")
                        .build();
            case "webFetch":
                return ToolSchemaProfile.builder().schemaVersion(1)
                        .descriptionL2("Fetch content from a URL and return as markdown, text, or HTML. Use when you need to read web pages, documentation, or API responses.")
                        .descriptionL1("Fetch a URL and return its content as markdown/text/HTML.")
                        .paramL2("url", "The URL to fetch (must start with http:// or https://).")
                        .paramL1("url", "Target URL.")
                        .paramL2("format", "Output format: markdown (default), text, or html.")
                        .paramL1("format", "Output format (optional).")
                        .build();
            // One parameter, query. Both descriptions name the same three result fields: titles,
            // URLs and snippets.
            case "webSearch":
                return ToolSchemaProfile.builder().schemaVersion(1)
                        .descriptionL2("Search the web for current information. Returns relevant results with titles, URLs, and snippets. Use for documentation lookup, error research, or finding up-to-date information.")
                        .descriptionL1("Search the web and return results with titles, URLs, and snippets.")
                        .paramL2("query", "Search query (be specific for better results).")
                        .paramL1("query", "Search query.")
                        .build();
            // Twelve parameters, the most of any entry. The mode list appears three times, in both
            // descriptions and the full mode text, each with nine modes from window to anomaly, so
            // a new mode must go into all three. Several parameters apply to one mode only:
            // numerator and denominator to rate, kpis to kpi, forecast_horizon (default 7) to
            // forecast, lookback_days (default 30) to anomaly. date_column defaults to ds, and
            // end_date accepts yyyyMMdd or yyyy-MM-dd.
            case "computeExpertEvidence":
                return ToolSchemaProfile.builder().schemaVersion(1)
                        .descriptionL2("Deterministic analysis engine (zero LLM cost, parallel execution). "
                                + "Modes: window (multi-window trend), rate (Wilson-smoothed), "
                                + "kpi (multi-KPI dashboard), cumulative (P50/P90/P99), "
                                + "segment (state duration), concentration (HHI/device-farm), "
                                + "event (trigger→action funnel), forecast (Holt-Winters), "
                                + "anomaly (Z-Score+IQR+DoD vote).")
                        .descriptionL1("Deterministic analysis engine — zero LLM cost, parallel. "
                                + "Modes: window/rate/kpi/cumulative/segment/concentration/event/forecast/anomaly.")
                        .paramL2("mode", "Analysis mode: window | rate | kpi | cumulative | segment | concentration | event | forecast | anomaly.")
                        .paramL1("mode", "Analysis mode.")
                        .paramL2("tables", "Target table(s) to analyze.")
                        .paramL1("tables", "Target tables.")
                        .paramL2("metric", "Metric column name (for window/kpi modes).")
                        .paramL1("metric", "Metric column (optional).")
                        .paramL2("dimensions", "GROUP BY dimension columns.")
                        .paramL1("dimensions", "GROUP BY dims (optional).")
                        .paramL2("filters", "Filter conditions [{column, op, value}].")
                        .paramL1("filters", "Filters (optional).")
                        .paramL2("end_date", "End date (yyyyMMdd or yyyy-MM-dd, auto-detected).")
                        .paramL1("end_date", "End date (optional).")
                        .paramL2("date_column", "Date partition column (default: ds).")
                        .paramL1("date_column", "Date column (optional).")
                        .paramL2("numerator", "Numerator column (rate mode).")
                        .paramL1("numerator", "Numerator (rate only).")
                        .paramL2("denominator", "Denominator column (rate mode).")
                        .paramL1("denominator", "Denominator (rate only).")
                        .paramL2("kpis", "KPI definitions [{name,expr,type}] (kpi mode).")
                        .paramL1("kpis", "KPI defs (kpi only).")
                        .paramL2("forecast_horizon", "Days to predict (forecast mode, default: 7).")
                        .paramL1("forecast_horizon", "Prediction days (forecast only).")
                        .paramL2("lookback_days", "Baseline lookback window in days (anomaly mode, default: 30).")
                        .paramL1("lookback_days", "Lookback days (anomaly only).")
                        .build();
            // Three parameters: action, goal, stepId. action defaults to create; stepId belongs to
            // revise and skip, and goal to create, falling back to the session goal according to
            // its text.
            case "plan":
                return ToolSchemaProfile.builder().schemaVersion(1)
                        .descriptionL2("Generate a multi-step execution plan for complex tasks. "
                                + "Actions: create (generate new plan), revise (modify a step), skip (skip a step).")
                        .descriptionL1("Generate or revise a multi-step execution plan.")
                        .paramL2("action", "Action: create (default), revise, or skip.")
                        .paramL1("action", "Action (optional).")
                        .paramL2("goal", "Planning goal (for create; defaults to session goal).")
                        .paramL1("goal", "Goal (optional).")
                        .paramL2("stepId", "Step ID to skip or revise.")
                        .paramL1("stepId", "Step ID (optional).")
                        .build();
            // Three parameters: action, ref, pattern. Each optional parameter pairs with one
            // action: ref with read and pattern with grep, where it is described as a Java regex;
            // list needs neither.
            case "sessionArchive":
                return ToolSchemaProfile.builder().schemaVersion(1)
                        .descriptionL2("List, read, or search session archive entries (query results, messages, plan versions). "
                                + "Use to recall prior turn data without re-executing queries.")
                        .descriptionL1("List, read, or search session archive entries.")
                        .paramL2("action", "Action: list (index), read (full entry), grep (regex search).")
                        .paramL1("action", "Action.")
                        .paramL2("ref", "Entry ref ID or index (for read).")
                        .paramL1("ref", "Ref ID (optional).")
                        .paramL2("pattern", "Java regex pattern (for grep).")
                        .paramL1("pattern", "Regex (optional).")
                        .build();
            // Seven parameters. edit uses old_string and new_string, where old_string must match
            // once unless replace_all is true, and an empty new_string deletes the match. The full
            // description states that overwriting with write is rejected unless the file was read
            // in this session, while new files are exempt. Here confirmed is described as set by
            // the model after showing content, unlike localFileBrowser, whose confirmed flag the
            // model must never set.
            case "fileOps":
                return ToolSchemaProfile.builder().schemaVersion(1)
                        .descriptionL2("File operations within the workspace: read, write, edit (surgical string replacement), glob (find by pattern), grep (search content). "
                                + "Prefer edit over write for modifying existing files — only sends the changed part, not the whole file. "
                                + "For write/edit, set confirmed=true after showing content to user. "
                                + "Before overwriting an existing file with write, read it in this session first (action=read, any offset/limit) — writes to files not read this session are rejected; creating new files is unaffected.")
                        .descriptionL1("File read/write/edit/glob/grep within workspace.")
                        .paramL2("action", "Operation: read, write, edit (partial replace), glob, grep.")
                        .paramL1("action", "Action.")
                        .paramL2("content", "Content to write (for write action).")
                        .paramL1("content", "Write content (optional).")
                        .paramL2("old_string", "Exact text to find (for edit). Must match uniquely unless replace_all=true.")
                        .paramL1("old_string", "Text to replace (edit).")
                        .paramL2("new_string", "Replacement text (for edit). Empty string to delete.")
                        .paramL1("new_string", "Replacement (edit).")
                        .paramL2("replace_all", "Replace all occurrences (for edit, default false).")
                        .paramL1("replace_all", "Replace all (edit).")
                        .paramL2("pattern", "Glob pattern or regex (for glob/grep).")
                        .paramL1("pattern", "Pattern (optional).")
                        .paramL2("confirmed", "Set true to confirm write/edit (must show content to user first).")
                        .paramL1("confirmed", "Confirm write/edit (optional).")
                        .build();
            // Four parameters. In these texts action picks shell, the default, or python; command
            // belongs to shell mode and code to python mode. confirmed is described for risky
            // commands, with rm, kill, install and push as the listed examples. The compact
            // description sends multi-step write-run-debug work elsewhere.
            case "executeCommand":
                return ToolSchemaProfile.builder().schemaVersion(1)
                        .descriptionL2("Execute a shell command or Python code. Default: shell mode. "
                                + "Set action=python and pass code for Python execution. For risky commands, set confirmed=true after user approval.")
                        .descriptionL1("Execute one-off shell/Python. Multi-step coding (write-run-debug): delegate via code.")
                        .paramL2("command", "Shell command (for shell mode).")
                        .paramL1("command", "Shell command.")
                        .paramL2("action", "Mode: shell (default) or python.")
                        .paramL1("action", "Mode (optional).")
                        .paramL2("code", "Python code (for python mode).")
                        .paramL1("code", "Python code (optional).")
                        .paramL2("confirmed", "Set true to confirm risky commands (rm/kill/install/push).")
                        .paramL1("confirmed", "Confirm (optional).")
                        .build();
            // The only entry with no paramL2 or paramL1 calls. Its save, list and search arguments
            // appear only inside the full description, so a reader of the compact form sees the
            // three action names but nothing about their arguments.
            case "memoryKnowledge":
                return ToolSchemaProfile.builder().schemaVersion(1)
                        .descriptionL2("Manage semantic memory: save (subject+predicate+object), list (offset/limit), search (query+topK). Long-term user facts and preferences.")
                        .descriptionL1("Manage semantic memory (save/list/search).")
                        .build();
            // Five parameters. importMode offers new_table, existing_table and blob, and ddl is
            // described as required for new_table. fileId takes either an upload ID or 'path:'
            // followed by an absolute path. The compact description sends plain file reading to
            // fileOps for the workspace and to localFileBrowser for the rest of the machine.
            case "dataImport":
                return ToolSchemaProfile.builder().schemaVersion(1)
                        .descriptionL2("Import local data files (CSV/Excel/Parquet/binary) into MaxCompute tables. "
                                + "Actions: preview, generate_ddl, check_compatibility, execute_import, poll_progress, read_file.")
                        .descriptionL1("Import local files into MaxCompute tables. Reading files: fileOps (workspace) / localFileBrowser (machine-wide).")
                        .paramL2("action", "Operation: preview | generate_ddl | check_compatibility | execute_import | poll_progress | read_file.")
                        .paramL1("action", "Action.")
                        .paramL2("fileId", "File ID from attachment upload, or 'path:/absolute/path' for local access.")
                        .paramL1("fileId", "File ID or path.")
                        .paramL2("targetTable", "Target table name.")
                        .paramL1("targetTable", "Target table (optional).")
                        .paramL2("importMode", "Import mode: new_table | existing_table | blob.")
                        .paramL1("importMode", "Import mode (optional).")
                        .paramL2("ddl", "CREATE TABLE DDL (required for new_table mode).")
                        .paramL1("ddl", "DDL (optional).")
                        .build();
            // Nine parameters, with the longest texts here. The action text lists fifteen actions
            // and marks the mutating ones as suspending for approval; open is singled out as
            // approval-gated and metadata-only. keepPaths must name at least one survivor per
            // duplicate group and may not intersect the quarantine list. targetDir must exist for
            // moveFiles but is created if missing for organizeMove and quarantineFiles.
            case "localFileBrowser":
                // The confirmed text, unlike the fileOps one, tells the model never to set the
                // flag; it describes the flag as injected by the system after the user approves
                // the card, with self-set values ignored. Both descriptions require a fresh
                // approval for every mutation.
                return ToolSchemaProfile.builder().schemaVersion(2)
                        .descriptionL2("Browse and manage local computer files — list directories, search files, read text content (approval-gated), and execute mutations (batch rename, move, organize, quarantine duplicates, tags, delete). "
                                + "Mutation operations SUSPEND and wait for the user to approve a confirmation card before executing: call them without confirmed and present the plan; the system re-executes automatically after approval. Each mutation needs a fresh user approval every time (no session-level always-allow). "
                                + "Use action=open only when the user requests opening a file or directory in an application Tab; prefer real paths from historical execution receipts. If not uniquely located, use listEntries/searchFiles; ask the user first for duplicate names, never guess paths. open requires file:read approval and returns only an open request, without reading content, executing files, making copies or marking content as read for overwrite authorization. Report only that the application was requested to open it, not that the user has seen the Tab.")
                        .descriptionL1("Browse/manage files machine-wide (workspace/session files: fileOps); mutations suspend for user approval. action=open only when the user requests opening a file or directory in an application Tab; prefer real historical execution paths. If not uniquely located, use listEntries/searchFiles; ask first for duplicate names, never guess paths. open needs file:read approval, returns only an open request (no content reading/execution/copies; does not mark content as read for overwrites); do not claim the user has seen the Tab.")
                        .paramL2("action", "Action: listRoots | listEntries | searchFiles | readTextFile | open | planOrganize | planRename | listTags | executeRename | moveFiles | organizeMove | quarantineFiles | addTags | removeTags | deleteFiles (mutation actions suspend for user approval). open: user-requested application Tab opening of a file or directory, approval-gated, metadata only.")
                        .paramL1("action", "Action (mutations need user approval); open requests application Tab opening of a file or directory only when the user asks, with file:read approval.")
                        .paramL2("operations", "executeRename plan: [{oldPath, newPath}] (absolute paths, suspends for approval).")
                        .paramL1("operations", "Rename plan (optional).")
                        .paramL2("files", "Absolute file paths for moveFiles/organizeMove/quarantineFiles/deleteFiles/addTags/removeTags.")
                        .paramL1("files", "File paths (mutations).")
                        .paramL2("targetDir", "Target directory: moveFiles requires it to exist; organizeMove/quarantineFiles create it if missing.")
                        .paramL1("targetDir", "Target directory (mutations).")
                        .paramL2("tags", "Tag names for addTags/removeTags (stored in the app database only, files are never modified).")
                        .paramL1("tags", "Tag names (optional).")
                        .paramL2("color", "Optional tag color for addTags (e.g. red, #e11d48).")
                        .paramL1("color", "Tag color (addTags, optional).")
                        .paramL2("reason", "Why this tag is suggested (for addTags; shown to user).")
                        .paramL1("reason", "Tag reason (addTags, optional).")
                        .paramL2("keepPaths", "quarantineFiles: declared survivors — at least one surviving copy per duplicate group (server rejects when empty or intersecting the quarantine list).")
                        .paramL1("keepPaths", "Quarantine survivors (optional).")
                        .paramL2("confirmed", "Internal HITL flag — set automatically by the system after the user approves the mutation confirmation card; never set it yourself (self-asserted values are ignored and the operation still suspends for user approval).")
                        .paramL1("confirmed", "System-injected approval flag (do not set).")
                        .build();
            // Nine parameters, each tied to certain actions: name and charts to create, sql and
            // title to appendChart, edits to modify, and dashboardId to appendChart, modify, read
            // and refresh. Each edits item is one atomic rename, removeTile, updateTitle or
            // addChart. connectionId falls back to the session or dashboard default, and chartType
            // is auto-selected when omitted.
            case "manageDashboard":
                return ToolSchemaProfile.builder().schemaVersion(1)
                        .descriptionL2("Manage BI dashboards. Actions: create (build a multi-chart dashboard from a list of SQL charts), appendChart (add one chart to an existing dashboard), modify (edit an existing dashboard: rename / removeTile / updateTitle / addChart, only the parts explicitly listed change), list (enumerate dashboards to resolve a name to an id), read (read a dashboard spec plus each tile's cached data summary; also used to interpret a dashboard), refresh (force-refresh all data tiles of a dashboard). Each chart's config is derived from its SQL result.")
                        .descriptionL1("Manage BI dashboards: create / appendChart / modify / list / read / refresh.")
                        .paramL2("action", "Action: create | appendChart | modify | list | read | refresh.")
                        .paramL1("action", "Action.")
                        .paramL2("name", "Dashboard name (for create).")
                        .paramL1("name", "Dashboard name (create).")
                        .paramL2("dashboardId", "Target dashboard id (for appendChart / modify / read / refresh).")
                        .paramL1("dashboardId", "Dashboard id.")
                        .paramL2("connectionId", "Data connection id; falls back to session / dashboard default connection.")
                        .paramL1("connectionId", "Connection id (optional).")
                        .paramL2("charts", "Chart list for create; each item has sql plus optional chartType/title.")
                        .paramL1("charts", "Chart list (create).")
                        .paramL2("sql", "Single-chart SQL (for appendChart).")
                        .paramL1("sql", "Chart SQL (appendChart).")
                        .paramL2("chartType", "Chart type hint (bar/line/area/pie/scatter/...); auto-selected when omitted.")
                        .paramL1("chartType", "Chart type (optional).")
                        .paramL2("title", "Chart title (for appendChart).")
                        .paramL1("title", "Chart title (optional).")
                        .paramL2("edits", "Edit op list for modify; each item is one atomic edit (rename/removeTile/updateTitle/addChart).")
                        .paramL1("edits", "Edit ops (modify).")
                        .build();
            // Three parameters: spec, title, waitForInput. The full description caps HtmlBlock
            // html at 64KB and forbids splitting content over calls, since each call renders its
            // own card with unshared iframe CSS. waitForInput is described as blocking only for
            // Form and Confirmation. The compact form sends dashboards to manageDashboard and
            // single charts to generateChart, matching generateChart's pointer back to this tool.
            case "renderUI":
                return ToolSchemaProfile.builder().schemaVersion(1)
                        .descriptionL2("Render HTML-rich content or UI components (display-only or HITL). "
                                + "Types: Chart, MetricCard, Table, Form, Confirmation, HtmlBlock, Mermaid, Markdown. "
                                + "ONE call must carry the COMPLETE content (HtmlBlock html supports up to 64KB); "
                                + "NEVER split content across multiple renderUI calls — each call renders an isolated card and iframe CSS is not shared. "
                                + "For dashboards / multi-chart deliverables use manageDashboard. "
                                + "Set waitForInput=true for Form/Confirmation to get user response.")
                        .descriptionL1("Render HTML-rich UI components (ONE call, complete content, never split); dashboards: manageDashboard; single data charts: generateChart.")
                        .paramL2("spec", "UI spec: {title?, layout?, components: [{type, props}]}.")
                        .paramL1("spec", "UI component spec.")
                        .paramL2("title", "Card header title.")
                        .paramL1("title", "Title (optional).")
                        .paramL2("waitForInput", "If true, block until user submits Form/Confirmation (HITL mode).")
                        .paramL1("waitForInput", "HITL mode (optional).")
                        .build();
            // Any non-null name without a case ends here. Adding a tool means adding a case with
            // its own builder chain; without one the tool gets null rather than a profile.
            default:
                // Returning null rather than the fallback lets callers tell an unregistered name
                // from a registered one; the fallback profile comes only from a null name.
                return null;
        }
    }
}

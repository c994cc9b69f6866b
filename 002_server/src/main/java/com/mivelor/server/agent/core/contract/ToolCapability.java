/*
 * Enumerates the capability codes checked against a contract's allowed capabilities. Each constant
 * carries a dotted string returned by code(), and contracts store and compare these strings rather
 * than the enum constants or tool names.
 */
package com.mivelor.server.agent.core.contract;

/**
 * 用于 allowedCapabilities 校验的稳定能力码，与工具函数名解耦。
 */
public enum ToolCapability {
    CATALOG_LIST_TABLES("catalog.list_tables"),
    SCHEMA_READ("schema.read"),
    PARTITION_INSPECT("partition.inspect"),
    SQL_SNIPPET_SEARCH("sql.snippet.search"),
    SQL_SNIPPET_EXECUTE("sql.snippet.execute"),
    SQL_GENERATE("sql.generate"),
    SQL_EXECUTE_READONLY("sql.execute.readonly"),
    SQL_EXECUTE_WRITE("sql.execute.write"),
    ARTIFACT_CHART_WRITE("artifact.chart.write"),
    ARTIFACT_REPORT_WRITE("artifact.report.write"),
    RUN_FINISH("run.finish"),
    DATA_IMPORT("data.import"),
    FILE_READ_ATTACHED("file.read_attached"),
    AIGC_OPEN("aigc.open"),
    AIGC_IMPORT("aigc.import"),
    AIGC_SLIDES_WRITE("aigc.slides.write"),
    AIGC_AUDIO_WRITE("aigc.audio.write"),
    AIGC_VIDEO_WRITE("aigc.video.write");

    /**
     * This string is what is stored in allowed-capability sets, so changing it breaks matches
     * against contracts built earlier.
     */
    private final String code;

    ToolCapability(String code) {
        this.code = code;
    }

    public String code() {
        return code;
    }
}

/*
 * Pairs a DraftSummary with the draft's source text and its path.
 */
package com.mivelor.server.udf.api.dto;

public record DraftDetail(DraftSummary summary, String source, String sourcePath) {}

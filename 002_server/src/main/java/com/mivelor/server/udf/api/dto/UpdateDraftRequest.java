/*
 * Carries a draft's new description, main class and source text.
 */
package com.mivelor.server.udf.api.dto;

public record UpdateDraftRequest(String description, String mainClass, String source) {}

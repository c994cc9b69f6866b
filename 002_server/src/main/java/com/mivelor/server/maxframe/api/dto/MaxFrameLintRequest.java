/*
 * Carries the source text that is to be linted.
 */
package com.mivelor.server.maxframe.api.dto;

public record MaxFrameLintRequest(String source) {}

package com.mivelor.server.dto;

/** How far the reading of a query's result rows has come. */
public record FetchStatusDTO(String phase, int attempt, long rowsRead, Long rowsTotal,
                             Integer boundaryPercent, String message) {
}

package com.mivelor.server.filetree;

import com.fasterxml.jackson.annotation.JsonInclude;

/** Paging of a listing or search page; {@code nextCursor} is null on the last page. */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record PageInfo(String nextCursor, boolean hasMore, int total, int offset) {}

package com.mivelor.server.filetree;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

/** One page of search hits; {@code snapshot} is the signed token to pass back with the cursor. */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record SearchResponse(String query, String snapshot, List<TreeNodeDto> items, PageInfo page) {}

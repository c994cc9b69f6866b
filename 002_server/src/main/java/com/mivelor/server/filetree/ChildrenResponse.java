package com.mivelor.server.filetree;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

/** One page of direct children under {@code parent}. */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record ChildrenResponse(
        String snapshot,
        String parentVersion,
        List<TreeNodeDto> items,
        PageInfo page) {}

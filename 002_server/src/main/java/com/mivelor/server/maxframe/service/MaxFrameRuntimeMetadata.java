package com.mivelor.server.maxframe.service;

import java.util.List;

/** What a MaxFrame run reported about itself: the instance, its logview and the tables it wrote. */
public record MaxFrameRuntimeMetadata(String instanceId, String logviewUrl, List<OutputTable> outputTables) {
    public MaxFrameRuntimeMetadata {
        // A null list becomes empty. The copy cannot be modified and rejects null elements.
        outputTables = outputTables == null ? List.of() : List.copyOf(outputTables);
    }

    public record OutputTable(String name, String partition, Boolean overwrite) {}
}

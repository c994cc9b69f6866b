/*
 * A mutable bean describing one MixCompute task, with accessors generated by Lombok. It holds the
 * target table and primary key columns, a pipeline graph of nodes and edges, worker sizing, and
 * the latest publish instance, logview, SQL, error and step results. Every field is boxed or a
 * reference, so values absent from JSON stay null.
 */
package com.mivelor.server.mixcompute.dto;

import java.util.List;
import java.util.Map;

import lombok.Data;

/** A MixCompute pipeline task on one table. */
@Data
public class MixComputeTaskDto {
    private String id;
    private String name;
    private String connectionId;
    private String project;
    private String tableName;
    private String schemaName;
    private String operatorLibraryVersion;
    private String status;
    private List<String> pkColumns;
    private Boolean isDeltaTable;
    private String publishStrategy;
    /**
     * The graph is kept as two separate lists; edges name their endpoints only by string.
     */
    private PipelineDto pipeline;
    private WorkerConfigDto workerConfig;
    private String latestInstanceId;
    private String latestLogviewUrl;
    private String latestSql;
    private String latestError;
    private List<MixComputeExecutionStepDto> executionSteps;
    private Long createdAt;
    private Long updatedAt;

    @Data
    public static class PipelineDto {
        private List<NodeDto> nodes;
        private List<EdgeDto> edges;
    }

    /** A pipeline node; data holds operator, operatorId, columnType and columnName. */
    @Data
    public static class NodeDto {
        private String id;
        private String type;
        /**
         * The map is untyped, so its values come back as whatever JSON types were sent.
         */
        private Map<String, Object> data;
    }

    @Data
    public static class EdgeDto {
        private String source;
        private String target;
    }

    @Data
    public static class WorkerConfigDto {
        /**
         * Boxed so an unset worker size stays null rather than 0.
         */
        private Integer cu;
        private Integer memoryMB;
    }
}

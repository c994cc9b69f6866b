/*
 * Reports the status of one running or finished instance together with per-stage worker and record
 * counts, as a mutable bean whose nested stage type is filled the same way. Nothing here is
 * computed: each value is whatever its setter stored last.
 */
package com.mivelor.server.dto;

import java.util.List;

public class InstanceStatusDTO {

    private String instanceId;
    private String status;
    private String terminationStatus;
    /**
     * A Long rather than a long, so a duration that was never set stays null and is not reported
     * as zero.
     */
    private Long durationMs;
    /**
     * Null until setStages is called; the list passed in is stored as the same object, not copied.
     */
    private List<StageProgressDTO> stages;

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getTerminationStatus() {
        return terminationStatus;
    }

    public void setTerminationStatus(String terminationStatus) {
        this.terminationStatus = terminationStatus;
    }

    public Long getDurationMs() {
        return durationMs;
    }

    public void setDurationMs(Long durationMs) {
        this.durationMs = durationMs;
    }

    public List<StageProgressDTO> getStages() {
        return stages;
    }

    public void setStages(List<StageProgressDTO> stages) {
        this.stages = stages;
    }

    /**
     * Describes one stage; its counters are primitives, so any never set reads as 0 and cannot be
     * told apart from a real zero.
     */
    public static class StageProgressDTO {

        private String name;
        private int totalWorkers;
        private int terminatedWorkers;
        /**
         * Stored independently of totalWorkers and terminatedWorkers; no method derives one worker
         * count from another or checks that they add up.
         */
        private int runningWorkers;
        private int backupWorkers;
        private String status;
        private long inputRecords;
        private long outputRecords;
        /**
         * Set as given, with no range check and no calculation from the worker or record counts.
         */
        private double finishedPercentage;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getTotalWorkers() {
            return totalWorkers;
        }

        public void setTotalWorkers(int totalWorkers) {
            this.totalWorkers = totalWorkers;
        }

        public int getTerminatedWorkers() {
            return terminatedWorkers;
        }

        public void setTerminatedWorkers(int terminatedWorkers) {
            this.terminatedWorkers = terminatedWorkers;
        }

        public int getRunningWorkers() {
            return runningWorkers;
        }

        public void setRunningWorkers(int runningWorkers) {
            this.runningWorkers = runningWorkers;
        }

        public int getBackupWorkers() {
            return backupWorkers;
        }

        public void setBackupWorkers(int backupWorkers) {
            this.backupWorkers = backupWorkers;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public long getInputRecords() {
            return inputRecords;
        }

        public void setInputRecords(long inputRecords) {
            this.inputRecords = inputRecords;
        }

        public long getOutputRecords() {
            return outputRecords;
        }

        public void setOutputRecords(long outputRecords) {
            this.outputRecords = outputRecords;
        }

        public double getFinishedPercentage() {
            return finishedPercentage;
        }

        public void setFinishedPercentage(double finishedPercentage) {
            this.finishedPercentage = finishedPercentage;
        }
    }
}

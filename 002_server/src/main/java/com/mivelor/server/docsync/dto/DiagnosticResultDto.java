package com.mivelor.server.docsync.dto;

import java.util.List;

/** Outcome of a source diagnosis: one item per check and the overall verdict (pass, partial or fail). */
public class DiagnosticResultDto {

    private final List<CheckItem> checks;
    private final String overall;

    /**
     * The list is stored as passed, not copied. overall is not checked against the items.
     */
    public DiagnosticResultDto(List<CheckItem> checks, String overall) {
        this.checks = checks;
        this.overall = overall;
    }

    public List<CheckItem> getChecks() { return checks; }
    public String getOverall() { return overall; }

    /** One check: its name, pass or fail, and a message for the user. */
    public static class CheckItem {

        /**
         * status is free text. Nothing here limits it to pass or fail.
         */
        private final String name;
        private final String status;
        private final String message;

        public CheckItem(String name, String status, String message) {
            this.name = name;
            this.status = status;
            this.message = message;
        }

        public String getName() { return name; }
        public String getStatus() { return status; }
        public String getMessage() { return message; }
    }
}

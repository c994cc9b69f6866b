/*
 * Groups the dashboard API request bodies as static nested classes, one per operation: create,
 * rename and schedule. Each is a plain mutable holder whose fields start null, with no validation
 * of its own.
 */
package com.mivelor.server.dto;

/** Request bodies of the dashboard API. */
public class DashboardRequests {

    /**
     * Holds only the fields a client supplies at creation; version, status, timestamps and the
     * refresh settings of DashboardDTO are absent from it.
     */
    public static class CreateRequest {

        private String name;
        private String description;
        private String connectionId;
        /**
         * Object-typed like DashboardDTO's layout, so whatever JSON structure arrives is kept as
         * parsed.
         */
        private Object layout;
        private Object tiles;
        private Object filters;
        private Object theme;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getConnectionId() {
            return connectionId;
        }

        public void setConnectionId(String connectionId) {
            this.connectionId = connectionId;
        }

        public Object getLayout() {
            return layout;
        }

        public void setLayout(Object layout) {
            this.layout = layout;
        }

        public Object getTiles() {
            return tiles;
        }

        public void setTiles(Object tiles) {
            this.tiles = tiles;
        }

        public Object getFilters() {
            return filters;
        }

        public void setFilters(Object filters) {
            this.filters = filters;
        }

        public Object getTheme() {
            return theme;
        }

        public void setTheme(Object theme) {
            this.theme = theme;
        }
    }

    /**
     * Carries just the new name; an absent name arrives as null and is not rejected here.
     */
    public static class RenameRequest {

        private String name;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    /**
     * Carries the refresh schedule, named cron here where DashboardDTO calls it refreshCron,
     * together with defaultTtl.
     */
    public static class ScheduleRequest {

        private String cron;
        /**
         * Boxed, so a request can leave the TTL out (null) instead of sending zero.
         */
        private Integer defaultTtl;

        public String getCron() {
            return cron;
        }

        public void setCron(String cron) {
            this.cron = cron;
        }

        public Integer getDefaultTtl() {
            return defaultTtl;
        }

        public void setDefaultTtl(Integer defaultTtl) {
            this.defaultTtl = defaultTtl;
        }
    }
}

/*
 * Routes each path under projects/<name> by its first segment (after dropping a schemas/<s> prefix
 * in front of tables) to handlers that build XML or JSON replies from OdpsCatalog and a
 * per-project SQL connection; an unmatched path or method gives null.
 */
package com.mivelor.stubs.maxcompute;

/*
 * Part of the MaxCompute stand-in: the REST calls of odps-sdk-core under /api (projects, whoami,
 * schemas, tables, partitions, instances, logview, functions, resources), answered from OdpsCatalog.
 */

import com.mivelor.stubs.maxcompute.MaxComputeStandIn.Request;
import com.mivelor.stubs.maxcompute.MaxComputeStandIn.Response;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class OdpsRestApi {
    static final String OWNER = "ALIYUN$standin@local";

    private OdpsRestApi() {
    }

    static Response handle(MaxComputeStandIn standIn, Request request, String path) throws Exception {
        OdpsCatalog catalog = standIn.catalog;
        String[] parts = path.replaceAll("^/+|/+$", "").split("/");
        if (parts.length < 2 || !"projects".equals(parts[0])) return null;
        String project = Request.decode(parts[1]);
        // tables may be addressed under a schema: projects/p/schemas/s/tables/t
        List<String> rest = new ArrayList<>(List.of(parts).subList(2, parts.length));
        // The schema segment is dropped unread, so in this stub every schema of a project sees the
        // same tables, unlike MaxCompute, which keeps tables apart by schema.
        if (rest.size() >= 3 && "schemas".equals(rest.get(0)) && "tables".equals(rest.get(2))) {
            rest = rest.subList(2, rest.size());
        }
        String head = rest.isEmpty() ? "" : rest.get(0);
        String method = request.method;
        switch (head) {
            case "" -> {
                return "GET".equals(method) ? Response.xml(200, project(project)) : null;
            }
            case "authorization" -> {
                if (request.query.containsKey("sign_bearer_token")) {
                    // In this stub the bearer token is a random string that nothing checks later,
                    // unlike MaxCompute, which returns a signed token.
                    return Response.xml(200, "<Authorization>" + Xml.element("Result",
                            "standin-" + java.util.UUID.randomUUID()) + "</Authorization>");
                }
                // whoami: the caller as its signature names it (Authorization: ODPS <access id>:<signature>)
                String auth = request.header("Authorization");
                String accessId = auth != null && auth.contains(" ") && auth.contains(":")
                        ? auth.substring(auth.indexOf(' ') + 1, auth.indexOf(':')) : "anonymous";
                String who = "{\"DisplayName\":" + json("ALIYUN$" + accessId) + ",\"ID\":" + json(accessId)
                        + ",\"SourceIP\":" + json(request.exchange.getRemoteAddress().getAddress().getHostAddress()) + "}";
                return Response.xml(200, "<Authorization>" + Xml.element("Result", who) + "</Authorization>");
            }
            case "schemas" -> {
                // In this stub every project lists exactly one schema, default, whatever the
                // request, unlike MaxCompute, which lists the schemas the project has.
                return Response.xml(200, "<Schemas><Marker></Marker><MaxItems>1000</MaxItems><Schema>"
                        + Xml.element("Name", "default") + Xml.element("Owner", OWNER)
                        + Xml.element("Type", "MANAGED") + "</Schema></Schemas>");
            }
            case "tables" -> {
                return tables(catalog, request, project, rest);
            }
            case "resources" -> {
                return resources(catalog, request, project, rest);
            }
            case "registration" -> {
                return rest.size() > 1 && "functions".equals(rest.get(1)) ? functions(catalog, request, project, rest) : null;
            }
            case "instances" -> {
                return instances(catalog, request, project, rest);
            }
            case "tunnel" -> {
                // the tunnel service is this same server; its calls come without the /api prefix
                return Response.text(200, request.header("Host"));
            }
            case "logs" -> {
                // the SDK's own usage logs: taken and dropped
                return new Response(200, new byte[0], null);
            }
            default -> {
                return null;
            }
        }
    }

    private static String project(String name) {
        String now = httpDate(System.currentTimeMillis());
        return "<Project>" + Xml.element("Name", name) + Xml.element("Type", "managed") + Xml.element("Comment", "")
                + Xml.element("Owner", OWNER) + Xml.element("State", "AVAILABLE")
                + Xml.element("CreationTime", now) + Xml.element("LastModifiedTime", now)
                + Xml.element("ProjectGroupName", "") + "<Properties><Property>" + Xml.element("Name", "odps.sql.timezone")
                + Xml.element("Value", java.time.ZoneId.systemDefault().getId()) + "</Property></Properties></Project>";
    }

    private static Response tables(OdpsCatalog catalog, Request request, String project, List<String> rest)
            throws Exception {
        if (rest.size() == 1) {
            // In this stub Marker is always empty and the paging query is not read, so every
            // matching table comes in one reply, unlike MaxCompute, which pages long lists.
            StringBuilder xml = new StringBuilder("<Tables><Marker></Marker><MaxItems>1000</MaxItems>");
            String prefix = request.query.getOrDefault("name", "");
            for (String name : catalog.tableNames(project)) {
                if (!name.startsWith(prefix)) continue;
                xml.append("<Table>").append(Xml.element("Name", name)).append(Xml.element("Owner", OWNER))
                        .append(Xml.element("Type", "MANAGED_TABLE")).append("</Table>");
            }
            return Response.xml(200, xml.append("</Tables>").toString());
        }
        String table = Request.decode(rest.get(1));
        if (rest.size() > 2 && "preview".equals(rest.get(2))
                || request.query.containsKey("uploads") || request.query.containsKey("uploadid")) {
            return TunnelApi.handle(catalog, request, project, table, rest.size() > 2 ? rest.get(2) : "uploads");
        }
        OdpsCatalog.TableInfo info = catalog.table(project, table);
        if (rest.size() == 2 && !request.query.containsKey("partitions")) {
            // ?extended asks for the extended info, whose Reserved part carries the primary key
            String json = request.query.containsKey("extended") ? "{\"Reserved\":" + json(reservedJson(info)) + "}"
                    : tableJson(project, info);
            String created = httpDate(info.created());
            return Response.xml(200, "<Table>" + Xml.element("Name", table)
                    + Xml.element("TableId", Integer.toHexString(table.hashCode())) + Xml.element("Project", project)
                    + Xml.element("SchemaName", "default") + Xml.element("Owner", OWNER)
                    + Xml.element("Comment", info.comment()) + Xml.element("Type", "MANAGED_TABLE")
                    + Xml.element("CreationTime", created) + Xml.element("LastModifiedTime", created)
                    + "<Schema>" + Xml.cdata(json) + "</Schema></Table>");
        }
        if (request.query.containsKey("partitions")) {
            StringBuilder xml = new StringBuilder("<Partitions><Marker></Marker><MaxItems>1000</MaxItems>");
            // In this stub every partition reports the table's creation time for all three times,
            // unlike MaxCompute, which keeps times per partition.
            long now = info.created() / 1000;
            for (Map<String, String> spec : catalog.partitions(project, table)) {
                xml.append("<Partition>");
                spec.forEach((k, v) -> xml.append("<Column Name=\"").append(Xml.escape(k)).append("\" Value=\"")
                        .append(Xml.escape(v)).append("\"/>"));
                xml.append(Xml.element("CreationTime", now)).append(Xml.element("LastDDLTime", now))
                        .append(Xml.element("LastModifiedTime", now)).append("</Partition>");
            }
            return Response.xml(200, xml.append("</Partitions>").toString());
        }
        return null;
    }

    static String tableJson(String project, OdpsCatalog.TableInfo info) {
        long created = info.created() / 1000;
        return "{\"tableName\":" + json(info.name()) + ",\"projectName\":" + json(project)
                + ",\"comment\":" + json(info.comment() == null ? "" : info.comment())
                + ",\"owner\":" + json(OWNER) + ",\"createTime\":" + created + ",\"lastModifiedTime\":" + created
                + ",\"lastDDLTime\":" + created + ",\"isVirtualView\":false,\"isExternal\":false"
                + ",\"lifecycle\":-1,\"size\":0,\"columns\":" + columnsJson(info.columns())
                + ",\"partitionKeys\":" + columnsJson(info.partitionColumns()) + "}";
    }

    private static String reservedJson(OdpsCatalog.TableInfo info) {
        return "{\"PrimaryKey\":[" + String.join(",", info.primaryKey().stream().map(OdpsRestApi::json).toList())
                + "],\"Transactional\":\"" + !info.primaryKey().isEmpty() + "\"}";
    }

    private static String columnsJson(List<String[]> columns) {
        List<String> items = new ArrayList<>();
        for (String[] col : columns) {
            items.add("{\"name\":" + json(col[0]) + ",\"type\":" + json(col[1].toLowerCase(java.util.Locale.ROOT))
                    + ",\"comment\":" + json(col[2]) + ",\"isNullable\":true}");
        }
        return "[" + String.join(",", items) + "]";
    }

    private static Response instances(OdpsCatalog catalog, Request request, String project, List<String> rest) {
        String method = request.method;
        if (rest.size() == 1 && "POST".equals(method)) {
            String body = request.text();
            String query = Xml.text(body, "Query");
            if (query == null) return Response.error(400, "InvalidArgument", "Only SQL tasks are supported");
            String taskName = Xml.text(body.substring(body.indexOf("<SQL")), "Name");
            OdpsCatalog.Instance instance = body.contains("<SQLCost>") ? catalog.cost(project, taskName, query)
                    : catalog.submit(project, taskName, query);
            String location = "http://" + request.header("Host") + "/api/projects/" + project + "/instances/" + instance.id;
            return new Response(201, new byte[0], null).header("Location", location);
        }
        if (rest.size() == 1) {
            // In this stub the instance list is always empty, even after submissions, unlike
            // MaxCompute, which lists the project's instances.
            return Response.xml(200, "<Instances><Marker></Marker><MaxItems>1000</MaxItems></Instances>");
        }
        OdpsCatalog.Instance instance = catalog.instance(rest.get(1));
        if (request.query.containsKey("downloads")) {
            // the instance tunnel's download session: the result's schema and row count
            if (instance.endTime == 0 || instance.columns.isEmpty()) {
                return Response.json(400, "{\"Code\":\"InvalidArgument\",\"Message\":\"Instance " + instance.id
                        + " has no result to download\"}");
            }
            List<String[]> columns = new ArrayList<>();
            for (int i = 0; i < instance.columns.size(); i++) {
                columns.add(new String[] {instance.columns.get(i), instance.types.get(i), ""});
            }
            return Response.json(200, "{\"DownloadID\":" + json(instance.id) + ",\"Status\":\"normal\",\"RecordCount\":"
                    + instance.rows.size() + ",\"Schema\":{\"columns\":" + columnsJson(columns) + ",\"partitionKeys\":[]}}");
        }
        if ("PUT".equals(method)) {
            catalog.cancel(instance);
            return Response.xml(200, "<Instance><Status>Terminated</Status></Instance>");
        }
        Response response = instanceCall(instance, request.query).header("x-odps-start-time", httpDate(instance.startTime));
        // a running instance has no end yet; the SDK still needs the header
        return response.header("x-odps-end-time", httpDate(instance.endTime == 0 ? instance.startTime : instance.endTime));
    }

    private static Response instanceCall(OdpsCatalog.Instance instance, Map<String, String> q) {
        String task = "<Name>" + Xml.escape(instance.taskName) + "</Name>";
        if (q.containsKey("result")) {
            String format = instance.columns.isEmpty() ? "text" : "csv";
            return Response.xml(200, "<Instance><Tasks><Task Type=\"SQL\">" + task + "<Result Format=\"" + format
                    + "\">" + Xml.cdata(instance.result) + "</Result></Task></Tasks></Instance>");
        }
        if (q.containsKey("instanceprogress")) {
            // one stage, the whole statement: running, or done with the rows it gave
            boolean done = instance.endTime != 0;
            String status = !done ? "RUNNING" : "Cancelled".equals(instance.taskStatus) ? "CANCELLED"
                    : "Failed".equals(instance.taskStatus) ? "FAILED" : "TERMINATED";
            return Response.xml(200, "<Progress><Stage ID=\"M1_Stg1\">" + Xml.element("Status", status)
                    + Xml.element("BackupWorkers", 0) + Xml.element("TerminatedWorkers", done ? 1 : 0)
                    + Xml.element("RunningWorkers", done ? 0 : 1) + Xml.element("TotalWorkers", 1)
                    + Xml.element("InputRecords", 0) + Xml.element("OutputRecords", instance.rows.size())
                    + Xml.element("FinishedPercentage", done ? 100 : 0) + "</Stage></Progress>");
        }
        if (q.containsKey("taskstatus")) {
            return Response.xml(200, "<Instance>" + Xml.element("Status", instance.status) + "<Tasks><Task Type=\"SQL\">"
                    + task + Xml.element("StartTime", httpDate(instance.startTime))
                    + Xml.element("EndTime", instance.endTime == 0 ? "" : httpDate(instance.endTime))
                    + Xml.element("Status", instance.taskStatus) + "<Histories></Histories></Task></Tasks></Instance>");
        }
        return Response.xml(200, "<Instance>" + Xml.element("Name", instance.id) + Xml.element("Owner", OWNER)
                + Xml.element("StartTime", httpDate(instance.startTime))
                + Xml.element("EndTime", instance.endTime == 0 ? "" : httpDate(instance.endTime))
                + Xml.element("Status", instance.status) + "</Instance>");
    }

    private static Response resources(OdpsCatalog catalog, Request request, String project, List<String> rest)
            throws SQLException {
        Connection c = catalog.connection(project);
        String name = rest.size() > 1 ? Request.decode(rest.get(1)) : request.header("x-odps-resource-name");
        synchronized (c) {
            if ("POST".equals(request.method) || "PUT".equals(request.method)) {
                byte[] content = request.body;
                if (request.query.containsKey("rOpMerge")) {
                    // the body lists the uploaded parts, one "md5|part name" a line: join them into one resource
                    java.io.ByteArrayOutputStream joined = new java.io.ByteArrayOutputStream();
                    for (String line : request.text().split("\\R")) {
                        if (line.isBlank()) continue;
                        String part = line.substring(line.indexOf('|') + 1).trim();
                        try (PreparedStatement ps = c.prepareStatement("SELECT content FROM standin_resource WHERE name = ?")) {
                            ps.setString(1, part);
                            try (ResultSet rs = ps.executeQuery()) {
                                if (!rs.next()) throw new OdpsCatalog.NotFound("Resource part not found: " + part);
                                joined.writeBytes(rs.getBytes(1));
                            }
                        }
                        deleteRow(c, "standin_resource", part);
                    }
                    content = joined.toByteArray();
                }
                try (PreparedStatement ps = c.prepareStatement("INSERT OR REPLACE INTO standin_resource "
                        + "(name, type, comment, content, created) VALUES (?, ?, ?, ?, ?)")) {
                    ps.setString(1, name);
                    ps.setString(2, request.header("x-odps-resource-type"));
                    ps.setString(3, request.header("x-odps-comment"));
                    ps.setBytes(4, content);
                    ps.setLong(5, System.currentTimeMillis());
                    ps.executeUpdate();
                }
                return new Response("POST".equals(request.method) ? 201 : 200, new byte[0], null)
                        .header("Location", "http://" + request.header("Host") + "/api/projects/" + project
                                + "/resources/" + name);
            }
            if ("DELETE".equals(request.method)) {
                return deleteRow(c, "standin_resource", name);
            }
            try (PreparedStatement ps = c.prepareStatement("SELECT name, type, comment, content, created FROM "
                    + "standin_resource" + (name == null ? " ORDER BY name" : " WHERE name = ?"))) {
                if (name != null) ps.setString(1, name);
                try (ResultSet rs = ps.executeQuery()) {
                    if (name == null) {
                        StringBuilder xml = new StringBuilder("<Resources><Marker></Marker><MaxItems>1000</MaxItems>");
                        while (rs.next()) {
                            xml.append("<Resource>").append(Xml.element("Name", rs.getString(1)))
                                    .append(Xml.element("Owner", OWNER)).append(Xml.element("Comment", rs.getString(3)))
                                    .append(Xml.element("ResourceType", rs.getString(2)))
                                    .append(Xml.element("CreationTime", httpDate(rs.getLong(5))))
                                    .append(Xml.element("LastModifiedTime", httpDate(rs.getLong(5))))
                                    .append(Xml.element("ResourceSize", rs.getBytes(4).length)).append("</Resource>");
                        }
                        return Response.xml(200, xml.append("</Resources>").toString());
                    }
                    if (!rs.next()) throw new OdpsCatalog.NotFound("Resource not found: " + name);
                    byte[] content = rs.getBytes(4);
                    Response response = request.query.containsKey("meta") ? new Response(200, new byte[0], null)
                            : new Response(200, content, "application/octet-stream");
                    String md5 = java.util.HexFormat.of().formatHex(
                            java.security.MessageDigest.getInstance("MD5").digest(content));
                    return response.header("x-odps-resource-type", rs.getString(2))
                            .header("x-odps-resource-name", name)
                            .header("x-odps-comment", rs.getString(3) == null ? "" : rs.getString(3))
                            .header("x-odps-resource-size", String.valueOf(content.length))
                            .header("x-odps-creation-time", httpDate(rs.getLong(5)))
                            .header("Last-Modified", httpDate(rs.getLong(5))).header("Content-MD5", md5);
                } catch (java.security.NoSuchAlgorithmException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    private static Response functions(OdpsCatalog catalog, Request request, String project, List<String> rest)
            throws SQLException {
        Connection c = catalog.connection(project);
        String name = rest.size() > 2 ? Request.decode(rest.get(2)) : null;
        synchronized (c) {
            if ("POST".equals(request.method) || "PUT".equals(request.method)) {
                String body = request.text();
                List<String> resources = new ArrayList<>();
                Matcher m = Pattern.compile("<ResourceName>(.*?)</ResourceName>", Pattern.DOTALL).matcher(body);
                while (m.find()) resources.add(Xml.text(m.group(), "ResourceName"));
                try (PreparedStatement ps = c.prepareStatement("INSERT OR REPLACE INTO standin_function "
                        + "(name, class_type, resources, created) VALUES (?, ?, ?, ?)")) {
                    ps.setString(1, name != null ? name : Xml.text(body, "Alias"));
                    ps.setString(2, Xml.text(body, "ClassType"));
                    ps.setString(3, String.join(",", resources));
                    ps.setLong(4, System.currentTimeMillis());
                    ps.executeUpdate();
                }
                return new Response("POST".equals(request.method) ? 201 : 200, new byte[0], null);
            }
            if ("DELETE".equals(request.method)) {
                return deleteRow(c, "standin_function", name);
            }
            try (PreparedStatement ps = c.prepareStatement("SELECT name, class_type, resources, created FROM "
                    + "standin_function" + (name == null ? " ORDER BY name" : " WHERE name = ?"))) {
                if (name != null) ps.setString(1, name);
                try (ResultSet rs = ps.executeQuery()) {
                    StringBuilder xml = new StringBuilder();
                    while (rs.next()) {
                        xml.append("<Function>").append(Xml.element("Alias", rs.getString(1)))
                                .append(Xml.element("Owner", OWNER))
                                .append(Xml.element("CreationTime", httpDate(rs.getLong(4))))
                                .append(Xml.element("ClassType", rs.getString(2))).append("<Resources>");
                        for (String res : rs.getString(3).split(",")) {
                            if (!res.isEmpty()) xml.append(Xml.element("ResourceName", res));
                        }
                        xml.append("</Resources></Function>");
                    }
                    if (name == null) {
                        return Response.xml(200, "<Functions><Marker></Marker><MaxItems>1000</MaxItems>" + xml + "</Functions>");
                    }
                    if (xml.isEmpty()) throw new OdpsCatalog.NotFound("Function not found: " + name);
                    return Response.xml(200, xml.toString());
                }
            }
        }
    }

    private static Response deleteRow(Connection c, String table, String name) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("DELETE FROM " + table + " WHERE name = ?")) {
            ps.setString(1, name);
            if (ps.executeUpdate() == 0) throw new OdpsCatalog.NotFound("Not found: " + name);
        }
        return new Response(204, new byte[0], null);
    }

    static String httpDate(long millis) {
        return DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.ofInstant(
                java.time.Instant.ofEpochMilli(millis), ZoneOffset.UTC));
    }

    static String json(String value) {
        StringBuilder out = new StringBuilder("\"");
        for (char ch : value.toCharArray()) {
            switch (ch) {
                case '"' -> out.append("\\\"");
                case '\\' -> out.append("\\\\");
                case '\n' -> out.append("\\n");
                case '\r' -> out.append("\\r");
                case '\t' -> out.append("\\t");
                default -> out.append(ch < 0x20 ? String.format("\\u%04x", (int) ch) : String.valueOf(ch));
            }
        }
        return out.append('"').toString();
    }
}

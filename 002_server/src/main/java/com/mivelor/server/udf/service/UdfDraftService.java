/*
 * Creates, reads, updates and deletes UDF drafts. Each draft is a repository row plus a source
 * directory that UdfFileSystemLayout resolves from the connection, project and draft name. create
 * validates the input, fills in defaults, renders a starter source from the Java or Python
 * template and writes it under the draft root before it inserts the row. updateSource and
 * updateMeta are synchronized on the service, so their read-then-write of a row never interleaves
 * within this instance. delete asks DebugSessionRegistry first, then moves the directory into the
 * layout's trash and then removes the row.
 */
package com.mivelor.server.udf.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.udf.api.dto.CreateDraftRequest;
import com.mivelor.server.udf.debug.DebugSessionRegistry;
import com.mivelor.server.udf.storage.UdfDraftEntity;
import com.mivelor.server.udf.storage.UdfDraftRepository;
import com.mivelor.server.udf.storage.UdfFileSystemLayout;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

import org.springframework.stereotype.Service;

/**
 * UDF drafts: a row in udf_draft plus a directory tree under the UDF layout holding the source,
 * written from a template for the draft's language and kind when it is created.
 */
@Service
public class UdfDraftService {

    /**
     * A name is 1 to 128 characters, starts with a letter or underscore and goes on with letters,
     * digits or underscores; it becomes a directory name, a Python file name and a class name, so
     * no dot, slash or space gets through.
     */
    private static final Pattern NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]{0,127}");
    /**
     * Shared by all calls and used only to serialise the context columns.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    private final UdfDraftRepository repo;
    private final UdfFileSystemLayout layout;
    /**
     * Consulted only by delete, which refuses a draft with an active debug run.
     */
    private final DebugSessionRegistry debugSessions;

    public UdfDraftService(UdfDraftRepository repo, UdfFileSystemLayout layout, DebugSessionRegistry debugSessions) {
        this.repo = repo;
        this.layout = layout;
        this.debugSessions = debugSessions;
    }

    /** The fields of {@link CreateDraftRequest}, in its order. */
    public record CreateInput(
            String connectionId,
            String projectName,
            String schemaName,
            String name,
            String language,
            String kind,
            String mainClass,
            String description,
            String contextTableName,
            String contextTableProject,
            String contextTableSchema,
            List<CreateDraftRequest.ColumnSpec> contextColumns,
            String typeSignature) {}

    /**
     * The checks run in order (ids, name pattern, language, kind, then uniqueness), so a rejected
     * request never reaches the file system.
     */
    public UdfDraftEntity create(CreateInput in) {
        if (in == null || blank(in.connectionId()) || blank(in.projectName())) {
            throw new IllegalArgumentException("connectionId and projectName are required");
        }
        if (in.name() == null || !NAME.matcher(in.name()).matches()) {
            throw new IllegalArgumentException("name must be letters, digits or underscores: " + in.name());
        }
        // A blank language defaults to JAVA, and the value is upper-cased, so python is accepted
        // as PYTHON.
        String language = blank(in.language()) ? "JAVA" : in.language().toUpperCase(Locale.ROOT);
        if (!language.equals("JAVA") && !language.equals("PYTHON")) {
            throw new IllegalArgumentException("language must be JAVA or PYTHON: " + in.language());
        }
        // Kind follows the same rule: blank gives UDF, and udtf is accepted as UDTF.
        String kind = blank(in.kind()) ? "UDF" : in.kind().toUpperCase(Locale.ROOT);
        if (!List.of("UDF", "UDTF", "UDAF").contains(kind)) {
            throw new IllegalArgumentException("kind must be UDF, UDTF or UDAF: " + in.kind());
        }
        // A duplicate ends in IllegalStateException before any directory or file is created.
        if (repo.findByUnique(in.connectionId(), in.projectName(), in.schemaName(), in.name()).isPresent()) {
            throw new IllegalStateException("A UDF draft named " + in.name() + " already exists");
        }
        // With no signature the draft is string->string; a given signature is trimmed and then
        // placed verbatim in the template annotations.
        String signature = blank(in.typeSignature()) ? "string->string" : in.typeSignature().trim();
        String mainClass = in.mainClass();
        String sourcePath;
        String source;
        if (language.equals("JAVA")) {
            // A Java draft always ends up with a main class; without one it is derived from the
            // name, e.g. my_upper gives MyUpper with no package, and com.example.MyUpper is
            // written to src/com/example/MyUpper.java.
            if (blank(mainClass)) mainClass = className(in.name());
            sourcePath = "src/" + mainClass.replace('.', '/') + ".java";
            source = javaTemplate(mainClass, kind, signature);
        } else {
            sourcePath = "src/" + in.name() + ".py";
            source = pythonTemplate(className(in.name()), kind, signature);
        }
        long now = Instant.now().toEpochMilli();
        // The five nulls are the build jar path, its SHA-256, the registered resource name, the
        // registered function name and registeredAt, in the order updateMeta reads them back;
        // allowHigherBytecode starts false and createdAt equals updatedAt.
        UdfDraftEntity e = new UdfDraftEntity(UUID.randomUUID().toString(), in.connectionId(), in.projectName(),
                in.schemaName(), in.name(), language, kind, blank(mainClass) ? null : mainClass, in.description(),
                sourcePath, null, null, null, null, null, false,
                in.contextTableName(), in.contextTableProject(), in.contextTableSchema(),
                toJson(in.contextColumns()), now, now);
        // The source is written before the row is inserted; getDraftDir later recomputes this same
        // root from the row's connection, project and name.
        Path root = layout.draftRoot(in.connectionId(), in.projectName(), in.name());
        layout.ensureDraftDirectories(root);
        writeSource(root.resolve(sourcePath), source);
        repo.insert(e);
        return e;
    }

    public List<UdfDraftEntity> list(String connectionId, String projectName) {
        return repo.list(connectionId, projectName);
    }

    public UdfDraftEntity get(String id) {
        return repo.findById(id).orElseThrow(() -> new UdfNotFoundException(id));
    }

    public Path getDraftDir(String id) {
        UdfDraftEntity e = get(id);
        return layout.draftRoot(e.connectionId(), e.projectName(), e.name());
    }

    /** Writes the source and bumps updatedAt, which callers use as the draft's version. */
    public synchronized void updateSource(String id, String text) {
        UdfDraftEntity e = get(id);
        writeSource(getDraftDir(id).resolve(e.sourcePath()), text);
        // updatedAt only grows: max(old + 1, now) still advances when two saves fall in the same
        // millisecond or the clock steps back, e.g. old 5000 with now 5000 or now 4990 both give
        // 5001.
        repo.update(e.withUpdatedAt(Math.max(e.updatedAt() + 1, Instant.now().toEpochMilli())));
    }

    /** Replaces description and main class; a null value leaves that field as it is. */
    public synchronized void updateMeta(String id, String description, String mainClass) {
        UdfDraftEntity e = get(id);
        // The row is rebuilt from the stored copy, so every other field carries over; an empty
        // string, unlike null, does replace description or mainClass, and updatedAt is simply the
        // current time.
        repo.update(new UdfDraftEntity(e.id(), e.connectionId(), e.projectName(), e.schemaName(), e.name(),
                e.language(), e.kind(), mainClass == null ? e.mainClass() : mainClass,
                description == null ? e.description() : description, e.sourcePath(), e.buildJarPath(),
                e.buildJarSha256(), e.registeredResourceName(), e.registeredFunctionName(), e.registeredAt(),
                e.allowHigherBytecode(), e.contextTableName(), e.contextTableProject(), e.contextTableSchema(),
                e.contextColumnsJson(), e.createdAt(), Instant.now().toEpochMilli()));
    }

    public void updateAllowHigherBytecode(String id, boolean allow) {
        get(id);
        repo.updateAllowHigherBytecode(id, allow, Instant.now().toEpochMilli());
    }

    public void updateContextTable(String id, String table, String project, String schema) {
        get(id);
        repo.updateContextTable(id, table, project, schema, Instant.now().toEpochMilli());
    }

    /** Deletes the draft and moves its directory to the trash; refused while a debug run is active. */
    public void delete(String id) {
        // Checked first, so neither the directory nor the row is touched while a debug run holds
        // the draft.
        if (debugSessions.isAnyActiveForDraft(id)) {
            throw new IllegalStateException("DEBUG_BUSY: a debug run is active for this draft");
        }
        // Throws UdfNotFoundException for an unknown id, so nothing is moved.
        Path root = getDraftDir(id);
        try {
            if (Files.exists(root)) {
                Files.createDirectories(layout.trashDir());
                // The trash entry is the id plus the current millis; when the directory is already
                // gone, only the row is removed.
                Files.move(root, layout.trashDir().resolve(id + "-" + Instant.now().toEpochMilli()));
            }
        } catch (IOException ex) {
            // A failed move keeps the row, because the repository delete below is never reached.
            throw new IllegalStateException("Failed to move the draft to the trash", ex);
        }
        repo.delete(id);
    }

    /**
     * Creates any missing parents, then replaces the file's whole content as UTF-8.
     */
    private static void writeSource(Path file, String text) {
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, text);
        } catch (IOException ex) {
            throw new IllegalStateException("Failed to write UDF source", ex);
        }
    }

    private static String toJson(List<CreateDraftRequest.ColumnSpec> columns) {
        // Null columns store a null value rather than the JSON text null.
        if (columns == null) return null;
        try {
            return JSON.writeValueAsString(columns);
        } catch (JsonProcessingException ex) {
            throw new IllegalArgumentException("contextColumns are not serialisable", ex);
        }
    }

    /** my_upper -> MyUpper. */
    private static String className(String name) {
        StringBuilder sb = new StringBuilder();
        // Capitalises the first letter of each underscore-separated part and keeps the rest as
        // written, so my_upper gives MyUpper and __x gives X; a name made only of underscores,
        // such as _, yields no parts and falls back to Udf.
        for (String part : name.split("_")) {
            if (!part.isEmpty()) sb.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return sb.isEmpty() ? "Udf" : sb.toString();
    }

    private static String javaTemplate(String mainClass, String kind, String signature) {
        int dot = mainClass.lastIndexOf('.');
        // Only a dot after position 0 splits off a package, so com.example.MyUpper gives package
        // com.example and class MyUpper, while a dotless name is the class with no package line.
        String pkg = dot > 0 ? "package " + mainClass.substring(0, dot) + ";\n\n" : "";
        String cls = mainClass.substring(dot + 1);
        // The signature splits at the first ->; blank input entries are dropped, only the first
        // output type is used, and a missing right side means String; bigint,string->bigint gives
        // inputs Long, String and output Long.
        String[] sides = signature.split("->", 2);
        List<String> inTypes = new ArrayList<>();
        for (String t : sides[0].split(",")) if (!t.isBlank()) inTypes.add(javaType(t));
        String outType = javaType(sides.length > 1 ? sides[1].split(",")[0] : "string");
        StringBuilder params = new StringBuilder();
        for (int i = 0; i < inTypes.size(); i++) {
            params.append(i > 0 ? ", " : "").append(inTypes.get(i)).append(" arg").append(i);
        }
        // The literal null stands in for arg0 when there are no inputs.
        String first = inTypes.isEmpty() ? "null" : "arg0";
        return switch (kind) {
            // The UDTF starter forwards its first argument, or null when called with none, as a
            // single output column.
            case "UDTF" -> pkg + """
                    import com.aliyun.odps.udf.UDFException;
                    import com.aliyun.odps.udf.UDTF;
                    import com.aliyun.odps.udf.annotation.Resolve;

                    @Resolve("%s")
                    public class %s extends UDTF {
                        @Override
                        public void process(Object[] args) throws UDFException {
                            forward(args.length > 0 ? args[0] : null);
                        }
                    }
                    """.formatted(signature, cls);
            // The UDAF starter counts rows in a LongWritable buffer: iterate adds one per row and
            // merge adds a partial count.
            case "UDAF" -> pkg + """
                    import com.aliyun.odps.io.LongWritable;
                    import com.aliyun.odps.io.Writable;
                    import com.aliyun.odps.udf.Aggregator;
                    import com.aliyun.odps.udf.UDFException;
                    import com.aliyun.odps.udf.annotation.Resolve;

                    @Resolve("%s")
                    public class %s extends Aggregator {
                        @Override
                        public Writable newBuffer() { return new LongWritable(0L); }

                        @Override
                        public void iterate(Writable buffer, Writable[] args) throws UDFException {
                            ((LongWritable) buffer).set(((LongWritable) buffer).get() + 1);
                        }

                        @Override
                        public void merge(Writable buffer, Writable partial) throws UDFException {
                            ((LongWritable) buffer).set(((LongWritable) buffer).get() + ((LongWritable) partial).get());
                        }

                        @Override
                        public Writable terminate(Writable buffer) throws UDFException { return buffer; }
                    }
                    """.formatted(signature, cls);
            // Only the UDF starter has no @Resolve annotation. It returns arg0 when the output
            // type equals the first input type and null otherwise: bigint->bigint gives Long
            // evaluate(Long arg0) returning arg0, and string->bigint returns null.
            default -> pkg + """
                    import com.aliyun.odps.udf.UDF;

                    public class %s extends UDF {
                        public %s evaluate(%s) {
                            return %s;
                        }
                    }
                    """.formatted(cls, outType, params, outType.equals(inTypes.isEmpty() ? "" : inTypes.get(0)) ? first : "null");
        };
    }

    private static String javaType(String odpsType) {
        // Matched after trimming and lower-casing; only bigint, double and boolean map to boxed
        // types, and every other name, e.g. datetime, becomes String.
        return switch (odpsType.trim().toLowerCase(Locale.ROOT)) {
            case "bigint" -> "Long";
            case "double" -> "Double";
            case "boolean" -> "Boolean";
            default -> "String";
        };
    }

    private static String pythonTemplate(String cls, String kind, String signature) {
        // Mirrors the Java starters: the UDTF forwards every argument, the UDAF counts rows in a
        // one-element list, and the UDF returns its first argument or None.
        return switch (kind) {
            case "UDTF" -> """
                    from odps.udf import annotate
                    from odps.udf import BaseUDTF


                    @annotate("%s")
                    class %s(BaseUDTF):
                        def process(self, *args):
                            self.forward(*args)
                    """.formatted(signature, cls);
            case "UDAF" -> """
                    from odps.udf import annotate
                    from odps.udf import BaseUDAF


                    @annotate("%s")
                    class %s(BaseUDAF):
                        def new_buffer(self):
                            return [0]

                        def iterate(self, buffer, *args):
                            buffer[0] += 1

                        def merge(self, buffer, pbuffer):
                            buffer[0] += pbuffer[0]

                        def terminate(self, buffer):
                            return buffer[0]
                    """.formatted(signature, cls);
            default -> """
                    from odps.udf import annotate


                    @annotate("%s")
                    class %s(object):
                        def evaluate(self, *args):
                            return args[0] if args else None
                    """.formatted(signature, cls);
        };
    }

    /**
     * Null and whitespace-only are alike, so an input of spaces gets the same default as a missing
     * one.
     */
    private static boolean blank(String s) {
        return s == null || s.isBlank();
    }
}

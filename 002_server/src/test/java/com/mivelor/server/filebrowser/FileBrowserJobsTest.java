/*
 * Exercises the file-browser endpoints over three kinds of root: the "local-fs" connection on the
 * local filesystem, an OSS connection to an OssStandIn bucket, and an fs_ table root in a
 * MaxComputeStandIn project. Small helpers sit on StartedServerTest's request methods: upload
 * builds a two-part multipart body (a JSON manifest and one file), field pulls a quoted JSON value
 * by regex, and awaitUpload polls the upload status. Each test chains its calls, so later steps
 * use earlier results: folders are made and then listed, uploads are renamed and read back through
 * their blob refs, and rename plans are passed as they are to execute. The local tests check their
 * effects directly on a JUnit temporary directory.
 */
package com.mivelor.server.filebrowser;

import static org.assertj.core.api.Assertions.assertThat;

import com.mivelor.server.StartedServerTest;
import com.mivelor.stubs.maxcompute.MaxComputeStandIn;
import com.mivelor.stubs.oss.OssStandIn;
import com.sun.net.httpserver.HttpServer;

import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileBrowserJobsTest extends StartedServerTest {

    /**
     * Path prefix shared by every file-browser endpoint called here.
     */
    private static final String API = "/api/v1/file-browser";

    /**
     * Form encoding, so "/" becomes %2F and a space becomes "+"; for example "tmp/a b" is sent as
     * "tmp%2Fa+b".
     */
    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /**
     * Returns the first "name":"value" pair whose value is a non-empty quoted string without
     * quotes inside, so numeric, boolean and null values are not found. The name is used as regex
     * text, and a missing key fails the test with the JSON in the message.
     */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\":\"([^\"]+)\"").matcher(json);
        assertThat(m.find()).as(name + " in " + json).isTrue();
        return m.group(1);
    }

    /**
     * The manifest part describes where the upload goes, with one entry at index 0 beside the
     * single "files" part, whose filename comes from fileName.
     */
    private String upload(String manifest, String fileName, String content) throws Exception {
        String boundary = "fb-test-boundary";
        // Parts are separated by CRLF lines, and the closing delimiter is the boundary followed by
        // "--".
        String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"manifest\"\r\n"
                + "Content-Type: application/json\r\n\r\n" + manifest + "\r\n"
                + "--" + boundary + "\r\nContent-Disposition: form-data; name=\"files\"; filename=\"" + fileName + "\"\r\n"
                + "Content-Type: text/plain\r\n\r\n" + content + "\r\n--" + boundary + "--\r\n";
        return send(request(API + "/upload").header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofString(body))).body();
    }

    private String put(String path, String json) throws Exception {
        return send(json("PUT", path, json)).body();
    }

    /**
     * The status starts empty so the loop is entered, and it sleeps before each poll, for at most
     * 100 polls 100 ms apart. It returns the last body whether or not "completed" appeared,
     * leaving the check to the caller.
     */
    private String awaitUpload(String taskId) throws Exception {
        String status = "";
        // Stops once the quoted word "completed" appears anywhere in the status body.
        for (int i = 0; i < 100 && !status.contains("\"completed\""); i++) {
            Thread.sleep(100);
            status = get(API + "/upload-status?taskId=" + taskId).body();
        }
        return status;
    }

    @Test
    void localRootListsAndChangesAFolder(@TempDir Path dir) throws Exception {
        // Drops the leading "/" of the absolute path so paths are relative to rootId "/"; for
        // example "/tmp/junit1" becomes "tmp/junit1".
        String parent = dir.toAbsolutePath().toString().substring(1);
        // JSON fragment shared by the mkdir, upload and rename bodies below, which all address the
        // local root "/".
        String base = "\"connectionId\":\"local-fs\",\"project\":\"p\",\"rootId\":\"/\"";
        assertThat(postJson(API + "/mkdir", "{" + base + ",\"path\":\"" + parent + "/made\"}").body()).contains("\"success\":true");
        assertThat(get(API + "/entries?connectionId=local-fs&project=p&rootId=/&parentPath=" + enc(parent)).body())
                .contains("\"name\":\"made\"");

        // No awaitUpload follows, so a local upload must have written the file by the time this
        // call returns.
        upload("{" + base + ",\"parentPath\":\"" + parent + "/made\",\"entries\":[{\"index\":0,\"relativePath\":\"a.txt\"}]}",
                "a.txt", "hello");
        assertThat(dir.resolve("made/a.txt")).hasContent("hello");
        put(API + "/rename", "{" + base + ",\"oldPath\":\"" + parent + "/made/a.txt\",\"newPath\":\"" + parent
                + "/made/b.txt\",\"version\":0}");
        assertThat(dir.resolve("made/b.txt")).hasContent("hello");
        // Delete takes its arguments as query parameters, with the path encoded by enc and version
        // 0 as in the rename above.
        send(request(API + "/delete?connectionId=local-fs&project=p&rootId=/&version=0&path=" + enc(parent + "/made/b.txt")).DELETE());
        // An empty "made" folder shows that only the file was removed and the folder was kept.
        assertThat(dir.resolve("made")).isEmptyDirectory();
    }

    @Test
    void localToolsSearchRenameAndFindDuplicates(@TempDir Path dir) throws Exception {
        String parent = dir.toAbsolutePath().toString().substring(1);
        // A nested file for the search, two files with equal bytes, and a plan.md and "plan
        // (1).md" pair whose bytes differ.
        Files.createDirectories(dir.resolve("deep/er"));
        Files.writeString(dir.resolve("deep/er/needle-report.txt"), "n");
        Files.writeString(dir.resolve("x1.txt"), "same bytes");
        Files.writeString(dir.resolve("x2.txt"), "same bytes");
        Files.writeString(dir.resolve("plan.md"), "first draft");
        Files.writeString(dir.resolve("plan (1).md"), "second draft");

        // The query is upper case and the file name lower case, so the search must ignore case;
        // the streamed event body is read as a whole.
        assertThat(get(API + "/local-search/stream?rootId=/&query=NEEDLE&basePath=" + enc(parent)).body())
                .contains("event:entries").contains("deep/er/needle-report.txt").contains("\"totalFound\":1");

        // Replacing "x" with "y" in the names plans x1.txt to y1.txt and x2.txt to y2.txt.
        String plan = postJson(API + "/batch-rename/plan", "{\"rootId\":\"/\",\"mode\":\"REPLACE_TEXT\",\"findText\":\"x\","
                + "\"replaceText\":\"y\",\"items\":[{\"path\":\"" + parent + "/x1.txt\"},{\"path\":\"" + parent + "/x2.txt\"}]}").body();
        // Cuts the operations array out of the plan text: from the first "[" up to the "]" right
        // before ,"canExecute". This relies on the first "[" in the plan starting that array.
        String operations = plan.substring(plan.indexOf("["), plan.indexOf("],\"canExecute\"") + 1);
        assertThat(postJson(API + "/batch-rename/execute", "{\"rootId\":\"/\",\"operations\":" + operations + "}").body())
                .contains("\"renamed\":2");
        assertThat(dir.resolve("y1.txt")).exists();
        assertThat(dir.resolve("y2.txt")).exists();

        // The recursive duplicate analysis runs as a job over the same folder, after the rename,
        // which is why the kept path is expected to end in y1.txt.
        String job = field(postJson(API + "/local-ai/jobs", "{\"rootId\":\"/\",\"basePath\":\"" + parent
                + "\",\"goal\":\"dedupAnalyze\",\"recursive\":true}").body(), "jobId");
        String report = "";
        // Polls until COMPLETED appears anywhere in the job body, at most 100 times, 100 ms apart.
        for (int i = 0; i < 100 && !report.contains("COMPLETED"); i++) {
            Thread.sleep(100);
            report = get(API + "/local-ai/jobs/" + job).body();
        }
        // Equal bytes are a confirmed duplicate (B); a copy-marked name with other bytes needs review (C).
        assertThat(report).containsPattern("\"level\":\"byte\",\"verdict\":\"B\",\"keepPath\":\"[^\"]*y1.txt\"")
                .contains("\"level\":\"copy-marker\",\"verdict\":\"C\"");
    }

    @Test
    void localFormatRenameNumbersEveryEntry(@TempDir Path dir) throws Exception {
        String parent = dir.toAbsolutePath().toString().substring(1);
        // pic01.txt already matches the pattern for startIndex 1 with two digits, while b.txt does
        // not.
        Files.writeString(dir.resolve("pic01.txt"), "one");
        Files.writeString(dir.resolve("b.txt"), "two");
        // The first entry already has its numbered name; the next one takes the next number.
        String plan = postJson(API + "/batch-rename/plan", "{\"rootId\":\"/\",\"mode\":\"FORMAT\",\"baseName\":\"pic\","
                + "\"startIndex\":1,\"padDigits\":2,\"items\":[{\"path\":\"" + parent + "/pic01.txt\"},{\"path\":\""
                + parent + "/b.txt\"}]}").body();
        // b.txt is planned as pic02.txt because pic01.txt keeps index 1.
        assertThat(plan).contains("\"newName\":\"pic02.txt\"").contains("\"canExecute\":true");
        String operations = plan.substring(plan.indexOf("["), plan.indexOf("],\"canExecute\"") + 1);
        assertThat(postJson(API + "/batch-rename/execute", "{\"rootId\":\"/\",\"operations\":" + operations + "}").body())
                .contains("\"renamed\":1");
        // pic01.txt is untouched and only one file was renamed, as the renamed count of 1 shows.
        assertThat(dir.resolve("pic01.txt")).hasContent("one");
        assertThat(dir.resolve("pic02.txt")).hasContent("two");
        // Pad width 0 numbers without padding.
        assertThat(postJson(API + "/batch-rename/plan", "{\"rootId\":\"/\",\"mode\":\"FORMAT\",\"baseName\":\"pic\","
                + "\"startIndex\":7,\"padDigits\":0,\"items\":[{\"path\":\"" + parent + "/pic02.txt\"}]}").body())
                .contains("\"newName\":\"pic7.txt\"");
    }

    @Test
    void ossConnectionListsUploadsAndReadsBack() throws Exception {
        // Bucket "fbbucket" is served on a free port; the finally block below stops the server
        // even when an assertion fails.
        HttpServer oss = OssStandIn.start(0, "fbbucket");
        try {
            // The connection points its custom endpoint at the local bucket server, and field
            // takes the new connection's id from the response.
            String conn = field(postJson("/api/v1/connections/auth", "{\"name\":\"oss\",\"authType\":\"OSS_AK_SK\",\"formData\":"
                    + "{\"accessKeyId\":\"ak\",\"accessKeySecret\":\"sk\",\"customEndpoint\":\"http://127.0.0.1:"
                    + oss.getAddress().getPort() + "\"}}").body(), "id");
            // The bucket shows up as a root of the OSS connection.
            assertThat(get(API + "/roots?project=oss&connectionId=" + conn).body()).contains("\"rootId\":\"fbbucket\"");

            // Backslashes are doubled for Java, so the file holds the RTF text {\rtf1\ansi Stored
            // in OSS\par}.
            String task = field(upload("{\"connectionId\":\"" + conn + "\",\"project\":\"oss\",\"rootId\":\"fbbucket\","
                    + "\"parentPath\":\"docs\",\"entries\":[{\"index\":0,\"relativePath\":\"note.rtf\"}]}",
                    "note.rtf", "{\\rtf1\\ansi Stored in OSS\\par}"), "taskId");
            // OSS upload task ids start with "oss-"; unlike the local upload, this one is awaited
            // before the file is listed.
            assertThat(task).startsWith("oss-");
            assertThat(awaitUpload(task)).contains("\"completed\"");
            assertThat(get(API + "/entries?project=oss&rootId=fbbucket&parentPath=docs&connectionId=" + conn).body())
                    .contains("\"blobRef\":\"oss://" + conn + "/fbbucket/docs/note.rtf\"");
            // The RTF text endpoint reads the object through that blob ref and must return its
            // plain text.
            assertThat(get("/api/v1/blob/rtf/text?connectionId=" + conn + "&ref=" + enc("oss://" + conn + "/fbbucket/docs/note.rtf")).body())
                    .contains("Stored in OSS");
            // A stale version is refused; the version the listing gives renames the file.
            String version = get(API + "/entries?project=oss&rootId=fbbucket&parentPath=docs&connectionId=" + conn).body()
                    .replaceAll("(?s).*\"version\":(\\d+).*", "$1");
            // The fragment ends at "version": so that each call appends its own number.
            String rename = "\"connectionId\":\"" + conn + "\",\"project\":\"oss\",\"rootId\":\"fbbucket\","
                    + "\"oldPath\":\"docs/note.rtf\",\"newPath\":\"docs/moved.rtf\",\"version\":";
            // The version is the last "version" number in the listing, since the leading .* of the
            // regex is greedy; subtracting 1000 makes it stale, for example 5000 becomes 4000, and
            // the server must answer 409.
            assertThat(send(json("PUT", API + "/rename", "{" + rename + (Long.parseLong(version) - 1000) + "}")).statusCode()).isEqualTo(409);
            assertThat(put(API + "/rename", "{" + rename + version + "}")).contains("\"success\":true");
            // Renaming a file onto its own name keeps it.
            String movedVersion = get(API + "/entries?project=oss&rootId=fbbucket&parentPath=docs&connectionId=" + conn).body()
                    .replaceAll("(?s).*\"version\":(\\d+).*", "$1");
            // The version is read again after the first rename and used to rename docs/moved.rtf
            // onto its own name.
            assertThat(put(API + "/rename", "{" + rename.replace("note.rtf", "moved.rtf") + movedVersion + "}")).contains("\"success\":true");
            assertThat(get("/api/v1/blob/rtf/text?connectionId=" + conn + "&ref=" + enc("oss://" + conn + "/fbbucket/docs/moved.rtf")).body())
                    .contains("Stored in OSS");

            // Pages follow the key order: the cursor after directory "docs" skips the keys under it.
            for (String dir : new String[] {"a", "z"}) {
                // After these two mkdir calls the bucket root holds the folders a, docs and z.
                postJson(API + "/mkdir", "{\"connectionId\":\"" + conn + "\",\"project\":\"oss\",\"rootId\":\"fbbucket\",\"path\":\"" + dir + "\"}");
            }
            // A page size of 2 over the root, sorted as a, docs, z, leaves z for a second page.
            String entries = API + "/entries?project=oss&rootId=fbbucket&pageSize=2&connectionId=" + conn;
            assertThat(get(entries).body()).contains("\"name\":\"a\"").contains("\"nextCursor\":{\"entryType\":\"directory\",\"name\":\"docs\"}");
            // The cursor from the first page is sent back as afterEntryType and afterName.
            assertThat(get(entries + "&afterEntryType=directory&afterName=docs").body())
                    .contains("\"name\":\"z\"").doesNotContain("\"name\":\"docs\"").doesNotContain("note.rtf");
        } finally {
            oss.stop(0);
        }
    }

    @Test
    void fsTableRootListsEntriesFromMaxCompute(@TempDir Path dir) throws Exception {
        // This MaxCompute server keeps its state in the JUnit temporary directory and is stopped
        // in the finally block.
        MaxComputeStandIn mc = MaxComputeStandIn.start(0, dir);
        try {
            String conn = maxComputeConnection(mc.port(), "fbproj");
            String base = "\"connectionId\":\"" + conn + "\",\"project\":\"fbproj\"";
            // A store named "docs" creates a root whose id is "fs_docs", as the next check
            // confirms.
            assertThat(postJson(API + "/create-root", "{" + base + ",\"storeName\":\"docs\"}").body()).contains("\"success\":true");
            assertThat(get(API + "/roots?project=fbproj&connectionId=" + conn).body()).contains("\"rootId\":\"fs_docs\"");
            // The reports folder is made here, and the listing below must show it as a directory.
            postJson(API + "/mkdir", "{" + base + ",\"rootId\":\"fs_docs\",\"path\":\"reports\"}");
            assertThat(get(API + "/entries?project=fbproj&rootId=fs_docs&connectionId=" + conn).body())
                    .contains("\"name\":\"reports\"").contains("\"entryType\":\"directory\"");

            // A file goes in through the storage API's write session, lists under its folder and reads back.
            String task = field(upload("{" + base + ",\"rootId\":\"fs_docs\",\"parentPath\":\"reports\",\"entries\":"
                    + "[{\"index\":0,\"relativePath\":\"q1.rtf\"}]}", "q1.rtf", "{\\rtf1\\ansi First quarter\\par}"), "taskId");
            // The upload runs as a task and is awaited before the folder is listed.
            assertThat(awaitUpload(task)).contains("\"completed\"");
            // The expected sizeBytes of 30 is the length of {\rtf1\ansi First quarter\par}. The
            // Java text "\\\\N" stands for the JSON form of \N, so the check rules out the CSV
            // null marker leaking into the listing.
            String listed = get(API + "/entries?project=fbproj&rootId=fs_docs&parentPath=reports&connectionId=" + conn).body();
            // Its BIGINT and NULL columns come back as numbers and null, not as the result CSV's text.
            assertThat(listed).contains("\"path\":\"reports/q1.rtf\"").contains("\"sizeBytes\":30,").contains("\"version\":1,")
                    .doesNotContain("\\\\N");
            // The blob ref is taken from the listing itself rather than built by hand.
            assertThat(get("/api/v1/blob/rtf/text?connectionId=" + conn + "&ref=" + enc(field(listed, "blobRef"))).body())
                    .contains("First quarter");

            // A first page that is not the whole folder still leads on to the next page when asked again.
            postJson(API + "/mkdir", "{" + base + ",\"rootId\":\"fs_docs\",\"path\":\"archive\"}");
            // With archive and reports at the root, a page size of 1 leaves one entry for a later
            // page.
            String firstPage = API + "/entries?project=fbproj&rootId=fs_docs&pageSize=1&connectionId=" + conn;
            assertThat(get(firstPage).body()).contains("\"hasMore\":true");
            // The same request is sent a second time and must still report hasMore.
            assertThat(get(firstPage).body()).contains("\"hasMore\":true");
        } finally {
            mc.stop();
        }
    }
}

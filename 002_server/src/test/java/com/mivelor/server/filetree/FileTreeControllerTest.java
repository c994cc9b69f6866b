/*
 * Drives the file-tree controller through MockMvc over a temporary workspace, with one provider
 * for the whole workspace and one for its SQL folder. Listing, search and stats share one listing
 * service, and listing and search share one cursor codec, so the cursor returned by one page
 * request is accepted by the next. The test covers section keys, directory-first paging,
 * case-insensitive search with read-only marking, recursive counts and refusal of a path that
 * climbs out of the root.
 */
package com.mivelor.server.filetree;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.asyncDispatch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.mivelor.server.knowledge.WorkspaceKnowledgePaths;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;

class FileTreeControllerTest {

  @TempDir
  Path root;

  @Test
  void sqlAndWorkspaceTreesListPageSearchCountAndRefuseEscapes() throws Exception {
    Files.createDirectories(root.resolve("knowledge/metadata"));
    Files.writeString(root.resolve("knowledge/metadata/cols.json"), "{}");
    Files.writeString(root.resolve("a.md"), "a");
    Files.writeString(root.resolve("b.md"), "b");
    FileTreeCursorCodec codec = new FileTreeCursorCodec("k");
    FileTreeListingService listing = new FileTreeListingService(codec);
    // With SQL/hologres added, the root holds four entries: knowledge, SQL, a.md and b.md.
    Path sqlRoot = Files.createDirectories(root.resolve("SQL/hologres"));
    Files.writeString(sqlRoot.resolve("q.sql"), "select 1;");
    Files.writeString(sqlRoot.resolve("notes.txt"), "n");
    FileTreeProvider provider = new WorkspaceTreeProvider(root, WorkspaceKnowledgePaths::isManagedReadOnlyPath);
    FileTreeProvider sql = new SqlTreeProvider(root.resolve("SQL"));
    MockMvc mvc = MockMvcBuilders.standaloneSetup(new FileTreeController(
        new FileTreeProviderRegistry(List.of(provider, sql)), listing,
        new FileTreeSearchService(listing, codec), new FileTreeStatsService(listing))).build();

    // Only q.sql comes back of the two files in hologres, and its section key is the folder under
    // the SQL root.
    mvc.perform(get("/api/v1/file-trees/sql/children").param("parent", "hologres"))
        .andExpect(jsonPath("$.data.items.length()").value(1))
        .andExpect(jsonPath("$.data.items[0].path").value("hologres/q.sql"))
        .andExpect(jsonPath("$.data.items[0].sectionKey").value("hologres"));

    // Directories come first: page one holds knowledge and SQL and page two the two Markdown
    // files, out of a total of 4.
    MvcResult first = mvc.perform(get("/api/v1/file-trees/workspace/children").param("limit", "2"))
        .andExpect(status().isOk())
        .andExpect(jsonPath("$.data.items[0].path").value("knowledge"))
        .andExpect(jsonPath("$.data.items[1].path").value("SQL"))
        .andExpect(jsonPath("$.data.page.total").value(4))
        .andReturn();
    String cursor = com.jayway.jsonpath.JsonPath.read(first.getResponse().getContentAsString(), "$.data.page.nextCursor");
    mvc.perform(get("/api/v1/file-trees/workspace/children").param("limit", "2").param("cursor", cursor))
        .andExpect(jsonPath("$.data.items[0].path").value("a.md"))
        .andExpect(jsonPath("$.data.items[1].path").value("b.md"))
        .andExpect(jsonPath("$.data.page.hasMore").value(false));

    MvcResult search = mvc.perform(get("/api/v1/file-trees/workspace/search").param("q", "COLS")).andReturn();
    // Search answers asynchronously, so the result is read through asyncDispatch. COLS matches
    // cols.json, and the knowledge path is flagged read-only by the predicate given to the
    // workspace provider.
    mvc.perform(asyncDispatch(search))
        .andExpect(jsonPath("$.data.items[0].path").value("knowledge/metadata/cols.json"))
        .andExpect(jsonPath("$.data.items[0].readOnly").value(true));

    // Recursive counts: the files are cols.json, a.md, b.md, q.sql and notes.txt (5), and the
    // directories are knowledge, knowledge/metadata, SQL and SQL/hologres (4).
    mvc.perform(get("/api/v1/file-trees/workspace/stats"))
        .andExpect(jsonPath("$.data.directChildren").value(4))
        .andExpect(jsonPath("$.data.descendantFiles").value(5))
        .andExpect(jsonPath("$.data.descendantDirectories").value(4));

    // knowledge/../.. resolves above the root, so it is refused with 403 and PATH_NOT_ALLOWED.
    mvc.perform(get("/api/v1/file-trees/workspace/children").param("parent", "knowledge/../.."))
        .andExpect(status().isForbidden())
        .andExpect(jsonPath("$.message").value("PATH_NOT_ALLOWED"));
  }
}

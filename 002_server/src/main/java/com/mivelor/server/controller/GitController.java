/*
 * Maps HTTP endpoints onto git operations in the repository that contains the configured SQL
 * directory. The repository root is looked up again on every request rather than cached. Direct
 * commands return GitService results, which result() turns into success or error responses. Pull
 * and push go through GitTaskService instead: submit returns a task id, and clients poll or cancel
 * that task by id.
 */
package com.mivelor.server.controller;

import com.mivelor.server.dto.ApiResponse;
import com.mivelor.server.service.GitService;
import com.mivelor.server.service.GitTaskService;
import com.mivelor.server.service.SqlFileSystemService;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * SQL 目录上的 git：状态、初始化、提交、日志、差异；pull / push 作为可轮询、可取消的后台任务。
 */
@RestController
@RequestMapping("/api/v1/git")
public class GitController {

    private final GitService gitService;
    private final GitTaskService gitTaskService;
    private final SqlFileSystemService sqlFileSystemService;

    public GitController(GitService gitService, GitTaskService gitTaskService,
                         SqlFileSystemService sqlFileSystemService) {
        this.gitService = gitService;
        this.gitTaskService = gitTaskService;
        this.sqlFileSystemService = sqlFileSystemService;
    }

    /** SQL 目录所在的仓库根；SQL 目录不在仓库内时为 null。 */
    private Path repoRoot() {
        // Resolved from the SQL directory path on each call.
        return gitService.findGitRoot(Path.of(sqlFileSystemService.getSqlDirectory()));
    }

    private Path requireRepoRoot() {
        Path root = repoRoot();
        if (root == null) {
            // Thrown out of the handler rather than wrapped in an ApiResponse.
            throw new IllegalStateException("SQL 目录不在 git 仓库中");
        }
        return root;
    }

    private static ApiResponse<GitService.GitResult> result(GitService.GitResult r) {
        // A failed command becomes an error whose message is git's stderr, with the full result
        // still attached as detail.
        return r.ok() ? ApiResponse.ok(r) : ApiResponse.errorWithDetail(r.stderr(), r);
    }

    @GetMapping("/status")
    public ApiResponse<Map<String, Object>> status() {
        // Missing git is reported as an error that carries install guidance and available=false.
        if (!gitService.isGitAvailable()) {
            return ApiResponse.errorWithDetail(gitService.installGuidance(), Map.of("available", false));
        }
        Path root = repoRoot();
        // A directory outside any repository is a normal answer, not an error.
        if (root == null) {
            return ApiResponse.ok(Map.of("available", true, "repository", false));
        }
        GitService.GitResult r = gitService.status(root);
        // The status output is included without checking the command's ok flag, and ahead/behind
        // is run as a second command.
        return ApiResponse.ok(Map.of("available", true, "repository", true, "root", root.toString(),
                "status", r.stdout(), "aheadBehind", gitService.aheadBehind(root).stdout()));
    }

    @PostMapping("/init")
    public ApiResponse<GitService.GitResult> init() {
        // Init runs in the SQL directory itself, not in a found root, so it works before any
        // repository exists.
        return result(gitService.init(Path.of(sqlFileSystemService.getSqlDirectory())));
    }

    @PostMapping("/commit")
    @SuppressWarnings("unchecked")
    public ApiResponse<GitService.GitResult> commit(@RequestBody Map<String, Object> body) {
        // String.valueOf turns a missing message into the text "null"; files is passed through as
        // given and may be null.
        return result(gitService.commit(requireRepoRoot(), String.valueOf(body.get("message")),
                (List<String>) body.get("files")));
    }

    @GetMapping("/log")
    public ApiResponse<GitService.GitResult> log(@RequestParam(required = false) String file,
                                                 @RequestParam(defaultValue = "50") int limit) {
        // limit defaults to 50; an absent file parameter is passed on as null.
        return result(gitService.logPretty(requireRepoRoot(), file, limit));
    }

    @GetMapping("/diff")
    public ApiResponse<GitService.GitResult> diff(@RequestParam(required = false) String file,
                                                  @RequestParam(required = false) String commit) {
        return result(gitService.diff(requireRepoRoot(), file, commit));
    }

    /** kind: pull / push / push-upstream。 */
    @PostMapping("/tasks")
    public ApiResponse<String> submit(@RequestParam String kind) {
        // Returns the new task id at once while the task runs on its own.
        return ApiResponse.ok(gitTaskService.submit(kind, requireRepoRoot()));
    }

    @GetMapping("/tasks/{taskId}")
    public ApiResponse<GitTaskService.TaskStatus> task(@PathVariable String taskId) {
        GitTaskService.TaskStatus st = gitTaskService.status(taskId);
        // An unknown id yields an error response rather than a null payload.
        return st == null ? ApiResponse.error("任务不存在: " + taskId) : ApiResponse.ok(st);
    }

    @PostMapping("/tasks/{taskId}/cancel")
    public ApiResponse<Boolean> cancel(@PathVariable String taskId) {
        // The boolean from the task service is passed through as a success payload, whatever its
        // value.
        return ApiResponse.ok(gitTaskService.cancel(taskId));
    }
}

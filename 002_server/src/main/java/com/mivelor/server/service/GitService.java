/*
 * Runs the git command-line tool as a child process for repository setup, status, commit, pull and
 * push, diffs and history. Each public method only assembles git arguments and hands them to the
 * four-argument runGit. runGit sets the working directory and environment, starts the process,
 * drains stdout and stderr on two Gobbler threads, and waits with a timeout. Results come back as
 * a GitResult with the exit code and captured text, and I/O errors, interruption and timeouts
 * become exit code -1 rather than exceptions. Network calls can hand their Process to a
 * ProcessRegistrar, so a caller can stop it with destroyTree.
 */
package com.mivelor.server.service;

import com.mivelor.server.agent.env.ShellPathResolver;
import com.mivelor.server.filebrowser.LocalPathGuard;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Git 操作辅助服务：init / clone / status / 提交 / 拉取 / 推送 / 历史。
 *
 * <p>命令在仓库目录下以子进程执行；
 * 子进程设置 {@code GIT_TERMINAL_PROMPT=0}，避免终端身份验证交互挂死。</p>
 */
@Service
public class GitService {

    private static final Logger log = LoggerFactory.getLogger(GitService.class);

    /**
     * Local queries use 60 s. Pushes, the registrar form of pull and the argument-only runGit
     * overload use 300 s; that overload serves clone, the one-argument pull and commit's add step.
     */
    private static final long GIT_TIMEOUT_SECONDS = 60;
    private static final long GIT_NETWORK_TIMEOUT_SECONDS = 300;

    private final ShellPathResolver shellPathResolver;

    public GitService(ShellPathResolver shellPathResolver) {
        this.shellPathResolver = shellPathResolver;
    }

    /** 执行结果（stdout / stderr / exitCode）。 */
    public record GitResult(int exitCode, String stdout, String stderr) {
        public boolean ok() { return exitCode == 0; }
    }

    /** 判断本机是否可用 git。 */
    public boolean isGitAvailable() {
        try {
            // Runs with no working directory set. A missing git binary makes start() throw
            // IOException, which runGit turns into exit code -1, so ok() is false.
            GitResult r = runGit(null, 10, "version");
            return r.ok();
        } catch (Exception e) {
            log.info("git not available: {}", e.getMessage());
            return false;
        }
    }

    /**
     * git 不可用时给出的安装指南，按 OS 分支。
     */
    public String installGuidance() {
        // A missing os.name gives an empty string and the generic message. "mac" is tested before
        // "win".
        String os = System.getProperty("os.name", "").toLowerCase();
        if (os.contains("mac")) {
            return "未检测到 git：请执行 `xcode-select --install` 安装后重启应用";
        }
        if (os.contains("win")) {
            return "未检测到 git：请下载安装 Git for Windows（https://git-scm.com/download/win）后重启应用";
        }
        return "未检测到 git：请用包管理器安装（如 `apt install git`）后重启应用";
    }

    /**
     * 向上查找 {@code .git} 标记（目录或文件），定位 git 仓库根。
     * 不向下探测子目录。
     *
     * @return 仓库根路径，没找到返回 null
     */
    public Path findGitRoot(Path selectedDir) {
        Path current;
        try {
            // toRealPath needs the path to exist and resolves symbolic links. On failure, the
            // lexical absolute form is walked instead. Example: starting from /repo/src/main with
            // /repo/.git present, the walk returns /repo. A .git file also counts, as git uses one
            // in linked worktrees and submodules.
            current = selectedDir.toRealPath();
        } catch (IOException e) {
            current = selectedDir.toAbsolutePath().normalize();
        }
        while (current != null) {
            if (Files.isDirectory(current.resolve(".git")) || Files.isRegularFile(current.resolve(".git"))) {
                return current;
            }
            current = current.getParent();
        }
        return null;
    }

    /**
     * 判断 {@code dir} 是否是 <em>bare</em> 仓库本身（没有 {@code .git}，
     * HEAD / objects / refs 直接位于该目录下）。
     */
    public boolean isBareRepo(Path dir) {
        // A directory that also has a .git entry counts as not bare, even when it holds HEAD,
        // objects and refs.
        return Files.isRegularFile(dir.resolve("HEAD"))
                && Files.isDirectory(dir.resolve("objects"))
                && Files.isDirectory(dir.resolve("refs"))
                && !Files.exists(dir.resolve(".git"));
    }

    /**
     * 在 {@code root} 目录下执行 {@code git init}，把这个目录变成一个 git 仓库。
     * 这个目录本身就是 bare 仓库时直接返回错误（bare 仓库没有 working tree，不能 init）。
     */
    public GitResult init(Path root) {
        if (isBareRepo(root)) {
            return new GitResult(-1, "", "target is a bare repository; cannot git init into it");
        }
        return runGit(root, GIT_TIMEOUT_SECONDS, "init");
    }

    /**
     * 在父目录下执行 {@code git clone -- <url> <root>}。
     * clone 失败时的原因在 stderr 中返回。
     */
    public GitResult clone(String url, Path root) {
        // git clone runs from the target's parent, with "--" so that a URL starting with "-" is
        // not read as an option. A root with no parent yields null, and runGit then leaves the
        // working directory unset.
        Path parent = root.toAbsolutePath().normalize().getParent();
        return runGit(parent, "clone", "--", url, root.toString());
    }

    /**
     * {@code git status} 完整输出（未限定 pathspec）。
     */
    public GitResult status(Path root) {
        // --porcelain=v1 keeps the line format stable for parsing, and --branch adds a leading "##
        // branch...upstream" line.
        return runGit(root, GIT_TIMEOUT_SECONDS, "status", "--porcelain=v1", "--branch");
    }

    /**
     * 限定在 {@code scope}（相对 repo root 的子目录路径）下的 git status。
     * scope 为 null / 空白 / "." 时等价于 {@link #status(Path)}。
     */
    public GitResult status(Path root, String scope) {
        if (scope == null || scope.isBlank() || ".".equals(scope)) {
            return status(root);
        }
        // The "--" makes git read scope as a path even when it starts with "-".
        return runGit(root, GIT_TIMEOUT_SECONDS,
                "status", "--porcelain=v1", "--branch", "--", scope);
    }

    /**
     * {@code git pull --ff-only} 拉远端快进更新到当前分支。
     * 无上游 / 网络 / 凭证不通时走 stderr 反馈。
     */
    public GitResult pull(Path root) {
        return runGit(root, "pull", "--ff-only");
    }

    /**
     * 同 {@link #pull(Path)}，但进程启动后通过 {@code registrar} 交给调用方。
     */
    public GitResult pull(Path root, ProcessRegistrar registrar) {
        return runGit(root, GIT_NETWORK_TIMEOUT_SECONDS, registrar, "pull", "--ff-only");
    }

    /**
     * 提交指定文件（精确 pathspec，不会 commit 夹带其他修改）。
     */
    public GitResult commit(Path root, String message, List<String> files) {
        // A null or empty list returns exit code 1 without running git.
        if (files == null || files.isEmpty()) {
            return new GitResult(1, "", "没有可提交的文件（files 为空）");
        }
        // Staging and committing use the same pathspec, and git commit with paths after "--"
        // records only those paths, leaving other staged changes out. The message is a single argv
        // element, so quotes and spaces need no escaping, while a null message makes List.of throw
        // NullPointerException. If add fails, its result is returned and no commit is tried.
        List<String> args = new ArrayList<>(List.of("add", "--"));
        args.addAll(files);
        GitResult add = runGit(root, args.toArray(new String[0]));
        if (!add.ok()) return add;
        List<String> commitArgs = new ArrayList<>(List.of("commit", "-m", message, "--"));
        commitArgs.addAll(files);
        return runGit(root, GIT_TIMEOUT_SECONDS, commitArgs.toArray(new String[0]));
    }

    /**
     * 推送到远端。
     * 远端不可达 / 未设置上游 / 凭证失败时走 stderr 反馈。
     */
    public GitResult push(Path root) {
        return push(root, false);
    }

    /**
     * 同 {@link #push(Path)}，但可选 {@code setUpstream}：为 true 时执行
     * {@code git push -u origin HEAD}。
     */
    public GitResult push(Path root, boolean setUpstream) {
        return push(root, setUpstream, null);
    }

    /** 回调：把远端调用创建的 {@link Process} 交给调用方，以便中途中止。 */
    public interface ProcessRegistrar {
        void register(Process process);
    }

    /**
     * 同 {@link #push(Path, boolean)}，但把底层 {@link Process} 通过回调交给调用方，
     * 调用方可据此在需要时强制结束进程。
     */
    public GitResult push(Path root, boolean setUpstream, ProcessRegistrar registrar) {
        if (setUpstream) {
            // -u origin HEAD pushes the current branch to a same-named branch on origin and
            // records it as the upstream.
            return runGit(root, GIT_NETWORK_TIMEOUT_SECONDS, registrar, "push", "-u", "origin", "HEAD");
        }
        return runGit(root, GIT_NETWORK_TIMEOUT_SECONDS, registrar, "push");
    }

    /**
     * 取某文件工作区相对暂存区的 diff。
     */
    public GitResult diff(Path root, String file) {
        return runGit(root, GIT_TIMEOUT_SECONDS, "diff", "--", file);
    }

    /**
     * 单次提交对该文件的修改。
     * <ul>
     *   <li>合并提交（多个父节点）：与第一个父节点做 diff。</li>
     *   <li>其他情况：用 {@code git show} 输出该提交的改动。</li>
     * </ul>
     * commit 必须排在 {@code --} 之前，否则会被当作 pathspec。
     */
    public GitResult diff(Path root, String file, String commit) {
        if (commit == null || commit.isBlank()) {
            return diff(root, file);
        }
        // rev-list --parents prints the commit hash followed by its parents' hashes, so more than
        // two tokens means a merge. Example: "c p1 p2" leads to git diff p1 c -- file. If rev-list
        // fails, for instance on an unknown commit, git show runs and reports the error in stderr.
        GitResult parents = runGit(root, GIT_TIMEOUT_SECONDS,
                "rev-list", "--parents", "-n", "1", commit);
        if (parents.ok()) {
            String[] parts = parents.stdout().trim().split("\\s+");
            if (parts.length > 2) {
                // --end-of-options keeps a revision or name that starts with "-" from being read
                // as an option. The same holds in the later calls that use it.
                return runGit(root, GIT_TIMEOUT_SECONDS, "diff", "--end-of-options",
                        parts[1], commit, "--", file);
            }
        }
        // --format= with an empty value drops the commit header, so only the patch is printed.
        return runGit(root, GIT_TIMEOUT_SECONDS,
                "show", "--format=", "--end-of-options", commit, "--", file);
    }

    /**
     * 取某文件最近 N 条提交。
     */
    public GitResult log(Path root, String file, int limit) {
        return runGit(root, GIT_TIMEOUT_SECONDS,
                "log", "--oneline", "-n", String.valueOf(limit), "--", file);
    }

    /**
     * 当前分支相对上游的领先 / 落后提交数；无上游时返回非 0。
     */
    public GitResult aheadBehind(Path root) {
        // Output is two tab-separated counts: first the commits only in HEAD (ahead), then the
        // commits only in the upstream (behind).
        return runGit(root, GIT_TIMEOUT_SECONDS,
                "rev-list", "--left-right", "--count", "HEAD...@{u}");
    }

    // ------------------------------------------------------------------
    // 历史 / 恢复辅助
    // ------------------------------------------------------------------

    /** 带完整哈希/作者/时间/父节点/引用的日志，字段用 {@code \0} 分隔、每条一行，便于结构化解析。 */
    public GitResult logPretty(Path root, String file, int limit) {
        // Fields in order are: full hash, short hash, author name, author time in Unix seconds,
        // subject, space-separated parent hashes, and ref names. %x00 emits the NUL byte, and the
        // subject is a single line, so each record stays on one line.
        return runGit(root, GIT_TIMEOUT_SECONDS,
                "log", "--pretty=%H%x00%h%x00%an%x00%at%x00%s%x00%P%x00%D",
                "-n", String.valueOf(limit), "--", file);
    }

    /** 列出某次提交改动的 (状态码 + 文件)，根提交也适用。 */
    public GitResult commitFiles(Path root, String commit) {
        // -r descends into subdirectories, and --root makes a root commit list its files as added
        // instead of printing nothing. Output lines look like "M<TAB>path".
        return runGit(root, GIT_TIMEOUT_SECONDS,
                "diff-tree", "--no-commit-id", "--name-status", "-r", "--root", "--end-of-options", commit);
    }

    /** 本地分支列表：{@code name|shortsha|upstream}。 */
    public GitResult branches(Path root) {
        // A branch with no upstream ends in an empty third field, e.g. "main|abc1234|".
        return runGit(root, GIT_TIMEOUT_SECONDS,
                "for-each-ref", "--format=%(refname:short)|%(objectname:short)|%(upstream:short)", "refs/heads");
    }

    /** 切换到已存在的分支。 */
    public GitResult checkout(Path root, String branch) {
        return runGit(root, GIT_TIMEOUT_SECONDS, "switch", "--end-of-options", branch);
    }

    /** 读取 {@code commit:file} 在该提交时的内容。 */
    public GitResult showFile(Path root, String commit, String file) {
        // In commit:file, the path is read from the root of that commit's tree, not from the
        // working directory.
        return runGit(root, GIT_TIMEOUT_SECONDS, "show", "--end-of-options", commit + ":" + file);
    }

    /**
     * 强杀进程及其全部子孙（{@code destroyForcibly} 只杀主进程，子进程会成孤儿）。
     */
    public static void destroyTree(Process process) {
        try {
            // descendants() takes a snapshot before anything is killed. Children are killed first
            // so they do not outlive the parent. Failures there are swallowed so the parent is
            // still killed.
            process.descendants().forEach(ProcessHandle::destroyForcibly);
        } catch (Exception ignored) {
        }
        process.destroyForcibly();
    }

    private GitResult runGit(Path root, String... args) {
        // 默认使用 5 分钟超时，防止异常状态卡死线程。
        return runGit(root, GIT_NETWORK_TIMEOUT_SECONDS, null, args);
    }

    private GitResult runGit(Path root, long timeoutSeconds, String... args) {
        return runGit(root, timeoutSeconds, null, args);
    }

    /**
     * 低层执行。{@code registrar} 非空时，进程刚启动会立即交回给调用方注册（用于中止）。
     *
     * <p>{@code GIT_TERMINAL_PROMPT=0} 禁用 git 自身的终端交互，
     * 凭证失败时直接以错误退出，不会挂死。PATH 沿用 ShellPathResolver 解析出的 shell PATH。</p>
     */
    private GitResult runGit(Path root, long timeoutSeconds, ProcessRegistrar registrar, String... args) {
        try {
            // Arguments go to the process as argv with no shell, so spaces, quotes and wildcards
            // in paths or messages are passed literally.
            List<String> cmd = new ArrayList<>();
            cmd.add("git");
            // an absent file leaves "-- file" out, so the command covers the whole repository
            boolean noFile = args.length > 1 && args[args.length - 1] == null && "--".equals(args[args.length - 2]);
            // Example: diff(root, null) passes args [diff, --, null], and the command becomes git
            // diff.
            cmd.addAll(Arrays.asList(args).subList(0, noFile ? args.length - 2 : args.length));
            ProcessBuilder pb = new ProcessBuilder(cmd);
            // Without a root, the child runs in the JVM's current directory.
            if (root != null) {
                pb.directory(LocalPathGuard.canonicalize(root.toString()).toFile());
            }
            // 继承环境 + 自定义关键 env
            pb.environment().put("GIT_TERMINAL_PROMPT", "0");
            // 剥离进程级 git 环境变量，避免指向工作目录之外的仓库
            Map<String, String> env = pb.environment();
            env.remove("GIT_DIR");
            env.remove("GIT_WORK_TREE");
            env.remove("GIT_INDEX_FILE");
            env.remove("GIT_PREFIX");

            // The resolved shell PATH replaces the inherited one only when it is non-blank;
            // otherwise the inherited PATH stays.
            String resolved = shellPathResolver.resolvePath();
            if (resolved != null && !resolved.isBlank()) {
                pb.environment().put("PATH", resolved);
            }
            pb.redirectErrorStream(false);

            Process p = pb.start();
            // Registration happens before the wait, so the caller can kill the process while it is
            // being waited on.
            if (registrar != null) registrar.register(p);

            // Both streams are drained on their own threads before waitFor. Without this, a child
            // that writes more than the pipe buffer holds would block, and the wait would run
            // until the timeout.
            Gobbler out = new Gobbler(p.getInputStream());
            Gobbler err = new Gobbler(p.getErrorStream());

            // On timeout, the whole process tree is killed and any captured output is dropped.
            boolean finished = p.waitFor(timeoutSeconds, TimeUnit.SECONDS);
            if (!finished) {
                destroyTree(p);
                return new GitResult(-1, "", "git command timed out after " + timeoutSeconds + "s");
            }
            int code = p.exitValue();
            // Each join waits up to 10 s for its reader to reach end of stream. If that time runs
            // out, the text captured so far is returned.
            return new GitResult(code, out.join(10_000), err.join(10_000));
        } catch (IOException e) {
            return new GitResult(-1, "", e.getMessage());
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers further up still see the interruption.
            Thread.currentThread().interrupt();
            return new GitResult(-1, "", e.getMessage());
        }
    }

    /**
     * Copies one output stream into memory on its own daemon thread, up to MAX_CAPTURE bytes. join
     * returns the captured text.
     */
    private static final class Gobbler {
        /** 单个输出流最多捕获 8MB；超出会被丢弃并标记为 truncated。避免 git 异常输出爆内存。 */
        private static final int MAX_CAPTURE = 8 * 1024 * 1024;
        private final ByteArrayOutputStream buf = new ByteArrayOutputStream();
        /**
         * Written by the reader thread and read by join on the caller's thread.
         */
        private volatile boolean truncated;
        private final Thread thread;
        Gobbler(InputStream in) {
            this.thread = new Thread(() -> {
                try (InputStream s = in) {
                    byte[] chunk = new byte[16 * 1024];
                    int n;
                    while ((n = s.read(chunk)) >= 0) {
                        // Past the cap, the loop keeps reading and discarding, so the child never
                        // blocks on a full pipe. Example: with 8 MB minus 4 KB buffered, a 16 KB
                        // chunk keeps 4 KB and sets truncated.
                        if (buf.size() < MAX_CAPTURE) {
                            int room = MAX_CAPTURE - buf.size();
                            int keep = Math.min(n, room);
                            buf.write(chunk, 0, keep);
                            if (keep < n) truncated = true;
                        } else {
                            truncated = true;
                        }
                    }
                } catch (IOException ignored) {}
            }, "git-stream-reader");
            // Daemon, so a reader stuck on an open stream does not keep the JVM from exiting.
            this.thread.setDaemon(true);
            this.thread.start();
        }
        String join(long millis) throws InterruptedException {
            thread.join(millis);
            // Bytes are decoded as UTF-8, so a multibyte character cut at the cap becomes a
            // replacement character.
            String s = buf.toString(StandardCharsets.UTF_8);
            // The size in the marker is computed from MAX_CAPTURE, giving 8.
            return truncated ? s + "\n…[输出超过 " + (MAX_CAPTURE / (1024 * 1024)) + "MB，已截断]…\n" : s;
        }
    }
}

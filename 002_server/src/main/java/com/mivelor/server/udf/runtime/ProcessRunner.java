package com.mivelor.server.udf.runtime;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.springframework.stereotype.Component;

/**
 * Runs an external command to completion with a time limit and returns its exit code and output.
 * stdout and stderr are drained on their own threads so a chatty process cannot block on a full pipe.
 */
@Component
public class ProcessRunner {

    public record Result(int exitCode, String stdout, String stderr, boolean timedOut) {}

    public Result run(List<String> cmd, Duration timeout) throws IOException, InterruptedException {
        Process p = new ProcessBuilder(cmd).start();
        // stdin is closed at once, so a command that reads input sees end of input instead of
        // waiting for it.
        p.getOutputStream().close();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        Thread outPump = Thread.ofVirtual().start(() -> drain(p.getInputStream(), out));
        Thread errPump = Thread.ofVirtual().start(() -> drain(p.getErrorStream(), err));
        boolean done = p.waitFor(timeout.toMillis(), TimeUnit.MILLISECONDS);
        if (!done) {
            p.destroyForcibly();
            // After the kill, waits up to 5 s for the process to exit.
            p.waitFor(5, TimeUnit.SECONDS);
        }
        // Each join is capped at one second; output still in flight after that is not returned.
        outPump.join(1000);
        errPump.join(1000);
        // A timeout reports -1 as the exit code, with timedOut set.
        return new Result(done ? p.exitValue() : -1,
                out.toString(StandardCharsets.UTF_8), err.toString(StandardCharsets.UTF_8), !done);
    }

    private static void drain(InputStream in, ByteArrayOutputStream sink) {
        try (in) {
            in.transferTo(sink);
        } catch (IOException ignored) {
            // the process was killed; what was read so far is kept
        }
    }
}

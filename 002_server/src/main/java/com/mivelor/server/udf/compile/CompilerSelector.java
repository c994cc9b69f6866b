/*
 * Holds the compiler that CompileService uses, choosing it at startup and again whenever
 * JdkAvailability signals invalidation. It picks an in-process compiler when the availability
 * probe succeeds, otherwise a subprocess compiler over bin/javac under the managed JDK install
 * root, otherwise none, in which case current() throws NoJdkException.
 */
package com.mivelor.server.udf.compile;

import com.mivelor.server.udf.runtime.JdkAvailability;
import com.mivelor.server.udf.runtime.ProcessRunner;
import com.mivelor.server.udf.storage.UdfFileSystemLayout;

import jakarta.annotation.PostConstruct;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

import org.springframework.stereotype.Component;

@Component
public class CompilerSelector {
    private final JdkAvailability avail;
    private final UdfFileSystemLayout layout;
    private final ProcessRunner runner;
    /**
     * Written only inside the synchronized refresh; the atomic reference lets current() read it
     * without taking the lock.
     */
    private final AtomicReference<JavaUdfCompiler> chosen = new AtomicReference<>();

    public CompilerSelector(JdkAvailability avail, UdfFileSystemLayout layout, ProcessRunner runner) {
        this.avail = avail; this.layout = layout; this.runner = runner;
    }

    @PostConstruct
    public void init() {
        refresh();
        avail.onInvalidate(this::refresh);
    }

    public synchronized void refresh() {
        if (avail.probe().available()) {
            chosen.set(new InProcessJavaCompiler());
            return;
        }
        Path javac = layout.jdkInstallRoot().resolve("bin/javac");
        if (Files.isRegularFile(javac)) {
            chosen.set(new SubprocessJavaCompiler(javac, runner));
            return;
        }
        chosen.set(null);
    }

    public JavaUdfCompiler current() {
        JavaUdfCompiler c = chosen.get();
        if (c == null) throw new NoJdkException();
        return c;
    }
}

/*
 * Compiles a source tree against a classpath into a class directory, returning success plus mapped
 * diagnostics.
 */
package com.mivelor.server.udf.compile;

import java.nio.file.Path;
import java.util.List;

public interface JavaUdfCompiler {
    record Result(boolean success, List<Diagnostic> diagnostics) {}
    Result compile(Path srcDir, List<Path> classpath, Path outClassesDir) throws Exception;
}

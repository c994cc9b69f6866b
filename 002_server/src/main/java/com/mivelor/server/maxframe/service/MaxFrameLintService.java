/*
 * Turns Python source into editor diagnostics by running a syntax check through
 * PythonSyntaxCheckRunner. Blank source and any runtime failure of the checker give an empty list,
 * so linting never fails the request. A failed check gives one error diagnostic coded PY000, with
 * the checker's message, line and column.
 */
package com.mivelor.server.maxframe.service;

import com.mivelor.server.maxframe.api.dto.MaxFrameDiagnostic;
import com.mivelor.server.udf.compile.python.PythonCompileResult;
import com.mivelor.server.udf.compile.python.PythonSyntaxCheckRunner;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class MaxFrameLintService {

    private static final Logger log = LoggerFactory.getLogger(MaxFrameLintService.class);

    private static final String SYNTAX_CODE = "PY000";

    private final PythonSyntaxCheckRunner syntaxRunner;

    public MaxFrameLintService(PythonSyntaxCheckRunner syntaxRunner) {
        this.syntaxRunner = syntaxRunner;
    }

    public List<MaxFrameDiagnostic> lint(String source) {
        if (source == null || source.isBlank()) return List.of();
        PythonCompileResult result;
        try {
            result = syntaxRunner.check(source);
        } catch (RuntimeException e) {
            // Logged at debug level only, so an unavailable checker produces no diagnostics
            // instead of an error.
            log.debug("maxframe lint skipped: {}", e.getMessage());
            return List.of();
        }
        if (result.ok()) return List.of();
        return List.of(new MaxFrameDiagnostic(
                SYNTAX_CODE,
                "error",
                result.message() == null ? "syntax error" : result.message(),
                result.line(),
                result.col(),
                null));
    }
}

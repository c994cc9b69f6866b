/*
 * Record of a class's line positions and indents, and of its __init__ if hasInit.
 */
package com.mivelor.server.udf.deps.python;

public record InitProbeResult(
        String className,
        int classBodyStartLine,
        int classBodyEndLine,
        boolean hasInit,
        int initDefLine,
        int initBodyStartLine,
        int initBodyEndLine,
        int initDocstringEndLine,
        String classIndent,
        String initBodyIndent
) {}

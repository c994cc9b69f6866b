/*
 * Rewrites Python source so one class's __init__ begins with a marked block that imports sys and
 * puts one 'work/<dep>' entry per dependency on sys.path. inject normalizes newlines and splits
 * the text into lines, then finds the class and its first __init__ by indentation. It strips any
 * earlier marked block and looks up the __init__ again, because the removal shifts indices. With
 * dependencies, it inserts a fresh block after any leading docstring, adding a marked __init__
 * when the class has none. With no dependencies, it deletes a marked __init__ left empty or adds
 * pass to an emptied real one. When the edited text equals the normalized input, the caller's
 * original string is returned.
 */
package com.mivelor.server.udf.deps.python;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.stereotype.Component;

/**
 * Locates the {@code import sys} + {@code sys.path.insert(...)} stanza inside
 * a UDF class's {@code __init__} body and rewrites it, adding a synthetic
 * {@code __init__} when the class has none. Editing is line-oriented.
 */
@Component
public class PythonInitInjector {

    /**
     * Both markers are compared against trimmed lines in removeManagedBlock, so a block written at
     * any indent is found again; changing either text leaves blocks already written into user
     * files unrecognised.
     */
    static final String MANAGED_BLOCK_START = "# >>> udf deps (auto-managed) >>>";
    static final String MANAGED_BLOCK_END = "# <<< udf deps <<<";
    /**
     * Appended to the def line of a generated __init__; findInitLayout detects it with contains,
     * and only an __init__ carrying it is deleted when the dependency list becomes empty.
     */
    static final String SYNTHETIC_INIT_MARKER = "# udf-deps-managed-init";

    /**
     * Group 1 is the indent; the header must end with a colon and optional whitespace, so a header
     * with a trailing comment after the colon does not match.
     */
    private static final Pattern CLASS_PATTERN =
            Pattern.compile("^(\\s*)class\\s+([A-Za-z_][A-Za-z0-9_]*)\\b.*:\\s*$");
    /**
     * Matches a single-line def whose first parameter is self, with optional further parameters
     * and return annotation; group 1 is the def's indent.
     */
    private static final Pattern INIT_PATTERN =
            Pattern.compile("^(\\s*)def\\s+__init__\\s*\\(\\s*self(?:\\s*,.*)?\\)\\s*(?:->[^:]*)?:\\s*(.*)$");

    public PythonInitInjector(PythonInitProbe probe) {}

    /**
     * A null or blank mainClass selects the first top-level class; an unknown class raises
     * IllegalStateException rather than returning the source.
     */
    public String inject(String source, List<String> deps, String mainClass) {
        String normalized = normalizeNewlines(source);
        // Duplicates dropped and sorted, e.g. [b, a, b] becomes [a, b], so repeated calls with the
        // same set produce identical text and can hit the unchanged-text return.
        List<String> sorted = deps.stream().distinct().sorted(Comparator.naturalOrder()).toList();
        // The -1 limit keeps trailing empty strings, so "x\n" splits to ["x", ""] and joins back
        // to "x\n" with its final newline intact.
        List<String> lines = new ArrayList<>(List.of(normalized.split("\n", -1)));

        ClassLayout classLayout = findClassLayout(lines, mainClass);
        if (classLayout == null) {
            throw new IllegalStateException(
                    mainClass == null || mainClass.isBlank()
                            ? "no top-level class found"
                            : "class not found: " + mainClass);
        }

        InitLayout initLayout = findInitLayout(lines, classLayout);
        if (initLayout == null) {
            if (sorted.isEmpty()) {
                // No __init__ and nothing to add, so there is no block to remove either.
                return source;
            }
            insertSyntheticInit(lines, classLayout, sorted);
            String rewritten = String.join("\n", lines);
            // Comparing with the normalized text, not the input, means an unchanged CRLF file is
            // returned with its CRLF endings.
            return rewritten.equals(normalized) ? source : rewritten;
        }

        // Removal runs before any insert so a rerun replaces the block instead of stacking a
        // second copy.
        removeManagedBlock(lines, initLayout);

        // Recomputed because the removal moved the body end and because hasNonBlankBody must
        // reflect the body without the old block for the cleanup below.
        initLayout = findInitLayout(lines, classLayout);
        if (initLayout == null) {
            return source;
        }

        if (sorted.isEmpty()) {
            cleanupEmptyInitIfNeeded(lines, initLayout);
            String rewritten = String.join("\n", lines);
            return rewritten.equals(normalized) ? source : rewritten;
        }

        insertManagedBlock(lines, initLayout, sorted);
        String rewritten = String.join("\n", lines);
        return rewritten.equals(normalized) ? source : rewritten;
    }

    /**
     * With a name, returns the first class of that name at any indent; without one, returns the
     * first unindented class, else the first indented one seen. The body runs to the first later
     * non-blank line indented no deeper than the class line.
     */
    private ClassLayout findClassLayout(List<String> lines, String mainClass) {
        Pattern targeted = mainClass == null || mainClass.isBlank()
                ? null
                : Pattern.compile("^(\\s*)class\\s+" + Pattern.quote(mainClass) + "\\b.*:\\s*$");
        ClassLayout fallback = null;
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            Matcher m = targeted != null ? targeted.matcher(line) : CLASS_PATTERN.matcher(line);
            if (!m.matches()) {
                continue;
            }
            String classIndent = m.group(1);
            int bodyStart = i + 1;
            int bodyEnd = findBodyEndExclusive(lines, bodyStart, classIndent.length());
            ClassLayout layout = new ClassLayout(
                    i, bodyStart, bodyEnd, classIndent, classIndent + indentUnit(lines, i + 1, classIndent.length()));
            if (targeted != null) {
                return layout;
            }
            if (classIndent.isEmpty()) {
                return layout;
            }
            if (fallback == null) {
                fallback = layout;
            }
        }
        return fallback;
    }

    /**
     * Returns the first matching def inside the class's line range; hasNonBlankBody is true if any
     * line up to the def's body end is non-blank, comments included.
     */
    private InitLayout findInitLayout(List<String> lines, ClassLayout classLayout) {
        for (int i = classLayout.bodyStartIndex(); i < classLayout.bodyEndExclusive(); i++) {
            Matcher m = INIT_PATTERN.matcher(lines.get(i));
            if (!m.matches()) {
                continue;
            }
            String defIndent = m.group(1);
            if (defIndent.length() <= classLayout.classIndent().length()) {
                continue;
            }
            // Body indent comes from the first non-blank line after the def; with nothing deeper
            // it falls back to four extra spaces.
            String bodyIndent = defIndent + indentUnit(lines, i + 1, defIndent.length());
            int bodyEnd = findBodyEndExclusive(lines, i + 1, defIndent.length());
            boolean hasNonBlankBody = false;
            for (int j = i + 1; j < bodyEnd; j++) {
                if (!lines.get(j).isBlank()) {
                    hasNonBlankBody = true;
                    break;
                }
            }
            return new InitLayout(
                    i,
                    i + 1,
                    bodyEnd,
                    bodyIndent,
                    lines.get(i).contains(SYNTHETIC_INIT_MARKER),
                    hasNonBlankBody);
        }
        return null;
    }

    /**
     * The block goes after a leading docstring so the docstring stays the first statement of
     * __init__.
     */
    private void insertManagedBlock(List<String> lines, InitLayout layout, List<String> deps) {
        int insertAt = layout.bodyStartIndex();
        int docEndIndex = findLeadingDocstringEnd(lines, layout.bodyStartIndex(), layout.bodyEndExclusive(), layout.bodyIndent());
        if (docEndIndex >= 0) {
            insertAt = docEndIndex + 1;
        }
        lines.addAll(insertAt, buildManagedBlock(layout.bodyIndent(), deps));
    }

    private void insertSyntheticInit(List<String> lines, ClassLayout classLayout, List<String> deps) {
        // Placed after the class docstring if there is one, otherwise at the top of the class
        // body.
        int insertAt = syntheticInitInsertIndex(lines, classLayout);
        List<String> syntheticInit = new ArrayList<>();
        syntheticInit.add(classLayout.memberIndent() + "def __init__(self):  " + SYNTHETIC_INIT_MARKER);
        syntheticInit.addAll(buildManagedBlock(
                classLayout.memberIndent() + indentUnit(lines, insertAt, classLayout.memberIndent().length()),
                deps));
        lines.addAll(insertAt, syntheticInit);
    }

    private void removeManagedBlock(List<String> lines, InitLayout layout) {
        int start = -1;
        int end = -1;
        // Pairs the first START line with the first END after it; if no END follows, nothing is
        // removed.
        for (int i = layout.bodyStartIndex(); i < layout.bodyEndExclusive() && i < lines.size(); i++) {
            String trimmed = lines.get(i).trim();
            if (start < 0 && MANAGED_BLOCK_START.equals(trimmed)) {
                start = i;
            }
            if (start >= 0 && MANAGED_BLOCK_END.equals(trimmed)) {
                end = i;
                break;
            }
        }
        if (start >= 0 && end >= start) {
            // The range is inclusive of both marker lines.
            lines.subList(start, end + 1).clear();
        }
    }

    private int syntheticInitInsertIndex(List<String> lines, ClassLayout layout) {
        int docEnd = findLeadingDocstringEnd(lines, layout.bodyStartIndex(), layout.bodyEndExclusive(), layout.memberIndent());
        return docEnd >= 0 ? docEnd + 1 : layout.bodyStartIndex();
    }

    /**
     * Skips blank lines; the first non-blank line must carry expectedIndent and open a triple
     * quote, else -1. Returns the closing line's index, the same line for a one-line docstring, or
     * the opening line when no close is found in range.
     */
    private int findLeadingDocstringEnd(List<String> lines, int startIndex, int endExclusive, String expectedIndent) {
        int i = startIndex;
        while (i < endExclusive && i < lines.size()) {
            String line = lines.get(i);
            if (line.isBlank()) {
                i++;
                continue;
            }
            if (!line.startsWith(expectedIndent)) {
                return -1;
            }
            String trimmed = line.trim();
            String quote = openingTripleQuote(trimmed);
            if (quote == null) {
                return -1;
            }
            // Searching from the quote's length skips the opening quotes: for """Doc.""" closeAt
            // is 7, so the opening line is returned.
            int closeAt = trimmed.indexOf(quote, quote.length());
            if (closeAt >= 0) {
                return i;
            }
            for (int j = i + 1; j < endExclusive && j < lines.size(); j++) {
                // Any later line containing the same quote kind closes the docstring.
                if (lines.get(j).contains(quote)) {
                    return j;
                }
            }
            return i;
        }
        return -1;
    }

    /**
     * Returns the quote kind whose first occurrence is preceded only by letters, so prefixes like
     * r or b count; "x = \"\"\"" fails because of the space and '=' and yields null.
     */
    private String openingTripleQuote(String trimmed) {
        int openAt = trimmed.indexOf("\"\"\"");
        if (openAt >= 0 && trimmed.substring(0, openAt).chars().allMatch(ch ->
                Character.isLetter(ch) || ch == 'r' || ch == 'R' || ch == 'u' || ch == 'U' || ch == 'f' || ch == 'F'
                        || ch == 'b' || ch == 'B')) {
            return "\"\"\"";
        }
        openAt = trimmed.indexOf("'''");
        if (openAt >= 0 && trimmed.substring(0, openAt).chars().allMatch(ch ->
                Character.isLetter(ch) || ch == 'r' || ch == 'R' || ch == 'u' || ch == 'U' || ch == 'f' || ch == 'F'
                        || ch == 'b' || ch == 'B')) {
            return "'''";
        }
        return null;
    }

    /**
     * A body with any non-blank line is kept. A marked __init__ is deleted from def through its
     * body end, trailing blank lines included. A real one gets pass, since Python rejects a def
     * with an empty body.
     */
    private void cleanupEmptyInitIfNeeded(List<String> lines, InitLayout layout) {
        if (layout.hasNonBlankBody()) {
            return;
        }
        if (layout.synthetic()) {
            lines.subList(layout.defLineIndex(), layout.bodyEndExclusive()).clear();
            return;
        }
        lines.add(layout.bodyStartIndex(), layout.bodyIndent() + "pass");
    }

    /**
     * Blank lines never end a body. The end is the first non-blank line whose leading whitespace
     * length is at most the parent's, with each tab counted as one character.
     */
    private int findBodyEndExclusive(List<String> lines, int bodyStartIndex, int parentIndentLength) {
        int i = bodyStartIndex;
        while (i < lines.size()) {
            String line = lines.get(i);
            if (!line.isBlank() && leadingWhitespace(line).length() <= parentIndentLength) {
                break;
            }
            i++;
        }
        return i;
    }

    /**
     * Returns the first non-blank line's whitespace beyond the parent, e.g. parent 4 and line
     * indent 8 gives four spaces; a shallower line or end of input gives four spaces.
     */
    private String indentUnit(List<String> lines, int startIndex, int parentIndentLength) {
        for (int i = startIndex; i < lines.size(); i++) {
            String line = lines.get(i);
            if (line.isBlank()) {
                continue;
            }
            int indentLength = leadingWhitespace(line).length();
            if (indentLength > parentIndentLength) {
                return line.substring(parentIndentLength, indentLength);
            }
            break;
        }
        return "    ";
    }

    private String leadingWhitespace(String line) {
        int i = 0;
        while (i < line.length() && Character.isWhitespace(line.charAt(i))) {
            i++;
        }
        return line.substring(0, i);
    }

    private List<String> buildManagedBlock(String indent, List<String> deps) {
        List<String> block = new ArrayList<>();
        block.add(indent + MANAGED_BLOCK_START);
        block.add(indent + "import sys");
        for (String dep : deps) {
            // Each entry is inserted at index 0, so the last name in sorted order ends up first:
            // [a, b] leaves sys.path starting with work/b then work/a. The dependency text is
            // placed verbatim inside single quotes.
            block.add(indent + "sys.path.insert(0, 'work/" + dep + "')");
        }
        block.add(indent + MANAGED_BLOCK_END);
        return block;
    }

    private String normalizeNewlines(String source) {
        // CRLF is replaced first so "\r\n" becomes one newline, then any lone CR is converted.
        return source.replace("\r\n", "\n").replace('\r', '\n');
    }

    private record ClassLayout(int classLineIndex, int bodyStartIndex, int bodyEndExclusive, String classIndent,
                               String memberIndent) {}

    private record InitLayout(int defLineIndex, int bodyStartIndex, int bodyEndExclusive, String bodyIndent,
                              boolean synthetic, boolean hasNonBlankBody) {}
}

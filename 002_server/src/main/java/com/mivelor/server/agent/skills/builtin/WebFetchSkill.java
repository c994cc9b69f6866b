/*
 * Fetches one http(s) URL for the agent and returns the response as markdown, plain text or raw
 * HTML, or stores an image body in the workspace. execute checks the arguments, then follows
 * redirects itself, because the shared HttpClient never follows them; checkHost resolves each
 * hop's host before any request is sent to it. A successful body either goes to saveImage (image
 * content types) or is decoded with the charset named in Content-Type and rendered. toMarkdown,
 * appendChildren and appendElement recurse over the jsoup tree and write into one StringBuilder.
 */
package com.mivelor.server.agent.skills.builtin;

import com.aliyun.odps.agentic.tool.SkillParameter;
import com.aliyun.odps.agentic.tool.SkillResult;
import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.skills.Skill;
import com.mivelor.server.agent.skills.SkillArgUtils;
import com.mivelor.server.citywalk.CitywalkArtifactService;
import com.mivelor.server.service.AttachmentImageNormalizer;
import com.mivelor.server.workspace.WorkspaceService;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * webFetch: GETs an http(s) page and returns it as markdown (default), plain text or HTML. An
 * image URL is saved into the workspace (web-fetch/) and normalized for the model to view.
 */
public class WebFetchSkill implements Skill {

    /**
     * Applied after rendering: the result is cut at 51,200 characters (50 * 1024) and a truncation
     * note is appended.
     */
    private static final int MAX_OUTPUT_CHARS = 50 * 1024;
    /**
     * Compared with the length of the byte array, which BodyHandlers.ofByteArray fills with the
     * whole body, so this limit bounds what is decoded and rendered.
     */
    private static final long MAX_BODY_BYTES = 10L * 1024 * 1024;
    /**
     * Redirect.NEVER returns every 3xx to execute, whose loop decides whether to follow it; the
     * 10-second connect timeout is set here and the 30-second request timeout on each request.
     */
    private static final HttpClient HTTP = com.aliyun.odps.agentic.net.NetworkTransport.httpClientBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NEVER)
            .build();

    private final WorkspaceService workspaceService;
    /**
     * May be null; saveImage then stores the raw file and adds no image details.
     */
    private final AttachmentImageNormalizer imageNormalizer;

    public WebFetchSkill(WorkspaceService workspaceService, AttachmentImageNormalizer imageNormalizer) {
        this.workspaceService = workspaceService;
        this.imageNormalizer = imageNormalizer;
    }

    @Override
    public String getName() {
        return "webFetch";
    }

    @Override
    public String getDescription() {
        return "Fetch a web page by URL and return its content as markdown, text or html";
    }

    @Override
    public SkillParameter[] getParameters() {
        return new SkillParameter[]{
                SkillParameter.string("url", "The http(s) URL to fetch", true),
                SkillParameter.enumeration("format", "Output format (default markdown)", false, "markdown", "text", "html"),
        };
    }

    @Override
    public SkillResult execute(Map<String, Object> args, AgentContext context) {
        // A missing args map or url gives an empty string, which URI.create accepts; its null
        // scheme then fails the http/https test below.
        String url = SkillArgUtils.asString(args != null ? args.get("url") : null, "").trim();
        // The format is matched case-insensitively after trimming, so " Markdown " becomes
        // "markdown".
        String format = SkillArgUtils.asString(args != null ? args.get("format") : null, "markdown")
                .trim().toLowerCase(Locale.ROOT);
        URI uri;
        try {
            // Syntax errors such as an unescaped space make URI.create throw
            // IllegalArgumentException, which is reported as an invalid URL.
            uri = URI.create(url);
        } catch (IllegalArgumentException e) {
            return SkillResult.failure("Invalid URL: " + url);
        }
        if (!"http".equalsIgnoreCase(uri.getScheme()) && !"https".equalsIgnoreCase(uri.getScheme())) {
            return SkillResult.failure("Only http and https URLs can be fetched");
        }
        if (!format.equals("markdown") && !format.equals("text") && !format.equals("html")) {
            return SkillResult.failure("format must be markdown, text or html");
        }
        try {
            HttpResponse<byte[]> response;
            // Redirects are followed here as HttpClient.Redirect.NORMAL would (at most four, none from
            // https to http), so that every hop passes checkHost before a request is sent to it.
            int redirects = 0;
            while (true) {
                // Runs on every pass, so each redirect target is resolved and tested before it is
                // requested.
                checkHost(uri);
                response = HTTP.send(HttpRequest.newBuilder(uri)
                        .timeout(Duration.ofSeconds(30))
                        .header("User-Agent", "MaxQuery/1.2.8")
                        .header("Accept", "text/html,application/xhtml+xml,text/plain,image/*;q=0.8,*/*;q=0.5")
                        .GET().build(), HttpResponse.BodyHandlers.ofByteArray());
                int status = response.statusCode();
                // Only 301, 302, 303, 307 and 308 count as redirects; any other status, including
                // 304, 305 and 306, ends the loop with that response.
                if (status < 301 || status > 308 || status == 304 || status == 305 || status == 306) break;
                URI next = uri.resolve(response.headers().firstValue("Location")
                        .orElseThrow(() -> new IOException("Invalid redirection")));
                // Read as: no scheme, or a change to any scheme but https, or a fifth redirect;
                // http to https passes and https to http does not. Breaking here keeps the 3xx
                // response, which is below 400 and is therefore rendered as content.
                if (next.getScheme() == null || !next.getScheme().equalsIgnoreCase(uri.getScheme())
                        && !"https".equalsIgnoreCase(next.getScheme()) || ++redirects >= 5) break;
                uri = next;
            }
            if (response.statusCode() >= 400) {
                return SkillResult.failure("HTTP " + response.statusCode() + " fetching " + url);
            }
            byte[] body = response.body();
            if (body.length > MAX_BODY_BYTES) {
                return SkillResult.failure("Response too large (" + body.length + " bytes)");
            }
            String contentType = response.headers().firstValue("Content-Type").orElse("").toLowerCase(Locale.ROOT);
            // Only the Content-Type header decides this, before the format argument is used, so an
            // image is saved whichever format was asked for.
            if (contentType.startsWith("image/")) {
                return saveImage(url, body);
            }
            String text = new String(body, charset(contentType));
            String output = switch (format) {
                case "html" -> text;
                // The text format strips tags only when the content type says HTML; other bodies
                // are returned as decoded.
                case "text" -> contentType.contains("html") ? Jsoup.parse(text, url).text() : text;
                // Markdown also parses a body that begins with '<' after leading whitespace, for
                // HTML served under another type; url is the base that absUrl resolves links and
                // images against.
                default -> contentType.contains("html") || text.stripLeading().startsWith("<") ? toMarkdown(Jsoup.parse(text, url)) : text;
            };
            if (output.length() > MAX_OUTPUT_CHARS) {
                output = output.substring(0, MAX_OUTPUT_CHARS) + "\n\n... (truncated)";
            }
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("url", url);
            data.put("format", format);
            data.put("contentType", contentType);
            data.put("content", output);
            return SkillResult.success(output, data);
        } catch (InterruptedException e) {
            // Sets the interrupt flag again, since the throw cleared it, so code further up this
            // thread still sees the interrupt.
            Thread.currentThread().interrupt();
            return SkillResult.failure("Fetch interrupted");
        } catch (Exception e) {
            // Catches IOExceptions from checkHost, DNS lookup and the request, as well as failures
            // inside saveImage.
            return SkillResult.failure("Fetch failed: " + e.getMessage());
        }
    }

    /**
     * Refuses a host that resolves to a private address, by the artifact downloads' own test
     * (CitywalkArtifactService.isPrivateAddress). The origin of the configured web search endpoint
     * (maxquery.websearch.mcp-url) is let through, since webSearch's results link to the pages it serves.
     */
    private static void checkHost(URI uri) throws IOException {
        if (uri.getHost() == null) throw new IOException("URL has no host: " + uri);
        // The property is read on each call, so a change made at runtime applies from the next
        // hop.
        String searchEndpoint = System.getProperty("maxquery.websearch.mcp-url");
        if (searchEndpoint != null) {
            URI search = URI.create(searchEndpoint);
            if (uri.getScheme().equalsIgnoreCase(search.getScheme()) && uri.getHost().equalsIgnoreCase(search.getHost())
                    && uri.getPort() == search.getPort()) {
                return;
            }
        }
        // Every address the name resolves to is tested; a single private address among public ones
        // refuses the whole host.
        for (InetAddress address : InetAddress.getAllByName(uri.getHost())) {
            if (CitywalkArtifactService.isPrivateAddress(address)) {
                throw new IOException("URL resolves to a private address: " + uri.getHost());
            }
        }
    }

    /**
     * Writes the bytes to web-fetch/ under the SHA-256 hex of the body, so identical bytes always
     * map to one path and a repeat fetch rewrites that file. The normalizer's outcome is added to
     * the data and never fails the call.
     */
    private SkillResult saveImage(String url, byte[] body) throws Exception {
        String fileId = HexFormat.of().formatHex(java.security.MessageDigest.getInstance("SHA-256").digest(body));
        Path target = workspaceService.resolveWorkspacePath("web-fetch/" + fileId);
        // Creates web-fetch/ the first time it is needed.
        Files.createDirectories(target.getParent());
        Files.write(target, body);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("url", url);
        data.put("path", "web-fetch/" + fileId);
        if (imageNormalizer != null) {
            // fileId also serves as the identifier passed to the normalizer for this image.
            AttachmentImageNormalizer.Result result = imageNormalizer.normalize(target, fileId);
            if (result.ok()) {
                data.put("image", Map.of("fileId", fileId, "mediaType", result.image().mediaType(),
                        "width", result.image().width(), "height", result.image().height(),
                        "normalizedPath", result.image().normalizedPath()));
            } else {
                // A rejection is reported by the reason's enum name, and the raw file stays saved.
                data.put("imageRejected", result.reason().name());
            }
        }
        return SkillResult.success("Image saved to web-fetch/" + fileId, data);
    }

    /**
     * Takes the value after "charset=" in the lowercased Content-Type. For text/html;
     * charset="utf-8"; x the quotes are removed and the rest is cut at ';', giving utf-8. Without
     * the parameter, or with a name Charset cannot find, it falls back to UTF-8.
     */
    private static Charset charset(String contentType) {
        int i = contentType.indexOf("charset=");
        if (i >= 0) {
            try {
                return Charset.forName(contentType.substring(i + 8).replace("\"", "").split(";")[0].trim());
            } catch (Exception ignored) {
                // unknown charset: UTF-8
            }
        }
        return StandardCharsets.UTF_8;
    }

    /** Headings, paragraphs, links, lists, code and line breaks of the page body as markdown. */
    static String toMarkdown(Document doc) {
        // Removes these elements from the passed Document itself before the walk, so the caller's
        // tree is changed.
        doc.select("script, style, noscript, nav, footer, iframe, svg").remove();
        StringBuilder out = new StringBuilder();
        if (!doc.title().isBlank()) out.append("# ").append(doc.title().trim()).append("\n\n");
        // Falls back to the whole document when there is no body element.
        appendChildren(doc.body() != null ? doc.body() : doc, out);
        // Block elements add blank lines on both sides, so any run of three or more newlines is
        // reduced to a single blank line.
        return out.toString().replaceAll("\n{3,}", "\n\n").trim();
    }

    /**
     * Visits child nodes in document order. Text nodes are written with whitespace runs collapsed
     * to one space, and a blank text node writes nothing. Elements go to appendElement, which
     * calls back here for container tags.
     */
    private static void appendChildren(Element element, StringBuilder out) {
        for (Node child : element.childNodes()) {
            if (child instanceof TextNode text) {
                String t = text.text();
                if (!t.isBlank()) out.append(t.replaceAll("\\s+", " "));
            } else if (child instanceof Element el) {
                appendElement(el, out);
            }
        }
    }

    /**
     * Chooses the markdown form by normalized tag name; an unlisted tag adds no markup and only
     * its children are written.
     */
    private static void appendElement(Element el, StringBuilder out) {
        String tag = el.normalName();
        switch (tag) {
            // The level comes from the tag's digit, so h3 gives 3 and "### "; el.text() flattens
            // any links or emphasis inside the heading.
            case "h1", "h2", "h3", "h4", "h5", "h6" -> out.append("\n\n").append("#".repeat(tag.charAt(1) - '0'))
                    .append(' ').append(el.text()).append("\n\n");
            case "p", "div", "section", "article", "table", "tr" -> {
                out.append("\n\n");
                appendChildren(el, out);
                out.append("\n\n");
            }
            case "br" -> out.append('\n');
            case "li" -> {
                out.append("\n- ");
                appendChildren(el, out);
            }
            case "a" -> {
                // absUrl resolves href against the base URL given to Jsoup.parse and returns an
                // empty string when it cannot.
                String href = el.absUrl("href");
                // A link with no target or no visible text writes its children plainly, so a link
                // that holds only an image keeps the image.
                if (href.isBlank() || el.text().isBlank()) appendChildren(el, out);
                else out.append('[').append(el.text()).append("](").append(href).append(')');
            }
            // wholeText keeps the original line breaks and spacing, which text() would collapse.
            case "pre" -> out.append("\n\n```\n").append(el.wholeText()).append("\n```\n\n");
            case "code" -> out.append('`').append(el.text()).append('`');
            case "strong", "b" -> out.append("**").append(el.text()).append("**");
            case "em", "i" -> out.append('*').append(el.text()).append('*');
            case "img" -> {
                // An image with no resolvable src is dropped; its alt text may be empty.
                if (!el.absUrl("src").isBlank()) out.append("![").append(el.attr("alt")).append("](").append(el.absUrl("src")).append(')');
            }
            case "td", "th" -> {
                // Cells are separated by " | "; no header separator row is written.
                out.append(" | ");
                appendChildren(el, out);
            }
            default -> appendChildren(el, out);
        }
    }
}

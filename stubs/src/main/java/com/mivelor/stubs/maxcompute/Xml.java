package com.mivelor.stubs.maxcompute;

/* Part of the MaxCompute stand-in: small helpers to write and read the XML bodies of the REST calls. */

import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Xml {
    private Xml() {
    }

    static String escape(String value) {
        if (value == null) return "";
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String cdata(String value) {
        return "<![CDATA[" + (value == null ? "" : value.replace("]]>", "]]]]><![CDATA[>")) + "]]>";
    }

    static String element(String name, Object value) {
        return "<" + name + ">" + escape(value == null ? "" : value.toString()) + "</" + name + ">";
    }

    /** The text of the first element with that name, CDATA unwrapped and entities decoded. */
    static String text(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + "(?:\\s[^>]*)?>(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
        if (!m.find()) return null;
        String inner = m.group(1).trim();
        if (inner.startsWith("<![CDATA[") && inner.endsWith("]]>")) {
            return inner.substring(9, inner.length() - 3).replace("]]]]><![CDATA[>", "]]>");
        }
        // Only these five named entities are decoded; numeric references stay encoded, unlike an
        // XML parser.
        return inner.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'")
                .replace("&amp;", "&");
    }
}

/*
 * Maps a file name to a MIME type using only the text after its last dot, lowercased with the root
 * locale. A fixed switch grouped by kind does the lookup. A null name, a name without a dot, or an
 * unlisted extension all get application/octet-stream.
 */
package com.mivelor.server.util;

import java.util.Locale;

public final class MimeTypes {
    private MimeTypes() {}

    /** 按文件名后缀映射 MIME，未识别后缀返回 application/octet-stream。 */
    public static String byFilename(String fileName) {
        // Names with no dot at all, such as "README", return the generic binary type at once.
        if (fileName == null || !fileName.contains(".")) return "application/octet-stream";
        // lastIndexOf takes only the final extension, so "data.tar.gz" gives "gz" and "Photo.JPG"
        // gives "jpg". A trailing dot leaves an empty extension, which falls to the default.
        // Locale.ROOT keeps lowercasing independent of the JVM's default locale.
        String ext = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        return switch (ext) {
            // 图片
            case "jpg", "jpeg" -> "image/jpeg";
            case "png" -> "image/png";
            case "gif" -> "image/gif";
            case "webp" -> "image/webp";
            case "bmp" -> "image/bmp";
            case "svg" -> "image/svg+xml";
            case "ico" -> "image/x-icon";
            // Both spellings map to image/tiff, which is the content type
            // ImageIoPictureRenderer.canRender accepts.
            case "tiff", "tif" -> "image/tiff";
            case "heic" -> "image/heic";
            case "heif" -> "image/heif";

            // Word
            case "doc" -> "application/msword";
            case "docx" -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
            // Macro-enabled Office formats get their own types, separate from the plain Open XML
            // ones.
            case "docm" -> "application/vnd.ms-word.document.macroEnabled.12";
            case "dotx" -> "application/vnd.openxmlformats-officedocument.wordprocessingml.template";
            case "dotm" -> "application/vnd.ms-word.template.macroEnabled.12";

            // Excel
            case "xls" -> "application/vnd.ms-excel";
            case "xlsx" -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
            case "xlsm" -> "application/vnd.ms-excel.sheet.macroEnabled.12";
            case "xlsb" -> "application/vnd.ms-excel.sheet.binary.macroEnabled.12";
            case "xltx" -> "application/vnd.openxmlformats-officedocument.spreadsheetml.template";
            case "xltm" -> "application/vnd.ms-excel.template.macroEnabled.12";

            // PowerPoint
            case "ppt", "pps" -> "application/vnd.ms-powerpoint";
            case "pptx" -> "application/vnd.openxmlformats-officedocument.presentationml.presentation";
            case "pptm" -> "application/vnd.ms-powerpoint.presentation.macroEnabled.12";
            case "potx" -> "application/vnd.openxmlformats-officedocument.presentationml.template";
            case "potm" -> "application/vnd.ms-powerpoint.template.macroEnabled.12";
            case "ppsx" -> "application/vnd.openxmlformats-officedocument.presentationml.slideshow";
            case "ppsm" -> "application/vnd.ms-powerpoint.slideshow.macroEnabled.12";

            // PDF / RTF / ODF
            case "pdf" -> "application/pdf";
            case "rtf" -> "application/rtf";
            case "odt" -> "application/vnd.oasis.opendocument.text";
            case "ods" -> "application/vnd.oasis.opendocument.spreadsheet";

            // 其它文本
            case "txt" -> "text/plain";
            case "csv" -> "text/csv";
            case "json" -> "application/json";
            case "xml" -> "application/xml";
            case "html", "htm" -> "text/html";
            case "md" -> "text/markdown";
            // yml and yaml are treated as the same format.
            case "yaml", "yml" -> "application/x-yaml";

            // 音频
            case "mp3" -> "audio/mpeg";
            case "wav" -> "audio/wav";
            case "ogg" -> "audio/ogg";
            case "m4a" -> "audio/mp4";
            case "flac" -> "audio/flac";
            case "aac" -> "audio/aac";

            // 视频
            case "mp4" -> "video/mp4";
            case "avi" -> "video/x-msvideo";
            case "mov" -> "video/quicktime";
            case "mkv" -> "video/x-matroska";
            case "wmv" -> "video/x-ms-wmv";
            case "flv" -> "video/x-flv";
            case "webm" -> "video/webm";

            // 压缩
            case "zip" -> "application/zip";
            // Only the outer extension is seen, so a .tar.gz file maps to gzip, not tar.
            case "gz", "gzip" -> "application/gzip";
            case "tar" -> "application/x-tar";
            case "rar" -> "application/vnd.rar";
            case "7z" -> "application/x-7z-compressed";
            case "bz2" -> "application/x-bzip2";
            case "xz" -> "application/x-xz";

            // 二进制 / 大数据
            case "bin", "dat" -> "application/octet-stream";
            // Data formats such as parquet, avro and protobuf use x-prefixed types.
            case "parquet" -> "application/x-parquet";
            case "avro" -> "application/x-avro";
            case "protobuf", "pb" -> "application/x-protobuf";

            // 字体
            case "ttf" -> "font/ttf";
            case "otf" -> "font/otf";
            case "woff" -> "font/woff";
            case "woff2" -> "font/woff2";

            // Extensions that are not listed, including the empty one, fall back here to the same
            // generic type used for null or dot-free names.
            default -> "application/octet-stream";
        };
    }
}

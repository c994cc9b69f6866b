/*
 * Extracts the plain text of an RTF blob for preview. The blob is read into memory up to a fixed
 * cap, and its header is checked for the RTF marker, skipping a UTF-8 BOM if present. Field
 * control words are then rewritten in place so that field text is kept. The bytes are parsed with
 * Swing's RTFEditorKit into a document that keeps only the inserted text. Oversized, non-RTF and
 * unparseable input all surface as IOException.
 */
package com.mivelor.server.service;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.swing.text.AttributeSet;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.rtf.RTFEditorKit;

import org.springframework.stereotype.Service;

@Service
public class RtfPreviewService {

	static final int MAX_SOURCE_BYTES = 50 * 1024 * 1024;
	private static final byte[] FIELD_WORD = "field".getBytes(StandardCharsets.US_ASCII);
	/**
	 * It is the same five-byte length as "field", so overwriting changes no offsets in the buffer.
	 */
	private static final byte[] KEPT_FIELD_WORD = "mqfld".getBytes(StandardCharsets.US_ASCII);
	private final BlobService blobService;

	public RtfPreviewService(BlobService blobService) {
		this.blobService = blobService;
	}

	public String extractText(String blobRef, String connectionId) throws IOException {
		byte[] source;
		try (BlobService.BlobDownloadHandle blob = blobService.downloadBlob(connectionId, blobRef)) {
			// Reading one byte past the cap tells an input of exactly 50MB apart from a larger one
			// without consuming the rest of the stream.
			source = blob.getStream().readNBytes(MAX_SOURCE_BYTES + 1);
		}
		if (source.length > MAX_SOURCE_BYTES) {
			throw new IOException("RTF 文件过大，超过 50MB 正文预览上限");
		}
		// The BOM is skipped through this offset rather than by copying the array; the parser
		// stream below starts at the same offset.
		int offset = hasUtf8Bom(source) ? 3 : 0;
		if (!looksLikeRtf(source, offset)) {
			throw new IOException("文件不是有效的 RTF 文档");
		}
		keepFieldResults(source, offset);
		try {
			TextOnlyDocument document = new TextOnlyDocument();
			new RTFEditorKit().read(new ByteArrayInputStream(source, offset, source.length - offset),
					document, 0);
			return document.text();
		} catch (Exception e) {
			throw new IOException("RTF 正文解析失败: " + e.getMessage(), e);
		}
	}

	private static boolean hasUtf8Bom(byte[] source) {
		return source.length >= 3
				&& (source[0] & 0xFF) == 0xEF && (source[1] & 0xFF) == 0xBB && (source[2] & 0xFF) == 0xBF;
	}

	private static boolean looksLikeRtf(byte[] source, int offset) {
		// ISO-8859-1 maps each byte to one char, so decoding cannot fail. Leading whitespace
		// before "{\rtf" is accepted.
		int length = Math.min(source.length - offset, 64);
		return new String(source, offset, length, StandardCharsets.ISO_8859_1)
				.stripLeading().startsWith("{\\rtf");
	}

	// Renames every \field control word in place to \mqfld, a word the parser does not know, so the
	// field's text is read as ordinary content. The character after a control symbol is skipped.
	private static void keepFieldResults(byte[] rtf, int offset) {
		// Stopping one byte early keeps rtf[i + 1] in bounds.
		for (int i = offset; i < rtf.length - 1; i++) {
			if (rtf[i] != '\\') continue;
			int word = i + 1;
			if (!isAsciiLetter(rtf[word])) {
				// Jumping past the escaped character means that in "\\field" the escaped backslash
				// is consumed and "field" stays plain text.
				i = word;
				continue;
			}
			int end = word;
			while (end < rtf.length && isAsciiLetter(rtf[end])) end++;
			// The range compare needs the entire letter run to equal "field", so "\fldrslt" or
			// "\fields" are left unchanged.
			if (Arrays.equals(rtf, word, end, FIELD_WORD, 0, FIELD_WORD.length)) {
				System.arraycopy(KEPT_FIELD_WORD, 0, rtf, word, KEPT_FIELD_WORD.length);
			}
			// After the loop's increment, scanning resumes at the first non-letter, which may
			// itself start the next control word.
			i = end - 1;
		}
	}

	private static boolean isAsciiLetter(byte value) {
		return value >= 'a' && value <= 'z' || value >= 'A' && value <= 'Z';
	}

	/**
	 * getLength is overridden along with insertString so that the kit's insert offsets index into
	 * the builder.
	 */
	private static final class TextOnlyDocument extends DefaultStyledDocument {
		private final StringBuilder text = new StringBuilder();
		@Override
		public void insertString(int offset, String value, AttributeSet attributes) {
			if (value != null && !value.isEmpty()) text.insert(offset, value);
		}
		@Override
		public int getLength() {
			return text.length();
		}
		/**
		 * Both attribute setters are no-ops, so no style structure is built while parsing.
		 */
		@Override
		public void setParagraphAttributes(int offset, int length, AttributeSet attributes, boolean replace) {
		}
		@Override
		public void setCharacterAttributes(int offset, int length, AttributeSet attributes, boolean replace) {
		}
		String text() {
			return text.toString();
		}
	}
}

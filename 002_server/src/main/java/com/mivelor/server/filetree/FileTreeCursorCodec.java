/*
 * Builds and checks signed tokens: a JSON string array is base64url-encoded and joined by a dot to
 * a truncated HMAC-SHA256 of that text. Decoding checks the signature before parsing. Each token
 * kind starts its array with a tag (c for children, s for search, r for a raw snapshot) and has a
 * fixed length, so a token of one kind never decodes as another. The children and search decoders
 * also compare the embedded context with what the caller expects. Every rejection surfaces as an
 * INVALID_CURSOR FileTreeException.
 */
package com.mivelor.server.filetree;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.stereotype.Component;

/**
 * Opaque, signed cursors for children and search listings. Format {@code base64url(json).hmac20hex}.
 * Children cursors carry a last-item anchor (kindRank, name) tied to a directory snapshot fingerprint;
 * search cursors carry an offset tied to a search snapshot id.
 */
@Component
public class FileTreeCursorCodec {
  private static final ObjectMapper MAPPER = new ObjectMapper();
  /**
   * Hex characters kept from the MAC, i.e. the first 10 of its 32 bytes.
   */
  private static final int SIG_LEN = 20;
  /**
   * With the default constructor this is 32 random bytes per instance, so tokens issued before a
   * restart or by another instance fail the signature check.
   */
  private final byte[] key;

  public FileTreeCursorCodec() {
    this.key = new byte[32];
    new SecureRandom().nextBytes(this.key);
  }

  /** Test seam. */
  public FileTreeCursorCodec(String testKey) {
    // Key is the UTF-8 bytes of the given text, so codecs built from the same text accept each
    // other's tokens.
    this.key = testKey.getBytes(StandardCharsets.UTF_8);
  }

  public record ChildrenCursor(
      String source, String parent, String kind, String excludeTop, String snapshot,
      int lastKindRank, String lastName) {}

  public record SearchCursor(String snapshot, int offset) {}

  public String encodeChildren(ChildrenCursor c) {
    try {
      // Positional array: excludeTop is stored as empty when null and the rank as text.
      // decodeChildren reads these eight slots by index, so order and count must stay in step.
      String json = MAPPER.writeValueAsString(new String[] {
        "c", c.source(), c.parent(), c.kind(), nullToEmpty(c.excludeTop()), c.snapshot(),
        String.valueOf(c.lastKindRank()), c.lastName()
      });
      return encodeSigned(json);
    } catch (Exception e) {
      throw new IllegalStateException("cursor encode failed", e);
    }
  }

  public ChildrenCursor decodeChildren(
      String token, String expectSource, String expectParent, String expectKind, String expectExcludeTop) {
    JsonNode arr = decodeSigned(token);
    try {
      // Length 8 plus the c tag rejects correctly signed search and snapshot tokens.
      if (arr == null || !arr.isArray() || arr.size() != 8 || !"c".equals(arr.get(0).asText())) {
        throw FileTreeException.invalidCursor("malformed cursor");
      }
      // emptyToNull undoes the encoder's nullToEmpty; a non-numeric rank makes parseInt throw,
      // which the generic catch reports as malformed.
      ChildrenCursor c =
          new ChildrenCursor(
              arr.get(1).asText(),
              arr.get(2).asText(),
              arr.get(3).asText(),
              emptyToNull(arr.get(4).asText()),
              arr.get(5).asText(),
              Integer.parseInt(arr.get(6).asText()),
              arr.get(7).asText());
      // Ties the cursor to the request context it was issued for; excludeTop is compared with null
      // and empty treated alike.
      if (!c.source().equals(expectSource)
          || !c.parent().equals(expectParent)
          || !c.kind().equals(expectKind)
          || !nullToEmpty(c.excludeTop()).equals(nullToEmpty(expectExcludeTop))) {
        throw FileTreeException.invalidCursor("cursor context mismatch");
      }
      return c;
    } catch (FileTreeException ft) {
      // Rethrown before the generic catch so specific details such as context mismatch are not
      // replaced by malformed cursor.
      throw ft;
    } catch (Exception e) {
      throw FileTreeException.invalidCursor("malformed cursor");
    }
  }

  public String encodeSearch(SearchCursor c) {
    try {
      String json = MAPPER.writeValueAsString(new String[] {"s", c.snapshot(), String.valueOf(c.offset())});
      return encodeSigned(json);
    } catch (Exception e) {
      throw new IllegalStateException("cursor encode failed", e);
    }
  }

  public SearchCursor decodeSearch(String token, String expectSnapshot) {
    JsonNode arr = decodeSigned(token);
    try {
      if (arr == null || !arr.isArray() || arr.size() != 3 || !"s".equals(arr.get(0).asText())) {
        throw FileTreeException.invalidCursor("malformed search cursor");
      }
      SearchCursor c = new SearchCursor(arr.get(1).asText(), Integer.parseInt(arr.get(2).asText()));
      // An offset is only meaningful for the search snapshot it was cut from, so any other
      // snapshot is rejected.
      if (!c.snapshot().equals(expectSnapshot)) {
        throw FileTreeException.invalidCursor("search cursor snapshot mismatch");
      }
      return c;
    } catch (FileTreeException ft) {
      throw ft;
    } catch (Exception e) {
      throw FileTreeException.invalidCursor("malformed search cursor");
    }
  }

  /** Signed opaque token wrapping an arbitrary snapshot id. */
  public String sign(String payload) {
    try {
      return encodeSigned(MAPPER.writeValueAsString(new String[] {"r", payload}));
    } catch (Exception e) {
      throw new IllegalStateException("sign failed", e);
    }
  }

  public String verify(String token) {
    JsonNode arr = decodeSigned(token);
    try {
      if (arr == null || !arr.isArray() || arr.size() != 2 || !"r".equals(arr.get(0).asText())) {
        throw FileTreeException.invalidCursor("malformed snapshot");
      }
      // Returns the wrapped payload unchanged; whether it still matches current state is left to
      // the caller.
      return arr.get(1).asText();
    } catch (FileTreeException ft) {
      throw ft;
    } catch (Exception e) {
      throw FileTreeException.invalidCursor("malformed snapshot");
    }
  }

  private String encodeSigned(String json) {
    String body = Base64.getUrlEncoder().withoutPadding().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    return body + "." + hmac(body);
  }

  private JsonNode decodeSigned(String token) {
    if (token == null || token.isBlank()) {
      throw FileTreeException.invalidCursor("empty cursor");
    }
    // Base64url output contains no dot, so the last dot separates body from signature; dot <= 0
    // rejects both a missing dot and an empty body.
    int dot = token.lastIndexOf('.');
    if (dot <= 0) {
      throw FileTreeException.invalidCursor("unsigned cursor");
    }
    String body = token.substring(0, dot);
    String sig = token.substring(dot + 1);
    // Signature is checked before parsing, so altered or unsigned JSON never reaches Jackson.
    if (!constantTimeEquals(hmac(body), sig)) {
      throw FileTreeException.invalidCursor("cursor signature mismatch");
    }
    try {
      return MAPPER.readTree(Base64.getUrlDecoder().decode(body));
    } catch (Exception e) {
      throw FileTreeException.invalidCursor("cursor payload undecodable");
    }
  }

  private String hmac(String body) {
    try {
      // A new Mac per call, because Mac instances are stateful and not thread-safe while this
      // singleton component serves concurrent requests.
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(key, "HmacSHA256"));
      byte[] digest = mac.doFinal(body.getBytes(StandardCharsets.UTF_8));
      StringBuilder sb = new StringBuilder(SIG_LEN);
      // Two lowercase hex digits per byte, so SIG_LEN / 2 = 10 bytes produce the 20-character
      // signature.
      for (int i = 0; i < SIG_LEN / 2; i++) {
        sb.append(Character.forDigit((digest[i] >> 4) & 0xF, 16));
        sb.append(Character.forDigit(digest[i] & 0xF, 16));
      }
      return sb.toString();
    } catch (Exception e) {
      throw new IllegalStateException("hmac failed", e);
    }
  }

  private static boolean constantTimeEquals(String a, String b) {
    // Unequal lengths return early; otherwise every character difference is ORed in, so timing
    // does not depend on where the first mismatch lies.
    if (a.length() != b.length()) {
      return false;
    }
    int r = 0;
    for (int i = 0; i < a.length(); i++) {
      r |= a.charAt(i) ^ b.charAt(i);
    }
    return r == 0;
  }

  private static String nullToEmpty(String s) {
    return s == null ? "" : s;
  }

  private static String emptyToNull(String s) {
    return s == null || s.isEmpty() ? null : s;
  }
}

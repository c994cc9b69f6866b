package com.mivelor.server.config;

import jakarta.servlet.http.HttpServletRequest;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Set;

import org.springframework.http.HttpStatus;
import org.springframework.web.server.ResponseStatusException;

/**
 * Guard for desktop-only native command endpoints. A request passes only when
 * it comes from a loopback address without an {@code Origin} header and carries
 * both the native token ({@code X-MaxQuery-Native-Token}) and the session token
 * ({@code X-Session-Token}), each constant-time-equal to the expected value.
 */
public final class NativeRequestGuard {

    private NativeRequestGuard() {}

    /**
     * Both IPv6 loopback spellings are listed because getRemoteAddr may return either the short or
     * the expanded form.
     */
    private static final Set<String> LOOPBACK = Set.of("127.0.0.1", "::1", "0:0:0:0:0:0:0:1");

    /**
     * Header carrying the native token.
     */
    private static final String NATIVE_TOKEN_HEADER = "X-MaxQuery-Native-Token";

    /**
     * Throws 403 unless the request is a loopback, Origin-less call presenting
     * matching native and session tokens. Never logs either token value.
     */
    public static void requireNative(HttpServletRequest request,
                                     String sessionToken,
                                     String nativeToken) {
        // Unlike the session filter, the token is read only from the header here; the st query
        // parameter is not accepted.
        String provided = request.getHeader(SessionTokenFilterConfiguration.HEADER_NAME);
        String providedNative = request.getHeader(NATIVE_TOKEN_HEADER);
        boolean direct = LOOPBACK.contains(request.getRemoteAddr());
        // A blank expected token rejects every request, so an empty configuration can never match
        // an empty header. Any Origin header rejects the request, which shuts out
        // browser-originated calls. The null checks come first, so isEqual only ever sees non-null
        // bytes, and a length mismatch compares as unequal.
        if (!direct
                || request.getHeader("Origin") != null
                || sessionToken == null || sessionToken.isBlank()
                || provided == null
                || nativeToken == null || nativeToken.isBlank()
                || providedNative == null
                || !MessageDigest.isEqual(
                        nativeToken.getBytes(StandardCharsets.UTF_8),
                        providedNative.getBytes(StandardCharsets.UTF_8))
                || !MessageDigest.isEqual(
                        sessionToken.getBytes(StandardCharsets.UTF_8),
                        provided.getBytes(StandardCharsets.UTF_8))) {
            throw new ResponseStatusException(HttpStatus.FORBIDDEN);
        }
    }
}

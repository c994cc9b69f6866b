/*
 * Pairs a stable error code with an HTTP status and a message. The static factories fix each code
 * to a status: INVALID_CURSOR, INVALID_REQUEST and UNKNOWN_SOURCE to 400, PATH_NOT_ALLOWED to 403,
 * NODE_NOT_FOUND to 404, SNAPSHOT_STALE to 409, and SEARCH_BUDGET_EXCEEDED to 429. The
 * controller's handler copies the code and message into the response body and uses the status for
 * the response.
 */
package com.mivelor.server.filetree;

import org.springframework.http.HttpStatus;

/** Typed error carrying the stable {@code error.code} of the File Tree API. */
public class FileTreeException extends RuntimeException {
  private final String code;
  private final HttpStatus status;

  /**
   * Unchecked, so it can be thrown from lambdas and stream loops and set as a DeferredResult error
   * without declarations.
   */
  public FileTreeException(String code, HttpStatus status, String message) {
    super(message);
    this.code = code;
    this.status = status;
  }

  public String getCode() {
    return code;
  }

  public HttpStatus getStatus() {
    return status;
  }

  public static FileTreeException invalidCursor(String detail) {
    return new FileTreeException("INVALID_CURSOR", HttpStatus.BAD_REQUEST, detail);
  }

  public static FileTreeException invalidRequest(String detail) {
    return new FileTreeException("INVALID_REQUEST", HttpStatus.BAD_REQUEST, detail);
  }

  public static FileTreeException unknownSource(String source) {
    return new FileTreeException("UNKNOWN_SOURCE", HttpStatus.BAD_REQUEST, "unknown tree source: " + source);
  }

  public static FileTreeException pathNotAllowed(String path) {
    return new FileTreeException("PATH_NOT_ALLOWED", HttpStatus.FORBIDDEN, "path not allowed: " + path);
  }

  public static FileTreeException nodeNotFound(String path) {
    return new FileTreeException("NODE_NOT_FOUND", HttpStatus.NOT_FOUND, "node not found: " + path);
  }

  public static FileTreeException snapshotStale(String detail) {
    return new FileTreeException("SNAPSHOT_STALE", HttpStatus.CONFLICT, detail);
  }

  /**
   * Raised by the controller when a search exceeds its deferred-result timeout.
   */
  public static FileTreeException budgetExceeded(String detail) {
    return new FileTreeException("SEARCH_BUDGET_EXCEEDED", HttpStatus.TOO_MANY_REQUESTS, detail);
  }
}

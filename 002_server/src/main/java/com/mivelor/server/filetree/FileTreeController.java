/*
 * Serves the read-only HTTP endpoints for file trees under /api/v1/file-trees/{source}. Each
 * handler first looks up the provider for the path's source in the registry. It then delegates to
 * the listing, search or stats service and wraps the result in ApiResponse.ok. Search answers
 * asynchronously through a DeferredResult fed by the search service's future, and resolve walks
 * the ancestor chain itself with repeated single-node lookups. A FileTreeException that is thrown
 * or set as a deferred error becomes, in handleTreeError, the exception's HTTP status and an error
 * body carrying its code and message.
 */
package com.mivelor.server.filetree;

import com.mivelor.server.dto.ApiResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionException;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.context.request.async.DeferredResult;

/** Read endpoints of the Server File Tree API. */
@RestController
@RequestMapping("/api/v1/file-trees")
public class FileTreeController {

  private final FileTreeProviderRegistry registry;
  private final FileTreeListingService listingService;
  private final FileTreeSearchService searchService;
  private final FileTreeStatsService statsService;

  public FileTreeController(
      FileTreeProviderRegistry registry,
      FileTreeListingService listingService,
      FileTreeSearchService searchService,
      FileTreeStatsService statsService) {
    this.registry = registry;
    this.listingService = listingService;
    this.searchService = searchService;
    this.statsService = statsService;
  }

  @GetMapping("/{source}/capabilities")
  public ApiResponse<Map<String, Object>> capabilities(@PathVariable String source) {
    FileTreeProvider p = registry.get(source);
    return ApiResponse.ok(Map.of(
        "source", p.source(),
        "rootLabel", p.rootLabel(),
        "capabilities", p.capabilities()));
  }

  @GetMapping("/{source}/children")
  public ApiResponse<ChildrenResponse> children(
      @PathVariable String source,
      @RequestParam(defaultValue = "") String parent,
      @RequestParam(defaultValue = "all") String kind,
      @RequestParam(required = false) Integer limit,
      @RequestParam(required = false) String cursor,
      @RequestParam(required = false) String anchorPath,
      @RequestParam(required = false) String excludeTop) {
    FileTreeProvider p = registry.get(source);
    // Parameters pass through unchanged; the listing service normalizes parent and kind, validates
    // limit, and checks a cursor against this same source, parent, kind and excludeTop.
    return ApiResponse.ok(listingService.children(p, parent, kind, limit, cursor, anchorPath, excludeTop));
  }

  /**
   * Scoped search. Runs asynchronously via a {@link DeferredResult}; if no result arrives within
   * 15 seconds the request fails with a search-budget error.
   */
  @GetMapping("/{source}/search")
  public DeferredResult<ApiResponse<SearchResponse>> search(
      @PathVariable String source,
      @RequestParam(defaultValue = "") String q,
      @RequestParam(defaultValue = "all") String scope,
      @RequestParam(required = false) Integer limit,
      @RequestParam(required = false) String cursor,
      @RequestParam(required = false) String snapshot,
      @RequestParam(required = false) String basePath) {
    // 15000 ms is the search budget; the timeout callback runs only if whenComplete has not set a
    // result by then.
    DeferredResult<ApiResponse<SearchResponse>> deferred = new DeferredResult<>(15000L);
    deferred.onTimeout(
        () -> deferred.setErrorResult(FileTreeException.budgetExceeded("search timed out")));
    // Called outside the try, so an exception from the lookup propagates straight to the exception
    // handler instead of going through the deferred result.
    FileTreeProvider p = registry.get(source);
    try {
      searchService.searchAsync(p, q, scope, basePath, limit, cursor, snapshot).whenComplete(
          (resp, err) -> {
            if (err == null) {
              deferred.setResult(ApiResponse.ok(resp));
            } else {
              // A failure from a dependent stage arrives wrapped in CompletionException;
              // unwrapping it lets a FileTreeException keep its own code and status.
              Throwable cause = err instanceof CompletionException
                  && err.getCause() != null ? err.getCause() : err;
              deferred.setErrorResult(cause);
            }
          });
    } catch (FileTreeException e) {
      // Catches a FileTreeException that searchAsync throws before returning a future and answers
      // it through the same deferred result.
      deferred.setErrorResult(e);
    }
    return deferred;
  }

  /** Resolve one node plus its ancestor chain (fresh stat). */
  @GetMapping("/{source}/resolve")
  public ApiResponse<ResolveResponse> resolve(
      @PathVariable String source, @RequestParam String path) {
    FileTreeProvider p = registry.get(source);
    String rel = FileTreePaths.normalizeRel(path);
    TreeNodeDto node = listingService.resolveNode(p, rel);
    if (node == null) {
      throw FileTreeException.nodeNotFound(rel);
    }
    List<TreeNodeDto> ancestors = new ArrayList<>();
    String parent = FileTreePaths.parentOf(rel);
    // Collect ancestor paths root-first.
    List<String> chain = new ArrayList<>();
    // Inserting at index 0 reverses the upward walk: if parentOf drops the last slash segment, rel
    // a/b/c yields chain [a, a/b]. The loop stops at the empty path, so the root is never added.
    while (!parent.isEmpty()) {
      chain.add(0, parent);
      parent = FileTreePaths.parentOf(parent);
    }
    for (String a : chain) {
      TreeNodeDto dto = listingService.resolveNode(p, a);
      // Ancestors that vanish or fail the provider's include predicate are skipped, so the list
      // can be shorter than the path depth.
      if (dto != null) {
        ancestors.add(dto);
      }
    }
    return ApiResponse.ok(new ResolveResponse(node, ancestors));
  }

  /** Server-side subtree statistics. */
  @GetMapping("/{source}/stats")
  public ApiResponse<StatsResponse> stats(
      @PathVariable String source,
      @RequestParam(defaultValue = "") String path,
      @RequestParam(required = false) String excludeTop,
      @RequestParam(defaultValue = "false") boolean fresh) {
    FileTreeProvider p = registry.get(source);
    return ApiResponse.ok(statsService.stats(p, path, excludeTop, fresh));
  }

  @ExceptionHandler(FileTreeException.class)
  public ResponseEntity<ApiResponse<Map<String, String>>> handleTreeError(FileTreeException e) {
    // String.valueOf turns a null message into the text null, because Map.of rejects null values
    // and would throw inside the handler.
    return ResponseEntity.status(e.getStatus())
        .body(ApiResponse.errorWithDetail(e.getCode(), Map.of("detail", String.valueOf(e.getMessage()))));
  }
}

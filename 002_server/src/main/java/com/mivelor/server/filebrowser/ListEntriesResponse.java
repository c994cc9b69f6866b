/*
 * Wraps one page of entries with a hasMore flag and the cursor for fetching the next page.
 */
package com.mivelor.server.filebrowser;

import java.util.List;

/** 一页目录条目，带 keyset 游标（最后一条的 entryType + name）。 */
public class ListEntriesResponse {

    private List<FileBrowserEntry> entries;
    private boolean hasMore;
    private CursorInfo nextCursor;

    public ListEntriesResponse() {
    }

    /**
     * Keeps the given list reference as it is; no copy is made.
     */
    public ListEntriesResponse(List<FileBrowserEntry> entries, boolean hasMore, CursorInfo nextCursor) {
        this.entries = entries;
        this.hasMore = hasMore;
        this.nextCursor = nextCursor;
    }

    public List<FileBrowserEntry> getEntries() { return entries; }
    public void setEntries(List<FileBrowserEntry> entries) { this.entries = entries; }
    public boolean isHasMore() { return hasMore; }
    public void setHasMore(boolean hasMore) { this.hasMore = hasMore; }
    public CursorInfo getNextCursor() { return nextCursor; }
    public void setNextCursor(CursorInfo nextCursor) { this.nextCursor = nextCursor; }

    /**
     * An immutable pair that a caller sends back to resume listing after that entry; nothing in
     * this class builds it.
     */
    public record CursorInfo(String entryType, String name) {
    }
}

/*
 * Holds one page of album search results together with the tag manager that produced it, so the
 * caller can request the next page from the same manager by passing getNextUrl to its
 * createAlbumList. A null next URL marks the last page.
 */
package mp3tag.tagManager;

import java.util.List;

import mp3tag.items.Album;

public class AlbumListObject {

    private final List<Album>  albumList;
    private final int          totalResults;
    private final int          currentOffset;
    /**
     * Not final, because the caller may replace the continuation URL after the page is built.
     */
    private       String       nextUrl;
    private final AbstractTagManager usedTagManager;


    public AlbumListObject(final List<Album> albumList, final int totalResults, final int offset,
                           final String nextUrl, final AbstractTagManager usedTagManager) {
        this.albumList = albumList;
        this.totalResults = totalResults;
        this.currentOffset = offset;
        this.nextUrl = nextUrl;
        this.usedTagManager = usedTagManager;
    }

    public List<Album> getAlbumList() {
        return albumList;
    }

    public int getTotalResults() {
        return totalResults;
    }

    public String getNextUrl() {
        return nextUrl;
    }

    public void setNextUrl(final String nextUrl) {
        this.nextUrl = nextUrl;
    }

    public AbstractTagManager getUsedTagManager() {
        return usedTagManager;
    }
}

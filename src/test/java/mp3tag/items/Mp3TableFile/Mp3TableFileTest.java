package mp3tag.items.Mp3TableFile;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mpatric.mp3agic.ID3Wrapper;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.Mp3File;

import java.nio.file.Path;

import mp3tag.FxTestSupport;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The tags of an ID3v2.4 file are read as ID3v2.3 tags, which the program writes.
 */
class Mp3TableFileTest {

    @TempDir
    Path dir;

    @Test
    void id3v24TagsAreCopiedToId3v23() throws Exception {
        final Mp3File mp3 = new Mp3File(FxTestSupport.mp3Folder(dir, "in.mp3").resolve("in.mp3").toString());
        final ID3v24Tag tag = new ID3v24Tag();
        tag.setArtist(" Artist ");
        tag.setTitle("Title ");
        tag.setTrack("3/12");
        tag.setAlbum("Album");
        tag.setAlbumArtist("Album Artist");
        tag.setGenre(17);
        tag.setAlbumImage(new byte[] {1, 2, 3}, "png");
        mp3.setId3v2Tag(tag);
        mp3.save(dir.resolve("v24.mp3").toString());

        final ID3Wrapper wrapper = new Mp3TableFile(dir.resolve("v24.mp3").toFile()).getId3Wrapper();
        assertEquals("3.0", wrapper.getId3v2Tag().getVersion());
        // trimmed, the track without the number of tracks, the image type as a MIME type
        assertEquals("Artist", wrapper.getArtist());
        assertEquals("Title", wrapper.getTitle());
        assertEquals("3", wrapper.getTrack());
        assertEquals("Album", wrapper.getAlbum());
        assertEquals("Album Artist", wrapper.getAlbumArtist());
        assertEquals(17, wrapper.getGenre());
        assertEquals("image/png", wrapper.getAlbumImageMimeType());
        assertArrayEquals(new byte[] {1, 2, 3}, wrapper.getAlbumImage());
    }
}

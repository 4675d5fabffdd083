/*
 * Writes mp3 files with chosen tags or none and checks what Mp3TableFile derives from them. The
 * search-field test joins artist and song with a bar: they come from the tags when a file has
 * them, otherwise from the file name, with a leading number, bracketed or parenthesized extras and
 * feat or ft markers dropped. The second test saves an ID3v2.4 tag and checks the wrapper the
 * table file builds from it.
 */
package mp3tag.items.Mp3TableFile;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mpatric.mp3agic.ID3Wrapper;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.Mp3File;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import mp3tag.FxTestSupport;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The search fields of a file from its tags or its file name, and the ID3v2.4 to v2.3 copy.
 */
class Mp3TableFileTest {

    @TempDir
    Path dir;

    @Test
    void searchFieldsComeFromTheTagsOrTheFileName() throws Exception {
        FxTestSupport.mp3Folder(dir, "tags.mp3", "07 Band - Title [HQ].mp3", "Band feat. Guest - Title.mp3", "plain.mp3");
        Mp3File mp3 = new Mp3File(dir.resolve("tags.mp3").toFile());
        mp3.getId3v2Tag().setArtist("Artist ft. Guest");
        mp3.getId3v2Tag().setTitle("Song (Official Video)");
        // tagged.mp3 is the file checked; tags.mp3 keeps its generated tags.
        mp3.save(dir.resolve("tagged.mp3").toString());
        // Each of these is saved without its ID3v2 tag under a temporary name and moved back over
        // the original, since mp3agic cannot save over the file it read, leaving only the name to
        // parse.
        for (String name : new String[]{"07 Band - Title [HQ].mp3", "Band feat. Guest - Title.mp3", "plain.mp3"}) {
            mp3 = new Mp3File(dir.resolve(name).toFile());
            mp3.removeId3v2Tag();
            mp3.save(dir.resolve(name + ".x").toString());
            Files.move(dir.resolve(name + ".x"), dir.resolve(name), StandardCopyOption.REPLACE_EXISTING);
        }

        // Worked: "Artist ft. Guest" loses "ft." and becomes "Artist Guest", and "Song (Official
        // Video)" loses the parenthesis and becomes "Song".
        assertEquals("Artist Guest|Song", fields("tagged.mp3"));
        assertEquals("Band|Title", fields("07 Band - Title [HQ].mp3"));
        assertEquals("Band Guest|Title", fields("Band feat. Guest - Title.mp3"));
        // A name with no " - " gives the whole base name as artist and an empty song.
        assertEquals("plain|", fields("plain.mp3"));
    }

    /**
     * Joins both fields with a bar so each case is one string comparison; a null field would
     * appear as "null".
     */
    private String fields(String name) throws Exception {
        final Mp3TableFileSearchFieldValues values = new Mp3TableFile(dir.resolve(name).toFile()).getSearchFields();
        return values.getArtist() + "|" + values.getSong();
    }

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
        // Reading the file converted the v2.4 tag, so the wrapper's tag reports version 3.0.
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

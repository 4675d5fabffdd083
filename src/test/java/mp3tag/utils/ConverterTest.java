package mp3tag.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mpatric.mp3agic.ID3Wrapper;
import com.mpatric.mp3agic.ID3v1Tag;
import com.mpatric.mp3agic.ID3v23Tag;

import java.util.Map;

import mp3tag.utils.exception.VelocityFilenameException;

import org.junit.jupiter.api.Test;

/**
 * The save format: file names rendered from the tags, and tags read out of file names.
 */
class ConverterTest {

    @Test
    void rendersTheSaveFormat() throws Exception {
        final ID3Wrapper tags = new ID3Wrapper(new ID3v1Tag(), new ID3v23Tag());
        tags.setArtist("Artist");
        tags.setTitle("Song");
        tags.setTrack("3/12");
        tags.getId3v2Tag().setPublisher("Label");

        assertEquals("3 Artist - Song", Converter.id3WrapperToFilenameConverter(tags, "$trackNr $artist - $song"));
        assertEquals("Song (Label)", Converter.id3WrapperToFilenameConverter(tags, "$song ($publisher)"));
        assertEquals("SONG", Converter.id3WrapperToFilenameConverter(tags, "$song.toUpperCase()"));
        // a missing value is left empty; no value at all gives the format back (the old name is kept)
        assertEquals("Artist -", Converter.id3WrapperToFilenameConverter(tags, "$artist - $album"));
        assertEquals("$album - $year", Converter.id3WrapperToFilenameConverter(tags, "$album - $year"));
        assertThrows(VelocityFilenameException.class, () -> Converter.id3WrapperToFilenameConverter(tags, "#if("));
    }

    @Test
    void readsTagsOutOfTheFileName() {
        assertEquals(Map.of("getTrack", "03", "getArtist", "Artist", "getTitle", "Song - Live"),
                Converter.filenameToID3WrapperConverter("03 - Artist - Song - Live", "$trackNr - $artist - $song", false));
        assertEquals(Map.of("getArtist", "Artist", "getPartOfSet", "2"),
                Converter.filenameToID3WrapperConverter("Artist (2)", "${artist} ($discNr)", false));
        // while typing, the format needs to match only the beginning
        assertEquals(Map.of("getArtist", "Artist"), Converter.filenameToID3WrapperConverter("Artist - Song", "$artist - ", true));
        assertTrue(Converter.filenameToID3WrapperConverter("Artist - Song", "$artist - ", false).isEmpty());
        assertTrue(Converter.filenameToID3WrapperConverter("Artist Song", "$artist - $song", false).isEmpty());
    }
}

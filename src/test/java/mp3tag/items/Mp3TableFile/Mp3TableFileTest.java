package mp3tag.items.Mp3TableFile;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mpatric.mp3agic.Mp3File;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import mp3tag.FxTestSupport;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The artist and song a file is searched with, from its tags or else from its file name.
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
        mp3.save(dir.resolve("tagged.mp3").toString());
        for (String name : new String[]{"07 Band - Title [HQ].mp3", "Band feat. Guest - Title.mp3", "plain.mp3"}) {
            mp3 = new Mp3File(dir.resolve(name).toFile());
            mp3.removeId3v2Tag();
            mp3.save(dir.resolve(name + ".x").toString());
            Files.move(dir.resolve(name + ".x"), dir.resolve(name), StandardCopyOption.REPLACE_EXISTING);
        }

        assertEquals("Artist Guest|Song", fields("tagged.mp3"));
        assertEquals("Band|Title", fields("07 Band - Title [HQ].mp3"));
        assertEquals("Band Guest|Title", fields("Band feat. Guest - Title.mp3"));
        assertEquals("plain|", fields("plain.mp3"));
    }

    private String fields(String name) throws Exception {
        final Mp3TableFileSearchFieldValues values = new Mp3TableFile(dir.resolve(name).toFile()).getSearchFields();
        return values.getArtist() + "|" + values.getSong();
    }
}

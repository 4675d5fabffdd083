/*
 * Starts the program on a temporary folder with two MP3 files and one text file, in German, with 2
 * as the last argument (the number of MP3 files). It then checks the loaded bundle's language, the
 * save button's label, the first row's artist and the start counter in the properties.
 */
package mp3tag;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import javafx.scene.control.Button;
import javafx.scene.control.TableView;

import mp3tag.items.Mp3TableFile.Mp3TableFile;
import mp3tag.property.PropertyFileHandler;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The program starts in the language of the settings and lists the MP3 files of the default folder.
 */
class MainTest {

    @TempDir
    Path dir;

    @Test
    void startShowsTheDefaultFolderInTheLanguageOfTheSettings() throws Exception {
        final TableView<Mp3TableFile> table = FxTestSupport.startProgram(
                FxTestSupport.mp3Folder(dir, "b.mp3", "a.mp3", "notes.txt"), "de", 2);

        assertEquals("de", Controller.resourceBundle.getLocale().getLanguage());
        // The label is compared with the bundle's own entry, not a literal, so the test holds
        // whatever the German wording is.
        assertEquals(Controller.resourceBundle.getString("mainWindow.save"),
                FxTestSupport.onFx(() -> OpenWindows.lookup("#saveMp3TagsBtn", Button.class).getText()));
        assertEquals("Test Artist", FxTestSupport.onFx(() -> table.getItems().get(0).getTrackArtist()));
        assertEquals("1", PropertyFileHandler.getInstance().getProperty("startCounter"));
    }
}

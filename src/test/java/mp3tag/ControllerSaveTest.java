/*
 * Edits tags in the main window's fields and saves them in steps that build on each other's file
 * names. One file is saved with Ctrl+S, renamed by the save-format template and read back with
 * mp3agic. A template that cannot be used brings an error. A multi-selection shows a placeholder
 * for differing values and is saved with Ctrl+Alt+S. Save all must also work with nothing
 * selected, and the save-format help must list the template variables.
 */
package mp3tag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.Mp3File;

import java.nio.file.Files;
import java.nio.file.Path;

import javafx.event.Event;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import mp3tag.items.Genre;
import mp3tag.items.Mp3TableFile.Mp3TableFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Tags of one or several files are edited and saved, the files renamed by the save format.
 */
class ControllerSaveTest {

    @TempDir
    Path dir;

    @Test
    @SuppressWarnings("unchecked")
    void editsAndSavesOneAndSeveralFiles() throws Exception {
        FxTestSupport.mp3Folder(dir, "one.mp3", "two.mp3");
        // two.mp3 gets its own artist and title so that, with both rows selected, these fields
        // differ and show the placeholder.
        OpenWindows.retag(dir.resolve("two.mp3"), "Other", "Two");
        final TableView<Mp3TableFile> table = FxTestSupport.startProgram(dir, "en", 2);
        final Scene scene = FxTestSupport.onFx(() -> Main.getStage().getScene());
        final ComboBox<String> saveFormat = FxTestSupport.onFx(() -> (ComboBox<String>) scene.lookup("#saveFormat"));

        // one file, saved with Ctrl+S
        select(table, 0);
        FxTestSupport.waitFor(() -> "Test Artist".equals(field(scene, "artistFin").getText()));
        OpenWindows.act(() -> {
            field(scene, "artistFin").setText("New");
            field(scene, "songFin").setText("Title");
            field(scene, "trackFin").setText("7");
            field(scene, "albumFin").setText("Alb");
            field(scene, "yearFin").setText("2001");
            field(scene, "albumArtistFin").setText("AA");
            ((ComboBox<Genre>) scene.lookup("#genre")).setValue(Genre.getGenreByName("Rock"));
            saveFormat.setValue("$trackNr $artist - $song");
            // The KeyEvent flags are shift, control, alt and meta, so this is Ctrl+S fired at the
            // stage.
            Event.fireEvent(Main.getStage(), new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.S, false, true, false, false));
        });
        // "$trackNr $artist - $song" with track 7, artist New and title Title gives "7 New -
        // Title"; one.mp3 must be gone, so the file was renamed and not copied.
        final Path saved = dir.resolve("7 New - Title.mp3");
        FxTestSupport.waitFor(() -> Files.exists(saved) && !Files.exists(dir.resolve("one.mp3")));
        final ID3v2 tags = new Mp3File(saved.toFile()).getId3v2Tag();
        // Joining the seven tags checks them all in one assertion and shows every value if it
        // fails.
        assertEquals("New|Title|7|Alb|2001|AA|Rock", String.join("|", tags.getArtist(), tags.getTitle(), tags.getTrack(),
                tags.getAlbum(), tags.getYear(), tags.getAlbumArtist(), tags.getGenreDescription()));

        // an unusable format is reported, the file keeps its name and stays unsaved
        OpenWindows.act(() -> {
            field(scene, "artistFin").setText("X");
            // "#if(" cannot be used as a template, so the save fails with the format error, the
            // file keeps its name and the row keeps its changed mark.
            saveFormat.setValue("#if(");
            ((Button) scene.lookup("#saveMp3TagsBtn")).fire();
        });
        assertTrue(OpenWindows.answer(ButtonData.OK_DONE)
                .contains(Controller.resourceBundle.getString("error.savingFile.format.message")));
        assertTrue(Files.exists(saved));
        assertTrue(FxTestSupport.onFx(() -> table.getItems().get(0).isChanged()));

        // several files show the common values, differing ones as the placeholder
        OpenWindows.act(() -> table.getSelectionModel().selectAll());
        // Artist (X against Other) and year (2001 against the second file's year) both differ, so
        // both show the placeholder.
        FxTestSupport.waitFor(() -> Controller.PLACEHOLDER_FOR_DIFFERENT_TAGS.equals(field(scene, "artistFin").getText()));
        assertEquals(Controller.PLACEHOLDER_FOR_DIFFERENT_TAGS, FxTestSupport.onFx(() -> field(scene, "yearFin").getText()));
        OpenWindows.act(() -> {
            // Only the album is edited; fields left at the placeholder keep each file's own value,
            // as the year check below shows.
            field(scene, "albumFin").setText("Common");
            saveFormat.setValue("$artist - $song");
        });
        // the change goes to all files when the selection changes; Ctrl+Alt+S saves them all
        select(table, 1);
        OpenWindows.act(() -> Event.fireEvent(Main.getStage(),
                new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.S, false, true, true, false)));
        // With "$artist - $song", the first file (artist X, which was never saved, and title
        // Title) becomes "X - Title" and the second becomes "Other - Two"; the old names must be
        // gone.
        FxTestSupport.waitFor(() -> Files.exists(dir.resolve("X - Title.mp3")) && Files.exists(dir.resolve("Other - Two.mp3"))
                && !Files.exists(saved) && !Files.exists(dir.resolve("two.mp3")));
        for (String name : new String[]{"X - Title.mp3", "Other - Two.mp3"}) {
            final ID3v2 common = new Mp3File(dir.resolve(name).toFile()).getId3v2Tag();
            assertEquals("Common", common.getAlbum());
            // The multi-file save leaves both files without an album image.
            assertEquals(null, common.getAlbumImage());
        }
        assertEquals("2001", new Mp3File(dir.resolve("X - Title.mp3").toFile()).getId3v2Tag().getYear());

        // Save all saves a changed file also when no file is selected
        final Mp3TableFile changed = FxTestSupport.onFx(() -> table.getSelectionModel().getSelectedItem());
        OpenWindows.act(() -> field(scene, "albumFin").setText("Again"));
        OpenWindows.act(() -> table.getSelectionModel().clearSelection());
        OpenWindows.act(() -> Event.fireEvent(Main.getStage(),
                new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.S, false, true, true, false)));
        FxTestSupport.waitFor(() -> !changed.isChanged());
        assertEquals("Again", new Mp3File(changed.getFile()).getId3v2Tag().getAlbum());

        // the save-format help lists the template variables
        OpenWindows.act(() -> Main.getInstance().getController().openSaveFormatHelp());
        // CANCEL_CLOSE closes the help dialog, and its text is returned for the check.
        final String help = OpenWindows.answer(ButtonData.CANCEL_CLOSE);
        assertTrue(help.contains("trackNr") && help.contains("albumArtist"), help);
    }

    private static void select(TableView<Mp3TableFile> table, int index) throws Exception {
        // clearAndSelect replaces the whole selection with one row, which pushes any pending edits
        // as a selection change.
        OpenWindows.act(() -> table.getSelectionModel().clearAndSelect(index));
    }

    private static TextField field(Scene scene, String id) {
        // The ids passed in are the form's field ids without #; the cast expects a TextField.
        return (TextField) scene.lookup("#" + id);
    }
}

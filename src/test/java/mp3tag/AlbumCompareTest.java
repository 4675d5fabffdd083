/*
 * Drives the main window through the album search for several selected files at once. Each test
 * writes tagged MP3s into a temporary music folder, starts the program with every row selected and
 * waits until the song field shows the album that all files share, which the search then uses.
 * compareWindow presses search, passes the album list and returns the compare dialog, whose second
 * table lists the files in the order they were matched to the album's tracks. The batch test
 * instead presses the batch button and checks the tags and the not-found message for each file.
 */
package mp3tag;

import static mp3tag.FxTestSupport.onFx;
import static mp3tag.FxTestSupport.waitFor;
import static mp3tag.OpenWindows.act;
import static mp3tag.OpenWindows.await;
import static mp3tag.OpenWindows.close;
import static mp3tag.OpenWindows.lookup;
import static mp3tag.OpenWindows.nodes;
import static mp3tag.OpenWindows.press;
import static mp3tag.OpenWindows.showing;
import static mp3tag.OpenWindows.tagged;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Window;

import mp3tag.items.Mp3TableFile.EmptyMp3TableFile;
import mp3tag.items.Mp3TableFile.IMp3TableFile;
import mp3tag.items.Mp3TableFile.Mp3TableFile;
import mp3tag.property.PropertyFileHandler;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Tags for several files at once, through the album compare dialog and the batch search, against the backend stand-in.
 */
class AlbumCompareTest {

    /**
     * JUnit gives each test a new folder, so a start reads only the files that test wrote.
     */
    @TempDir
    Path dir;

    private static String text(String key) {
        return Controller.resourceBundle.getString(key);
    }

    /**
     * Reaching expectedSearch in the #song field shows that the whole selection has reached the
     * form. The copy keeps the table's order, which the assertions index by position.
     */
    private List<Mp3TableFile> startWithAllSelected(String expectedSearch, int files) throws Exception {
        final TableView<Mp3TableFile> table = FxTestSupport.startProgram(dir.resolve("music"), "en", files);
        act(() -> table.getSelectionModel().selectAll());
        waitFor(() -> expectedSearch.equals(lookup("#song", TextField.class).getText()));
        return List.copyOf(table.getItems());
    }

    // searches the tags of the selected files and takes the first album
    private static Window compareWindow() throws Exception {
        // The album list has to be closed before the compare window opens, so the two awaits
        // follow the order in which the program shows the dialogs.
        press(Main.getStage(), "#searchBtn");
        close(await(showing(text("album.nextStep"))), "#albumChooseBtn");
        return await(showing(text("albumCompareWindow.hint")));
    }

    private static List<IMp3TableFile> filesBesideTheSongs(Window compare) throws Exception {
        // Index 1 picks the second TableView in the dialog, the one that holds the files; rows
        // that got no file hold an EmptyMp3TableFile. The copy is made on the FX thread.
        return onFx(() -> List.copyOf(nodes(compare.getScene().getRoot(), TableView.class).get(1).getItems()));
    }

    @Test
    void albumCompareGivesEachFileTheTrackWithTheSimilarTitle() throws Exception {
        tagged(dir.resolve("music"), "a.mp3", "Glass Harbor", "paper boats", "Tidelines");
        tagged(dir.resolve("music"), "b.mp3", "Glass Harbor", "Nordlicht", "Tidelines");
        final List<Mp3TableFile> files = startWithAllSelected("Tidelines", 2);
        final Window compare = compareWindow();
        final List<IMp3TableFile> order = filesBesideTheSongs(compare);
        // The album's tracks begin with Nordlicht and Paper Boats. b's title matches track 1
        // exactly and a's "paper boats" differs from track 2 only in case, so the order is b, then
        // a, then an empty row for track 3.
        assertEquals(files.get(1), order.get(0));
        assertEquals(files.get(0), order.get(1));
        assertTrue(order.get(2) instanceof EmptyMp3TableFile);
        close(compare, text("albumCompareWindow.acceptButton"));

        // Tags change only after the dialog closes, so this waits. a takes track 2 and the title
        // spelled as on the album, b takes track 1 and the album's year, and both rows carry the
        // changed mark.
        waitFor(() -> "2".equals(files.get(0).getId3Wrapper().getTrack()));
        assertEquals("Paper Boats", files.get(0).getId3Wrapper().getTitle());
        assertEquals("1", files.get(1).getId3Wrapper().getTrack());
        assertEquals("Nordlicht", files.get(1).getId3Wrapper().getTitle());
        assertEquals("2019", files.get(1).getId3Wrapper().getYear());
        assertTrue(files.get(0).isChanged() && files.get(1).isChanged());
    }

    @Test
    void albumCompareMovesNoFileThatStandsBesideItsSong() throws Exception {
        // the album's songs: Nordlicht, Paper Boats, Low Tide Letters, Harbor Lights
        tagged(dir.resolve("music"), "a.mp3", "Glass Harbor", "Low Tide Letters", "Tidelines");
        tagged(dir.resolve("music"), "b.mp3", "Glass Harbor", "Harbor Lights", "Tidelines");
        tagged(dir.resolve("music"), "c.mp3", "Glass Harbor", "Paper Boats", "Tidelines");
        final List<Mp3TableFile> files = startWithAllSelected("Tidelines", 3);
        final Window compare = compareWindow();
        final List<IMp3TableFile> order = filesBesideTheSongs(compare);
        // Four tracks and three files: no file fits track 1, so row 0 is empty.
        assertTrue(order.get(0) instanceof EmptyMp3TableFile);
        // Rows 1 to 3 hold c, a and b for Paper Boats, Low Tide Letters and Harbor Lights, so
        // listing rows 2, 3 and 1 gives back the table order a, b, c.
        assertEquals(files, List.of(order.get(2), order.get(3), order.get(1)));
        close(compare, text("albumCompareWindow.acceptButton"));
    }

    @Test
    void batchSearchTagsEachFileAndNamesTheFilesNotFound() throws Exception {
        tagged(dir.resolve("music"), "a.mp3", "Glass Harbor", "Low Tide Letters", "Old");
        tagged(dir.resolve("music"), "c.mp3", "Nobody Known", "Nothing Here", "Old");
        final PropertyFileHandler properties = PropertyFileHandler.getInstance();
        // The setting is kept and restored in finally because it outlives this test; "false" keeps
        // the batch note from stopping the run.
        final String showNote = properties.getProperty("showBatchNoteWindow");
        properties.setProperty("showBatchNoteWindow", "false");
        try {
            final List<Mp3TableFile> files = startWithAllSelected("Old", 2);
            press(Main.getStage(), "#batchMp3Search");

            // Only c finds no album, so the expected text is the message followed by c, that
            // file's name without its extension.
            final Window notFound = await(showing(text("batch.error.noalbum.content") + "c"));
            close(notFound, "OK");
            // a takes the album, artist and track 3 from the match, while c keeps "Old".
            assertEquals("Tidelines", files.get(0).getId3Wrapper().getAlbum());
            assertEquals("Glass Harbor feat. Mira Voss", files.get(0).getId3Wrapper().getArtist());
            assertEquals("3", files.get(0).getId3Wrapper().getTrack());
            assertEquals("Old", files.get(1).getId3Wrapper().getAlbum());
        } finally {
            properties.setProperty("showBatchNoteWindow", showNote);
        }
    }
}

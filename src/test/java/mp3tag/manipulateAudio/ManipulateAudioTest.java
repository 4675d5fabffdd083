/*
 * Starts the program on one generated song and opens the cut window twice through the customize
 * button. The first pass closes it with cancel and checks the file size is unchanged; the second
 * sets the two sliders to 1 and 2 seconds, saves, and checks the file now lasts about one second,
 * keeps its artist tag and has shrunk. openCutWindow is the route into the window for both passes.
 */
package mp3tag.manipulateAudio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mpatric.mp3agic.Mp3File;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.Button;
import javafx.scene.control.Slider;
import javafx.scene.control.TableView;
import javafx.stage.Window;

import mp3tag.Controller;
import mp3tag.FxTestSupport;
import mp3tag.OpenWindows;
import mp3tag.items.Mp3TableFile.Mp3TableFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The customize button cuts the selected song to the chosen span; cancel leaves it.
 */
class ManipulateAudioTest {

    @TempDir
    Path dir;

    @Test
    void cutKeepsTheChosenSpanWithTheTagsAndCancelLeavesTheFile() throws Exception {
        final TableView<Mp3TableFile> table = FxTestSupport.startProgram(FxTestSupport.mp3Folder(dir, "song.mp3"), "en", 1);
        final Path song = dir.resolve("song.mp3");
        final long size = Files.size(song);

        // cancel leaves the file
        OpenWindows.close(openCutWindow(table), Controller.resourceBundle.getString("customizeButtonCancel"));
        assertEquals(size, Files.size(song));

        // cut from 1 to 2 seconds of the 3 second song
        final Window cutWindow = openCutWindow(table);
        OpenWindows.act(() -> {
            final List<Slider> sliders = cutWindow.getScene().getRoot().lookupAll(".slider").stream()
                    .map(Slider.class::cast).collect(Collectors.toList());
            // Sliders are taken in lookup order, the first as the start and the second as the end
            // of the span.
            sliders.get(0).setValue(1);
            sliders.get(1).setValue(2);
        });
        OpenWindows.press(cutWindow, Controller.resourceBundle.getString("manipulateAudio.save"));
        // Waits for the window to close and the row's length to read 1, so the file is read only
        // after the cut has been written.
        FxTestSupport.waitFor(() -> !cutWindow.isShowing() && table.getItems().get(0).getLength() == 1);

        final Mp3File cut = new Mp3File(song.toFile());
        // The 60 ms tolerance allows for the cut not landing exactly on one second.
        assertEquals(1000, cut.getLengthInMilliseconds(), 60);
        assertEquals("Test Artist", cut.getId3v2Tag().getArtist());
        assertTrue(Files.size(song) < size);
    }

    private static Window openCutWindow(TableView<Mp3TableFile> table) throws Exception {
        OpenWindows.act(() -> {
            // the files are added to the table's list off the FX thread unobserved: announce the row, then select it
            table.getItems().set(0, table.getItems().get(0));
            // Clearing first makes select(0) a fresh selection even when row 0 was already
            // selected, so the second opening behaves like the first.
            table.getSelectionModel().clearSelection();
            table.getSelectionModel().select(0);
        });
        final Button customize = FxTestSupport.onFx(() -> OpenWindows.lookup("#customizeButton", Button.class));
        FxTestSupport.waitFor(() -> !customize.isDisable());
        OpenWindows.act(customize::fire);
        // Returns the window once one with the localized title is showing.
        return OpenWindows.await(OpenWindows.titled(Controller.resourceBundle.getString("manipulateAudio.title")));
    }
}

/*
 * Starts the program on three generated files, selects the second and third rows, runs the track
 * assistant with start number 9 and every check box ticked, and reads back the track value each
 * file's wrapper holds. The save-all button turning enabled is taken as the sign that the
 * assistant has applied its values, so the tracks are read only after that.
 */
package mp3tag;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import mp3tag.items.Mp3TableFile.Mp3TableFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The track assistant numbers the selected files.
 */
class TrackAssistantTest {

    @TempDir
    Path dir;

    @Test
    void numbersTheSelectedFiles() throws Exception {
        final TableView<Mp3TableFile> table = FxTestSupport.startProgram(
                FxTestSupport.mp3Folder(dir, "a.mp3", "b.mp3", "c.mp3"), "en", 3);
        final Button saveAll = FxTestSupport.onFx(() -> OpenWindows.lookup("#saveAllBtn", Button.class));
        OpenWindows.act(() -> {
            table.getSelectionModel().clearSelection();
            // The end index of selectRange is exclusive, so rows 1 and 2 are numbered and row 0
            // keeps its track, which is the "1" in the expected list.
            table.getSelectionModel().selectRange(1, 3);
        });

        OpenWindows.act(() -> Main.getInstance().getController().openTrackAssistant(null));
        OpenWindows.answer(pane -> {
            ((TextField) pane.lookup(".text-field")).setText("9");
            pane.lookupAll(".check-box").forEach(box -> ((CheckBox) box).setSelected(true));
        }, ButtonBar.ButtonData.OK_DONE);
        FxTestSupport.waitFor(() -> !saveAll.isDisable());
        // Sorting the tracks as strings makes the check independent of row order; "09/2" sorts
        // before "1" because '0' precedes '1', and the expected values show 9 and 10 padded to two
        // digits with the count of selected files after the slash.
        assertEquals(List.of("09/2", "1", "10/2"), FxTestSupport.onFx(() -> table.getItems().stream()
                .map(file -> file.getId3Wrapper().getTrack()).sorted().collect(Collectors.toList())));
    }
}

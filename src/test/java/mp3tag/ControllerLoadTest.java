/*
 * Starts on a folder with two valid MP3s and one broken one, then checks the error report, a drop
 * of a nested folder together with a file already loaded, a refresh that reads subfolders, and the
 * question a refresh asks when a row has unsaved changes. OpenWindows.answer returns the dialog's
 * text, which the assertions search.
 */
package mp3tag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.TableView;

import mp3tag.items.Mp3TableFile.Mp3TableFile;
import mp3tag.property.PropertyFileHandler;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * MP3 files come into the table from the folder, by drop and by refresh; unreadable and double files are reported.
 */
class ControllerLoadTest {

    @TempDir
    Path dir;

    @Test
    void filesAreLoadedDroppedAndRefreshed() throws Exception {
        FxTestSupport.mp3Folder(dir, "a.mp3", "b.mp3");
        Files.writeString(dir.resolve("broken.mp3"), "not an mp3");
        final Path sub = FxTestSupport.mp3Folder(dir.resolve("sub"), "c.mp3");
        final Path other = dir.resolve("other");
        FxTestSupport.mp3Folder(other.resolve("inner").resolve("deeper"), "d.mp3");
        // Two rows are expected: broken.mp3 goes into the error report, and sub/c.mp3 stays out
        // because subfolders are not read at this start.
        final TableView<Mp3TableFile> table = FxTestSupport.startProgram(dir, "en", 2);
        assertTrue(OpenWindows.answer(ButtonData.OK_DONE).contains(dir.resolve("broken.mp3").toString()));
        // Removed so that the refresh below, which reads the folder again, does not report it a
        // second time.
        Files.delete(dir.resolve("broken.mp3"));

        // drop a folder, whose subfolders are read to the last level, and a file already in the table
        FxTestSupport.onFx(() -> {
            // other keeps d.mp3 two levels down and a.mp3 is already in the table, so only d is
            // added, giving 3 rows, and the duplicate is reported.
            table.getOnDragDropped().handle(OpenWindows.drop(other.toFile(), dir.resolve("a.mp3").toFile()));
            return null;
        });
        assertTrue(OpenWindows.answer(ButtonData.OK_DONE)
                .contains(Controller.resourceBundle.getString("alert.information.songAlreadyAdded.content")));
        FxTestSupport.waitFor(() -> table.getItems().size() == 3);

        // refresh reads the folder again, with its subfolders when the setting says so
        final Button refresh = FxTestSupport.onFx(() -> OpenWindows.lookup("#refreshMp3Table", Button.class));
        // The setting is reset to null in finally so that later starts and refreshes leave
        // subfolders out.
        PropertyFileHandler.getInstance().setProperty("includeSubfolders", "true");
        try {
            OpenWindows.act(refresh::fire);
        } finally {
            PropertyFileHandler.getInstance().setProperty("includeSubfolders", null);
        }
        // Four rows: a and b, c from sub, and d from other/inner/deeper; broken.mp3 was deleted.
        FxTestSupport.waitFor(() -> table.getItems().size() == 4);
        assertTrue(FxTestSupport.onFx(() -> table.getItems().stream()
                .anyMatch(file -> file.getFile().toPath().equals(sub.resolve("c.mp3")))));

        // with unsaved changes it asks first
        OpenWindows.act(() -> table.getItems().get(0).setChanged());
        OpenWindows.act(refresh::fire);
        // Answering No leaves all four rows and the changed mark as they were.
        assertTrue(OpenWindows.answer(ButtonData.NO)
                .contains(Controller.resourceBundle.getString("information.refreshFiles.content")));
        assertEquals(4, FxTestSupport.onFx(() -> table.getItems().size()));
        assertTrue(FxTestSupport.onFx(() -> table.getItems().get(0).isChanged()));
        OpenWindows.act(refresh::fire);
        // Yes reloads without subfolders, because the setting has been reset, so only a and b
        // remain and neither is changed.
        OpenWindows.answer(ButtonData.YES);
        FxTestSupport.waitFor(() -> table.getItems().size() == 2 && table.getItems().stream().noneMatch(Mp3TableFile::isChanged));
    }
}

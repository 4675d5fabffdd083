/*
 * Generates four files, gives one of them another artist and title under a new name, starts the
 * program and drives the table's context menu one entry at a time through menu. The steps depend
 * on their order: the copy puts src2.mp3 on the clipboard for the paste, the save renames dst.mp3
 * from its fields, deleting tags and removing the row both act on gone.mp3, and deleting del.mp3
 * needs a confirmation. Row counts of 3 and then 2, after 4 at start, show that remove and delete
 * each drop one row.
 */
package mp3tag.selectionHandler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.Mp3File;

import java.nio.file.Files;
import java.nio.file.Path;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;

import mp3tag.Controller;
import mp3tag.FxTestSupport;
import mp3tag.OpenWindows;
import mp3tag.items.Mp3TableFile.Mp3TableFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The context menu of the table on the files a user right-clicks.
 */
class ContextMenuTest {

    @TempDir
    Path dir;

    private TableView<Mp3TableFile> table;

    @Test
    void copiesPastesSavesRemovesAndDeletes() throws Exception {
        FxTestSupport.mp3Folder(dir, "dst.mp3", "gone.mp3", "del.mp3", "src.mp3");
        final Mp3File source = new Mp3File(dir.resolve("src.mp3").toString());
        source.getId3v2Tag().setArtist("Other Artist");
        source.getId3v2Tag().setTitle("Other Title");
        // mp3agic saves to a path other than the one it read, hence the new name src2.mp3 and the
        // deletion of the source.
        source.save(dir.resolve("src2.mp3").toString());
        Files.delete(dir.resolve("src.mp3"));
        table = FxTestSupport.startProgram(dir, "en", 4);

        menu("src2.mp3", "dragndroptable.contextmenu.copyFile");
        // The system clipboard is read on the FX thread, where JavaFX requires it.
        assertEquals(dir.resolve("src2.mp3").toFile(), FxTestSupport.onFx(() -> Clipboard.getSystemClipboard().getFiles().get(0)));

        // the copied file's tags go into the fields of the selected file, its own title stays
        menu("dst.mp3", "dragndroptable.contextmenu.pasteTagWithoutTitle");
        assertEquals("Other Artist", FxTestSupport.onFx(() -> OpenWindows.lookup("#artistFin", TextField.class).getText()));
        assertEquals("Test Song", FxTestSupport.onFx(() -> OpenWindows.lookup("#songFin", TextField.class).getText()));
        // An enabled save-all button shows the pasted values left the file with unsaved changes.
        assertFalse(FxTestSupport.onFx(() -> OpenWindows.lookup("#saveAllBtn", Button.class).isDisable()));
        menu("dst.mp3", "dragndroptable.contextmenu.saveFile");
        // the original goes once the renamed file is written
        FxTestSupport.waitFor(() -> Files.exists(dir.resolve("Other Artist - Test Song.mp3")) && !Files.exists(dir.resolve("dst.mp3")));
        final ID3v2 saved = new Mp3File(dir.resolve("Other Artist - Test Song.mp3").toString()).getId3v2Tag();
        assertEquals("Other Artist", saved.getArtist());
        assertEquals("Test Song", saved.getTitle());

        menu("gone.mp3", "dragndroptable.contextmenu.deleteTags");
        // Deleting tags clears the artist on the row's item at once, without a save.
        assertNull(FxTestSupport.onFx(() -> item("gone.mp3").getTrackArtist()));
        menu("gone.mp3", "dragndroptable.contextmenu.removeFile");
        // Four rows less gone.mp3 leave three.
        FxTestSupport.waitFor(() -> table.getItems().size() == 3);

        // deleting asks first; without a trash here the file is deleted
        menu("del.mp3", "dragndroptable.contextmenu.deleteFile");
        OpenWindows.answer(ButtonBar.ButtonData.YES);
        FxTestSupport.waitFor(() -> table.getItems().size() == 2);
        assertFalse(Files.exists(dir.resolve("del.mp3")));
        assertTrue(Files.exists(dir.resolve("gone.mp3")), "removed from the list only");
    }

    /**
     * Finds the row item by file name; orElseThrow fails the test when no row has that name, as
     * after a rename.
     */
    private Mp3TableFile item(String name) {
        return table.getItems().stream().filter(file -> file.getName().equals(name)).findFirst().orElseThrow();
    }

    // selects the file, right-clicks its row and fires the entry of its context menu
    private void menu(String name, String key) throws Exception {
        // Selection and index lookup run together on the FX thread, so the returned row belongs to
        // the item just selected.
        final int row = FxTestSupport.onFx(() -> {
            table.getSelectionModel().clearSelection();
            table.getSelectionModel().select(item(name));
            return table.getItems().indexOf(item(name));
        });
        // The entry is found by its localized label in the context menu of that row.
        OpenWindows.act(OpenWindows.contextMenuItem(row, Controller.resourceBundle.getString(key))::fire);
    }
}

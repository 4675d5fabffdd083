/*
 * Builds two files whose composers differ, opens the extended tag editor on both, fills some
 * fields and checks what the second file holds on disk after saving. In the dialog the differing
 * composer shows the placeholder, publisher and comment are set, and BPM is typed one key at a
 * time. After the save, the renamed file is read again to check the written fields, the untouched
 * composer and artist, and the rating that stays absent.
 */
package mp3tag.extendedTagEditor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.Mp3File;

import java.nio.file.Files;
import java.nio.file.Path;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import mp3tag.Controller;
import mp3tag.FxTestSupport;
import mp3tag.Main;
import mp3tag.OpenWindows;
import mp3tag.items.Mp3TableFile.Mp3TableFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The extended tag editor shows the further ID3v2 fields of the selected files and writes changes into them;
 * fields left empty that the file had not are not written.
 */
class ExtendedTagEditorTest {

    @TempDir
    Path dir;

    @Test
    void editsFurtherFieldsOfSeveralFilesKeepingDifferentValues() throws Exception {
        FxTestSupport.mp3Folder(dir, "a.mp3", "b.mp3");
        final Mp3File b = new Mp3File(dir.resolve("b.mp3").toString());
        b.getId3v2Tag().setComposer("Other");
        // Mp3File.save writes to a path other than the one it read, so b is saved as b2.mp3 and
        // the source is deleted afterwards.
        b.save(dir.resolve("b2.mp3").toString());
        Files.delete(dir.resolve("b.mp3"));
        final TableView<Mp3TableFile> table = FxTestSupport.startProgram(dir, "en", 2);
        final Button editorButton = FxTestSupport.onFx(() -> OpenWindows.lookup("#extendedTagEditor", Button.class));
        OpenWindows.act(() -> table.getSelectionModel().selectAll());
        // The button is fired only once it is enabled, so the editor opens on the selection of
        // both files.
        FxTestSupport.waitFor(() -> !editorButton.isDisable());

        OpenWindows.act(editorButton::fire);
        OpenWindows.answer(pane -> {
            // File a keeps its generated composer while b2 has "Other", so the field shows the
            // placeholder instead of either value.
            assertEquals(Controller.PLACEHOLDER_FOR_DIFFERENT_TAGS, field(pane, "extendedTagEditor.composer").getText());
            field(pane, "extendedTagEditor.publisher").setText("Label");
            field(pane, "extendedTagEditor.comment").setText("hello");
            // typed key by key: the letter is refused
            "12a".chars().forEach(key -> field(pane, "extendedTagEditor.bpm").appendText(Character.toString(key)));
        }, ButtonBar.ButtonData.OK_DONE);
        // Every row reporting a change shows the dialog's values were applied to both files before
        // anything is saved.
        FxTestSupport.waitFor(() -> table.getItems().stream().allMatch(Mp3TableFile::isChanged));

        // saved into the file; the differing composer is left as it was
        final Mp3TableFile second = FxTestSupport.onFx(() -> table.getItems().stream()
                .filter(file -> file.getName().equals("b2.mp3")).findFirst().orElseThrow());
        // Only the second file is selected, so the save button writes just that file.
        OpenWindows.act(() -> table.getSelectionModel().clearAndSelect(table.getItems().indexOf(second)));
        OpenWindows.press(Main.getStage(), "#saveMp3TagsBtn");
        // The save can rename the file, so the wait also requires a name other than b2.mp3 and the
        // path is then taken from the item, not built from dir.
        FxTestSupport.waitFor(() -> !second.isChanged() && !second.getName().equals("b2.mp3"));
        final ID3v2 saved = new Mp3File(second.getFile().getPath()).getId3v2Tag();
        assertEquals("Label", saved.getPublisher());
        // 12 rather than a failure shows the typed letter never reached the field.
        assertEquals(12, saved.getBPM());
        assertEquals("Other", saved.getComposer());
        // the empty iTunes comment and rating, which the file had not, are not written
        assertEquals("hello", saved.getComment());
        // mp3agic reports -1 here when the tag holds no rating frame.
        assertEquals(-1, saved.getWmpRating());
        assertEquals("Test Artist", saved.getArtist());
    }

    /**
     * Finds a text field by its prompt text, which must equal the localized string for the key;
     * the first match is returned and no match fails the test with the key in the message.
     */
    private static TextField field(DialogPane pane, String key) {
        for (Node node : pane.lookupAll(".text-field")) {
            if (Controller.resourceBundle.getString(key).equals(((TextField) node).getPromptText())) {
                return (TextField) node;
            }
        }
        throw new AssertionError("no field " + key);
    }
}

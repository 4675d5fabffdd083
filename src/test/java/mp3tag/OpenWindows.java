package mp3tag;

import com.mpatric.mp3agic.Mp3File;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.text.Text;
import javafx.stage.Window;

/**
 * Finds, reads and closes the dialogs the program opens, and builds drop events, for the tests.
 */
final class OpenWindows {

    private OpenWindows() {
    }

    /**
     * Waits for a dialog of the program, returns its texts and presses its button of the given kind.
     *
     * @param buttonData kind of button to press (the first button when none has this kind).
     * @return all texts shown in the dialog.
     * @throws Exception when no dialog opens in time.
     */
    static String closeDialog(ButtonBar.ButtonData buttonData) throws Exception {
        FxTestSupport.waitFor(() -> dialog() != null);
        return FxTestSupport.onFx(() -> {
            final DialogPane pane = dialog();
            final String texts = texts(pane);
            final ButtonType type = pane.getButtonTypes().stream()
                    .filter(t -> t.getButtonData() == buttonData).findFirst()
                    .orElse(pane.getButtonTypes().get(0));
            ((javafx.scene.control.Button) pane.lookupButton(type)).fire();
            return texts;
        });
    }

    private static DialogPane dialog() {
        for (Window window : new ArrayList<>(Window.getWindows())) {
            if (window.isShowing() && window.getScene() != null && window.getScene().getRoot() instanceof DialogPane) {
                return (DialogPane) window.getScene().getRoot();
            }
        }
        return null;
    }

    /**
     * @param node node of a scene graph.
     * @return the texts of all labels, texts and text fields under the node.
     */
    static String texts(Node node) {
        final StringBuilder texts = new StringBuilder();
        if (node instanceof Labeled) {
            texts.append(((Labeled) node).getText()).append('\n');
        } else if (node instanceof Text) {
            texts.append(((Text) node).getText()).append('\n');
        } else if (node instanceof TextInputControl) {
            texts.append(((TextInputControl) node).getText()).append('\n');
        }
        if (node instanceof Parent) {
            ((Parent) node).getChildrenUnmodifiable().forEach(child -> texts.append(texts(child)));
        }
        return texts.toString();
    }

    /**
     * Builds the event of dropping files (call on the JavaFX thread).
     *
     * @param files dropped files.
     * @return the drop event.
     * @throws Exception when the drag board cannot be made.
     */
    static DragEvent drop(File... files) throws Exception {
        final Method create = Dragboard.class.getDeclaredMethod("createDragboard", com.sun.javafx.tk.TKClipboard.class);
        create.setAccessible(true);
        final Dragboard dragboard = (Dragboard) create.invoke(null, com.sun.javafx.tk.Toolkit.getToolkit().createLocalClipboard());
        dragboard.setContent(Map.of(DataFormat.FILES, List.of(files)));
        return new DragEvent(DragEvent.DRAG_DROPPED, dragboard, 0, 0, 0, 0, TransferMode.COPY, null, null, null);
    }

    /**
     * Rewrites the artist and title of an MP3 file.
     *
     * @param file   the file.
     * @param artist new artist.
     * @param title  new title.
     * @throws Exception when the file cannot be written.
     */
    static void retag(Path file, String artist, String title) throws Exception {
        final Mp3File mp3 = new Mp3File(file.toFile());
        mp3.getId3v2Tag().setArtist(artist);
        mp3.getId3v2Tag().setTitle(title);
        final Path copy = file.resolveSibling(file.getFileName() + ".new");
        mp3.save(copy.toString());
        Files.move(copy, file, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }
}

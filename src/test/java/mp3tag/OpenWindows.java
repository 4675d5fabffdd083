package mp3tag;

import com.mpatric.mp3agic.Mp3File;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Finds, reads and closes the windows, dialogs and menu items the program opens, and builds drop events,
 * for tests that act like a user.
 */
public final class OpenWindows {

    private OpenWindows() {
    }

    /**
     * Waits for a showing stage with the given title.
     *
     * @param title title of the window.
     * @return the stage.
     * @throws Exception when no such window shows within 20 seconds.
     */
    public static Stage waitForStage(String title) throws Exception {
        FxTestSupport.waitFor(() -> find(title).isPresent());
        return FxTestSupport.onFx(() -> find(title).get());
    }

    /**
     * Returns a showing stage with the given title, if there is one.
     *
     * @param title title of the window.
     * @return the stage.
     */
    public static Optional<Stage> find(String title) {
        return Window.getWindows().stream()
                .filter(w -> w.isShowing() && w instanceof Stage && title.equals(((Stage) w).getTitle()))
                .map(Stage.class::cast).findFirst();
    }

    /**
     * Presses the button of the dialog in the given window whose button data matches.
     *
     * @param stage  window of the dialog.
     * @param filter which button.
     * @throws Exception when there is no such button.
     */
    public static void pressDialogButton(Stage stage, Predicate<ButtonBar.ButtonData> filter) throws Exception {
        FxTestSupport.onFx(() -> {
            final DialogPane pane = (DialogPane) stage.getScene().getRoot();
            for (ButtonType type : pane.getButtonTypes()) {
                if (filter.test(type.getButtonData())) {
                    ((Button) pane.lookupButton(type)).fire();
                    return null;
                }
            }
            throw new AssertionError("no such button in " + pane.getButtonTypes());
        });
    }

    /**
     * Fires the labeled control (button) in the window with the given text.
     *
     * @param stage window.
     * @param text  text of the button.
     * @throws Exception when there is no such button.
     */
    public static void pressButton(Stage stage, String text) throws Exception {
        FxTestSupport.onFx(() -> {
            for (Node node : stage.getScene().getRoot().lookupAll(".button")) {
                if (text.equals(((Labeled) node).getText())) {
                    ((Button) node).fire();
                    return null;
                }
            }
            throw new AssertionError("no button " + text);
        });
    }

    /**
     * Returns the menu item of the main window that matches.
     *
     * @param filter which item.
     * @return the item.
     */
    public static MenuItem menuItem(Predicate<MenuItem> filter) {
        final MenuBar menuBar = (MenuBar) Main.getStage().getScene().lookup(".menu-bar");
        return menuBar.getMenus().stream().flatMap(m -> m.getItems().stream()).filter(filter).findFirst()
                .orElseThrow();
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

package mp3tag;

import static mp3tag.FxTestSupport.onFx;

import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.Mp3File;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Window;

import mp3tag.items.Mp3TableFile.Mp3TableFile;

/**
 * Drives the dialogs of the online searches from a test: finds an open window by its text and presses its buttons,
 * and makes tagged MP3 files.
 */
public final class TagSearchWindows {

    private TagSearchWindows() {
    }

    /**
     * Copies the test MP3 into the folder under that name with the given artist, title and album.
     *
     * @param folder folder to write to.
     * @param name   file name.
     * @param artist artist tag.
     * @param title  title tag.
     * @param album  album tag.
     * @throws Exception when the file cannot be written.
     */
    public static void tagged(Path folder, String name, String artist, String title, String album) throws Exception {
        final Path source = FxTestSupport.mp3Folder(folder.resolveSibling(folder.getFileName() + "-src"), name).resolve(name);
        final Mp3File mp3 = new Mp3File(source.toFile());
        final ID3v2 tag = mp3.getId3v2Tag();
        tag.setArtist(artist);
        tag.setTitle(title);
        tag.setAlbum(album);
        Files.createDirectories(folder);
        mp3.save(folder.resolve(name).toString());
    }

    /**
     * Selects the first file of the table, if none is, and waits until the window shows it.
     *
     * @param table the table of the main window.
     * @return the selected file.
     * @throws Exception when the window does not show it in time.
     */
    public static Mp3TableFile selectFirst(TableView<Mp3TableFile> table) throws Exception {
        onFx(() -> {
            if (table.getSelectionModel().isEmpty()) {
                table.getSelectionModel().select(0);
            }
            return null;
        });
        final Mp3TableFile file = table.getItems().get(0);
        FxTestSupport.waitFor(() -> file.getSearchFields().getArtist()
                .equals(((TextField) Main.getStage().getScene().lookup("#artist")).getText()));
        return file;
    }

    /**
     * Clicks, later on the JavaFX thread, the button with that id in the main window (its action may open a dialog).
     *
     * @param id fx:id of the button.
     */
    public static void click(String id) {
        Platform.runLater(() -> ((Button) Main.getStage().getScene().lookup(id)).fire());
    }

    /**
     * Sets the text of a text field of the main window.
     *
     * @param id   fx:id of the field.
     * @param text new text.
     * @throws Exception when the field is missing.
     */
    public static void type(String id, String text) throws Exception {
        onFx(() -> {
            ((TextField) Main.getStage().getScene().lookup(id)).setText(text);
            return null;
        });
    }

    /**
     * Waits for a shown window, other than the main window, whose texts contain the fragment.
     *
     * @param fragment text to look for.
     * @return the window.
     * @throws Exception when no such window shows within 20 seconds.
     */
    public static Window await(String fragment) throws Exception {
        final Window[] found = new Window[1];
        FxTestSupport.waitFor(() -> {
            for (Window window : Window.getWindows()) {
                if (window != Main.getStage() && window.isShowing() && window.getScene() != null
                        && OpenWindows.texts(window.getScene().getRoot()).contains(fragment)) {
                    found[0] = window;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /**
     * Presses, later on the JavaFX thread, the button of the window with that text or id.
     *
     * @param window   the window.
     * @param textOrId text or fx:id of the button.
     * @throws Exception when there is no such button.
     */
    public static void press(Window window, String textOrId) throws Exception {
        final Button button = onFx(() -> nodes(window.getScene().getRoot(), Button.class).stream()
                .filter(b -> textOrId.equals(b.getText()) || textOrId.equals(b.getId())).findFirst().orElseThrow());
        Platform.runLater(button::fire);
    }

    /**
     * Presses the button of the window with that text or id and waits for the window to close.
     *
     * @param window   the window.
     * @param textOrId text or fx:id of the button.
     * @throws Exception when there is no such button or the window stays open.
     */
    public static void close(Window window, String textOrId) throws Exception {
        press(window, textOrId);
        FxTestSupport.waitFor(() -> !window.isShowing());
    }

    /**
     * All nodes of that type below the root.
     *
     * @param root root node.
     * @param type wanted type.
     * @param <T>  wanted type.
     * @return the nodes, depth first.
     */
    public static <T> List<T> nodes(Node root, Class<T> type) {
        final List<T> result = new ArrayList<>();
        if (type.isInstance(root)) {
            result.add(type.cast(root));
        }
        if (root instanceof Parent) {
            ((Parent) root).getChildrenUnmodifiable().forEach(child -> result.addAll(nodes(child, type)));
        }
        return result;
    }
}

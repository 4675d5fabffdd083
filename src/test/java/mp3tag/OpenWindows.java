package mp3tag;

import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.Mp3File;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;

import mp3tag.items.Mp3TableFile.Mp3TableFile;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;

/**
 * Acts like a user for the tests: starts actions on the JavaFX thread, finds, reads and answers the windows and dialogs
 * the program opens, presses their buttons, clicks and types into the main window, builds drop events, makes tagged
 * MP3 files and records log messages.
 */
public final class OpenWindows {

    private OpenWindows() {
    }

    /**
     * Starts the program in English on a folder with one MP3 file, unless it already runs.
     *
     * @throws Exception when the program does not start.
     */
    public static void startProgramOnce() throws Exception {
        // The null check must come first: binding getStage()::isShowing on a null stage throws at
        // once. A stage left closed by an earlier test counts as not running, so the program
        // starts again.
        if (Main.getStage() == null || !FxTestSupport.onFx(Main.getStage()::isShowing)) {
            FxTestSupport.startProgram(FxTestSupport.mp3Folder(Files.createTempDirectory("web"), "a.mp3"), "en", 1);
        }
    }

    /**
     * Runs the action on the JavaFX thread, as a user's click does, and waits until it has ended or waits for a window
     * it opened (a dialog shown and waited for).
     *
     * @param action action to run.
     * @throws Exception when the action fails before it ends or waits.
     */
    public static void act(Runnable action) throws Exception {
        // A throw on the JavaFX thread reaches only that thread's handler, so the failure is kept
        // here and rethrown on the test thread.
        final AtomicReference<Throwable> failure = new AtomicReference<>();
        Platform.runLater(() -> {
            try {
                action.run();
            } catch (RuntimeException | Error e) {
                failure.set(e);
                // Rethrown so the JavaFX thread still sees the failure, as it would for a real
                // click.
                throw e;
            }
        });
        // runs after the action, or inside the event loop of the window it waits for
        FxTestSupport.onFx(() -> null);
        // Only failures thrown before the action returned or began to wait are seen here; one
        // thrown after a waited-for dialog closes is not reported by this call.
        if (failure.get() instanceof Error error) {
            throw error;
        } else if (failure.get() instanceof RuntimeException exception) {
            throw exception;
        }
    }

    /**
     * Returns the shown window, other than the main window, that matches; the one opened last where several do
     * (call on the JavaFX thread).
     *
     * @param which which window.
     * @return the window.
     */
    public static Optional<Window> find(Predicate<Window> which) {
        // Works on a snapshot, because the window list changes as windows open and close. The last
        // match in list order is kept. Windows without a scene are dropped, so predicates may call
        // getScene().getRoot() freely.
        return new ArrayList<>(Window.getWindows()).stream()
                .filter(w -> w != Main.getStage() && w.isShowing() && w.getScene() != null && which.test(w))
                .reduce((first, second) -> second);
    }

    /**
     * Waits for the shown window, other than the main window, that matches; the one opened last where several do.
     *
     * @param which which window.
     * @return the window.
     * @throws Exception when no such window shows within 20 seconds.
     */
    public static Window await(Predicate<Window> which) throws Exception {
        final AtomicReference<Window> found = new AtomicReference<>();
        FxTestSupport.waitFor(() -> {
            // The found window is never cleared, so it is returned even if it has closed again by
            // the time the wait ends.
            find(which).ifPresent(found::set);
            return found.get() != null;
        });
        return found.get();
    }

    /**
     * @param title title of the window.
     * @return whether a window is a stage with that title.
     */
    public static Predicate<Window> titled(String title) {
        // Popups and other non-stage windows never match, nor does a stage without a title.
        return window -> window instanceof Stage stage && title.equals(stage.getTitle());
    }

    /**
     * @param fragment text to look for.
     * @return whether the texts of a window contain the fragment.
     */
    public static Predicate<Window> showing(String fragment) {
        // Each text is followed by a newline, so a fragment only matches across two texts if it
        // contains that newline.
        return window -> texts(window.getScene().getRoot()).contains(fragment);
    }

    /**
     * @param text text to look for.
     * @return whether a window is a dialog whose header, content or title contains the text.
     */
    public static Predicate<Window> dialog(String text) {
        // String.valueOf turns a missing header, content or title into "null", so contains never
        // throws; the text "null" then matches such a dialog.
        return window -> window.getScene().getRoot() instanceof DialogPane pane
                && (String.valueOf(pane.getHeaderText()).contains(text) || String.valueOf(pane.getContentText()).contains(text)
                || String.valueOf(((Stage) window).getTitle()).contains(text));
    }

    /**
     * @param dialog window of a dialog.
     * @return the pane of the dialog.
     */
    public static DialogPane pane(Window dialog) {
        // Throws ClassCastException when the root is not a dialog pane.
        return (DialogPane) dialog.getScene().getRoot();
    }

    /**
     * Presses the button of the window with that text or, written {@code #id}, that fx:id.
     *
     * @param window   the window.
     * @param textOrId text or {@code #}fx:id of the button.
     * @throws Exception when there is no such button or the action of the button fails.
     * @see #act(Runnable)
     */
    public static void press(Window window, String textOrId) throws Exception {
        // The button is looked up on the JavaFX thread and fired later through act. The first
        // match in depth-first order wins. A button without an id matches only "#null".
        act(FxTestSupport.onFx(() -> nodes(window.getScene().getRoot(), Button.class).stream()
                .filter(b -> textOrId.equals(b.getText()) || textOrId.equals("#" + b.getId())).findFirst()
                .orElseThrow(() -> new AssertionError("no button " + textOrId)))::fire);
    }

    /**
     * Presses the button of the given kind of the dialog in the window.
     *
     * @param dialog window of the dialog.
     * @param kind   kind of the button.
     * @throws Exception when there is no such button or the action of the button fails.
     * @see #act(Runnable)
     */
    public static void press(Window dialog, ButtonBar.ButtonData kind) throws Exception {
        act(FxTestSupport.onFx(() -> button(pane(dialog), kind))::fire);
    }

    /**
     * Presses the button of the window with that text or {@code #}fx:id and waits for the window to close.
     *
     * @param window   the window.
     * @param textOrId text or {@code #}fx:id of the button.
     * @throws Exception when there is no such button or the window stays open.
     */
    public static void close(Window window, String textOrId) throws Exception {
        press(window, textOrId);
        // press returns as soon as the action ends or starts waiting, so closing must be awaited
        // separately.
        FxTestSupport.waitFor(() -> !window.isShowing());
    }

    /**
     * Waits for a dialog of the program and presses its button of the given kind.
     *
     * @param kind kind of the button.
     * @return all texts shown in the dialog.
     * @throws Exception when no dialog opens in time or it has no such button.
     */
    public static String answer(ButtonBar.ButtonData kind) throws Exception {
        return answer(pane -> { }, kind);
    }

    /**
     * Waits for a dialog of the program, lets the code fill it and presses its button of the given kind.
     *
     * @param fill fills the dialog, on the JavaFX thread.
     * @param kind kind of the button.
     * @return all texts shown in the dialog when filled.
     * @throws Exception when no dialog opens in time or it has no such button.
     */
    public static String answer(Consumer<DialogPane> fill, ButtonBar.ButtonData kind) throws Exception {
        // Takes any dialog pane window, the one opened last, not one with a given title.
        final DialogPane pane = pane(await(window -> window.getScene().getRoot() instanceof DialogPane));
        final AtomicReference<String> texts = new AtomicReference<>();
        act(() -> {
            try {
                fill.accept(pane);
                texts.set(texts(pane));
            } finally {
                button(pane, kind).fire();
            }
        });
        return texts.get();
    }

    private static Button button(DialogPane pane, ButtonBar.ButtonData kind) {
        // The first button with that kind wins. The cast assumes the pane made a Button for it.
        return (Button) pane.lookupButton(pane.getButtonTypes().stream().filter(type -> type.getButtonData() == kind)
                .findFirst().orElseThrow(() -> new AssertionError("no " + kind + " button in " + pane.getButtonTypes())));
    }

    /**
     * @param node node of a scene graph.
     * @return the texts of all labels, texts and text fields under the node.
     */
    public static String texts(Node node) {
        // A control's own children are walked too, so one text can appear more than once; callers
        // only test containment. A null text is written as "null".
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
     * All nodes of that type below the root.
     *
     * @param root root node.
     * @param type wanted type.
     * @param <T>  wanted type.
     * @return the nodes, depth first.
     */
    public static <T> List<T> nodes(Node root, Class<T> type) {
        // Pre-order: the root itself comes first if it has the type.
        final List<T> result = new ArrayList<>();
        if (type.isInstance(root)) {
            result.add(type.cast(root));
        }
        if (root instanceof Parent) {
            ((Parent) root).getChildrenUnmodifiable().forEach(child -> result.addAll(nodes(child, type)));
        }
        return result;
    }

    /**
     * @param dialog window of a dialog.
     * @return the text fields of the dialog (password fields included), in the order they are shown.
     * @throws Exception when the JavaFX thread does not answer.
     */
    public static List<TextField> fields(Window dialog) throws Exception {
        // PasswordField is a TextField, so it is found by the same style class.
        return FxTestSupport.onFx(() -> dialog.getScene().getRoot().lookupAll(".text-field").stream()
                .filter(TextField.class::isInstance).map(TextField.class::cast).toList());
    }

    /**
     * Returns the node of the main window that the selector finds (call on the JavaFX thread).
     *
     * @param selector CSS selector, such as {@code #}fx:id.
     * @param type     type of the node.
     * @param <T>      type of the node.
     * @return the node, or null.
     */
    public static <T> T lookup(String selector, Class<T> type) {
        // Returns null when nothing matches; throws ClassCastException when the node has another
        // type.
        return type.cast(Main.getStage().getScene().lookup(selector));
    }

    /**
     * Returns the menu item of the main window that matches (call on the JavaFX thread).
     *
     * @param filter which item.
     * @return the item.
     */
    public static MenuItem menuItem(Predicate<MenuItem> filter) {
        // Searches only the direct items of each top-level menu, not items inside submenus. Throws
        // NoSuchElementException when none match.
        return lookup(".menu-bar", MenuBar.class).getMenus().stream().flatMap(m -> m.getItems().stream()).filter(filter).findFirst()
                .orElseThrow();
    }

    /**
     * Sets the text of a text field of the main window.
     *
     * @param id   {@code #}fx:id of the field.
     * @param text new text.
     * @throws Exception when the field is missing.
     */
    public static void type(String id, String text) throws Exception {
        // The lookup must run on the JavaFX thread, so it runs inside act.
        act(() -> lookup(id, TextField.class).setText(text));
    }

    /**
     * Selects the first file of the table, if none is, and waits until the window shows it.
     *
     * @param table the table of the main window.
     * @return the selected file.
     * @throws Exception when the window does not show it in time.
     */
    public static Mp3TableFile selectFirst(TableView<Mp3TableFile> table) throws Exception {
        act(() -> {
            if (table.getSelectionModel().isEmpty()) {
                // An existing selection is kept; the returned file is still item 0.
                table.getSelectionModel().select(0);
            }
        });
        final Mp3TableFile file = table.getItems().get(0);
        // The artist field only shows the file's artist once the window has taken up the
        // selection.
        FxTestSupport.waitFor(() -> file.getSearchFields().getArtist()
                .equals(lookup("#artist", TextField.class).getText()));
        return file;
    }

    /**
     * Clicks on the node as a user does (call on the JavaFX thread).
     *
     * @param node   the node.
     * @param button mouse button.
     * @param clicks number of clicks.
     * @param <N>    type of the node.
     * @return the node.
     */
    public static <N extends Node> N click(N node, MouseButton button, int clicks) {
        // Only MOUSE_CLICKED is fired, never a press or release, so handlers on those do not run.
        // The button-down flag matches the button. It is marked synthesized and still since press,
        // is not a popup trigger, has no modifier keys and no pick result.
        node.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 1, 1, 1, 1, button, clicks,
                false, false, false, false, button == MouseButton.PRIMARY, false, button == MouseButton.SECONDARY,
                true, false, true, null));
        return node;
    }

    /**
     * Clicks on a row of the main table as a user does.
     *
     * @param index  row index.
     * @param button mouse button.
     * @param clicks number of clicks.
     * @return the row.
     * @throws Exception when the row is not shown.
     */
    public static TableRow<?> clickRow(int index, MouseButton button, int clicks) throws Exception {
        // Only rows in view exist as cells; empty filler rows are skipped. The index must be in
        // view, or orElseThrow fails.
        return FxTestSupport.onFx(() -> click(Main.getStage().getScene().getRoot().lookupAll(".table-row-cell").stream()
                .map(node -> (TableRow<?>) node)
                .filter(r -> r.getIndex() == index && !r.isEmpty()).findFirst().orElseThrow(), button, clicks));
    }

    /**
     * Right-clicks on a row of the main table (the menu comes with the second click, as in the window) and returns the
     * entry of its context menu.
     *
     * @param index row index.
     * @param text  text of the entry.
     * @return the entry.
     * @throws Exception when the row or the entry is missing.
     */
    public static MenuItem contextMenuItem(int index, String text) throws Exception {
        clickRow(index, MouseButton.SECONDARY, 1);
        // The row returned by the second click is the one read, since its context menu is only
        // there after the first.
        final TableRow<?> row = clickRow(index, MouseButton.SECONDARY, 1);
        return FxTestSupport.onFx(() -> row.getContextMenu().getItems().stream()
                .filter(item -> text.equals(item.getText())).findFirst().orElseThrow());
    }

    /**
     * Builds the event of dropping files (call on the JavaFX thread).
     *
     * @param files dropped files.
     * @return the drop event.
     * @throws Exception when the drag board cannot be made.
     */
    public static DragEvent drop(File... files) throws Exception {
        // createDragboard is not public and the toolkit classes are internal, so this needs
        // reflection and module access to javafx.graphics. A local clipboard keeps the system
        // clipboard untouched.
        final Method create = Dragboard.class.getDeclaredMethod("createDragboard", com.sun.javafx.tk.TKClipboard.class);
        create.setAccessible(true);
        final Dragboard dragboard = (Dragboard) create.invoke(null, com.sun.javafx.tk.Toolkit.getToolkit().createLocalClipboard());
        dragboard.setContent(Map.of(DataFormat.FILES, List.of(files)));
        // The event has no source or target; the caller fires it on the node that should take the
        // drop.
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
    public static void retag(Path file, String artist, String title) throws Exception {
        retag(file, tag -> {
            tag.setArtist(artist);
            tag.setTitle(title);
        });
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
        // mp3Folder copies the test file into the folder under that name and returns the folder.
        retag(FxTestSupport.mp3Folder(folder, name).resolve(name), tag -> {
            tag.setArtist(artist);
            tag.setTitle(title);
            tag.setAlbum(album);
        });
    }

    private static void retag(Path file, Consumer<ID3v2> change) throws Exception {
        // The file must already have an ID3v2 tag, or change gets null.
        final Mp3File mp3 = new Mp3File(file.toFile());
        change.accept(mp3.getId3v2Tag());
        // mp3agic will not save over the file it read, so the tag goes to a sibling that then
        // replaces the original.
        final Path copy = file.resolveSibling(file.getFileName() + ".new");
        mp3.save(copy.toString());
        Files.move(copy, file, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Records the messages logged while it is open.
     */
    public static final class LogRecorder extends AbstractAppender implements AutoCloseable {

        /**
         * Appends come from whichever thread logs while the test thread reads, hence a
         * copy-on-write list.
         */
        private final List<String> messages = new CopyOnWriteArrayList<>();

        /**
         * Starts recording the root logger's messages.
         */
        public LogRecorder() {
            // No filter or layout; exceptions from appending are ignored. Started before it is
            // attached, so the first event finds it running.
            super("test-recorder", null, null, true, Property.EMPTY_ARRAY);
            start();
            ((Logger) LogManager.getRootLogger()).addAppender(this);
        }

        @Override
        public void append(LogEvent event) {
            // The logger name comes first, so a test can match text such as "PostHandler: ...".
            messages.add(event.getLoggerName() + ": " + event.getMessage().getFormattedMessage());
        }

        /**
         * @param part text to look for.
         * @return whether a recorded message contains the text.
         */
        public boolean contains(String part) {
            return messages.stream().anyMatch(m -> m.contains(part));
        }

        /**
         * Waits until a recorded message contains the text.
         *
         * @param part text to look for.
         * @throws Exception when none does within 20 seconds.
         */
        public void waitFor(String part) throws Exception {
            FxTestSupport.waitFor(() -> contains(part));
        }

        @Override
        public void close() {
            ((Logger) LogManager.getRootLogger()).removeAppender(this);
            // Detached before stopping, so no event reaches a stopped appender.
            stop();
        }
    }
}

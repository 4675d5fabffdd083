/*
 * Drives the main window's menus the way a user would: each test starts the program on a temporary
 * folder, fires a menu item found by user data, id or localized text, and waits until the
 * properties, the stage or a dialog show the result. The theme and language tests change settings
 * in the shared PropertyFileHandler singleton and restore them in finally blocks, because later
 * starts read the same properties. The quit test marks a file changed first so the program asks
 * before closing. The help test answers or closes every window it opens, so none is left behind
 * for the next test.
 */
package mp3tag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.IntStream;

import javafx.concurrent.Service;
import javafx.concurrent.Worker;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ComboBox;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import mp3tag.items.Mp3TableFile.Mp3TableFile;
import mp3tag.property.PropertyFileHandler;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Theme, language, quit and help of the main window's menus.
 */
class MainViewTest {

    /**
     * The singleton is shared with the running program, so values written here are the ones its
     * next start reads.
     */
    private final PropertyFileHandler properties = PropertyFileHandler.getInstance();

    @TempDir
    Path dir;

    @Test
    void themeIsKeptAcrossStarts() throws Exception {
        // The theme from before the test is saved so the finally block can put it back for the
        // other tests.
        final String theme = properties.getProperty("Theme");
        try {
            FxTestSupport.startProgram(FxTestSupport.mp3Folder(dir, "a.mp3"), "en", 1);
            // Theme items are told apart by the stylesheet name held in their user data.
            fire(item -> "darkTheme.css".equals(item.getUserData()));
            // Firing only queues the menu action, so waiting until the property holds the new name
            // keeps the assertions from racing it.
            FxTestSupport.waitFor(() -> "darkTheme.css".equals(properties.getProperty("Theme")));
            assertEquals("darkTheme.css", properties.getProperty("Theme"));
            assertTrue(stylesheetsEndWith("fxml/darkTheme.css"));

            // A second start on the same folder must apply the saved dark theme without any menu
            // action.
            FxTestSupport.startProgram(dir, "en", 1);
            assertTrue(stylesheetsEndWith("fxml/darkTheme.css"));
            fire(item -> "theme.css".equals(item.getUserData()));
            FxTestSupport.waitFor(() -> "theme.css".equals(properties.getProperty("Theme")));
            assertTrue(stylesheetsEndWith("fxml/theme.css"));
            // Switching back must replace the dark stylesheet, not add the light one next to it.
            assertFalse(stylesheetsEndWith("fxml/darkTheme.css"));
        } finally {
            properties.setProperty("Theme", theme);
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void languageChangeReloadsTheViewKeepingFolderAndSaveFormat() throws Exception {
        // The kept folder is a subfolder, so it differs from the default folder set below.
        final String kept = FxTestSupport.mp3Folder(dir.resolve("songs"), "a.mp3").toString();
        FxTestSupport.startProgram(Path.of(kept), "de", 1);
        // The German stage is kept to prove later that the reload opened a new stage and hid this
        // one.
        final Stage german = Main.getStage();
        try {
            FxTestSupport.waitFor(() -> kept.equals(OpenWindows.lookup("#currentDirectory", TextField.class).getText()));
            // the default folder differs from the shown one, as after a change of the folder; it holds enough files
            // that a read of it would still be running when the reloaded view restores the shown one
            properties.setProperty("DefaultFolder", FxTestSupport.mp3Folder(dir.resolve("default"),
                    IntStream.rangeClosed(1, 10).mapToObj(i -> i + ".mp3").toArray(String[]::new)).toString());
            // The first save format is chosen on the old stage so its survival across the reload
            // can be checked.
            OpenWindows.act(() -> ((ComboBox<String>) german.getScene().lookup("#saveFormat")).setValue(IController.SAVE_FORMATES[0]));
            // The English language item is found by its fx:id.
            fire(item -> "en".equals(item.getId()));
            FxTestSupport.waitFor(() -> Main.getStage() != german && !german.isShowing()
                    && kept.equals(OpenWindows.lookup("#currentDirectory", TextField.class).getText()));
            // The controller's private read service is reached by reflection; waiting for it to
            // succeed means the table holds a finished read.
            final Field read = Controller.class.getDeclaredField("readFileFromDirectory");
            read.setAccessible(true);
            final Service<?> service = (Service<?>) read.get(Main.getInstance().getController());
            FxTestSupport.waitFor(() -> service.getState() == Worker.State.SUCCEEDED);

            // The table must list only the kept folder's a.mp3 and none of the ten files of the
            // default folder.
            assertEquals(List.of("a.mp3"), FxTestSupport.onFx(() -> ((TableView<Mp3TableFile>) Main.getStage().getScene()
                    .lookup("#dragndroparea")).getItems().stream().map(file -> file.getFile().getName()).toList()));
            assertEquals("en", properties.getProperty("Language"));
            assertEquals("en", Controller.resourceBundle.getLocale().getLanguage());
            // The save format is waited for rather than asserted at once, so a value set after the
            // new stage shows still counts.
            FxTestSupport.waitFor(() -> IController.SAVE_FORMATES[0].equals(
                    ((ComboBox<String>) Main.getStage().getScene().lookup("#saveFormat")).getValue()));
        } finally {
            // the kept folder and save format would carry over to the next start
            FxTestSupport.forgetKeptFolderAndSaveFormat();
        }
    }

    @Test
    void quitAsksWhenFilesAreUnsaved() throws Exception {
        final TableView<Mp3TableFile> table = FxTestSupport.startProgram(FxTestSupport.mp3Folder(dir, "a.mp3"), "en", 1);
        // setChanged runs on the JavaFX thread, like any other change to a table item.
        OpenWindows.act(() -> table.getItems().get(0).setChanged());
        // without unsaved files quitting would end the JVM
        assertTrue(FxTestSupport.onFx(() -> table.getItems().get(0).isChanged()));
        // Both the Quit menu item and a close request show a dialog with this localized title.
        final String title = Controller.resourceBundle.getString("information.unsaveFiles.title");

        fire(item -> Controller.resourceBundle.getString("menuBarFileQuit").equals(item.getText()));
        // The first dialog comes from the Quit item; No is pressed on it.
        OpenWindows.press(OpenWindows.await(OpenWindows.titled(title)), ButtonBar.ButtonData.NO);

        final Stage stage = Main.getStage();
        // A close request on the stage, as from the window's close button, must ask the same
        // question.
        OpenWindows.act(() -> stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST)));
        OpenWindows.press(OpenWindows.await(OpenWindows.titled(title)), ButtonBar.ButtonData.NO);
        // After the second No the dialog must be gone and the main stage still showing.
        FxTestSupport.waitFor(() -> OpenWindows.find(OpenWindows.titled(title)).isEmpty());
        assertTrue(FxTestSupport.onFx(stage::isShowing));
    }

    @Test
    void helpShowsAboutLinksAndTutorial() throws Exception {
        FxTestSupport.startProgram(FxTestSupport.mp3Folder(dir, "a.mp3"), "en", 1);

        fire(item -> Controller.resourceBundle.getString("about.title").equals(item.getText()));
        final Window about = OpenWindows.await(OpenWindows.titled(Controller.resourceBundle.getString("about.title")));
        // The about text must start with the program name and version.
        assertTrue(FxTestSupport.onFx(() -> OpenWindows.pane(about).getContentText()).startsWith("Mp3TagsForTracks v4.6.0"));
        OpenWindows.press(about, ButtonBar.ButtonData.CANCEL_CLOSE);

        // there is no system browser here: the link reports it cannot be opened
        fire(item -> Controller.resourceBundle.getString("menuBarHelpWebsite").equals(item.getText()));
        // This error dialog is matched by a literal title, not a bundle entry.
        OpenWindows.press(OpenWindows.await(OpenWindows.titled("Cannot open Link")), ButtonBar.ButtonData.OK_DONE);

        fire(item -> Controller.resourceBundle.getString("menuBarHelpTutorial.dialog.title").equals(item.getText()));
        final Window video = OpenWindows.await(OpenWindows.titled(Controller.resourceBundle.getString("menuBarHelpTutorial.dialog.title")));
        // The tutorial window must hold a WebView, found by its style class.
        assertTrue(FxTestSupport.onFx(() -> video.getScene().getRoot().lookup(".web-view") instanceof WebView));
        // The window is closed by a close request, and the test waits until it is hidden so it
        // does not linger into the next test.
        OpenWindows.act(() -> video.fireEvent(new WindowEvent(video, WindowEvent.WINDOW_CLOSE_REQUEST)));
        FxTestSupport.waitFor(() -> !video.isShowing());
    }

    /**
     * Looks up the item on the JavaFX thread and fires it through act, so an exception from its
     * action fails the test; only items directly under a top-level menu are searched.
     */
    private static void fire(java.util.function.Predicate<MenuItem> filter) throws Exception {
        OpenWindows.act(FxTestSupport.onFx(() -> OpenWindows.menuItem(filter))::fire);
    }

    /**
     * True when any stylesheet of the main scene ends with the name, so a full URL matches a
     * relative path.
     */
    private static boolean stylesheetsEndWith(String name) throws Exception {
        return FxTestSupport.onFx(() -> Main.getStage().getScene().getStylesheets().stream().anyMatch(s -> s.endsWith(name)));
    }
}

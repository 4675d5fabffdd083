/*
 * Drives the settings dialog of a running program in one long test: it records the current values
 * of the listed keys, starts the program on a temporary folder with one mp3, then opens the dialog
 * several times, edits it, and saves or cancels it. After each save it checks what reached the
 * property store, the main window and the default Authenticator. Each dialog is opened only after
 * the previous one was closed by one of its buttons. An after-each hook writes the recorded values
 * back, so later tests see the settings as they were before.
 */
package mp3tag.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.Authenticator;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Window;

import mp3tag.Controller;
import mp3tag.FxTestSupport;
import mp3tag.IController;
import mp3tag.Main;
import mp3tag.OpenWindows;
import mp3tag.items.Mp3TableFile.Mp3TableFile;
import mp3tag.property.PropertyFileHandler;
import mp3tag.user.UserController;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The settings dialog shows the settings, saves them and they take effect; fresh settings keep the first save
 * format; an unusable replacement character is not taken.
 */
class SettingsDialogControllerTest {

    /**
     * The keys this test may change. Their values are captured before any change and written back
     * afterwards.
     */
    private static final List<String> KEYS = List.of("DefaultFolder", "includeSubfolders", "expressModusActivated",
            "sendErrorData", "filenameReplacementCharacter", "ShowAllAlbumCover", "FilteredWords", "SetVolume", "Volume",
            "SaveFormat", "synchronizeSettings", "automaticallyLogin", "playWithInternalMediaPlayer", "httpProxyUrl",
            "httpProxyPort", "httpsProxyUrl", "httpsProxyPort", "proxyUsername", "proxyPassword");

    private final PropertyFileHandler properties = PropertyFileHandler.getInstance();
    /**
     * Filled inside the test rather than here, so it holds the values as they are just before the
     * test. If the test fails before the capture, it stays empty and nothing is restored.
     */
    private final Map<String, String> before = new HashMap<>();

    @TempDir
    Path dir;

    @AfterEach
    void restoreSettings() {
        // Passes each captured value to setProperty, including the null values of keys that had
        // none.
        before.forEach(properties::setProperty);
    }

    @Test
    @SuppressWarnings("unchecked")
    void savesTheSettingsAndRefusesAnUnusableReplacementCharacter() throws Exception {
        // Must run before SaveFormat is cleared below, or the cleared value would be what gets
        // restored.
        KEYS.forEach(key -> before.put(key, properties.getProperty(key)));
        // fresh settings hold no save format of their own
        properties.setProperty("SaveFormat", null);
        // Starts the program on folder "a" under the temporary directory, which holds a single
        // mp3.
        FxTestSupport.startProgram(FxTestSupport.mp3Folder(dir.resolve("a"), "a.mp3"), "en", 1);

        // opened and cancelled, the settings keep the first save format in both fields
        final Window cancelled = openSettings();
        // With no stored save format, the dialog's combo shows element 2 of SAVE_FORMATES, and the
        // main window's combo is checked for the same element after the cancel.
        assertEquals(IController.SAVE_FORMATES[2], FxTestSupport.onFx(
                () -> ((ComboBox<String>) cancelled.getScene().lookup("#settingsSaveFormat")).getValue()));
        // Closes the window through its cancel button, found by its localized text.
        OpenWindows.close(cancelled, Controller.resourceBundle.getString("settings.cancel"));
        assertEquals(IController.SAVE_FORMATES[2], FxTestSupport.onFx(
                () -> OpenWindows.lookup("#saveFormat", ComboBox.class).getValue()));

        final Window settings = openSettings();
        OpenWindows.act(() -> {
            // Picks the user settings tab by its id. orElseThrow fails the test if the tab is
            // missing.
            final Tab userTab = ((TabPane) settings.getScene().lookup(".tab-pane")).getTabs().stream()
                    .filter(tab -> "userSettingsTab".equals(tab.getId())).findFirst().orElseThrow();
            // The tab is disabled exactly when the user controller holds no user data. Only then
            // must it carry the explanatory tooltip.
            assertEquals(UserController.getInstance().getUserData().isEmpty(), userTab.isDisable());
            if (userTab.isDisable()) {
                assertEquals(Controller.resourceBundle.getString("userSettings.disable.tooltip"), userTab.getTooltip().getText());
            }
            // "_" is the replacement character shown by default. The "/" typed next must be
            // refused on save.
            assertEquals("_", text(settings, "#settingReplacementCharacter").getText());
            text(settings, "#settingReplacementCharacter").setText("/");
        });
        OpenWindows.press(settings, Controller.resourceBundle.getString("settings.save"));
        // The stored value is still "_", so the "/" was not taken.
        assertEquals("_", properties.getProperty("filenameReplacementCharacter"));

        final Window second = openSettings();
        // An empty replacement character is refused in the same way, as the check after the save
        // shows.
        OpenWindows.act(() -> text(second, "#settingReplacementCharacter").setText(""));
        OpenWindows.press(second, Controller.resourceBundle.getString("settings.save"));
        assertEquals("_", properties.getProperty("filenameReplacementCharacter"));

        // Folder "b" holds two files. Once it is saved as the default folder, the main table is
        // expected to list exactly those two.
        final Path other = FxTestSupport.mp3Folder(dir.resolve("b"), "b1.mp3", "b2.mp3");
        final Window window = openSettings();
        OpenWindows.act(() -> {
            text(window, "#settingReplacementCharacter").setText("-");
            text(window, "#settingsDefaultFolder").setText(other.toString());
            ((TextArea) window.getScene().lookup("#settingsFilteredWords")).setText("Live, Remix");
            ((CheckBox) window.getScene().lookup("#expressMode")).setSelected(true);
            ((ComboBox<String>) window.getScene().lookup("#settingsSaveFormat")).setValue(IController.SAVE_FORMATES[0]);
        });
        OpenWindows.press(window, Controller.resourceBundle.getString("settings.save"));

        assertEquals("-", properties.getProperty("filenameReplacementCharacter"));
        assertEquals(other.toString(), properties.getProperty("DefaultFolder"));
        // The text "Live, Remix" is stored with "||" between the words and without the space after
        // the comma.
        assertEquals("Live||Remix", properties.getProperty("FilteredWords"));
        assertEquals("true", properties.getProperty("expressModusActivated"));
        assertEquals(IController.SAVE_FORMATES[0], properties.getProperty("SaveFormat"));
        final TableView<Mp3TableFile> table = FxTestSupport.onFx(
                () -> (TableView<Mp3TableFile>) Main.getStage().getScene().lookup("#dragndroparea"));
        // Polled rather than checked once: the table reload and the main window's express mode and
        // save format controls are expected to catch up with the save at some point after it.
        FxTestSupport.waitFor(() -> table.getItems().size() == 2
                && OpenWindows.lookup("#expressMode", CheckBox.class).isSelected()
                && IController.SAVE_FORMATES[0].equals(
                OpenWindows.lookup("#saveFormat", ComboBox.class).getValue()));

        // proxy credentials once saved are no longer given out when the proxy user is cleared
        final Window proxy = openSettings();
        // A proxy user and password are entered. The assertion after the save expects a default
        // Authenticator to be installed.
        OpenWindows.act(() -> {
            text(proxy, "#proxyUser").setText("proxy-user");
            text(proxy, "#proxyPassword").setText("proxy-secret");
        });
        OpenWindows.press(proxy, Controller.resourceBundle.getString("settings.save"));
        assertNotNull(Authenticator.getDefault());
        final Window cleared = openSettings();
        // Only the user field is cleared and the password field is left as it is. After this save,
        // no default Authenticator may remain.
        OpenWindows.act(() -> text(cleared, "#proxyUser").setText(""));
        OpenWindows.press(cleared, Controller.resourceBundle.getString("settings.save"));
        assertNull(Authenticator.getDefault());
    }

    /**
     * Asks the main controller on the FX thread to open the dialog, then waits for a window titled
     * with the settings menu text and returns it.
     */
    private static Window openSettings() throws Exception {
        OpenWindows.act(() -> Main.getInstance().getController().openSettingsDialog());
        return OpenWindows.await(OpenWindows.titled(Controller.resourceBundle.getString("menuBarSettings")));
    }

    /**
     * Unchecked cast: an id that is missing or names a control other than a TextField fails the
     * calling step.
     */
    private static TextField text(Window window, String id) {
        return (TextField) window.getScene().lookup(id);
    }
}

package mp3tag;

import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextField;
import javafx.stage.Window;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;

/**
 * Finds and answers the program's open dialogs, and records log messages, for the tests of the web jobs.
 */
public final class WebTestSupport {

    private WebTestSupport() {
    }

    /**
     * Starts the program in English on a folder with one MP3 file, unless it already runs.
     *
     * @throws Exception when the program does not start.
     */
    public static void startProgramOnce() throws Exception {
        if (Main.getStage() == null || !FxTestSupport.onFx(Main.getStage()::isShowing)) {
            FxTestSupport.startProgram(FxTestSupport.mp3Folder(Files.createTempDirectory("web"), "a.mp3"), "en", 1);
        }
    }

    /**
     * Waits for an open dialog whose header, content or title contains the text.
     *
     * @param text text to look for.
     * @return the dialog's pane.
     * @throws Exception when no such dialog opens within 20 seconds.
     */
    public static DialogPane waitForDialog(String text) throws Exception {
        final Predicate<DialogPane> matches = pane -> String.valueOf(pane.getHeaderText()).contains(text)
                || String.valueOf(pane.getContentText()).contains(text)
                || String.valueOf(((javafx.stage.Stage) pane.getScene().getWindow()).getTitle()).contains(text);
        final DialogPane[] found = new DialogPane[1];
        FxTestSupport.waitFor(() -> {
            for (Window window : Window.getWindows()) {
                if (window.isShowing() && window.getScene() != null
                        && window.getScene().getRoot().lookup(".dialog-pane") instanceof DialogPane pane && matches.test(pane)) {
                    found[0] = pane;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /**
     * Presses the dialog's button with the given button data.
     *
     * @param pane the dialog's pane.
     * @param data data of the button to press.
     * @throws Exception when there is no such button.
     */
    public static void press(DialogPane pane, ButtonBar.ButtonData data) throws Exception {
        FxTestSupport.onFx(() -> {
            final ButtonType type = pane.getButtonTypes().stream().filter(t -> t.getButtonData() == data).findFirst().orElseThrow();
            ((javafx.scene.control.Button) pane.lookupButton(type)).fire();
            return null;
        });
    }

    /**
     * @param pane the dialog's pane.
     * @return the text fields of the dialog (password fields included), in the order they are shown.
     * @throws Exception when the JavaFX thread does not answer.
     */
    public static List<TextField> fields(DialogPane pane) throws Exception {
        return FxTestSupport.onFx(() -> pane.lookupAll(".text-field").stream()
                .filter(TextField.class::isInstance).map(TextField.class::cast).toList());
    }

    /**
     * Records the messages logged while it is open.
     */
    public static final class LogRecorder extends AbstractAppender implements AutoCloseable {

        private final List<String> messages = new CopyOnWriteArrayList<>();

        /**
         * Starts recording the root logger's messages.
         */
        public LogRecorder() {
            super("test-recorder", null, null, true, Property.EMPTY_ARRAY);
            start();
            ((Logger) LogManager.getRootLogger()).addAppender(this);
        }

        @Override
        public void append(LogEvent event) {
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
            stop();
        }
    }
}

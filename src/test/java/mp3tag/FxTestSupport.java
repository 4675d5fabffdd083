package mp3tag;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.scene.control.TableView;
import javafx.stage.Stage;

import mp3tag.items.Mp3TableFile.Mp3TableFile;
import mp3tag.property.PropertyFileHandler;

/**
 * Starts the JavaFX toolkit for the tests, runs code on its thread and makes folders of MP3 files.
 */
public final class FxTestSupport {

    /**
     * Only static helpers; no instances.
     */
    private FxTestSupport() {
    }

    /**
     * Starts the JavaFX toolkit once.
     */
    public static void startFx() {
        // Platform.startup may run only once per JVM and throws IllegalStateException after that.
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // started by an earlier test
        }
        // Without this, hiding the last window would end the toolkit, and it cannot be started
        // again in the same JVM.
        Platform.setImplicitExit(false);
    }

    /**
     * Runs the given code on the JavaFX thread and waits for its result.
     *
     * @param callable code to run.
     * @param <T>      type of the result.
     * @return the result.
     * @throws Exception what the code throws.
     */
    public static <T> T onFx(Callable<T> callable) throws Exception {
        // Lets any test call this first, without its own setup.
        startFx();
        final CompletableFuture<T> future = new CompletableFuture<>();
        // Must not be called on the JavaFX thread itself: the task would queue behind the waiting
        // caller and the call would time out after 30 seconds.
        Platform.runLater(() -> {
            try {
                future.complete(callable.call());
            } catch (Throwable t) {
                future.completeExceptionally(t);
            }
        });
        try {
            return future.get(30, TimeUnit.SECONDS);
        } catch (java.util.concurrent.ExecutionException e) {
            // Exceptions come out unwrapped. An Error such as AssertionError is not an Exception,
            // so it stays wrapped in the ExecutionException.
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }

    /**
     * Waits until the condition, checked on the JavaFX thread, holds.
     *
     * @param condition condition to wait for.
     * @throws Exception when it does not hold within 20 seconds.
     */
    public static void waitFor(BooleanSupplier condition) throws Exception {
        // The 20 seconds count only between checks; each check may itself wait up to 30 seconds on
        // the JavaFX thread.
        final long end = System.currentTimeMillis() + 20_000;
        // The condition is checked before the deadline, so a condition that holds right after the
        // deadline still passes.
        while (!onFx(condition::getAsBoolean)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in time");
            }
            Thread.sleep(100);
        }
    }

    /**
     * Copies the test MP3 (tags: Test Artist, Test Song, Test Album, track 1) under the given names into the folder.
     *
     * @param folder folder to fill.
     * @param names  file names.
     * @return the folder.
     * @throws IOException when a file cannot be written.
     */
    public static Path mp3Folder(Path folder, String... names) throws IOException {
        // Also creates missing parent folders. Calling it again on an existing folder is allowed.
        Files.createDirectories(folder);
        for (String name : names) {
            // Every name gets the MP3 content, whatever its extension, so a name like "notes.txt"
            // becomes a non-MP3 file for the listing to skip.
            try (InputStream in = FxTestSupport.class.getResourceAsStream("test.mp3")) {
                // Replacing lets a test fill the same folder again with the same names.
                Files.copy(in, folder.resolve(name), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        return folder;
    }

    /**
     * Starts the program as a user does (splash, then the main window) on the given folder and language,
     * without the first-start wizard, update check or messages, and waits for the table to fill.
     *
     * @param folder   default folder.
     * @param language language code.
     * @param files    number of files expected in the table.
     * @return the table of the main window.
     * @throws Exception when the program does not start.
     */
    @SuppressWarnings("unchecked")
    public static TableView<Mp3TableFile> startProgram(Path folder, String language, int files) throws Exception {
        // The settings must be written before start, which reads them.
        settingsForStart(folder, language, false);
        onFx(() -> {
            // Only one main window stays open when a test starts the program a second time.
            if (Main.getStage() != null) {
                Main.getStage().hide();
            }
            new Main().start(new Stage());
            return null;
        });
        waitFor(() -> Main.getStage().getScene() != null && Main.getStage().isShowing());
        final TableView<Mp3TableFile> table =
                onFx(() -> (TableView<Mp3TableFile>) Main.getStage().getScene().lookup("#dragndroparea"));
        // Times out unless the count matches the files the program lists in the folder.
        waitFor(() -> table.getItems().size() == files);
        return table;
    }

    /**
     * Sets the settings for the next start of the program on the given folder and language, without update check,
     * messages or donate reminder.
     *
     * @param folder     default folder.
     * @param language   language code.
     * @param firstStart whether the first-start wizard shows.
     */
    public static void settingsForStart(Path folder, String language, boolean firstStart) {
        final PropertyFileHandler properties = PropertyFileHandler.getInstance();
        properties.setProperty("DefaultFolder", folder.toString());
        properties.setProperty("Language", language);
        properties.setProperty("firstStart", String.valueOf(firstStart));
        // Today's date as the last check skips the update check.
        properties.setProperty("LastUpdateCheck", LocalDate.now().toString());
        // A last message date far in the future means no message counts as new.
        properties.setProperty("lastMessageDate", "2999-01-01 00:00:00");
        // no donate reminder (10th and every 50th start) in the middle of a test run
        properties.setProperty("startCounter", "0");
    }

    /**
     * Forgets the folder and save format that a reload of the main window keeps, so that the next start does not take
     * them over.
     *
     * @throws ReflectiveOperationException when the kept folder cannot be reset.
     */
    public static void forgetKeptFolderAndSaveFormat() throws ReflectiveOperationException {
        // These static fields outlive the window, so the next start would take them over.
        Controller.SAVE_FORMAT_TMP = null;
        final Field directory = Controller.class.getDeclaredField("CURRENT_DIRECTORY_TMP");
        directory.setAccessible(true);
        // A static field, so the target object is null.
        directory.set(null, null);
    }
}

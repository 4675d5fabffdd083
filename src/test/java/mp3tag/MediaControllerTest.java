/*
 * Plays an MP3 in the main window's media controller through simulated clicks and checks the
 * player's state after each control. The private MediaPlayer is read by reflection from the
 * controller on every poll, because stopping releases it and sets the field to null. Beforehand
 * one file is lengthened by rewriting it, so seeking and the time label land well inside the
 * track.
 */
package mp3tag;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.TableView;
import javafx.scene.input.MouseButton;
import javafx.scene.media.MediaPlayer;

import mp3tag.items.Mp3TableFile.Mp3TableFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The music player plays the selected file on a double-click and follows its buttons and slider.
 */
class MediaControllerTest {

    @TempDir
    Path dir;

    @Test
    void doubleClickPlaysAndTheButtonsControlThePlayer() throws Exception {
        // longMp3 runs after mp3Folder has copied the files and before the program starts, so the
        // table loads the lengthened file.
        final TableView<Mp3TableFile> table = FxTestSupport.startProgram(longMp3(FxTestSupport.mp3Folder(dir, "a.mp3", "b.mp3")), "en", 2);
        OpenWindows.act(() -> {
            table.getSelectionModel().clearSelection();
            // The row of a.mp3 is picked by name, so the test does not depend on the table's
            // order.
            table.getSelectionModel().select(table.getItems().indexOf(table.getItems().stream()
                    .filter(file -> file.getName().equals("a.mp3")).findFirst().orElseThrow()));
        });
        final int row = FxTestSupport.onFx(() -> table.getSelectionModel().getSelectedIndex());
        // The selected index is read on the JavaFX thread and used to find the shown row cell to
        // double-click.
        OpenWindows.clickRow(row, MouseButton.PRIMARY, 2);
        FxTestSupport.waitFor(() -> status() == MediaPlayer.Status.PLAYING);
        // While a file plays, the pause button shows and stop is enabled.
        assertTrue(FxTestSupport.onFx(() -> control("#musicPlayerPause").isVisible() && !control("#musicPlayerStop").isDisable()));

        click("#musicPlayerPause");
        FxTestSupport.waitFor(() -> status() == MediaPlayer.Status.PAUSED);
        // dragging the slider to the middle seeks there and the time shows position and length; then it plays on
        final Slider slider = (Slider) control("#musicPlayerPosition");
        OpenWindows.act(() -> {
            // Setting valueChanging marks a drag in progress, so the value 50 acts like dragging
            // to the middle, about minute 30 of an hour-long track.
            slider.setValueChanging(true);
            slider.setValue(50);
        });
        // Two minutes either side of minute 30 are accepted.
        FxTestSupport.waitFor(() -> Math.abs(player().getCurrentTime().toMinutes() - 30) < 2);
        // the time is read while paused: the null device of the tests may play far faster than real time
        OpenWindows.act(() -> {
            slider.setValue(51);
            slider.setValueChanging(false);
        });
        // Ending the drag at 51 completes the seek; the label must show a position from 0:30 to
        // 0:59 over a length from 1:00 to 1:09.
        FxTestSupport.waitFor(() -> ((Label) control("#musicPlayerPlayTime")).getText().matches("0:[3-5]\\d:\\d\\d/1:0\\d:\\d\\d"));
        click("#musicPlayerPlay");
        FxTestSupport.waitFor(() -> status() == MediaPlayer.Status.PLAYING);

        // the stopped player is released
        final List<MediaPlayer.Status> statuses = new CopyOnWriteArrayList<>();
        // The listener records every status from here on, so DISPOSED can still be checked after
        // the field is set to null.
        OpenWindows.act(() -> player().statusProperty().addListener((observable, old, status) -> statuses.add(status)));
        click("#musicPlayerStop");
        // After stop the field becomes null, play shows again and stop is disabled.
        FxTestSupport.waitFor(() -> player() == null);
        assertTrue(FxTestSupport.onFx(() -> control("#musicPlayerPlay").isVisible() && control("#musicPlayerStop").isDisable()));
        FxTestSupport.waitFor(() -> statuses.contains(MediaPlayer.Status.DISPOSED));

        // Play of the context menu while a file plays starts it again
        click("#musicPlayerPlay");
        FxTestSupport.waitFor(() -> status() == MediaPlayer.Status.PLAYING);
        // The row is right-clicked twice so its context menu exists, then Play is fired while the
        // file already plays.
        OpenWindows.act(OpenWindows.contextMenuItem(row, Controller.resourceBundle.getString("dragndroptable.contextmenu.playFile"))::fire);
        // The sleep lets the restart begin before polling, so the wait below does not pass on the
        // status from before the restart.
        Thread.sleep(500);
        FxTestSupport.waitFor(() -> status() == MediaPlayer.Status.PLAYING);
        click("#musicPlayerStop");
        FxTestSupport.waitFor(() -> player() == null);
    }

    // makes a.mp3 an hour long: its audio frames without the first (the length header) repeated
    private static Path longMp3(Path folder) throws IOException {
        final byte[] mp3 = Files.readAllBytes(folder.resolve("a.mp3"));
        // An ID3v2 header is 10 bytes and bytes 6 to 9 hold the tag size in 7 bits each, so this
        // is the offset of the first audio frame; bytes 0, 0, 2, 1 give 2<<7 | 1 = 257 and an
        // offset of 267.
        final int audio = 10 + ((mp3[6] & 0x7f) << 21 | (mp3[7] & 0x7f) << 14 | (mp3[8] & 0x7f) << 7 | mp3[9] & 0x7f);
        // Starting 4 bytes past the first frame's start skips its own sync word.
        int second = audio + 4;
        // Scans for the next frame sync, a byte 0xFF followed by a byte with its top three bits
        // set; the file must contain a second frame.
        while ((mp3[second] & 0xff) != 0xff || (mp3[second + 1] & 0xe0) != 0xe0) {
            second++;
        }
        try (OutputStream out = Files.newOutputStream(folder.resolve("a.mp3"))) {
            // The tag bytes are written unchanged, so the file keeps its tags.
            out.write(mp3, 0, audio);
            // Every frame from the second to the end of the file is written 1200 times in a row,
            // which multiplies the track length.
            for (int i = 0; i < 1200; i++) {
                out.write(mp3, second, mp3.length - second);
            }
        }
        return folder;
    }

    private static Node control(String id) {
        return Main.getStage().getScene().lookup(id);
    }

    private static void click(String id) throws Exception {
        FxTestSupport.onFx(() -> OpenWindows.click(control(id), MouseButton.PRIMARY, 1));
    }

    private static MediaPlayer.Status status() {
        final MediaPlayer player = player();
        // Null while no player exists, so a wait for a particular status keeps polling.
        return player == null ? null : player.getStatus();
    }

    // the player of the main window's media controller
    private static MediaPlayer player() {
        try {
            // Both fields are private and are read afresh on each call, so a released player shows
            // up as null.
            final Field controllerField = Controller.class.getDeclaredField("mediaController");
            controllerField.setAccessible(true);
            final Field playerField = MediaController.class.getDeclaredField("mediaPlayer");
            playerField.setAccessible(true);
            return (MediaPlayer) playerField.get(controllerField.get(Main.getInstance().getController()));
        } catch (ReflectiveOperationException e) {
            // Reflection failures are rethrown unchecked so the lambdas passed to waitFor and onFx
            // can call this method.
            throw new IllegalStateException(e);
        }
    }
}

/*
 * Cuts an mp3 file by working on its temporary copy. The constructor parses the copy once with
 * mp3agic. createCustomizeWindow shows a modal window with start and end sliders. On save,
 * saveCutSong reads the copy's bytes and uses cutFrames to keep the tag areas plus only the frames
 * whose start time lies in the chosen range. It then writes the result back to the copy and calls
 * the handler's renameFile. The byte offsets cutFrames uses come from the parse done in the
 * constructor, so they describe the copy as it was then.
 */
package mp3tag.manipulateAudio;

import com.github.fsmeins.traynotification.notification.NotificationType;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.MpegFrame;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.UnsupportedTagException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ResourceBundle;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.image.Image;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import mp3tag.Controller;
import mp3tag.Main;
import mp3tag.dialogHandler.StaticAlertHandler;
import mp3tag.dialogHandler.StaticNotificationHandler;
import mp3tag.items.TemporaryFileHandler;
import mp3tag.property.PropertyFileHandler;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Cuts a song to a chosen start and end time. Works on the temporary copy of the file
 * and replaces the original file on saving.
 */
public class ManipulateAudio {

    private final Logger logger = LogManager.getLogger(ManipulateAudio.class);

    private final ResourceBundle bundle = Controller.resourceBundle;
    private final TemporaryFileHandler temporaryFileHandler;
    /**
     * Parsed once from the temporary copy; gives the song length and the start, end and Xing
     * offsets.
     */
    private final Mp3File mp3File;

    /**
     * @param temporaryFileHandler the temporary copy of the file to cut
     * @throws IOException             cannot read the copy
     * @throws UnsupportedTagException the tag of the file is not supported
     * @throws InvalidDataException    the file is no mp3 file
     */
    public ManipulateAudio(TemporaryFileHandler temporaryFileHandler) throws IOException, UnsupportedTagException, InvalidDataException {
        this.temporaryFileHandler = temporaryFileHandler;
        this.mp3File = new Mp3File(temporaryFileHandler.getTemporaryFile());
    }

    /**
     * Opens the window to choose start and end time and waits until it is closed.
     * Save writes the cut song over the original file, cancel leaves it as it is.
     */
    public void createCustomizeWindow() {
        // The length is a double, so fractions of a second are kept; for example, 215400 ms gives
        // sliders ranging from 0 to 215.4.
        double lengthInSeconds = mp3File.getLengthInMilliseconds() / 1000.0;
        // the song keeps at least one second
        double minimumLength = Math.min(1, lengthInSeconds);

        // minimumLength is 1 unless the song is shorter; for example, a 0.6 s song gives 0.6, so
        // start must stay at 0 and end at 0.6.
        Slider startSlider = new Slider(0, lengthInSeconds, 0);
        Slider endSlider = new Slider(0, lengthInSeconds, lengthInSeconds);
        Label startTime = new Label(formatTime(0));
        Label endTime = new Label(formatTime(lengthInSeconds));
        Label cutLength = new Label(formatTime(lengthInSeconds));

        // If start comes within minimumLength of end, it is reset; the reset fires this listener
        // again, and that second run updates the labels. For example, with end at 120 and start
        // dragged to 125, start becomes 119, showing 01:59 and a length of 00:01.
        startSlider.valueProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue.doubleValue() > endSlider.getValue() - minimumLength) {
                startSlider.setValue(endSlider.getValue() - minimumLength);
            }
            startTime.setText(formatTime(startSlider.getValue()));
            cutLength.setText(formatTime(endSlider.getValue() - startSlider.getValue()));
        });
        // Mirrors the start listener: end is pushed up to start plus minimumLength.
        endSlider.valueProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue.doubleValue() < startSlider.getValue() + minimumLength) {
                endSlider.setValue(startSlider.getValue() + minimumLength);
            }
            endTime.setText(formatTime(endSlider.getValue()));
            cutLength.setText(formatTime(endSlider.getValue() - startSlider.getValue()));
        });

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.add(new Label(bundle.getString("manipulateAudio.start")), 0, 0);
        grid.add(startSlider, 1, 0);
        grid.add(startTime, 2, 0);
        grid.add(new Label(bundle.getString("manipulateAudio.end")), 0, 1);
        grid.add(endSlider, 1, 1);
        grid.add(endTime, 2, 1);
        grid.add(new Label(bundle.getString("manipulateAudio.length")), 0, 2);
        grid.add(cutLength, 2, 2);
        GridPane.setHgrow(startSlider, Priority.ALWAYS);
        GridPane.setHgrow(endSlider, Priority.ALWAYS);

        Stage stage = new Stage();
        Button saveButton = new Button(bundle.getString("manipulateAudio.save"));
        saveButton.setDefaultButton(true);
        saveButton.setOnAction(event -> {
            // If both sliders are still at their ends, nothing is written. Otherwise the seconds
            // are rounded to milliseconds (12.3456 s becomes 12346 ms), and the window closes only
            // when saving succeeds.
            if (startSlider.getValue() <= 0 && endSlider.getValue() >= lengthInSeconds) {
                logger.info("Nothing to cut");
                stage.close();
            } else if (saveCutSong(Math.round(startSlider.getValue() * 1000), Math.round(endSlider.getValue() * 1000))) {
                stage.close();
            }
        });
        Button cancelButton = new Button(bundle.getString("customizeButtonCancel"));
        cancelButton.setCancelButton(true);
        cancelButton.setOnAction(event -> stage.close());
        HBox buttons = new HBox(10, cancelButton, saveButton);
        buttons.setAlignment(Pos.CENTER_RIGHT);

        VBox root = new VBox(20, new Label(temporaryFileHandler.getOriginalFile().getName()), grid, buttons);
        root.setPadding(new Insets(20));
        root.setPrefWidth(500);

        Scene scene = new Scene(root);
        // Uses the stylesheet named by the Theme setting, with theme.css as the default.
        scene.getStylesheets().add(String.valueOf(getClass().getClassLoader().getResource(
                "fxml/" + PropertyFileHandler.getInstance().getProperty("Theme", "theme.css"))));
        stage.setScene(scene);
        stage.setTitle(bundle.getString("manipulateAudio.title"));
        stage.getIcons().add(new Image(String.valueOf(ManipulateAudio.class.getResource("/images/icon_logo.png"))));
        // Modal and owned by the main stage when there is one; showAndWait below blocks the caller
        // until the window is closed.
        stage.initModality(Modality.APPLICATION_MODAL);
        if (Main.getStage() != null) {
            stage.initOwner(Main.getStage());
        }
        stage.showAndWait();
    }

    // writes the frames from start to end with the tags into the original file, false on an error
    private boolean saveCutSong(long startMillis, long endMillis) {
        logger.info("Cut " + temporaryFileHandler.getOriginalFile() + " from " + startMillis + " to " + endMillis + " ms");
        try {
            // Reads the whole current temporary copy into memory before cutting it.
            byte[] content = Files.readAllBytes(temporaryFileHandler.getTemporaryFile().toPath());
            temporaryFileHandler.writeContentToTemporaryFile(cutFrames(content, startMillis, endMillis));
            // The cut bytes are written to the copy before renameFile, and the name it returns is
            // shown in the notification.
            String savedFile = temporaryFileHandler.renameFile();
            StaticNotificationHandler.createNotification(NotificationType.SUCCESS,
                    bundle.getString("notification.saveSong.title"),
                    bundle.getString("notification.saveSong.content") + " " + savedFile);
            return true;
        } catch (IOException e) {
            logger.error("Cannot save cut song " + temporaryFileHandler.getOriginalFile(), e);
            StaticAlertHandler.createAlert(Alert.AlertType.ERROR,
                    bundle.getString("manipulateAudio.saveerror.title"),
                    bundle.getString("manipulateAudio.saveerror.content"));
            return false;
        }
    }

    /*
     * Keeps the bytes before the first frame (the ID3v2 tag), the whole frames starting within [start, end)
     * and the bytes after the last frame (the ID3v1 tag). A VBR info frame is left out, as its frame count
     * would no longer fit.
     */
    private byte[] cutFrames(byte[] content, long startMillis, long endMillis) {
        ByteArrayOutputStream cutContent = new ByteArrayOutputStream(content.length);
        // getEndOffset is treated as inclusive, so adding 1 gives an exclusive end, which is then
        // capped at the array length.
        int audioStart = mp3File.getStartOffset();
        int audioEnd = Math.min(mp3File.getEndOffset() + 1, content.length);

        // With a Xing frame, the prefix stops at its offset; the loop starts at audioStart, so the
        // bytes in between are not copied.
        cutContent.write(content, 0, mp3File.getXingOffset() >= 0 ? mp3File.getXingOffset() : audioStart);

        double frameStartMillis = 0;
        int offset = audioStart;
        // A frame header needs four bytes; where none parses, the scan moves forward one byte at a
        // time.
        while (offset + 4 <= audioEnd) {
            MpegFrame frame;
            try {
                frame = new MpegFrame(content[offset], content[offset + 1], content[offset + 2], content[offset + 3]);
            } catch (InvalidDataException e) {
                // no frame header here, search the next one
                offset++;
                continue;
            }
            // A frame cut short by audioEnd is copied only up to audioEnd; a length of zero or
            // less moves on by one byte so the loop keeps advancing.
            int frameLength = Math.min(frame.getLengthInBytes(), audioEnd - offset);
            if (frameLength <= 0) {
                offset++;
                continue;
            }
            // A frame is kept when its start time falls in [start, end); elapsed time still counts
            // skipped frames, so later frames keep their real positions.
            if (frameStartMillis >= startMillis && frameStartMillis < endMillis) {
                cutContent.write(content, offset, frameLength);
            }
            // Frame duration equals samples divided by sample rate; for example, 1152 samples at
            // 44100 Hz is about 26.12 ms.
            frameStartMillis += getSamplesPerFrame(frame) * 1000.0 / frame.getSampleRate();
            offset += frameLength;
        }

        // The bytes after the audio are appended unchanged; nothing is appended when audioEnd
        // equals the array length.
        cutContent.write(content, audioEnd, content.length - audioEnd);
        return cutContent.toByteArray();
    }

    /**
     * Returns 384 for layer I, 576 for layer III in MPEG 2 or 2.5, and 1152 otherwise (layer II,
     * and layer III in MPEG 1).
     */
    private static int getSamplesPerFrame(MpegFrame frame) {
        if (MpegFrame.MPEG_LAYER_1.equals(frame.getLayer())) {
            return 384;
        }
        if (MpegFrame.MPEG_LAYER_3.equals(frame.getLayer()) && !MpegFrame.MPEG_VERSION_1_0.equals(frame.getVersion())) {
            return 576;
        }
        return 1152;
    }

    /**
     * Drops the fraction and shows mm:ss, with minutes not wrapping at 60; for example, 215.9
     * gives "03:35" and 3725 gives "62:05".
     */
    private static String formatTime(double seconds) {
        int wholeSeconds = (int) seconds;
        return String.format("%02d:%02d", wholeSeconds / 60, wholeSeconds % 60);
    }
}

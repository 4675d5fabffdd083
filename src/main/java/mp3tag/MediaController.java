/*
 * Drives music playback for a selected file and keeps the play, pause, stop, seek buttons,
 * position slider and time label in step with a JavaFX MediaPlayer. The constructor wires every
 * control handler once. playMusic either resumes a paused player or builds a new player on a
 * temporary copy of the file given to setCurrentFile. Player listeners and the controls all funnel
 * into updateValues, which refreshes label, slider and track colour on the FX thread and, after a
 * stop, disposes the player. The fields mediaPlayer and duration are shared by all handlers and
 * are null whenever no player is loaded or ready.
 */
package mp3tag;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.util.Duration;

import mp3tag.items.TemporaryFileHandler;

/**
 * MediaController class
 * <p>
 * Controller for controlling media elements for playing and stopping music.
 */
public class MediaController {

    private static final int MINUTE_IN_SECONDS = 60;
    private static final int ONE_HOUR_VALUE = 3600;
    private static final String TIME_FORMATING_WITH_HOURS = "%d:%02d:%02d";
    private static final String TIME_FORMATING_MINUTES = "%02d:%02d";

    private final Button playButton;
    private final Button pauseButton;
    private final Button stopButton;
    private final Button forwardButton;
    private final Button backwardButton;
    private final Slider positionSlider;
    private final Label playTime;

    /**
     * Slider's inner track node, looked up lazily on first update and then cached so its fill
     * colour can be restyled.
     */
    private StackPane track;
    /**
     * Null until the first play and again after a stop reset; handlers read it at event time, not
     * at wiring time.
     */
    private MediaPlayer mediaPlayer;

    /**
     * The temporary copy being played, not the user's file.
     */
    private File currentFile;
    private File originalFile;
    /**
     * Total length of the current media; null from the start of a fresh play until the player
     * reports ready.
     */
    private Duration duration;

    /**
     * Constructor
     * <p>
     * Used to set the needed control elements.
     *
     * @param playButton     playButton
     * @param pauseButton    pauseButton
     * @param stopButton     stopButton
     * @param forwardButton  forwardButton
     * @param backwardButton backwardButton
     * @param positionSlider positionSlider
     * @param playTime       playTime
     */
    public MediaController(final Button playButton, final Button pauseButton, final Button stopButton,
                           final Button forwardButton, final Button backwardButton, final Slider positionSlider,
                           final Label playTime) {

        this.playButton = playButton;
        this.pauseButton = pauseButton;
        this.stopButton = stopButton;
        this.forwardButton = forwardButton;
        this.backwardButton = backwardButton;
        this.positionSlider = positionSlider;
        this.playTime = playTime;

        // Handlers are registered once here; they look up mediaPlayer when fired, so later player
        // replacements need no rewiring.
        initMediaControls();
    }

    /**
     * method: formatTime
     * <p>
     * Formats the time from seconds format in human readable form.
     *
     * @param elapsed  elapsed time
     * @param duration total time
     * @return format path time
     */
    private static String formatTime(final Duration elapsed, final Duration duration) {

        // Fractions are floored, so 75.9 s shows as 01:15.
        int intElapsed = (int) Math.floor(elapsed.toSeconds());
        int elapsedHours = intElapsed / ONE_HOUR_VALUE;
        int durationHours;

        if (elapsedHours > 0) {
            intElapsed -= elapsedHours * ONE_HOUR_VALUE;
        }

        // Example: 3725 s gives 1 hour, leaving 125 s, so 2 minutes and 5 seconds, shown as
        // 1:02:05.
        final int elapsedMinutes = intElapsed / MINUTE_IN_SECONDS;
        final int elapsedSeconds = intElapsed - elapsedMinutes * MINUTE_IN_SECONDS;

        // Duration.UNKNOWN compares as not greater than zero, so unknown or zero lengths fall
        // through to the elapsed-only formats below.
        if (duration.greaterThan(Duration.ZERO)) {

            int intDuration = (int) Math.floor(duration.toSeconds());
            durationHours = intDuration / ONE_HOUR_VALUE;

            if (durationHours > 0) {
                intDuration -= durationHours * ONE_HOUR_VALUE;
            }

            final int durationMinutes = intDuration / MINUTE_IN_SECONDS;
            final int durationSeconds = intDuration - durationMinutes * MINUTE_IN_SECONDS;

            // Whether hours are shown depends on the total length; elapsed 75 s of 200 s gives
            // "01:15/03:20".
            if (durationHours > 0) {
                return String.format(TIME_FORMATING_WITH_HOURS + "/" + TIME_FORMATING_WITH_HOURS,
                        elapsedHours, elapsedMinutes, elapsedSeconds, durationHours, durationMinutes,
                        durationSeconds);
            }

            return String.format(TIME_FORMATING_MINUTES + "/" + TIME_FORMATING_MINUTES, elapsedMinutes,
                    elapsedSeconds, durationMinutes,
                    durationSeconds);
        }

        if (elapsedHours > 0) {
            return String.format(TIME_FORMATING_WITH_HOURS, elapsedHours,
                    elapsedMinutes, elapsedSeconds);
        }

        return String.format(TIME_FORMATING_MINUTES, elapsedMinutes, elapsedSeconds);
    }

    /**
     * method: setCurrentFile
     * <p>
     * To set the current playing/selected file.
     *
     * @param currentFile the current selected file
     */
    public void setCurrentFile(final File currentFile) {

        // A null file disables play and slider but leaves the previously set originalFile in
        // place.
        if (currentFile == null) {
            setDisable();
            return;
        }

        this.originalFile = currentFile;
        playButton.setDisable(false);
        positionSlider.setDisable(false);
    }

    /**
     * getOriginalFilePath
     * <p>
     * returns the original file path
     *
     * @return the original file path as a String
     */
    public String getOriginalFilePath() {

        if (this.originalFile != null) {
            return originalFile.getPath();
        }

        return null;
    }

    /**
     * method: stopPlaying
     * <p>
     * To stop the current playing file.
     */
    public void stopPlaying() {

        if (mediaPlayer != null) {

            mediaPlayer.stop();

            playButton.setVisible(true);
            pauseButton.setVisible(false);

            backwardButton.setDisable(true);
            forwardButton.setDisable(true);
            stopButton.setDisable(true);

            // Passing true makes the queued UI update dispose the player and clear the slider and
            // label.
            updateValues(true);
        }
    }

    /**
     * method: playMusic
     * <p>
     * To play the current selected file.
     * <p>
     * A paused player is resumed, otherwise a temporary copy of the selected file is played.
     */
    public void playMusic() {

        // Resuming keeps the existing player and position; any other status creates a fresh
        // temporary copy and player.
        if (mediaPlayer != null && mediaPlayer.getStatus() == MediaPlayer.Status.PAUSED) {
            mediaPlayer.play();

            pauseButton.setVisible(true);
            playButton.setVisible(false);
        } else {

            TemporaryFileHandler temporaryFileHandler;

            try {
                temporaryFileHandler = new TemporaryFileHandler(originalFile);
            } catch (IOException e) {
                throw new UncheckedIOException("Temporary FileHandler Exception", e);
            }

            currentFile = temporaryFileHandler.getTemporaryFile();

            if (currentFile != null) {

                // Cleared so slider handlers cannot seek with the previous track's length before
                // the new media is ready.
                duration = null;
                initMediaPlayer(currentFile);
                mediaPlayer.stop();
                mediaPlayer.play();
                positionSlider.setDisable(false);

                mediaPlayer.currentTimeProperty()
                        .addListener((observable, oldValue, newValue) -> {
                            // Time updates arrive often; only those within the first 100 ms of
                            // each second trigger a refresh, so 12050 ms updates but 12500 ms does
                            // not.
                            if (newValue.toMillis() % 1000 < 100) {
                                updateValues(false);
                            }
                        });

                // Length is known only once the media is ready, so duration is filled in here and
                // the display refreshed.
                mediaPlayer.setOnReady(() -> {
                    if (mediaPlayer != null) {
                        duration = mediaPlayer.getMedia()
                                .getDuration();
                        updateValues(false);
                    }
                });

                playButton.setVisible(false);
                pauseButton.setVisible(true);

                backwardButton.setDisable(false);
                forwardButton.setDisable(false);
                stopButton.setDisable(false);
            }
        }

        // Set after either branch so reaching the end runs the same stop and reset as the stop
        // button.
        mediaPlayer.setOnEndOfMedia(this::stopPlaying);
    }

    /**
     * Setter for disable all needed elements.
     */
    public void setDisable() {
        playButton.setDisable(true);
        positionSlider.setDisable(true);
    }

    /**
     * method: initMediaPlayer
     * <p>
     * Inits the JavaFX MediaPlayer with a new file.
     *
     * @param currentFile the new file
     */
    private void initMediaPlayer(final File currentFile) {

        // Media takes a URI string; toASCIIString escapes characters outside ASCII in the path.
        final Media media = new Media(currentFile.toURI()
                .toASCIIString());
        mediaPlayer = new MediaPlayer(media);
    }

    /**
     * method: initMediaControls
     * <p>
     * Inits all needed methods for mediaControlling
     */
    private void initMediaControls() {

        playButton.addEventHandler(MouseEvent.MOUSE_CLICKED, _ev -> playMusic());
        stopButton.addEventHandler(MouseEvent.MOUSE_CLICKED, _ev -> stopPlaying());

        pauseButton.addEventHandler(MouseEvent.MOUSE_CLICKED, _ev -> {

            // Pausing only acts while playing, so a stray click on a stopped or missing player
            // changes nothing.
            if (mediaPlayer != null && mediaPlayer.getStatus() == MediaPlayer.Status.PLAYING) {
                mediaPlayer.pause();

                pauseButton.setVisible(false);
                playButton.setVisible(true);
            }
        });

        // Jumps 10 seconds back or forward from the current position.
        backwardButton.addEventHandler(MouseEvent.MOUSE_CLICKED,
                _ev -> mediaPlayer.seek(mediaPlayer.getCurrentTime().subtract(Duration.seconds(10))));
        forwardButton.addEventHandler(MouseEvent.MOUSE_CLICKED,
                _ev -> mediaPlayer.seek(mediaPlayer.getCurrentTime().add(Duration.seconds(10))));

        positionSlider.valueProperty()
                .addListener(ov -> {

                    // Seeks only while the user drags, so the programmatic setValue in
                    // updateValues does not feed back into another seek. The slider runs 0 to 100:
                    // value 40 of a 200 s track seeks to 80 s.
                    if (positionSlider.isValueChanging()) {

                        if (duration != null && mediaPlayer != null) {
                            mediaPlayer.seek(duration.multiply(positionSlider.getValue() / 100.0));
                        }
                        updateValues(false);
                    }
                });

        positionSlider
                .setOnMouseClicked(event -> {

                    if (event.getButton() == MouseButton.PRIMARY) {

                        // Click position as a fraction of slider width: x 150 on a 300 px slider
                        // seeks to half the track.
                        final double mouseX = event.getX();
                        final double percent = mouseX / positionSlider.getWidth();

                        if (mediaPlayer != null && duration != null) {

                            mediaPlayer.seek(duration.multiply(percent));

                            updateValues(false);
                        }
                    }
                });
    }

    /**
     * method: updateValues
     * <p>
     * Update the values in the media controller if needed.
     *
     * @param resetPlayer reset the player for next loop.
     */
    private void updateValues(final boolean resetPlayer) {

        if (track == null) {
            track = (StackPane) positionSlider.lookup(".track");
        }

        // Player listeners may fire off the FX thread, so all control changes are queued onto it.
        Platform.runLater(() -> {

            // Until duration is set nothing is updated, including the reset requested by
            // stopPlaying.
            if (mediaPlayer != null && playTime != null && positionSlider != null && duration != null) {

                final Duration currentTime = mediaPlayer.getCurrentTime();
                playTime.setText(formatTime(currentTime, duration));

                // An unknown length leaves nothing to seek against, so the slider stays disabled.
                positionSlider.setDisable(duration.isUnknown());

                if (!positionSlider.isDisabled() && duration.greaterThan(Duration.ZERO)
                        && !positionSlider.isValueChanging()) {
                    // currentTime divided by the length in ms yields a fraction; 50000 ms of
                    // 200000 ms gives 0.25, so the slider is set to 25.
                    positionSlider.setValue(currentTime.divide(duration.toMillis())
                            .toMillis() * 100.0);
                }

                // Paints the track orange up to the slider's integer percent and grey after it,
                // e.g. orange to 25% then grey.
                String style = String.format(
                        "-fx-background-color: linear-gradient(to right, #ffb400 %d%%, #c3c3c3 %d%%);",
                        positionSlider.valueProperty()
                                .intValue(),
                        positionSlider.valueProperty()
                                .intValue());

                track.setStyle(style);

                // Reset runs after the display update so the last position is drawn before the
                // player is released and the controls cleared.
                if (resetPlayer) {

                    mediaPlayer.dispose();
                    mediaPlayer = null;
                    positionSlider.setValue(0.0);
                    positionSlider.setDisable(true);
                    playTime.setText("");
                }
            }
        });
    }
}

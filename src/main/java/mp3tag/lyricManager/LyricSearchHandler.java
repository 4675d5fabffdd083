/*
 * Runs a lyric search for one table file in the background and records the outcome on that file.
 * The constructor captures the search texts, the file and the button, and builds a JavaFX Service
 * whose task asks OnotesLyricManager for matches. searchForSongLyric restarts that service. On
 * success it stores a LyricSearchResult on the file and sets a pulsing check icon on the button
 * when there are hits. On failure it stores an empty result.
 */
package mp3tag.lyricManager;

import de.jensd.fx.glyphs.GlyphsDude;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.animation.ScaleTransition;
import javafx.application.Platform;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.scene.control.Button;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.util.Duration;

import mp3tag.Controller;
import mp3tag.items.Mp3TableFile.Mp3TableFile;
import mp3tag.selectionHandler.LyricSearchResult;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LyricSearchHandler {

    /**
     * A Service can be restarted, so this one instance serves every search made through the
     * handler.
     */
    private final Service<List<LyricResult>> searchLyric;

    private final String artistSearchFieldText;
    private final String songSearchFieldText;

    private final Mp3TableFile selectedMp3File;

    private final Button searchLyricButton;

    private final Logger logger = LogManager.getLogger(LyricSearchHandler.class);

    private final ResourceBundle bundle = Controller.resourceBundle;

    private final AbstractLyricManager onotesLyricManager = new OnotesLyricManager(bundle);

    public LyricSearchHandler(String artistSearchFieldText, String songSearchFieldText, Mp3TableFile selectedMp3File,
                              Button searchLyricButton) {
        this.artistSearchFieldText = artistSearchFieldText;
        this.songSearchFieldText = songSearchFieldText;
        this.selectedMp3File = selectedMp3File;
        this.searchLyricButton = searchLyricButton;

        // lyric search service
        searchLyric = new Service<List<LyricResult>>() {

            @Override
            protected Task<List<LyricResult>> createTask() {
                return new Task<List<LyricResult>>() {
                    @Override
                    protected List<LyricResult> call() throws Exception {
                        // A blank artist or song yields an empty list without any request.
                        // Otherwise the manager's return value, which may be null, becomes the
                        // service value.
                        if ( StringUtils.isNotEmpty(artistSearchFieldText) && StringUtils.isNotEmpty(songSearchFieldText) ) {
                            return onotesLyricManager.findSongs(artistSearchFieldText, songSearchFieldText);
                        }
                        return new ArrayList<>();
                    }
                };
            }
        };
    }

    public void searchForSongLyric() {
        logger.info("Start song search for " + artistSearchFieldText + " - " + songSearchFieldText);

        // restart itself cancels a running task before it starts a new one, so a repeated search
        // replaces the earlier one instead of running alongside it.
        if ( searchLyric.isRunning() ) {
            searchLyric.cancel();
        }
        searchLyric.restart();

        // store search result on the file
        searchLyric.setOnSucceeded(event -> {
            // The search texts are stored together with the results, so the file keeps the query
            // that produced them.
            selectedMp3File.setLyricSearchResult(new LyricSearchResult(artistSearchFieldText, songSearchFieldText,
                                                                       searchLyric.getValue()));


            if ( selectedMp3File.getLyricSearchResult().hasSearchResults() ) {
                addSongtextFoundToButton();
            }
            logger.info("Song Search for " + artistSearchFieldText + " - " + songSearchFieldText + " finished with "
                        + selectedMp3File.getLyricSearchResult().getLyricSearchResult());
        });
        searchLyric.setOnFailed(event -> {
            logger.error("Search for lyric has create an exception", searchLyric.getException());
            // A failure stores empty artist and song texts and an empty list, so the file still
            // carries a result object.
            selectedMp3File.setLyricSearchResult(new LyricSearchResult("", "", new ArrayList<>()));
        });
    }

    public void addSongtextFoundToButton() {
        Text graphic = GlyphsDude.createIcon(FontAwesomeIcon.CHECK_CIRCLE, "1.5em");
        graphic.setFill(Color.GREEN);
        graphic.setStyle(graphic.getStyle() + "-fx-fill: green;");

        // Grows the icon from 1 to 1.5 times its size and back in 500 ms steps. Four cycles with
        // auto-reverse make two pulses lasting 2 seconds in total and end at normal size.
        ScaleTransition st = new ScaleTransition(Duration.millis(500), graphic);
        st.setFromX(1);
        st.setFromY(1);
        st.setToX(1.5);
        st.setToY(1.5);
        st.setCycleCount(4);
        st.setAutoReverse(true);

        st.play();

        // setGraphic goes through Platform.runLater so the button is changed on the JavaFX
        // application thread.
        Platform.runLater(() -> {
            searchLyricButton.setGraphic(graphic);
        });
    }
}

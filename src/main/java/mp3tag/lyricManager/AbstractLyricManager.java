/*
 * Shared base for lyric sources: subclasses search for candidate songs and load a full lyric,
 * while this class shows the candidates to the user. createChooseWindow takes the list produced by
 * findSongs and shows a modal dialog with a snippet of each candidate. It returns the one
 * confirmed with OK, which a caller can then pass to loadLyric. addLyricsToDatabase forwards
 * user-entered lyrics to PostLyric.
 */
package mp3tag.lyricManager;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.scene.text.TextFlow;
import javafx.stage.StageStyle;

import mp3tag.JsonRequestHandler;
import mp3tag.dialogHandler.StaticAlertHandler;
import mp3tag.property.PropertyFileHandler;
import mp3tag.utils.FXUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public abstract class AbstractLyricManager extends JsonRequestHandler {

    private final ResourceBundle bundle;

    private final Logger logger = LogManager.getLogger(AbstractLyricManager.class);

    /**
     * The bundle supplies every dialog title, header and button label, so it must contain the
     * lyrics.* and lyricManager.* keys used below.
     */
    public AbstractLyricManager(ResourceBundle bundle) {
        this.bundle = bundle;
    }

    public static void addLyricsToDatabase(String artist, String song, String lyric) throws Exception {

        PostLyric.sendLyricData(artist, song, lyric);
    }

    /**
     * Implementations may return null instead of a list; both subclasses here do so for blank
     * input. createChooseWindow calls isEmpty on its argument, so it needs a non-null list.
     */
    public abstract List<LyricResult> findSongs(String artist, String song) throws IOException, NoSuchAlgorithmException;

    /**
     * Blocks until the dialog closes. Returns the selected result on OK. Returns null on Close or
     * any other dismissal, and also on an empty list, which first raises an error alert.
     */
    public LyricResult createChooseWindow(List<LyricResult> lyricResults) {
        if ( ! lyricResults.isEmpty() ) {

            logger.info("Show lyric choose windows");

            Dialog<LyricResult> dialog = new Dialog<>();

            dialog.setTitle(bundle.getString("lyrics.select"));
            dialog.setHeaderText(bundle.getString("lyrics.choose"));

            //set logo icon
            ImageView imageView = new ImageView(getClass().getResource("/images/icon_logo.png").toString());
            // Loads the stylesheet named by the Theme property, default theme.css, from the fxml
            // folder on the class path.
            dialog.getDialogPane().getStylesheets().add(
                    String.valueOf(AbstractLyricManager.class.getClassLoader().getResource("fxml/"
                                                                                           + PropertyFileHandler.getInstance()
                                                                                                   .getProperty("Theme",
                                                                                                                        "theme.css"))));
            imageView.setFitHeight(50);
            imageView.setPreserveRatio(true);
            dialog.setGraphic(imageView);

            dialog.initStyle(StageStyle.UNDECORATED);

            VBox vBox = new VBox();

            ChoiceBox<LyricResult> lyricsChoose = new ChoiceBox<>(FXCollections.observableArrayList(lyricResults));
            lyricsChoose.setPrefWidth(280);
            // The first result is preselected, so OK returns it even when only the label below is
            // shown and the choice box never appears.
            lyricsChoose.setValue(lyricResults.get(0));

            Label lyricResultLabel = new Label(lyricResults.get(0).getArtist() + " - " + lyricResults.get(0).getSong());
            lyricResultLabel.setStyle("-fx-font-weight: bold;" + "-fx-padding: 0 0 15 0;" + "-fx-font-size: 14px;");

            TextFlow songSnippet = new TextFlow(getText(lyricResults.get(0).getLyric()));
            songSnippet.setTextAlignment(TextAlignment.CENTER);
            songSnippet.setLineSpacing(2);

            // Rebuilds the snippet whenever the selected index changes. The index can be used
            // directly on lyricResults because the choice box items were built from that same list
            // in the same order.
            lyricsChoose.getSelectionModel().selectedIndexProperty()
                    .addListener((observable, oldValue, newValue) -> {
                        songSnippet.getChildren().clear();
                        songSnippet.getChildren().add(getText(lyricResults.get(newValue.intValue()).getLyric()));
                    });

            // With a single result, a plain artist - song label takes the place of the choice box.
            vBox.getChildren().addAll(lyricResults.size() > 1 ? lyricsChoose : lyricResultLabel, songSnippet);
            dialog.getDialogPane().setContent(vBox);

            ButtonType ok = new ButtonType(bundle.getString("lyricManager.lyrics.okButton"), ButtonBar.ButtonData.OK_DONE);
            List<ButtonType> buttonTypes = new ArrayList<>();
            buttonTypes.add(ok);
            buttonTypes.add(ButtonType.CLOSE);
            // The default buttons are cleared so the pane holds exactly the custom OK button and
            // Close.
            dialog.getDialogPane().getButtonTypes().clear();
            dialog.getDialogPane().getButtonTypes().addAll(buttonTypes);

            FXUtils.addNormalStyleToButton(dialog, ButtonType.CLOSE);

            // Only the custom OK button yields a value; Close maps to null, which showAndWait
            // wraps as an empty Optional.
            dialog.setResultConverter(dialogButton -> {
                if ( dialogButton == ok ) {
                    return lyricsChoose.getValue();
                }
                return null;
            });

            Optional<LyricResult> result = dialog.showAndWait();
            logger.info("User choose lyric " + result);
            return result.orElse(null);
        } else {
            logger.info("No lyric found. Show custom edit windows");
            StaticAlertHandler.createAlert(Alert.AlertType.ERROR, bundle.getString("lyricManager.noLyricFound.header"),
                                           bundle.getString("lyricManager.noLyricFound.content"));
        }
        return null;
    }

    public abstract String loadLyric(LyricResult lyricResult) throws IOException;

    @NotNull
    private Text getText(String lyric) {
        Text songText = new Text(lyric + "...");
        songText.setFill(Color.GRAY);
        songText.setFont(Font.font("Helvetica"));
        return songText;
    }
}

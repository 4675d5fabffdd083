/*
 * Backs the settings dialog as its JavaFX controller, moving values between the dialog's controls
 * and the shared property handler. The FXML loader calls initialize first, which fills every
 * control from stored properties and wires the validation and enable/disable listeners. The caller
 * must then hand over the stage through setDialogStage and the main window's save-format combo box
 * through setSaveFormatTextField. saveSettings writes the control values back, pushes the chosen
 * save format to that combo box, stores proxy settings, uploads settings when sync is on and
 * closes the stage. Nothing is persisted until saveSettings runs, so closing through closeDialog
 * discards all edits.
 */
package mp3tag.settings;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.function.UnaryOperator;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.Tab;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseEvent;
import javafx.scene.text.TextFlow;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;
import javafx.util.Duration;

import mp3tag.Controller;
import mp3tag.IController;
import mp3tag.Main;
import mp3tag.dialogHandler.SongFileDialogHandler;
import mp3tag.dialogHandler.StaticAlertHandler;
import mp3tag.items.TemporaryFileHandler;
import mp3tag.property.IPropertyHandler;
import mp3tag.property.PropertyFileHandler;
import mp3tag.settings.proxy.ProxyHandler;
import mp3tag.settings.proxy.ProxySettings;
import mp3tag.songDownloader.YoutubeDownloader;
import mp3tag.user.UserController;
import mp3tag.utils.Converter;
import mp3tag.utils.OSValidator;
import mp3tag.utils.exception.YoutubeDLException;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SettingsDialogController {

    private static final Logger logger = LogManager.getLogger(SettingsDialogController.class);

    @FXML
    public Tab userSettingsTab;
    /**
     * Assigned in initialize; setSaveFormatTextField and saveSettings both depend on it, so they
     * only work after the FXML loader has finished.
     */
    private IPropertyHandler propertyHandler;

    @FXML
    private TextField volumeValue;
    @FXML
    private TextField settingsDefaultFolder;
    @FXML
    private TextField settingReplacementCharacter;
    @FXML
    private TextField httpProxy;
    @FXML
    private TextField httpProxyPort;
    @FXML
    private TextField httpsProxy;
    @FXML
    private TextField httpsProxyPort;
    @FXML
    private TextField proxyUser;
    @FXML
    private TextField proxyPassword;
    @FXML
    private ComboBox<String> settingsSaveFormat;
    @FXML
    private TextFlow settingsSaveFormatLabel;
    @FXML
    private TextArea settingsFilteredWords;
    /**
     * FXML injection replaces these default instances whenever the loaded markup declares a
     * control with a matching fx:id.
     */
    @FXML
    private CheckBox showAllAlbumCover = new CheckBox();
    @FXML
    private CheckBox setVolume = new CheckBox();
    @FXML
    private CheckBox sendErrorDataToServer = new CheckBox();
    @FXML
    private CheckBox includeSubfolders = new CheckBox();
    @FXML
    private CheckBox synchronizeSettings = new CheckBox();
    @FXML
    private CheckBox automaticallyLogin = new CheckBox();
    @FXML
    private CheckBox expressMode = new CheckBox();
    @FXML
    private CheckBox playWithInternalMediaPlayer = new CheckBox();
    @FXML
    private Slider donateSlider;
    @FXML
    private Button settingsDefaultFolderButton;
    @FXML
    private Label donateAmount;

    private Stage dialogStage;
    /**
     * Save-format combo box owned by the main window, kept so saveSettings can show the newly
     * chosen format there.
     */
    private ComboBox<String> saveFormat;

    public void setDialogStage(Stage dialogStage) {
        this.dialogStage = dialogStage;
    }

    /**
     * The dialog combo box shows the stored SaveFormat, while the main window's box gets
     * Controller.SAVE_FORMAT_TMP when that is set and falls back to the stored value otherwise.
     * The format choices are added only after the value is set.
     */
    public void setSaveFormatTextField(ComboBox<String> saveFormat) {
        this.saveFormat = saveFormat;
        settingsSaveFormat.setValue(this.propertyHandler.getProperty("SaveFormat"));
        if (Controller.SAVE_FORMAT_TMP == null) {
            saveFormat.setValue(settingsSaveFormat.getValue());
        } else {
            saveFormat.setValue(Controller.SAVE_FORMAT_TMP);
        }
        settingsSaveFormat.getItems().addAll(IController.SAVE_FORMATES);
        // Joins the keys of both parameter maps into one comma-separated list, so maps with keys
        // {a, b} and {c} give "a, b, c".
        Label values = new Label(String.join(", ", Converter.velocityParameter.keySet()) + ", " + String.join(", ", Converter.velocityParameterID3V2.keySet()));
        values.setMaxWidth(400);
        values.setWrapText(true);
        settingsSaveFormatLabel.getChildren().add(values);
    }

    public void saveSettings(ActionEvent actionEvent) {
        if (propertyHandler.getProperty("synchronizeSettings") == null && synchronizeSettings.isSelected()) {
            // first call
            propertyHandler.loadSyncedProperties();
        }
        if (settingsDefaultFolder.getText() != null) {
            propertyHandler.setProperty("DefaultFolder", settingsDefaultFolder.getText());
        }
        propertyHandler.setProperty("includeSubfolders", "" + includeSubfolders.isSelected());
        propertyHandler.setProperty("expressModusActivated", Boolean.toString(expressMode.isSelected()));
        propertyHandler.setProperty("sendErrorData", "" + sendErrorDataToServer.isSelected());
        // replacement character check
        String replaceCharaterField = settingReplacementCharacter.getText();
        // The character is stored only if it is non-empty and cleanFilenameString leaves it
        // unchanged. Otherwise the previous value is kept without a message, and the focus
        // listener only colours the field.
        if (replaceCharaterField != null && replaceCharaterField.length() != 0 && TemporaryFileHandler.cleanFilenameString(replaceCharaterField).equals(replaceCharaterField)) {
            propertyHandler.setProperty("filenameReplacementCharacter", settingReplacementCharacter.getText());
        }
        propertyHandler.setProperty("ShowAllAlbumCover", "" + showAllAlbumCover.isSelected());
        // The field separates words with ", " and storage uses "||", so "Lyrics, [HQ]" is stored
        // as "Lyrics||[HQ]". Words separated by a comma without a space stay joined as a single
        // entry.
        propertyHandler.setProperty("FilteredWords", settingsFilteredWords.getText().replace(", ", "||"));
        propertyHandler.setProperty("SetVolume", "" + setVolume.isSelected());
        // Volume is stored only when it lies between 89 and 105 inclusive. Any other value leaves
        // the previously stored one in place.
        if (!volumeValue.getText().isEmpty() && Integer.parseInt(volumeValue.getText()) >= 89 && Integer.parseInt(volumeValue.getText()) <= 105) {
            propertyHandler.setProperty("Volume", volumeValue.getText());
        }
        propertyHandler.setProperty("SaveFormat", settingsSaveFormat.getValue());
        // Requires setSaveFormatTextField to have been called earlier, because saveFormat is
        // otherwise null.
        saveFormat.setValue(settingsSaveFormat.getValue());
        // All six proxy fields go to ProxyHandler as raw text, exactly as the user typed them.
        ProxyHandler.setProxySetting(new ProxySettings(proxyUser.getText(), proxyPassword.getText(), httpProxy.getText(), httpProxyPort.getText(), httpsProxy.getText(), httpsProxyPort.getText()));
        propertyHandler.setProperty("synchronizeSettings", String.valueOf(synchronizeSettings.isSelected()));
        propertyHandler.setProperty("automaticallyLogin", String.valueOf(automaticallyLogin.isSelected()));
        propertyHandler.setProperty("playWithInternalMediaPlayer", String.valueOf(playWithInternalMediaPlayer.isSelected()));
        // Reads back the value stored just above, so settings are uploaded exactly when the sync
        // box is ticked.
        if (Boolean.parseBoolean(propertyHandler.getProperty("synchronizeSettings", "false"))) {
            propertyHandler.saveSettingsOnline();
        }

        // The stage closes only after every write has finished. setDialogStage must have been
        // called before this point.
        dialogStage.close();
    }

    public void closeDialog(ActionEvent actionEvent) {
        dialogStage.close();
    }

    public void openSaveFormatHelp(ActionEvent actionEvent) {
        SongFileDialogHandler.createSaveFormatHelpDialog();
    }

    public void deleteYoutubeDLCache(ActionEvent actionEvent) {
        // Uses the folder currently typed in the dialog rather than the stored property, so
        // unsaved edits take effect here.
        YoutubeDownloader youtubeDownloader = new YoutubeDownloader(propertyHandler, settingsDefaultFolder.getText());
        try {
            youtubeDownloader.cleanCache();
            // The confirmation appears only if cleanCache returns normally. Any of the three
            // caught exceptions is logged and shown as an error alert instead.
            StaticAlertHandler.createAlert(Alert.AlertType.CONFIRMATION,
                    Controller.resourceBundle.getString("deleteYoutubeDLCache.success.title"),
                    Controller.resourceBundle.getString("deleteYoutubeDLCache.success.content"));
        } catch (YoutubeDLException | IOException | InterruptedException e) {
            logger.error("Error when trying to delete youtubeDL cache", e);
            StaticAlertHandler.createAlert(Alert.AlertType.ERROR,
                    Controller.resourceBundle.getString("deleteYoutubeDLCache.error.title"),
                    Controller.resourceBundle.getString("deleteYoutubeDLCache.error.content"));
        }
    }

    @FXML
    private void initialize() {
        // Fallback defaults when a key is absent: subfolders off, express mode off, error
        // reporting on, replacement character "_" and internal player on.
        this.propertyHandler = PropertyFileHandler.getInstance();
        includeSubfolders.setSelected(Boolean.parseBoolean(propertyHandler.getProperty("includeSubfolders", "false")));
        expressMode.setSelected(Boolean.parseBoolean(propertyHandler.getProperty("expressModusActivated", "false")));
        settingsDefaultFolder.setText(propertyHandler.getProperty("DefaultFolder"));
        // The chooser opens in the typed folder when the field is non-empty and in the user's home
        // folder otherwise. A start folder that does not exist is not set, so the platform default
        // is used. If the chooser is cancelled it returns null and the field stays unchanged.
        settingsDefaultFolderButton.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
            DirectoryChooser directoryChooser = new DirectoryChooser();
            File startDirectory;
            if (StringUtils.isNotEmpty(settingsDefaultFolder.getText())) {
                startDirectory = new File(settingsDefaultFolder.getText());
            } else {

                startDirectory = new File(System.getProperty("user.home"));
            }
            if (startDirectory.exists()) {
                directoryChooser.setInitialDirectory(startDirectory);
            }
            final File dir = directoryChooser.showDialog(Main.getStage());
            if (dir != null) {
                settingsDefaultFolder.setText(dir.getAbsolutePath());
            }
        });
        // With no logged-in user data the user tab is disabled. Its tooltip appears at once and
        // hides 500 ms after the pointer leaves.
        if(UserController.getInstance().getUserData().isEmpty()) {
            userSettingsTab.setDisable(true);
            Tooltip tooltip = new Tooltip(Controller.resourceBundle.getString("userSettings.disable.tooltip"));
            tooltip.setShowDelay(Duration.ZERO);
            tooltip.setHideDelay(new Duration(500));
            userSettingsTab.setTooltip(tooltip);
        } else {
            userSettingsTab.setDisable(false);
        }
        sendErrorDataToServer.setSelected(Boolean.parseBoolean(propertyHandler.getProperty("sendErrorData", "true")));
        settingReplacementCharacter.setText(propertyHandler.getProperty("filenameReplacementCharacter", "_"));
        // On focus loss this applies the same rule saveSettings uses, marking an empty or
        // changed-by-cleaning character in red with a matching tooltip.
        settingReplacementCharacter.focusedProperty().addListener((observable, oldValue, newValue) -> {
                    // Check if the character is allowed
                    if (!newValue) {
                        String replaceCharaterField = settingReplacementCharacter.getText();
                        if (replaceCharaterField == null || replaceCharaterField.length() == 0) {
                            settingReplacementCharacter.setStyle("-fx-background-color: rgba(255,0,0,0.35);");
                            settingReplacementCharacter.setTooltip(new Tooltip(Controller.resourceBundle.getString("settingsSaveReplacementCharacter.error.empty")));
                        } else if (TemporaryFileHandler.cleanFilenameString(replaceCharaterField).equals(replaceCharaterField)) {
                            settingReplacementCharacter.setStyle("-fx-background-color: white;");
                        } else {
                            settingReplacementCharacter.setStyle("-fx-background-color: rgba(255,0,0,0.35);");
                            settingReplacementCharacter.setTooltip(new Tooltip(Controller.resourceBundle.getString("settingsSaveReplacementCharacter.error.invalidCharacter")));
                        }
                    }
                }
        );
        // The stored "||"-separated list is split with escaped pipes and shown joined by ", ". The
        // built-in list is used when the property is missing.
        settingsFilteredWords.setText(String.join(", ", Arrays.asList(propertyHandler.getProperty("FilteredWords", "(Official Video)||Lyrics||[Official Video]||(Official Music Video)||(Official Audio)||(Offizielles Video)||[HQ]||(HQ)").split("\\|\\|"))));
        showAllAlbumCover.setSelected(Boolean.parseBoolean(propertyHandler.getProperty("ShowAllAlbumCover")));
        // Volume controls are only usable on Windows; on other systems both are disabled and never
        // filled.
        if (OSValidator.isWindows()) {
            setVolume.setSelected(Boolean.parseBoolean(propertyHandler.getProperty("SetVolume")));
            setVolume.setOnAction(event -> volumeValue.setDisable(!setVolume.isSelected()));
            volumeValue.setText(propertyHandler.getProperty("Volume"));
            numberFormatter(volumeValue);
            volumeValue.setDisable(!setVolume.isSelected());
            // On focus loss, empty or out-of-range text reverts to the stored Volume, so 120
            // reverts while 95 is kept.
            volumeValue.focusedProperty().addListener((observable, oldValue, newValue) -> {
                if (!newValue) {
                    if (volumeValue.getText().isEmpty() || Integer.parseInt(volumeValue.getText()) < 89 || Integer.parseInt(volumeValue.getText()) > 105) {
                        volumeValue.setText(propertyHandler.getProperty("Volume"));
                    }
                }
            });
        } else {
            setVolume.setDisable(true);
            volumeValue.setDisable(true);
        }
        // The slider starts at 15, and the listener keeps the amount label in step with every
        // later move.
        donateSlider.setValue(15);
        setDonateLabel(); // initial label
        donateSlider.valueProperty().addListener((observable, oldValue, newValue) -> setDonateLabel());
        ProxySettings proxySettings = ProxyHandler.getProxySettingsFromPropertyFile();
        proxyUser.setText(proxySettings.getProxyUser());
        proxyPassword.setText(proxySettings.getProxyPassword());
        httpProxy.setText(proxySettings.getHttpProxy());
        httpProxyPort.setText(proxySettings.getHttpPort());
        httpsProxy.setText(proxySettings.getHttpsProxy());
        httpsProxyPort.setText(proxySettings.getHttpsPort());
        synchronizeSettings.setSelected(Boolean.parseBoolean(propertyHandler.getProperty("synchronizeSettings")));
        automaticallyLogin.setSelected(Boolean.parseBoolean(propertyHandler.getProperty("automaticallyLogin")));
        playWithInternalMediaPlayer.setSelected(Boolean.parseBoolean(propertyHandler.getProperty("playWithInternalMediaPlayer", "true")));
    }

    private void setDonateLabel() {
        // The cast truncates the slider value, so 15.7 shows as 15.
        donateAmount.textProperty().setValue(Controller.resourceBundle.getString("donate.sliderText") + ": " + (int) donateSlider.getValue() + ",- " + Controller.resourceBundle.getString("donate.currency"));
    }

    /**
     * A change passes only if its inserted text is all digits. Deletions insert empty text, which
     * matches [0-9]*, so they always pass. Returning null drops the whole edit, so pasting "9a"
     * inserts nothing.
     */
    private void numberFormatter(TextField tx) {
        UnaryOperator<TextFormatter.Change> filter = change -> {
            String text = change.getText();

            if (text.matches("[0-9]*")) {
                return change;
            }

            return null;
        };
        TextFormatter<String> numberFormatTextFormatter = new TextFormatter<>(filter);
        tx.setTextFormatter(numberFormatTextFormatter);
    }

    /**
     * Opens the external donation page with the slider's whole-number amount appended to the path.
     */
    @FXML
    private void handleDonateButton() {
        logger.info("Donate button was clicked - goto paypal");
        Controller.openExternalWebsite("https://www.paypal.me/ExampleDonationAccount/" + (int) donateSlider.getValue());
    }
}

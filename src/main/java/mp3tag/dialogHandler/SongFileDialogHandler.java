/*
 * Builds the modal JavaFX dialogs used while editing song files: a help page for the save-format
 * syntax, a songtext editor, three converter dialogs, a picker for one of several matched tag
 * results, a batch-mode note and a track-number assistant. Each public static method fills a
 * dialog with labels from the shared resource bundle, usually through the StaticDialogHandler
 * helpers, and most install a result converter that turns the OK or YES button into a value. Each
 * then blocks on showAndWait and returns the outcome as an Optional. Event filters on the OK
 * button consume the click when input is missing, which keeps the dialog open, and show an error
 * notification instead. Two small immutable holder classes carry results that have several fields.
 */
package mp3tag.dialogHandler;

import com.github.fsmeins.traynotification.notification.NotificationType;
import com.mpatric.mp3agic.ID3Wrapper;

import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

import mp3tag.Controller;
import mp3tag.IController;
import mp3tag.items.Mp3TableFile.Mp3TableFile;
import mp3tag.items.Mp3TagObject;
import mp3tag.property.PropertyFileHandler;
import mp3tag.utils.Converter;
import mp3tag.utils.FXUtils;
import mp3tag.utils.exception.VelocityFilenameException;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Stateless holder of static factory methods, so every call builds a new dialog and nothing is
 * shared between calls except the logger and the bundle.
 */
public class SongFileDialogHandler {

    /**
     * Used only when rendering a filename preview fails in the wrapper-to-filename dialog.
     */
    private static final Logger logger = LogManager.getLogger(SongFileDialogHandler.class);

    /**
     * Bold 18px text with 20px top padding, which visually separates the sections of the
     * save-format help page.
     */
    public static final String HEADER_STYLE = "-fx-font-weight: bold; -fx-font-size: 18px;-fx-padding: 20 0 0 0;";
    /**
     * Captures the reference held by Controller.resourceBundle when this class is initialized, so
     * a later reassignment of that field would not reach these dialogs.
     */
    private static final ResourceBundle bundle = Controller.resourceBundle;

    /**
     * Information Dialog to show more infos for numbers and mathematic expression
     */
    public static void createSaveFormatHelpDialog() {
        var title = bundle.getString("settingsSaveFormatVariables.moreInfos.title");
        // The same localized string serves as both the window title and the header.
        @NotNull
        var dialog = StaticDialogHandler.buildDialog(title, title, true);

        var scrollPane = new ScrollPane();
        scrollPane.setFitToWidth(true);

        var helpText = new VBox(10);

        var headerVariables = new Text(bundle.getString("settingsSaveFormatVariables.moreInfos.content.variables.title"));
        var headerNumbers = new Text(bundle.getString("settingsSaveFormatVariables.moreInfos.content.numbers.title"));
        var headerMath = new Text(bundle.getString("settingsSaveFormatVariables.moreInfos.content.math.title"));
        var headerString = new Text(bundle.getString("settingsSaveFormatVariables.moreInfos.content.string.title"));

        headerVariables.setStyle(HEADER_STYLE);
        headerNumbers.setStyle(HEADER_STYLE);
        headerMath.setStyle(HEADER_STYLE);
        headerString.setStyle(HEADER_STYLE);

        // Lists the keys of both parameter maps in one line, for example keys a, b and c give "a,
        // b" + ", " + "c" = "a, b, c".
        var parameter = new Label(String.join(", ",
                Converter.velocityParameter.keySet()) + ", " + String.join(", ",
                Converter.velocityParameterID3V2.keySet()));
        parameter.setWrapText(true);

        helpText.getChildren().addAll(headerVariables, parameter,
                headerNumbers, new Text(bundle.getString("settingsSaveFormatVariables.moreInfos.content.numbers.content")),
                headerMath, new Text(bundle.getString("settingsSaveFormatVariables.moreInfos.content.math.content")),
                headerString, new Text(bundle.getString("settingsSaveFormatVariables.moreInfos.content.string.content"))
        );

        scrollPane.setContent(helpText);
        dialog.getDialogPane().setContent(scrollPane);
        dialog.getDialogPane().setPrefWidth(500);
        dialog.getDialogPane().setPrefHeight(650);

        // JavaFX only lets a dialog window be closed when it has a cancel-type button, so CLOSE is
        // added to keep the window's close control working.
        dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
        var closeButton = dialog.getDialogPane().lookupButton(ButtonType.CLOSE);
        // Binding managed to visible removes the hidden button from layout, so it takes no space
        // in the button bar.
        closeButton.managedProperty().bind(closeButton.visibleProperty());
        closeButton.setVisible(false);

        // Returns nothing: the page is purely informational and any result is discarded.
        dialog.showAndWait();
    }


    /**
     * Dialog to edit and save a songtext, as result a string will return
     *
     * @param title
     * @param headerText
     * @param contentText
     * @param textareaContent
     * @return Optional<String>
     */
    public static Optional<String> createSongtextDialog(String title, String headerText, String contentText, String textareaContent) {
        @NotNull
        Dialog<String> dialog = StaticDialogHandler.buildDialog(title, headerText, false);

        // OK leads to the edited text and CANCEL to an empty Optional through the converter below.
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        FXUtils.addNormalStyleToButton(dialog, ButtonType.CANCEL);

        GridPane gridPane = new GridPane();
        gridPane.setHgap(10);
        gridPane.setVgap(10);
        gridPane.setPadding(new Insets(5, 10, 5, 10));

        TextArea textArea = new TextArea();
        // The prompt text appears only while the area is empty, so it acts as a hint when
        // textareaContent is empty or null.
        textArea.setPromptText(contentText);
        textArea.setText(textareaContent);

        gridPane.add(textArea, 0, 0);

        dialog.getDialogPane().setContent(gridPane);

        // A null result makes showAndWait return an empty Optional, which is how callers tell a
        // cancel apart from saving an empty text.
        dialog.setResultConverter(dialogButton -> {
            if (dialogButton == ButtonType.OK) {
                return textArea.getText();
            }
            return null;
        });
        return dialog.showAndWait();
    }


    /**
     * Dialog to convert a filename to a id3wrapper,
     * the chosen format will return as string
     *
     * @param filename
     * @return Optional<String>
     */
    public static Optional<String> createConvertFilenameToWrapperDialog(String filename) {
        // Grid layout used below: row 0 holds the filename, row 1 the format box spanning two
        // columns, row 2 the parameter list and row 3 the live preview.
        Dialog<String> dialog = StaticDialogHandler.buildDialog(
                bundle.getString("converter.dialog.filenameToWrapper.title"),
                bundle.getString("converter.dialog.filenameToWrapper.header"), true);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        dialog.getDialogPane().setPrefWidth(400);

        var grid = StaticDialogHandler.createGridPane();

        // Offers the saved format from the properties first, followed by two fixed patterns, while
        // the editable box still accepts any typed pattern.
        ComboBox<String> convertFormat = new ComboBox<>(FXCollections.observableArrayList(PropertyFileHandler.getInstance().getProperty("SaveFormat"), "$artist - $song", "$trackNr   $artist - $song"));
        convertFormat.setEditable(true);
        convertFormat.setPrefWidth(400);
        convertFormat.setValue(PropertyFileHandler.getInstance().getProperty("SaveFormat"));

        grid.add(new Label(bundle.getString("converter.dialog.filenameToWrapper.label") + ":"), 0, 0);
        grid.add(new Text(filename), 1, 0);

        grid.add(convertFormat, 0, 1, 2, 1);

        var values = new Label(String.join(", ", Converter.velocityParameter.keySet()) + ", " + String.join(", ", Converter.velocityParameterID3V2.keySet()));
        values.setStyle("-fx-fill: grey");
        values.setWrapText(true);

        grid.add(values, 0, 2, 2, 1);

        dialog.getDialogPane().setContent(grid);

        // On every edit the filename is parsed again with the new pattern, and each entry of the
        // resulting map becomes one preview row, for example a key "getArtist" is shown as
        // "Artist:" beside its value.
        convertFormat.getEditor().textProperty().addListener((observable, oldValue, newValue) -> {
            var methodValues = Converter.filenameToID3WrapperConverter(filename, newValue, true);
            var valueGridPane = new GridPane();
            valueGridPane.setHgap(30);

            // A one-element array serves as a counter the lambda can change, because captured
            // locals must be effectively final.
            int[] i = {0};
            methodValues.forEach((k, v) -> {
                var label = new Label(k.replaceFirst("get", "") + ":");
                label.setStyle("-fx-font-weight: bold");
                valueGridPane.add(label, 0, i[0]);
                valueGridPane.add(new Label(v), 1, i[0]);
                i[0]++;
            });

            // Drops the previous preview at row 3 before adding the new one, so repeated edits do
            // not stack grids on top of each other.
            grid.getChildren().removeIf(node -> GridPane.getRowIndex(node) == 3);
            grid.add(valueGridPane, 0, 3, 2, 1);
            // Resizes the window to the new preview, whose number of rows depends on the map the
            // converter returns.
            dialog.getDialogPane().getScene().getWindow().sizeToScene();
        });

        final Node sendButton = dialog.getDialogPane().lookupButton(ButtonType.OK);
        // Consuming the action when the format is empty stops the OK button from closing the
        // dialog, so the user can correct the input.
        sendButton.addEventFilter(ActionEvent.ACTION, event -> {
            if (StringUtils.isEmpty(convertFormat.getValue())) {
                StaticNotificationHandler.createNotification(NotificationType.ERROR, bundle.getString("converter.dialog.wrapperToWrapper.error.unfillFields.title"), bundle.getString("converter.dialog.wrapperToWrapper.error.unfillFields.message"));
                event.consume();
            }
        });

        // Returns only the chosen pattern, and the caller applies it to the file.
        dialog.setResultConverter(dialogButton -> {
            if (dialogButton == ButtonType.OK) {
                return convertFormat.getValue();
            }
            return null;
        });

        return dialog.showAndWait();
    }


    /**
     * Dialog to convert a id3wrapper to filename,
     * the chosen format will return as string
     *
     * @param id3Wrapper
     * @return Optional<String>
     */
    public static Optional<String> createConvertWrapperToFilenameConverter(ID3Wrapper id3Wrapper) {
        // Grid layout used below: row 0 holds the format box, row 1 the parameter list and row 2
        // the rendered filename.
        Dialog<String> dialog = StaticDialogHandler.buildDialog(
                bundle.getString("converter.dialog.wrapperToFilename.title"),
                bundle.getString("converter.dialog.wrapperToFilename.header"), true);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        dialog.getDialogPane().setPrefWidth(400);

        var grid = StaticDialogHandler.createGridPane();

        ComboBox<String> convertFormat = new ComboBox<>();
        convertFormat.setEditable(true);
        convertFormat.setPrefWidth(400);
        convertFormat.setValue(PropertyFileHandler.getInstance().getProperty("SaveFormat"));
        // The box starts on the saved format, and the predefined formats from IController are
        // offered as alternatives.
        convertFormat.getItems().addAll(IController.SAVE_FORMATES);

        grid.add(convertFormat, 0, 0);

        var values = new Label(String.join(", ", Converter.velocityParameter.keySet()) + ", " + String.join(", ", Converter.velocityParameterID3V2.keySet()));
        values.setStyle("-fx-fill: grey");
        values.setWrapText(true);

        grid.add(values, 0, 1);

        dialog.getDialogPane().setContent(grid);

        // Renders the filename from the tag data for each typed pattern, so the user sees the
        // result before confirming.
        convertFormat.getEditor().textProperty().addListener((observable, oldValue, newValue) -> {
            String filename = null;

            try {
                filename = Converter.id3WrapperToFilenameConverter(id3Wrapper, newValue);
            } catch (VelocityFilenameException e) {
                logger.error("Fehler beim ID3 Wrapper", e);
                StaticAlertHandler.createAlert(Alert.AlertType.ERROR, Controller.resourceBundle.getString("error.savingFile.format.title"), Controller.resourceBundle.getString("error.savingFile.format.message"));
            }
            var label = new Label(filename);
            label.setStyle("-fx-font-weight: bold");
            // Only one preview label is kept, because the label at row 2 is replaced on each
            // change.
            grid.getChildren().removeIf(node -> GridPane.getRowIndex(node) == 2);

            grid.add(label, 0, 2);
        });

        final Node sendButton = dialog.getDialogPane().lookupButton(ButtonType.OK);
        // Same guard as in the filename-to-wrapper dialog: an empty format keeps the dialog open
        // and raises a notification.
        sendButton.addEventFilter(ActionEvent.ACTION, event -> {
            if (StringUtils.isEmpty(convertFormat.getValue())) {
                StaticNotificationHandler.createNotification(NotificationType.ERROR, bundle.getString("converter.dialog.wrapperToWrapper.error.unfillFields.title"), bundle.getString("converter.dialog.wrapperToWrapper.error.unfillFields.message"));
                event.consume();
            }
        });

        dialog.setResultConverter(dialogButton -> {
            if (dialogButton == ButtonType.OK) {
                return convertFormat.getValue();
            }
            return null;
        });

        return dialog.showAndWait();
    }


    /**
     * Dialog to convert a id3wrapper to another format,
     * the response will return as a pair of converter name
     *
     * @param singleSelectedFile
     * @return Optional<ConverterToConverterPair>
     */
    public static Optional<ConverterToConverterPair> createConvertWrapperToWrapperConverter(Mp3TableFile singleSelectedFile) {
        Dialog<ConverterToConverterPair> dialog = StaticDialogHandler.buildDialog(
                bundle.getString("converter.dialog.wrapperToWrapper.title"),
                bundle.getString("converter.dialog.wrapperToWrapper.header"), true);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        dialog.getDialogPane().setPrefWidth(400);

        var grid = StaticDialogHandler.createGridPane();

        ComboBox<String> sourceID3Field = new ComboBox<>();
        // Both boxes list the keys of both maps merged and sorted, and Stream.concat does not
        // remove duplicates, so a key found in both maps appears twice.
        sourceID3Field.getItems().addAll(Stream.concat(Converter.velocityParameter.keySet().stream(),
                Converter.velocityParameterID3V2.keySet().stream()).sorted().collect(Collectors.toList()));

        grid.add(new Label(bundle.getString("converter.dialog.wrapperToWrapper.sourceLabel")), 0, 0);
        grid.add(sourceID3Field, 1, 0);

        ComboBox<String> targetID3Field = new ComboBox<>();
        targetID3Field.getItems().addAll(Stream.concat(Converter.velocityParameter.keySet().stream(),
                Converter.velocityParameterID3V2.keySet().stream()).sorted().collect(Collectors.toList()));

        grid.add(new Label(bundle.getString("converter.dialog.wrapperToWrapper.targetLabel")), 0, 1);
        grid.add(targetID3Field, 1, 1);

        dialog.getDialogPane().setContent(grid);

        final Node sendButton = dialog.getDialogPane().lookupButton(ButtonType.OK);
        sendButton.addEventFilter(ActionEvent.ACTION, event -> {
            // Both a source and a target must be chosen, otherwise the click is consumed and the
            // dialog stays open.
            if (sourceID3Field.getValue() == null || targetID3Field.getValue() == null) {
                StaticNotificationHandler.createNotification(NotificationType.ERROR, bundle.getString("converter.dialog.wrapperToWrapper.error.unfillFields.title"), bundle.getString("converter.dialog.wrapperToWrapper.error.unfillFields.message"));
                event.consume();
            }
        });

        dialog.setResultConverter(dialogButton -> {
            if (dialogButton == ButtonType.OK) {
                // Turns a display key into a field path: a key of the ID3v2 map maps to
                // "id3v2Tag." plus its mapped name, for example a mapped name "lyrics" gives
                // "id3v2Tag.lyrics", and any other key maps to its value in velocityParameter. The
                // ID3v2 map is checked first, so it wins when a key exists in both maps.
                var sourceField = Converter.velocityParameterID3V2.containsKey(sourceID3Field.getValue()) ?
                        "id3v2Tag." + Converter.velocityParameterID3V2.get(sourceID3Field.getValue()) :
                        Converter.velocityParameter.get(sourceID3Field.getValue());

                var targetField = Converter.velocityParameterID3V2.containsKey(targetID3Field.getValue()) ?
                        "id3v2Tag." + Converter.velocityParameterID3V2.get(targetID3Field.getValue()) :
                        Converter.velocityParameter.get(targetID3Field.getValue());

                return new ConverterToConverterPair(sourceField, targetField);
            }
            return null;
        });

        return dialog.showAndWait();
    }

    /**
     * Creates a dropdown with a choice to select the correct version
     * out of several similar results
     *
     * @param filename
     * @param mp3TagObjects
     * @return Optional<Mp3TagObject>
     */
    public static Optional<Mp3TagObject> createChooseSongDialog(String filename, List<Mp3TagObject> mp3TagObjects) {
        // With no candidates the method returns an empty Optional at once and never shows a
        // dialog.
        if (mp3TagObjects == null || mp3TagObjects.size() <= 0) {
            return Optional.empty();
        } else {
            // The first candidate is preselected, so pressing OK without a change returns that
            // first entry.
            Dialog<Mp3TagObject> dialog = new ChoiceDialog<>(mp3TagObjects.get(0), mp3TagObjects);
            // Puts the filename into both title and header, so the user can tell which file the
            // candidates belong to.
            dialog = StaticDialogHandler.buildDialog(dialog, bundle.getString("chooseDialogTitle") + ": " + filename, bundle.getString("chooseDialogText") + ": " + filename, false);
            return dialog.showAndWait();
        }
    }

    /**
     * Batch note dialog, gives a small explanation of the batch mode.
     * Also you can deactivate the view again with a check mark
     *
     * @return Optional<Boolean>
     */
    public static Optional<Boolean> createBatchNoteDialog() {
        Dialog<Boolean> dialog = StaticDialogHandler.buildDialog(bundle.getString("batch.dialog.title"), bundle.getString("batch.dialog.title"), true);

        // Replaces the pane so that its details-button slot, which JavaFX normally fills with the
        // expand or collapse toggle, holds the opt-out checkbox instead.
        dialog.setDialogPane(new DialogPane() {
            @Override
            protected Node createDetailsButton() {
                var optOut = new CheckBox();
                optOut.setText(bundle.getString("batch.dialog.dontShowAgain"));
                // Stores the inverse of the checkbox, so a checked box writes "false" to
                // showBatchNoteWindow and unchecking it writes "true" again.
                optOut.setOnAction(event -> PropertyFileHandler.getInstance().setProperty("showBatchNoteWindow", "" + !optOut.isSelected()));
                return optOut;
            }
        });

        GridPane gridPane = StaticDialogHandler.createGridPane();

        var text = new Label(bundle.getString("batch.dialog.content"));

        gridPane.add(text, 0, 0);

        dialog.getDialogPane().setContent(gridPane);

        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.NO, ButtonType.YES);

        // JavaFX shows the details button only when expandable content is set, so an empty Group
        // is enough to make the checkbox appear without adding visible content.
        dialog.getDialogPane().setExpandableContent(new Group());
        dialog.getDialogPane().setExpanded(true);

        // YES gives true and NO gives false, so this dialog returns false rather than an empty
        // Optional when the user declines.
        dialog.setResultConverter(dialogButton -> dialogButton == ButtonType.YES);

        return dialog.showAndWait();
    }

    /**
     * Dialog for the calculation of track numbers
     * for more than one song you can define a start number and
     * create an ongoing number from this.
     * you can configure if 0x should be inserted before single numbers
     * and you can define a total number
     *
     * @param numberOfFiles
     * @return Optional<TrackAssistantDialogData>
     */
    public static Optional<TrackAssistantDialogData> createTrackAssistantDialog(int numberOfFiles) {
        Dialog<TrackAssistantDialogData> dialog = StaticDialogHandler.buildDialog(bundle.getString("trackAssistant.header"),
                bundle.getString("trackAssistant.header"), false);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        dialog.getDialogPane().setPrefWidth(400);

        var grid = StaticDialogHandler.createGridPane();

        // Start number defaults to 1.
        var startTrack = new TextField("1");
        // Non-digits are stripped as they are typed, for example "1a2" becomes "12". Calling
        // setText fires this listener again with a value that now matches, so it stops there. An
        // empty field still matches, so the result can carry an empty string.
        startTrack.textProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue.matches("\\d*")) {
                startTrack.setText(newValue.replaceAll("[^\\d]", ""));
            }
        });
        grid.add(new Label(bundle.getString("trackAssistant.startNumber")), 1, 0);
        grid.add(startTrack, 2, 0);

        var addTotalNumber = new CheckBox();
        grid.add(addTotalNumber, 0, 1);
        grid.add(new Label(bundle.getString("trackAssistant.totalNumber")), 1, 1);
        // Defaults to the number of selected files and stays disabled until the checkbox below is
        // ticked.
        var totalNumber = new TextField(String.valueOf(numberOfFiles));
        totalNumber.setDisable(true);
        // Ties the enabled state of the field to the checkbox, while the text itself is kept
        // whether or not the box is ticked.
        addTotalNumber.selectedProperty().addListener((observable, oldValue, newValue) -> totalNumber.setDisable(!newValue));
        // Same digit-only filter as for the start number.
        totalNumber.textProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue.matches("\\d*")) {
                totalNumber.setText(newValue.replaceAll("[^\\d]", ""));
            }
        });
        grid.add(totalNumber, 2, 1);

        var addLeadingZero = new CheckBox();
        grid.add(addLeadingZero, 0, 2);
        grid.add(new Label(bundle.getString("trackAssistant.leadingZero")), 1, 2);

        dialog.getDialogPane().setContent(grid);

        dialog.setResultConverter(dialogButton -> {
            if (dialogButton == ButtonType.OK) {
                // Both numbers are returned as raw digit strings, possibly empty, so the caller
                // must parse them. The total text is included even when addTotalNumber is false,
                // and the flag tells whether to use it.
                return new TrackAssistantDialogData(startTrack.getText(), addTotalNumber.isSelected(), totalNumber.getText(), addLeadingZero.isSelected());
            }
            return null;
        });

        return dialog.showAndWait();
    }


    /**
     * Entity for the multi format converter, holds the source
     * and the target field of the conversion
     */
    public static class ConverterToConverterPair {
        private final String sourceField;
        private final String targetField;

        ConverterToConverterPair(String sourceField, String targetField) {
            this.sourceField = sourceField;
            this.targetField = targetField;
        }

        public String getSourceField() {
            return sourceField;
        }

        public String getTargetField() {
            return targetField;
        }
    }

    /**
     * Entity for the track assistant dialog
     */
    public static class TrackAssistantDialogData {
        private final String startNumber;
        private final boolean addTotalNumber;
        private final String totalNumber;
        private final boolean addLeadingZero;

        public TrackAssistantDialogData(String startNumber, boolean addTotalNumber, String totalNumber, boolean addLeadingZero) {
            this.startNumber = startNumber;
            this.addTotalNumber = addTotalNumber;
            this.totalNumber = totalNumber;
            this.addLeadingZero = addLeadingZero;
        }

        public String getStartNumber() {
            return startNumber;
        }

        public boolean isAddTotalNumber() {
            return addTotalNumber;
        }

        public String getTotalNumber() {
            return totalNumber;
        }

        public boolean isAddLeadingZero() {
            return addLeadingZero;
        }
    }
}

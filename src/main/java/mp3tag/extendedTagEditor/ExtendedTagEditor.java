package mp3tag.extendedTagEditor;

import com.mpatric.mp3agic.BufferTools;
import com.mpatric.mp3agic.ID3v1Tag;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v23Tag;
import com.mpatric.mp3agic.Mp3File;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Optional;

import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import mp3tag.Controller;
import mp3tag.items.Mp3TableFile.Mp3TableFile;
import mp3tag.property.PropertyFileHandler;
import mp3tag.utils.FXUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ExtendedTagEditor {
    private final Logger logger = LogManager.getLogger(ExtendedTagEditor.class);

    private final List<Mp3TableFile> mp3TableFiles;

    private final List<ExtendedTagEditorInputField> inputFields = List.of(
            new ExtendedTagEditorInputField("extendedTagEditor.artisturl", "ArtistUrl", String.class),
            new ExtendedTagEditorInputField("extendedTagEditor.audioFileUrl", "AudiofileUrl", String.class),
            new ExtendedTagEditorInputField("extendedTagEditor.audioSourceUrl", "AudioSourceUrl", String.class),
            new ExtendedTagEditorInputField("extendedTagEditor.bpm", "BPM", int.class, "\\d", true),
            new ExtendedTagEditorInputField("extendedTagEditor.copyright", "Copyright", String.class),
            new ExtendedTagEditorInputField("extendedTagEditor.composer", "Composer", String.class),
            new ExtendedTagEditorInputField("extendedTagEditor.comment", "Comment", String.class),

            new ExtendedTagEditorInputField("extendedTagEditor.commercialUrl", "CommercialUrl", String.class),
            new ExtendedTagEditorInputField("extendedTagEditor.copyrightUrl", "CopyrightUrl", String.class),
            new ExtendedTagEditorInputField("extendedTagEditor.discnumber", "PartOfSet", String.class, "\\d", true),
            new ExtendedTagEditorInputField("extendedTagEditor.encoder", "Encoder", String.class),
            new ExtendedTagEditorInputField("extendedTagEditor.itunescomment", "ItunesComment", String.class),
            new ExtendedTagEditorInputField("extendedTagEditor.publisher", "Publisher", String.class),
            new ExtendedTagEditorInputField("extendedTagEditor.publisherurl", "PublisherUrl", String.class),
            new ExtendedTagEditorInputField("extendedTagEditor.originalArtist", "OriginalArtist", String.class),
            new ExtendedTagEditorInputField("extendedTagEditor.url", "Url", String.class),
            new ExtendedTagEditorInputField("extendedTagEditor.wmpRating", "WmpRating", int.class, "[1-5]", false)
    );

    public ExtendedTagEditor(List<Mp3TableFile> mp3TableFiles) {
        this.mp3TableFiles = mp3TableFiles;
    }

    public ExtendedTagEditor(Mp3TableFile selectedMp3File) {
        this.mp3TableFiles = List.of(selectedMp3File);
    }

    public Optional<Boolean> openEditor() {
        logger.info("Open extendedTagEditor");
        Dialog<Boolean> dialog = new Dialog<>();
        dialog.initStyle(StageStyle.UNDECORATED);
        dialog.setHeight(500);

        dialog.setTitle(Controller.resourceBundle.getString("extendedTagEditor.title"));
        dialog.setHeaderText(Controller.resourceBundle.getString("extendedTagEditor.headerText"));

        dialog.getDialogPane().getStylesheets().add(getClass().getClassLoader().getResource("fxml/" + PropertyFileHandler.getInstance().getProperty("Theme", "theme.css")).toString());

        final ImageView imageView = new ImageView(getClass().getResource("/images/icon_logo.png").toString());
        imageView.setFitHeight(50);
        imageView.setPreserveRatio(true);
        dialog.setGraphic(imageView);

        final Stage stage = (Stage) dialog.getDialogPane().getScene().getWindow();
        stage.getIcons().add(new Image(getClass().getResource("/images/icon_logo.png").toString()));

        ButtonType saveButton = new ButtonType(Controller.resourceBundle.getString("extendedTagEditor.save"), ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(saveButton, ButtonType.CANCEL);
        FXUtils.addNormalStyleToButton(dialog, ButtonType.CANCEL);

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20, 5, 10, 5));

        int rowNumber = 0;
        for (ExtendedTagEditorInputField inputField : inputFields) {
            String value = null;
            try {
                if (mp3TableFiles.size() > 1) {
                    String multipleFieldValue = null;

                    for (Mp3TableFile mp3TableFile : mp3TableFiles) {
                        Object fieldValue = getGetterValue(inputField, mp3TableFile);

                        String stringFieldValue = fieldValue == null ? "" : String.valueOf(fieldValue);
                        if (multipleFieldValue == null) {
                            multipleFieldValue = stringFieldValue;
                        } else {
                            if (multipleFieldValue.equals(stringFieldValue)) {
                                continue;
                            }
                            multipleFieldValue = Controller.PLACEHOLDER_FOR_DIFFERENT_TAGS;
                        }
                    }
                    value = multipleFieldValue;
                }
                if (mp3TableFiles.size() == 1) {
                    Object fieldValue = getGetterValue(inputField, mp3TableFiles.get(0));
                    value = fieldValue == null ? null : String.valueOf(fieldValue);
                }
            } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
                logger.error("Cannot get Getter by reflection for " + inputField.getGetterName(), e);
            }
            inputField.setTextField(new TextField(value));

            inputField.getTextField().textProperty().addListener((observable, oldValue, newValue) -> {
                if (inputField.getValidationRegex() != null) {
                    if (!newValue.isEmpty() && !newValue.matches(inputField.getValidationRegex().getRegex() + (inputField.getValidationRegex().isMultiple() ? "*" : ""))) {
                        inputField.getTextField().setText(oldValue);
                    }
                }
            });

            inputField.getTextField().setPromptText(Controller.resourceBundle.getString(inputField.getTranslationKey()));
            inputField.getTextField().setPrefWidth(270);

            Label label = new Label(Controller.resourceBundle.getString(inputField.getTranslationKey()));
            grid.add(label, 0, rowNumber);
            GridPane.setHalignment(label, HPos.RIGHT);

            grid.add(inputField.getTextField(), 1, rowNumber);
            rowNumber++;
        }

        ScrollPane scrollPane = new ScrollPane(grid);
        grid.prefWidthProperty().bind(scrollPane.widthProperty());
        scrollPane.setFitToWidth(true);
        dialog.getDialogPane().setContent(scrollPane);

        dialog.setResultConverter(buttonType -> {
            if (buttonType == saveButton) {
                logger.info("ExtendedTagEditor is saved");
                for (ExtendedTagEditorInputField inputField : inputFields) {
                    try {
                        Method fieldSetter = ID3v2.class.getMethod("set" + inputField.getGetterName(), inputField.getType());

                        if (mp3TableFiles.size() > 1) {
                            for (Mp3TableFile mp3TableFile : mp3TableFiles) {
                                if (!inputField.getTextField().getText().equals(Controller.PLACEHOLDER_FOR_DIFFERENT_TAGS)) {
                                    setID3Field(inputField, fieldSetter, mp3TableFile);
                                }

                                mp3TableFile.setChanged();
                            }
                        }
                        if (mp3TableFiles.size() == 1) {
                            setID3Field(inputField, fieldSetter, mp3TableFiles.get(0));

                            mp3TableFiles.get(0).setChanged();
                        }
                    } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException | NumberFormatException e) {
                        logger.error("Cannot set Setter by reflection for " + inputField.getGetterName(), e);
                    }
                }
                return true;
            }
            return false;
        });

        return dialog.showAndWait();
    }

    private void setID3Field(ExtendedTagEditorInputField inputField, Method fieldSetter, Mp3TableFile mp3TableFile) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        if (StringUtils.isEmpty(inputField.getTextField().getText()) && getGetterValue(inputField, mp3TableFile) == null) {
            // an empty field of a tag without value is not written: the setters of comments replace every comment
            return;
        }
        Object value;
        if (inputField.getType() == int.class) {
            if (StringUtils.isNotEmpty(inputField.getTextField().getText())) {
                value = Integer.parseInt(inputField.getTextField().getText());
            } else {
                value = 0;
            }
        } else {
            value = StringUtils.isEmpty(inputField.getTextField().getText()) ? "\u0000" : inputField.getTextField().getText();
        }
        if (mp3TableFile.getId3Wrapper().getId3v2Tag() == null) {
            mp3TableFile.setID3Wrapper(new ID3v1Tag(), new ID3v23Tag());
        }
        fieldSetter.invoke(mp3TableFile.getId3Wrapper().getId3v2Tag(), value);
    }

    private Object getGetterValue(ExtendedTagEditorInputField inputField, Mp3TableFile mp3TableFile) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        if (mp3TableFile.getId3Wrapper().getId3v2Tag() == null) {
            mp3TableFile.setID3Wrapper(new ID3v1Tag(), new ID3v23Tag());
        }

        ID3v2 id3v2 = mp3TableFile.getId3Wrapper().getId3v2Tag();
        Method fieldGetter = ID3v2.class.getMethod("get" + inputField.getGetterName());
        Object value = fieldGetter.invoke(id3v2);
        // numeric fields are negative when not set
        return value instanceof Integer && (Integer) value < 0 ? null : value;
    }

    private String showCustomTag(Mp3File mp3file) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("Custom Tag\n");
        byte[] bytes = mp3file.getCustomTag();
        if (bytes == null) {
            buffer.append("  " + "NONE!" + "\n");
        } else {
            int length = (bytes.length < 1000) ? bytes.length : 1000;
            try {
                String s = BufferTools.byteBufferToString(bytes, 0, length);
                showLastField(buffer, "Data", BufferTools.asciiOnly(s), (bytes.length > 1000) ? "..." : null);
            } catch (UnsupportedEncodingException e) {
                buffer.append("  " + "?" + "\n");
            }
        }
        return buffer.toString();
    }

    private void showField(StringBuffer buffer, String name, String field, boolean last, String units) {
        buffer.append("  ").append(padString(name, ":", 17)).append(field);
        if (units != null) buffer.append(" " + units);
        buffer.append("\n");
    }

    private String padString(String str, String appendStr, int padTo) {
        StringBuffer buffer;
        if (str == null) {
            buffer = new StringBuffer();
        } else {
            buffer = new StringBuffer(str);
        }
        if (appendStr != null) buffer.append(appendStr);
        while (buffer.length() < padTo) buffer.append(' ');
        return buffer.toString();
    }

    private void showLastField(StringBuffer buffer, String name, String field, String units) {
        showField(buffer, name, field, true, units);
    }
}

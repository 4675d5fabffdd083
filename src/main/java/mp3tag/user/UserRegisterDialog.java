/*
 * Builds the two modal JavaFX dialogs of the sign-up flow. One collects name, e-mail, username and
 * a confirmed password. Live validation bindings keep its register button disabled until every
 * field passes, and it returns the entries as RegisterData. The other collects an eight-character
 * activation code split across single-character fields and sends it in a PUT request. That dialog
 * only lets the finish button close it once the JSON reply contains an "activated" key. Both block
 * in showAndWait, so they must be called on the JavaFX application thread.
 */
package mp3tag.user;

import com.github.fsmeins.traynotification.notification.NotificationType;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.Stage;

import mp3tag.Controller;
import mp3tag.IController;
import mp3tag.connectionHandler.PutHandler;
import mp3tag.dialogHandler.StaticNotificationHandler;
import mp3tag.property.PropertyFileHandler;
import mp3tag.utils.FXUtils;
import mp3tag.utils.ValidationUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

/**
 * Class Handling the Register Dialog of a new User
 */
public class UserRegisterDialog {

    /**
     * Log4J2 Logger
     */
    private final Logger logger = LogManager.getLogger(UserRegisterDialog.class);

    /**
     * Read once per instance from the property file, falling back to "en". It is passed to
     * IController.createHyperlink for both legal links in the register dialog.
     */
    private final String CURRENT_LANGUAGE = PropertyFileHandler.getInstance().getProperty("Language", "en");

    /**
     * Adds a Character Limit To a Text Field
     *
     * @param tf TextField
     * @param maxLength int
     */
    public static void setTextFieldLimit(final TextField tf, final int maxLength)
    {
        // Static, so both dialogs and other callers can reuse it. The listener stays attached for
        // the field's lifetime.
        tf.textProperty().addListener((ov, oldValue, newValue) -> {

            // Reads the field's current text rather than newValue; the two are the same inside a
            // text listener.
            if(tf.getText().length() > maxLength)
            {
                String s = tf.getText().substring(0, maxLength);
                // Setting the text here fires the listener again, but the new length is at most
                // maxLength, so the second pass changes nothing and no loop occurs. With maxLength
                // 1, pasting "42" leaves "4".
                tf.setText(s);
            }

        });
    }

    /**
     * Opens the Register Dialog
     *
     * @return RegisterData of the User
     */
    public Optional<RegisterData> openRegisterDialog(RegisterData givenRegisterData) {
        // Create the custom dialog.
        Dialog<RegisterData> registerDialog = new Dialog<>();
        // Every visible string comes from Controller.resourceBundle, so each key used in this
        // method must exist in the active bundle or getString throws MissingResourceException.
        registerDialog.setTitle(Controller.resourceBundle.getString("registerDialog.title"));
        registerDialog.setHeaderText(Controller.resourceBundle.getString("registerDialog.header"));

        // The dialog's window is cast to Stage so its title-bar icon can be set before the dialog
        // is shown.
        Stage stage = (Stage) registerDialog.getDialogPane().getScene().getWindow();
        stage.getIcons().add(new Image(this.getClass().getResource("/images/icon_logo.png").toString()));

        // Both stylesheets are attached to this dialog pane only. The theme file name comes from
        // the "Theme" property, default "theme.css", and is resolved under fxml/ on the classpath.
        // getResource returns null for a missing file, and the toString call then throws
        // NullPointerException.
        registerDialog.getDialogPane().getStylesheets().add(getClass().getClassLoader().getResource("fxml/css/validation.css").toString());
        registerDialog.getDialogPane().getStylesheets().add(getClass().getClassLoader().getResource("fxml/" + PropertyFileHandler.getInstance().getProperty("Theme", "theme.css")).toString());

        ImageView imageView = new ImageView(this.getClass().getResource("/images/icon_logo.png").toString());
        imageView.setFitHeight(50);
        imageView.setPreserveRatio(true);
        registerDialog.setGraphic(imageView);

        // Set the button types.
        ButtonType registerButtonType = new ButtonType(Controller.resourceBundle.getString("registerDialog.button.register"), ButtonBar.ButtonData.OK_DONE);
        // Registration OK_DONE comes first, then Cancel. The lookupButton call further down relies
        // on registerButtonType being one of these button types.
        registerDialog.getDialogPane().getButtonTypes().addAll(registerButtonType, ButtonType.CANCEL);
        FXUtils.addNormalStyleToButton(registerDialog, ButtonType.CANCEL);

        // Create the input fields
        GridPane grid = new GridPane();
        grid.setHgap(5);
        grid.setVgap(10);
        grid.setPadding(new Insets(20, 10, 10, 10));

        // Grid layout is label in column 0 and input in column 1, one field per row from 0 to 4.
        TextField name = new TextField();
        name.setPromptText(Controller.resourceBundle.getString("registerDialog.name"));
        grid.add(new Label(Controller.resourceBundle.getString("registerDialog.name")), 0, 0);
        grid.add(name, 1, 0);

        TextField eMail = new TextField();
        // Each validation binding below is created alongside its field, and only its negation is
        // used in the register button's disable rule.
        BooleanBinding mailValid = ValidationUtils.patternTextFieldBinding(eMail, ValidationUtils.E_MAIL_PATTERN, Controller.resourceBundle.getString("registerDialog.validation.email"));
        eMail.setPromptText(Controller.resourceBundle.getString("registerDialog.eMail"));
        grid.add(new Label(Controller.resourceBundle.getString("registerDialog.eMail")), 0, 1);
        grid.add(eMail, 1, 1);

        TextField username = new TextField();
        username.setPromptText(Controller.resourceBundle.getString("registerDialog.username"));
        grid.add(new Label(Controller.resourceBundle.getString("registerDialog.username")), 0, 2);
        grid.add(username, 1, 2);

        PasswordField password = new PasswordField();
        password.setPromptText(Controller.resourceBundle.getString("registerDialog.password"));
        grid.add(new Label(Controller.resourceBundle.getString("registerDialog.password")), 0, 3);
        grid.add(password, 1, 3);
        BooleanBinding passwordValid = ValidationUtils.patternTextFieldBinding(password, ValidationUtils.PASSWORD_PATTERN, Controller.resourceBundle.getString("registerDialog.validation.password"));

        PasswordField passwordConfirm = new PasswordField();
        passwordConfirm.setPromptText(Controller.resourceBundle.getString("registerDialog.passwordConfirm"));
        grid.add(new Label(Controller.resourceBundle.getString("registerDialog.passwordConfirm")), 0, 4);
        grid.add(passwordConfirm, 1, 4);
        // Compares the confirmation field against the password field, so editing either one
        // re-evaluates the binding.
        BooleanBinding passwordConfirmValid = ValidationUtils.hasEqualsTextBinding(passwordConfirm, password, Controller.resourceBundle.getString("registerDialog.validation.passwordConfirm"));

        CheckBox sendEmails = new CheckBox(Controller.resourceBundle.getString("registerDialog.sendInformationsByEmail"));
        sendEmails.setSelected(false);

        Hyperlink termsAndConditions = IController.createHyperlink("terms", CURRENT_LANGUAGE);
        termsAndConditions.setText(Controller.resourceBundle.getString("registerDialog.termsAndConditions"));

        Hyperlink privacyPolicy = IController.createHyperlink("privacy-policy", CURRENT_LANGUAGE);
        privacyPolicy.setText(Controller.resourceBundle.getString("registerDialog.privacyPolicy"));

        TextFlow termsAndPolicyText = new TextFlow(
                new Text(Controller.resourceBundle.getString("registerDialog.privacyPolicyText")),
                termsAndConditions,
                new Text(Controller.resourceBundle.getString("registerDialog.privacyPolicyConnectionWord")),
                privacyPolicy);

        // The legal text and the no-spam note each span both columns, in rows 6 and 7.
        grid.add(termsAndPolicyText, 0, 6, 2, 1);

        Text noSpam = new Text(Controller.resourceBundle.getString("registerDialog.noSpam"));
        grid.add(noSpam, 0, 7, 2, 1);

        // A previous RegisterData pre-fills name, e-mail and username, so the form can be reopened
        // with earlier input. The password fields are never restored and must be typed again. A
        // null argument leaves the form blank.
        if(givenRegisterData != null) {
            name.setText(givenRegisterData.getName());
            eMail.setText(givenRegisterData.getEmail());
            username.setText(givenRegisterData.getUsername());
        }

        // Only the password field is set to grow horizontally. Column 1 widens to that field's
        // share, so the other inputs in the column follow it.
        GridPane.setHgrow(password, Priority.ALWAYS);

        registerDialog.getDialogPane().setContent(grid);
        // Deferred with runLater so the request runs only after showAndWait has put the dialog on
        // screen; a focus request on an unshown node has no effect.
        Platform.runLater(name::requestFocus);

        BooleanBinding nameValid = ValidationUtils.emptyTextFieldBinding(name, Controller.resourceBundle.getString("validation.textfield.empty"));
        BooleanBinding usernameValid = ValidationUtils.emptyTextFieldBinding(username, Controller.resourceBundle.getString("validation.textfield.empty"));

        Node registerButton = registerDialog.getDialogPane().lookupButton(registerButtonType);
        // The button is disabled while any single binding is false. All five must hold before the
        // user can click register.
        registerButton.disableProperty().bind(
                nameValid.not()
                .or(usernameValid.not())
                .or(mailValid.not())
                .or(passwordValid.not())
                .or(passwordConfirmValid.not())
        );

        // Convert the result to a RegisterData-object when the register button is clicked.
        registerDialog.setResultConverter(dialogButton -> {
            // Any other button, in practice Cancel, yields null, which showAndWait turns into an
            // empty Optional.
            if (dialogButton == registerButtonType) {
                // Argument order is name, username, e-mail, password, confirmation, mail opt-in.
                // This differs from the on-screen order, so check it against the RegisterData
                // constructor when changing it.
                final RegisterData registerData = new RegisterData(name.getText(), username.getText(), eMail.getText(), password.getText(), passwordConfirm.getText(), sendEmails.isSelected());
                logger.info("Register user with " + registerData);
                return registerData;
            }
            return null;
        });

        // Blocks until the dialog closes and then returns the converter's result wrapped in an
        // Optional.
        return registerDialog.showAndWait();
    }

    /**
     * Opens the validation dialog
     *
     * @return Boolean which indicates whether the user finished the validation.
     */
    public Optional<Boolean> openValidationDialog() {
        // Create the custom dialog.
        Dialog<Boolean> validationDialog = new Dialog<>();
        validationDialog.setTitle(Controller.resourceBundle.getString("validationDialog.title"));
        validationDialog.setHeaderText(Controller.resourceBundle.getString("validationDialog.header"));

        ImageView imageView = new ImageView(this.getClass().getResource("/images/icon_logo.png").toString());
        imageView.setFitHeight(50);
        imageView.setPreserveRatio(true);
        validationDialog.setGraphic(imageView);

        // Set the button types.
        validationDialog.getDialogPane().getButtonTypes().addAll(ButtonType.FINISH, ButtonType.CANCEL);

        // Create the input fields
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20, 10, 10, 10));

        // A single bold 30-point font is shared by all eight fields so each character shows large
        // in its narrow 60-pixel box.
        final Font textFieldFont = Font.font ("Verdana", FontWeight.BOLD, 30);

        TextField firstNumber = new TextField();
        firstNumber.setPrefWidth(60);
        firstNumber.setFont(textFieldFont);
        // Each field is capped at one character. The fields accept any character, not only digits,
        // because the bindings further down only check that the text is non-empty.
        setTextFieldLimit(firstNumber, 1);
        TextField secondNumber = new TextField();
        secondNumber.setPrefWidth(60);
        secondNumber.setFont(textFieldFont);
        setTextFieldLimit(secondNumber, 1);
        TextField thirdNumber = new TextField();
        thirdNumber.setPrefWidth(60);
        thirdNumber.setFont(textFieldFont);
        setTextFieldLimit(thirdNumber, 1);
        TextField fourthNumber = new TextField();
        fourthNumber.setPrefWidth(60);
        fourthNumber.setFont(textFieldFont);
        setTextFieldLimit(fourthNumber, 1);
        TextField fifthNumber = new TextField();
        fifthNumber.setPrefWidth(60);
        fifthNumber.setFont(textFieldFont);
        setTextFieldLimit(fifthNumber, 1);
        TextField sixthNumber = new TextField();
        sixthNumber.setPrefWidth(60);
        sixthNumber.setFont(textFieldFont);
        setTextFieldLimit(sixthNumber, 1);
        TextField seventhNumber = new TextField();
        seventhNumber.setPrefWidth(60);
        seventhNumber.setFont(textFieldFont);
        setTextFieldLimit(seventhNumber, 1);
        TextField eigthNumber = new TextField();
        eigthNumber.setPrefWidth(60);
        eigthNumber.setFont(textFieldFont);
        setTextFieldLimit(eigthNumber, 1);

        grid.add(firstNumber, 0, 0);
        grid.add(secondNumber, 1, 0);
        grid.add(thirdNumber, 2, 0);
        grid.add(fourthNumber, 3, 0);
        grid.add(fifthNumber, 4, 0);
        grid.add(sixthNumber, 5, 0);
        grid.add(seventhNumber, 6, 0);
        grid.add(eigthNumber, 7, 0);

        // The list order defines the focus chain. The list is used both to find the field after
        // the one typed in and to focus the first field on opening.
        final List<TextField> numberFields = Arrays.asList(firstNumber, secondNumber, thirdNumber, fourthNumber, fifthNumber, sixthNumber, seventhNumber, eigthNumber);

        // Move the focus to the next field after a digit key (main or numpad) was typed
        numberFields.forEach(n -> {
            n.setOnKeyReleased(v -> {
                // Only key releases whose code falls in one of the two ranges move the focus. Any
                // other key leaves the focus where it is.
                if(v.getCode().getCode() >= 48 && v.getCode().getCode() <= 57 || v.getCode().getCode() >= 96 && v.getCode().getCode() <= 105) {
                    int fieldIndex = numberFields.indexOf(n);
                    // The last field has no successor, so focus stays on it. Typing in the eighth
                    // field sends focus nowhere.
                    if(fieldIndex != numberFields.size() -1 )
                        Platform.runLater(numberFields.get(fieldIndex+1)::requestFocus);
                }
            });
        });

        Platform.runLater(numberFields.get(0)::requestFocus);

        validationDialog.getDialogPane().setContent(grid);

        // StringUtils.isNotEmpty is false for both null and "", so each binding is true only while
        // its field holds its one character.
        BooleanBinding firstNumberValid = Bindings.createBooleanBinding(() -> StringUtils.isNotEmpty(firstNumber.getText()), firstNumber.textProperty());
        BooleanBinding secondNumberValid = Bindings.createBooleanBinding(() -> StringUtils.isNotEmpty(secondNumber.getText()), secondNumber.textProperty());
        BooleanBinding thirdNumberValid = Bindings.createBooleanBinding(() ->
                StringUtils.isNotEmpty(thirdNumber.getText()), thirdNumber.textProperty());
        BooleanBinding fourthNumberValid = Bindings.createBooleanBinding(() -> StringUtils.isNotEmpty(fourthNumber.getText()), fourthNumber.textProperty());
        BooleanBinding fifthNumberValid = Bindings.createBooleanBinding(() ->
                StringUtils.isNotEmpty(fifthNumber.getText()), fifthNumber.textProperty());
        BooleanBinding sixthNumberValid = Bindings.createBooleanBinding(() -> StringUtils.isNotEmpty(sixthNumber.getText()), sixthNumber.textProperty());
        BooleanBinding seventhNumberValid = Bindings.createBooleanBinding(() ->
                StringUtils.isNotEmpty(seventhNumber.getText()), seventhNumber.textProperty());
        BooleanBinding eigthNumberValid = Bindings.createBooleanBinding(() -> StringUtils.isNotEmpty(eigthNumber.getText()), eigthNumber.textProperty());

        // This is the Finish button. It stays disabled until all eight fields are filled, so the
        // event filter below always sees a full eight-character code.
        Node registerButton = validationDialog.getDialogPane().lookupButton(ButtonType.FINISH);
        registerButton.disableProperty().bind(
                firstNumberValid.not()
                .or(secondNumberValid.not())
                .or(thirdNumberValid.not())
                .or(fourthNumberValid.not())
                .or(fifthNumberValid.not())
                .or(sixthNumberValid.not())
                .or(seventhNumberValid.not())
                .or(eigthNumberValid.not())
        );

        // An event filter runs before the dialog's own button handling, so consuming the ACTION
        // event here keeps the dialog open. Without the consume calls, every click would close the
        // dialog with true.
        registerButton.addEventFilter(ActionEvent.ACTION, event -> {
            // Joins the fields in list order. Fields holding 1,2,3,4,5,6,7,8 produce "12345678",
            // which becomes the last path segment of the PUT URL.
            final String validationNumber = firstNumber.getText() + secondNumber.getText() + thirdNumber.getText() + fourthNumber.getText() + fifthNumber.getText() + sixthNumber.getText() + seventhNumber.getText() + eigthNumber.getText();
            final PutHandler putHandler = new PutHandler("https://rest.register-service.example/api/v1/user/activation/" + validationNumber);
            logger.info("Validation Dialog Number entered");
            try {
                // The request runs synchronously on the JavaFX thread inside the filter, so the
                // dialog does not respond until sendPut returns. A reply that is not valid JSON
                // throws and is handled by the catch below.
                final JSONObject response = new JSONObject(putHandler.sendPut());

                // Only the presence of the "activated" key is checked, not its value. If the key
                // is present the event passes through and the dialog closes with true.
                if(!response.has("activated")) {
                    // A rejected code clears all eight fields so the user can type a fresh one,
                    // but focus is not moved back to the first field.
                    firstNumber.setText("");
                    secondNumber.setText("");
                    thirdNumber.setText("");
                    fourthNumber.setText("");
                    fifthNumber.setText("");
                    sixthNumber.setText("");
                    seventhNumber.setText("");
                    eigthNumber.setText("");

                    StaticNotificationHandler.createNotification(NotificationType.ERROR, Controller.resourceBundle.getString("registerDialog.error.title"), Controller.resourceBundle.getString("registerDialog.error.content"));

                    // Keeps the dialog open after the rejection notice.
                    event.consume();
                }
            } catch (Exception e) {
                // Any failure, including network errors and JSON parsing, lands here. The entered
                // code is kept so the user can retry without retyping.
                logger.error("Error in the activation request", e);
                StaticNotificationHandler.createNotification(NotificationType.ERROR, Controller.resourceBundle.getString("registerDialog.request.error.title"), Controller.resourceBundle.getString("registerDialog.request.error.unknownError"));
                event.consume();
            }
        });

        // Convert the result to true when the finish button is clicked.
        validationDialog.setResultConverter(dialogButton -> dialogButton == ButtonType.FINISH);

        // Blocks until Finish passes the activation check or the user cancels.
        return validationDialog.showAndWait();
    }
}

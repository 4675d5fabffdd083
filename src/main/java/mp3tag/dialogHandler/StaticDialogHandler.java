/*
 * Builds and shows the application's modal JavaFX dialogs: an about box, a password-forgotten
 * request, and a follow-up form that takes an eight-digit code plus a new password. Each public
 * dialog starts from buildDialog, which sets the title, header, window icon, owner, stylesheets
 * and, optionally, the logo. The public methods then add their content, bind their action button's
 * disabled state to input checks, and block in showAndWait. The two password dialogs post JSON
 * through PostHandler and report outcomes with StaticNotificationHandler tray notifications.
 * createPasswordForgotDialog does this in its result converter, and the validation dialog does it
 * in an event filter on its finish button.
 */
package mp3tag.dialogHandler;

import com.github.fsmeins.traynotification.notification.NotificationType;

import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.Stage;

import mp3tag.Controller;
import mp3tag.Main;
import mp3tag.connectionHandler.PostHandler;
import mp3tag.property.PropertyFileHandler;
import mp3tag.user.UserRegisterDialog;
import mp3tag.userAnalyzer.AbstractMacAnalyzer;
import mp3tag.utils.FXUtils;
import mp3tag.utils.ValidationUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

public class StaticDialogHandler {

    private static final Logger logger = LogManager.getLogger(StaticDialogHandler.class);

    /**
     * Read once when the class initialises, so it holds whichever bundle Controller had at that
     * moment; the methods below use both this field and direct Controller.resourceBundle lookups.
     */
    private static final ResourceBundle bundle = Controller.resourceBundle;

    /**
     * Preferred width in pixels given to both password labels in the validation dialog, so the two
     * password fields start at the same horizontal position.
     */
    private static final int LABEL_LENGTH = 120;

    /**
     * The method creates an info text to the program
     *
     * @param title   String The title
     * @param content The content as String
     */
    public static void createAboutDialog(String title, String content) {
        javafx.scene.control.Dialog dialog = buildDialog(title, title, true);
        dialog.setContentText(content);
        // A dialog's window close control only closes it once it has a cancel-type button; CLOSE
        // supplies one, and it is then hidden so the about box shows only text.
        dialog.getDialogPane().getButtonTypes().add(javafx.scene.control.ButtonType.CLOSE);
        Node closeButton = dialog.getDialogPane().lookupButton(javafx.scene.control.ButtonType.CLOSE);
        // Binding managed to visible takes the hidden button out of layout, so it leaves no empty
        // slot in the button bar.
        closeButton.managedProperty().bind(closeButton.visibleProperty());
        closeButton.setVisible(false);
        dialog.showAndWait();
    }

    /**
     *
     * See if the user has forgotten his password
     *
     * @param title String the title of the dialog
     * @param headerText String the header of the dialog
     * @param emailText String the email address of the user
     * @return The entered email address if the reset request was accepted, otherwise empty
     */
    public static Optional<String> createPasswordForgotDialog(String title, String headerText, String emailText) {
        // The raw Dialog from buildDialog is used as Dialog<String>; its result is whatever the
        // converter below returns.
        Dialog<String> dialog = buildDialog(title, headerText, true);
        ButtonType sendButtonType = new ButtonType(StaticDialogHandler.bundle.getString("contactUs.sendButton"), ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(sendButtonType, ButtonType.CANCEL);
        FXUtils.addNormalStyleToButton(dialog, ButtonType.CANCEL);
        // Create the e-mail label and field.
        GridPane gridPane = new GridPane();
        gridPane.setHgap(10);
        gridPane.setVgap(10);
        gridPane.setPadding(new Insets(20, 10, 10, 10));
        TextField eMail = new TextField();
        eMail.setPromptText(Controller.resourceBundle.getString("loginDialog.eMail"));
        gridPane.add(new Label(Controller.resourceBundle.getString("loginDialog.eMail")), 0, 0);
        gridPane.add(eMail, 1, 0);
        // A null emailText leaves the field empty, which keeps send disabled until the user types
        // something.
        if (emailText != null) {
            eMail.setText(emailText);
        }
        GridPane.setHgrow(eMail, Priority.ALWAYS);
        dialog.getDialogPane().setContent(gridPane);
        // True when the field holds at least one character; no address format check is made, so
        // any non-empty text enables send.
        BooleanBinding mailValid = Bindings.createBooleanBinding(() ->
                        StringUtils.isNotEmpty(eMail.getText()),
                eMail.textProperty());
        // Enable/Disable send button depending on whether an e-mail was entered.
        Node sendButton = dialog.getDialogPane().lookupButton(sendButtonType);
        sendButton.disableProperty().bind(mailValid.not());
        // Send the reset request when the send button is clicked and return the e-mail on success.
        dialog.setResultConverter(dialogButton -> {
            // Cancel skips to the final return null, so showAndWait yields an empty Optional.
            if (dialogButton == sendButtonType) {
                JSONObject params = new JSONObject();
                params.put("email", eMail.getText());
                params.put("version", "4.6.0");
                try {
                    // The MAC address is sent when it can be read; on a socket or host lookup
                    // failure an empty string is posted instead, so the request still goes out.
                    params.put("user_mac", AbstractMacAnalyzer.getMacAddress());
                } catch (SocketException | UnknownHostException e) {
                    params.put("user_mac", "");
                }
                // The Language property, or en if it is unset, is appended as the last segment of
                // the endpoint path.
                PostHandler postHandler = new PostHandler("https://rest.tagservice.example/api/v1/user/password-reset/" + PropertyFileHandler.getInstance().getProperty("Language", "en"));
                try {
                    // The request runs inside the result converter on the JavaFX thread, so the
                    // dialog waits for the response before closing.
                    JSONObject response = new JSONObject(postHandler.sendJSONPost(params));
                    // Any error key makes the result null, giving an empty Optional; only when the
                    // error also carries lastPasswordReset is a notice shown, and it lasts 20
                    // seconds instead of the default 3.5.
                    if (response.has("error")) {
                        if (response.has("lastPasswordReset")) {
                            StaticNotificationHandler.createNotification(NotificationType.NOTICE,
                                    Controller.resourceBundle.getString("forgotPasswordDialog.noticeNotification.title"),
                                    Controller.resourceBundle.getString("forgotPasswordDialog.noticeNotification.content"),
                                    20);
                        }
                        return null;
                    } else {
                        // Success is any response without an error key; the typed address becomes
                        // the Optional's value.
                        return eMail.getText();
                    }
                } catch (Exception e) {
                    // Network or JSON parse failures are logged and treated like a server error,
                    // giving an empty Optional.
                    logger.error("Exception during password reset request", e);
                    return null;
                }
            }
            return null;
        });
        return dialog.showAndWait();
    }

    /**
     *
     * Open validation dialog for forgot-password-process the user has forgotten his password
     *
     * @return true if the dialog was closed with the finish button
     */
    public static Optional<Boolean> openValidationDialogForResetPassword() {
        Dialog<Boolean> validationDialog = buildDialog(StaticDialogHandler.bundle.getString("passwordValidationDialog.title"), StaticDialogHandler.bundle.getString("passwordValidationDialog.header"), true);
        validationDialog.getDialogPane().getButtonTypes().addAll(ButtonType.FINISH, ButtonType.CANCEL);
        // outerVBox stacks the code row above the two password rows; the constructor arguments are
        // pixel gaps between children.
        VBox outerVBox = new VBox(20);
        VBox outerNumberVBox = new VBox(10);
        HBox numbersHBox = new HBox(20);
        VBox outerPasswordInputVBox = new VBox(5);
        HBox passwordInputHBox = new HBox(20);
        HBox passwordRepeatHBox = new HBox(20);
        Font textFieldFont = Font.font("Verdana", FontWeight.BOLD, 30);
        TextField firstNumber = new TextField();
        firstNumber.setPrefWidth(60);
        firstNumber.setFont(textFieldFont);
        // setTextFieldLimit is called with 1 for each of the eight boxes, which are otherwise
        // built the same way.
        UserRegisterDialog.setTextFieldLimit(firstNumber, 1);
        TextField secondNumber = new TextField();
        secondNumber.setPrefWidth(60);
        secondNumber.setFont(textFieldFont);
        UserRegisterDialog.setTextFieldLimit(secondNumber, 1);
        TextField thirdNumber = new TextField();
        thirdNumber.setPrefWidth(60);
        thirdNumber.setFont(textFieldFont);
        UserRegisterDialog.setTextFieldLimit(thirdNumber, 1);
        TextField fourthNumber = new TextField();
        fourthNumber.setPrefWidth(60);
        fourthNumber.setFont(textFieldFont);
        UserRegisterDialog.setTextFieldLimit(fourthNumber, 1);
        TextField fifthNumber = new TextField();
        fifthNumber.setPrefWidth(60);
        fifthNumber.setFont(textFieldFont);
        UserRegisterDialog.setTextFieldLimit(fifthNumber, 1);
        TextField sixthNumber = new TextField();
        sixthNumber.setPrefWidth(60);
        sixthNumber.setFont(textFieldFont);
        UserRegisterDialog.setTextFieldLimit(sixthNumber, 1);
        TextField seventhNumber = new TextField();
        seventhNumber.setPrefWidth(60);
        seventhNumber.setFont(textFieldFont);
        UserRegisterDialog.setTextFieldLimit(seventhNumber, 1);
        TextField eigthNumber = new TextField();
        eigthNumber.setPrefWidth(60);
        eigthNumber.setFont(textFieldFont);
        UserRegisterDialog.setTextFieldLimit(eigthNumber, 1);
        // List order is the focus order used by the key handler below: index 0 is the first box
        // and index 7 the last.
        List<TextField> numberFields = Arrays.asList(firstNumber, secondNumber, thirdNumber, fourthNumber, fifthNumber, sixthNumber, seventhNumber, eigthNumber);
        numbersHBox.getChildren().addAll(numberFields);
        outerNumberVBox.getChildren().addAll(new Label(StaticDialogHandler.bundle.getString("passwordValidationDialog.numberCode")), numbersHBox);
        outerVBox.getChildren().add(outerNumberVBox);
        // Each of these eight bindings only checks that its box is non-empty; the content is not
        // checked to be a digit here.
        BooleanBinding firstNumberValid = Bindings.createBooleanBinding(() -> StringUtils.isNotEmpty(firstNumber.getText()), firstNumber.textProperty());
        BooleanBinding secondNumberValid = Bindings.createBooleanBinding(() -> StringUtils.isNotEmpty(secondNumber.getText()), secondNumber.textProperty());
        BooleanBinding thirdNumberValid = Bindings.createBooleanBinding(() -> StringUtils.isNotEmpty(thirdNumber.getText()), thirdNumber.textProperty());
        BooleanBinding fourthNumberValid = Bindings.createBooleanBinding(() -> StringUtils.isNotEmpty(fourthNumber.getText()), fourthNumber.textProperty());
        BooleanBinding fifthNumberValid = Bindings.createBooleanBinding(() -> StringUtils.isNotEmpty(fifthNumber.getText()), fifthNumber.textProperty());
        BooleanBinding sixthNumberValid = Bindings.createBooleanBinding(() -> StringUtils.isNotEmpty(sixthNumber.getText()), sixthNumber.textProperty());
        BooleanBinding seventhNumberValid = Bindings.createBooleanBinding(() -> StringUtils.isNotEmpty(seventhNumber.getText()), seventhNumber.textProperty());
        BooleanBinding eigthNumberValid = Bindings.createBooleanBinding(() -> StringUtils.isNotEmpty(eigthNumber.getText()), eigthNumber.textProperty());

        javafx.scene.control.PasswordField password = new PasswordField();
        password.setPromptText(Controller.resourceBundle.getString("registerDialog.password"));
        // Checks the password against ValidationUtils.PASSWORD_PATTERN, passing the bundle's
        // validation message along.
        BooleanBinding passwordValid = ValidationUtils.patternTextFieldBinding(password, ValidationUtils.PASSWORD_PATTERN, Controller.resourceBundle.getString("registerDialog.validation.password"));
        passwordInputHBox.setAlignment(Pos.CENTER_LEFT);
        Label passwordLabel = new Label(Controller.resourceBundle.getString("registerDialog.password"));
        passwordLabel.setPrefWidth(StaticDialogHandler.LABEL_LENGTH);
        passwordInputHBox.getChildren().addAll(passwordLabel, password);
        outerPasswordInputVBox.getChildren().add(passwordInputHBox);

        javafx.scene.control.PasswordField passwordConfirm = new PasswordField();
        passwordConfirm.setPromptText(Controller.resourceBundle.getString("registerDialog.passwordConfirm"));
        // Tracks whether the confirmation field's text equals the password field's text.
        BooleanBinding passwordConfirmValid = ValidationUtils.hasEqualsTextBinding(passwordConfirm, password, Controller.resourceBundle.getString("registerDialog.validation.passwordConfirm"));
        passwordRepeatHBox.setAlignment(Pos.CENTER_LEFT);
        Label passwordConfirmLabel = new Label(Controller.resourceBundle.getString("registerDialog.passwordConfirm"));
        passwordConfirmLabel.setPrefWidth(StaticDialogHandler.LABEL_LENGTH);
        passwordRepeatHBox.getChildren().addAll(passwordConfirmLabel, passwordConfirm);
        outerPasswordInputVBox.getChildren().add(passwordRepeatHBox);

        outerVBox.getChildren().add(outerPasswordInputVBox);

        // Move the focus to the next field after a digit was typed (top row or numpad)
        numberFields.forEach(n -> n.setOnKeyReleased(v -> {
            // Key codes 48 to 57 are the top-row digits 0 to 9, and 96 to 105 are the numpad
            // digits; other keys, such as Backspace or Tab, leave focus where it is.
            if ((v.getCode().getCode() >= 48 && v.getCode().getCode() <= 57) || (v.getCode().getCode() >= 96 && v.getCode().getCode() <= 105)) {
                // For example, a digit typed in the third box gives index 2, and focus moves to
                // index 3; in the eighth box, index 7 equals size minus 1, so focus goes to the
                // password field instead.
                int index = numberFields.indexOf(n);
                if (index != numberFields.size() - 1) {
                    // runLater defers the focus change until the current key event has been fully
                    // handled.
                    Platform.runLater(numberFields.get(index + 1)::requestFocus);
                } else {
                    Platform.runLater(password::requestFocus);
                }
            }
        }));

        // Queued so the first box asks for focus on a later pass of the JavaFX thread, after this
        // setup has returned.
        Platform.runLater(numberFields.get(0)::requestFocus);

        validationDialog.getDialogPane().setContent(outerVBox);

        Node finishButton = validationDialog.getDialogPane().lookupButton(ButtonType.FINISH);
        // Finish stays disabled until both password checks pass and all eight boxes hold text; any
        // single failing binding disables it.
        finishButton.disableProperty().bind(passwordValid.not().or(passwordConfirmValid.not())
                .or(firstNumberValid.not()).or(secondNumberValid.not()).or(thirdNumberValid.not()).or(fourthNumberValid.not())
                .or(fifthNumberValid.not()).or(sixthNumberValid.not()).or(seventhNumberValid.not()).or(eigthNumberValid.not()));
        // An event filter runs before the button's own handler, so consuming ACTION here stops the
        // dialog from closing and keeps the inputs on screen.
        finishButton.addEventFilter(ActionEvent.ACTION, event -> {
            // The boxes are joined in order, so 1,2,3,4,5,6,7,8 gives 12345678, which becomes the
            // last path segment of the change-password URL.
            String validationNumber = firstNumber.getText() + secondNumber.getText()
                    + thirdNumber.getText() + fourthNumber.getText()
                    + fifthNumber.getText() + sixthNumber.getText()
                    + seventhNumber.getText() + eigthNumber.getText();
            // Only the new password and its confirmation go in the body; the code travels in the
            // URL alone.
            Map<String, String> postParameter = Map.ofEntries(Map.entry("password", password.getText()),
                    Map.entry("passwordConfirm", passwordConfirm.getText()));
            PostHandler postHandler = new PostHandler("https://rest.tagservice.example/api/v1/user/change-password/" + validationNumber);
            logger.info("Validation Dialog Number for reset password submitted");
            try {
                JSONObject response = new JSONObject(postHandler.sendJSONPost(new JSONObject(postParameter)));
                // Only a status equal to success counts; anything else, including a missing
                // status, clears every field and shows the failure notification.
                if (response.has("status") && response.get("status").equals("success")) {
                    StaticNotificationHandler.createNotification(NotificationType.SUCCESS, StaticDialogHandler.bundle.getString("passwordValidationDialog.successNotification.title"), StaticDialogHandler.bundle.getString("passwordValidationDialog.successNotification.content"));
                } else {
                    firstNumber.setText("");
                    secondNumber.setText("");
                    thirdNumber.setText("");
                    fourthNumber.setText("");
                    fifthNumber.setText("");
                    sixthNumber.setText("");
                    seventhNumber.setText("");
                    eigthNumber.setText("");
                    password.setText("");
                    passwordConfirm.setText("");
                    StaticNotificationHandler.createNotification(NotificationType.ERROR, StaticDialogHandler.bundle.getString("passwordValidationDialog.failNotification.title"), StaticDialogHandler.bundle.getString("passwordValidationDialog.failNotification.content"));
                    // Consuming keeps the dialog open for another attempt; since the fields were
                    // just emptied, finish is disabled again through its binding.
                    event.consume();
                }
            } catch (Exception e) {
                // Network or parse errors also keep the dialog open, but unlike a refused request,
                // the fields keep their text and no notification is shown.
                event.consume();
                logger.error("Password reset error", e);
            }
        });
        // FINISH can only close the dialog after a success response, so true means the password
        // was changed; cancel yields Optional.of(false) rather than an empty Optional.
        validationDialog.setResultConverter(dialogButton -> dialogButton == ButtonType.FINISH);
        return validationDialog.showAndWait();
    }

    /**
     * Regular dialog template with the image
     *
     * @param title       String The title string
     * @param headerText  String The header text
     * @param withGraphic whether the logo is shown in the dialog
     * @return Dialog the configured dialog
     */
    @NotNull
    public static Dialog buildDialog(String title, String headerText, boolean withGraphic) {
        // A fresh raw Dialog is created here; the overload below configures it and returns the
        // same instance.
        Dialog dialog = new Dialog<>();
        return StaticDialogHandler.buildDialog(dialog, title, headerText, withGraphic);
    }

    ///////////////////////////////-----------HELPER METHODS-----------///////////////////////////////

    /**
     * Create the grid pane where the fields will be set in
     *
     * @return GridPane the grid pane object
     */
    @NotNull
    static GridPane createGridPane() {
        // Spacing for callers' forms: 30 px between columns and 10 between rows, with padding of
        // top 20, right 20, bottom 10 and left 10.
        GridPane grid = new GridPane();
        grid.setHgap(30);
        grid.setVgap(10);
        grid.setPadding(new Insets(20, 20, 10, 10));
        return grid;
    }

    /**
     * Regular dialog template
     *
     * @param dialog      The dialog
     * @param title       String the title
     * @param headerText  String the header text
     * @param withGraphic whether the logo is shown in the dialog
     * @return the dialog
     */
    static Dialog buildDialog(Dialog dialog, String title, String headerText, boolean withGraphic) {
        // The cast treats the pane's scene window as a Stage, as it is for a standard JavaFX
        // Dialog; the icon added to it appears in the dialog's title bar.
        Stage stage = (Stage) dialog.getDialogPane().getScene().getWindow();
        stage.getIcons().add(new Image(String.valueOf(StaticAlertHandler.class.getResource("/images/icon_logo.png"))));
        dialog.setTitle(title);
        dialog.setHeaderText(headerText);
        // attach the dialog to the main window if it is available
        if (Main.getStage() != null && Main.getStage().getScene() != null) {
            dialog.initOwner(Main.getStage().getScene().getWindow());
        }
        // validation.css is added before the theme file, so the theme's rules win wherever both
        // style the same node with equal specificity.
        dialog.getDialogPane().getStylesheets().add(String.valueOf(StaticDialogHandler.class.getClassLoader().getResource("fxml/css/validation.css")));
        // The Theme property names a stylesheet file under fxml/, defaulting to theme.css.
        dialog.getDialogPane().getStylesheets().add(StaticDialogHandler.class.getClassLoader().getResource("fxml/" + PropertyFileHandler.getInstance().getProperty("Theme", "theme.css")).toString());
        // insert the logo into the dialog
        if (withGraphic) {
            ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
            // The logo is loaded through the thread's context class loader and scaled to fit 70 by
            // 70, keeping its aspect ratio, with smoothing on.
            ImageView logo = new ImageView(new Image(classLoader.getResourceAsStream("images/mp3tagsfortracks_small.png"), 70, 70, true, true));
            dialog.setGraphic(logo);
        }
        return dialog;
    }

}

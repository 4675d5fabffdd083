/*
 * Builds and shows a modal JavaFX login dialog with e-mail and password fields, a forgot-password
 * link and an auto-login checkbox. The OK button stays disabled until both fields have text. An
 * event filter on OK calls UserController.loginUser before the dialog closes. On success the
 * credentials and checkbox state are saved through UserController. On failure the click is
 * consumed, so the dialog stays open with the password cleared. The returned Optional holds true
 * only when the dialog is closed through OK.
 */
package mp3tag.user;

import com.github.fsmeins.traynotification.notification.NotificationType;

import java.util.Optional;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.event.ActionEvent;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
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
import javafx.stage.Stage;

import mp3tag.dialogHandler.StaticDialogHandler;
import mp3tag.dialogHandler.StaticNotificationHandler;
import mp3tag.property.PropertyFileHandler;
import mp3tag.utils.FXUtils;

import org.apache.commons.lang.StringUtils;

import static mp3tag.Controller.resourceBundle;

public class UserLoginDialog {
    public Optional<Boolean> openLoginDialog() {
        return openLoginDialog(null);
    }

    /**
     * text is an e-mail to prefill, and a non-empty stored userDataEMail property replaces it. The
     * public overload passes null.
     */
    private Optional<Boolean> openLoginDialog(String text) {
        Dialog<Boolean> loginDialog = new Dialog<>();
        loginDialog.setTitle(resourceBundle.getString("loginDialog.title"));
        loginDialog.setHeaderText(resourceBundle.getString("loginDialog.header"));

        // Set the icon (must be included in the project)
        Stage stage = (Stage) loginDialog.getDialogPane().getScene().getWindow();
        // The dialog's window is reached through its pane's scene and cast to Stage so the icon
        // can be added.
        stage.getIcons().add(new Image(getClass().getResource("/images/icon_logo.png").toString()));

        loginDialog.getDialogPane().getStylesheets().add(
                getClass().getClassLoader().getResource("fxml/css/validation.css").toString());

        // The theme stylesheet is chosen by the "Theme" property, falling back to theme.css, and
        // is looked up under the fxml folder on the classpath.
        loginDialog.getDialogPane().getStylesheets().add(
                getClass().getClassLoader().getResource("fxml/" + PropertyFileHandler.getInstance().getProperty("Theme", "theme.css")).toString());

        ImageView imageView = new ImageView(getClass().getResource("/images/icon_logo.png").toString());
        imageView.setFitHeight(50);
        imageView.setPreserveRatio(true);
        loginDialog.setGraphic(imageView);

        // Set the button types.
        loginDialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        FXUtils.addNormalStyleToButton(loginDialog, ButtonType.CANCEL);

        // Create the e-mail and password labels and fields.
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20, 10, 10, 10));

        TextField eMail = new TextField();
        eMail.setPromptText(resourceBundle.getString("loginDialog.eMail"));
        grid.add(new Label(resourceBundle.getString("loginDialog.eMail")), 0, 0);
        grid.add(eMail, 1, 0);

        PasswordField password = new PasswordField();
        password.setPromptText(resourceBundle.getString("loginDialog.password"));
        grid.add(new Label(resourceBundle.getString("loginDialog.password")), 0, 1);
        grid.add(password, 1, 1);

        if (StringUtils.isNotEmpty(PropertyFileHandler.getInstance().getProperty("userDataEMail"))) {
            text = PropertyFileHandler.getInstance().getProperty("userDataEMail");
        }

        // With a known e-mail, focus goes to the password field. Focus requests are deferred with
        // runLater so they run after the dialog is shown.
        if (text != null) {
            eMail.setText(text);
            Platform.runLater(password::requestFocus);
        } else {
            Platform.runLater(eMail::requestFocus);
        }
        var resetPasswordLink = new Hyperlink(resourceBundle.getString("loginDialog.passwordForgot"));

        // Copied into an effectively final local because text is reassigned above, and lambdas can
        // only capture effectively final variables.
        final String finalText = text;
        resetPasswordLink.setOnAction(event -> {
            var forgotPasswordDialog = StaticDialogHandler.createPasswordForgotDialog(
                    resourceBundle.getString("forgotPasswordDialog.title"),
                    resourceBundle.getString("forgotPasswordDialog.header"),
                    finalText);
            // Only a confirmed forgot-password dialog shows the success notification and then
            // opens the reset validation dialog. The login dialog itself stays open.
            forgotPasswordDialog.ifPresent(email -> {
                StaticNotificationHandler.createNotification(
                        NotificationType.SUCCESS,
                        resourceBundle.getString("forgotPasswordDialog.successNotification.title"),
                        resourceBundle.getString("forgotPasswordDialog.successNotification.content")
                );
                StaticDialogHandler.openValidationDialogForResetPassword();
            });
        });
        grid.add(resetPasswordLink, 1, 2);
        GridPane.setHalignment(resetPasswordLink, HPos.RIGHT);

        CheckBox loginAutomatically = new CheckBox();
        // Starts selected, so auto-login is saved as true unless the user unticks it.
        loginAutomatically.setSelected(true);
        loginAutomatically.setText(resourceBundle.getString("loginDialog.loginAutomatically"));
        // Placed in column 1, row 2, the same grid cell as the reset link, which is right-aligned
        // within that cell.
        grid.add(loginAutomatically, 1, 2);


        GridPane.setHgrow(password, Priority.ALWAYS);

        loginDialog.getDialogPane().setContent(grid);

        // simple check if all fields are not empty
        var mailValid = Bindings.createBooleanBinding(() -> StringUtils.isNotEmpty(eMail.getText()), eMail.textProperty());

        var passwordValid = Bindings.createBooleanBinding(() -> StringUtils.isNotEmpty(password.getText()) ,password.textProperty());

        var loginButton = loginDialog.getDialogPane().lookupButton(ButtonType.OK);
        // The button is disabled while either field is empty; both bindings recompute on every
        // text change.
        loginButton.disableProperty().bind(mailValid.not().or(passwordValid.not()));

        // An event filter runs before the dialog's own OK handling, so consuming the event keeps
        // the dialog open after a failed login.
        loginButton.addEventFilter(ActionEvent.ACTION, event -> {
            if (UserController.getInstance().loginUser(eMail.getText(), password.getText())) {
                // Credentials are stored only after a successful login;
                // addLoginDataToPropertiesFile encrypts the password.
                UserController.getInstance().addLoginDataToPropertiesFile(eMail.getText(), password.getText());
                UserController.getInstance().addAutomaticallyLogin(loginAutomatically.isSelected());
            } else {
                // Clearing the password also disables OK again through the binding until a new
                // password is typed.
                password.setText("");
                password.requestFocus();
                event.consume();
            }
        });

        // Convert the result to a boolean when the login button is clicked.
        loginDialog.setResultConverter(dialogButton -> dialogButton == ButtonType.OK);
        // Blocks until the dialog closes; the result converter maps OK to true and any other
        // button to false.
        return loginDialog.showAndWait();
    }
}

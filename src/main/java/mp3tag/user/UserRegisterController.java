/*
 * Runs the sign-up flow. It shows UserRegisterDialog, posts the entered data as JSON to a
 * language-specific signup endpoint, and turns the outcome into a result code. Code 0 leads to the
 * validation dialog. Once validation succeeds, it logs the new user in through UserController,
 * updates the sign-in and sign-out menu items, stores the credentials and asks whether to log in
 * automatically. Any other code shows a localized error and reopens the dialog prefilled with the
 * same data, so the flow repeats until the user cancels or registration succeeds.
 */
package mp3tag.user;

import com.github.fsmeins.traynotification.notification.NotificationType;

import java.util.Map;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.MenuItem;

import mp3tag.connectionHandler.PostHandler;
import mp3tag.dialogHandler.StaticAlertHandler;
import mp3tag.dialogHandler.StaticNotificationHandler;
import mp3tag.property.PropertyFileHandler;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

import static java.util.Map.entry;
import static mp3tag.Controller.resourceBundle;

public class UserRegisterController {

    /**
     * Maps the server's "internal_status" codes to resource bundle keys. Codes not listed here,
     * including the -1 that registerUser returns on exceptions, fall back to the unknown-error
     * message.
     */
    private static final Map<Integer, String> ERROR_MESSAGE_MAP = Map.ofEntries(
            entry(974, "registerDialog.request.error.usernameExist"),
            entry(972, "registerDialog.request.error.emailExist"),
            entry(971, "registerDialog.request.error.passwordConfirmation"),
            entry(973, "registerDialog.request.error.passwordValidation")
    );

    private final Logger logger = LogManager.getLogger(UserRegisterController.class);
    private final PropertyFileHandler propertyHandler = PropertyFileHandler.getInstance();

    public void startRegistrationWorkflow(final MenuItem signInItem, final MenuItem signOutItem) {
        startRegistrationWorkflow(null, signInItem, signOutItem);
    }

    /**
     * givenRegisterData prefills the dialog, and null opens it empty. A cancelled dialog gives an
     * empty Optional and ends the flow.
     */
    public void startRegistrationWorkflow(final RegisterData givenRegisterData,
                                          final MenuItem signInItem,
                                          final MenuItem signOutItem) {
        logger.info("Start Registration Workflow");

        var registerDialog = new UserRegisterDialog();
        registerDialog.openRegisterDialog(givenRegisterData).ifPresent(registerData -> {
            logger.info("Registration Data for user " + registerData.getUsername());
            var registerResponseCode = registerUser(registerData);
            if (registerResponseCode == 0) {
                // An empty Optional or a false validation result ends the flow after logging, with
                // no message to the user.
                registerDialog.openValidationDialog().ifPresent(validationSuccess -> {
                    logger.info("Validation return with " + validationSuccess);
                    if (validationSuccess) {
                        StaticNotificationHandler.createNotification(
                                NotificationType.SUCCESS,
                                resourceBundle.getString("registerDialog.success.title"),
                                resourceBundle.getString("registerDialog.success.content"));
                        // If this login fails, the menu items and stored credentials stay
                        // unchanged and no auto-login question is asked.
                        if (UserController.getInstance().loginUser(registerData.getEmail(), registerData.getPassword())) {
                            signInItem.setDisable(true);
                            signOutItem.setVisible(true);
                            UserController.getInstance().addLoginDataToPropertiesFile(registerData.getEmail(), registerData.getPassword());

                            StaticAlertHandler.createAlertWithButtons(
                                    Alert.AlertType.INFORMATION,
                                    resourceBundle.getString("registerDialog.automaticLogin.title"),
                                    resourceBundle.getString("registerDialog.automaticLogin.content"),
                                    ButtonType.YES,
                                    () -> UserController.getInstance().addAutomaticallyLogin(true),
                                    ButtonType.NO,
                                    () -> UserController.getInstance().addAutomaticallyLogin(false),
                                    false);
                        }

                    }
                });
            } else {
                StaticAlertHandler.createAlert(Alert.AlertType.ERROR,
                        resourceBundle.getString("registerDialog.request.error.title"),
                        resourceBundle.getString(ERROR_MESSAGE_MAP.getOrDefault(registerResponseCode, "registerDialog.request.error.unknownError")));
                // Recursion reopens the dialog with the rejected data so the user can correct it;
                // cancelling the dialog ends the chain.
                startRegistrationWorkflow(registerData, signInItem, signOutItem);
            }
        });
    }

    private int registerUser(RegisterData registerData) {
        // The "Language" property, defaulting to "en", is appended to the endpoint path.
        var postHandler = new PostHandler("https://rest.backend.example/api/v1/user/signup/" + propertyHandler.getProperty("Language", "en"));

        // All values are sent as strings, including sendEmails as "true" or "false". Map.ofEntries
        // rejects null values, so a null field throws NullPointerException here, outside the try
        // block.
        var postParameter = Map.ofEntries(
                entry("name", registerData.getName()),
                entry("username", registerData.getUsername()),
                entry("email", registerData.getEmail()),
                entry("password", registerData.getPassword()),
                entry("passwordConfirm", registerData.getPasswordConfirm()),
                entry("sendEmails", Boolean.toString(registerData.isSendEmails()))
        );

        try {
            var postResponseString = postHandler.sendJSONPost(new JSONObject(postParameter));
            var postResponse = new JSONObject(postResponseString);

            // A response without an "error" key counts as success, code 0; otherwise the error
            // object's internal_status becomes the code.
            if (!postResponse.has("error")) return 0;
            return postResponse.getJSONObject("error").getInt("internal_status");

        } catch (Exception e) {
            // Network errors and malformed responses, including an error object without
            // internal_status, all give -1.
            logger.error("Error in the signup request", e);
            return -1;
        }

    }


}

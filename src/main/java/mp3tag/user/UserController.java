/*
 * Keeps the signed-in session for the app as one shared instance. It posts an e-mail and password
 * as JSON to the backend login endpoint, stores the returned JWT, and builds a UserData from the
 * token's "data" claim. Other callers check the session through isUserLoggedIn or getUserData, and
 * both go through isTokenExpired, which decodes the stored token's body on each call. Credentials
 * and the auto-login flag live in the shared property file, so checkAutomaticallyLogin replays
 * loginUser with the stored, decrypted password. logoutUser clears the token and the user data
 * together and blanks the stored password.
 */
package mp3tag.user;

import com.github.fsmeins.traynotification.notification.NotificationType;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.Optional;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;

import mp3tag.Main;
import mp3tag.connectionHandler.PostHandler;
import mp3tag.dialogHandler.StaticAlertHandler;
import mp3tag.dialogHandler.StaticNotificationHandler;
import mp3tag.property.PropertyFileHandler;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

import static java.util.Map.entry;
import static mp3tag.Controller.resourceBundle;

public class UserController {

    /**
     * Created lazily on the first getInstance call and reused by every later one.
     */
    private static UserController instance;

    private final Logger logger = LogManager.getLogger(UserController.class);
    private final PropertyFileHandler propertyFileHandler = PropertyFileHandler.getInstance();

    /**
     * Raw JWT string as returned by the server; null means no session. loginUser and logoutUser
     * set it together with userData.
     */
    private String jwtToken;
    private UserData userData;

    private UserController() {
    }

    public static UserController getInstance() {
        if (instance == null) {
            instance = new UserController();
        }
        return instance;
    }

    public boolean loginUser(String eMail, String password) {
        // If a token is held that isTokenExpired reports as not expired, this returns at once, and
        // the given credentials are not sent to the server.
        if (jwtToken != null && !isTokenExpired()) {
            return true;
        }

        var postHandler = new PostHandler("https://rest.backend.example/api/v1/user/login");
        var postParameter = new JSONObject(Map.ofEntries(
                entry("email", eMail),
                entry("password", password)
        ));

        try {
            var response = new JSONObject(postHandler.sendJSONPost(postParameter));
            // Platform.runLater queues the alert on the JavaFX application thread. Execution then
            // falls through to the token check, so an error response without "token" returns
            // false.
            if (response.has("error")) {
                Platform.runLater(() ->
                        StaticAlertHandler.createAlert(Alert.AlertType.ERROR,
                                resourceBundle.getString("loginDialog.error.wrongCredentials.title"),
                                resourceBundle.getString("loginDialog.error.wrongCredentials.content")));
            }

            if (!response.has("token")) {
                return false;
            }

            // The token is stored before decoding, so if decoding or any claim lookup below
            // throws, jwtToken stays set while userData keeps its previous value and the method
            // returns false.
            jwtToken = response.getString("token");

            var jwtBody = getDecodedJwt(response.getString("token"));
            var jwtData = jwtBody.getJSONObject("data");

            // Claims are read from the token's "data" object; isAdmin arrives as an integer, and
            // only the value 1 maps to true.
            userData = new UserData(
                    jwtData.getInt("id"),
                    jwtData.getString("email"),
                    jwtData.getString("name"),
                    jwtData.getString("username"),
                    jwtData.getInt("isAdmin") == 1);
            return true;
        } catch (Exception e) {
            logger.error("Cannot login user", e);
        }
        return false;
    }

    /**
     * showAlert chooses whether a missing session also opens an information alert; its register
     * button opens the main controller's register dialog.
     */
    public boolean isUserLoggedIn(boolean showAlert) {
        if (jwtToken != null && !isTokenExpired()) {
            return true;
        }

        if (showAlert) StaticAlertHandler.createAlertWithButtons(
                Alert.AlertType.INFORMATION,
                resourceBundle.getString("userRestricted.dialog.title"),
                resourceBundle.getString("userRestricted.dialog.content"),
                new ButtonType(resourceBundle.getString("registerDialog.button.register"), ButtonBar.ButtonData.YES),
                () -> Main.getInstance().getController().openRegisterDialog(),
                null,
                null,
                true);

        return false;
    }

    /**
     * The password goes through PropertyFileHandler.encryptText before it is stored, and
     * checkAutomaticallyLogin reverses it with decryptText.
     */
    public void addLoginDataToPropertiesFile(String eMail, String password) {
        propertyFileHandler.setProperty("userDataEMail", eMail);
        propertyFileHandler.setProperty("userDataPassword", PropertyFileHandler.encryptText(password));
    }

    public void addAutomaticallyLogin(boolean automaticallyLoginStatus) {
        // Stored as the text "true" or "false", which checkAutomaticallyLogin reads back with
        // Boolean.parseBoolean; a missing property parses as false.
        propertyFileHandler.setProperty("automaticallyLogin", "" + automaticallyLoginStatus);
    }

    public boolean checkAutomaticallyLogin() {
        var eMailProperty = propertyFileHandler.getProperty("userDataEMail");
        var passwordProperty = propertyFileHandler.getProperty("userDataPassword");
        var automaticallyLogin = Boolean.parseBoolean(propertyFileHandler.getProperty("automaticallyLogin"));

        // All three properties must be present and the flag must be true; otherwise no login
        // request is made.
        if (eMailProperty == null
                || passwordProperty == null
                || !automaticallyLogin) {
            return false;
        }

        return loginUser(eMailProperty, PropertyFileHandler.decryptText(passwordProperty));
    }

    public void logoutUser() {
        // userData is read for the name before it is cleared, so this needs a prior successful
        // loginUser.
        StaticNotificationHandler.createNotification(
                NotificationType.SUCCESS,
                resourceBundle.getString("logout.notification.title") + " " + userData.getName(),
                resourceBundle.getString("logout.notification.content"),
                6.0);
        jwtToken = null;
        userData = null;
        // Only the password property is cleared. The stored e-mail remains, and UserLoginDialog
        // uses it to prefill the form.
        propertyFileHandler.setProperty("userDataPassword", null);
    }

    public Optional<UserData> getUserData() {
        // isTokenExpired also returns true when no token is held, so a logged-out state gives an
        // empty Optional.
        if (isTokenExpired()) return Optional.empty();
        return Optional.of(userData);
    }

    public String getJwtToken() {
        return jwtToken;
    }

    /**
     * Decodes the stored token's body on every call. Its "exp" claim is passed directly to the
     * Date constructor, which reads it as milliseconds, and is compared with the current time. The
     * result is true when that Date is after now, and true when no token is held.
     */
    private boolean isTokenExpired() {
        if (jwtToken != null) {

            var expireTime = new Date(getDecodedJwt(jwtToken).getInt("exp"));
            Date current = new Date();
            return expireTime.compareTo(current) > 0;
        }
        return true;
    }

    private JSONObject getDecodedJwt(String jwtToken) {
        // Expects a JWT of the form header.body.signature; a string with fewer than three
        // dot-separated parts throws ArrayIndexOutOfBoundsException. Only the body is parsed and
        // returned, while the header is decoded for logging.
        String[] split_string = jwtToken.split("\\.");
        String base64EncodedHeader = split_string[0];
        String base64EncodedBody = split_string[1];
        String base64EncodedSignature = split_string[2];

        // URL-safe Base64 decoder, which matches the base64url encoding of JWT header and body.
        Base64.Decoder base64Url = Base64.getUrlDecoder();

        var header = new String(base64Url.decode(base64EncodedHeader), StandardCharsets.UTF_8);
        logger.info("JWT Header : " + header);

        var body = new String(base64Url.decode(base64EncodedBody), StandardCharsets.UTF_8);

        return new JSONObject(body);
    }
}

/*
 * Exercises sign-in, stored login data, automatic login, online settings synchronisation,
 * registration, activation and the password reset through the user controller singleton of the
 * program shared between tests. Each test starts and ends signed out. Clean-up clears the login
 * and theme keys, so data stored by one test cannot leak into the next. Every failed call shows an
 * error dialog, which is awaited by its message text and confirmed so it cannot block the
 * following steps.
 */
package mp3tag.user;

import static mp3tag.OpenWindows.await;
import static mp3tag.OpenWindows.dialog;
import static mp3tag.OpenWindows.fields;
import static mp3tag.OpenWindows.press;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.TextField;
import javafx.stage.Window;

import mp3tag.Controller;
import mp3tag.FxTestSupport;
import mp3tag.Main;
import mp3tag.OpenWindows;
import mp3tag.dialogHandler.StaticDialogHandler;
import mp3tag.property.PropertyFileHandler;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The account functions against the backend stand-in.
 */
class UserControllerTest {

    private final PropertyFileHandler properties = PropertyFileHandler.getInstance();
    private final UserController users = UserController.getInstance();

    /**
     * Signs out first in case an earlier test left a session open.
     */
    @BeforeEach
    void start() throws Exception {
        OpenWindows.startProgramOnce();
        signOut();
    }

    @AfterEach
    void cleanUp() throws Exception {
        signOut();
        // Clears the stored e-mail, password, automatic login flag and theme this test may have
        // written.
        List.of("userDataEMail", "userDataPassword", "automaticallyLogin", "Theme").forEach(k -> properties.setProperty(k, null));
    }

    private void signOut() throws Exception {
        // A JWT token is held only while signed in, so logout is requested only then.
        if (users.getJwtToken() != null) {
            OpenWindows.act(users::logoutUser);
        }
    }

    @Test
    void signInRefusesAWrongPasswordThenSignsInAutomaticallyAndSynchronisesSettings() throws Exception {
        assertFalse(users.loginUser("demo@tagapp.example", "wrong-password"));
        // The refused sign-in leaves an error dialog open, and it must be confirmed before the
        // next call.
        press(await(dialog(Controller.resourceBundle.getString("loginDialog.error.wrongCredentials.content"))), ButtonData.OK_DONE);

        assertTrue(users.loginUser("demo@tagapp.example", "demo1234"));
        assertEquals("demo", users.getUserData().orElseThrow().getUsername());
        users.addLoginDataToPropertiesFile("demo@tagapp.example", "demo1234");
        signOut();
        // Storing the login data and then signing out leaves no stored password behind.
        assertEquals(Optional.empty(), Optional.ofNullable(properties.getProperty("userDataPassword")));

        // the next start signs in with the stored, encrypted password
        users.addLoginDataToPropertiesFile("demo@tagapp.example", "demo1234");
        // Stores the login data again and turns automatic login on. The stored password must
        // differ from the one typed in.
        users.addAutomaticallyLogin(true);
        assertNotEquals("demo1234", properties.getProperty("userDataPassword"));
        // Automatic login succeeds with nothing but the stored data.
        assertTrue(users.checkAutomaticallyLogin());

        // settings stored online come back after a local change
        properties.setProperty("Theme", "darkTheme.css");
        // Order matters: the theme is saved online before the local change, so loading the synced
        // properties must bring the online value back.
        properties.saveSettingsOnline();
        properties.setProperty("Theme", "theme.css");
        properties.loadSyncedProperties();
        assertEquals("darkTheme.css", properties.getProperty("Theme"));
    }

    @Test
    void registerReportsATakenUserNameAndAWrongActivationCodeAndResetsThePassword() throws Exception {
        // The nanoTime suffix gives an e-mail address that is new on each run, so registration is
        // not refused because of an address used earlier.
        final String email = "reg" + System.nanoTime() + "@mail.example";
        OpenWindows.act(() -> Main.getInstance().getController().openRegisterDialog());
        // Values go to the fields in the order name, e-mail, user name, password, repeated
        // password. The user name chosen is an existing one, so the taken-name error follows.
        fill(await(dialog(Controller.resourceBundle.getString("registerDialog.header"))),
                "Reg Tester", email, "demo", "secret123", "secret123");
        press(await(dialog(Controller.resourceBundle.getString("registerDialog.request.error.usernameExist"))), ButtonData.OK_DONE);

        // the dialog comes back with the data entered; the password is asked again
        final Window again = await(dialog(Controller.resourceBundle.getString("registerDialog.header")));
        // The second field, the e-mail, still holds what was typed before.
        assertEquals(email, fields(again).get(1).getText());
        // A user name made unique with nanoTime lets this attempt reach the activation step.
        fill(again, "Reg Tester", email, "reg" + System.nanoTime(), "secret123", "secret123");

        final Window code = await(dialog(Controller.resourceBundle.getString("validationDialog.header")));
        final List<TextField> digits = fields(code);
        // Every digit is set to "0", a wrong code. After FINISH the dialog must still be showing,
        // with its first field cleared for a new try.
        OpenWindows.act(() -> digits.forEach(d -> d.setText("0")));
        press(code, ButtonData.FINISH);
        assertTrue(FxTestSupport.onFx(() -> code.isShowing() && digits.get(0).getText().isEmpty()));
        press(code, ButtonData.CANCEL_CLOSE);
        // The account was never activated, so sign-in fails and its error dialog has to be
        // confirmed.
        assertFalse(users.loginUser(email, "secret123"), "not activated");
        press(await(dialog(Controller.resourceBundle.getString("loginDialog.error.wrongCredentials.content"))), ButtonData.OK_DONE);

        // forgot password: accepted once, then refused while the last request is recent, unknown e-mails refused
        assertEquals(Optional.of(email), forgotPassword(email));
        // The same address is refused right after the first request, and an unknown address is
        // refused as well.
        assertEquals(Optional.empty(), forgotPassword(email));
        assertEquals(Optional.empty(), forgotPassword("nobody" + System.nanoTime() + "@mail.example"));
    }

    /**
     * Fills the dialog's text fields in the order fields() returns them, then confirms with OK.
     * Fields beyond the values given are left untouched.
     */
    private static void fill(Window dialog, String... values) throws Exception {
        final List<TextField> fields = fields(dialog);
        OpenWindows.act(() -> {
            for (int i = 0; i < values.length; i++) {
                fields.get(i).setText(values[i]);
            }
        });
        press(dialog, ButtonData.OK_DONE);
    }

    /**
     * The dialog's result is set on the FX thread, so it is carried through an AtomicReference and
     * polled for after the OK press.
     */
    private static Optional<String> forgotPassword(String email) throws Exception {
        final AtomicReference<Optional<String>> result = new AtomicReference<>();
        OpenWindows.act(() -> result.set(StaticDialogHandler.createPasswordForgotDialog("Forgot", "Forgot password", email)));
        press(await(dialog("Forgot password")), ButtonData.OK_DONE);
        FxTestSupport.waitFor(() -> result.get() != null);
        return result.get();
    }
}

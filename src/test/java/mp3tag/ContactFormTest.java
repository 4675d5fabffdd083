/*
 * Opens the contact dialog from the controller and fills its name, e-mail and subject fields and
 * its text area. The send button must stay disabled while the address has no @ and become enabled
 * once it has one. The test then sends and waits until the log records the POST and its 200
 * answer.
 */
package mp3tag;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

/**
 * The contact form refuses an invalid e-mail address and its message arrives at the backend stand-in.
 */
class ContactFormTest {

    @Test
    void contactFormIsSentOnlyWithAValidEmailAddress() throws Exception {
        OpenWindows.startProgramOnce();
        // The recorder opens before the dialog so that it catches the request lines, and
        // try-with-resources closes it after the checks.
        try (OpenWindows.LogRecorder log = new OpenWindows.LogRecorder()) {
            OpenWindows.act(() -> Main.getInstance().getController().contactUsDialog());
            final Window dialog = OpenWindows.await(OpenWindows.dialog(Controller.resourceBundle.getString("contactUs.header")));
            final DialogPane pane = OpenWindows.pane(dialog);
            final List<TextField> fields = OpenWindows.fields(dialog);
            // Fields are taken by index as name, e-mail and subject, and button type 0 as send.
            // Filling them and reading isDisabled in one FX call returns the state after these
            // setText calls.
            final boolean refused = FxTestSupport.onFx(() -> {
                fields.get(0).setText("Tess Tester");
                fields.get(1).setText("tess.mail.example");
                fields.get(2).setText("A question");
                ((TextArea) pane.lookup(".text-area")).setText("How do I number my tracks?");
                return pane.lookupButton(pane.getButtonTypes().get(0)).isDisabled();
            });
            assertTrue(refused, "send refused for an invalid e-mail address");
            assertFalse(FxTestSupport.onFx(() -> {
                fields.get(1).setText("tess@mail.example");
                return pane.lookupButton(pane.getButtonTypes().get(0)).isDisabled();
            }));

            // Pressing OK_DONE sends the form, which is valid by now.
            OpenWindows.press(dialog, ButtonData.OK_DONE);
            log.waitFor("Send POST request to https://rest.tagapp.example/api/v1/support/contact");
            log.waitFor("PostHandler: Send POST returns with 200");
        }
    }
}

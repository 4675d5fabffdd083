package mp3tag;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javafx.application.Platform;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.Test;

/**
 * J23: the contact form refuses an invalid e-mail address and its message arrives at the backend stand-in.
 */
class ContactFormTest {

    @Test
    void contactFormIsSentOnlyWithAValidEmailAddress() throws Exception {
        WebTestSupport.startProgramOnce();
        try (WebTestSupport.LogRecorder log = new WebTestSupport.LogRecorder()) {
            Platform.runLater(() -> Main.getInstance().getController().contactUsDialog());
            final DialogPane pane = WebTestSupport.waitForDialog(Controller.resourceBundle.getString("contactUs.header"));
            final List<TextField> fields = WebTestSupport.fields(pane);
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

            WebTestSupport.press(pane, ButtonData.OK_DONE);
            log.waitFor("Send POST request to https://rest.tagapp.example/api/v1/support/contact");
            log.waitFor("PostHandler: Send POST returns with 200");
        }
    }
}

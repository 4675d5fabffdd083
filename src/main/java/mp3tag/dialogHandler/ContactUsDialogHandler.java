/*
 * Shows an undecorated dialog that collects a name, an e-mail address, a short question and an
 * optional detailed question, and returns them as an immutable value object. createContactUsDialog
 * prefills name and mail from the optional user data and binds the send button's disabled state to
 * validation bindings on three fields. It then converts the clicked button into the result. The
 * call blocks in showAndWait until the dialog closes, so it has to run on the JavaFX application
 * thread.
 */
package mp3tag.dialogHandler;

import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.binding.BooleanBinding;
import javafx.scene.Node;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.stage.StageStyle;

import mp3tag.Controller;
import mp3tag.user.UserData;
import mp3tag.utils.ValidationUtils;

import org.jetbrains.annotations.NotNull;

public class ContactUsDialogHandler {
    /**
     * Taken from the Controller, so every label, prompt and validation message here comes from the
     * same resource bundle.
     */
    private static final ResourceBundle bundle = Controller.resourceBundle;

    /**
     * Returns the entered values when the send button closes the dialog, or an empty Optional
     * otherwise, because a null from the result converter becomes an empty showAndWait result.
     */
    public static Optional<ContactUsFormData> createContactUsDialog(Optional<UserData> userData) {

        @NotNull Dialog<ContactUsFormData> dialog = StaticDialogHandler.buildDialog(bundle.getString("contactUs.title"), bundle.getString("contactUs.header"), true);

        ButtonType sendButtonType = new ButtonType(bundle.getString("contactUs.sendButton"), ButtonBar.ButtonData.OK_DONE);
        // The button types must be added before lookupButton below, which finds only buttons
        // already on the pane.
        dialog.getDialogPane().getButtonTypes().addAll(sendButtonType, ButtonType.CANCEL);

        dialog.initStyle(StageStyle.UNDECORATED);

        GridPane grid = StaticDialogHandler.createGridPane();

        // Create the name, mail and question fields, prefilled from the user data if available.
        TextField name = new TextField(userData.isPresent() ? userData.get().getName() : "");
        name.setPromptText(bundle.getString("contactUs.name"));
        BooleanBinding nameValid = ValidationUtils.emptyTextFieldBinding(name, bundle.getString("validation.textfield.empty"));

        TextField mail = new TextField(userData.isPresent() ? userData.get().geteMail() : "");
        mail.setPromptText(bundle.getString("contactUs.mail"));
        BooleanBinding eMailValid = ValidationUtils.patternTextFieldBinding(mail, ValidationUtils.E_MAIL_PATTERN, bundle.getString("registerDialog.validation.email"));

        TextField question = new TextField();
        question.setPromptText(bundle.getString("contactUs.question"));
        BooleanBinding questionValid = ValidationUtils.emptyTextFieldBinding(question, bundle.getString("validation.textfield.empty"));

        // The detailed question has no validation binding, so it may be left empty and still be
        // sent.
        TextArea detailQuestion = new TextArea();
        detailQuestion.setPromptText(bundle.getString("contactUs.detailQuestion"));

        grid.add(new Label(bundle.getString("contactUs.name") + ":"), 0, 0);
        grid.add(name, 1, 0);
        grid.add(new Label(bundle.getString("contactUs.mail") + ":"), 0, 1);
        grid.add(mail, 1, 1);
        grid.add(new Label(bundle.getString("contactUs.question") + ":"), 0, 2);
        grid.add(question, 1, 2);
        grid.add(new Label(bundle.getString("contactUs.detailQuestion") + ":"), 0, 3);
        grid.add(detailQuestion, 1, 3);

        Node sendButton = dialog.getDialogPane().lookupButton(sendButtonType);
        // The button is disabled while any binding is false. For example, with a valid name and
        // mail but an empty question, it stays disabled until the question is typed.
        sendButton.disableProperty().bind(nameValid.not()
                .or(nameValid.not())
                .or(eMailValid.not())
                .or(questionValid.not()));


        dialog.getDialogPane().setContent(grid);

        // Focus the question field if the user data is known, otherwise the name field.
        if (userData.isPresent()) {
            // runLater queues the focus request so it runs once showAndWait has displayed the
            // dialog and the field is in a shown scene.
            Platform.runLater(question::requestFocus);
        } else {
            Platform.runLater(name::requestFocus);
        }

        //when the send button is clicked, return the form data, otherwise return null
        dialog.setResultConverter(dialogButton -> {
            if (dialogButton == sendButtonType) {
                // Reads the field texts at the moment of the click, including any edits to
                // prefilled values.
                return new ContactUsFormData(name.getText(), mail.getText(), question.getText(), detailQuestion.getText());
            }
            return null;
        });

        return dialog.showAndWait();
    }

    /**
     * Holds the four submitted strings. The constructor is package-private, so code outside
     * mp3tag.dialogHandler cannot create instances.
     */
    public static class ContactUsFormData {
        private final String name;
        private final String mail;
        private final String question;
        private final String detailQuestion;

        ContactUsFormData(String name, String mail, String question, String detailQuestion) {
            this.name = name;
            this.mail = mail;
            this.question = question;
            this.detailQuestion = detailQuestion;
        }

        public String getName() {
            return name;
        }

        public String getMail() {
            return mail;
        }

        public String getQuestion() {
            return question;
        }

        public String getDetailQuestion() {
            return detailQuestion;
        }

        @Override
        public String toString() {
            // The text includes all four values, the e-mail address among them.
            return "ContactUsFormData{" +
                    "name='" + name + '\'' +
                    ", mail='" + mail + '\'' +
                    ", question='" + question + '\'' +
                    ", detailQuestion='" + detailQuestion + '\'' +
                    '}';
        }
    }

}

package mp3tag.utils;

import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;

import org.apache.commons.lang3.StringUtils;

/**
 * Bindings that tell whether a text field holds a valid value. While a field is invalid it carries
 * the style class {@value #ERROR_STYLE_CLASS} (see fxml/css/validation.css) and the message as tooltip.
 */
public class ValidationUtils {

    /** Style class of an invalid field. */
    public static final String ERROR_STYLE_CLASS = "validation-error";

    /** An e-mail address: local part, "@", domain with a top level domain of two or more letters. */
    public static final Pattern E_MAIL_PATTERN = Pattern.compile("^[\\w.%+-]+@[\\w-]+(\\.[\\w-]+)*\\.[A-Za-z]{2,}$");

    /** A password: at least 8 characters, among them a letter and a digit. */
    public static final Pattern PASSWORD_PATTERN = Pattern.compile("^(?=.*[A-Za-z])(?=.*\\d).{8,}$");

    private ValidationUtils() {
    }

    /**
     * @param textField the field to check
     * @param pattern the pattern the whole text must match
     * @param message shown on the field while it does not match
     * @return a binding that is true while the text matches the pattern
     */
    public static BooleanBinding patternTextFieldBinding(TextField textField, Pattern pattern, String message) {
        return validationBinding(textField, message,
                () -> pattern.matcher(StringUtils.defaultString(textField.getText())).matches(),
                textField.textProperty());
    }

    /**
     * @param textField the field to check
     * @param message shown on the field while it is empty
     * @return a binding that is true while the field holds more than blanks
     */
    public static BooleanBinding emptyTextFieldBinding(TextField textField, String message) {
        return validationBinding(textField, message, () -> StringUtils.isNotBlank(textField.getText()), textField.textProperty());
    }

    /**
     * @param confirm the field that repeats the text (it is marked)
     * @param original the field with the original text
     * @param message shown on the confirm field while the texts differ
     * @return a binding that is true while both fields hold the same text
     */
    public static BooleanBinding hasEqualsTextBinding(TextField confirm, TextField original, String message) {
        return validationBinding(confirm, message,
                () -> Objects.equals(confirm.getText(), original.getText()),
                confirm.textProperty(), original.textProperty());
    }

    /**
     * Creates the binding and keeps the field's mark up to date with it. The listener makes the binding
     * evaluate on every change, even where callers combine it with short-circuiting bindings.
     */
    private static BooleanBinding validationBinding(TextField textField, String message, Callable<Boolean> isValid, Observable... dependencies) {
        BooleanBinding valid = Bindings.createBooleanBinding(isValid, dependencies);
        Tooltip tooltip = new Tooltip(message);
        mark(textField, valid.get(), tooltip);
        valid.addListener((observable, oldValue, newValue) -> mark(textField, newValue, tooltip));
        return valid;
    }

    private static void mark(TextField textField, boolean valid, Tooltip tooltip) {
        textField.getStyleClass().remove(ERROR_STYLE_CLASS);
        if (valid) {
            if (textField.getTooltip() == tooltip) {
                textField.setTooltip(null);
            }
        } else {
            textField.getStyleClass().add(ERROR_STYLE_CLASS);
            textField.setTooltip(tooltip);
        }
    }
}

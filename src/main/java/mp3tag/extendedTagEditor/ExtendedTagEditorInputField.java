/*
 * Describes one row of the extended tag editor: a resource key used for its label and prompt, a
 * name the editor prefixes with "get" or "set" to reach ID3v2 accessors by reflection, the
 * setter's parameter type, and an optional input rule.
 */
package mp3tag.extendedTagEditor;

import javafx.scene.control.TextField;

public class ExtendedTagEditorInputField {
    private final String translationKey;
    private final String getterName;
    private final Class type;

    private final ExtendedTagEditorRegex validationRegex;
    /**
     * Null until the editor builds its grid and assigns one; on save the editor reads this field's
     * text again.
     */
    private TextField textField;

    public ExtendedTagEditorInputField(String translationKey, String getterName, Class type) {
        this.translationKey = translationKey;
        this.getterName = getterName;
        this.type = type;
        // Without a rule, the editor's listener accepts any typed text.
        this.validationRegex = null;
    }

    public ExtendedTagEditorInputField(String translationKey, String getterName, Class type, String validationRegex, boolean isMultipleRegex) {
        this.translationKey = translationKey;
        this.getterName = getterName;
        this.type = type;
        this.validationRegex = new ExtendedTagEditorRegex(validationRegex, isMultipleRegex);
    }

    public String getTranslationKey() {
        return translationKey;
    }

    public String getGetterName() {
        return getterName;
    }

    public ExtendedTagEditorRegex getValidationRegex() {
        return validationRegex;
    }

    public Class getType() {
        return type;
    }

    public TextField getTextField() {
        return textField;
    }

    public void setTextField(TextField textField) {
        this.textField = textField;
    }
}

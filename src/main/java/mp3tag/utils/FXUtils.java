package mp3tag.utils;

import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;

/**
 * Utility methods for JavaFX controls.
 */
public class FXUtils {

    /** Style class of a secondary dialog button (themes style it plainer than the main one). */
    public static final String NORMAL_BUTTON_STYLE_CLASS = "normal-button";

    private FXUtils() {
    }

    /**
     * Styles the button of the given type in the dialog as a secondary button.
     * @param dialog the dialog holding the button
     * @param buttonType the type of the button, already added to the dialog
     */
    public static void addNormalStyleToButton(Dialog<?> dialog, ButtonType buttonType) {
        Node button = dialog.getDialogPane().lookupButton(buttonType);
        if (button != null && !button.getStyleClass().contains(NORMAL_BUTTON_STYLE_CLASS)) {
            button.getStyleClass().add(NORMAL_BUTTON_STYLE_CLASS);
        }
    }
}

package mp3tag;

import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TableRow;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Window;

/**
 * Answers the modal dialogs the program opens and clicks on table rows, for the tests.
 */
public final class DialogAnswers {

    private DialogAnswers() {
    }

    /**
     * Starts an action on the JavaFX thread without waiting for it (it may wait for a dialog).
     *
     * @param action action to start.
     */
    public static void start(Runnable action) {
        Platform.runLater(action);
    }

    /**
     * Waits for the open dialog, lets the code fill it and presses one of its buttons.
     *
     * @param fill   fills the dialog, on the JavaFX thread.
     * @param button kind of the button to press.
     * @throws Exception when no dialog opens.
     */
    public static void answer(Consumer<DialogPane> fill, ButtonBar.ButtonData button) throws Exception {
        FxTestSupport.waitFor(() -> openDialog() != null);
        FxTestSupport.onFx(() -> {
            final DialogPane pane = openDialog();
            try {
                fill.accept(pane);
            } finally {
                ((Button) pane.lookupButton(pane.getButtonTypes().stream()
                        .filter(type -> type.getButtonData() == button).findFirst().orElseThrow())).fire();
            }
            return null;
        });
    }

    /**
     * @return the pane of the dialog opened last that is still open, or null.
     */
    public static DialogPane openDialog() {
        return Window.getWindows().stream()
                .filter(window -> window.isShowing() && window.getScene().getRoot() instanceof DialogPane)
                .map(window -> (DialogPane) window.getScene().getRoot())
                .reduce((first, second) -> second).orElse(null);
    }

    /**
     * Clicks on a row of the main table as a user does.
     *
     * @param index  row index.
     * @param button mouse button.
     * @param clicks number of clicks.
     * @return the row.
     * @throws Exception when the row is not shown.
     */
    @SuppressWarnings("unchecked")
    public static TableRow<?> clickRow(int index, MouseButton button, int clicks) throws Exception {
        return FxTestSupport.onFx(() -> {
            final TableRow<?> row = Main.getStage().getScene().getRoot().lookupAll(".table-row-cell").stream()
                    .map(node -> (TableRow<?>) node)
                    .filter(r -> r.getIndex() == index && !r.isEmpty()).findFirst().orElseThrow();
            row.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 1, 1, 1, 1, button, clicks,
                    false, false, false, false, button == MouseButton.PRIMARY, false, button == MouseButton.SECONDARY,
                    true, false, true, null));
            return row;
        });
    }
}

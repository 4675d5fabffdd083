package mp3tag;

import java.util.Optional;
import java.util.function.Predicate;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Finds the windows, dialog buttons and menu items the program opens, for tests that act like a user.
 */
public final class OpenWindows {

    private OpenWindows() {
    }

    /**
     * Waits for a showing stage with the given title.
     *
     * @param title title of the window.
     * @return the stage.
     * @throws Exception when no such window shows within 20 seconds.
     */
    public static Stage waitForStage(String title) throws Exception {
        FxTestSupport.waitFor(() -> find(title).isPresent());
        return FxTestSupport.onFx(() -> find(title).get());
    }

    /**
     * Returns a showing stage with the given title, if there is one.
     *
     * @param title title of the window.
     * @return the stage.
     */
    public static Optional<Stage> find(String title) {
        return Window.getWindows().stream()
                .filter(w -> w.isShowing() && w instanceof Stage && title.equals(((Stage) w).getTitle()))
                .map(Stage.class::cast).findFirst();
    }

    /**
     * Presses the button of the dialog in the given window whose button data matches.
     *
     * @param stage  window of the dialog.
     * @param filter which button.
     * @throws Exception when there is no such button.
     */
    public static void pressDialogButton(Stage stage, Predicate<ButtonBar.ButtonData> filter) throws Exception {
        FxTestSupport.onFx(() -> {
            final DialogPane pane = (DialogPane) stage.getScene().getRoot();
            for (ButtonType type : pane.getButtonTypes()) {
                if (filter.test(type.getButtonData())) {
                    ((Button) pane.lookupButton(type)).fire();
                    return null;
                }
            }
            throw new AssertionError("no such button in " + pane.getButtonTypes());
        });
    }

    /**
     * Fires the labeled control (button) in the window with the given text.
     *
     * @param stage window.
     * @param text  text of the button.
     * @throws Exception when there is no such button.
     */
    public static void pressButton(Stage stage, String text) throws Exception {
        FxTestSupport.onFx(() -> {
            for (Node node : stage.getScene().getRoot().lookupAll(".button")) {
                if (text.equals(((Labeled) node).getText())) {
                    ((Button) node).fire();
                    return null;
                }
            }
            throw new AssertionError("no button " + text);
        });
    }

    /**
     * Returns the menu item of the main window that matches.
     *
     * @param filter which item.
     * @return the item.
     */
    public static MenuItem menuItem(Predicate<MenuItem> filter) {
        final MenuBar menuBar = (MenuBar) Main.getStage().getScene().lookup(".menu-bar");
        return menuBar.getMenus().stream().flatMap(m -> m.getItems().stream()).filter(filter).findFirst()
                .orElseThrow();
    }
}

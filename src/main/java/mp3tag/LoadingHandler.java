package mp3tag;

import javafx.application.Platform;

import mp3tag.customElements.controlsfx.MaskerPane;

/**
 * Shows and hides the loading indicator ({@link MaskerPane}) above the main window.
 * Both methods may be called from any thread.
 */
public class LoadingHandler {

    final MaskerPane masker;

    /**
     * Creates the handler for the given masker and hides it.
     * @param masker the masker pane of the main window
     */
    public LoadingHandler(MaskerPane masker) {
        this.masker = masker;
        masker.setVisible(false);
    }

    /**
     * Shows the loading indicator with the given text.
     * The progress is indeterminate unless it is bound to a task.
     * @param text the text shown below the indicator
     */
    public void showLoadingIndicator(String text) {
        runOnFxThread(() -> {
            masker.setText(text);
            // A property bound to a task's progress cannot be set, so only a free one is reset to
            // -1, which means indeterminate.
            if (!masker.progressProperty().isBound()) {
                masker.setProgress(-1);
            }
            masker.setVisible(true);
        });
    }

    /**
     * Hides the loading indicator and releases a progress bound to a task.
     */
    public void hideLoadingIndicator() {
        runOnFxThread(() -> {
            masker.setVisible(false);
            // Unbinding after hiding lets the next show without a task start indeterminate again
            // instead of keeping the old task's progress.
            masker.progressProperty().unbind();
        });
    }

    /**
     * Runs the code at once on the JavaFX thread, or later on it from any other thread.
     * @param runnable the code to run
     */
    static void runOnFxThread(Runnable runnable) {
        // On the JavaFX thread the change is done before the caller goes on. Other threads must
        // not touch the nodes, so the code is queued.
        if (Platform.isFxApplicationThread()) {
            runnable.run();
        } else {
            Platform.runLater(runnable);
        }
    }
}

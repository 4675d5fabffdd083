/*
 * Starts the program with first-start settings so the wizard appears, clicks through it in German,
 * then shows it again directly and leaves it in English with "show next time". Dialogs open
 * asynchronously, so the helpers poll the showing windows for the language dialog and the wizard.
 * Button presses are posted with runLater. The finally block sets firstStart back to "false" and
 * forgets the kept folder and save format even when an assertion fails.
 */
package mp3tag.wizard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;
import javafx.stage.Window;

import mp3tag.Controller;
import mp3tag.FxTestSupport;
import mp3tag.Main;
import mp3tag.property.PropertyFileHandler;

import org.controlsfx.dialog.WizardPane;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The first start shows the wizard: language choice, its pages with their images, "show next time".
 */
class FirstStartWizardTest {

    private final PropertyFileHandler properties = PropertyFileHandler.getInstance();

    @TempDir
    Path dir;

    @Test
    void firstStartShowsTheWizardInTheChosenLanguage() throws Exception {
        // Prepares settings for a start on a one-file folder with "en" as the language.
        FxTestSupport.settingsForStart(FxTestSupport.mp3Folder(dir, "a.mp3"), "en", true);
        try {
            FxTestSupport.onFx(() -> {
                // Main.start must run on the FX thread. The null only satisfies onFx's need for a
                // returned value.
                new Main().start(new Stage());
                return null;
            });
            walkThrough("Deutsch", ButtonBar.ButtonData.FINISH);
            // Choosing Deutsch switches the program's resource bundle to German, and the choice is
            // stored.
            FxTestSupport.waitFor(() -> "de".equals(Controller.resourceBundle.getLocale().getLanguage()));
            assertEquals("false", properties.getProperty("firstStart"));
            assertEquals("de", properties.getProperty("Language"));

            // "show next time" keeps the wizard for the next start
            final CompletableFuture<FirstStartWizard.DialogResponse> response = new CompletableFuture<>();
            // showWizard returns only when the wizard closes, so it is posted to the FX thread.
            // Its result arrives through the future while walkThrough drives the pages from the
            // test thread.
            Platform.runLater(() -> response.complete(new FirstStartWizard().showWizard()));
            walkThrough("English", ButtonBar.ButtonData.APPLY);
            // The 20 second timeout bounds the wait for the wizard's result.
            assertEquals("en", response.get(20, TimeUnit.SECONDS).getLanguage());
            assertTrue(response.get().isShowNextTime());
        } finally {
            properties.setProperty("firstStart", "false");
            FxTestSupport.forgetKeptFolderAndSaveFormat();
        }
    }

    // chooses the language, checks each page's title and images and leaves the last page with the given button
    private static void walkThrough(String language, ButtonBar.ButtonData last) throws Exception {
        FxTestSupport.waitFor(() -> languageChoice(language) != null);
        FxTestSupport.onFx(() -> {
            // Posting fire with runLater, instead of calling it in onFx, lets onFx return even if
            // the click opens a modal window whose showAndWait holds the handler.
            Platform.runLater(languageChoice(language)::fire);
            return null;
        });
        final ResourceBundle bundle = ResourceBundle.getBundle("bundles.i18n",
                new Locale("Deutsch".equals(language) ? "de" : "en"));
        FxTestSupport.waitFor(() -> wizard() != null);
        // Seven pages in order; "lastpage" is the one left with the given button.
        final String[] titles = {"page1", "page2", "page3", "page4", "page5", "page6", "lastpage"};
        for (int page = 0; page < titles.length; page++) {
            final boolean isLast = page == titles.length - 1;
            final String title = bundle.getString("wizard." + titles[page] + ".title");
            // Waiting for this page's title also confirms that the previous click moved the wizard
            // on.
            FxTestSupport.waitFor(() -> wizard() != null && title.equals(wizard().getHeaderText()));
            FxTestSupport.onFx(() -> {
                final WizardPane pane = wizard();
                // Every image on the page must be loaded with a positive width.
                for (Node image : pane.lookupAll(".image-view")) {
                    assertNotNull(((ImageView) image).getImage());
                    assertTrue(((ImageView) image).getImage().getWidth() > 0);
                }
                for (ButtonType type : pane.getButtonTypes()) {
                    // Pages before the last are left with NEXT_FORWARD, and the last page with the
                    // given button, FINISH or APPLY.
                    if (type.getButtonData() == (isLast ? last : ButtonBar.ButtonData.NEXT_FORWARD)) {
                        Platform.runLater(((Button) pane.lookupButton(type))::fire);
                        return null;
                    }
                }
                // Reached only when the page offers no button of the wanted kind.
                throw new AssertionError("no button on page " + title);
            });
        }
        // Waits until the wizard has closed, so the caller's next step does not see it.
        FxTestSupport.waitFor(() -> wizard() == null);
    }

    /**
     * Returns the button of the first showing dialog pane whose text equals the language, or null,
     * which waitFor treats as not yet there.
     */
    private static Button languageChoice(String language) {
        return Window.getWindows().stream().filter(Window::isShowing)
                .map(w -> w.getScene().getRoot()).filter(DialogPane.class::isInstance).map(DialogPane.class::cast)
                .flatMap(pane -> pane.getButtonTypes().stream().filter(type -> language.equals(type.getText()))
                        .map(type -> (Button) pane.lookupButton(type)))
                .findFirst().orElse(null);
    }

    /**
     * Returns the first showing window's root when it is a WizardPane, or null once no wizard is
     * showing.
     */
    private static WizardPane wizard() {
        return Window.getWindows().stream().filter(Window::isShowing)
                .map(w -> w.getScene().getRoot()).filter(WizardPane.class::isInstance)
                .map(WizardPane.class::cast).findFirst().orElse(null);
    }
}

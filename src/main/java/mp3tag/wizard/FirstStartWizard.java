/*
 * Runs a first-start tutorial. A language prompt sets the resource bundle and a language code,
 * then seven wizard pages are built from that bundle with language-specific screenshots and shown
 * in a linear flow. When the wizard closes, the chosen language and whether the user pressed the
 * show-next-time button are returned as a DialogResponse. Page construction reads bundle and
 * currentLang, which only the language buttons' callbacks set, so the prompt has to come first.
 */
package mp3tag.wizard;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

import javax.imageio.ImageIO;

import mp3tag.Controller;
import mp3tag.IController;
import mp3tag.customElements.controlsfx.wizard.Wizard;
import mp3tag.customElements.controlsfx.wizard.WizardPane;
import mp3tag.dialogHandler.StaticAlertHandler;

import org.jetbrains.annotations.NotNull;

public class FirstStartWizard {

    /**
     * Fit width for page screenshots; their fit height reuses DEFAULT_TEXT_BLOCK_WIDTH.
     */
    public static final int DEFAULT_IMAGE_WIDTH = 500;
    /**
     * Maximum width of each page's text block, also used as the screenshots' fit height.
     */
    public static final int DEFAULT_TEXT_BLOCK_WIDTH = 400;

    /**
     * Starts as Controller's bundle, which titles the language prompt; a language button then
     * replaces it.
     */
    private ResourceBundle bundle = Controller.resourceBundle;
    /**
     * Language code "de" or "en", set only by the language buttons; it goes into image file names,
     * hyperlinks and the returned response.
     */
    private String currentLang;

    public FirstStartWizard() {
        // Registers the Pacifico font from the classpath with JavaFX so styles can refer to its
        // family; the size only applies to the returned Font, which is discarded.
        Font.loadFont(
                Wizard.class.getClassLoader().getResource("fxml/Pacifico.ttf").toExternalForm(), 10);
    }

    public DialogResponse showWizard() {
        final ButtonType german = new ButtonType("Deutsch"),
                english = new ButtonType("English");

        // The prompt's title and message come from the startup bundle, before any choice is made.
        StaticAlertHandler.createAlertWithButtons(Alert.AlertType.INFORMATION,
                bundle.getString("wizard.page1.title"),
                bundle.getString("wizard.page0.selectLanguage"),
                german,
                () -> {
                    // Swaps in the German bundle; every page text below is read from whichever
                    // bundle is set when the prompt call returns.
                    bundle = ResourceBundle.getBundle("bundles.i18n_de", new Locale("de", "DE"));
                    currentLang = "de";
                },
                english,
                () -> {
                    bundle = ResourceBundle.getBundle("bundles.i18n_en", new Locale("en", "EN"));
                    currentLang = "en";
                },
                false);

        // The wizard is handed the bundle chosen in the prompt.
        Wizard wizard = new Wizard(bundle);

        WizardPane page1 = new WizardPane();
        page1.setHeaderText(bundle.getString("wizard.page1.title"));
        final VBox page1ContentVBox = new VBox();
        final TextFlow page1TextFlow = new TextFlow(new Text(bundle.getString("wizard.page1.description")));
        page1TextFlow.setMaxWidth(DEFAULT_TEXT_BLOCK_WIDTH);
        page1.setContent(page1TextFlow);

        WizardPane page2 = new WizardPane();
        page2.setHeaderText(bundle.getString("wizard.page2.title"));
        final ImageView page2ImageView = new ImageView(getWizardImage("overview"));
        // Only the height is fixed here, so this image, stacked above its text in a VBox, keeps
        // its ratio at 400 pixels high with no width limit.
        page2ImageView.setFitHeight(DEFAULT_TEXT_BLOCK_WIDTH);
        page2ImageView.setPreserveRatio(true);

        final TextFlow page2TextFlow = new TextFlow(new Text(bundle.getString("wizard.page2.description")));
        page2TextFlow.setMaxWidth(DEFAULT_TEXT_BLOCK_WIDTH);

        final VBox page2VBox = new VBox(page2ImageView, page2TextFlow);
        page2VBox.setAlignment(Pos.CENTER_LEFT);
        page2.setContent(page2VBox);


        WizardPane page3 = new WizardPane();
        page3.setHeaderText(bundle.getString("wizard.page3.title"));
        final ImageView page3ImageView = new ImageView(getWizardImage("menu"));
        // With both fit sizes and the ratio kept, the image scales to fit a 500 by 400 box; for
        // example, a 1000x600 image scales by min(500/1000, 400/600) = 0.5 to 500x300.
        page3ImageView.setFitWidth(DEFAULT_IMAGE_WIDTH);
        page3ImageView.setFitHeight(DEFAULT_TEXT_BLOCK_WIDTH);
        page3ImageView.setPreserveRatio(true);
        final TextFlow page3TextFlow = new TextFlow(new Text(bundle.getString("wizard.page3.description")));
        page3TextFlow.setMaxWidth(DEFAULT_TEXT_BLOCK_WIDTH);

        final HBox page3HBox = new HBox(page3ImageView, page3TextFlow);
        page3HBox.setAlignment(Pos.CENTER_LEFT);
        page3.setContent(page3HBox);


        WizardPane page4 = new WizardPane();
        page4.setHeaderText(bundle.getString("wizard.page4.title"));

        final ImageView page4ImageView = new ImageView(getWizardImage("songtable"));
        page4ImageView.setFitWidth(DEFAULT_IMAGE_WIDTH);
        page4ImageView.setFitHeight(DEFAULT_TEXT_BLOCK_WIDTH);
        page4ImageView.setPreserveRatio(true);
        // Description, a hyperlink built for the "video" key in the current language, and a bold
        // tip flow inline as one text block.
        final TextFlow page4TextFlow = new TextFlow(
                new Text(bundle.getString("wizard.page4.description")),
                IController.createHyperlink("video", currentLang),
                createBoldText(bundle.getString("wizard.page4.tip")));
        page4TextFlow.setMaxWidth(DEFAULT_TEXT_BLOCK_WIDTH);

        final HBox page4HBox = new HBox(page4ImageView, page4TextFlow);
        page4HBox.setAlignment(Pos.CENTER_LEFT);
        page4.setContent(page4HBox);


        WizardPane page5 = new WizardPane();
        page5.setHeaderText(bundle.getString("wizard.page5.title"));
        final ImageView page5ImageView = new ImageView(getWizardImage("leftblock"));
        page5ImageView.setFitWidth(DEFAULT_IMAGE_WIDTH);
        page5ImageView.setFitHeight(DEFAULT_TEXT_BLOCK_WIDTH);
        page5ImageView.setPreserveRatio(true);
        final TextFlow page5TextFlow = new TextFlow(new Text( bundle.getString("wizard.page5.description")));
        page5TextFlow.setMaxWidth(DEFAULT_TEXT_BLOCK_WIDTH);
        final HBox page5HBox = new HBox(page5ImageView, page5TextFlow);
        page5HBox.setAlignment(Pos.CENTER_LEFT);
        page5.setContent(page5HBox);

        WizardPane page6 = new WizardPane();
        page6.setHeaderText(bundle.getString("wizard.page6.title"));
        final ImageView page6ImageView = new ImageView(getWizardImage("settings"));
        page6ImageView.setFitWidth(DEFAULT_IMAGE_WIDTH);
        page6ImageView.setFitHeight(DEFAULT_TEXT_BLOCK_WIDTH);
        page6ImageView.setPreserveRatio(true);
        final TextFlow page6TextFlow = new TextFlow(new Text(bundle.getString("wizard.page6.description")));
        page6TextFlow.setMaxWidth(DEFAULT_TEXT_BLOCK_WIDTH);
        final HBox page6HBox = new HBox(page6ImageView, page6TextFlow);
        page6HBox.setAlignment(Pos.CENTER_LEFT);
        page6.setContent(page6HBox);


        WizardPane pageLast = new WizardPane();
        pageLast.setHeaderText(bundle.getString("wizard.lastpage.title"));

        // The last page uses a logo that does not depend on the language, rather than a wizard
        // screenshot.
        final ImageView pageLastImageView = new ImageView(loadImage("/images/icon_logo.png"));
        pageLastImageView.setFitWidth(DEFAULT_IMAGE_WIDTH);
        pageLastImageView.setFitHeight(DEFAULT_TEXT_BLOCK_WIDTH);
        pageLastImageView.setPreserveRatio(true);
        final TextFlow pageLastTextFlow = new TextFlow(
                new Text(bundle.getString("wizard.lastpage.description")),
                new Text(bundle.getString("wizard.lastpage.help")),
                IController.createHyperlink("support", currentLang),
                new Text("\n\n"),
                new Text(bundle.getString("wizard.lastpage.donate")),
                IController.createHyperlink("donate", currentLang));

        pageLastTextFlow.setMaxWidth(DEFAULT_TEXT_BLOCK_WIDTH);
        final HBox pageLastHBox = new HBox(pageLastImageView, pageLastTextFlow);
        pageLastHBox.setAlignment(Pos.CENTER_LEFT);
        pageLast.setContent(pageLastHBox);

        // Extra APPLY-typed button on the last page; pressing it is what sets the show-next-time
        // flag to true below.
        final ButtonType showNextTimeButtonType = new ButtonType(bundle.getString("wizard.button.showNextTime"), ButtonBar.ButtonData.APPLY);
        pageLast.getButtonTypes().add(showNextTimeButtonType);
        final Button showNextTimeButton = (Button) pageLast.lookupButton(showNextTimeButtonType);

        // Pages appear in this fixed order, and only the last one carries the extra button.
        wizard.setFlow(new Wizard.LinearFlow(page1, page2, page3, page4, page5, page6, pageLast));

        // A single-element array lets the lambda change the flag, because lambdas can only capture
        // effectively final locals.
        final boolean[] showNextTime = new boolean[]{false};
        // Finish leaves the flag false and the extra button sets it true; any other button, or no
        // result at all, keeps it false.
        wizard.showAndWait().ifPresent(result -> {
            if (result == ButtonType.FINISH) {
                showNextTime[0] = false;
            }
            if (result == showNextTimeButtonType) {
                showNextTime[0] = true;
            }
        });
        return new DialogResponse(currentLang, showNextTime[0]);
    }

    /**
     * Wraps the string in a Text made bold through inline CSS, used for the tip at the end of page
     * 4.
     */
    private Node createBoldText(String string) {
        final Text t = new Text(string);
        t.setStyle("-fx-font-weight: bold;");
        return t;
    }

    private Image getWizardImage(String filename) {
        // Example: "overview" with currentLang "de" loads /images/wizard/overview_de.jpg, so each
        // screenshot needs one jpg per language.
        return loadImage("/images/wizard/" + filename + "_" + currentLang + ".jpg");
    }

    @NotNull
    private Image loadImage(String filename) {
        // ImageIO.read loads the classpath resource into an AWT image; on an IOException the trace
        // is printed and image stays null.
        BufferedImage image = null;
        try {
            image = ImageIO.read(getClass().getResource(filename));
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Converts to a JavaFX Image; passing null as the target makes SwingFXUtils allocate a new
        // WritableImage.
        return SwingFXUtils.toFXImage(image, null);
    }

    /**
     * Immutable result of showWizard: the language code chosen in the prompt and whether the
     * show-next-time button ended the wizard.
     */
    public static class DialogResponse {

        private final String language;
        private final boolean showNextTime;

        public DialogResponse(String language, boolean showNextTime) {
            this.language = language;
            this.showNextTime = showNextTime;
        }

        public String getLanguage() {
            return language;
        }

        public boolean isShowNextTime() {
            return showNextTime;
        }
    }
}

package mp3tag;

import java.io.IOException;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.animation.PauseTransition;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

import mp3tag.appender.StringBuilderAppender;
import mp3tag.property.IPropertyHandler;
import mp3tag.property.PropertyFileHandler;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Main class
 * <p>
 * Starts Mp3TagsForTracks: shows the splash screen, loads the main view and handles the exit.
 */
public class Main extends Application {

    private static final Logger logger = LogManager.getLogger(Main.class);

    private static final String VERSION_NUMBER = "4.6.0";
    private static final String TITLE = "Mp3TagsForTracks";
    private static final String MAIN_VIEW = "fxml/mainWindow.fxml";
    private static final String SPLASH_VIEW = "fxml/splashScreen.fxml";
    private static final String BUNDLE_BASE_NAME = "bundles.i18n";
    private static final String ICON = "/images/icon_logo.png";
    private static final String DEFAULT_THEME = "theme.css";

    private static Main instance;
    private static Stage stage;

    private Controller controller;
    private String theme;

    /**
     * Starts the program.
     *
     * @param args command line arguments.
     */
    public static void main(String[] args) {
        launch(args);
    }

    /**
     * Returns the running application.
     *
     * @return the {@link Main} instance.
     */
    public static Main getInstance() {
        return instance;
    }

    /**
     * Returns the stage of the main window.
     *
     * @return the main {@link Stage}.
     */
    public static Stage getStage() {
        return stage;
    }

    /**
     * Returns the controller of the loaded main view.
     *
     * @return the current {@link Controller}.
     */
    public Controller getController() {
        return controller;
    }

    /**
     * Returns the version of the program.
     *
     * @return version number.
     */
    public String getVersionNumber() {
        return VERSION_NUMBER;
    }

    /**
     * Shows the splash screen, counts the start and loads the main window in the language of the settings.
     *
     * @param primaryStage stage given by JavaFX.
     * @throws IOException if the splash screen cannot be loaded.
     */
    @Override
    public void start(Stage primaryStage) throws IOException {
        instance = this;
        stage = primaryStage;
        logger.info("Start " + TITLE + " v" + VERSION_NUMBER);

        // send the error report when the program ends (the quit action ends with System.exit)
        Runtime.getRuntime().addShutdownHook(new Thread(Main::sendErrorReport, "error-report"));

        final IPropertyHandler propertyHandler = PropertyFileHandler.getInstance();
        theme = propertyHandler.getProperty("Theme", DEFAULT_THEME);
        final Locale locale = getLocale(propertyHandler.getProperty("Language"));
        countStart(propertyHandler);

        final Stage splashStage = new Stage(StageStyle.UNDECORATED);
        final FXMLLoader splashLoader = new FXMLLoader(
                getClass().getClassLoader().getResource(SPLASH_VIEW),
                ResourceBundle.getBundle(BUNDLE_BASE_NAME, locale)
        );
        final Scene splashScene = new Scene(splashLoader.load());
        splashScene.getStylesheets().add(themeUrl(theme));
        splashStage.setScene(splashScene);
        splashStage.getIcons().add(new Image(iconUrl()));
        splashStage.show();

        // let the splash screen show before the main view is loaded on the FX thread
        final PauseTransition showSplash = new PauseTransition(Duration.millis(300));
        showSplash.setOnFinished(event -> {
            try {
                loadView(locale);
                stage.show();
            } catch (IOException e) {
                logger.error("Cannot load the main view", e);
                Platform.exit();
                System.exit(1);
            }
            splashStage.close();
        });
        showSplash.play();
    }

    /**
     * Loads the main view with the texts of the given language and shows it in the main window.
     * A new {@link Controller} is created; the former window is replaced.
     *
     * @param locale language of the texts.
     * @throws IOException if the view cannot be loaded.
     */
    public void loadView(Locale locale) throws IOException {
        logger.info("Load main view with locale " + locale);
        final Stage oldStage = stage;
        if (controller != null) {
            // a new window, so that the shortcuts of the former controller leave with it
            stage = new Stage();
        }

        final FXMLLoader loader = new FXMLLoader(
                getClass().getClassLoader().getResource(MAIN_VIEW),
                ResourceBundle.getBundle(BUNDLE_BASE_NAME, locale)
        );
        final Parent root;
        try {
            // the stage is set before: Controller.initialize adds its shortcuts to it
            root = loader.load();
        } catch (IOException e) {
            stage = oldStage;
            throw e;
        }
        controller = loader.getController();

        final Scene scene = new Scene(root);
        scene.getStylesheets().add(themeUrl(theme));
        stage.setScene(scene);
        stage.setTitle(TITLE + " v" + VERSION_NUMBER);
        stage.getIcons().add(new Image(iconUrl()));
        stage.setOnCloseRequest(event -> {
            // closing the window asks like File > Quit
            event.consume();
            controller.handleQuitAction();
        });

        if (oldStage != stage) {
            stage.setX(oldStage.getX());
            stage.setY(oldStage.getY());
            stage.setWidth(oldStage.getWidth());
            stage.setHeight(oldStage.getHeight());
            stage.setMaximized(oldStage.isMaximized());
            stage.show();
            oldStage.hide();
        }
    }

    /**
     * Changes the stylesheet of the main window and keeps the choice in the settings.
     *
     * @param themeName file name of the stylesheet in fxml/ (e.g. theme.css, darkTheme.css).
     */
    public void switchTheme(String themeName) {
        logger.info("Switch theme to " + themeName);
        final Scene scene = stage.getScene();
        scene.getStylesheets().remove(themeUrl(theme));
        scene.getStylesheets().add(themeUrl(themeName));
        theme = themeName;
        PropertyFileHandler.getInstance().setProperty("Theme", themeName);
    }

    /**
     * Returns the locale of the given language code; English if there are no texts for it.
     *
     * @param language language code from the settings.
     * @return {@link Locale} of the language.
     */
    private static Locale getLocale(String language) {
        final String code = "de".equals(language) ? "de" : "en";
        return new Locale(code, code.toUpperCase());
    }

    /**
     * Increments the start counter in the settings.
     *
     * @param propertyHandler handler of the settings.
     */
    private static void countStart(IPropertyHandler propertyHandler) {
        int startCounter;
        try {
            startCounter = Integer.parseInt(propertyHandler.getProperty("startCounter", "0"));
        } catch (NumberFormatException e) {
            startCounter = 0;
        }
        propertyHandler.setProperty("startCounter", String.valueOf(startCounter + 1));
    }

    /**
     * Sends the collected error report, if the user allowed it.
     */
    private static void sendErrorReport() {
        try {
            StringBuilderAppender.sendErrorReportToServer();
        } catch (Exception e) {
            logger.error("Cannot send the error report", e);
        } finally {
            LogManager.shutdown();
        }
    }

    private String themeUrl(String themeName) {
        return String.valueOf(getClass().getClassLoader().getResource("fxml/" + themeName));
    }

    private static String iconUrl() {
        return String.valueOf(Main.class.getResource(ICON));
    }
}

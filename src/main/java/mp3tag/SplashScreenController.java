package mp3tag;

import java.net.URL;
import java.util.Calendar;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;

/**
 * SplashScreenController class
 * <p>
 * The Controller Class for the {@link SplashScreen} class.
 */
public class SplashScreenController implements Initializable {

    public static Label label;
    public static ProgressBar statProgressBar;

    @FXML
    private Label progress;

    @FXML
    private ProgressBar progressBar;

    @FXML
    public Label copyright;

    @FXML
    private Label version;

    /**
     * initialize
     * <p>
     * Sets some values in the SplashScreen GUI for e.g. the new Version
     *
     * @param url            url
     * @param resourceBundle resourceBundle
     */
    @Override
    public void initialize(final URL url, final ResourceBundle resourceBundle) {

        // This version text also appears in the error report sent by StringBuilderAppender, so
        // both must change together.
        version.setText("Version 4.6.0");
        // The end year of the notice follows the system clock at start-up.
        copyright.setText("\u00a9 2016-" + Calendar.getInstance()
                .get(Calendar.YEAR) + " Max & Erik Muster");
    }
}

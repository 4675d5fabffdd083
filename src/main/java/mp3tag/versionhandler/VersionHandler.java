/*
 * Asks a REST endpoint for the current release and compares it with the running version. Depending
 * on the result, it offers the download page, reports that no update exists, or shows the release
 * notes once after an update. The constructor decides whether to check at all, then
 * checkForNewVersion runs the network work in a JavaFX Task on a new thread. The Task's success
 * handler, which JavaFX runs on the application thread, reads the versions that call() stored in
 * fields and opens the dialog. Two properties, LastUpdateCheck and latestVersion, carry state
 * between runs.
 */
package mp3tag.versionhandler;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;

import mp3tag.Controller;
import mp3tag.JsonRequestHandler;
import mp3tag.Main;
import mp3tag.customElements.controlsfx.BlockingRectangle;
import mp3tag.dialogHandler.StaticAlertHandler;
import mp3tag.property.IPropertyHandler;
import mp3tag.property.PropertyFileHandler;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Diese Klasse überprüft anhand einer Json, ob eine neue Version
 * verfügbar ist und ermöglicht den direkte Aufruf der Seite zum
 * updaten der Version.
 *
 */
public class VersionHandler extends JsonRequestHandler {
    /**
     * The Logger.
     */
    private final Logger logger = LogManager.getLogger(VersionHandler.class);
    /**
     * ResouceBundle, needed in Dialogs and Statuscheck.
     */
    private final ResourceBundle bundle;

    /**
     * Single Instance of PropertyHandler.
     */
    private final IPropertyHandler propertyHandler = PropertyFileHandler.getInstance();

    /**
     * Matches the ISO form that LocalDate.toString writes in checkUpdateTime, so a stored date
     * parses back.
     */
    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    /**
     * Written inside the background Task and read by its success handler, which only runs after
     * call() has returned, so the fields are set by then.
     */
    private Version versionFromApp;
    private Version versionFromJson;
    /**
     * Version string of the running application, passed in by the caller; it is also the key for
     * requesting release notes.
     */
    private final String versionNumber;

    private VersionResponse versionResponse;

    /**
     * Constructor, executes Version check, if user shouldn't wait for response set false.
     */
    public VersionHandler(String versionNumber, boolean userAction) {
        // Taken from Controller's static bundle, so the dialogs use the language loaded there.
        bundle = Controller.resourceBundle;
        this.versionNumber = versionNumber;

        // checkUpdateTime is evaluated first, so today's date is recorded even when userAction
        // alone would trigger the check.
        if (checkUpdateTime() || userAction) {
            checkForNewVersion(userAction);
        }
    }

    /**
     * Checks for a new Version.
     */
    private void checkForNewVersion(boolean userAction) {

        final Task<VersionDialogResultType> versionChecker = new Task<>() {
            @Override
            protected VersionDialogResultType call() throws Exception {
                // Last version whose changelog was shown; it defaults to "0" when the property is
                // absent.
                final Version versionFromProperties = new Version(PropertyFileHandler.getInstance().getProperty("latestVersion", "0"));
                versionFromApp = new Version(versionNumber);
                // Network call: an IOException or a missing "version" key throws out of call(),
                // which fails the Task and ends in the onFailed logger, with no dialog.
                versionResponse = getCurrentVersionNumberFromJson();
                versionFromJson = new Version(versionResponse.getVersion());

                // Only a user-requested check reports that the app is up to date; the branches
                // test compareTo against exactly -1, 0 and 1. An automatic check with an equal or
                // newer app version falls through to the changelog test.
                if ((versionFromApp.compareTo(versionFromJson) == 0 || versionFromApp.compareTo(versionFromJson) == 1) && userAction) {
                    logger.info("Keine neue Version verfügbar");
                    return VersionDialogResultType.NO_NEW_VERSION;
                }

                if (versionFromApp.compareTo(versionFromJson) == -1) {
                    logger.info("Neue Version verfügbar");
                    return VersionDialogResultType.NEW_VERSION;
                } else {
                    //check if already updated, to display changelog
                    if (versionFromProperties.compareTo(versionFromApp) == -1) {
                        logger.info("Update gemacht - zeige Changelog");
                        // Stored before returning, so the changelog is offered only once per
                        // version, even if fetching the notes later fails.
                        PropertyFileHandler.getInstance().setProperty("latestVersion", versionFromApp.get());
                        return VersionDialogResultType.SHOW_CHANGELOG;
                    }

                }
                return VersionDialogResultType.NO_ACTION;
            }
        };

        // Runs on the JavaFX application thread after call() returns, which is why dialogs can be
        // created here.
        versionChecker.setOnSucceeded(event -> {
            if (versionChecker.getValue() == VersionDialogResultType.NO_NEW_VERSION) {
                StaticAlertHandler.createAlert(Alert.AlertType.INFORMATION,
                        bundle.getString("version.noNewVersion"),
                        bundle.getString("version.noNewVersion.message") + " " + versionFromApp.get() + " " + bundle.getString("version.noNewVersion.message2"));
            }
            if (versionChecker.getValue() == VersionDialogResultType.NEW_VERSION) {
                StaticAlertHandler.createAlertWithButtons(Alert.AlertType.INFORMATION,
                        bundle.getString("version.newVersion") + " " + "(v" + versionFromJson.get() + ")",
                        bundle.getString("version.newVersion.message"),
                        new ButtonType(bundle.getString("version.goToWebsite"), ButtonBar.ButtonData.OK_DONE),
                        () ->
                        {
                            try {
                                // The download page path is built from the Language property; any
                                // failure, such as a bad URI or no browse support on this desktop,
                                // is only logged.
                                Desktop.getDesktop().browse(new URI(
                                        "https://musictool.example/" + propertyHandler.getProperty("Language") + "/download"));
                            } catch (Exception e) {
                                logger.error("Cannot open Version Website", e);
                            }
                        }, null, null, true);
            }
            if(versionChecker.getValue() == VersionDialogResultType.SHOW_CHANGELOG) {
                // A second Task fetches the release notes off the application thread, since this
                // handler runs on it.
                final Task<List<String>> changelogGetter = new Task<>() {
                    @Override
                    protected List<String> call() throws Exception {
                        // Notes are requested for the running app version, the one just stored as
                        // latestVersion.
                        List<ChangelogResponse> changelog = getChangelogFromJson(versionNumber);
                        List<String> changelogText = new ArrayList<>();
                        for (ChangelogResponse c : changelog) {
                            // Language is read for each entry and defaults to "en"; only "de"
                            // selects the German text. For example, "fr" gives the English texts.
                            final String currentLanguage = PropertyFileHandler.getInstance().getProperty("Language", "en");
                            if(currentLanguage.equals("de")) {
                                changelogText.add(c.getTextDe());
                            }
                            else {
                                changelogText.add(c.getTextEn());
                            }
                        }
                        return changelogText;
                    }
                };

                // A failed fetch is only logged; latestVersion is already updated, so these notes
                // are not offered again for this version.
                changelogGetter.setOnFailed((failedEvent) -> { logger.error("Error in Version Handler", changelogGetter.getException()); });

                changelogGetter.setOnSucceeded(succeededEvent -> {
                    // The blocking rectangle is switched on before the alert call and off after it
                    // returns.
                    BlockingRectangle.getInstance().showBlockingRectangle(true);
                    StaticAlertHandler.createAlertWithButtonsAndList(
                            Alert.AlertType.INFORMATION,
                            bundle.getString("version.showChangelog"),
                            bundle.getString("version.showChangelog"),
                            changelogGetter.getValue().toArray(new String[changelogGetter.getValue().size()]),
                            new ButtonType(Controller.resourceBundle.getString("alert.donate.donateButton")),
                            () -> Main.getInstance().getController().openDonateUrl(), null, null,true);
                    BlockingRectangle.getInstance().showBlockingRectangle(false);
                });
                new Thread(changelogGetter).start();
            }
        });

        // Failures of the version check are only logged, for user-requested checks as well.
        versionChecker.setOnFailed((event) -> {
            logger.error("Error in Version Handler", versionChecker.getException());
        });

        new Thread(versionChecker).start();
    }

    /**
     * Returns true when the stored check date differs from today, and stores today either way.
     * With no stored date, yesterday is assumed, so the first run checks. Example: a stored date
     * of yesterday makes isBefore true, and a second call the same day finds today and returns
     * false; a stored future date also returns true.
     */
    private boolean checkUpdateTime() {
        LocalDate currentDate = LocalDate.now();
        String dateString = this.propertyHandler.getProperty("LastUpdateCheck");
        LocalDate lastUpdateCheckDate;
        if (dateString != null) {
            lastUpdateCheckDate = LocalDate.parse(dateString, DATE_TIME_FORMATTER);
        } else {
            lastUpdateCheckDate = currentDate.minusDays(1);
        }
        this.propertyHandler.setProperty("LastUpdateCheck", currentDate.toString());
        return lastUpdateCheckDate.isAfter(currentDate) || lastUpdateCheckDate.isBefore(currentDate);
    }

    private VersionResponse getCurrentVersionNumberFromJson() throws IOException {
        // readJsonFromUrl is inherited from JsonRequestHandler; the response must hold a string
        // "version", or getString throws JSONException.
        JSONObject version = readJsonFromUrl("https://rest.musictool.example/api/v1/release/current");
        return new VersionResponse(version.getString("version"));
    }

    private List<ChangelogResponse> getChangelogFromJson(String versionNumber) throws IOException {

        JSONArray changelog = readJsonArrayFromUrl("https://rest.musictool.example/api/v1/release/notes/" +versionNumber);
        List<ChangelogResponse> responses = new ArrayList<>();
        // Each array element must carry the string fields version, type, textEn and textDe; one
        // missing key throws and fails the changelog Task, while an empty array gives an empty
        // list.
        for (int i = 0; i < changelog.length(); i++) {
            JSONObject changelogEntry = changelog.getJSONObject(i);
            responses.add(new ChangelogResponse(changelogEntry.getString("version"),changelogEntry.getString("type"),changelogEntry.getString("textEn"), changelogEntry.getString("textDe")));
        }
        return responses;
    }

    /**
     * Outcome of the background check, which the success handler maps to a dialog; NO_ACTION shows
     * nothing.
     */
    private enum VersionDialogResultType {
        NO_ACTION,
        NO_NEW_VERSION,
        SHOW_CHANGELOG,
        NEW_VERSION

    }
}

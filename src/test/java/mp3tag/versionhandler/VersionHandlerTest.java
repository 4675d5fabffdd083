/*
 * Creates VersionHandler objects for chosen running versions and checks the dialog each one shows
 * and the properties it updates. It also checks the Version comparison the update check relies on.
 * With the second argument false the check behaves as at start: it shows the changelog and records
 * the version and the date. With true it shows whether a newer version exists.
 */
package mp3tag.versionhandler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.List;

import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.Label;
import javafx.stage.Window;

import mp3tag.Controller;
import mp3tag.FxTestSupport;
import mp3tag.OpenWindows;
import mp3tag.property.PropertyFileHandler;

import org.junit.jupiter.api.Test;

/**
 * The update check against the release service of the backend stand-in, and the version rule it rests on.
 */
class VersionHandlerTest {

    private final PropertyFileHandler properties = PropertyFileHandler.getInstance();

    @Test
    void startAfterAnUpdateShowsTheChangelogOnceADay() throws Exception {
        OpenWindows.startProgramOnce();
        // Stores an older version, so a start on 4.6.0 counts as a start after an update.
        properties.setProperty("latestVersion", "4.5.2");

        assertTrue(changelogAtStartOf("4.6.0").contains("\u2022 Settings are synchronised for signed-in users."));
        assertEquals("4.6.0", properties.getProperty("latestVersion"));
        // The check records today's date as the last update check.
        assertEquals(LocalDate.now().toString(), properties.getProperty("LastUpdateCheck"));

        // a version newer than the published one shows its own notes, here none
        assertTrue(changelogAtStartOf("4.6.1").stream().noneMatch(line -> line.startsWith("\u2022")));
        assertEquals("4.6.1", properties.getProperty("latestVersion"));
    }

    // the lines of the changelog that the first update check of a day shows for that version
    private List<String> changelogAtStartOf(String version) throws Exception {
        // Dates the last check to yesterday, so this check counts as the first of the day and the
        // changelog dialog appears.
        properties.setProperty("LastUpdateCheck", LocalDate.now().minusDays(1).toString());
        new VersionHandler(version, false);
        final Window changelog = OpenWindows.await(OpenWindows.dialog(Controller.resourceBundle.getString("version.showChangelog")));
        // Collects the text of every label in the dialog pane, the changelog bullets among them.
        final List<String> lines = FxTestSupport.onFx(() -> OpenWindows.pane(changelog).lookupAll(".label").stream()
                .map(l -> ((Label) l).getText()).toList());
        OpenWindows.press(changelog, ButtonData.CANCEL_CLOSE);
        return lines;
    }

    @Test
    void helpMenuCheckTellsWhetherANewerVersionExists() throws Exception {
        OpenWindows.startProgramOnce();
        new VersionHandler("4.6.0", true);
        // Running 4.6.0 gives the no-new-version dialog, while running 4.5 gives a dialog whose
        // text contains "(v4.6.0)".
        OpenWindows.press(OpenWindows.await(OpenWindows.dialog(Controller.resourceBundle.getString("version.noNewVersion"))), ButtonData.OK_DONE);
        new VersionHandler("4.5", true);
        OpenWindows.press(OpenWindows.await(OpenWindows.dialog("(v4.6.0)")), ButtonData.CANCEL_CLOSE);
    }

    @Test
    void versionsCompareNumericallyPartByPart() {
        // Traced: 4.10 is above 4.9.9 because 10 is above 9 as a number; 4.6 equals 4.6.0 because
        // the missing part counts as zero; 4.6.0 is above 0; a part that is not a number is
        // rejected.
        assertEquals(-1, new Version("4.5.2").compareTo(new Version("4.6.0")));
        assertEquals(1, new Version("4.10").compareTo(new Version("4.9.9")));
        assertEquals(0, new Version("4.6").compareTo(new Version("4.6.0")));
        assertEquals(1, new Version("4.6.0").compareTo(new Version("0")));
        assertThrows(IllegalArgumentException.class, () -> new Version("4.6-beta"));
    }
}

package mp3tag.versionhandler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;

import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.Label;
import javafx.stage.Window;

import mp3tag.Controller;
import mp3tag.FxTestSupport;
import mp3tag.OpenWindows;
import mp3tag.property.PropertyFileHandler;

import org.junit.jupiter.api.Test;

/**
 * J24: the update check against the release service of the backend stand-in, and the version rule it rests on.
 */
class VersionHandlerTest {

    private final PropertyFileHandler properties = PropertyFileHandler.getInstance();

    @Test
    void startAfterAnUpdateShowsTheChangelogOnceADay() throws Exception {
        OpenWindows.startProgramOnce();
        properties.setProperty("latestVersion", "4.5.2");
        properties.setProperty("LastUpdateCheck", LocalDate.now().minusDays(1).toString());

        new VersionHandler("4.6.0", false);
        final Window changelog = OpenWindows.await(OpenWindows.dialog(Controller.resourceBundle.getString("version.showChangelog")));
        assertTrue(FxTestSupport.onFx(() -> OpenWindows.pane(changelog).lookupAll(".label").stream()
                .anyMatch(l -> ((Label) l).getText().equals("\u2022 Settings are synchronised for signed-in users."))));
        OpenWindows.press(changelog, ButtonData.CANCEL_CLOSE);
        assertEquals("4.6.0", properties.getProperty("latestVersion"));
        assertEquals(LocalDate.now().toString(), properties.getProperty("LastUpdateCheck"));
    }

    @Test
    void helpMenuCheckTellsWhetherANewerVersionExists() throws Exception {
        OpenWindows.startProgramOnce();
        new VersionHandler("4.6.0", true);
        OpenWindows.press(OpenWindows.await(OpenWindows.dialog(Controller.resourceBundle.getString("version.noNewVersion"))), ButtonData.OK_DONE);
        new VersionHandler("4.5", true);
        OpenWindows.press(OpenWindows.await(OpenWindows.dialog("(v4.6.0)")), ButtonData.CANCEL_CLOSE);
    }

    @Test
    void versionsCompareNumericallyPartByPart() {
        assertEquals(-1, new Version("4.5.2").compareTo(new Version("4.6.0")));
        assertEquals(1, new Version("4.10").compareTo(new Version("4.9.9")));
        assertEquals(0, new Version("4.6").compareTo(new Version("4.6.0")));
        assertEquals(1, new Version("4.6.0").compareTo(new Version("0")));
        assertThrows(IllegalArgumentException.class, () -> new Version("4.6-beta"));
    }
}

/*
 * Opens the song download dialog in the program shared between tests and checks that its download
 * button, found by its localized text, starts out disabled. It then closes the dialog with its
 * cancel button so the dialog does not stay open for later tests.
 */
package mp3tag.songDownloader;

import static org.junit.jupiter.api.Assertions.assertTrue;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.stage.Window;

import mp3tag.Controller;
import mp3tag.FxTestSupport;
import mp3tag.OpenWindows;

import org.junit.jupiter.api.Test;

/**
 * The song downloader dialog (Windows only) offers no download before the lookup of
 * an address has found its video.
 */
class SongDownloaderDialogTest {

    @Test
    void downloadWaitsForTheLookupOfTheAddress() throws Exception {
        OpenWindows.startProgramOnce();
        OpenWindows.act(() -> new SongDownloaderDialog().createSongDownloadDialog());
        final Window dialog = OpenWindows.await(OpenWindows.dialog(Controller.resourceBundle.getString("youtubeDownloader.dialog.title")));
        final String download = Controller.resourceBundle.getString("youtubeDownloader.dialog.downloadVideoButton");
        // Searches every Button under the dialog root. orElseThrow fails the test if no button
        // carries the download text.
        assertTrue(FxTestSupport.onFx(() -> OpenWindows.nodes(dialog.getScene().getRoot(), Button.class).stream()
                .filter(button -> download.equals(button.getText())).findFirst().orElseThrow().isDisable()));
        OpenWindows.press(dialog, ButtonData.CANCEL_CLOSE);
    }
}

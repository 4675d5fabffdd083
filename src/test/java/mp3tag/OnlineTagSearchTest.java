/*
 * Runs the online tag search of the main window for one selected file: artist and song are typed
 * into the search fields, the search button is pressed, and the album dialog or an error dialog is
 * then found by its localized text. Choosing an album writes its title, artist, track, year and
 * cover into the file's ID3 tags, and the tests poll until the album tag changes. Further tests
 * cover missing input, an unknown song, express mode, and album dialog actions that need a
 * signed-in user, whose session is ended in a finally block.
 */
package mp3tag;

import static mp3tag.FxTestSupport.onFx;
import static mp3tag.FxTestSupport.waitFor;
import static mp3tag.OpenWindows.act;
import static mp3tag.OpenWindows.await;
import static mp3tag.OpenWindows.close;
import static mp3tag.OpenWindows.lookup;
import static mp3tag.OpenWindows.nodes;
import static mp3tag.OpenWindows.press;
import static mp3tag.OpenWindows.showing;
import static mp3tag.OpenWindows.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mpatric.mp3agic.ID3Wrapper;

import java.nio.file.Path;
import java.util.List;

import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableView;
import javafx.stage.Window;

import mp3tag.items.Album;
import mp3tag.items.Mp3TableFile.Mp3TableFile;
import mp3tag.user.UserController;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The online tag search for one file, against the backend stand-in.
 */
class OnlineTagSearchTest {

    @TempDir
    Path dir;

    private Mp3TableFile start() throws Exception {
        // selectFirst returns only once the search fields show the selected file, so searches
        // start from a settled window.
        return OpenWindows.selectFirst(FxTestSupport.startProgram(FxTestSupport.mp3Folder(dir, "a.mp3", "b.mp3"), "en", 2));
    }

    /* types artist and song into the search fields of the main window and starts the search */
    private static void search(String artist, String song) throws Exception {
        type("#artist", artist);
        type("#song", song);
        // The button is found by fx:id and fired through act, so an exception from the search
        // fails the test.
        press(Main.getStage(), "#searchBtn");
    }

    private static String text(String key) {
        return Controller.resourceBundle.getString(key);
    }

    /* the albums listed in the album dialog; call on the JavaFX thread */
    @SuppressWarnings("unchecked")
    private static List<TreeItem<Album>> albums(Window dialog) {
        // The albums are the direct children of the root of the dialog's first TreeTableView.
        return nodes(dialog.getScene().getRoot(), TreeTableView.class).get(0).getRoot().getChildren();
    }

    @Test
    void chosenAlbumFillsTagsAndCover() throws Exception {
        final Mp3TableFile file = start();
        // Lyrics set before the search must survive it, showing that the chosen album updates
        // fields of the tag rather than replacing it.
        file.getId3Wrapper().getId3v2Tag().setLyrics("kept");
        search("Glass Harbor", "Low Tide Letters");

        // showing matches the text anywhere in the window's labels and fields, not its title.
        final Window albumDialog = await(showing(text("album.nextStep")));
        assertEquals("Tidelines", onFx(() -> albums(albumDialog).get(0).getValue().getAlbumName()));
        close(albumDialog, "#albumChooseBtn");

        // The tags are written after the dialog closes, so the album is polled for before the
        // other fields are read.
        waitFor(() -> "Tidelines".equals(file.getId3Wrapper().getAlbum()));
        final ID3Wrapper tags = file.getId3Wrapper();
        assertEquals("Low Tide Letters", tags.getTitle());
        // The artist tag receives the featured artist as well, so it differs from the typed
        // search.
        assertEquals("Glass Harbor feat. Mira Voss", tags.getArtist());
        assertEquals("3", tags.getTrack());
        assertEquals("2019", tags.getYear());
        assertNotNull(tags.getAlbumImage());
        assertEquals("kept", tags.getId3v2Tag().getLyrics());
        // The album field of the main window must show the new album too.
        assertEquals("Tidelines", onFx(() -> lookup("#albumFin", TextField.class).getText()));
    }

    @Test
    void incompleteFieldsAndUnknownSongsAreReportedAndExpressModeTakesTheFirstAlbum() throws Exception {
        final Mp3TableFile file = start();
        // An empty song field brings up the fill-fields error instead of a result.
        search("Glass Harbor", "");
        close(await(showing(text("error.fillFields.content"))), "OK");

        search("Nobody Known", "Nothing Here");
        close(await(showing(text("error.noalbumfound.message"))), "OK");
        // After the failed searches the file keeps its old album.
        assertEquals("Test Album", file.getId3Wrapper().getAlbum());

        // With express mode the album dialog is skipped and the first album is taken; the box is
        // cleared in finally so later tests see the dialog again.
        final CheckBox express = onFx(() -> lookup("#expressMode", CheckBox.class));
        try {
            act(() -> express.setSelected(true));
            search("Glass Harbor", "Nordlicht");
            waitFor(() -> "Tidelines".equals(file.getId3Wrapper().getAlbum()));
            assertEquals("Nordlicht", file.getId3Wrapper().getTitle());
            // The track comes from the chosen album, where Nordlicht is track 1.
            assertEquals("1", file.getId3Wrapper().getTrack());
        } finally {
            act(() -> express.setSelected(false));
        }
    }

    @Test
    void loadingMoreAlbumsAndAnotherSourceNeedASignedInUser() throws Exception {
        final Mp3TableFile file = start();
        search("Glass Harbor", "Paper Boats");
        final Window albumDialog = await(showing(text("album.nextStep")));
        // Before sign-in the dialog lists three albums.
        assertEquals(3, (int) onFx(() -> albums(albumDialog).size()));

        press(albumDialog, text("album.loadAdditionalSongs"));
        // Without a user, loading more only opens the restricted dialog, which is cancelled, and
        // the list stays at three.
        close(await(showing(text("userRestricted.dialog.content"))), text("customizeButtonCancel"));
        assertEquals(3, (int) onFx(() -> albums(albumDialog).size()));

        // Signing in with the demo account enables the restricted actions.
        assertTrue(UserController.getInstance().loginUser("demo@tagapp.example", "demo1234"));
        try {
            press(albumDialog, text("album.loadAdditionalSongs"));
            // Loading more appends a fourth album.
            waitFor(() -> albums(albumDialog).size() == 4);
            assertEquals("Live at the Lighthouse", onFx(() -> albums(albumDialog).get(3).getValue().getAlbumName()));

            press(albumDialog, text("album.changeTagManager"));
            // Changing the tag source replaces the list with three albums; the condition also
            // checks the first album's id to be sure the list was replaced.
            waitFor(() -> albums(albumDialog).size() == 3
                    && albums(albumDialog).get(0).getValue().getAlbumId().equals("4aawyAB9vmqN3uQ7FjRGTy"));
            close(albumDialog, "#albumChooseBtn");
            waitFor(() -> "Tidelines".equals(file.getId3Wrapper().getAlbum()));
            // In the album from the other source, Paper Boats is track 2.
            assertEquals("2", file.getId3Wrapper().getTrack());
        } finally {
            // Logout runs on the JavaFX thread and in finally, so a failed assertion leaves no
            // user signed in for later tests.
            act(() -> UserController.getInstance().logoutUser());
        }
        // Signing out clears the token.
        assertNull(UserController.getInstance().getJwtToken());
    }
}

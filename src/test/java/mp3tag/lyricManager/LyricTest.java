/*
 * Starts the program on a music folder with two tagged files, selects the first and waits until
 * its automatic lyric search has a result before each test acts. One test opens the found lyrics,
 * confirms the offered choice, and checks the text in the wrapper and, after saving, on disk. The
 * other writes a lyric in the editor, polls the lyric service until that song is found with the
 * same text, then reopens the editor by keyboard, empties it and expects the lyric gone from the
 * tag.
 */
package mp3tag.lyricManager;

import static mp3tag.FxTestSupport.onFx;
import static mp3tag.FxTestSupport.waitFor;
import static mp3tag.OpenWindows.act;
import static mp3tag.OpenWindows.await;
import static mp3tag.OpenWindows.close;
import static mp3tag.OpenWindows.lookup;
import static mp3tag.OpenWindows.nodes;
import static mp3tag.OpenWindows.press;
import static mp3tag.OpenWindows.showing;
import static mp3tag.OpenWindows.tagged;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mpatric.mp3agic.Mp3File;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import javafx.scene.control.Button;
import javafx.scene.control.TextArea;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Window;

import mp3tag.Controller;
import mp3tag.FxTestSupport;
import mp3tag.Main;
import mp3tag.OpenWindows;
import mp3tag.items.Mp3TableFile.Mp3TableFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Lyrics of the selected file, searched automatically, chosen, written by the user and sent to the backend stand-in.
 */
class LyricTest {

    @TempDir
    Path dir;

    private Mp3TableFile start(String artist, String song) throws Exception {
        final Path music = dir.resolve("music");
        tagged(music, "a.mp3", artist, song, "");
        tagged(music, "b.mp3", "Other Artist", "Other Song", "");
        final Mp3TableFile file = OpenWindows.selectFirst(FxTestSupport.startProgram(music, "en", 2));
        // Both tests read the search result right away, so start returns only once it is set.
        waitFor(() -> file.getLyricSearchResult() != null);
        return file;
    }

    /**
     * Joins the lyrics of all mp3 files in the folder, since saving can rename the file; a file
     * that cannot be read yet is skipped, so callers poll until the text appears.
     */
    private static String lyricsOnDisk(Path folder) {
        final StringBuilder lyrics = new StringBuilder();
        for (File mp3 : folder.toFile().listFiles((d, name) -> name.endsWith(".mp3"))) {
            try {
                lyrics.append(new Mp3File(mp3).getId3v2Tag().getLyrics());
            } catch (Exception stillWriting) {
                // read again on the next try
            }
        }
        return lyrics.toString();
    }

    @Test
    void foundLyricIsChosenAndSavedIntoTheFile() throws Exception {
        final Mp3TableFile file = start("Glass Harbor", "Nordlicht");
        assertTrue(file.getLyricSearchResult().hasSearchResults());
        waitFor(() -> lookup("#searchLyricBtn", Button.class).getGraphic() != null);

        press(Main.getStage(), "#searchLyricBtn");
        close(await(showing(Controller.resourceBundle.getString("lyrics.choose"))),
                Controller.resourceBundle.getString("lyricManager.lyrics.okButton"));
        waitFor(() -> file.getId3Wrapper().getId3v2Tag().getLyrics() != null);
        assertTrue(file.getId3Wrapper().getId3v2Tag().getLyrics().startsWith("Green fire over the northern bay"));

        press(Main.getStage(), "#saveMp3TagsBtn");
        waitFor(() -> lyricsOnDisk(dir.resolve("music")).contains("Green fire over the northern bay"));
    }

    @Test
    void ownLyricIsSentToTheServiceAndCanBeEmptiedAgain() throws Exception {
        // nanoTime makes the song name unique per run, so the service lookup below cannot find a
        // lyric stored by an earlier run and the count of one holds.
        final String song = "Song " + System.nanoTime();
        final String lyric = "A line of my own\nand another";
        final Mp3TableFile file = start("Glass Harbor", song);
        assertTrue(file.getLyricSearchResult().getLyricSearchResult().isEmpty());

        press(Main.getStage(), "#addLyricBtn");
        final Window editor = await(showing(song));
        final TextArea text = onFx(() -> nodes(editor.getScene().getRoot(), TextArea.class).get(0));
        act(() -> text.setText(lyric));
        close(editor, "OK");
        assertEquals(lyric, file.getId3Wrapper().getId3v2Tag().getLyrics());

        final OnotesLyricManager manager = new OnotesLyricManager(Controller.resourceBundle);
        List<LyricResult> found = manager.findSongs("glass harbor", song);
        // Polls up to 50 times at 200 ms, about 10 seconds, because the lyric reaches the service
        // some time after the editor closes.
        for (int i = 0; found.isEmpty() && i < 50; i++) {
            Thread.sleep(200);
            found = manager.findSongs("glass harbor", song);
        }
        assertEquals(1, found.size());
        assertEquals("b", found.get(0).getTableSource());
        assertEquals(lyric, manager.loadLyric(found.get(0)));

        // The flags are shift false, control true, alt true, meta false, so this is Ctrl+Alt+L on
        // the main stage, which opens the editor again for the selected file.
        act(() -> Main.getStage().fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.L, false, true, true, false)));
        final Window edit = await(showing(song));
        assertEquals(lyric, onFx(() -> nodes(edit.getScene().getRoot(), TextArea.class).get(0).getText()));
        act(() -> nodes(edit.getScene().getRoot(), TextArea.class).get(0).setText(""));
        close(edit, "OK");
        // An emptied text leaves no lyric in the tag: getLyrics returns null, not an empty string.
        assertNull(file.getId3Wrapper().getId3v2Tag().getLyrics());
    }
}

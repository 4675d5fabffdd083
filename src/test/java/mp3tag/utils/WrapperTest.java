/*
 * Runs the three converter menu actions on both selected files of a started program and checks the
 * table, the files on disk and their tags. It then calls the template converter directly. Each
 * menu action opens a dialog that is answered by setting a combo value and pressing OK. The
 * effects are awaited with waitFor rather than checked at once. The steps depend on their order:
 * the rename uses the tags set by the first step.
 */
package mp3tag.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mpatric.mp3agic.ID3Wrapper;
import com.mpatric.mp3agic.ID3v1Tag;
import com.mpatric.mp3agic.ID3v23Tag;
import com.mpatric.mp3agic.Mp3File;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableView;

import mp3tag.FxTestSupport;
import mp3tag.Main;
import mp3tag.OpenWindows;
import mp3tag.items.Mp3TableFile.Mp3TableFile;
import mp3tag.utils.exception.VelocityFilenameException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The converter menu on the selected files, and the template rules it rests on.
 */
class WrapperTest {

    @TempDir
    Path dir;

    @Test
    @SuppressWarnings("unchecked")
    void converterMenuReadsTagsFromNamesCopiesTagsAndRenamesFiles() throws Exception {
        // File names take the form "Band - Title", so the first template can split them into
        // artist and title.
        final TableView<Mp3TableFile> table = FxTestSupport.startProgram(
                FxTestSupport.mp3Folder(dir, "Band1 - Title1.mp3", "Band2 - Title2.mp3"), "en", 2);
        final Button saveAll = FxTestSupport.onFx(() -> OpenWindows.lookup("#saveAllBtn", Button.class));
        OpenWindows.act(() -> table.getSelectionModel().selectAll());

        // file name -> tags
        OpenWindows.act(() -> Main.getInstance().getController().convertFilenameToWrapper());
        // "$artist - $song" turns each name into artist and title. The second row's artist is
        // awaited first, then the first row's title is checked.
        OpenWindows.answer(pane -> ((ComboBox<String>) pane.lookup(".combo-box")).setValue("$artist - $song"), ButtonBar.ButtonData.OK_DONE);
        FxTestSupport.waitFor(() -> "Band2".equals(table.getItems().get(1).getTrackArtist()));
        assertEquals("Title1", FxTestSupport.onFx(() -> table.getItems().get(0).getTitle()));
        // The converted tags count as unsaved changes, so save all becomes available.
        assertFalse(FxTestSupport.onFx(saveAll::isDisable), "Save all is offered for the converted files");

        // tag -> tag: artist into album
        OpenWindows.act(() -> Main.getInstance().getController().convertWrapperToWrapper());
        // The first combo names the source tag and the second the target, so the artist is copied
        // into the album.
        OpenWindows.answer(pane -> {
            ((ComboBox<String>) pane.lookupAll(".combo-box").toArray()[0]).setValue("artist");
            ((ComboBox<String>) pane.lookupAll(".combo-box").toArray()[1]).setValue("album");
        }, ButtonBar.ButtonData.OK_DONE);
        FxTestSupport.waitFor(() -> "Band1".equals(table.getItems().get(0).getAlbum()));

        // tags -> file name: renamed on the disk, tags kept
        OpenWindows.act(() -> Main.getInstance().getController().convertWrapperToFilename());
        OpenWindows.answer(pane -> ((ComboBox<String>) pane.lookup(".combo-box")).setValue("$song by $artist"), ButtonBar.ButtonData.OK_DONE);
        // Waits until the new name exists and the old one is gone from the folder.
        FxTestSupport.waitFor(() -> Files.exists(dir.resolve("Title2 by Band2.mp3")) && !Files.exists(dir.resolve("Band2 - Title2.mp3")));
        assertFalse(Files.exists(dir.resolve("Band2 - Title2.mp3")));
        // The file's own ID3v2 artist is still "Test Artist", while the table keeps the converted
        // artist "Band1" and shows the new name.
        assertEquals("Test Artist", new Mp3File(dir.resolve("Title1 by Band1.mp3").toString()).getId3v2Tag().getArtist());
        assertEquals("Title1 by Band1.mp3", FxTestSupport.onFx(() -> table.getItems().get(0).getName()));
        assertEquals("Band1", FxTestSupport.onFx(() -> table.getItems().get(0).getTrackArtist()));
    }

    @Test
    void templatesMatchFileNamesAndRenderTags() throws Exception {
        // the last variable takes the rest, the others as little as possible; variables unknown to the converter are skipped
        assertEquals(Map.of("getTrack", "03", "getArtist", "A", "getTitle", "B - C"),
                Converter.filenameToID3WrapperConverter("03 A - B - C", "$trackNr $artist - ${song}", false));
        // $unknown matches "B" but has no entry in the map.
        assertEquals(Map.of("getArtist", "A"), Converter.filenameToID3WrapperConverter("A - B", "$artist - $unknown", false));
        // the whole name must match, unless a partial match is asked for
        assertTrue(Converter.filenameToID3WrapperConverter("A_B", "$artist - $song", false).isEmpty());
        assertEquals(Map.of("getArtist", "A"), Converter.filenameToID3WrapperConverter("A - ", "$artist - $song", true));

        final ID3Wrapper tags = new ID3Wrapper(new ID3v1Tag(), new ID3v23Tag());
        // no value for any variable: the format itself comes back, the caller keeps the name
        assertEquals("$artist - $song", Converter.id3WrapperToFilenameConverter(tags, "$artist - $song"));
        tags.setArtist("A");
        tags.setTrack("3/12");
        tags.getId3v2Tag().setPublisher("P");
        // Traced: track "3/12" renders as "3", the missing song leaves an empty gap between two
        // spaces, and $publisher is read from the ID3v2 tag.
        assertEquals("3 A -  P", Converter.id3WrapperToFilenameConverter(tags, "$trackNr $artist - $song $publisher"));
        // "#if($artist" is an unclosed directive and must raise VelocityFilenameException.
        // Reaching the next line fails the test.
        try {
            Converter.id3WrapperToFilenameConverter(tags, "#if($artist");
            throw new AssertionError("an unusable format is refused");
        } catch (VelocityFilenameException expected) {
            // reported to the user by the caller
        }
    }
}

/*
 * Writes an 8 by 8 PNG, starts on a folder with one file and gives that file a cover in three
 * ways, saving after each and reading the stored image back with mp3agic. First the PNG is dropped
 * on the cover grid, then a 16 by 16 image is pasted through the cover's context menu, and last
 * the cover is deleted through the same menu. The width read back tells which image was stored,
 * and -1 means none.
 */
package mp3tag;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mpatric.mp3agic.Mp3File;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.file.Path;
import java.util.Map;

import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.image.WritableImage;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.DataFormat;
import javafx.scene.layout.GridPane;
import javafx.stage.Window;

import javax.imageio.ImageIO;

import mp3tag.items.Mp3TableFile.Mp3TableFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A cover dropped on the cover field or pasted from the clipboard is saved into the file, and deleted again.
 */
class CoverImageHandlerTest {

    @TempDir
    Path dir;

    @Test
    void coverIsDroppedPastedAndDeleted() throws Exception {
        final Path png = dir.resolve("cover.png");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png.toFile());
        final TableView<Mp3TableFile> table = FxTestSupport.startProgram(FxTestSupport.mp3Folder(dir.resolve("m"), "c.mp3"), "en", 1);
        final Scene scene = FxTestSupport.onFx(() -> Main.getStage().getScene());
        final GridPane cover = FxTestSupport.onFx(() -> (GridPane) scene.lookup("#imageGridPane"));
        // Selects the first row if nothing is selected yet, then waits until its tags appear in
        // the form, so the cover actions have a file to work on.
        FxTestSupport.waitFor(() -> {
            if (table.getSelectionModel().isEmpty()) {
                table.getSelectionModel().select(0);
            }
            return "Test Artist".equals(((TextField) scene.lookup("#artistFin")).getText());
        });

        FxTestSupport.onFx(() -> {
            cover.getOnDragDropped().handle(OpenWindows.drop(png.toFile()));
            return null;
        });
        // Waits until the handler holds the dropped 8-pixel image before saving.
        FxTestSupport.waitFor(() -> CoverImageHandler.getInstance().getAlbumCoverImage().getImage().getWidth() == 8);
        assertEquals(8, saveAndReadCoverWidth(table, scene));

        OpenWindows.act(() -> {
            Clipboard.getSystemClipboard().setContent(Map.of(DataFormat.IMAGE, new WritableImage(16, 16)));
            // Item 1 of the menu pastes and item 0 deletes, as the widths 16 and -1 show.
            menu(cover).getItems().get(1).fire();
        });
        assertEquals(16, saveAndReadCoverWidth(table, scene));

        OpenWindows.act(() -> menu(cover).getItems().get(0).fire());
        assertEquals(-1, saveAndReadCoverWidth(table, scene));
    }

    // opens the cover's context menu
    private static ContextMenu menu(GridPane cover) {
        // A CONTEXT_MENU_REQUESTED event at 0,0 with no pick result is enough to run the handler;
        // the menu it opens is then found among the open windows.
        cover.getOnContextMenuRequested().handle(new ContextMenuEvent(ContextMenuEvent.CONTEXT_MENU_REQUESTED,
                0, 0, 0, 0, false, null));
        return (ContextMenu) Window.getWindows().stream().filter(w -> w instanceof ContextMenu).findFirst().orElseThrow();
    }

    // saves the file and returns the width of its cover, -1 without cover
    private static int saveAndReadCoverWidth(TableView<Mp3TableFile> table, Scene scene) throws Exception {
        final Mp3TableFile file = FxTestSupport.onFx(() -> table.getItems().get(0));
        final long before = file.getFile().lastModified();
        OpenWindows.act(() -> ((Button) scene.lookup("#saveMp3TagsBtn")).fire());
        // Requiring both a cleared changed mark and a new modified time shows that the save has
        // run and rewritten the file before the tag is read.
        FxTestSupport.waitFor(() -> !file.isChanged() && file.getFile().lastModified() != before);
        final byte[] image = new Mp3File(file.getFile()).getId3v2Tag().getAlbumImage();
        // ImageIO decodes the stored bytes to get the width; without an image the result is -1.
        return image == null ? -1 : ImageIO.read(new ByteArrayInputStream(image)).getWidth();
    }
}

/*
 * Loads three files whose names differ in letter case and in number width, then checks that the
 * title, modified-date and artist columns sort naturally. It also checks that moving a column
 * survives a restart through the columnOrder setting, and that F2 focuses the filter field, whose
 * match ignores case. The saved column order is restored in finally because every later start
 * reads it.
 */
package mp3tag;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.util.List;
import java.util.stream.Collectors;

import javafx.event.Event;
import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import mp3tag.items.Mp3TableFile.Mp3TableFile;
import mp3tag.property.PropertyFileHandler;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Natural sorting by any column, the column order across starts and the filter field.
 */
class ControllerTableTest {

    @TempDir
    Path dir;

    @Test
    void sortsNaturallyKeepsTheColumnOrderAndFilters() throws Exception {
        // Plain text order would put "Track 10" before "Track 2" and be thrown off by the
        // lowercase "track 1"; natural order is track 1, Track 2, Track 10.
        FxTestSupport.mp3Folder(dir, "Track 10.mp3", "Track 2.mp3", "track 1.mp3");
        OpenWindows.retag(dir.resolve("Track 10.mp3"), "A", "Song 10");
        // The titles "Song 1", "song 9" and "Song 10" and the artists C, B and A put the rows in a
        // known order for each column.
        OpenWindows.retag(dir.resolve("Track 2.mp3"), "B", "song 9");
        OpenWindows.retag(dir.resolve("track 1.mp3"), "C", "Song 1");
        // modified dates whose text (MM/dd/yyyy) sorts otherwise than the dates
        Files.setLastModifiedTime(dir.resolve("track 1.mp3"), FileTime.from(Instant.parse("2021-01-05T10:00:00Z")));
        Files.setLastModifiedTime(dir.resolve("Track 2.mp3"), FileTime.from(Instant.parse("2020-12-01T10:00:00Z")));
        Files.setLastModifiedTime(dir.resolve("Track 10.mp3"), FileTime.from(Instant.parse("2019-06-01T10:00:00Z")));
        final String columnOrder = PropertyFileHandler.getInstance().getProperty("columnOrder");
        try {
            TableView<Mp3TableFile> table = FxTestSupport.startProgram(dir, "en", 3);
            // table is assigned again after the restart, so the lambdas capture these final
            // copies.
            final TableView<Mp3TableFile> firstTable = table;
            // Before any column is sorted, the rows come in natural order of the file names.
            FxTestSupport.waitFor(() -> names(firstTable).equals(List.of("track 1", "Track 2", "Track 10")));

            // Ascending title order Song 1, song 9, Song 10 only holds with case ignored and
            // numbers compared by value.
            assertEquals(List.of("track 1", "Track 2", "Track 10"), sortBy(table, "title", TableColumn.SortType.ASCENDING));
            assertEquals(List.of("Track 10", "Track 2", "track 1"), sortBy(table, "title", TableColumn.SortType.DESCENDING));
            // Ascending dates 2019, 2020, 2021 give Track 10, Track 2, track 1. As text,
            // 01/05/2021 < 06/01/2019 < 12/01/2020 would give track 1, Track 10, Track 2, so this
            // shows the column sorts by date.
            assertEquals(List.of("Track 10", "Track 2", "track 1"), sortBy(table, "modifiedDate", TableColumn.SortType.ASCENDING));
            // Descending artists C, B, A give track 1, Track 2, Track 10.
            assertEquals(List.of("track 1", "Track 2", "Track 10"), sortBy(table, "trackArtist", TableColumn.SortType.DESCENDING));

            // move the title column to the front; the next start keeps it there
            OpenWindows.act(() -> {
                final TableColumn<Mp3TableFile, ?> title = column(firstTable, "title");
                // Removing the column and adding it at index 0 moves it to the front.
                firstTable.getColumns().remove(title);
                firstTable.getColumns().add(0, title);
            });
            // Same folder again; the first column of the new table shows the order that the move
            // stored.
            table = FxTestSupport.startProgram(dir, "en", 3);
            final TableView<Mp3TableFile> secondTable = table;
            assertEquals("title", FxTestSupport.onFx(() -> secondTable.getColumns().get(0).getId()));

            // F2 goes to the filter field, the clear button shows all files again
            final TextField filter = FxTestSupport.onFx(() -> {
                // F2 is fired at the stage with no modifier keys.
                Event.fireEvent(Main.getStage(), new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.F2, false, false, false, false));
                return OpenWindows.lookup("#filterSongInput", TextField.class);
            });
            assertEquals(filter, FxTestSupport.onFx(() -> Main.getStage().getScene().getFocusOwner()));
            assertEquals(List.of("Track 2"), FxTestSupport.onFx(() -> {
                // "SONG 9" matches the title "song 9" only when case is ignored, so only Track 2
                // stays in the rows.
                filter.setText("SONG 9");
                return names(secondTable);
            }));
            assertEquals(3, FxTestSupport.onFx(() -> {
                // The clear button brings back all three rows.
                OpenWindows.lookup("#clearFilterBtn", Button.class).fire();
                return secondTable.getItems().size();
            }));
        } finally {
            PropertyFileHandler.getInstance().setProperty("columnOrder", columnOrder);
        }
    }

    private static List<String> sortBy(TableView<Mp3TableFile> table, String id, TableColumn.SortType type) throws Exception {
        return FxTestSupport.onFx(() -> {
            final TableColumn<Mp3TableFile, ?> column = column(table, id);
            column.setSortType(type);
            // setAll makes this the only sort column, and sort() applies it at once, before the
            // names are read.
            table.getSortOrder().setAll(List.of(column));
            table.sort();
            return names(table);
        });
    }

    private static TableColumn<Mp3TableFile, ?> column(TableView<Mp3TableFile> table, String id) {
        // orElseThrow fails the test when no column carries the id.
        return table.getColumns().stream().filter(c -> id.equals(c.getId())).findFirst().orElseThrow();
    }

    private static List<String> names(TableView<Mp3TableFile> table) {
        // Reads the rows the table shows now, after sorting and filtering.
        return table.getItems().stream().map(Mp3TableFile::getFilename).collect(Collectors.toList());
    }
}

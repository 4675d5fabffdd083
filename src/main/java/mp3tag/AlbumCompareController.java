/*
 * Shows a modal window that lines up the songs of a found album against the user's selected files,
 * so that each file is matched to a song by row position. The constructor pads the shorter of the
 * two lists so both have the same length, then pre-orders the files by title similarity.
 * createAlbumCompareWindow builds two side-by-side tables over those lists, with one scrollbar
 * driving both, and lets the user reorder the file table by drag-and-drop. On accept, the
 * reordered file list is returned, with index i belonging to album song i; any other close yields
 * an empty Optional.
 */
package mp3tag;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.stage.Modality;
import javafx.stage.Stage;

import mp3tag.items.Mp3TableFile.EmptyMp3TableFile;
import mp3tag.items.Mp3TableFile.IMp3TableFile;
import mp3tag.items.Mp3TableFile.Mp3TableFile;
import mp3tag.items.Mp3TagObject;
import mp3tag.property.PropertyFileHandler;
import mp3tag.tagManager.AbstractTagManager;
import mp3tag.utils.StringSimilarity;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AlbumCompareController {
    /**
     * Drag payload key for the index of the row being dragged; it is static so it is created once,
     * since constructing a second DataFormat with an identifier already in use throws.
     */
    private static final DataFormat SERIALIZED_MIME_TYPE = new DataFormat("application/x-java-serialized-object");
    /**
     * Rows of the left table; after construction it is as long as selectedFiles, with null entries
     * appended as padding when there are fewer songs than files.
     */
    private final ObservableList<Mp3TagObject> foundedSongs = FXCollections.observableArrayList();
    /**
     * Rows of the center table and the dialog result; reordered in place by the similarity sort
     * and by drag-and-drop, and padded with EmptyMp3TableFile entries when there are more songs
     * than files.
     */
    private final ObservableList<IMp3TableFile> selectedFiles = FXCollections.observableArrayList();
    private final ResourceBundle bundle;
    private final Logger logger = LogManager.getLogger(AlbumCompareController.class);

    public AlbumCompareController(List<Mp3TagObject> foundedSongs, List<Mp3TableFile> selectedFiles) {
        this.foundedSongs.addAll(foundedSongs);
        this.selectedFiles.addAll(selectedFiles);

        // Padding makes row i of both tables pair up and lets the scrollbar and the sort index
        // both lists alike; for example, 5 songs and 3 files append 2 empty files, while 2 songs
        // and 4 files append 2 nulls.
        if (foundedSongs.size() > selectedFiles.size()) {
            for (int i = 0; i < foundedSongs.size() - selectedFiles.size(); i++) {
                this.selectedFiles.add(new EmptyMp3TableFile());
            }
        }
        if (foundedSongs.size() < selectedFiles.size()) {
            for (int i = 0; i < selectedFiles.size() - foundedSongs.size(); i++) {
                this.foundedSongs.add(null);
            }
        }

        // Runs after padding because the sort indexes both lists and its placed array with the
        // same positions.
        sortSelectedFilesBySimilarity();

        bundle = Controller.resourceBundle;
    }

    public Optional<List<IMp3TableFile>> createAlbumCompareWindow() {
        Dialog<List<IMp3TableFile>> myDialog = new Dialog<>();
        myDialog.setTitle(bundle.getString("albumCompareWindow.headline"));

        // add icon
        Stage stage = (Stage) myDialog.getDialogPane().getScene().getWindow();
        stage.getIcons().add(new Image(getClass().getResource("/images/icon_logo.png").toString()));

        BorderPane borderPane = new BorderPane();
        borderPane.getStylesheets().add(String.valueOf(getClass().getClassLoader().getResource("fxml/albumCompare.css")));
        // The theme stylesheet name comes from the Theme property, falling back to theme.css when
        // unset.
        borderPane.getStylesheets().add(String.valueOf(getClass().getClassLoader().getResource("fxml/" + PropertyFileHandler.getInstance().getProperty("Theme", "theme.css"))));

        Label headline = new Label(bundle.getString("albumCompareWindow.headline"));
        headline.setFont(Font.font(20));
        Label hint = new Label(bundle.getString("albumCompareWindow.hint"));

        VBox topBox = new VBox(5, headline, hint);
        topBox.setAlignment(Pos.CENTER);
        borderPane.setTop(topBox);

        TableView<Mp3TagObject> albumSongsTable = new TableView<>();
        albumSongsTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        // With no selection model the album side cannot be selected, so only the file side is
        // interactive.
        albumSongsTable.setSelectionModel(null);

        TableColumn<Mp3TagObject, String> trackNr = new TableColumn<>();
        trackNr.setSortable(false);
        trackNr.setMinWidth(30);
        trackNr.setMaxWidth(30);
        trackNr.setCellValueFactory(new PropertyValueFactory<>("trackNumber"));

        TableColumn<Mp3TagObject, String> artist = new TableColumn<>(bundle.getString("dragnDropTableArtist"));
        artist.setSortable(false);
        artist.setCellValueFactory(new PropertyValueFactory<>("artist"));

        TableColumn<Mp3TagObject, String> song = new TableColumn<>(bundle.getString("dragnDropTableTitle"));
        song.setSortable(false);
        song.setCellValueFactory(new PropertyValueFactory<>("song"));

        albumSongsTable.getColumns().addAll(Arrays.asList(trackNr, artist, song));
        albumSongsTable.setItems(foundedSongs);
        albumSongsTable.getStyleClass().add("albumCompareTableView");

        borderPane.setLeft(albumSongsTable);

        TableView<IMp3TableFile> selectedSongsTable = new TableView<>();
        Tooltip tooltip = new Tooltip("Sort by drag and drop");
        selectedSongsTable.setTooltip(tooltip);
        selectedSongsTable.setCursor(Cursor.HAND);
        selectedSongsTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        selectedSongsTable.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
        selectedSongsTable.getStyleClass().add("albumCompareTableView");

        ScrollBar scrollBar = new ScrollBar();
        scrollBar.setOrientation(Orientation.VERTICAL);
        // One bar serves both tables because padding gave them the same row count; moving it
        // scrolls each table to the same index, so paired rows stay side by side.
        scrollBar.setMax(selectedFiles.size());
        scrollBar.setMin(0);
        scrollBar.valueProperty().addListener(((observable, oldValue, newValue) -> {
            albumSongsTable.scrollTo(newValue.intValue());
            selectedSongsTable.scrollTo(newValue.intValue());
        }));

        selectedSongsTable.setPadding(new Insets(0, 0, 0, 10));

        TableColumn<IMp3TableFile, String> selectedArtist = new TableColumn<>(bundle.getString("dragnDropTableArtist"));
        selectedArtist.setCellValueFactory(new PropertyValueFactory<>("trackArtist"));

        TableColumn<IMp3TableFile, String> selectedSong = new TableColumn<>(bundle.getString("dragnDropTableTitle"));
        selectedSong.setCellValueFactory(new PropertyValueFactory<>("title"));

        TableColumn<IMp3TableFile, String> filename = new TableColumn<>(bundle.getString("dragnDropTableFilename"));
        filename.setCellValueFactory(new PropertyValueFactory<>("filename"));

        TableColumn<IMp3TableFile, String> path = new TableColumn<>(bundle.getString("dragnDropTablePath"));
        path.setCellValueFactory(new PropertyValueFactory<>("path"));

        selectedSongsTable.getColumns().addAll(Arrays.asList(selectedArtist, selectedSong, filename, path));
        selectedSongsTable.setItems(selectedFiles);
        addDragAndDropToTable(selectedSongsTable);

        borderPane.setRight(scrollBar);
        borderPane.setCenter(selectedSongsTable);

        // add a close button and hide it
        myDialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
        Node closeButton = myDialog.getDialogPane().lookupButton(ButtonType.CLOSE);
        // Binding managed to visible keeps the hidden button from taking space, while its presence
        // still gives the dialog a cancel-type button, so closing the window can end it.
        closeButton.managedProperty().bind(closeButton.visibleProperty());
        closeButton.setVisible(false);

        myDialog.getDialogPane().getButtonTypes().add(ButtonType.OK);
        Button acceptButton = (Button) myDialog.getDialogPane().lookupButton(ButtonType.OK);
        acceptButton.setText(bundle.getString("albumCompareWindow.acceptButton"));

        // Adding the OK button to this row moves it out of the dialog pane's button bar, since a
        // node has only one parent, and places it at the bottom right of the custom layout.
        HBox buttonRow = new HBox(20, acceptButton);
        buttonRow.setPadding(new Insets(10, 5, 10, 5));
        buttonRow.setAlignment(Pos.CENTER_RIGHT);

        borderPane.setBottom(buttonRow);

        // The stage gets a new scene rooted at the border pane, so this 800 by 400 layout is what
        // the window shows.
        Scene scene = new Scene(borderPane, 800, 400);
        stage.setScene(scene);
        myDialog.initModality(Modality.APPLICATION_MODAL);
        // OK hands back the live selectedFiles list in its current order; any other button, such
        // as the hidden close, gives null, which showAndWait turns into an empty Optional.
        myDialog.setResultConverter(dialogButton -> {
            if (dialogButton == ButtonType.OK) {
                return selectedFiles;
            }
            return null;
        });
        return myDialog.showAndWait();
    }

    /**
     * Installs a row factory whose rows move one file to another position by drag-and-drop; only
     * selectedFiles changes, so a move changes which album song the file is paired with.
     */
    private void addDragAndDropToTable(TableView<IMp3TableFile> selectedSongsTable) {
        selectedSongsTable.setRowFactory(tableView -> {
            TableRow<IMp3TableFile> row = new TableRow<>();

            row.setOnDragDetected(event -> {
                // Only rows holding an item start a drag; the payload is just the source row's
                // index, and a snapshot of the row serves as the drag image.
                if (!row.isEmpty()) {
                    Integer index = row.getIndex();
                    Dragboard db = row.startDragAndDrop(TransferMode.MOVE);
                    db.setDragView(row.snapshot(null, null));
                    ClipboardContent cc = new ClipboardContent();
                    cc.put(SERIALIZED_MIME_TYPE, index);
                    db.setContent(cc);
                    event.consume();
                }
            });

            row.setOnDragOver(event -> {
                Dragboard db = event.getDragboard();
                if (db.hasContent(SERIALIZED_MIME_TYPE)) {
                    // Drops are accepted only onto a row other than the source, so dropping a row
                    // on itself does nothing.
                    if (row.getIndex() != (Integer) db.getContent(SERIALIZED_MIME_TYPE)) {
                        event.acceptTransferModes(TransferMode.COPY_OR_MOVE);
                        event.consume();
                    }
                }
            });

            row.setOnDragDropped(event -> {
                Dragboard db = event.getDragboard();
                if (db.hasContent(SERIALIZED_MIME_TYPE)) {
                    int draggedIndex = (Integer) db.getContent(SERIALIZED_MIME_TYPE);
                    // The item is removed before the drop index is worked out, so the indexes
                    // below refer to the shortened list.
                    IMp3TableFile draggedMp3File = selectedSongsTable.getItems().remove(draggedIndex);

                    int dropIndex;

                    // A row with no item, below the last file, appends the dragged file at the
                    // end.
                    if (row.isEmpty()) {
                        dropIndex = selectedSongsTable.getItems().size();
                    } else {
                        dropIndex = row.getIndex();
                    }

                    // With A B C D, dragging A (0) onto row 2 gives B C D, then B C A D, so a
                    // downward move lands after the target; dragging D (3) onto row 1 gives A B C,
                    // then A D B C, landing before it.
                    selectedSongsTable.getItems().add(dropIndex, draggedMp3File);

                    event.setDropCompleted(true);
                    selectedSongsTable.getSelectionModel().select(dropIndex);
                    event.consume();
                }
            });

            return row;
        });
    }

    /**
     * Greedily moves each file next to the album song whose name its title resembles, requiring a
     * StringSimilarity score strictly above AbstractTagManager.DEFAULT_SIMILARITY_LEVEL. A swap
     * never touches a placed position and each swap places one more, so there are at most as many
     * swaps as rows.
     */
    private void sortSelectedFilesBySimilarity() {
        // positions whose file already stands beside its song
        boolean[] placed = new boolean[selectedFiles.size()];
        // The placed array is sized from selectedFiles but is also indexed by song position j,
        // which stays in range only because the constructor made both lists the same length.
        for (int i = 0; i < selectedFiles.size(); i++) {
            // The scan for position i stops once i is placed, which happens when the file swapped
            // into i matches song i itself.
            for (int j = 0; j < foundedSongs.size() && !placed[i]; j++) {
                // Null padding songs, already placed positions and placeholder files at i are
                // skipped; a placeholder never moves by its own match, though a swap may bring one
                // into i, after which i stays unplaced.
                if (foundedSongs.get(j) != null && !placed[j] && !(selectedFiles.get(i) instanceof EmptyMp3TableFile)) {
                    if (StringSimilarity.similarity(selectedFiles.get(i).getTitle(), foundedSongs.get(j).getSong()) > AbstractTagManager.DEFAULT_SIMILARITY_LEVEL) {
                        // With songs X Y and files y x, i=0 finds that y matches Y at j=1, swaps
                        // to x y and places 1; on restarting, x matches X at j=0, swap(0,0) leaves
                        // the list as is, places 0 and ends the scan; i=1 is already placed.
                        Collections.swap(selectedFiles, i, j);
                        placed[j] = true;
                        // the file swapped in is compared from the first song on
                        j = -1;
                    }
                }
            }
        }
    }
}

/*
 * Runs a modal album-selection dialog backed by a list of tag managers that are tried in order.
 * createAlbumListObject asks the current manager for results and falls through to later managers
 * while a result is null or empty; addAlbumsToTable then appends the albums as child rows under a
 * hidden root. The dialog returns the last loaded AlbumListObject together with the album id of
 * the selected row. Two buttons start background tasks that switch to the next manager or fetch a
 * further page at a growing offset. These tasks share the index, offset and albumListObject fields
 * with the FX thread and update the table through Platform.runLater.
 */
package mp3tag;

import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.cell.TreeItemPropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import mp3tag.items.Album;
import mp3tag.property.PropertyFileHandler;
import mp3tag.tagManager.AbstractTagManager;
import mp3tag.tagManager.AlbumListObject;
import mp3tag.user.UserController;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AlbumSearchController {

    private final ResourceBundle bundle;
    private final List<AbstractTagManager> tagManagers;
    private final PropertyFileHandler propertyFileHandler = PropertyFileHandler.getInstance();
    /**
     * Invisible root of the table: its blank Album is hidden by setShowRoot(false), so only the
     * children added in addAlbumsToTable appear as rows, and clearing its children empties the
     * table.
     */
    private final TreeItem<Album> albumItems = new TreeItem<>(new Album("", "", 0, "", ""));
    private final TreeTableView<Album> treeTableView = new TreeTableView<>(albumItems);
    private final Button changeTagManagerButton = new Button();
    private final Logger logger = LogManager.getLogger(AlbumSearchController.class);
    private final Button incrementLimitButton = new Button();
    /**
     * One progress bar is shared as the graphic of both action buttons while their tasks run;
     * since a node has only one parent, whichever button set it last shows it.
     */
    private final ProgressBar bar = new ProgressBar();
    /**
     * Position of currentTagManager in tagManagers; it only moves forward, and once it reaches the
     * last entry the change button is hidden.
     */
    private int tagManagerIndex = 0;
    private AbstractTagManager currentTagManager;
    /**
     * Latest result, replaced by every load and handed back as the dialog result; it is written by
     * worker threads and read on the FX thread.
     */
    private AlbumListObject albumListObject;
    /**
     * Number of results skipped so far for paging; it grows by DEFAULT_ALBUM_LOAD_LIMIT per
     * additional load and is compared with the total to decide whether more pages exist.
     */
    private int offset = 0;

    /* Replaced by the dialog's OK button when the window is created */
    private Button chooseBtn = new Button();

    public AlbumSearchController(final List<AbstractTagManager> tagManagers, final LoadingHandler loadingHandler) {
        this.bundle = Controller.resourceBundle;
        this.tagManagers = tagManagers;
        // Starts with the first manager, so an empty list makes get(0) throw
        // IndexOutOfBoundsException; the loadingHandler argument is not stored.
        this.currentTagManager = tagManagers.get(tagManagerIndex);
    }

    public AlbumListObject createAlbumListObject() {
        // Stores the result so the OK converter and later paging use it; the call may move
        // currentTagManager forward when earlier managers find nothing.
        this.albumListObject = createAlbumList(currentTagManager);
        return albumListObject;
    }

    public Optional<Pair<AlbumListObject, String>> createAlbumWindow(String dialogTitle) {
        /* Clear columns before they are added again */
        treeTableView.getColumns().clear();

        // Columns were cleared above because the table is a field reused by every call, so a
        // second dialog would otherwise show each column twice.
        final Dialog<Pair<AlbumListObject, String>> myDialog = new Dialog<>();
        myDialog.setTitle(dialogTitle);
        // The dialog's window is reached through its pane's scene so the icon and, further down, a
        // new scene can be set on it directly.
        final Stage stage = (Stage) myDialog.getDialogPane().getScene().getWindow();
        stage.getIcons().add(new Image(getClass().getResource("/images/icon_logo.png").toString()));

        /* Create columns for number of tracks, artist name, album name and album cover */
        final TreeTableColumn<Album, Integer> columnId = new TreeTableColumn<>(bundle.getString("table.noTracks"));
        final TreeTableColumn<Album, String> columnName = new TreeTableColumn<>(bundle.getString("table.artist"));
        final TreeTableColumn<Album, String> columnAlbumName = new TreeTableColumn<>(bundle.getString("table.album"));
        final TreeTableColumn<Album, ImageView> columnImage = new TreeTableColumn<>(bundle.getString("table.albumCover"));
        /* Assign the corresponding property of Album to the column */
        columnId.setCellValueFactory(new TreeItemPropertyValueFactory<>("id"));
        columnName.setCellValueFactory(new TreeItemPropertyValueFactory<>("name"));
        columnAlbumName.setCellValueFactory(new TreeItemPropertyValueFactory<>("albumName"));
        columnImage.setCellValueFactory(new TreeItemPropertyValueFactory<>("image"));

        // ShowAllAlbumCover is read each time the window opens. The cover column is added first so
        // it sits leftmost, and the property-based factory set above for it is replaced by one
        // that wraps getImage() directly.
        if (getShowAllAlbumCover()) {
            /* Wrap the album image in a property so that the images can be displayed */
            columnImage.setCellValueFactory(cellData -> new SimpleObjectProperty<>((cellData.getValue().getValue()).getImage()));
            treeTableView.getColumns().add(columnImage);
        }
        treeTableView.getColumns().add(columnName);
        treeTableView.getColumns().add(columnAlbumName);
        /* The columnId comes last. It shows how many songs the hit has. */
        treeTableView.getColumns().add(columnId);
        // Hiding the blank root makes the albums look like a flat list.
        treeTableView.setShowRoot(false);
        treeTableView.prefWidthProperty().bind(myDialog.widthProperty());
        treeTableView.setColumnResizePolicy(TreeTableView.CONSTRAINED_RESIZE_POLICY);

        BorderPane layout = new BorderPane();
        final VBox outerContainer = new VBox(20);
        VBox.setVgrow(outerContainer, Priority.ALWAYS);

        final HBox hbButtons = new HBox(130);
        hbButtons.setAlignment(Pos.BOTTOM_RIGHT);
        hbButtons.setPadding(new Insets(0, 10, 10, 20));

        myDialog.getDialogPane().getButtonTypes().add(ButtonType.OK);
        // The OK button is taken from the dialog pane, so pressing it closes the dialog and feeds
        // the result converter; it stays disabled until a row is selected.
        chooseBtn = (Button) myDialog.getDialogPane().lookupButton(ButtonType.OK);
        chooseBtn.setDefaultButton(true);
        chooseBtn.setText(bundle.getString("album.nextStep"));
        chooseBtn.setDisable(true);
        chooseBtn.setAlignment(Pos.BASELINE_CENTER);
        chooseBtn.setId("albumChooseBtn");

        incrementLimitButton.setDefaultButton(false);
        incrementLimitButton.setAlignment(Pos.BASELINE_CENTER);

        changeTagManagerButton.setDefaultButton(false);
        changeTagManagerButton.setText(bundle.getString("album.changeTagManager"));
        changeTagManagerButton.setAlignment(Pos.BASELINE_CENTER);
        changeTagManagerButton.setVisible(true);

        HBox.setHgrow(changeTagManagerButton, Priority.ALWAYS);
        HBox.setHgrow(incrementLimitButton, Priority.ALWAYS);
        HBox.setHgrow(chooseBtn, Priority.ALWAYS);

        incrementLimitButton.setMaxWidth(300);
        chooseBtn.setMaxWidth(300);

        incrementLimitButton.getStyleClass().add("button-limit");
        changeTagManagerButton.getStyleClass().add("button-change-tag-manager");

        hbButtons.getChildren().addAll(changeTagManagerButton, incrementLimitButton, chooseBtn);

        // A single-element array is used because the lambda below cannot assign a local variable.
        // It holds the id of the most recently selected row, and deselection (null) leaves the old
        // id in place.
        final String[] albumId = new String[1];
        treeTableView.getSelectionModel().selectedItemProperty()
                .addListener((observable, oldValue, newValue) -> {
                    if (newValue != null) {
                        albumId[0] = newValue.getValue().getAlbumId();
                        chooseBtn.setDisable(false);
                    }
                });
        // Selecting row 0 after the listener is registered enables OK right away when rows are
        // already present; with an empty table nothing is selected and OK stays disabled.
        treeTableView.getSelectionModel().select(0);

        outerContainer.getChildren().addAll(treeTableView, hbButtons);
        layout.setCenter(outerContainer);

        final Scene scene = new Scene(layout, 800, 400);
        stage.setScene(scene);
        // The stylesheet name comes from the Theme property, falling back to theme.css, and is
        // resolved from the fxml folder on the classpath.
        stage.getScene().getStylesheets()
                .add(getClass().getClassLoader().getResource("fxml/" + PropertyFileHandler.getInstance()
                        .getProperty("Theme", "theme.css")).toString());
        myDialog.initModality(Modality.APPLICATION_MODAL);

        // Deferred to a later FX pulse so focus and the first-row selection are applied once the
        // dialog is on screen.
        Platform.runLater(() -> {
            treeTableView.requestFocus();
            treeTableView.getSelectionModel().select(0);
            treeTableView.getFocusModel().focus(0);
        });

        // Double-clicking a row acts like OK; if no row was ever selected the button is disabled
        // and fire() does nothing.
        treeTableView.setOnMouseClicked(event -> {
            if (event.getButton().equals(MouseButton.PRIMARY) && event.getClickCount() == 2) {
                chooseBtn.fire();
            }
        });

        changeTagManagerButton.setOnAction(event -> changeTagManager());
        // currentTagManager is read when the button is clicked, so additional pages come from
        // whichever manager the last switch selected.
        incrementLimitButton.setOnAction(event -> loadAdditionalAlbums(currentTagManager));

        /* Hide CLOSE-Button and bind the managed property to the visibility.
         * This way the hidden button does not occupy space in the UI.
         */
        myDialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
        // The CLOSE button lets the window be dismissed without choosing; that path produces a
        // null result, and showAndWait then returns an empty Optional.
        final Node closeButton = myDialog.getDialogPane().lookupButton(ButtonType.CLOSE);
        closeButton.managedProperty().bind(closeButton.visibleProperty());
        closeButton.setVisible(false);

        myDialog.setResultConverter(dialogButton -> {
            if (dialogButton == ButtonType.OK) {
                // Pairs whatever albumListObject holds at the moment OK is pressed, including rows
                // appended by paging, with the selected album's id.
                return Pair.of(albumListObject, albumId[0]);
            }
            return null;
        });

        // Blocks until the dialog closes, while nested event handling keeps the buttons and tasks
        // running.
        return myDialog.showAndWait();
    }

    /**
     * Returns the current TagManager.
     *
     * @return returns the current TagManager
     */
    @Deprecated
    public AbstractTagManager getCurrentTagManager() {
        return currentTagManager;
    }

    /**
     * Removes all items from table and load new albumListObject
     */
    protected void removeAllAlbumsFromTable() {
        // Clears every row, then reloads albumListObject synchronously on the calling thread from
        // the current manager, which may advance the manager index when results are empty.
        albumItems.getChildren().clear();
        createAlbumListObject();
    }

    /**
     * Fills the table with the data of the albums. Additionaly creates for each album a new TreeItem.
     *
     * @param albumListObject the album list object
     */
    void addAlbumsToTable(AlbumListObject albumListObject) {
        if (albumListObject != null) {
            // Rows are appended, not replaced, so paging adds to the existing list; the caller
            // clears albumItems when a fresh list is wanted.
            for (Album album : albumListObject.getAlbumList()) {
                TreeItem<Album> albumTreeItem = new TreeItem<>(album);
                albumItems.getChildren().add(albumTreeItem);
            }

            // Restores the label after the button showed only the progress bar during a load.
            incrementLimitButton.setText(bundle.getString("album.loadAdditionalSongs"));

            // Hides the button once the loaded range reaches the total. With a limit of 10, 25
            // total results keep it at offset 0 (25 > 10) and at offset 10 (25 > 20), and hide it
            // at offset 20 (25 <= 30). Nothing here makes it visible again.
            if (albumListObject.getTotalResults() <= AbstractTagManager.DEFAULT_ALBUM_LOAD_LIMIT + offset) {
                incrementLimitButton.setVisible(false);
            }
        }
    }

    private AlbumListObject createAlbumList(AbstractTagManager tagManager) {
        AlbumListObject albumList = null;
        try {
            // An IOException is logged and treated like an empty result, so the search moves on to
            // the next manager.
            albumList = tagManager.createAlbumList();
        } catch (IOException e) {
            logger.error("Exception in search for album in " + tagManager.getClass(), e);
        }
        // Recursion ends either at a manager with at least one album or when
        // incrementTagManagerIndex reports no manager left, in which case the null or empty result
        // is returned.
        if ((albumList == null || albumList.getAlbumList() == null || albumList.getAlbumList().isEmpty())
                && incrementTagManagerIndex()) {
            /* If the list of search results is empty, then continue to search with the next TagManagers */
            albumList = createAlbumList(currentTagManager);
        }
        return albumList;
    }

    /**
     * Increments the TagManagerIndex by one and returns true, if the index are in the range,
     * otherwise false.
     *
     * @return true if there is an other Tagmanager in the List, otherwise false
     */
    private boolean incrementTagManagerIndex() {
        // The index is advanced before the bounds check, so once exhausted, further calls keep
        // returning false and leave currentTagManager at the last manager.
        tagManagerIndex++;
        if (tagManagerIndex < tagManagers.size()) {
            currentTagManager = tagManagers.get(tagManagerIndex);
            logger.info("Change tag manager to " + currentTagManager.toString());

            /* If we are in the last item, then we hide the button */
            if (tagManagerIndex == tagManagers.size() - 1) {
                // On the last manager there is nothing left to switch to. Visibility is routed
                // through LoadingHandler.runOnFxThread because this method is also called from the
                // worker thread in changeTagManager.
                LoadingHandler.runOnFxThread(() -> changeTagManagerButton.setVisible(false));
            }

            return true;
        }
        LoadingHandler.runOnFxThread(() -> changeTagManagerButton.setVisible(false));
        return false;
    }

    /**
     * Change the tagmanager if there is an other tag manager
     */
    private void changeTagManager() {
        /* Check if user is logged in */
        if (UserController.getInstance().isUserLoggedIn(true)) {
            // While the task runs, the button shows only the shared progress bar and is disabled
            // so a second switch cannot start; the empty table shows a spinner placeholder.
            changeTagManagerButton.setGraphic(bar);
            changeTagManagerButton.setText("");
            changeTagManagerButton.setDisable(true);
            final ProgressIndicator progress = new ProgressIndicator();
            progress.setMaxSize(90, 90);
            treeTableView.setPlaceholder(new StackPane(progress));

            // Runs on the FX thread before the worker starts: the table is emptied and
            // albumListObject is reloaded from the still-current manager, which the task then
            // replaces.
            removeAllAlbumsFromTable();

            final Task<Void> changeTagManagerTask = new Task<Void>() {
                @Override
                protected Void call() {
                    // Moves to the next manager, then fetches from it, falling through later
                    // managers if it also finds nothing; when none is left, the last manager is
                    // asked again.
                    incrementTagManagerIndex();
                    albumListObject = createAlbumList(currentTagManager);
                    // Rows are added on the FX thread; this runLater is queued before the task's
                    // success event, so the table is filled before the handler below selects the
                    // first row.
                    Platform.runLater(() -> addAlbumsToTable(albumListObject));
                    return null;
                }
            };

            bar.progressProperty().bind(changeTagManagerTask.progressProperty());
            new Thread(changeTagManagerTask).start();

            // Registering handlers after start() still works because the task's completion events
            // are delivered on the FX thread, which is busy in this method until it returns. A
            // null or zero-total result leaves a no-results placeholder and hides the OK and
            // paging buttons.
            changeTagManagerTask.setOnSucceeded(event -> {
                if (albumListObject == null || albumListObject.getTotalResults() == 0) {
                    treeTableView.setPlaceholder(new Label("Keine weiteren Lieder gefunden."));
                    chooseBtn.setVisible(false);
                    incrementLimitButton.setVisible(false);
                }
                changeTagManagerButton.setGraphic(null);
                changeTagManagerButton.setDisable(false);
                changeTagManagerButton.setText(bundle.getString("album.changeTagManager"));
                treeTableView.getSelectionModel().selectFirst();
            });

            // On failure the table stays empty and only the button is restored; the exception goes
            // to the log.
            changeTagManagerTask.setOnFailed(event -> {
                logger.error("Error in Change Tag Manager", changeTagManagerTask.getException());
                changeTagManagerButton.setGraphic(null);
                changeTagManagerButton.setDisable(false);
                changeTagManagerButton.setText(bundle.getString("album.changeTagManager"));
            });
        }
    }

    /**
     * Loads additional albums, moving the offset forward by three.
     *
     * @param songTagManager current model of the album window
     */
    private void loadAdditionalAlbums(AbstractTagManager songTagManager) {
        /* Check if user is logged in */
        if (UserController.getInstance().isUserLoggedIn(true)) {
            // Same busy state as the change button: progress bar graphic, empty text and disabled.
            incrementLimitButton.setGraphic(bar);
            incrementLimitButton.setText("");
            incrementLimitButton.setDisable(true);

            Task<AlbumListObject> loadNewAlbs = new Task<AlbumListObject>() {
                @Override
                protected AlbumListObject call() throws Exception {
                    // The offset is advanced before the request, so a failed load still leaves it
                    // moved forward. The next page is requested from the previous result's next
                    // URL, and a null albumListObject makes the task fail.
                    offset += AbstractTagManager.DEFAULT_ALBUM_LOAD_LIMIT;
                    albumListObject = songTagManager.createAlbumList(albumListObject.getNextUrl(),
                            offset);
                    Platform.runLater(() -> addAlbumsToTable(albumListObject));
                    return albumListObject;
                }
            };

            bar.progressProperty().bind(loadNewAlbs.progressProperty());
            new Thread(loadNewAlbs).start();

            // The text is not restored here because addAlbumsToTable, queued earlier from call(),
            // has already set it.
            loadNewAlbs.setOnSucceeded(event -> {
                incrementLimitButton.setGraphic(null);
                incrementLimitButton.setDisable(false);
            });

            // After a failure addAlbumsToTable never ran, so the label is restored here.
            loadNewAlbs.setOnFailed(event -> {
                logger.error("Error in Album Search Controller", loadNewAlbs.getException());
                incrementLimitButton.setGraphic(null);
                incrementLimitButton.setDisable(false);
                incrementLimitButton.setText(bundle.getString("album.loadAdditionalSongs"));
            });
        }
    }

    /**
     * Reads the properties value {@code ShowAllAlbumCover}. If it is false, the album cover column
     * is not shown.
     *
     * @return whether the album cover column will be displayed
     */
    private boolean getShowAllAlbumCover() {
        // Any value other than true, ignoring case, hides the cover column; a missing key counts
        // as true.
        return Boolean.parseBoolean(propertyFileHandler.getProperty("ShowAllAlbumCover", "true"));
    }
}

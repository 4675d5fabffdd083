/*
 * Manages the album cover ImageView and its surrounding GridPane through one shared instance. init
 * wires drag-and-drop and a right-click menu onto the pane. Images can then come from
 * setCoverImage, a dropped file or the system clipboard, and they can also be removed. Drops,
 * pastes and removals set both albumCoverChanged and isImagePastedOrDeleted, which callers read
 * and reset through the accessors; setCoverImage sets neither.
 */
package mp3tag;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ResourceBundle;

import javafx.animation.ScaleTransition;
import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.GridPane;
import javafx.util.Duration;

import mp3tag.dialogHandler.StaticAlertHandler;

public class CoverImageHandler {
    private static CoverImageHandler instance = null;
    private boolean albumCoverChanged;
    private ImageView albumCoverImage;
    private GridPane imageGridPane;
    private ResourceBundle bundle;
    private boolean isImagePastedOrDeleted;

    private CoverImageHandler() {
    }

    /**
     * The instance is created lazily on the first call; init must run before any method that
     * touches the view or the pane.
     */
    public static CoverImageHandler getInstance() {
        if (instance == null) {
            instance = new CoverImageHandler();
        }

        return instance;
    }

    public boolean setCoverImage(Image coverImage) {
        if (coverImage == null) {
            // A null cover shows the bundled placeholder and returns true, while a real image
            // returns false, so the result tells the caller whether a placeholder is displayed.
            return setCoverImage(new Image(Thread.currentThread().getContextClassLoader()
                    .getResource("images/mp3tagsfortracks_small_mosaik.png").toExternalForm()), true);
        } else {
            return setCoverImage(coverImage, false);
        }
    }

    public boolean isAlbumCoverChanged() {
        return albumCoverChanged;
    }

    public void setAlbumCoverChanged(boolean albumCoverChanged) {
        this.albumCoverChanged = albumCoverChanged;
    }

    public boolean isImagePastedOrDeleted() {
        return isImagePastedOrDeleted;
    }

    public void setImagePastedOrDeleted(boolean imagePastedOrDeleted) {
        isImagePastedOrDeleted = imagePastedOrDeleted;
    }

    public ImageView getAlbumCoverImage() {
        return albumCoverImage;
    }

    public void init(GridPane imageGridPane, ImageView albumCoverImage) {
        // The bundle is set first because setImageGridPane builds the context menu, whose item
        // labels are read from it.
        this.bundle = Controller.resourceBundle;
        setImageGridPane(imageGridPane);
        this.albumCoverImage = albumCoverImage;
    }

    private boolean setCoverImage(Image coverImage, boolean isPlaceholderImage) {
        addImageToView(coverImage);
        // Each new image grows from a tenth of its size to full size over 0.3 seconds.
        final ScaleTransition st = new ScaleTransition(Duration.seconds(0.3), albumCoverImage);
        st.setToX(1);
        st.setToY(1);
        st.setFromX(0.1);
        st.setFromY(0.1);
        st.setAutoReverse(true);
        st.play();
        return isPlaceholderImage;
    }

    private void addImageToView(Image image) {
        albumCoverImage.setImage(image);
    }

    /**
     * Clears the view and marks the cover as changed, so a removal counts as an edit just like a
     * paste or drop.
     */
    private void removeImageFromView() {
        albumCoverImage.setImage(null);
        isImagePastedOrDeleted = true;
        albumCoverChanged = true;
    }

    private void handleAlbumImageFileDropped(DragEvent e) throws IOException {
        Dragboard db = e.getDragboard();
        boolean success = false;
        if (db.hasFiles()) {
            success = true;
            // Only the first dropped file is used; its extension is checked only in the drag-over
            // handler.
            File file = db.getFiles().get(0);
            final Image img;
            // The image is read from the stream inside try-with-resources so the file is closed.
            // An IOException from opening or closing it escapes to the pane's drop handler, which
            // shows a warning, and the drop is then left uncompleted.
            try (FileInputStream imageStream = new FileInputStream(file.getAbsolutePath())) {
                img = new Image(imageStream);
            }
            Platform.runLater(() -> {
                // Before the image is shown, the first child of the grid pane is removed if the
                // pane has any.
                if (!imageGridPane.getChildren().isEmpty()) {
                    imageGridPane.getChildren().remove(0);
                }
                addImageToView(img);
                isImagePastedOrDeleted = true;
                albumCoverChanged = true;
            });
        }
        // Reports success whenever the dragboard held files, even before the queued view update
        // runs.
        e.setDropCompleted(success);
        e.consume();
    }

    private void addAlbumImageFromClipboard() {
        final Clipboard clipboard = Clipboard.getSystemClipboard();
        // When the clipboard holds no image, an error alert lists the content types it does hold.
        if (clipboard.getImage() != null) {
            addImageToView(clipboard.getImage());
            isImagePastedOrDeleted = true;
            albumCoverChanged = true;
        } else {
            StaticAlertHandler.createAlert(Alert.AlertType.ERROR, bundle.getString("error.noImage.title"),
                    bundle.getString("error.noImage.text")
                            + " "
                            + clipboard.getContentTypes());
        }
    }

    private void handleAlbumImageDragOver(DragEvent e) {
        Dragboard db = e.getDragboard();

        // Accepts only when the first file's name ends in .png, .jpeg or .jpg, in any letter case;
        // other drags are not offered a copy.
        boolean isAccepted = db.hasFiles()
                && (db.getFiles().get(0).getName().toLowerCase().endsWith(".png")
                || db.getFiles().get(0).getName().toLowerCase().endsWith(".jpeg")
                || db.getFiles().get(0).getName().toLowerCase().endsWith(".jpg"));

        // An accepted drag highlights the pane with a red border until the drag leaves it.
        if (db.hasFiles() && isAccepted) {
            imageGridPane.setStyle("-fx-border-color: red;"
                    + "-fx-border-width: 5;"
                    + "-fx-background-color: #C6C6C6;"
                    + "-fx-border-style: solid;");
            e.acceptTransferModes(TransferMode.COPY);
        } else {
            e.consume();
        }
    }

    /**
     * Adds the drag listeners and the context menu to gridPane
     */
    private void setImageGridPane(GridPane imageGridPane) {
        this.imageGridPane = imageGridPane;

        imageGridPane.setOnDragOver(this::handleAlbumImageDragOver);
        imageGridPane.setOnDragDropped(event -> {
            try {
                handleAlbumImageFileDropped(event);
            } catch (IOException e) {
                StaticAlertHandler.createAlert(Alert.AlertType.WARNING,
                        bundle.getString("error.dropAlbumImage.title"),
                        bundle.getString("error.dropAlbumImage.content"));
            }
        });

        // Resets the border when the drag leaves, whether or not anything was dropped.
        imageGridPane.setOnDragExited(event -> imageGridPane.setStyle("-fx-border-color: #C6C6C6;"));
        addContextMenuToGridPane();
    }

    /**
     * Adds the ContextMenu to the gridPane
     */
    private void addContextMenuToGridPane() {
        ContextMenu contextMenu = new ContextMenu();
        MenuItem removeImage = new MenuItem(bundle.getString("albumImage.contextMenu.deleteImage"));
        removeImage.setOnAction(event -> removeImageFromView());
        MenuItem pasteImage = new MenuItem(bundle.getString("albumImage.contextMenu.addImageFromClipboard"));
        pasteImage.setOnAction(event -> addAlbumImageFromClipboard());
        contextMenu.getItems().add(removeImage);
        contextMenu.getItems().add(pasteImage);
        // The menu opens at the pointer's screen position, and any mouse click on the pane hides
        // it.
        imageGridPane.setOnContextMenuRequested(event ->
                contextMenu.show(imageGridPane, event.getScreenX(), event.getScreenY()));
        imageGridPane.setOnMouseClicked(event -> contextMenu.hide());
    }

}

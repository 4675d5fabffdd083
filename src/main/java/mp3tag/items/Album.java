/*
 * Model of one track within an album, with JavaFX properties for track number, track name and
 * album name, and an image location and album id fixed at construction. Cover images are loaded at
 * most once per location into a map shared by every instance, and each image request wraps the
 * shared image in a new view.
 */
package mp3tag.items;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

/**
 * The album model
 */
public class Album {
    /**
     * Keyed by the image location string and shared across all albums and threads.
     */
    private static final ConcurrentMap<String, Image> map = new ConcurrentHashMap<>();
    /**
     * Holds the track number; getTrackNr and setId both use it.
     */
    private final IntegerProperty id = new SimpleIntegerProperty();
    private final StringProperty name = new SimpleStringProperty();
    private final StringProperty albumName = new SimpleStringProperty();
    private final String image;
    private final String albumId;

    public Album(String name, String albumName, int trackNr, String image, String albumId) {
        this.image = image;
        this.id.set(trackNr);
        this.name.set(name);
        this.albumName.set(albumName);
        this.albumId = albumId;
    }

    @Override
    public String toString() {
        return "Album{" +
                "id=" + id +
                ", name=" + name +
                ", albumName=" + albumName +
                ", image='" + image + '\'' +
                ", albumId='" + albumId + '\'' +
                '}';
    }

    public int getTrackNr() {
        return id.get();
    }

    public String getName() {
        return name.get();
    }

    public void setName(String name) {
        this.name.set(name);
    }

    public void setId(int id) {
        this.id.set(id);
    }

    public IntegerProperty idProperty() {
        return id;
    }

    public StringProperty nameProperty() {
        return name;
    }

    public String getAlbumName() {
        return albumName.get();
    }

    public void setAlbumName(String albumName) {
        this.albumName.set(albumName);
    }

    public StringProperty albumNameProperty() {
        return albumName;
    }

    public String getAlbumId() {
        return albumId;
    }

    public ImageView getImage() {
        // When getImageObject returns null nothing is cached, so a "null" or empty location is
        // checked again on every call and yields a view without an image.
        Image imageTemp = map.computeIfAbsent(image, image ->  getImageObject());

        return new ImageView(imageTemp);
    }

    private Image getImageObject() {
        if (image.equals("null") || image.isEmpty()) {
            return null;
        } else {
            // Requests 100 by 100 pixels without keeping the aspect ratio, without smoothing, and
            // with background loading, so the view can appear before the image has finished
            // loading.
            return new Image(image,100.0,100.0,false,false,true);
        }
    }

}

/*
 * Gathers the main tag editor's text fields and genre box, and copies their contents into an
 * ID3Wrapper. Each text value is set by property name through BeanUtils, skipping null and the
 * controller's placeholder for differing tags. Missing v1 or v2 tags are created when the first
 * non-empty value arrives. The genre is then set if one is chosen, and the cover from the shared
 * cover handler is re-encoded as JPEG on a white background before being stored.
 */
package mp3tag.items;

import com.mpatric.mp3agic.ID3Wrapper;
import com.mpatric.mp3agic.ID3v1Tag;
import com.mpatric.mp3agic.ID3v23Tag;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;

import javax.imageio.ImageIO;

import mp3tag.Controller;
import mp3tag.CoverImageHandler;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Data holder class for the main ID3 tag fxml fields
 */
public class FXID3TagMainFields {

    /**
     * MIME type stored with the cover bytes, matching the JPEG encoding done in
     * getByteArrayFromImage.
     */
    public static final String JPEG_MIME_TYPE = "image/jpeg";
    private final Logger logger = LogManager.getLogger(FXID3TagMainFields.class);

    private final TextField artistFin;
    private final TextField songFin;
    private final TextField trackFin;
    private final TextField albumFin;
    private final TextField yearFin;
    private final TextField albumArtistFin;
    private final ComboBox<Genre> genre;

    public FXID3TagMainFields(TextField artistFin, TextField songFin, TextField trackFin,
                           TextField albumFin, TextField yearFin, TextField albumArtistFin, ComboBox<Genre> genre) {
        this.artistFin = artistFin;
        this.songFin = songFin;
        this.trackFin = trackFin;
        this.albumFin = albumFin;
        this.yearFin = yearFin;
        this.albumArtistFin = albumArtistFin;
        this.genre = genre;
    }

    public TextField getArtistFin() {
        return artistFin;
    }

    public TextField getSongFin() {
        return songFin;
    }

    public TextField getTrackFin() {
        return trackFin;
    }

    public TextField getAlbumFin() {
        return albumFin;
    }

    public TextField getYearFin() {
        return yearFin;
    }

    public TextField getAlbumArtistFin() {
        return albumArtistFin;
    }

    public ComboBox<Genre> getGenre() {
        return genre;
    }

    /**
     * Convert the Fin-Fields in the ID3Wrapper
     * @param id3Wrapper ID3Wrapper to convert
     * @param isPlaceholderImage  is it a Placeholder image?
     * @return converted ID3Wrapper
     */
    public ID3Wrapper convertFinFieldsToWrapper(ID3Wrapper id3Wrapper, boolean isPlaceholderImage){

        // Keys are ID3Wrapper property names resolved by BeanUtils, so "title" reaches setTitle; a
        // HashMap gives no fixed order, and each entry is handled on its own.
        HashMap<String, String> properties = new HashMap<>() {{
            put("title", getSongFin().getText());
            put("artist", getArtistFin().getText());
            put("album", getAlbumFin().getText());
            put("year", getYearFin().getText());
            put("track", getTrackFin().getText());
            put("albumArtist", getAlbumArtistFin().getText());
        }};

        for (var entry : properties.entrySet()) {
            try {
                // Leaving a field null or at the placeholder keeps that tag value unchanged, so
                // differing values across several files survive an edit.
                if (entry.getValue() != null && !entry.getValue().equals(Controller.PLACEHOLDER_FOR_DIFFERENT_TAGS)) {

                    // New tags are created only for a non-empty value, and any tag that already
                    // exists is reused.
                    if ((id3Wrapper.getId3v1Tag() == null || id3Wrapper.getId3v2Tag() == null)
                            && StringUtils.isNotEmpty(entry.getValue())) {
                        // The parameter is reassigned here, so callers must use the returned
                        // wrapper to get the new tags.
                        id3Wrapper = new ID3Wrapper(id3Wrapper.getId3v1Tag() == null ? new ID3v1Tag() : id3Wrapper.getId3v1Tag(),
                                id3Wrapper.getId3v2Tag() == null ? new ID3v23Tag() : id3Wrapper.getId3v2Tag());
                    }
                    // an empty field is written as "\0"
                    BeanUtils.setProperty(id3Wrapper, entry.getKey(),
                            entry.getValue().isEmpty() ? "\0" : entry.getValue());
                }
            } catch (IllegalAccessException | InvocationTargetException e) {
                // A failed field is logged and the loop carries on with the remaining fields.
                logger.error("Cannot set Fin-Field to ID3Wrapper", e);
            }
        }

        // set genre if genre has a value
        if (isGenreSet()) {
            // The tag stores the numeric id of the chosen genre.
            id3Wrapper.setGenre(getGenre().getValue().getId());
        }

        // add the cover image
        if (!isPlaceholderImage) {
            // When the placeholder flag is set the existing image is left as is; otherwise the
            // current cover is written, and a missing cover clears the v2 image.
            addImageToWrapper(id3Wrapper, CoverImageHandler.getInstance().getAlbumCoverImage().getImage());
        }

        return id3Wrapper;
    }

    /**
     * Get the Byte representation from the image to set in the ID3-tag
     * @param coverImage the cover image
     * @return the bytearray image or null if Image is null
     */
    public byte[] getByteArrayFromImage(Image coverImage) {
        byte[] result = null;
        // A null conversion result skips encoding, and the method returns null.
        BufferedImage bImage = SwingFXUtils.fromFXImage(coverImage, null);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        if (bImage != null) {
            // flatten the image with white background
            BufferedImage convertedBufferedImage = new BufferedImage(bImage.getWidth(), bImage.getHeight(),
                    BufferedImage.TYPE_INT_RGB);
            // JPEG has no alpha channel, so drawing onto opaque RGB with a white background turns
            // transparent areas white.
            convertedBufferedImage.createGraphics().drawImage(bImage, 0, 0, Color.WHITE, null);

            try {
                // If writing fails, the error is logged and the result stays null.
                ImageIO.write(convertedBufferedImage, "jpeg", outputStream);
                outputStream.flush();
                result = outputStream.toByteArray();
                outputStream.close();

            } catch (IOException e) {
                logger.error("Cannot add the album image to ID3-Tag", e);
            }
        }

        return result;
    }

    /**
     * Clears all seven controls, including the genre selection.
     */
    public void setAllFieldsToNull(){
        getArtistFin().setText(null);
        getSongFin().setText(null);
        getAlbumFin().setText(null);
        getTrackFin().setText(null);
        getYearFin().setText(null);
        getGenre().setValue(null);
        getAlbumArtistFin().setText(null);
    }

    private boolean isGenreSet() {
        // Genre.Placeholder counts as unset, so picking it leaves the tag's genre unchanged.
        return getGenre().getValue() != null && getGenre().getValue() != Genre.Placeholder;
    }

    private void addImageToWrapper(ID3Wrapper id3Wrapper, Image coverImage) {

        if (coverImage != null) {

            id3Wrapper.setAlbumImage(getByteArrayFromImage(coverImage), JPEG_MIME_TYPE);

        } else if (id3Wrapper.getId3v2Tag() != null) {
            //only a v2 tag can hold an album image, so clear it only if there is one
            id3Wrapper.getId3v2Tag().clearAlbumImage();
        }
    }

}

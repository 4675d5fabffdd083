/*
 * Holds the artist and song search fields, exposing both the controls and their current text, and
 * clears both fields together.
 */
package mp3tag.items;

import javafx.scene.control.TextField;

/**
 * Data holder class for the search fields
 */
public class FXSearchFields {

    private final TextField artist;
    private final TextField song;

    public FXSearchFields(TextField artist, TextField song) {
        this.artist = artist;
        this.song = song;
    }

    public TextField getArtist() {
        return artist;
    }

    public TextField getSong() {
        return song;
    }

    public String getArtistText() {
        // May return null, for example after setAllFieldsToNull.
        return this.artist.getText();
    }

    public String getSongText() {
        return this.song.getText();
    }

    public void setAllFieldsToNull(){
        getArtist().setText(null);
        getSong().setText(null);
    }
}

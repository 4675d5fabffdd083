package mp3tag;

import javafx.fxml.Initializable;
import javafx.scene.control.Hyperlink;

/**
 * IController interface
 * <p>
 * Constants and helpers of the main view controller.
 */
public interface IController extends Initializable {

    /** Velocity templates for the file name; index 2 is the default format. */
    String[] SAVE_FORMATES = {
            "$song",
            "$trackNr   $artist - $song",
            "$artist - $song",
            "$song - $artist",
            "$trackNr - $song",
            "$album - $trackNr - $song"
    };

    /** Ids of every column of the main table (each an {@code Mp3TableFile} getter name without "get"). */
    String[] TABLE_COLUMNS_ALL = {
            "changed",
            "hasLyric",
            "filename",
            "trackArtist",
            "title",
            "album",
            "lengthInMinutes",
            "bitrateString",
            "tag",
            "path",
            "creationDate",
            "modifiedDate"
    };

    /**
     * Creates a link to a page of the program's website, showing its address as text.
     *
     * @param page     page of the website (e.g. terms, privacy-policy, video, support, donate).
     * @param language language code of the page (de or en).
     * @return {@link Hyperlink} which opens the page in the default browser.
     */
    static Hyperlink createHyperlink(String page, String language) {
        final String link = "https://tagapp.example/" + language + "/" + page;
        final Hyperlink hyperlink = new Hyperlink(link);
        hyperlink.setOnAction(event -> Controller.openExternalWebsite(link));
        return hyperlink;
    }
}

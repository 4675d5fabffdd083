package mp3tag.items;

import com.mpatric.mp3agic.ID3v1Genres;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import mp3tag.Controller;

/**
 * An ID3v1 genre; the id is the index in the ID3v1 genre list
 */
public class Genre {

    /**
     * Shown when the selected files have different genres, never written to a file
     */
    public static final Genre Placeholder = new Genre(-1, null);

    private static final List<Genre> GENRES = new ArrayList<>();

    static {
        for (int i = 0; i < ID3v1Genres.GENRES.length; i++) {
            GENRES.add(new Genre(i, ID3v1Genres.GENRES[i]));
        }
    }

    private final int id;
    private final String name;

    private Genre(int id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Find a genre by its name, ignoring the case
     *
     * @param name the genre name
     * @return the genre, or null if the name is empty or unknown
     */
    public static Genre getGenreByName(String name) {
        if (name == null) {
            return null;
        }
        return getGenreByIntId(ID3v1Genres.matchGenreDescription(name.trim()));
    }

    /**
     * Find a genre by its ID3v1 id
     *
     * @param id the genre id
     * @return the genre, or null if there is none with this id
     */
    public static Genre getGenreByIntId(int id) {
        if (id < 0 || id >= GENRES.size()) {
            return null;
        }
        return GENRES.get(id);
    }

    /**
     * @return all genres sorted by name, without the placeholder
     */
    public static List<Genre> getSortedGenres() {
        List<Genre> sortedGenres = new ArrayList<>(GENRES);
        sortedGenres.sort(Comparator.comparing(Genre::getName, String.CASE_INSENSITIVE_ORDER));
        return sortedGenres;
    }

    /**
     * @return the ID3v1 id, -1 for the placeholder
     */
    public int getId() {
        return id;
    }

    /**
     * @return the genre name; for the placeholder the text for different tags
     */
    public String getName() {
        return this == Placeholder ? Controller.PLACEHOLDER_FOR_DIFFERENT_TAGS : name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return id == ((Genre) o).id;
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(id);
    }

    @Override
    public String toString() {
        return getName();
    }
}

/*
 * Holds a validation pattern and a flag; when the flag is set, the editor appends * so the pattern
 * may repeat, as \d becomes \d*.
 */
package mp3tag.extendedTagEditor;

public class ExtendedTagEditorRegex {
    private final String regex;
    private final boolean isMultiple;

    public ExtendedTagEditorRegex(String regex, boolean isMultiple) {
        this.regex = regex;
        this.isMultiple = isMultiple;
    }

    public String getRegex() {
        return regex;
    }

    public boolean isMultiple() {
        return isMultiple;
    }
}

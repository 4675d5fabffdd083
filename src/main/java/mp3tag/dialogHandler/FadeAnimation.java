/*
 * Declares an empty class in the dialog handler package, without members.
 */
package mp3tag.dialogHandler;

public class FadeAnimation {
}

/*
 * Label that shows a glyph icon through GlyphsDude. The String constructors can be used from FXML
 * through their named arguments and look the name up among the FontAwesomeIcon constants.
 */
package mp3tag.customElements.controlsfx;

import de.jensd.fx.glyphs.GlyphIcons;
import de.jensd.fx.glyphs.GlyphsDude;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;

import javafx.beans.NamedArg;
import javafx.scene.control.Label;

public class Icon extends Label {

	public Icon(GlyphIcons icon) {
		GlyphsDude.setIcon(this, icon);
	}

	public Icon(GlyphIcons icon, String size) {
		GlyphsDude.setIcon(this, icon, size);
	}

	public Icon(@NamedArg("awesomeIcon") String awesomeIcon) {
		// valueOf throws IllegalArgumentException when the name is not a FontAwesomeIcon constant.
		this(FontAwesomeIcon.valueOf(awesomeIcon));
	}

	public Icon(@NamedArg("awesomeIcon") String awesomeIcon, @NamedArg("size") String size) {
		this(FontAwesomeIcon.valueOf(awesomeIcon), size);
	}

}

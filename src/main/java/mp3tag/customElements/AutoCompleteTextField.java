/*
 * Text field that shows a popup of suggestions below itself while it holds text. On each text
 * change the popup is rebuilt from the first ten entries of the caller-filled list, in list order,
 * and shown if hidden. It is hidden when the text or list is empty, on any focus change, or when
 * Enter is pressed. Choosing an item writes it into the field, moves the caret to its end and runs
 * the optional callback.
 */
package mp3tag.customElements;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Function;

import javafx.geometry.Side;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;

public class AutoCompleteTextField extends TextField {

	/**
	 * Exposed through getEntries for callers to fill; it is read again on every text change.
	 */
	private final List<String> entries = new ArrayList<>();
	private final ContextMenu entriesPopup = new ContextMenu();
	private Function<Void, Void> optionChoosenFunction;

	public AutoCompleteTextField() {
		super();
		textProperty()
				.addListener((observable, oldValue, newValue) -> {

					if (getText().length() == 0) {
						entriesPopup.hide();
					} else {
						if (entries.size() > 0) {
							populatePopup(entries);
							if (!entriesPopup.isShowing()) {
								entriesPopup.show(this, Side.BOTTOM, 0, 0);
							}
						} else {
							entriesPopup.hide();
						}
					}
				});

		// Fires on both gaining and losing focus, so either one hides the popup.
		focusedProperty().addListener((observable, oldValue, newValue) -> entriesPopup.hide());

		setOnKeyPressed(e -> {
			if (e.getCode() == KeyCode.ENTER) {
				entriesPopup.hide();
			} else {
				if (entriesPopup.isShowing()) {
					// Any key other than Enter hands focus to the popup while it is showing.
					entriesPopup.requestFocus();
				}
			}
		});
	}

	public void setOptionChoosenFunction(Function<Void, Void> optionChoosenFunction) {
		this.optionChoosenFunction = optionChoosenFunction;
	}

	public List<String> getEntries() {
		return entries;
	}

	private void populatePopup(List<String> searchResult) {
		List<CustomMenuItem> menuItems = new LinkedList<>();
		int maxEntries = 10;
		// Caps the popup at ten items: 25 entries give 10 items, and 3 entries give 3.
		int count = Math.min(searchResult.size(), maxEntries);
		for (int i = 0; i < count; i++) {
			final String result = searchResult.get(i);
			Label entryLabel = new Label(result);
			// The true argument makes the popup hide when this item is clicked.
			CustomMenuItem item = new CustomMenuItem(entryLabel, true);
			item.setOnAction(event -> {
				// setText triggers the text listener, which can show the popup again, so it is
				// hidden explicitly afterwards.
				setText(result);
				positionCaret(result.length());
				entriesPopup.hide();
				if (optionChoosenFunction != null)
					optionChoosenFunction.apply(null);
			});
			menuItems.add(item);
		}
		// Items are rebuilt on every call and replace the previous ones.
		entriesPopup.getItems().clear();
		entriesPopup.getItems().addAll(menuItems);

	}
}

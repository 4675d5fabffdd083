/*
 * Bundles the eight main window buttons handed over by the view so other code can reach them
 * through one object. Only the search button's label can be changed through it, and only to a
 * non-empty text.
 */
package mp3tag.items;

import javafx.scene.control.Button;

import org.apache.commons.lang3.StringUtils;

/**
 * Data holder class for the main button fields
 */
public class FXButtonHandler {

    private final Button saveMp3TagsBtn;
    private final Button customizeButton;
    private final Button searchBtn;
    private final Button searchLyricBtn;
    private final Button saveAllBtn;
    private final Button extendedTagEditorBtn;
    private final Button addLyricBtn;
    private final Button batchMp3Search;

    /**
     * Note the parameter order: batchMp3Search is seventh and addLyricBtn eighth, unlike the field
     * order above, and callers must pass them in this order.
     */
    public FXButtonHandler(Button saveMp3TagsBtn, Button customizeButton, Button searchBtn,
                                  Button searchLyricBtn, Button saveAllBtn, Button extendedTagEditor,
                                  Button batchMp3Search, Button addLyricBtn) {
        this.saveMp3TagsBtn = saveMp3TagsBtn;
        this.customizeButton = customizeButton;
        this.searchBtn = searchBtn;
        this.searchLyricBtn = searchLyricBtn;
        this.saveAllBtn = saveAllBtn;
        this.extendedTagEditorBtn = extendedTagEditor;
        this.batchMp3Search = batchMp3Search;
        this.addLyricBtn = addLyricBtn;
    }

    public Button getSaveMp3TagsBtn() {
        return saveMp3TagsBtn;
    }

    public Button getCustomizeButton() {
        return customizeButton;
    }

    public Button getSearchBtn() {
        return searchBtn;
    }

    public Button getSearchLyricBtn() {
        return searchLyricBtn;
    }

    public Button getSaveAllBtn() {
        return saveAllBtn;
    }

    public Button getExtendedTagEditorBtn() {
        return extendedTagEditorBtn;
    }

    public Button getBatchMp3Search() {
        return batchMp3Search;
    }

    public Button getAddLyricBtn() {
        return addLyricBtn;
    }

    /**
     * Set the text of the search button. If the text is empty or null the old text is stay
     * @param text text of the search button
     */
    public void setSearchBtnText(String text){
        // isNotEmpty is false for null and "", so both keep the current label, while a text of
        // only spaces such as " " is still set.
        if (StringUtils.isNotEmpty(text)) {
            this.searchBtn.setText(text);
        }
    }
}

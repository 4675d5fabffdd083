/*
 * Stands for the state where no file is selected. The constructor disables and hides the action
 * buttons and the batch search button. fillMP3FileToForm clears the tag fields, search fields and
 * cover and disables media playback. The other operations do nothing or return null or an empty
 * list.
 */
package mp3tag.selectionHandler;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.TableView;

import mp3tag.LoadingHandler;
import mp3tag.MediaController;
import mp3tag.items.FXButtonHandler;
import mp3tag.items.FXID3TagMainFields;
import mp3tag.items.FXSearchFields;
import mp3tag.items.Mp3TableFile.Mp3TableFile;
import mp3tag.items.Mp3TagObject;

public class EmtpySelectionHandler extends AbstractSelectionHandler {

    public EmtpySelectionHandler(final Mp3TableFile selectedFile,
                                 final FXSearchFields searchFields,
                                 final FXID3TagMainFields fxid3TagMainFields,
                                 final FXButtonHandler buttonHandler,
                                 final TableView<Mp3TableFile> dragAndDropArea,
                                 final LoadingHandler loadingHandler,
                                 final MediaController mediaController) {

        // The selectedFile argument is not passed on or stored, so this handler keeps no file at
        // all.
        super(searchFields, fxid3TagMainFields, buttonHandler, dragAndDropArea, loadingHandler, mediaController);
        setButtonsDisableStatus(true);
        setButtonsVisibleStatus(false);
        getButtonHandler().getBatchMp3Search().setVisible(false);
    }

    @Override
    public void fillMP3FileToForm() {
        // The fields, cover and media controls are all cleared, so nothing from a previous
        // selection stays visible.
        getId3TagMainFields().setAllFieldsToNull();
        getSearchFields().setAllFieldsToNull();
        getCoverImageHandler().setCoverImage(null);
        getMediaController().setDisable();
    }

    @Override
    public void checkFinFieldsAndID3Wrapper(final boolean runInThread) {
    }

    @Override
    public Mp3TableFile getSingleSelectedFile() {
        // Callers get null here rather than an exception, because there is no file to return.
        return null;
    }

    @Override
    public void addMp3TagObjectsToSong(final List<Mp3TagObject> mp3TagObjects) {
    }

    @Override
    public void openExtendedTagEditor() {
    }

    @Override
    public List<Mp3TableFile> getSelectedMp3Files() {
        // A fresh empty list, so callers can iterate over it without a null check.
        return new ArrayList<>();
    }
}

/*
 * Drives the editor while exactly one MP3 table entry is selected. It fills the form, player,
 * cover and button states from that entry, and merges online tag results into its ID3 data. It
 * also wires the add-lyric and search-lyric buttons. A lyric search runs in a background Task that
 * either fetches results through the lyric manager or polls until a result stored on the file
 * appears. The result then goes to a chooser or a manual-entry dialog on the FX thread, and is
 * finally written into the ID3v2 tag. Every lyric write marks the file changed and enables Save
 * All.
 */
package mp3tag.selectionHandler;

import com.github.fsmeins.traynotification.notification.NotificationType;
import com.mpatric.mp3agic.ID3v1Tag;
import com.mpatric.mp3agic.ID3v23Tag;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;

import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.concurrent.Task;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TableView;

import mp3tag.Controller;
import mp3tag.LoadingHandler;
import mp3tag.MediaController;
import mp3tag.customElements.controlsfx.BlockingRectangle;
import mp3tag.dialogHandler.SongFileDialogHandler;
import mp3tag.dialogHandler.StaticAlertHandler;
import mp3tag.dialogHandler.StaticNotificationHandler;
import mp3tag.items.FXButtonHandler;
import mp3tag.items.FXID3TagMainFields;
import mp3tag.items.FXSearchFields;
import mp3tag.items.Mp3TableFile.Mp3TableFile;
import mp3tag.items.Mp3TagObject;
import mp3tag.lyricManager.AbstractLyricManager;
import mp3tag.lyricManager.LyricResult;
import mp3tag.lyricManager.OnotesLyricManager;
import mp3tag.property.IPropertyHandler;
import mp3tag.property.PropertyFileHandler;
import mp3tag.user.UserController;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SingleFileSelectionHandler extends AbstractSelectionHandler {

    /**
     * Per-instance logger; each handler creates its own reference.
     */
    private final Logger LOGGER = LogManager.getLogger(SingleFileSelectionHandler.class);

    private final Mp3TableFile selectedMp3File;
    private final ResourceBundle bundle;
    private final AbstractLyricManager onotesLyricManager;
    private final BlockingRectangle blockingRectangle;
    private final IPropertyHandler propertyFileHandler;

    public SingleFileSelectionHandler(Mp3TableFile selectedMp3File, FXSearchFields searchFields, FXID3TagMainFields id3TagMainFields,
                                      FXButtonHandler buttonHandler, TableView<Mp3TableFile> dragndroparea, MediaController mediaController,
                                      LoadingHandler loadingHandler) {
        // The superclass owns the shared UI pieces (fields, buttons, table, media player, loading
        // indicator) that every method here reaches through getters.
        super(searchFields, id3TagMainFields, buttonHandler, dragndroparea, loadingHandler, mediaController);
        this.selectedMp3File = selectedMp3File;
        this.bundle = Controller.resourceBundle;
        this.blockingRectangle = BlockingRectangle.getInstance();

        this.onotesLyricManager = new OnotesLyricManager(this.bundle);

        getButtonHandler().setSearchBtnText(bundle.getString("searchMp3TagsButton"));
        // The button handlers are installed here, before propertyFileHandler is assigned. The
        // search lambda reads that field only when clicked, after construction has finished.
        handleLyricButton(selectedMp3File, searchFields);

        this.propertyFileHandler = PropertyFileHandler.getInstance();
    }

    @Override
    public synchronized void checkFinFieldsAndID3Wrapper(boolean runInThread) {
        // Synchronized so concurrent comparisons of the FIN fields against this one file do not
        // interleave.
        super.compareFinFieldsWithID3Wrapper(selectedMp3File, runInThread);
    }

    @Override
    public void addMp3TagObjectsToSong(List<Mp3TagObject> mp3TagObjects) {
        // Picks the tag object matching this file's name from the response. A null result leaves
        // the file and UI untouched.
        Mp3TagObject mp3ObjectFromGivenArtistAndSong = createMp3TagObjectFromResponse(selectedMp3File.getFilename(),
                mp3TagObjects);
        if (mp3ObjectFromGivenArtistAndSong != null) {
            writeMp3ObjectToId3Wrapper(selectedMp3File, mp3ObjectFromGivenArtistAndSong);
            // The table is refreshed and the form refilled after the write, so both show the
            // merged values before Save All is enabled.
            refreshDragAndDropArea();
            fillMP3FileToForm();
            selectedMp3File.setChanged();
            getButtonHandler().getSaveAllBtn().setDisable(false);
        }
    }

    @Override
    public void openExtendedTagEditor() {
        super.openExtendedTagEditor(List.of(selectedMp3File));
    }

    @Override
    public List<Mp3TableFile> getSelectedMp3Files() {
        return List.of(selectedMp3File);
    }

    @Override
    public void fillMP3FileToForm() {
        // Rebuilds the whole form from the selected entry; it is also called after tags are
        // merged.
        Mp3TableFile selectedTableFile = this.selectedMp3File;

        // handle cover image
        selectedMp3File.setHasPlaceholderAlbumCover(getCoverImageHandler().setCoverImage(null));
        // handle buttons
        setButtonsDisableStatus(false, false, false, StringUtils.isEmpty(selectedTableFile.getSearchFields().getArtist()) ||
                StringUtils.isEmpty(selectedTableFile.getSearchFields().getSong()), false, false);
        // The fourth disable flag is true when either the artist or the song search field is
        // empty. For example, artist "X" with an empty song disables that button.
        setButtonsVisibleStatus(true, true, true, false);

        // hasLyric holds an icon character, so a lyric is detected by comparing it with the CHECK
        // glyph. Any other value shows the "add" text.
        if (selectedTableFile.getHasLyric() == FontAwesomeIcon.CHECK.getChar()) {
            getButtonHandler().getAddLyricBtn().setText(bundle.getString("addlyricBtn.edit"));
        } else {
            getButtonHandler().getAddLyricBtn().setText(bundle.getString("addlyricBtn.add"));
        }
        // open mp3 file in player
        getMediaController().setCurrentFile(selectedTableFile.getFile());
        // write selection in "FIN-" Fields
        fillFinFieldsFromIDWrapper(selectedMp3File);
        // fill search fields
        getSearchFields().getArtist().setText(selectedTableFile.getSearchFields().getArtist());
        // The file's stored search terms are copied into the visible fields. The search button
        // later compares a stored result against these visible fields.
        getSearchFields().getSong().setText(selectedTableFile.getSearchFields().getSong());
        // start search for lyrics
        selectedTableFile.startLyricSearch(getButtonHandler().getSearchLyricBtn());
    }

    @Override
    public Mp3TableFile getSingleSelectedFile() {
        return this.selectedMp3File;
    }

    private void handleLyricButton(Mp3TableFile selectedMp3File, FXSearchFields searchFields) {
        // The dialog title and header keys switch between "edit" and "new" depending on whether
        // the file already has a lyric. The dialog is prefilled with the current ID3v2 lyric.
        getButtonHandler().getAddLyricBtn().setOnAction(event -> {
            blockingRectangle.showBlockingRectangle(true);
            boolean hasLyric = selectedMp3File.getHasLyric() == FontAwesomeIcon.CHECK.getChar();
            addCustomSongText(selectedMp3File,
                    bundle.getString("lyricManager.addCustomLyric." + (hasLyric ? "edit" : "new") + ".title"),
                    bundle.getString("lyricManager.addCustomLyric." + (hasLyric ? "edit" : "new") + ".header") + " " +
                            selectedMp3File.getTrackArtist() + " - " + selectedMp3File.getTitle(),
                    "", true);
            // The blocking overlay is removed once the dialog call returns, whether or not text
            // was entered.
            blockingRectangle.showBlockingRectangle(false);
        });

        getButtonHandler().getSearchLyricBtn().setOnAction(event -> {
            // The property defaults to "0". A non-numeric stored value makes parseInt throw before
            // anything is shown.
            int startCounter = Integer.parseInt(propertyFileHandler.getProperty("startCounter", "0"));
            // After more than five starts without a login (for example, a counter of 6), the login
            // check is repeated with true and no search runs. At 5 or below, the search runs
            // without a login.
            if (!UserController.getInstance().isUserLoggedIn(false) && startCounter > 5) {
                UserController.getInstance().isUserLoggedIn(true);
            } else {
                blockingRectangle.showBlockingRectangle(true);
                // The overlay raised here is lowered only in the succeeded or failed handlers
                // below.
                boolean searchOnline = showDialogForOnlineSearch();
                // wait until online search is finished
                Task<Void> waitUntilOnlineSearchIsFinished = new Task<>() {
                    @Override
                    protected Void call() throws Exception {
                        // When no online search is wanted, the task ends at once. The succeeded
                        // handler then works with whatever result is already stored on the file.
                        if (searchOnline) {
                            // check if onlinesearch is running (only if artist and songname are the same it is allowed to wait for other result)
                            if (!(selectedMp3File.getLyricSearchResult() == null || selectedMp3File.getLyricSearchResult().
                                    isArtistAndSongnameEquals(searchFields.getArtist().getText(), searchFields.getSong().getText()))) {
                                // The fetch uses the file's stored search terms, not the visible
                                // text compared above.
                                List<LyricResult> lyricResults =
                                        onotesLyricManager.findSongs(selectedMp3File.getSearchFields().getArtist(),
                                                selectedMp3File.getSearchFields().getSong());
                                selectedMp3File.setLyricSearchResult(
                                        new LyricSearchResult(selectedMp3File.getSearchFields().getArtist(),
                                            selectedMp3File.getSearchFields().getSong(), lyricResults));
                            } else {
                                // wait for search results but show loading indicator
                                getLoadingHandler().showLoadingIndicator(bundle.getString("loading.searchLyric"));
                                // Polls once per second with no upper limit, until some other code
                                // stores a result on the file.
                                while (selectedMp3File.getLyricSearchResult() == null) {
                                    try {
                                        Thread.sleep(1000);
                                    } catch (InterruptedException e) {
                                        LOGGER.error("Thread sleep while waiting for lyric result failed", e);
                                        // Interruption ends the wait early with null. This still
                                        // counts as success, so the handler below falls through to
                                        // manual entry if no result is stored.
                                        return null;
                                    }
                                }
                            }
                        }
                        return null;
                    }
                };
                // The handlers are attached after start but still take effect. JavaFX Task posts
                // its state changes to the FX application thread, which is busy running this click
                // handler.
                new Thread(waitUntilOnlineSearchIsFinished).start();
                waitUntilOnlineSearchIsFinished.setOnSucceeded(w -> {
                    getLoadingHandler().hideLoadingIndicator();
                    try {
                        // Two cases lead to the manual-entry dialog: no stored result, or a result
                        // with no hits. A cancelled chooser (null) does nothing.
                        if (selectedMp3File.getLyricSearchResult() != null) {
                            if (selectedMp3File.getLyricSearchResult().hasSearchResults()) {
                                LyricResult lyricResult = onotesLyricManager.createChooseWindow(
                                        selectedMp3File.getLyricSearchResult().getLyricSearchResult());
                                if (lyricResult != null) {
                                    String lyric = lyricResult.getLyricManager().loadLyric(lyricResult);
                                    // Lyrics whose table source is "b" are written to the file but
                                    // not sent to the database. Lyrics from any other source are
                                    // sent too.
                                    addLyricToFile(selectedMp3File, lyric, !lyricResult.getTableSource().equals("b"));
                                }
                            } else {
                                // nothing known about that song => allow User to add a text manually
                                addCustomSongText(selectedMp3File);
                            }
                        } else {
                            // nothing known about that song => allow User to add a text manually
                            addCustomSongText(selectedMp3File);
                        }
                    } catch (Exception e) {
                        LOGGER.error("Exception when searching lyric", e);
                        // Any exception while choosing or loading a lyric is logged, and the user
                        // falls back to entering text manually.
                        addCustomSongText(selectedMp3File);
                    }
                    blockingRectangle.showBlockingRectangle(false);
                });
                waitUntilOnlineSearchIsFinished.setOnFailed(w -> {
                    getLoadingHandler().hideLoadingIndicator();
                    // A failed task shows an error alert naming the track, then still offers
                    // manual entry before lowering the overlay.
                    StaticAlertHandler.createAlert(Alert.AlertType.ERROR,
                            this.bundle.getString("lyricManager.noLyricFound.header"),
                            this.bundle.getString("lyricManager.noLyricFound.content") + " " + selectedMp3File.getTrackArtist() + " - "
                                    + selectedMp3File.getTitle());
                    LOGGER.error("Fehler bei der Lyric Suche", waitUntilOnlineSearchIsFinished.getException());
                    addCustomSongText(selectedMp3File);
                    blockingRectangle.showBlockingRectangle(false);
                });
            }

        });
    }

    /**
     * Decides whether a new online lookup is needed. A stored result makes it return true only if
     * its artist or song differs from the file's search terms, and no dialog is shown in that
     * case.
     */
    private boolean showDialogForOnlineSearch() {
        if (this.selectedMp3File.getLyricSearchResult() != null) {
            // check if search has to be restarted
            return !(this.selectedMp3File.getLyricSearchResult().isArtistAndSongnameEquals(selectedMp3File.getSearchFields().getArtist(),
                    selectedMp3File.getSearchFields().getSong()));
        }

        // The one-element array lets the button callbacks record the answer. The method returns
        // whatever the callbacks have set when createAlertWithButtons returns, or false if none
        // ran.
        final boolean[] searchOnline = {false};
        StaticAlertHandler.createAlertWithButtons(Alert.AlertType.INFORMATION,
                this.bundle.getString("lyricManager.searchOnline.title"),
                this.bundle.getString("lyricManager.searchOnline.content"),
                ButtonType.YES, () -> searchOnline[0] = true,
                ButtonType.NO, () -> searchOnline[0] = false, false);
        return searchOnline[0];
    }

    private void addLyricToFile(Mp3TableFile selectedMp3File, String lyric, boolean addLyricToDatabase) {
        // Files without an ID3v2 tag get fresh v1 and v2.3 tags, so the lyric can be written
        // below.
        if (selectedMp3File.getId3Wrapper().getId3v2Tag() == null) {
            selectedMp3File.setID3Wrapper(new ID3v1Tag(), new ID3v23Tag());
        }
        // An empty lyric removes the lyrics frame instead of storing an empty string. The success
        // notification is still shown.
        if (lyric.isEmpty()) {
            selectedMp3File.getId3Wrapper().getId3v2Tag().clearFrameSet(com.mpatric.mp3agic.AbstractID3v2Tag.ID_TEXT_LYRICS);
        } else {
            selectedMp3File.getId3Wrapper().getId3v2Tag().setLyrics(lyric);
            if (addLyricToDatabase) {
                // The upload runs on its own thread so the UI does not wait on the network. A
                // failure is only logged and does not undo the lyric already written to the tag.
                Task<Void> sendLyricToDatabase = new Task<>() {
                    @Override
                    protected Void call() throws Exception {
                        AbstractLyricManager.addLyricsToDatabase(selectedMp3File.getSearchFields().getArtist(),
                                selectedMp3File.getSearchFields().getSong(), lyric);
                        return null;
                    }
                };
                sendLyricToDatabase.setOnFailed(event ->
                        LOGGER.error("Error when sending lyric to database", sendLyricToDatabase.getException()));
                new Thread(sendLyricToDatabase).start();
            }
        }
        StaticNotificationHandler.createNotification(NotificationType.SUCCESS, bundle.getString("notification.lyric.title"),
                bundle.getString("notification.lyric.content"));
        // Marking the file changed and enabling Save All is what lets the lyric edit be persisted
        // later.
        selectedMp3File.setChanged();
        getButtonHandler().getSaveAllBtn().setDisable(false);
        refreshDragAndDropArea();
    }

    private void addCustomSongText(Mp3TableFile selectedMp3File, String title, String header, String content, boolean addLyricToDatabase) {
        // Prefills the dialog with the lyric currently in the ID3v2 tag, or null when the file has
        // no v2 tag.
        this.addCustomSongText(selectedMp3File,
                selectedMp3File.getId3Wrapper().getId3v2Tag() == null ? null : selectedMp3File.getId3Wrapper().getId3v2Tag().getLyrics(),
                title, header, content, addLyricToDatabase);
    }

    private void addCustomSongText(Mp3TableFile selectedMp3File) {
        // Generic wording used as the fallback after failed or empty searches; a confirmed entry
        // is always sent to the database.
        addCustomSongText(selectedMp3File, this.bundle.getString("lyricManager.addCustomLyric.title"),
                this.bundle.getString("lyricManager.addCustomLyric.header") + " " + selectedMp3File.getTrackArtist() + " - "
                        + selectedMp3File.getTitle(), this.bundle.getString("lyricManager.addCustomLyric.content"), true);
    }

    private void addCustomSongText(Mp3TableFile selectedMp3File, String lyric, String title, String header, String content, boolean addLyricToDatabase) {
        // The prefill is trimmed before display, while null is passed through unchanged.
        Optional<String> songtext = SongFileDialogHandler.createSongtextDialog(title, header, content,
                lyric == null ? lyric : lyric.trim());
        // Cancelling the dialog yields an empty Optional, which leaves the file unchanged.
        songtext.ifPresent(s -> addLyricToFile(selectedMp3File, s, addLyricToDatabase));
    }

}

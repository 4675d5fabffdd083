/*
 * Handles a selection of several table files. It shows the tag values they share in the main
 * fields, writes chosen album results back to each file and runs a batch search. The batch search
 * has two phases. First, one album search thread per file fills a shared map. Then the callback
 * that adds the last entry starts one background task, which fetches song information for each
 * file in turn. Each write goes through the inherited writeMp3ObjectToId3Wrapper, after which the
 * table is refreshed, the main fields are recomputed from all files and the save-all button is
 * enabled.
 */
package mp3tag.selectionHandler;

import com.github.fsmeins.traynotification.notification.NotificationType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.scene.control.Alert;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import mp3tag.AlbumCompareController;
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
import mp3tag.items.Genre;
import mp3tag.items.Mp3TableFile.EmptyMp3TableFile;
import mp3tag.items.Mp3TableFile.IMp3TableFile;
import mp3tag.items.Mp3TableFile.Mp3TableFile;
import mp3tag.items.Mp3TagObject;
import mp3tag.property.PropertyFileHandler;
import mp3tag.tagManager.AbstractTagManager;
import mp3tag.tagManager.AlbumListObject;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class MultipleFileSelectionHandler extends AbstractSelectionHandler {

    private final Logger logger = LogManager.getLogger(MultipleFileSelectionHandler.class);

    /**
     * The handler's own copy of the selection. Most methods index it from 0, and
     * getSelectedMp3Files hands out this same list.
     */
    private final List<Mp3TableFile> selectedMp3Files;

    private final Controller controller;

    public MultipleFileSelectionHandler(final Controller controller,
                                        final List<Mp3TableFile> selectedMp3Files,
                                        final FXSearchFields searchFields,
                                        final FXID3TagMainFields fxid3TagMainFields,
                                        final FXButtonHandler buttonHandler,
                                        final TableView<Mp3TableFile> dragAndDropArea,
                                        final LoadingHandler loadingHandler,
                                        final MediaController mediaController) {

        super(searchFields, fxid3TagMainFields, buttonHandler, dragAndDropArea, loadingHandler, mediaController);
        this.controller = controller;
        // Copied so that later changes to the caller's list do not change which files this handler
        // works on.
        this.selectedMp3Files = new ArrayList<>(selectedMp3Files);
        buttonHandler.setSearchBtnText(Controller.resourceBundle.getString("searchMp3TagsAlbumButton"));

        // The batch action reads selectedMp3Files when the button is clicked, not when the handler
        // is built.
        createBatchButtonAction();
    }

    /**
     * Synchronized on the handler, so one full pass over the files completes before another thread
     * starts one. Each file is compared with its tag wrapper through the superclass.
     */
    @Override
    public synchronized void checkFinFieldsAndID3Wrapper(final boolean runInThread) {
        for (Mp3TableFile currentFile : selectedMp3Files) {
            super.compareFinFieldsWithID3Wrapper(currentFile, runInThread);
        }
    }

    @Override
    public void addMp3TagObjectsToSong(final List<Mp3TagObject> mp3TagObjects) {
        // The compare window receives the tag objects together with the selected files. An empty
        // Optional result only leads to a log entry and changes nothing.
        final AlbumCompareController albumCompareController = new AlbumCompareController(mp3TagObjects, selectedMp3Files);
        if (logger.isInfoEnabled()) {
            logger.info("Open album compare window for selected files " + selectedMp3Files.stream().map(Object::toString).collect(Collectors.joining(", ")));
        }
        final Optional<List<IMp3TableFile>> mp3TableFiles = albumCompareController.createAlbumCompareWindow();
        if (mp3TableFiles.isPresent()) {
            // Files and tag objects are paired by position: entry i receives mp3TagObjects.get(i),
            // and EmptyMp3TableFile entries are skipped. For example, with three entries where the
            // second is empty, only objects 0 and 2 are written.
            for (int i = 0; i < mp3TableFiles.get().size(); i++) {
                if (!(mp3TableFiles.get().get(i) instanceof EmptyMp3TableFile)) {
                    if (i < mp3TableFiles.get().size() && i < mp3TagObjects.size()) {
                        super.writeMp3ObjectToId3Wrapper(((Mp3TableFile) mp3TableFiles.get().get(i)), mp3TagObjects.get(i));
                        mp3TableFiles.get().get(i).setChanged();
                    }
                }
            }
            // Runs after the writes so that the table and the main fields show the new values;
            // save-all is enabled because the files are now marked changed.
            refreshDragAndDropArea();
            getButtonHandler().getSaveAllBtn().setDisable(false);
            fillFinFieldsFromMultipleFiles();
            logger.info("Add mp3 infos to selected files");
        } else {
            logger.info("Close the album window.");
        }
    }

    @Override
    public void openExtendedTagEditor() {
        super.openExtendedTagEditor(this.selectedMp3Files);
    }

    @Override
    public void fillMP3FileToForm() {
        setButtonsDisableStatus(true, true, false, true, false, true);
        setButtonsVisibleStatus(false, false, false, true);
        getMediaController().setCurrentFile(null);
        fillFinFieldsFromMultipleFiles();
        // the files keep their own covers unless a new one is set
        final boolean placeholderCover = getCoverImageHandler().setCoverImage(null);
        selectedMp3Files.forEach(file -> file.setHasPlaceholderAlbumCover(placeholderCover));
        // Shows the first file's cover, so the selection must not be empty here.
        fillImageToCoverPicture(selectedMp3Files.get(0));
        // The search fields take the artist and album of the first file whose album is not empty.
        // If no file has an album, both fields are set to empty text.
        final Optional<Mp3TableFile> albumFile = selectedMp3Files.stream().filter(file -> Controller.isStringNotNullOrEmpty(file.getAlbum())).findFirst();
        getSearchFields().getArtist().setText(albumFile.map(Mp3TableFile::getTrackArtist).orElse(""));
        getSearchFields().getSong().setText(albumFile.map(Mp3TableFile::getAlbum).orElse(""));
    }

    @Override
    public Mp3TableFile getSingleSelectedFile() {
        // The first file stands for the whole selection; this throws IndexOutOfBoundsException
        // when the list is empty.
        return selectedMp3Files.get(0);
    }

    @Override
    public List<Mp3TableFile> getSelectedMp3Files() {
        // Returns the internal list itself, so a caller that modifies it changes this handler's
        // selection.
        return selectedMp3Files;
    }

    private void createBatchButtonAction() {
        getButtonHandler().getBatchMp3Search().setOnAction(event -> {
            // The note dialog is shown, behind a blocking rectangle, only while this property is
            // true, which is also its default. The batch goes on only when the dialog returns
            // true, so an empty result or false cancels it.
            if (Boolean.parseBoolean(PropertyFileHandler.getInstance().getProperty("showBatchNoteWindow", "true"))) {
                BlockingRectangle.getInstance().showBlockingRectangle(true);
                Optional<Boolean> batchNoteDialog = SongFileDialogHandler.createBatchNoteDialog();
                BlockingRectangle.getInstance().showBlockingRectangle(false);
                if (!(batchNoteDialog.isPresent() && batchNoteDialog.get())) {
                    return;
                }
            }

            // searchResults is filled by each search's success callback, and its size decides when
            // the second phase starts.
            final Map<Mp3TableFile, AlbumListObject> searchResults = new HashMap<>();
            final List<Mp3TableFile> notFullfilledSongs = new ArrayList<>();
            selectedMp3Files.forEach(file -> {
                // isAnyEmpty treats null and the empty string as empty, so one file missing its
                // search artist or song stops the whole batch before any search starts.
                if (StringUtils.isAnyEmpty(file.getSearchFields().getArtist(), file.getSearchFields().getSong())) {
                    notFullfilledSongs.add(file);
                }
            });

            if (!notFullfilledSongs.isEmpty()) {
                // The warning appends the affected filenames, one per line, after the content
                // text.
                StaticAlertHandler.createAlert(Alert.AlertType.WARNING,
                    Controller.resourceBundle.getString("batch.error.notFilledSongs.title"),
                    Controller.resourceBundle.getString("batch.error.notFilledSongs.content") + notFullfilledSongs.stream()
                            .map(Mp3TableFile::getFilename).collect(Collectors.joining("\n")));
                logger.info("Batch Job could not be started because of not filled search fields");
                return;
            }

            // Each file gets its own album search thread, and the loading indicator is shown again
            // on each pass.
            for (int i = 0; i < selectedMp3Files.size(); i++) {
                controller.getLoadingHandler().showLoadingIndicator(Controller.resourceBundle.getString("loading.searchSong"));
                final Mp3TableFile mp3TableFile = selectedMp3Files.get(i);
                final Task<AlbumListObject> albumListObjectTask = controller.searchAlbumListObject(mp3TableFile.getSearchFields().getArtist(), mp3TableFile.getSearchFields().getSong());
                // Task success callbacks run on the JavaFX application thread, so the map puts and
                // size checks happen one after another. The callback that brings the map size up
                // to the number of selected files, for example the third of three, starts phase
                // two.
                albumListObjectTask.setOnSucceeded(workerEvent -> {

                    searchResults.put(mp3TableFile, albumListObjectTask.getValue());
                    if (searchResults.size() == selectedMp3Files.size()) {

                        // Captured here because inside the anonymous Task, this would refer to the
                        // Task instead of the handler.
                        AbstractSelectionHandler selectionHandler = this;
                        final Task<List<Mp3TableFile>> loadBatchSongInformation = new Task<List<Mp3TableFile>>() {
                            @Override
                            protected List<Mp3TableFile> call() {
                                final List<Mp3TableFile> errorMp3TableFiles = new ArrayList<>();
                                // Entries are processed one at a time in HashMap order, which need
                                // not match the selection order.
                                searchResults.forEach((key, value) -> {
                                    logger.info("Batch search for " + key);
                                    Task<List<Mp3TagObject>> listTask = controller.searchSongInformation(selectionHandler, key.getSearchFields().getArtist(), key.getSearchFields().getSong(), value, true);
                                    // A null task means no song search was started for this file,
                                    // and the file is collected for the final error alert.
                                    if (listTask != null) {
                                        // The task is started and its handlers set on the JavaFX
                                        // thread. An empty result list raises an error
                                        // notification naming the file, while a non-empty list is
                                        // matched to the file by addMp3TagObjectsToBatchSong.
                                        Platform.runLater(() -> {
                                            new Thread(listTask).start();
                                            listTask.setOnSucceeded(taskEvent -> {
                                                if (listTask.getValue().size() == 0) {
                                                    StaticNotificationHandler.createNotification(NotificationType.ERROR,
                                                        Controller.resourceBundle.getString("batch.error.tagsong.title"),
                                                        Controller.resourceBundle.getString("batch.error.tagsong.content") + key.getFilename());
                                                } else {
                                                    addMp3TagObjectsToBatchSong(listTask.getValue(), key);
                                                }
                                            });
                                            listTask.setOnFailed(taskEvent -> logger.error("Error on batch list task", listTask.getException()));

                                        });

                                        // This background thread checks every 200 ms until the
                                        // song task is done, so only one song search runs at a
                                        // time.
                                        while (!listTask.isDone()) {
                                            try {
                                                logger.info("Waiting for listtask finished");
                                                Thread.sleep(200);
                                            } catch (InterruptedException ex) {
                                                logger.error("Thread sleep in batch job", ex);
                                            }
                                        }

                                    } else {
                                        errorMp3TableFiles.add(key);
                                    }
                                    try {
                                        // A 2.5 second pause follows each file, so ten files add
                                        // at least 25 seconds to the batch.
                                        Thread.sleep(2500);
                                    } catch (InterruptedException e1) {
                                        logger.error("Thread sleep in batch job2", e1);
                                    }
                                });

                                return errorMp3TableFiles;
                            }
                        };

                        new Thread(loadBatchSongInformation).start();

                        // When every entry is done, files whose song search could not be started
                        // are listed one per line in an error alert; if there are none, nothing is
                        // shown.
                        loadBatchSongInformation.setOnSucceeded(taskEvent -> {
                            if (!loadBatchSongInformation.getValue().isEmpty()) {
                                final String errorFiles = loadBatchSongInformation.getValue().stream()
                                        .map(Mp3TableFile::getFilename).collect(Collectors.joining("\n"));
                                logger.info("Song could not be found in batch search " + errorFiles);
                                StaticAlertHandler.createAlert(Alert.AlertType.ERROR,
                                    Controller.resourceBundle.getString("batch.error.noalbum.title"),
                                    Controller.resourceBundle.getString("batch.error.noalbum.content") + errorFiles);
                            }
                        });
                        loadBatchSongInformation.setOnFailed(taskEvent -> logger.error("Load batch song information error", loadBatchSongInformation.getException()));
                    }
                });

                albumListObjectTask.setOnFailed(workerEvent -> {
                    logger.error("Error on batch search", albumListObjectTask.getException());
                    // a failed search counts as a search without album, so that the batch goes on with the other files
                    albumListObjectTask.getOnSucceeded().handle(workerEvent);
                });

                final Thread thread = new Thread(albumListObjectTask);
                thread.start();
            }

            // Keeps the loading indicator visible for a time estimated from the number of selected files
            final Task<Void> waitingBatchFinishedTask = new Task<Void>() {
                @Override
                protected Void call() throws InterruptedException {
                    // Loops 10 times 400 ms, which is 4 s per selected file, so three files keep
                    // the indicator for about 12 s. The indicator is hidden when this wait ends,
                    // whether or not the searches have finished.
                    for (int i = 0; i < selectedMp3Files.size() * 10; i++) {
                        Thread.sleep(400);
                    }
                    return null;
                }
            };

            controller.getLoadingHandler().showLoadingIndicator(Controller.resourceBundle.getString("batch.runJob"));
            new Thread(waitingBatchFinishedTask).start();
            waitingBatchFinishedTask.setOnSucceeded(workerEvent -> controller.getLoadingHandler().hideLoadingIndicator());
            // The indicator is also hidden on failure, so an interrupted wait does not leave it
            // showing.
            waitingBatchFinishedTask.setOnFailed(workerEvent -> {
                logger.error("Waiting batch error", waitingBatchFinishedTask.getException());
                controller.getLoadingHandler().hideLoadingIndicator();
            });
        });
    }

    /**
     * Narrows the results to those similar to the file's current title and builds one tag object
     * from them, using the filename. When that object is null, the file, the table and the save
     * button stay unchanged.
     */
    private synchronized void addMp3TagObjectsToBatchSong(final List<Mp3TagObject> mp3TagObjects, final Mp3TableFile selectedMp3File) {
        final List<Mp3TagObject> similarSong = AbstractTagManager.findSimilarSong(selectedMp3File.getTitle(), mp3TagObjects);
        final Mp3TagObject mp3TagObject = createMp3TagObjectFromResponse(selectedMp3File.getFilename(), similarSong);
        if (mp3TagObject != null) {
            writeMp3ObjectToId3Wrapper(selectedMp3File, mp3TagObject);
            refreshDragAndDropArea();
            fillFinFieldsFromMultipleFiles();
            selectedMp3File.setChanged();
            getButtonHandler().getSaveAllBtn().setDisable(false);
        }
    }

    /**
     * Builds one FieldProperty per main field by passing every selected file through
     * checkFieldProperty, then shows the common value or the placeholder for differing tags. For
     * example, tracks 1, 1 and 1 show "1", while artists A, A and B show the placeholder.
     */
    private void fillFinFieldsFromMultipleFiles() {
        FieldProperty artist = null;
        FieldProperty title = null;
        FieldProperty track = null;
        FieldProperty genre = null;
        FieldProperty album = null;
        FieldProperty year = null;
        FieldProperty albumArtist = null;
        for (Mp3TableFile currentFile : selectedMp3Files) {
            artist = checkFieldProperty(artist, currentFile.getTrackArtist());
            title = checkFieldProperty(title, currentFile.getTitle());
            track = checkFieldProperty(track, currentFile.getId3Wrapper().getTrack());
            // The genre is compared in string form. When all files agree, that string is parsed
            // back to an int to look up the Genre; when they differ, Genre.Placeholder is shown.
            genre = checkFieldProperty(genre, currentFile.getId3Wrapper().getGenre() + "");
            album = checkFieldProperty(album, currentFile.getId3Wrapper().getAlbum());
            year = checkFieldProperty(year, currentFile.getId3Wrapper().getYear());
            albumArtist = checkFieldProperty(albumArtist, currentFile.getId3Wrapper().getAlbumArtist());
        }

        setPropertyValueToField(getId3TagMainFields().getArtistFin(), artist);
        setPropertyValueToField(getId3TagMainFields().getSongFin(), title);
        setPropertyValueToField(getId3TagMainFields().getTrackFin(), track);
        getId3TagMainFields().getGenre().setValue(genre.isPropertyEquals() ? Genre.getGenreByIntId(Integer.parseInt(genre.getPropertyValue())) : Genre.Placeholder);
        setPropertyValueToField(getId3TagMainFields().getAlbumFin(), album);
        setPropertyValueToField(getId3TagMainFields().getYearFin(), year);
        setPropertyValueToField(getId3TagMainFields().getAlbumArtistFin(), albumArtist);
    }

    private void setPropertyValueToField(final TextField textField,
                                         final FieldProperty fieldProperty) {
        // The shared value is trimmed before display; differing values show the placeholder text
        // instead.
        textField.setText(fieldProperty.isPropertyEquals() ? StringUtils.trim(fieldProperty.getPropertyValue()) : Controller.PLACEHOLDER_FOR_DIFFERENT_TAGS);
    }

    /**
     * Adds one more value to the running property. The first call, with null input, records the
     * value and marks it equal. Later calls keep false once it is false and otherwise compare with
     * Objects.equals, so two nulls count as equal. After the first call, the same object is
     * returned.
     */
    @NotNull
    private FieldProperty checkFieldProperty(final FieldProperty fieldProperty,
                                             final String currentFieldValue) {
        FieldProperty result = fieldProperty;
        if (result == null) {
            result = new FieldProperty();
            result.setPropertyValue(currentFieldValue);
            result.setPropertyEquals(true);
        } else {
            result.setPropertyEquals(!result.isPropertyEquals() ? result.isPropertyEquals() : result.propertyValueEquals(currentFieldValue));
        }
        return result;
    }

    /**
     * Holds the first value seen for a field and whether every later value equalled it.
     * checkFieldProperty sets the value only when it creates the object.
     */
    static class FieldProperty {

        private String propertyValue;
        private boolean propertyEquals;

        @Override
        public int hashCode() {
            // The hash depends on the value alone and is 0 for a null value.
            return this.propertyValue != null ? this.propertyValue.hashCode() : 0;
        }

        String getPropertyValue() {
            return propertyValue;
        }

        void setPropertyValue(final String propertyValue) {
            this.propertyValue = propertyValue;
        }

        boolean isPropertyEquals() {
            return propertyEquals;
        }

        void setPropertyEquals(final boolean propertyEquals) {
            this.propertyEquals = propertyEquals;
        }

        boolean propertyValueEquals(final String s) {
            return Objects.equals(this.propertyValue, s);
        }
    }
}

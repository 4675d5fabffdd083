/*
 * Runs the converter menu actions on the selected MP3 files: reading tags out of file names,
 * renaming files by their tags, and copying one tag field into another. Each action first takes
 * over the values typed in the form, then shows a dialog over the blocking rectangle. If the user
 * confirms, it loops over every selected file and collects the names of files it could not change.
 * Tag writes go through bean property paths on the wrapper, and a file without an ID3v2 tag is
 * first given an empty ID3v2.3 tag. One warning at the end lists all the unchanged files.
 */
package mp3tag.utils;

import com.mpatric.mp3agic.ID3Wrapper;
import com.mpatric.mp3agic.ID3v1Tag;
import com.mpatric.mp3agic.ID3v23Tag;

import java.beans.Introspector;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.scene.control.Alert;

import mp3tag.MediaController;
import mp3tag.customElements.controlsfx.BlockingRectangle;
import mp3tag.dialogHandler.SongFileDialogHandler;
import mp3tag.dialogHandler.StaticAlertHandler;
import mp3tag.items.Mp3TableFile.Mp3TableFile;
import mp3tag.items.TemporaryFileHandler;
import mp3tag.selectionHandler.AbstractSelectionHandler;
import mp3tag.utils.exception.VelocityFilenameException;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.PropertyUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The functions of the converter menu on the selected files: file name to tags,
 * tags to file name and one tag field to another.
 */
public class Wrapper {

    private final Logger logger = LogManager.getLogger(Wrapper.class);

    private final BlockingRectangle blockingRectangle;
    private final AbstractSelectionHandler selectionHandler;
    private final ResourceBundle bundle;

    /**
     * @param blockingRectangle shown while a dialog is open
     * @param selectionHandler  gives the selected files
     * @param bundle            texts of the messages
     */
    public Wrapper(BlockingRectangle blockingRectangle, AbstractSelectionHandler selectionHandler, ResourceBundle bundle) {
        this.blockingRectangle = blockingRectangle;
        this.selectionHandler = selectionHandler;
        this.bundle = bundle;
    }

    /**
     * Asks for a format and writes the values read from the file names into the tags of the selected files.
     */
    public void convertFilenameToWrapper() {
        List<Mp3TableFile> files = getSelectedFiles();
        // With nothing selected the action ends before any dialog or rectangle appears.
        if (files.isEmpty()) {
            return;
        }
        blockingRectangle.showBlockingRectangle(true);
        Optional<String> format = SongFileDialogHandler.createConvertFilenameToWrapperDialog(files.get(0).getFilename());
        // The rectangle is hidden before the result is checked, so cancelling the dialog also
        // removes it.
        blockingRectangle.showBlockingRectangle(false);

        format.ifPresent(saveFormat -> {
            logger.info("Convert file names to tags with format " + saveFormat);
            List<String> unchangedFiles = new ArrayList<>();
            for (Mp3TableFile file : files) {
                // Passing false means the whole name must match the format. A name that does not
                // match gives an empty map, so the file ends up in unchangedFiles.
                Map<String, String> values = Converter.filenameToID3WrapperConverter(file.getFilename(), saveFormat, false);
                boolean changed = false;
                // Example: format "$artist - $song" and name "Foo - Bar" give {getArtist=Foo,
                // getTitle=Bar}. The keys then become the properties "artist" and "title". Only
                // the first call to getWrapperWithId3v2Tag can replace the wrapper; later calls
                // find the tag already present.
                for (Map.Entry<String, String> entry : values.entrySet()) {
                    // getArtist -> artist
                    changed |= setTagValue(getWrapperWithId3v2Tag(file), Introspector.decapitalize(entry.getKey().substring(3)), entry.getValue());
                }
                // One successful write is enough to mark the file changed, even if other fields
                // failed.
                if (changed) {
                    file.setChanged();
                } else {
                    unchangedFiles.add(file.getName());
                }
            }
            showChangedTags(unchangedFiles);
        });
    }

    /**
     * Asks for a format and renames the selected files by their tags.
     *
     * @param mediaController the player, it follows a renamed file
     */
    public void convertWrapperToFilename(MediaController mediaController) {
        List<Mp3TableFile> files = getSelectedFiles();
        if (files.isEmpty()) {
            return;
        }
        blockingRectangle.showBlockingRectangle(true);
        Optional<String> format = SongFileDialogHandler.createConvertWrapperToFilenameConverter(files.get(0).getId3Wrapper());
        blockingRectangle.showBlockingRectangle(false);

        format.ifPresent(saveFormat -> {
            logger.info("Convert tags to file names with format " + saveFormat);
            List<String> unchangedFiles = new ArrayList<>();
            for (Mp3TableFile file : files) {
                String filename;
                try {
                    // The format comes back unchanged when no tag has a value or the result holds
                    // no letter or digit.
                    filename = Converter.id3WrapperToFilenameConverter(file.getId3Wrapper(), saveFormat);
                } catch (VelocityFilenameException e) {
                    logger.error("Cannot use format " + saveFormat, e);
                    StaticAlertHandler.createAlert(Alert.AlertType.ERROR,
                            bundle.getString("error.savingFile.format.title"),
                            bundle.getString("error.savingFile.format.message"));
                    // The loop stops at the first template error, since every file uses the same
                    // template. Files after it are not listed as unchanged, but the refresh and
                    // the warning still run.
                    break;
                }
                // as on saving: the format itself comes back when the tags give no name
                if (filename.equals(saveFormat) || !renameFile(file, filename, mediaController)) {
                    unchangedFiles.add(file.getName());
                }
            }
            selectionHandler.refreshDragAndDropArea();
            showUnchangedFiles(unchangedFiles);
        });
    }

    /**
     * Asks for a source and a target tag field and copies the source value into the target of the selected files.
     */
    public void convertWrapperToWrapper() {
        List<Mp3TableFile> files = getSelectedFiles();
        if (files.isEmpty()) {
            return;
        }
        blockingRectangle.showBlockingRectangle(true);
        Optional<SongFileDialogHandler.ConverterToConverterPair> fields =
                SongFileDialogHandler.createConvertWrapperToWrapperConverter(files.get(0));
        blockingRectangle.showBlockingRectangle(false);

        fields.ifPresent(pair -> {
            logger.info("Copy tag " + pair.getSourceField() + " to " + pair.getTargetField());
            List<String> unchangedFiles = new ArrayList<>();
            for (Mp3TableFile file : files) {
                ID3Wrapper id3Wrapper = getWrapperWithId3v2Tag(file);
                Object value = null;
                try {
                    // A failed read leaves value null, so the file counts as unchanged instead of
                    // aborting the loop.
                    value = PropertyUtils.getProperty(id3Wrapper, pair.getSourceField());
                } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException | RuntimeException e) {
                    logger.error("Cannot read tag " + pair.getSourceField(), e);
                }
                // numeric fields are negative when not set
                boolean hasValue = value != null && !value.toString().isEmpty() && !(value instanceof Integer && (Integer) value < 0);
                // Thanks to the short-circuit, nothing is written without a value. The value goes
                // in as text, and BeanUtils converts it to the target property's type. Example: a
                // year of -1 or an empty comment leaves the target untouched.
                if (hasValue && setTagValue(id3Wrapper, pair.getTargetField(), value.toString())) {
                    file.setChanged();
                } else {
                    unchangedFiles.add(file.getName());
                }
            }
            showChangedTags(unchangedFiles);
        });
    }

    // takes over what is typed in the tag fields before converting
    private List<Mp3TableFile> getSelectedFiles() {
        selectionHandler.checkFinFieldsAndID3Wrapper();
        return selectionHandler.getSelectedMp3Files();
    }

    // the wrapper of the file, with an ID3v2 tag to write into
    private ID3Wrapper getWrapperWithId3v2Tag(Mp3TableFile file) {
        // The new wrapper keeps the existing ID3v1 tag, or a blank one if there is none, and adds
        // an empty ID3v2.3 tag. This lets fields that exist only in ID3v2 be written. Once the tag
        // is there, later calls return the same wrapper.
        if (file.getId3Wrapper().getId3v2Tag() == null) {
            ID3Wrapper oldWrapper = file.getId3Wrapper();
            file.setID3Wrapper(oldWrapper.getId3v1Tag() == null ? new ID3v1Tag() : oldWrapper.getId3v1Tag(), new ID3v23Tag());
        }
        return file.getId3Wrapper();
    }

    // writes a property of the wrapper, or of its ID3v2 tag when the wrapper cannot write it
    private boolean setTagValue(ID3Wrapper id3Wrapper, String property, String value) {
        try {
            // A property the wrapper can write, such as "artist", is set on the wrapper. Any other
            // property, such as "publisher", becomes "id3v2Tag.publisher".
            BeanUtils.setProperty(id3Wrapper, PropertyUtils.isWriteable(id3Wrapper, property) ? property : "id3v2Tag." + property, value);
            return true;
        } catch (IllegalAccessException | InvocationTargetException | RuntimeException e) {
            logger.error("Cannot write tag " + property + " with " + value, e);
            return false;
        }
    }

    // renames the file on the disk, keeps its unsaved tags and lets the player follow it
    private boolean renameFile(Mp3TableFile file, String filename, MediaController mediaController) {
        File oldFile = file.getFile();
        // The comparison uses the cleaned name with the ".mp3" ending, the same way the target
        // path is built.
        File newFile = new File(oldFile.getParentFile(), TemporaryFileHandler.cleanFilenameString(filename) + ".mp3");
        // An unchanged path counts as a successful rename with no disk access.
        if (newFile.equals(oldFile)) {
            return true;
        }
        try {
            // isSameFile lets a rename that only changes letter case go through on file systems
            // where exists() finds the old file itself.
            if (newFile.exists() && !Files.isSameFile(newFile.toPath(), oldFile.toPath())) {
                logger.warn("Do not rename " + oldFile + ", " + newFile + " exists");
                return false;
            }
            // Only the file the player has open is stopped and then pointed at the new path.
            boolean isPlayerFile = oldFile.getPath().equals(mediaController.getOriginalFilePath());
            if (isPlayerFile) {
                mediaController.stopPlaying();
            }

            String newPath = new TemporaryFileHandler(oldFile).renameFile(filename);
            logger.info("Renamed " + oldFile + " to " + newPath);
            // The wrapper is read before setFile and set again after it, so the tag edits made in
            // memory stay on the file object.
            ID3Wrapper id3Wrapper = file.getId3Wrapper();
            file.setFile(new File(newPath));
            file.setID3Wrapper(id3Wrapper);

            if (isPlayerFile) {
                mediaController.setCurrentFile(file.getFile());
            }
            return true;
        } catch (IOException e) {
            logger.error("Cannot rename " + oldFile, e);
            return false;
        }
    }

    private void showChangedTags(List<String> unchangedFiles) {
        // All selected files are checked, not only those changed now. The button is only ever
        // enabled here, never disabled.
        if (selectionHandler.getSelectedMp3Files().stream().anyMatch(Mp3TableFile::isChanged)) {
            selectionHandler.getButtonHandler().getSaveAllBtn().setDisable(false);
        }
        selectionHandler.fillMP3FileToForm();
        selectionHandler.refreshDragAndDropArea();
        showUnchangedFiles(unchangedFiles);
    }

    private void showUnchangedFiles(List<String> unchangedFiles) {
        // All unchanged files appear in a single warning; no alert is shown when every file
        // changed.
        if (!unchangedFiles.isEmpty()) {
            StaticAlertHandler.createAlert(Alert.AlertType.WARNING,
                    bundle.getString("converter.unchangedFiles.title"),
                    bundle.getString("converter.unchangedFiles.header"),
                    unchangedFiles.toArray(new String[0]));
        }
    }
}

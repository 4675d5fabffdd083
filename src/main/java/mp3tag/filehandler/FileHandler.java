/*
 * Saves an mp3 with new ID3 tags by working on a temporary copy instead of the file on disk. The
 * copy is tagged and written to a second path with a suffix, and that result is copied back into
 * the original's folder under a name built from the tags, after which the temporary handler
 * removes the original if the path differs. On Windows, and only when requested, the saved file
 * then goes through a gain analysis step controlled by two stored properties. A save folder is
 * also remembered in memory and persisted as a property.
 */
package mp3tag.filehandler;

import com.mpatric.mp3agic.ID3Wrapper;
import com.mpatric.mp3agic.Mp3File;

import java.io.File;
import java.io.IOException;

import mp3tag.items.TemporaryFileHandler;
import mp3tag.mp3GainVolume.Mp3GainVolume;
import mp3tag.mp3GainVolume.Mp3GainVolumeImpl;
import mp3tag.property.IPropertyHandler;
import mp3tag.property.PropertyFileHandler;
import mp3tag.utils.Converter;
import mp3tag.utils.OSValidator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FileHandler implements IFileHandler {

    /**
     * Appended to the copy's full path, so "temp12_345.mp3" is saved as "temp12_345.mp3_tmp".
     */
    private static final String TEMPORARY_FILE_ENDING = "_tmp";
    private final IPropertyHandler propertyHandler = PropertyFileHandler.getInstance();
    private final Logger         logger = LogManager.getLogger(FileHandler.class);
    private File saveFolder;

    @Override
    public Mp3File saveMp3File(Mp3File mp3FileToSave, ID3Wrapper id3Wrapper,
                               String saveFormat, boolean withVolume)
            throws Exception {

        //create new filename or use old filename
        String fileName = Converter.id3WrapperToFilenameConverter(id3Wrapper, saveFormat);

        // A result equal to the format itself, or a bare " - ", is treated as giving no usable
        // name, so the original's name is reused with its last ".mp3" removed; for example
        // "song.mp3" becomes "song".
        if (fileName.equals(saveFormat) || fileName.equals(" - ")){
            logger.info("Filename is not given - use old filename for file");
            File file = new File(mp3FileToSave.getFilename());
            fileName = replaceLast(file.getName(), ".mp3", "");
        }

        logger.info("Create temporary filehandler for "+mp3FileToSave.getFilename());
        TemporaryFileHandler temporaryFileHandler = new TemporaryFileHandler(new File(mp3FileToSave.getFilename()));

        // Tags are applied to the copy, so the original stays untouched until renameFile copies
        // the result back.
        Mp3File mp3File = new Mp3File(temporaryFileHandler.getTemporaryFile());

        logger.info("Set id3-tags to temporary file");

        //set id3-tags to new filehandler
        mp3File.setId3v1Tag(id3Wrapper.getId3v1Tag());
        mp3File.setId3v2Tag(id3Wrapper.getId3v2Tag());

        logger.info("Save mp3-file to "+ temporaryFileHandler.getTemporaryFile().getAbsolutePath() + TEMPORARY_FILE_ENDING);
        //save file
        mp3File.save(temporaryFileHandler.getTemporaryFile().getAbsolutePath() + TEMPORARY_FILE_ENDING);
        // The handler is pointed at the "_tmp" file so the following renameFile copies the tagged
        // version and not the untagged copy.
        temporaryFileHandler.setTemporaryFile(new File(temporaryFileHandler.getTemporaryFile().getAbsolutePath() + TEMPORARY_FILE_ENDING));

        logger.info("Create new mp3-file to "+fileName);
        //create new file
        Mp3File returnMp3File = new Mp3File(temporaryFileHandler.renameFile(fileName));

        // if the os is not windows do not set the volume of the file
        if (OSValidator.isWindows()) {
            if (withVolume) {
                setMp3Volumne(returnMp3File);
            }
        } else{
            logger.info("Keine Lautstärkeanpassung da es sich um kein Windowssystem handelt. System: "+ OSValidator.getOS());
        }

        return returnMp3File;
    }

    @Override
    public String setSaveFolder(File saveFolder) {

        // A null argument still clears the remembered folder, but only a non-null folder is
        // written to the properties.
        this.saveFolder = saveFolder;
        if (saveFolder != null) {
            propertyHandler.setProperty("SaveFolder", saveFolder.toString());
            return saveFolder.toString();
        }
        return null;
    }

    @Override
    public File getSaveFolder() {
        return this.saveFolder;
    }


    /**
     * Works on a further copy of the saved file. With "SetVolume" (default "true") enabled, the
     * copy is analysed at the "Volume" level (default 98) and then copied back over the same path
     * by renameFile without a name; with it disabled nothing is written back.
     */
    private void setMp3Volumne(Mp3File mp3File) throws IOException, InterruptedException {

        logger.info("Set new volume to "+mp3File.getFilename());
        TemporaryFileHandler temporaryFileHandler = new TemporaryFileHandler(new File(mp3File.getFilename()));
        Mp3GainVolume mp3gain = new Mp3GainVolumeImpl();

        // set the new volume of the mp3 file
        if (Boolean.parseBoolean(propertyHandler.getProperty("SetVolume", "true"))) {
            mp3gain.analyze(temporaryFileHandler.getTemporaryFile().getPath(), Integer.parseInt(propertyHandler.getProperty("Volume", "98")));
            temporaryFileHandler.renameFile();
        }
    }

    /**
     * The pattern argument is a regular expression, not literal text. The greedy "(.*)" with
     * "(?s)" spanning line breaks consumes as much as possible, so only the last match is
     * replaced: "a.mp3.mp3" with ".mp3" and "" gives "a.mp3".
     */
    public static String replaceLast(String text, String regex, String replacement) {
        return text.replaceFirst("(?s)(.*)" + regex, "$1" + replacement);
    }

}

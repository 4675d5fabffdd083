package mp3tag.filehandler;

import com.mpatric.mp3agic.ID3Wrapper;
import com.mpatric.mp3agic.Mp3File;

import java.io.File;

/**
 * Handle the output format and manage the given files
 */
public interface IFileHandler {

    /**
     * Filter all filenames and create a new mp3 file
     * @param mp3FileToSave The mp3 file that has to be saved
     * @param id3Wrapper The new id3 tags that has to be converted in a new file
     * @param saveFormat The format that is given.
     * @param withVolume Set the volume of the new file
     * @return the newly created mp3 file
     * @throws Exception Cannot process all variables
     */
    Mp3File saveMp3File(Mp3File mp3FileToSave, ID3Wrapper id3Wrapper,
                 String saveFormat, boolean withVolume) throws Exception;

    /**
     * Set the save path
     * @param path The save folder
     * @return The saved path as string, or null if no folder is given
     */
    @Deprecated
    String setSaveFolder(File path);
    /**
     * get the current save path
     * @return the path if a save path is set, else null
     */
    @Deprecated
    File getSaveFolder();
}

package mp3tag.items;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Random;

import mp3tag.filehandler.FileHandler;
import mp3tag.property.PropertyFileHandler;

/**
 * The file handler class is for manage the temporary files for the mp3 tags
 */
public class TemporaryFileHandler {
    //mp3 save path illegal chars
    private final static int[] ILLEGAL_CHARS_FOR_FILLENAME = {'"', '<', '>', '|', '\u0000', '\u0001', '\u0002',
            '\u0003', '\u0004', '\u0005', '\u0006', '\u0007', '\u0008', '\u0009', '\n', '\u000b',
            '\u000c', '\r', '\u000e', '\u000f', '\u0010', '\u0011', '\u0012', '\u0013', '\u0014',
            '\u0015', '\u0016', '\u0017', '\u0018', '\u0019', '\u001a', '\u001b', '\u001c', '\u001d',
            '\u001e', '\u001f', ':', '*', '?', '\\', '/'};

    private final static File TEMPORARY_DIRECTORY = new File(System.getProperty("java.io.tmpdir") + "/mp3TagsForTracks");
    private final static int MAXIMUM_FILE_LENGTH = 230;

    static {
        Arrays.sort(ILLEGAL_CHARS_FOR_FILLENAME);
    }

    private final File originalFile;
    private File temporaryFile;

    /**
     * Constructor. Create a temporary file of the given file
     *
     * @param originalFile the original file from the disk
     * @throws IOException cannot open or close the file
     */
    public TemporaryFileHandler(File originalFile) throws IOException {
        this.originalFile = originalFile;
        TEMPORARY_DIRECTORY.mkdir();

        Random rand = new Random();

        int randomNumber = rand.nextInt(2000) + 1;

        temporaryFile = new File(TEMPORARY_DIRECTORY.getAbsolutePath() +
                "/temp" + randomNumber + "_" + System.nanoTime() + ".mp3");

        Files.copy(originalFile.toPath(), temporaryFile.toPath(), StandardCopyOption.REPLACE_EXISTING);

        temporaryFile.deleteOnExit();
    }

    /**
     * delete all temporary files from the system and the directory
     * You can use this method when you exit the system for clean up the system
     */
    public static void deleteTempDirectory(){
        String[] entries = TEMPORARY_DIRECTORY.list();
        if (entries != null) {

            for (String s : entries) {
                File currentFile = new File(TEMPORARY_DIRECTORY.getPath(), s);
                //ignore return value
                currentFile.delete();
            }
        }
        //ignore return value
        TEMPORARY_DIRECTORY.delete();
    }

    /**
     * Clean a filename from illegal chars
     *
     * @param badFileName name to clean
     * @return cleaned name
     */
    public static String cleanFilenameString(String badFileName) {

        StringBuilder cleanName = new StringBuilder();
        for (int i = 0; i < badFileName.length(); i++) {
            int c = badFileName.charAt(i);
            if (Arrays.binarySearch(ILLEGAL_CHARS_FOR_FILLENAME, c) < 0) {
                cleanName.append((char) c);
            } else {
                cleanName.append(PropertyFileHandler.getInstance().getProperty("filenameReplacementCharacter"));
            }
        }

        if (cleanName.length() > MAXIMUM_FILE_LENGTH) {
            cleanName.setLength(MAXIMUM_FILE_LENGTH);
        }
        return cleanName.toString();
    }

    public String renameFile() throws IOException {
        return renameFile(null);
    }

    /**
     * Rename the file and replace the old existing file with the new file in the temp directory.
     * If the filename is null return the original file name. But the content of that file in the directory
     * is the updated original file
     *
     * @param newFileName name of the new filename
     * @return string of the new file where the temporary file was copied
     * @throws IOException cannot create the new file or delete the old file or close the used file streams
     */
    public String renameFile(String newFileName) throws IOException {

        String originalFilePath;

        if (newFileName != null) {

            String escapedFileName = cleanFilenameString(newFileName);
            // rename the disk files (original files)
            originalFilePath = originalFile.getAbsolutePath()
                    .substring(0, originalFile.getAbsolutePath().lastIndexOf(File.separator));
            originalFilePath = originalFilePath + File.separator + escapedFileName + ".mp3";

        } else {
            originalFilePath = originalFile.getAbsolutePath();
        }

        try {
            Files.copy(temporaryFile.toPath(), new File(originalFilePath).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (AccessDeniedException accessDeniedException) {
            Random rand = new Random();
            // if access to the target is denied, copy to an alternative filename
            originalFilePath = FileHandler.replaceLast(originalFilePath, ".mp3", "") + "mp3TagsForTracks" + (rand.nextInt(10000) + 1) + ".mp3";
            Files.copy(temporaryFile.toPath(), new File(originalFilePath).toPath());
        }
        // the original file is deleted only once its replacement is written, and only if that is another file
        if (!Files.isSameFile(originalFile.toPath(), new File(originalFilePath).toPath()) && !Files.deleteIfExists(originalFile.toPath())) {
            throw new FileSystemException("Cannot delete File");
        }

        return originalFilePath;
    }

    /**
     * Write the given bytes into the temporary file
     *
     * @param content bytes to write
     * @throws IOException cannot write or open the file
     */
    public void writeContentToTemporaryFile(byte[] content) throws IOException {
        try (FileOutputStream fileOutputStream = new FileOutputStream(temporaryFile.getAbsolutePath())) {
            fileOutputStream.write(content);
        }
    }

    public File getTemporaryFile() {
        return temporaryFile;
    }

    public void setTemporaryFile(File temporaryFile) {
        this.temporaryFile = temporaryFile;
    }

    public File getOriginalFile() {
        return originalFile;
    }
}

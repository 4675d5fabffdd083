/*
 * Runs the external mp3gain program on one file so that its track gain reaches a target volume.
 * The command is built from the target minus a reference of 89, the program's merged output is
 * logged line by line, and a nonzero exit code becomes an IOException.
 */
package mp3tag.mp3GainVolume;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Changes the volume with the mp3gain program, which has to be on the path
 */
public class Mp3GainVolumeImpl implements Mp3GainVolume {

    private static final Logger logger = LogManager.getLogger(Mp3GainVolumeImpl.class);

    private static final String MP3GAIN_PROGRAM = "mp3gain";
    /**
     * The target volume is measured against this value, and only the difference is passed to
     * mp3gain.
     */
    private static final int MP3GAIN_REFERENCE_VOLUME = 89;

    /**
     * Runs mp3gain on the file: applies the track gain for the target volume without clipping warnings
     */
    @Override
    public void analyze(String filePath, int targetVolume) throws IOException, InterruptedException {
        // A target of 98 gives a change of 9, and a target of 85 gives -4.
        int gainChange = targetVolume - MP3GAIN_REFERENCE_VOLUME;
        // The -d option shifts mp3gain's own target by gainChange dB.
        List<String> command = List.of(MP3GAIN_PROGRAM, "-r", "-c", "-d", String.valueOf(gainChange), filePath);
        logger.info("Run " + String.join(" ", command));

        // Merging stderr into stdout lets the single reader below drain both streams; an undrained
        // pipe could fill up and block the child process.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        try (BufferedReader output = new BufferedReader(
                new InputStreamReader(process.getInputStream(), Charset.defaultCharset()))) {
            String line;
            while ((line = output.readLine()) != null) {
                logger.debug(line);
            }
        }

        // This waits only after the output has been read to its end.
        int exitCode = process.waitFor();
        if (exitCode != 0) {
            throw new IOException("mp3gain ended with exit code " + exitCode + " for " + filePath);
        }
        logger.info("Set volume of " + filePath + " to " + targetVolume + " dB");
    }
}

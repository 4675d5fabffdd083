package mp3tag.mp3GainVolume;

import java.io.IOException;

/**
 * Adjusts the volume of mp3 files
 */
public interface Mp3GainVolume {

    /**
     * Analyzes the file and changes its volume to the target volume
     *
     * @param filePath     the mp3 file, changed in place
     * @param targetVolume the target volume in dB
     * @throws IOException          the volume cannot be changed
     * @throws InterruptedException interrupted while waiting for the change
     */
    void analyze(String filePath, int targetVolume) throws IOException, InterruptedException;
}

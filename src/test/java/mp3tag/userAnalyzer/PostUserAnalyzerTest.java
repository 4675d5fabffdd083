package mp3tag.userAnalyzer;

import mp3tag.OpenWindows;

import org.junit.jupiter.api.Test;

/**
 * The anonymous usage data sent at start arrive at the backend stand-in.
 */
class PostUserAnalyzerTest {

    @Test
    void usageDataIsSentAtStart() throws Exception {
        OpenWindows.startProgramOnce();
        // The try block closes the recorder after both lines have arrived: first the request is
        // sent, then the 200 status.
        try (OpenWindows.LogRecorder log = new OpenWindows.LogRecorder()) {
            PostUserAnalyzer.sendUserData();
            log.waitFor("Send POST request to https://rest.tagapp.example/api/v1/user/analyzer");
            log.waitFor("PostHandler: Send POST returns with 200");
        }
    }
}

/*
 * Drives an external youtube-dl or youtube-dlc executable to fetch audio from YouTube, Soundcloud
 * or Vimeo links as mp3 files, using ffmpeg and ffprobe kept in a folder under the working
 * directory. Before a download, a remote JSON endpoint can block the downloader, and a second
 * endpoint can post a notice that is shown once per new notice; the user's answer to that notice
 * decides whether the download dialog opens. checkDependencies must run before the download,
 * update or cache commands, because it sets the executable path they launch. When a file is
 * missing, checkDependencies opens a dialog that watches the folder until all three files appear.
 * A download runs youtube-dl as a child process, turns its progress lines into a 0 to 1 value,
 * collects the paths of the produced mp3 files, and fails if anything is written to the error
 * stream.
 */
package mp3tag.songDownloader;

import de.jensd.fx.glyphs.GlyphsDude;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchService;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Vector;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.ReadOnlyDoubleWrapper;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Separator;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.util.Duration;

import mp3tag.Controller;
import mp3tag.JsonRequestHandler;
import mp3tag.customElements.controlsfx.BlockingRectangle;
import mp3tag.dialogHandler.StaticAlertHandler;
import mp3tag.dialogHandler.StaticDialogHandler;
import mp3tag.property.IPropertyHandler;
import mp3tag.property.PropertyFileHandler;
import mp3tag.utils.exception.YoutubeDLException;
import mp3tag.versionhandler.Version;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

/**
 * Song downloader for Youtube, Soundcloud and Vimeo
 */
public class YoutubeDownloader implements SongDownloader {

    private static final Logger LOGGER = LogManager.getLogger(YoutubeDownloader.class);


    /**
     * Folder name resolved against the process working directory by
     * createMp3TagsForTracksTempDirectory; the three executables are looked up directly inside it,
     * not in subfolders.
     */
    private static final String MP3_TAGS_FILES_DIRECTORY = "mp3TagsForTracks_dl";

    /**
     * REGEX to valid the URL of Soundcloud
     */
    private static final String SOUNDCLOUD_URL_REGEX = "^https?:\\/\\/(soundcloud\\.com|snd\\.sc)\\/(.*)$";


    /**
     * REGEX to valid the URL of Vimeo
     */
    private static final String VIMEO_URL_REGEX = "^https?:\\/\\/(vimeo\\.com)\\/(.*)$";

    private static final String EXE_FILETYPE = ".exe";

    /**
     * Availability endpoint read by checkIsDownloaderAllowed; its JSON is read for available,
     * blockedVersion, message_<language> and, optionally, ffmpegUrl and youtubedlUrl.
     */
    private static final String YOUTUBE_AVAILABLE_URL = "https://rest.songtags.example/api/v1/songdownload/available";
    /**
     * Information endpoint read by showAlertForNewDownloaderInformations; its JSON carries
     * hasInformation and, when that is true, addedTime in yyyy-MM-dd HH:mm:ss form and
     * information_<language>.
     */
    private static final String YOUTUBE_INFORMATION_URL = "https://rest.songtags.example/api/v1/songdownload/information";

    /**
     * REGEX to valid the URL of Youtube Video or Playlist
     */
    private static final String YOUTUBE_URL_REGEX = "^((?:https?:)?\\/\\/)?((?:www|m)\\.)?((?:youtube\\.com|youtu.be))(\\/(?:[\\w\\-]+\\?v=|embed\\/|v\\/)?)([\\w\\-]+)(\\S+)?$";
    /**
     * Download progress: a fraction from 0 to 1 parsed from youtube-dl output, or -2 while a
     * [download] line carries no percentage right after its tag.
     */
    private final ReadOnlyDoubleWrapper progressWrapper = new ReadOnlyDoubleWrapper();

    //Softwares
    /**
     * Windows Filename of FFMPEG (EXE)
     */
    public static final String FFMPEG_EXE = "ffmpeg.exe";
    /**
     * Windows Filename of FFPROBE (EXE)
     */
    public static final String FFPROBE_EXE = "ffprobe.exe";
    /**
     * Windows Filename of YoutubeDL (EXE)
     */
    public static final String YOUTUBE_DL_EXE = "youtube-dl.exe";
    /**
     * Windows Filename of YoutubeDLC (EXE)
     */
    public static final String YOUTUBE_DLC_EXE = "youtube-dlc.exe";

    /**
     * Store for the first-start flag, the last chosen quality and tag-search option, and the time
     * the information alert was last dismissed with opt-out.
     */
    private final IPropertyHandler propertyFileHandler;

    /**
     * Folder into which downloaded mp3 files are written through the --output template;
     * replaceable at runtime through setCurrentDirectoryPath.
     */
    private String currentDirectoryPath;
    /**
     * Executable launched by downloadVideo, isNewVersionOfYouTubeDlAvailable and cleanCache; null
     * until checkDependencies has run, which points it at youtube-dl.exe or, if that is absent,
     * youtube-dlc.exe.
     */
    private Path youtubeDlFile;

    /**
     * If this variable 'true', youtube-DL checks for new update
     */
    private boolean checkForNewVersionOfYouTubeDl = true;

    /**
     * Besides storing its arguments, on the first construction (property deleteYoutubeDlFirstTime
     * absent or true) it removes any youtube-dl.exe already in the helper folder, so the next
     * checkDependencies either falls back to youtube-dlc.exe or asks for the file again. The
     * finally block writes the flag as false even when deletion or folder creation fails, so the
     * attempt is never repeated; a failure is only printed, never thrown.
     */
    public YoutubeDownloader(IPropertyHandler propertyFileHandler, String currentDirectoryPath) {
        this.propertyFileHandler = propertyFileHandler;
        this.currentDirectoryPath = currentDirectoryPath;

        //First start of the application since the boolean propertie is not existing
        if (propertyFileHandler.getProperty("deleteYoutubeDlFirstTime", "true").equals("true")) {
            try {
                //Delete the current youtubeDL file
                Path youtubeDlFile = Paths.get(createMp3TagsForTracksTempDirectory().toString(), YOUTUBE_DL_EXE);
                if (Files.exists(youtubeDlFile)) {
                    Files.delete(youtubeDlFile);
                }
            } catch (IOException | YoutubeDLException e) {
                e.printStackTrace();
            } finally {
                //Set property so the delete only happens once
                propertyFileHandler.setProperty("deleteYoutubeDlFirstTime", "false");
            }
        }
    }

    /**
     * Classifies a link by trying the YouTube pattern first, then Soundcloud, then Vimeo, with
     * NONE for anything else. A YouTube link counts as a playlist merely by containing list=, so a
     * watch link carrying both v= and list= yields YOUTUBE_PLAYLIST. The Soundcloud and Vimeo
     * patterns require an http or https scheme, while the YouTube one also accepts a link without
     * a scheme.
     */
    public static VideoSource getVideoSource(String youtubeLink) {
        if (youtubeLink.matches(YOUTUBE_URL_REGEX)) {
            //Playlist or Video URL
            if (youtubeLink.contains("list=")) {
                return VideoSource.YOUTUBE_PLAYLIST;
            } else {
                return VideoSource.YOUTUBE;
            }
        } else if (youtubeLink.matches(SOUNDCLOUD_URL_REGEX)) {
            //Soundcloud link
            return VideoSource.SOUNDCLOUD;
        } else if (youtubeLink.matches(VIMEO_URL_REGEX)) {
            //Vimeo link
            return VideoSource.VIMEO;
        }
        return VideoSource.NONE;
    }

    public double getProgress() {
        return progressProperty().get();
    }

    @Override
    public ReadOnlyDoubleProperty progressProperty() {
        // Returns the wrapper itself, typed as read-only, so listeners bound here see every value
        // downloadVideo sets.
        return progressWrapper;
    }

    /**
     * Open Downloader dialog and show information dialog only if the information has changed since the last dialog has shown
     *
     * @return optional which includes the url open or null (if the dialog was canceled)
     */
    @Override
    public Optional<List<SongDownloaderObject>> openDownloadDialog() {
        LOGGER.info(() -> "Open download dialog");
        // A false answer means the information alert was cancelled; the download dialog is then
        // never shown and an empty Optional is returned.
        boolean goToDownloader = showAlertForNewDownloaderInformations();
        if (goToDownloader) {
            SongDownloaderDialog songDownloaderDialog = new SongDownloaderDialog();
            Optional<List<SongDownloaderObject>> songDownloadDialog = songDownloaderDialog.createSongDownloadDialog();
            songDownloadDialog.ifPresent(songDownloaderObjects -> {
                // Only the first entry's audio quality and tag-search choice are persisted; an
                // empty list saves nothing but is still returned to the caller.
                if (songDownloaderObjects.size() > 0) {
                    LOGGER.info(() -> "Download song for song " + songDownloaderObjects.get(0).getDownloadLink());
                    propertyFileHandler.setProperty("songDownloaderQuality", songDownloaderObjects.get(0).getAudioQuality().toString());
                    propertyFileHandler.setProperty("songDownloaderStartTagSearch", "" + songDownloaderObjects.get(0).isTagSearch());
                    // The online sync goes through the shared PropertyFileHandler instance rather
                    // than the injected handler, and runs only when synchronizeSettings is true.
                    PropertyFileHandler propertyHandler = PropertyFileHandler.getInstance();
                    if (Boolean.parseBoolean(propertyHandler.getProperty("synchronizeSettings", "false"))) {
                        propertyHandler.saveSettingsOnline();
                    }
                }
            });
            return songDownloadDialog;
        }

        return Optional.empty();

    }

    /**
     * Check if the downloader is available for this version.
     * If it is blocked, an error alert with the server message is shown.
     *
     * @return the download urls of the dependencies or null if the downloader is blocked or the request fails
     */
    public DownloadUrls checkIsDownloaderAllowed() {
        // The block applies only when available is false and blockedVersion compares at least
        // 4.6.0; if available is false but blockedVersion compares lower, the method falls through
        // and returns URLs as if allowed. The error alert text comes from message_<language>,
        // using the Language property with en as fallback.
        JsonRequestHandler jsonRequestHandler = new JsonRequestHandler();
        JSONObject jsonObject = null;
        try {
            jsonObject = jsonRequestHandler.readJsonFromUrl(YOUTUBE_AVAILABLE_URL);
            if (!jsonObject.getBoolean("available") && new Version(jsonObject.getString("blockedVersion")).compareTo(new Version("4.6.0")) >= 0) {
                LOGGER.warn("Youtube-Downloader is not available " + jsonObject.toString());
                String currentLanguage = PropertyFileHandler.getInstance().getProperty("Language", "en");
                StaticAlertHandler.createAlert(Alert.AlertType.ERROR, "", jsonObject.getString("message_" + currentLanguage));
                return null;
            }
        } catch (IOException e) {
            // A read failure is reported the same way as a block: null is returned, so callers
            // must handle null in both cases.
            IPropertyHandler.logger.error("Cannot read youtube available url", e);
            return null;
        }
        // optString does not throw when a URL key is absent, so a response lacking ffmpegUrl or
        // youtubedlUrl still yields a DownloadUrls object.
        return new DownloadUrls(jsonObject.optString("ffmpegUrl"), jsonObject.optString("youtubedlUrl"));
    }

    /**
     * Validates the link with getVideoSource before launching anything, so NONE links throw
     * YoutubeDLException without starting a process. The result pairs the dialog's video
     * information with the file paths collected by downloadVideo; checkDependencies must have run
     * earlier so that youtubeDlFile is set.
     */
    @Override
    public DownloadedSongInformation startDownload(SongDownloaderObject downloaderObject) throws IOException, InterruptedException, YoutubeDLException {
        //Check if the given text is a Youtube/Soundcloud/Vimeo Link
        if (getVideoSource(downloaderObject.getDownloadLink()) != VideoSource.NONE) {
            LOGGER.info(() -> "Download song " + downloaderObject.getDownloadLink());
            return new DownloadedSongInformation(downloaderObject.getVideoInformation(), downloadVideo(downloaderObject));
        }
        LOGGER.info(() -> "Not a valid link " + downloaderObject.getDownloadLink());
        throw new YoutubeDLException("Not a valid link " + downloaderObject, downloaderObject.getDownloadLink());
    }

    /**
     * Run the update of youtube-dl (only once per instance)
     */
    @Override
    public void isNewVersionOfYouTubeDlAvailable() throws IOException, InterruptedException {
        //Only check once
        if (checkForNewVersionOfYouTubeDl) {
            // The flag is cleared before the process starts, so a failed or slow update is not
            // retried by later calls on this instance.
            LOGGER.info(() -> "Check for new version of youtube-dl");
            checkForNewVersionOfYouTubeDl = false;
            Vector<String> cmdvector = new Vector<>();
            cmdvector.add(youtubeDlFile.toAbsolutePath().toString());
            // --update makes the executable replace itself; the messages below are only logged,
            // and nothing is returned to the caller.
            cmdvector.add("--update");

            String[] cmdarray = new String[cmdvector.size()];
            cmdvector.toArray(cmdarray);
            LOGGER.info(() -> "Start " + Arrays.toString(cmdarray));

            ProcessBuilder processBuilder = new ProcessBuilder(cmdarray);
            Process youtubeDL = processBuilder.start();
            // Standard output is decoded as ISO-8859-1 and errors as UTF-8, the same pairing
            // downloadVideo uses.
            BufferedReader stdInput = new BufferedReader(new InputStreamReader(youtubeDL.getInputStream(), StandardCharsets.ISO_8859_1));
            BufferedReader stdError = new BufferedReader(new InputStreamReader(youtubeDL.getErrorStream(), StandardCharsets.UTF_8));
            String updateOutput;
            // Standard output is drained completely before the error stream is read; each line is
            // lower-cased and checked against three known messages, and any other line is ignored.
            while ((updateOutput = stdInput.readLine()) != null) {
                if (updateOutput.toLowerCase().equalsIgnoreCase("youtube-dl is up-to-date")) {
                    LOGGER.info("youtube-dl is up to date");
                } else if (updateOutput.toLowerCase().startsWith("updating to version")) {
                    LOGGER.info("New version of youtube-dl. Updating...");
                } else if (updateOutput.toLowerCase().startsWith("updated youtube-dl to version")) {
                    LOGGER.info(updateOutput);
                }
            }
            while ((updateOutput = stdError.readLine()) != null) {
                LOGGER.error("Error youtube downloader " + updateOutput);
            }
            // Waits at most three minutes for the process to exit; whether it exited is not
            // checked.
            youtubeDL.waitFor(3, TimeUnit.MINUTES);
        }

    }

    /**
     * Calls checkDependencies with a default DownloadUrls, so missing files bring up the same
     * file-request dialog. --rm-cache-dir runs only once all files are present, and its output is
     * never read.
     */
    public void cleanCache() throws YoutubeDLException, IOException, InterruptedException {
        if(checkDependencies(new DownloadUrls())){
            Vector<String> cmdvector = new Vector<>();
            cmdvector.add(youtubeDlFile.toAbsolutePath().toString());
            cmdvector.add("--rm-cache-dir");

            String[] cmdarray = new String[cmdvector.size()];
            cmdvector.toArray(cmdarray);
            LOGGER.info(() -> "Start " + Arrays.toString(cmdarray));

            ProcessBuilder processBuilder = new ProcessBuilder(cmdarray);
            Process youtubeCacheClean = processBuilder.start();
            // Blocks the caller for up to three minutes while youtube-dl clears its cache folder.
            youtubeCacheClean.waitFor(3, TimeUnit.MINUTES);
        }

    }

    public void setCurrentDirectoryPath(String newDirectoryPath) {
        // Affects only downloads started afterwards, since the output path is built when
        // downloadVideo assembles its command.
        this.currentDirectoryPath = newDirectoryPath;
    }

    /**
     * check if files are available on the OS
     */
    public boolean checkDependencies(DownloadUrls downloadUrls) throws YoutubeDLException {
        // Always re-resolves youtubeDlFile, preferring youtube-dl.exe and switching to
        // youtube-dlc.exe only when the former is missing; if neither exists, youtubeDlFile ends
        // up pointing at the missing youtube-dlc.exe. With all three files present it returns true
        // without any UI. Otherwise it blocks in the file dialog and returns that dialog's result,
        // where an empty Optional counts as false.
        LOGGER.info(() -> "Check for depended files are available");

        Path directory = createMp3TagsForTracksTempDirectory();
        Path ffmpegFile = Paths.get(directory.toString(), FFMPEG_EXE);
        Path ffprobeFile = Paths.get(directory.toString(), FFPROBE_EXE);
        youtubeDlFile = Paths.get(directory.toString(), YOUTUBE_DL_EXE);
        //Fall back to youtube-dlc if youtube-dl is missing
        if (Files.notExists(youtubeDlFile, LinkOption.NOFOLLOW_LINKS)) {
            youtubeDlFile = Paths.get(directory.toString(), YOUTUBE_DLC_EXE);
        }

        // Existence is tested without following symbolic links, so a link file counts as present
        // by its own existence.
        if (Files.notExists(ffmpegFile, LinkOption.NOFOLLOW_LINKS) || Files.notExists(ffprobeFile, LinkOption.NOFOLLOW_LINKS)
                || Files.notExists(youtubeDlFile, LinkOption.NOFOLLOW_LINKS)) {
            LOGGER.info("Necessary file is missing - show alert");
            //Tell the user that he have to download the files and add it to a special directory
            return openAdditionalFilesAlert(directory, downloadUrls).orElse(false);
        } else {
            return true;
        }
    }

    /**
     * Create an alert only once when the information has changed
     *
     * @return on success it will return true (or if it fails)
     */
    private boolean showAlertForNewDownloaderInformations() {
        // The boolean answers whether the download dialog may open. It is true when there is no
        // notice, when the notice was already seen, when the notice is confirmed, or when the
        // request fails; it is false only when the alert is dismissed without the default button.
        JsonRequestHandler jsonRequestHandler = new JsonRequestHandler();
        try {
            //Request latest information
            JSONObject informationJsonObject = jsonRequestHandler.readJsonFromUrl(YOUTUBE_INFORMATION_URL);
            if (!informationJsonObject.getBoolean("hasInformation")) {
                return true;
            }
            //Compare date added to the information with date saved in the properties
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
            // Both timestamps use the same pattern; a property never written falls back to
            // IPropertyHandler.DEFAULT_DATE, so the alert shows for any server time after that
            // default.
            LocalDateTime addedTimeFromServer = LocalDateTime.parse(informationJsonObject.getString("addedTime"), formatter);
            LocalDateTime informationLastSeenFromProperties = LocalDateTime.parse(
                    propertyFileHandler.getProperty("songDownloaderInformationLastSeen", IPropertyHandler.DEFAULT_DATE), formatter);

            //Add time of the user was seen the information is before the time added of the server information
            if (informationLastSeenFromProperties.isBefore(addedTimeFromServer)) {
                //Create Alert information
                BlockingRectangle.getInstance().showBlockingRectangle(true);
                // The alert text comes from information_<language>, with en as the language
                // fallback; the blocking rectangle raised just above is lowered again on both the
                // confirm and the cancel branches below.
                String currentLanguage = PropertyFileHandler.getInstance().getProperty("Language", "en");
                // Set through the alert's opt-out callback and read only after showAndWait has
                // returned.
                AtomicBoolean dontShowInformationAgain = new AtomicBoolean(false);
                Alert alert = StaticAlertHandler.createAlertWithOptOut(
                        Alert.AlertType.INFORMATION, Controller.resourceBundle.getString("youtubeDownloader.alert.information.title"),
                        null, informationJsonObject.getString("information_" + currentLanguage),
                        Controller.resourceBundle.getString("youtubeDownloader.alert.information.optOutMessage"),
                        dontShowInformationAgain::set,
                        new ButtonType(Controller.resourceBundle.getString("youtubeDownloader.alert.information.next"),
                                ButtonBar.ButtonData.YES), new ButtonType(Controller.resourceBundle.getString("youtubeDownloader.alert.information.cancel"),
                                ButtonBar.ButtonData.CANCEL_CLOSE));
                //Open the Dialog and wait for the answer
                Optional<? extends ButtonType> result = alert.showAndWait().filter(t -> t.getButtonData().isDefaultButton());
                // Only the Next button, whose YES data counts as a default button, survives the
                // filter; Cancel (CANCEL_CLOSE) or closing the window leaves the Optional empty.
                if (result.isPresent()) {
                    BlockingRectangle.getInstance().showBlockingRectangle(false);
                    //Alert was confirmed(not cancel):
                    //on opt out the preference will be saved for showing the alert again
                    if (dontShowInformationAgain.get()) {
                        // Saving the current time as last seen hides this notice until the server
                        // posts one with a later addedTime. Without opt-out nothing is stored and
                        // the alert returns on the next open; both paths return true.
                        propertyFileHandler.setProperty("songDownloaderInformationLastSeen", LocalDateTime.now().format(formatter));
                        return true;
                    }
                    return true;
                } else {
                    BlockingRectangle.getInstance().showBlockingRectangle(false);
                    return false;
                }
            } else {
                //The time last seen is after the time added from latest information
                return true;
            }
        } catch (IOException e) {
            // An unreachable endpoint lets the download dialog open, exactly like a response
            // without a notice.
            IPropertyHandler.logger.error("Cannot read youtube information url", e);
            //Return true when the process fails
            return true;
        }
    }

    /**
     * Open alert and let the user download the additional files
     *
     * @param directory watch for changes
     * @return true if all files are available
     */
    private Optional<Boolean> openAdditionalFilesAlert(Path directory, DownloadUrls downloadUrls) {
        // Written only by the watcher's success handler and read by the result converter, so the
        // dialog yields true only when it closed because every file appeared, and false when the
        // user cancels.
        AtomicBoolean allFilesAdded = new AtomicBoolean(false);
        //Create dialog
        Dialog additionalFilesDialog = StaticDialogHandler.buildDialog(
                Controller.resourceBundle.getString("youtubeDownloader.dialogAdditionalFiles.title"),
                Controller.resourceBundle.getString("youtubeDownloader.dialogAdditionalFiles.content"), true);
        additionalFilesDialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        // Hiding OK leaves Cancel as the only button; otherwise the dialog closes itself from the
        // watcher's success handler.
        additionalFilesDialog.getDialogPane().lookupButton(ButtonType.OK).setVisible(false);

        //Create layout
        VBox dialogContent = new VBox(10);

        FontAwesomeIcon timesCircle = FontAwesomeIcon.TIMES_CIRCLE;
        // Red cross style for missing files; checkFilesInDirectory swaps in a green check with the
        // same size and font family.
        String style = String.format("-fx-text-fill: %s;" +
                "-fx-fill: %s;" +
                "-fx-font-family: %s; -fx-font-size: %s;", "red", "red", timesCircle.getFontFamily(), "1.5em");

        //Create icons and text to the dependenacy file with different status (each of each file)
        HBox ffmpegFileHBox = new HBox(10, createGlpyphsIcon(timesCircle, style), new Text(FFMPEG_EXE));
        // Each HBox keeps its status icon at child index 0, the slot that checkFilesInDirectory
        // replaces.
        HBox ffprobeFileHBox = new HBox(10, createGlpyphsIcon(timesCircle, style), new Text(FFPROBE_EXE));
        //FFMPEG download section
        Hyperlink ffmpegHyperlink = new Hyperlink(DownloadUrls.DEFAULT_FFMPEG_URL);
        // The ffmpeg link always uses DownloadUrls.DEFAULT_FFMPEG_URL, while the youtube-dl link
        // below uses the URL from the passed DownloadUrls.
        ffmpegHyperlink.setOnAction(event -> Controller.openExternalWebsite(DownloadUrls.DEFAULT_FFMPEG_URL));
        TextFlow descriptionFFMpegDownload = new TextFlow(
                new Text(Controller.resourceBundle.getString("youtubeDownloader.dialogAdditionalFiles.ffmpeg.instruction.part1")),
                ffmpegHyperlink,
                new Text(Controller.resourceBundle.getString("youtubeDownloader.dialogAdditionalFiles.ffmpeg.instruction.part2"))
        );
        Separator separator = new Separator();
        descriptionFFMpegDownload.setPrefWidth(400d);
        descriptionFFMpegDownload.setPadding(new Insets(0, 0, 5, 30));

        //Youtube-DL download section
        HBox youtubeDlFileHBox = new HBox(10, createGlpyphsIcon(timesCircle, style), new Text(YOUTUBE_DL_EXE +" / "+YOUTUBE_DLC_EXE));
        // A single row covers both youtube-dl.exe and youtube-dlc.exe, matching checkDependencies,
        // which accepts either.
        Hyperlink youtubeDlHyperlink = new Hyperlink(downloadUrls.getYoutubeDlUrl());
        Tooltip tooltip = new Tooltip(Controller.resourceBundle.getString("youtubeDownloader.dialogAdditionalFiles.youtubedl.tooltip"));
        // A 50 ms delay makes the tooltip appear almost as soon as the pointer rests on the link.
        tooltip.setShowDelay(Duration.millis(50));
        youtubeDlHyperlink.setTooltip(tooltip);
        youtubeDlHyperlink.setOnAction(event -> Controller.openExternalWebsite(downloadUrls.getYoutubeDlUrl()));
        TextFlow descriptionYoutubeDlDownload = new TextFlow(
                new Text(Controller.resourceBundle.getString("youtubeDownloader.dialogAdditionalFiles.youtubedl.instruction")),
                youtubeDlHyperlink
        );
        descriptionYoutubeDlDownload.setPrefWidth(400d);
        descriptionYoutubeDlDownload.setPadding(new Insets(0, 0, 5, 30));

        //Copy files to the directory:
        Hyperlink directoryHyperlink = new Hyperlink(directory.toString());
        // Opens the helper folder with the desktop's default handler; failures are only logged.
        directoryHyperlink.setOnAction(event -> {
            try {
                Desktop.getDesktop().open(directory.toFile());
            } catch (IOException ioException) {
                IPropertyHandler.logger.error("Cannot open Directory " + directory.toString(), ioException);
            }
        });
        TextFlow copyInstructions = new TextFlow(
                new Text(Controller.resourceBundle.getString("youtubeDownloader.dialogAdditionalFiles.copy.instruction.part1")),
                directoryHyperlink,
                new Text(Controller.resourceBundle.getString("youtubeDownloader.dialogAdditionalFiles.copy.instruction.part2"))
        );
        copyInstructions.setPrefWidth(400d);
        copyInstructions.setPadding(new Insets(30, 0, 5, 0));

        //Add Files to the dependency layout
        dialogContent.getChildren().addAll(ffmpegFileHBox, ffprobeFileHBox, descriptionFFMpegDownload, separator, youtubeDlFileHBox, descriptionYoutubeDlDownload, copyInstructions);
        additionalFilesDialog.getDialogPane().setContent(dialogContent);

        //Check current files and set the status
        try (Stream<Path> directoryFiles = Files.list(directory)) {
            // Marks files already present before watching begins, so a partly filled folder shows
            // its green rows at once; a listing failure leaves all rows red.
            checkFilesInDirectory(directoryFiles.map(p -> p.getFileName().toString()).collect(Collectors.toList()), ffmpegFileHBox, ffprobeFileHBox, youtubeDlFileHBox);
        } catch (IOException e) {
            IPropertyHandler.logger.error("Cannot list files of directory " + directory, e);
        }

        // Watch services are created from the folder's own file system.
        FileSystem fs = directory.getFileSystem();

        try {
            // Each run of the task opens a fresh WatchService, registers the folder for create,
            // modify and delete events, blocks in take() until one event arrives, closes the
            // service and returns the folder's current file names. Cancelling the service
            // interrupts that wait, which is how closing the dialog ends the background thread.
            Service<List<String>> youtubeDlCheckFilesService = new Service<List<String>>() {
                @Override
                protected Task<List<String>> createTask() {
                    return new Task<List<String>>() {
                        @Override
                        protected List<String> call() throws Exception {
                            try (WatchService watchService = fs.newWatchService()) {
                                directory.register(watchService, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY, StandardWatchEventKinds.ENTRY_DELETE);

                                //Wait for the next change in the directory
                                watchService.take();
                            }
                            try (Stream<Path> directoryFiles = Files.list(directory)) {
                                return directoryFiles.map(p -> p.getFileName().toString()).collect(Collectors.toList());
                            }
                        }
                    };
                }
            };
            youtubeDlCheckFilesService.start();
            // a cancelled dialog stops the watch of the directory
            additionalFilesDialog.setOnHidden(event -> youtubeDlCheckFilesService.cancel());

            // Runs on the FX thread. Example: a listing with ffmpeg.exe and youtube-dlc.exe but no
            // ffprobe.exe counts as missing, so restart() begins a new watch. Once ffmpeg.exe,
            // ffprobe.exe and either youtube executable are all present, the dialog closes.
            youtubeDlCheckFilesService.setOnSucceeded(event -> {

                checkFilesInDirectory(youtubeDlCheckFilesService.getValue(), ffmpegFileHBox, ffprobeFileHBox, youtubeDlFileHBox);
                //Check if all files are from youtube-dl/youtube-dlc, ffmpeg and ffprobe are available
                boolean hasMissingFiles = !youtubeDlCheckFilesService.getValue().contains(FFMPEG_EXE) || !youtubeDlCheckFilesService.getValue().contains(FFPROBE_EXE)
                        || !CollectionUtils.containsAny(youtubeDlCheckFilesService.getValue(), Arrays.asList(YOUTUBE_DL_EXE, YOUTUBE_DLC_EXE));

                if (hasMissingFiles) {
                    youtubeDlCheckFilesService.restart();
                } else {
                    // youtube-dl.exe wins when both are present. If only youtube-dlc.exe arrived,
                    // youtubeDlFile keeps the youtube-dlc.exe path, which checkDependencies
                    // already set because it falls back to it whenever youtube-dl.exe is missing.
                    if (youtubeDlCheckFilesService.getValue().contains(YOUTUBE_DL_EXE)) {
                        youtubeDlFile = Paths.get(directory.toString(), YOUTUBE_DL_EXE);
                    }
                    // The flag must be set before close(), because closing runs the result
                    // converter that reads it.
                    allFilesAdded.set(true);
                    additionalFilesDialog.close();
                }

            });

            //set value to the dialog is only when no file is missing
            additionalFilesDialog.setResultConverter(dialogButton -> allFilesAdded.get());
            // showAndWait blocks this caller while nested FX events keep the watcher handlers
            // running. Closing takes the Cancel button through the converter, so the Optional
            // holds true or false.
            return additionalFilesDialog.showAndWait();

        } catch (Exception e) {
            // If the service or dialog setup throws, the error is logged and an empty Optional is
            // returned, which checkDependencies treats as false.
            IPropertyHandler.logger.error("Cannot watch directory changes");
        }
        return Optional.empty();
    }

    /**
     * If file exists, the status icon will change to a icon with a checkmark
     */
    private void checkFilesInDirectory(List<String> directoryFiles, HBox ffmpeg, HBox ffprobe, HBox youtubeDl) {
        // Only ever replaces icons with the check mark and never restores the cross, so a row
        // stays green even if its file is later removed. File names are compared exactly,
        // including case and the .exe suffix.
        FontAwesomeIcon checkCircleIcon = FontAwesomeIcon.CHECK_CIRCLE;
        String style = String.format("-fx-text-fill: %s;" +
                "-fx-fill: %s;" +
                "-fx-font-family: %s; -fx-font-size: %s;", "darkgreen", "darkgreen", checkCircleIcon.getFontFamily(), "1.5em");

        if (directoryFiles.contains(FFMPEG_EXE)) {
            ffmpeg.getChildren().set(0, createGlpyphsIcon(checkCircleIcon, style));
        }
        if (directoryFiles.contains(FFPROBE_EXE)) {
            ffprobe.getChildren().set(0, createGlpyphsIcon(checkCircleIcon, style));
        }
        if (directoryFiles.contains(YOUTUBE_DL_EXE) || directoryFiles.contains(YOUTUBE_DLC_EXE)) {
            youtubeDl.getChildren().set(0, createGlpyphsIcon(checkCircleIcon, style));
        }
    }


    private Node createGlpyphsIcon(FontAwesomeIcon fontAwesomeIcon, String style) {
        // GlyphsDude renders the FontAwesome glyph as a Text node; the inline style supplies its
        // colour through both text-fill and fill, and also sets its size.
        Text icon = GlyphsDude.createIcon(fontAwesomeIcon);
        icon.setStyle(style);
        return icon;
    }

    /**
     * Download the audio of the given link with youtube-dl and convert it to mp3
     *
     * @return a list of all file path of the downloaded files
     * @throws YoutubeDLException if youtube-dl writes to the error output
     */
    private List<String> downloadVideo(SongDownloaderObject songDownloaderObject) throws IOException, InterruptedException, YoutubeDLException {
        // Builds the youtube-dl command line in a fixed order, with the link last. Example with no
        // playlist options and no proxy: exe, --extract-audio, --no-call-home, --no-playlist,
        // --audio-format, mp3, --ignore-config, --audio-quality, <quality>, --output,
        // <folder>/%(title)s.%(ext)s, <link>. It requires youtubeDlFile from checkDependencies and
        // blocks the calling thread until the output stream ends.
        LOGGER.info(() -> "Start video download of " + songDownloaderObject.getDownloadLink());
        //Start to create the Arraylist for executing youtube-dl
        Vector<String> cmdvector = new Vector<>();
        cmdvector.add(youtubeDlFile.toAbsolutePath().toString());
        //Extract audio only
        cmdvector.add("--extract-audio");
        cmdvector.add("--no-call-home");

        //Handle Playlist.
        if (songDownloaderObject.getPlaylistOptions() == null) {
            //We want to download only the song itself, not all files
            cmdvector.add("--no-playlist");
        } else {
            // With playlist options, start, end and item range are each passed only when
            // non-empty, and they may be combined; no --no-playlist is added in this branch.
            if (StringUtils.isNotEmpty(songDownloaderObject.getPlaylistOptions().getStartVideo())) {
                cmdvector.add("--playlist-start");
                cmdvector.add(songDownloaderObject.getPlaylistOptions().getStartVideo());
            }
            if (StringUtils.isNotEmpty(songDownloaderObject.getPlaylistOptions().getEndVideo())) {
                cmdvector.add("--playlist-end");
                cmdvector.add(songDownloaderObject.getPlaylistOptions().getEndVideo());
            }
            if (StringUtils.isNotEmpty(songDownloaderObject.getPlaylistOptions().getVideoRange())) {
                cmdvector.add("--playlist-items");
                cmdvector.add(songDownloaderObject.getPlaylistOptions().getVideoRange());
            }
        }

        cmdvector.add("--audio-format");
        cmdvector.add("mp3");

        //Always ignore configuration
        cmdvector.add("--ignore-config");
        //Add proxy if needed
        if (propertyFileHandler.getProperty("httpsProxyUrl") != null && StringUtils.isNotEmpty(propertyFileHandler.getProperty("httpsProxyUrl"))) {
            // The proxy is passed as host:port built from httpsProxyUrl and httpsProxyPort, and is
            // added only when the URL property is non-empty.
            cmdvector.add("--proxy");
            cmdvector.add(propertyFileHandler.getProperty("httpsProxyUrl")+":"+ propertyFileHandler.getProperty("httpsProxyPort"));
        }
        cmdvector.add("--audio-quality");
        cmdvector.add(songDownloaderObject.getAudioQuality().toString());
        cmdvector.add("--output");
        // youtube-dl expands %(title)s and %(ext)s per item, so each playlist entry gets its own
        // file named after its title in currentDirectoryPath.
        cmdvector.add(currentDirectoryPath + FileSystems.getDefault().getSeparator() + "%(title)s.%(ext)s");
        cmdvector.add(songDownloaderObject.getDownloadLink());

        //convert the strings to string array and run youtube-dl with the given arguments
        String[] cmdarray = new String[cmdvector.size()];
        cmdvector.toArray(cmdarray);
        LOGGER.info(() -> "Start download with youtube.dl " + Arrays.toString(cmdarray));

        ProcessBuilder processBuilder = new ProcessBuilder(cmdarray);

        Process youtubeDL = processBuilder.start();
        BufferedReader stdInput = new BufferedReader(new InputStreamReader(youtubeDL.getInputStream(), StandardCharsets.ISO_8859_1));
        BufferedReader stdError = new BufferedReader(new InputStreamReader(youtubeDL.getErrorStream(), StandardCharsets.UTF_8));
        // the error output is read beside the output, so that a full error pipe does not block youtube-dl
        CompletableFuture<List<String>> errorLines = CompletableFuture.supplyAsync(() -> stdError.lines().collect(Collectors.toList()));
        String s;

        //youtube-dl will print the message with a different charset :[(
        List<String> filePath = new ArrayList<>();
        // Each output line is logged, checked for progress, and checked for the two ffmpeg
        // messages that name a result file.
        while ((s = stdInput.readLine()) != null) {
            LOGGER.info("youtube-dl output " + s);
            if (s.startsWith("[download]")) {
                // Example: "[download]  45.3% of 3.50MiB" gives group 2 = 45.3, so progress
                // becomes 0.453. "[download] Destination: x.webm" has no number right after the
                // tag, so progress is set to -2.
                Pattern pattern = Pattern.compile("\\[download\\](\\s)*(\\d*\\.\\d*).*");
                Matcher m = pattern.matcher(s);
                if (m.find()) {
                    //Convert the read value to double (which progress bar expected is)
                    progressWrapper.set(Double.parseDouble(m.group(2)) / 100d);
                } else {
                    //Set progress negative to show scanning animation
                    progressWrapper.set(-2d);
                }
            }
            // A freshly converted file is recorded from its Destination line; a file that already
            // exists is recorded from the "Post-process file ... exists, skipping" line, so reruns
            // still report their paths.
            if (s.startsWith("[ffmpeg] Destination: ")) {
                filePath.add(s.replace("[ffmpeg] Destination: ", ""));
            }
            if (s.startsWith("[ffmpeg] Post-process file ")) {
                filePath.add(s.replace("[ffmpeg] Post-process file ", "").replace(" exists, skipping", ""));
            }
        }

        //Read all errors
        List<String> errors = errorLines.join();
        // The error list is complete once join has returned, because the reader only finishes at
        // the end of the error stream.
        stdInput.close();
        stdError.close();
        // Any line at all on the error stream fails the whole download: the first line is logged,
        // the process is destroyed and YoutubeDLException is thrown, even if files were already
        // produced.
        if (!errors.isEmpty()) {
            s = errors.get(0);
            YoutubeDLException youtubeDLException = new YoutubeDLException("Error when try to download " + songDownloaderObject.getDownloadLink());
            LOGGER.error("Error youtube downloader " + s, youtubeDLException);
            youtubeDL.destroy();
            throw youtubeDLException;
        }
        // Reached only when the error stream was empty; waits up to five minutes for exit and
        // returns the paths, possibly none, in output order.
        youtubeDL.waitFor(5, TimeUnit.MINUTES);
        return filePath;

    }

    /**
     * Resolves the folder against the process working directory, so every instance started from
     * the same directory shares it. createDirectory creates only the last level, and the path is
     * returned whether or not it was just created.
     */
    @NotNull
    private Path createMp3TagsForTracksTempDirectory() throws YoutubeDLException {
        Path path = Paths.get("").toAbsolutePath();
        //Add Directory only for downloaded files
        Path directory = Paths.get(path.toString(), MP3_TAGS_FILES_DIRECTORY);
        LOGGER.info(() -> "Create temporary directory to " + path);
        if (Files.notExists(directory)) {
            try {
                Files.createDirectory(directory);
            } catch (IOException e) {
                throw new YoutubeDLException("Cannot create directory " + directory);
            }
        }
        return directory;
    }

}

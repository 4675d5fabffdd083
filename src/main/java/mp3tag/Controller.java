/*
 * Runs the main window of an MP3 tag editor: files from a folder, drops, the file chooser or the
 * Windows-only downloader go into one shared list shown in a table. Each selection change installs
 * an empty, single or multiple selection handler, which fills the form and acts on the chosen
 * rows. Tag searches first collect album lists from several tag managers in the background, then
 * load the songs of the chosen album for that handler. Saving, login, tips and message checks run
 * as background tasks that report back on the JavaFX thread. A language change reloads the view
 * and passes the folder and save format through static fields.
 */
package mp3tag;

import com.github.fsmeins.traynotification.notification.NotificationType;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.UnsupportedTagException;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.channels.ClosedByInterruptException;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Slider;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.StackPane;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.util.Duration;
import javafx.util.StringConverter;

import mp3tag.connectionHandler.GetHandler;
import mp3tag.connectionHandler.PostHandler;
import mp3tag.customElements.controlsfx.BlockingRectangle;
import mp3tag.customElements.controlsfx.MaskerPane;
import mp3tag.dialogHandler.ContactUsDialogHandler;
import mp3tag.dialogHandler.SongFileDialogHandler;
import mp3tag.dialogHandler.StaticAlertHandler;
import mp3tag.dialogHandler.StaticDialogHandler;
import mp3tag.dialogHandler.StaticNotificationHandler;
import mp3tag.items.FXButtonHandler;
import mp3tag.items.FXID3TagMainFields;
import mp3tag.items.FXSearchFields;
import mp3tag.items.Genre;
import mp3tag.items.Mp3TableFile.Mp3TableFile;
import mp3tag.items.Mp3TagObject;
import mp3tag.items.SongInformationObject;
import mp3tag.items.TemporaryFileHandler;
import mp3tag.jsonMessages.MessageHandler;
import mp3tag.manipulateAudio.ManipulateAudio;
import mp3tag.property.IPropertyHandler;
import mp3tag.property.PropertyFileHandler;
import mp3tag.selectionHandler.AbstractSelectionHandler;
import mp3tag.selectionHandler.EmtpySelectionHandler;
import mp3tag.selectionHandler.MultipleFileSelectionHandler;
import mp3tag.selectionHandler.SingleFileSelectionHandler;
import mp3tag.settings.SettingsDialogController;
import mp3tag.settings.proxy.ProxyHandler;
import mp3tag.songDownloader.DownloadUrls;
import mp3tag.songDownloader.DownloadedSongInformation;
import mp3tag.songDownloader.SongDownloaderObject;
import mp3tag.songDownloader.VideoInformation;
import mp3tag.songDownloader.YoutubeDownloader;
import mp3tag.tagManager.AbstractTagManager;
import mp3tag.tagManager.AlbumListObject;
import mp3tag.tagManager.AppleTagManager;
import mp3tag.tagManager.DeezerTagManager;
import mp3tag.tagManager.SpotifyTagManager;
import mp3tag.user.UserController;
import mp3tag.user.UserData;
import mp3tag.user.UserLoginDialog;
import mp3tag.user.UserRegisterController;
import mp3tag.userAnalyzer.PostUserAnalyzer;
import mp3tag.utils.OSValidator;
import mp3tag.utils.Wrapper;
import mp3tag.utils.exception.EmptyResultException;
import mp3tag.utils.exception.VelocityFilenameException;
import mp3tag.utils.exception.YoutubeDLException;
import mp3tag.versionhandler.VersionHandler;
import mp3tag.wizard.FirstStartWizard;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

/**
 * Hauptklasse, in dem alle Aktionen verwaltet werden.
 *
 */
@SuppressWarnings("Duplicates")
public class Controller implements IController {
    private static final Logger logger = LogManager.getLogger(Controller.class);

    /** ending used for MP3 files. */
    private static final String MP3_FILE_ENDING = ".mp3";

    /**
     * Save format of a view that a language change replaces. It is set in changeLanguage and, when
     * non-null, is applied to the save format box of the next view once its automatic login check
     * has finished.
     */
    public static String SAVE_FORMAT_TMP;

    /**
     * Text shown in form fields when the selected files hold different values for a tag. It is
     * read from the resource bundle in initialize, so it follows the current language.
     */
    public static String PLACEHOLDER_FOR_DIFFERENT_TAGS;
    /**
     * Bundle of the current view, stored statically by initialize so that every method here can
     * look up localized texts. It is replaced on each view reload.
     */
    public static ResourceBundle resourceBundle;
    /** store information about the current displayed directory. */
    private static String CURRENT_DIRECTORY_TMP;

    /** handler for displaying CoverImages. */
    private final CoverImageHandler coverImageHandler = CoverImageHandler.getInstance();
    /** contains all loaded files (as {@link Mp3TableFile}) */
    private final ArrayList<Mp3TableFile> mp3TableFiles = new ArrayList<>();
    /** checkbox for Express Mode. */
    @FXML
    private CheckBox expressMode = new CheckBox();
    /** textfield for artist in searchbar. */
    @FXML
    private TextField artist;
    /** textfield for songname in searchbar. */
    @FXML
    private TextField song;
    /** Combobox with saving formats. */
    @FXML
    private ComboBox<String> saveFormat;
    /** textfield for artist of selected file. */
    @FXML
    private TextField artistFin;
    /** textfield for song of selected file. */
    @FXML
    private TextField songFin;
    /** textfield for track number of selected file. */
    @FXML
    private TextField trackFin;
    /** textfield for album name of selected file. */
    @FXML
    private TextField albumFin;
    /** textfield for album year of selected file. */
    @FXML
    private TextField yearFin;
    /** textfield for album artist of selected file. */
    @FXML
    private TextField albumArtistFin;
    /** textfield for current path. */
    @FXML
    private TextField currentDirectory;
    /** Textfield zum Filtern der Dateien. */
    @FXML
    private TextField filterSongInput;
    /** ImageView of the album cover. */
    @FXML
    private ImageView albumCoverImage;
    /** Slider for the musicplayer to determine the progress. */
    @FXML
    private Slider musicPlayerPosition;
    /** Button to save selected files. */
    @FXML
    private Button saveMp3TagsBtn;
    /** Button to find ID3 tags. */
    @FXML
    private Button searchBtn;
    /** Button to find the matching lyric for the current Album/Song. */
    @FXML
    private Button searchLyricBtn;
    /** Play button of the musicplayer. */
    @FXML
    private Button musicPlayerPlay;
    /** Stop button of the musicplayer. */
    @FXML
    private Button musicPlayerStop;
    /** Pause Button of the musicplayer. */
    @FXML
    private Button musicPlayerPause;
    /** Increments the playing time. */
    @FXML
    private Button musicPlayerForward;
    /** Decrement the playing time. */
    @FXML
    private Button musicPlayerBackward;
    /** Open the customise dialog. */
    @FXML
    private Button customizeButton;
    /** Save all changed files with one button. */
    @FXML
    private Button saveAllBtn;
    /** Refresh the current directory on the drag and drop area. */
    @FXML
    private Button refreshMp3Table;
    /** Open the extended tag editor. */
    @FXML
    private Button extendedTagEditor;
    /** Button to change the directory. */
    @FXML
    private Button changeDirectoryButton;
    /** Open the batch mp3 search. */
    @FXML
    private Button batchMp3Search;
    /** Open the find lyric dialog. */
    @FXML
    private Button addLyricBtn;
    /** Open the youtube downloader. */
    @FXML
    private Button loadYoutubeSong;
    /** Remove all filters. */
    @FXML
    private Button clearFilterBtn;
    /** Table to drag and drop relevant information about mp3 files. */
    @FXML
    private TableView<Mp3TableFile> dragndroparea;
    /** Combobox with genres. */
    @FXML
    private ComboBox<Genre> genre;
    /** Label for displaying the playingtime of the current song. */
    @FXML
    private Label musicPlayerPlayTime;
    /** Label for search buttons. */
    @FXML
    private Label searchSongLabel;
    /**
     * Label shown instead of searchSongLabel while more than one file is selected. The selection
     * listener in createDragAndDropArea toggles the two.
     */
    @FXML
    private Label searchAlbumLabel;
    /**
     * Icon that carries the express mode tooltip installed in initialize, which appears without
     * delay.
     */
    @FXML
    private Label expressModeInfoIcon;
    /** GridPane to display the image of the album cover. */
    @FXML
    private GridPane imageGridPane;
    /** Rectangle to block all background windows. */
    @FXML
    private Rectangle blockRectangle;
    /** Text field to display an information text. */
    @FXML
    private Text blockRectangleText;
    /** Display a tip of the day. */
    @FXML
    public Text tipOfTheDayText;
    /** MenuBar Element to convert the ID3 Information of files. */
    @FXML
    public Menu menuBarConverterElement;
    /**
     * Account menu entries. After a successful login, register and signin are disabled and signout
     * is made visible; logoutUser re-enables signin and hides signout.
     */
    @FXML
    private MenuItem register;
    @FXML
    private MenuItem signin;
    @FXML
    private MenuItem signout;
    /**
     * Menu entry that opens the same folder chooser as the change directory button and a click
     * into the directory field.
     */
    @FXML
    private MenuItem changeDirectoryMenuEntry;
    /** handler for the properties. */
    private IPropertyHandler propertyFileHandler;
    /** Service to read all selected files. */
    private final Service<Void> readFileFromDirectory = new Service<Void>() {
        // createTask is called on every start or restart, so each run reads the directory field
        // anew. A Service allows one run at a time, which is why later reloads use restart.
        @Override
        protected Task<Void> createTask() {
            return new Task<Void>() {
                @Override
                protected Void call() {
                    // The task body runs on a background thread. If the field is null or names a
                    // path that does not exist, the folder from the DefaultFolder property is read
                    // instead.
                    File file = null;
                    if (currentDirectory.getText() != null) {
                        file = new File(currentDirectory.getText());
                    }
                    if (file != null && file.exists()) {
                        readFilesFromFolder(currentDirectory.getText());
                    } else {
                        readFilesFromFolder(propertyFileHandler.getProperty("DefaultFolder"));
                    }
                    return null;
                }
            };
        }
    };
    /** Controller for all Media actions (Starting music, handling stop...).*/
    private MediaController mediaController;
    /** Controller for all action of album search windows. */
    private AlbumSearchController albumSearchController;

    /**
     * Overlay that LoadingHandler uses to show progress text. Its progress is also bound to the
     * download task in initSongDownloader.
     */
    @FXML
    MaskerPane masker;

    /**
     * Used to always have an unchanged view
     * of the {@link #dragndroparea} columns.
     */
    private List<TableColumn<Mp3TableFile, ?>> unchangedColumns;

    /**
     * Strategy for the current table selection, replaced by the selection listener in
     * createDragAndDropArea. It stays null until the first selection change or download, so the
     * methods that use it check for null.
     */
    private AbstractSelectionHandler selectionHandler;
    private LoadingHandler loadingHandler;
    private BlockingRectangle blockingRectangle;
    /**
     * Counts the ticks of the tip-of-the-day timer. Zero means no timer is running, and
     * saveMP3File relies on that to start a new one.
     */
    private int tipOfTheDayTimerCounter = 0;

    /**
     * Groups of controls passed to the selection handlers, so they can fill, read and enable the
     * form.
     */
    private FXButtonHandler buttonHandler;
    private FXSearchFields searchFields;
    private FXID3TagMainFields id3TagMainFields;
    /**
     * Created only on Windows by initSongDownloader and null elsewhere, which
     * handleChangeDirectoryButton checks before passing it the new folder.
     */
    private YoutubeDownloader youtubeDownloader;


    /**
     * Checks if the given {@link String} has {@link #MP3_FILE_ENDING} as ending.
     *
     * @param name content which should be checked.
     * @return true if it has the ending, false otherwise.
     */
    public static boolean isMp3File(String name) {
        // The check ignores case, so Song.MP3 matches just like song.mp3; only the ending is
        // tested, not the file content.
        return name.toLowerCase().endsWith(MP3_FILE_ENDING);
    }

    /**
     * Opens the given URL in the default Browser.
     *
     * @param link {@link String} which should be called.
     */
    public static void openExternalWebsite(String link) {
        logger.info("Open external website " + link);
        try {
            // Desktop browse hands the URI to the system's default browser. A malformed link, a
            // failing launch or a platform without browse support all end in an alert instead of a
            // thrown exception.
            Desktop.getDesktop().browse(new URI(link));
        } catch (IOException | URISyntaxException | UnsupportedOperationException e) {
            StaticAlertHandler.createAlert(
                    "Cannot open Link",
                    "The requested link " + link + "cannot be opened",
                    e
            );
        }
    }

    /**
     * Checks if the given String is neither null nor empty.
     *
     * @param s {@link String} which should be checked.
     * @return true if the given entry is not null and not empty, false otherwise.
     */
    public static boolean isStringNotNullOrEmpty(String s) {
        // Whitespace counts as content here: a string holding a single space returns true.
        return s != null && !s.isEmpty();
    }

    /**
     * Shows the uncaught error if there is any.
     *
     * @param t {@link Thread} which was running during error.
     * @param e {@link Throwable} class with the exception.
     */
    private static void showError(Thread t, Throwable e) {
        // Installed as the default handler for uncaught exceptions on all threads, so such errors
        // go only to the log and no dialog is shown.
        logger.error("An error occurred", e);
    }

    /**
     * Initialise all relevant gui elements.
     *
     * @param location  {@link URL} which sets the default localtion.
     * @param resources {@link ResourceBundle} with all texts.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        logger.info("Start Controller with fxml " + location);

        // set uncaughtExceptionHandler
        Thread.setDefaultUncaughtExceptionHandler(Controller::showError);

        // set proxy settings
        ProxyHandler.setProxySetting(ProxyHandler.getProxySettingsFromPropertyFile());

        // delete temp directory
        TemporaryFileHandler.deleteTempDirectory();

        // The bundle must be stored before anything below reads texts from it, including the
        // placeholder, the express mode tooltip and the drag and drop placeholder label.
        resourceBundle = resources;

        // initialise
        propertyFileHandler = PropertyFileHandler.getInstance();
        // LoadingHandler wraps the FXML-injected masker, so it can only be built here, after
        // injection has happened.
        loadingHandler = new LoadingHandler(masker);
        // The button, search field and tag field groups are built once and shared by every
        // selection handler created later.
        buttonHandler = new FXButtonHandler(
                saveMp3TagsBtn,
                customizeButton,
                searchBtn,
                searchLyricBtn,
                saveAllBtn,
                extendedTagEditor,
                batchMp3Search,
                addLyricBtn
        );
        searchFields = new FXSearchFields(
                artist,
                song
        );
        id3TagMainFields = new FXID3TagMainFields(
                artistFin,
                songFin,
                trackFin,
                albumFin,
                yearFin,
                albumArtistFin,
                genre
        );
        // BlockingRectangle is a shared instance bound to this view's rectangle and text. Every
        // dialog opened from this class shows it before opening and hides it afterwards.
        blockingRectangle = BlockingRectangle
                .getInstance()
                .init(
                        blockRectangle,
                        blockRectangleText
                );
        // The shared CoverImageHandler is pointed at this view's grid pane and image view, so a
        // reloaded view takes over the cover display.
        coverImageHandler.init(
                imageGridPane,
                albumCoverImage
        );

        // set placeholder
        PLACEHOLDER_FOR_DIFFERENT_TAGS = resourceBundle.getString("differentTagPlaceholder");

        // initiate shortcuts
        registerShortcuts();

        // modify genre combobox
        genre.setConverter(new StringConverter<Genre>() {
            // The converter shows genre names in the combo box: a null genre shows as an empty
            // string, and typed text is mapped back by name through Genre.getGenreByName.
            @Override
            public String toString(Genre object) {
                if (object != null) {
                    return object.getName();
                } else {
                    return "";
                }
            }

            @Override
            public Genre fromString(String string) {
                return Genre.getGenreByName(string);
            }
        });
        // Any existing items are removed before the sorted genre list is set.
        genre.getItems().removeAll(genre.getItems());
        genre.getItems().setAll(Genre.getSortedGenres());

        // init media controller
        mediaController = new MediaController(
                musicPlayerPlay,
                musicPlayerPause,
                musicPlayerStop,
                musicPlayerForward,
                musicPlayerBackward,
                musicPlayerPosition,
                musicPlayerPlayTime
        );

        // createDragAndDropArea must run before applySortOrder, because it records
        // unchangedColumns, from which applySortOrder rebuilds the column order.
        createDragAndDropArea();
        applySortOrder();

        /* Start reading files. */
        readFileFromDirectory.setOnSucceeded(e -> {
            if (dragndroparea.getSelectionModel().getSelectedItems().size() == 0) {
                dragndroparea.getSelectionModel().select(0);
            }
        });
        readFileFromDirectory.setOnFailed(e -> logger.error(
                "Can not read files",
                readFileFromDirectory.getException()
        ));
        // The view starts from an empty table with no selection before any folder is read.
        clearSongTable();
        if (CURRENT_DIRECTORY_TMP == null) {
            // a reloaded view (language change) reads only the kept folder, when it restores it
            readFileFromDirectory.start();
        }

        // The button, a click into the directory field and the menu entry all open the same
        // chooser, which restarts readFileFromDirectory.
        changeDirectoryButton.addEventHandler(
                MouseEvent.MOUSE_CLICKED,
                event -> handleChangeDirectoryButton(
                        readFileFromDirectory
                )
        );
        currentDirectory.addEventHandler(
                MouseEvent.MOUSE_CLICKED,
                event -> handleChangeDirectoryButton(
                        readFileFromDirectory
                )
        );
        changeDirectoryMenuEntry.setOnAction(
                event -> handleChangeDirectoryButton(
                        readFileFromDirectory
                )
        );
        // Refreshing reloads the folder from disk and discards unsaved edits, so the user must
        // confirm first when any row is changed. Here readFilesFromFolder runs directly on the
        // JavaFX thread instead of through the service.
        refreshMp3Table.setOnAction(event -> {
            if (dragndroparea
                    .getItems()
                    .stream()
                    .anyMatch(Mp3TableFile::isChanged)) {
                StaticAlertHandler.createAlertWithButtons(
                        Alert.AlertType.INFORMATION,
                        resourceBundle.getString("information.refreshFiles.title"),
                        resourceBundle.getString("information.refreshFiles.content"),
                        new ButtonType(
                                resourceBundle.getString("information.refreshFiles.button.yes"),
                                ButtonBar.ButtonData.YES
                        ),
                        () -> {
                            clearSongTable();
                            readFilesFromFolder(currentDirectory.getText());
                        },

                        new ButtonType(
                                resourceBundle.getString("information.refreshFiles.button.no"),
                                ButtonBar.ButtonData.NO
                        ),
                        () -> logger.info("User has aborted the reloading of the files."),
                        false
                );
            } else {
                clearSongTable();
                readFilesFromFolder(currentDirectory.getText());
            }
        });
        buttonHandler.getExtendedTagEditorBtn().setOnAction(event -> {
            // Without a selection handler the extended editor button does nothing.
            if (selectionHandler != null) {
                blockingRectangle.showBlockingRectangle(true);
                selectionHandler.openExtendedTagEditor();
                blockingRectangle.showBlockingRectangle(false);
            }
        });
        // A null argument makes saveMP3File save the currently selected single file.
        buttonHandler.getSaveMp3TagsBtn().setOnAction(event -> saveMP3File(null));

        // add search event handler for artist field
        searchFields.getArtist().addEventHandler(KeyEvent.KEY_RELEASED, ke -> {
            if (ke.getCode().equals(KeyCode.ENTER)) {
                searchSongInformation();
            }
        });
        // Each change of the artist text is copied into the search fields of the single selected
        // file, so the typed artist stays with that file. With several or no files selected, only
        // the text field changes.
        searchFields.getArtist().textProperty().addListener((observable, oldValue, newValue) -> {
            /* Keep text field content in memory */
            if (selectionHandler instanceof SingleFileSelectionHandler) {
                if (newValue != null) {
                    selectionHandler.getSingleSelectedFile().getSearchFields().setArtist(newValue);
                }
                checkSearchFieldsAreEmpty();
            }
        });

        // add search event handler for song field
        searchFields.getSong().addEventHandler(KeyEvent.KEY_RELEASED, ke -> {
            if (ke.getCode().equals(KeyCode.ENTER)) {
                searchSongInformation();
            }
        });
        searchFields.getSong().textProperty().addListener((observable, oldValue, newValue) -> {
            // Express mode needs a song title, so its checkbox is disabled whenever the song field
            // is empty, whatever the selection.
            expressMode.setDisable(StringUtils.isEmpty(searchFields.getSongText()));
            if (selectionHandler instanceof SingleFileSelectionHandler) {
                if (newValue != null) {
                    selectionHandler.getSingleSelectedFile().getSearchFields().setSong(newValue);
                }
                checkSearchFieldsAreEmpty();
            }
        });

        // add tooltip for express mode
        Tooltip tooltip = new Tooltip(resourceBundle.getString("expressMode.description"));
        // A zero show delay and a 500 ms hide delay make the tooltip appear at once on hover.
        tooltip.setShowDelay(Duration.ZERO);
        tooltip.setHideDelay(new Duration(500));
        Tooltip.install(expressModeInfoIcon, tooltip);

        // The automatic update check passes userAction false; the menu entry checkForUpdates
        // passes true.
        checkForUpdates(false);
        checkForMessages();
        initFilter();

        logger.info("Mp3TagForTracks successful started");

        // The wizard appears on every start until the user clears its show-next-time option. The
        // property defaults to true, so a start without stored settings always shows it.
        if (Boolean.parseBoolean(propertyFileHandler.getProperty("firstStart", "true"))) {
            // Deferred with runLater, so the wizard opens after initialize has returned.
            Platform.runLater(
                    () -> {
                        blockingRectangle.showBlockingRectangle(true);
                        FirstStartWizard firstStartWizard = new FirstStartWizard();
                        FirstStartWizard.DialogResponse dialogResponse = firstStartWizard.showWizard();
                        // Whatever the answer, its language then goes to changeLanguage, which
                        // reloads the view only when it differs from the stored language.
                        if (!dialogResponse.isShowNextTime()) {
                            propertyFileHandler.setProperty("firstStart", "false");
                        }

                        // change language
                        changeLanguage(dialogResponse.getLanguage());
                        blockingRectangle.showBlockingRectangle(false);
                    }
            );
        }

        // checkCounterDonateAlert defers its alert with runLater once more, so the alert is queued
        // behind the wizard.
        Platform.runLater(this::checkCounterDonateAlert);

        // Automatic login runs off the JavaFX thread, and menu changes are posted back with
        // runLater. The task returns true when this run logged the user in; otherwise it returns
        // whether sign-in is already disabled.
        Task<Boolean> checkAutomaticallyLogin = new Task<Boolean>() {
            @Override
            protected Boolean call() {
                // login user
                if (UserController.getInstance().checkAutomaticallyLogin()) {
                    // adjust menu
                    Platform.runLater(() -> {
                        signin.setDisable(true);
                        signout.setVisible(true);
                    });
                    // Synced settings are loaded only when synchronizeSettings is true; a missing
                    // property parses as false.
                    if (Boolean.parseBoolean(propertyFileHandler.getProperty("synchronizeSettings"))) {
                        // load synchronized settings
                        propertyFileHandler.loadSyncedProperties();
                    }
                    return true;
                }

                return signin.isDisable();
            }
        };

        // The task starts before its handlers are attached. This works because Task posts its
        // state changes to the JavaFX thread, so handlers attached right after start from that
        // thread still fire.
        new Thread(checkAutomaticallyLogin).start();

        // The remaining startup steps run here on the JavaFX thread once the login check is done,
        // whether or not it logged anyone in.
        checkAutomaticallyLogin.setOnSucceeded(v -> {
            // Usage data is sent only outside developer mode, on its own thread. An
            // UnknownHostException from it is taken to mean there is no internet connection and is
            // shown to the user.
            if (!propertyFileHandler.isDeveloper()) {
                // only post useranalyzer, if not in development...
                Task<Void> userLogger = new Task<Void>() {
                    @Override
                    protected Void call() throws Exception {
                        PostUserAnalyzer.sendUserData();
                        return null;
                    }
                };

                new Thread(userLogger).start();
                userLogger.setOnFailed(event -> {
                    logger.error("Error in user analyzer", userLogger.getException());
                    // check if an internet connection exists
                    if (userLogger.getException() instanceof UnknownHostException) {
                        StaticAlertHandler.createAlert(
                                Alert.AlertType.ERROR,
                                resourceBundle.getString("error.noInternetConncection"),
                                resourceBundle.getString("error.noInternetConncection.message")
                        );
                    }
                });
            }

            /* Restore element in the text field. */
            if (CURRENT_DIRECTORY_TMP != null) {
                // fill directory field
                currentDirectory.setText(CURRENT_DIRECTORY_TMP);
                // The items are cleared before the service restarts with the restored folder, so
                // the table refills only from that folder.
                dragndroparea.getItems().clear();
                readFileFromDirectory.restart();
            } else {
                // Otherwise the field shows the default folder, which the service has already read
                // through its DefaultFolder fallback. initSongDownloader comes next, so the
                // downloader receives the folder that is now in the field.
                currentDirectory.setText(propertyFileHandler.getProperty("DefaultFolder"));
            }

            // init Song Downloader
            initSongDownloader();

            /* Fill saveFormat combobox with value. */
            if (StringUtils.isEmpty(saveFormat.getValue())) {
                // The box is filled only while it has no value: the SaveFormat property wins, else
                // the third entry of SAVE_FORMATES. The list items are added in the same step.
                if (StringUtils.isEmpty(propertyFileHandler.getProperty("SaveFormat"))) {
                    // set default value
                    saveFormat.setValue(SAVE_FORMATES[2]);
                } else {
                    // set user-defined default format
                    saveFormat.setValue(propertyFileHandler.getProperty("SaveFormat"));
                }
                saveFormat.getItems().addAll(SAVE_FORMATES);
            }
            // Applied after the defaults, so a format kept across a language change overrides
            // them.
            if (SAVE_FORMAT_TMP != null) {
                // keep the save format of the former view (language change)
                saveFormat.setValue(SAVE_FORMAT_TMP);
            }

            // Only for a logged-in user: express mode is restored from expressModusActivated, and
            // each later toggle is written back to that property. The welcome notification names
            // the user, with an empty name when no user data is present.
            if (checkAutomaticallyLogin.getValue()) {
                Optional<UserData> userData = UserController.getInstance().getUserData();
                String userName = "";
                if (userData.isPresent()) {
                    userName = userData.get().getName();
                }
                expressMode.setSelected(
                        Boolean.parseBoolean(
                                propertyFileHandler.getProperty("expressModusActivated", "false")
                        )
                );
                expressMode.selectedProperty().addListener((observable, oldValue, newValue) -> propertyFileHandler.setProperty("expressModusActivated", Boolean.toString(newValue)));
                StaticNotificationHandler.createNotification(
                        NotificationType.SUCCESS,
                        resourceBundle.getString("loginDialog.notification.success.welcomeBack") + " " + userName,
                        resourceBundle.getString("loginDialog.notification.success.content"),
                        6
                );
            }
        });
        checkAutomaticallyLogin.setOnFailed(e -> logger.error(
                "Error in automatically login",
                checkAutomaticallyLogin.getException()
        ));

        // The tip timer's first tick comes at once, so a tip is requested during startup.
        launchTipOfTheDayTimer();
    }

    /**
     * Open the static paypal website.
     */
    @FXML
    public void openPaypal() {
        logger.info("Open paypal website from menu link");
        openExternalWebsite("https://www.paypal.me/tagapp-example/15");
    }

    /**
     * Opens the dialog to contact the Mp3TagsForTracks team.
     */
    @FXML
    public void contactUsDialog() {
        // open this dialog blocking
        blockingRectangle.showBlockingRectangle(true);

        // The dialog is handed the stored user data when present; an empty result means nothing is
        // sent.
        Optional<ContactUsDialogHandler.ContactUsFormData> formData = ContactUsDialogHandler.createContactUsDialog(
                UserController.getInstance().getUserData()
        );

        // deactivate blocking rectangle
        blockingRectangle.showBlockingRectangle(false);

        formData.ifPresent(filledFormData -> {
            PostHandler postHandler = new PostHandler("https://rest.tagapp.example/api/v1/support/contact");
            // The JSON body uses the keys name, email, subject, text and source, with source fixed
            // to program. Map.of rejects null values, so every form field must be non-null.
            Map<String, String> postData = Map.of(
                    "name", filledFormData.getName(),
                    "email", filledFormData.getMail(),
                    "subject", filledFormData.getQuestion(),
                    "text", filledFormData.getDetailQuestion(),
                    "source", "program"
            );
            JSONObject jsonObject = new JSONObject(postData);

            // The post is sent on the calling JavaFX thread. Any failure is logged together with
            // the form data and shown as an alert.
            try {
                postHandler
                        .sendJSONPost(jsonObject);
            } catch (Exception e) {
                logger.error(
                        "Cannot send contact form " + filledFormData,
                        e
                );
                StaticAlertHandler.createAlert(
                        "Cannot send contact form",
                        "You contact form cannot be sended",
                        e
                );
            }
        });
    }

    /**
     * Open the dialog to customise audio files.
     */
    @FXML
    public void openManipulateAudioDialog() {
        logger.info("Open manipulate audio dialog");
        try {
            // Playback is stopped first, and the blocking rectangle stays up until the customize
            // window returns or an exception occurs.
            mediaController.stopPlaying();
            blockingRectangle.showBlockingRectangle(true);

            // open GUI
            ManipulateAudio manipulateAudio = new ManipulateAudio(
                    new TemporaryFileHandler(
                            new File(selectionHandler.getSingleSelectedFile().getMp3File().getFilename())
                    )
            );
            manipulateAudio.createCustomizeWindow();
            // read the cut file again for the table (length), unless unsaved tags would be lost
            if (!selectionHandler.getSingleSelectedFile().isChanged()) {
                selectionHandler.getSingleSelectedFile().setFile(selectionHandler.getSingleSelectedFile().getFile());
                dragndroparea.refresh();
            }
            blockingRectangle.showBlockingRectangle(false);
        } catch (IOException | UnsupportedTagException | InvalidDataException e) {
            logger.error(e.getMessage(), e);
            blockingRectangle.showBlockingRectangle(false);
            StaticAlertHandler.createAlert(
                    Alert.AlertType.INFORMATION,
                    resourceBundle.getString("manipulateAudio.openerror.title"),
                    resourceBundle.getString("manipulateAudio.openerror.content")
            );
        }
    }

    /**
     * Search for song information.
     */
    public void searchSongInformation() {
        // Both fields must hold text. StringUtils.isEmpty treats null and empty alike, while
        // whitespace-only text passes.
        if (StringUtils.isEmpty(searchFields.getArtistText()) || StringUtils.isEmpty(searchFields.getSongText())) {
            // no text is set
            StaticAlertHandler.createAlert(
                    Alert.AlertType.WARNING,
                    resourceBundle.getString("error.fillFields.title"),
                    resourceBundle.getString("error.fillFields.content")
            );
            return;
        }

        // First step of a search: this task collects album candidates in the background. On
        // success the second step picks an album and loads its songs.
        Task<AlbumListObject> loadAlbumImagesTask = searchAlbumListObject(
                searchFields.getArtistText(),
                searchFields.getSongText()
        );

        loadingHandler.showLoadingIndicator(resourceBundle.getString("loading.searchSong"));

        // call new thread for asynchronous call
        new Thread(loadAlbumImagesTask).start();

        // On success, the album list goes to the five-argument overload with the current selection
        // handler and isBatch false, so alerts and the album dialog can appear.
        loadAlbumImagesTask.setOnSucceeded(event -> {
            loadingHandler.hideLoadingIndicator();

            searchSongInformation(
                    selectionHandler,
                    searchFields.getArtistText(),
                    searchFields.getSongText(),
                    loadAlbumImagesTask.getValue(),
                    false
            );
        });

        // Failures are logged at info level, wrapped in a new Exception, and reported with a
        // general search error alert.
        loadAlbumImagesTask.setOnFailed(t -> {
            loadingHandler.hideLoadingIndicator();
            logger.info(
                    "Fehler bei der Suche nach " + searchFields.getArtistText() + " - " + searchFields.getSongText(),
                    new Exception(
                            loadAlbumImagesTask.getException()
                    )
            );
            StaticAlertHandler.createAlert(
                    Alert.AlertType.WARNING,
                    resourceBundle.getString("error.searchError"),
                    resourceBundle.getString("error.searchError.message")
            );
        });
    }

    /**
     * Search if an {@link AlbumListObject} is available for the given artist and song.
     * @param selectionHandler selection handler which is necessary to display the results.
     * @param artist artist which should be searched for.
     * @param song song name which should be searched for.
     * @param albumList list of albums found for the search, may be null.
     * @param isBatch true, if the request is send in batch mode, false otherwise.
     * @return {@link Task} with filled song value with all information if exist, null if no album was found or chosen.
     */
    public synchronized Task<List<Mp3TagObject>> searchSongInformation(
            AbstractSelectionHandler selectionHandler,
            String artist,
            String song,
            AlbumListObject albumList,
            boolean isBatch

    ) {
        // Synchronized on this controller, so callers on several threads work through the shared
        // albumSearchController one at a time.
        logger.info("Search for " + artist + " - " + song);

        AlbumListObject albumListObject = albumList;

        // The album table is emptied first so albums from an earlier search never show; with a
        // null list it stays empty.
        albumSearchController.removeAllAlbumsFromTable();

        if (albumListObject != null) {
            albumSearchController.addAlbumsToTable(albumListObject);
        }

        // check if an album was found
        if (albumListObject == null || albumListObject.getTotalResults() == 0) {
            logger.info("No Album found for " + artist + " - " + song);

            // Only interactive searches show the no-album warning; batch callers receive null and
            // handle it themselves.
            if (!isBatch) {
                StaticAlertHandler.createAlert(
                        Alert.AlertType.WARNING,
                        resourceBundle.getString("error.noalbumfound") + ": \n" + artist + " - " + song,
                        resourceBundle.getString("error.noalbumfound.message")
                );
            }

            return null;
        }

        String albumId;
        // Express mode or batch skips the dialog and takes the first album, but only when both
        // artist and song are given; otherwise the user picks in createAlbumWindow. For example,
        // express mode with an empty artist still opens the dialog.
        if ((expressMode.isSelected() || isBatch)
                && isStringNotNullOrEmpty(song)
                && isStringNotNullOrEmpty(artist)
        ) {
            // get the first album from the list
            albumId = albumListObject.getAlbumList().get(0).getAlbumId();
        } else {
            Optional<Pair<AlbumListObject, String>> dialogResult = albumSearchController.createAlbumWindow(
                    artist + " - " + song
            );

            // The dialog returns the album list the pick came from, together with the album id.
            // Closing it without a pick ends the search with null.
            if (dialogResult.isPresent()) {
                // re-get the object from the dialog result
                albumListObject = dialogResult.get().getKey();

                albumId = dialogResult.get().getValue();
            } else {
                logger.info("Album dialog closed without any chosen song");
                return null;
            }
        }

        // searching successful done, get song information from webservice
        SongInformationObject songInformationObject = new SongInformationObject(
                albumId
        );

        // Copied into an effectively final local so the task below can capture it, because
        // albumListObject may be reassigned above.
        AlbumListObject finalAlbumListObject = albumListObject;
        Task<List<Mp3TagObject>> loadSongInformations = new Task<List<Mp3TagObject>>() {
            @Override
            protected List<Mp3TagObject> call() throws IOException {
                // A single file gets the songs of the album that match the search; any other
                // selection gets every song of the album.
                if (selectionHandler instanceof SingleFileSelectionHandler) {
                    return finalAlbumListObject.getUsedTagManager().searchMatchingMp3Objects(songInformationObject);
                } else {
                    return finalAlbumListObject.getUsedTagManager().findAllSongsOfAnAlbum(songInformationObject);
                }
            }
        };

        // Only interactive searches start the task here. In batch mode the caller gets it
        // unstarted and must run it, and its results are not passed to the selection handler.
        if (!isBatch) {
            // show loading bar
            loadingHandler.showLoadingIndicator(resourceBundle.getString("albumDialog.loadingSong"));

            // call web service in parallel
            new Thread(loadSongInformations).start();
        }

        loadSongInformations.setOnSucceeded(event -> {
            // An empty list is reported as no result, and the save and customize buttons are left
            // as they were.
            if (loadSongInformations.getValue().isEmpty()) {
                // something went wrong, because list should contain at least one element
                logger.info("Get an empty object from song search", new EmptyResultException("No song search results available"));
                StaticAlertHandler.createAlert(
                        Alert.AlertType.WARNING,
                        resourceBundle.getString("error.noSearchResult.title"),
                        resourceBundle.getString("error.noSearchResult.content")
                );
            } else {
                // Interactive results go to the selection handler; in both modes the save and
                // customize buttons are enabled afterwards.
                if (!isBatch) {
                    selectionHandler.addMp3TagObjectsToSong(loadSongInformations.getValue());
                }
                // inform user, that saving is now possible
                buttonHandler.getSaveMp3TagsBtn().setDisable(false);
                buttonHandler.getCustomizeButton().setDisable(false);
                logger.info("Load successfully Mp3-Tags for " + loadSongInformations
                        .getValue()
                        .stream()
                        .map(Object::toString)
                        .collect(Collectors.joining(", "))
                );
            }

            // hide loading bar
            loadingHandler.hideLoadingIndicator();
        });

        loadSongInformations.setOnFailed(e -> {
            // hide loading bar
            loadingHandler.hideLoadingIndicator();
            logger.info(
                    "Error in song search",
                    loadSongInformations.getException()
            );
            StaticAlertHandler.createAlert(
                    Alert.AlertType.WARNING,
                    resourceBundle.getString("error.searchError"),
                    resourceBundle.getString("error.searchError.message")
            );
        });

        // The task is returned so callers can attach handlers or start it; a null return means no
        // album was found or none was chosen.
        return loadSongInformations;
    }

    /**
     * Searched for a list of albums, which fits to the given artist and song.
     * @param artist artist which should be searched for.
     * @param song song name which should be searched for.
     * @return {@link Task} with the possible albums.
     */
    @NotNull
    public Task<AlbumListObject> searchAlbumListObject(String artist, String song) {
        // The task body runs on whichever thread starts it; the tag managers are built there with
        // the given artist and song.
        return new Task<AlbumListObject>() {
            @Override
            protected AlbumListObject call() {
                // DeezerTagManager and SpotifyTagManager are always queried. AppleTagManager is
                // added only for a single selection, judged by the selection handler at the moment
                // the task runs. The double braces form an anonymous ArrayList subclass whose
                // initializer adds the first two.
                List<AbstractTagManager> tagManagers = new ArrayList<>() {
                    {{
                        add(new DeezerTagManager(artist, song));
                        add(new SpotifyTagManager(artist, song));
                    }}
                };
                if (selectionHandler instanceof SingleFileSelectionHandler) {
                    tagManagers.add(new AppleTagManager(artist, song));
                }
                // a local reference: the searches of several files run at the same time
                final AlbumSearchController searchController = new AlbumSearchController(tagManagers, loadingHandler);
                // The field keeps the newest search controller for the album dialog of the
                // five-argument searchSongInformation.
                albumSearchController = searchController;
                return searchController.createAlbumListObject();
            }
        };
    }

    /**
     * Change the stylesheet of the Main view.
     *
     * @param actionEvent {@link ActionEvent} from FXML.
     */
    public void changeTheme(ActionEvent actionEvent) {
        // The menu item's user data holds the stylesheet name. darkTheme.css selects the dark
        // notification text; any other name selects the light one.
        MenuItem node = (MenuItem) actionEvent.getSource();
        String themeName = (String) node.getUserData();
        logger.info("Change theme to " + themeName);
        StaticNotificationHandler.createNotification(
                NotificationType.INFORMATION,
                resourceBundle.getString("notification.theme.title"),
                resourceBundle.getString(
                        themeName.equals("darkTheme.css") ? "notification.theme.contentDark" : "notification.theme.contentLight"
                )
        );
        // Main switches the stylesheet; the choice is uploaded only when synchronizeSettings is
        // true.
        Main.getInstance().switchTheme(themeName);
        // if activated, save chosen theme
        if (Boolean.parseBoolean(propertyFileHandler.getProperty("synchronizeSettings", "false"))) {
            propertyFileHandler.saveSettingsOnline();
        }
    }

    /**
     * Open the registration dialog.
     */
    public void openRegisterDialog() {
        blockingRectangle.showBlockingRectangle(true);
        UserRegisterController userRegisterController = new UserRegisterController();
        // Both account menu items are passed to the workflow so registration can update them.
        userRegisterController.startRegistrationWorkflow(signin, signout);
        blockingRectangle.showBlockingRectangle(false);
    }

    /**
     * Open the login dialog.
     */
    public void openSignInDialog() {
        blockingRectangle.showBlockingRectangle(true);
        UserLoginDialog userLoginDialog = new UserLoginDialog();
        // An empty result or false leaves the menu unchanged; only true disables register and
        // signin, shows signout and notifies the user.
        userLoginDialog.openLoginDialog().ifPresent(
                loginSuccessful -> {
                    if (loginSuccessful) {
                        register.setDisable(true);
                        signin.setDisable(true);
                        signout.setVisible(true);
                        StaticNotificationHandler.createNotification(
                                NotificationType.SUCCESS,
                                resourceBundle.getString("loginDialog.notification.success.title"),
                                resourceBundle.getString("loginDialog.notification.success.content")
                        );
                    }
                }
        );
        blockingRectangle.showBlockingRectangle(false);
    }

    /**
     * Logout the current user.
     * Changes the menubar.
     */
    public void logoutUser() {
        // After logout, signin is enabled and signout hidden; register is left as it is.
        UserController.getInstance().logoutUser();
        signin.setDisable(false);
        signout.setVisible(false);
    }

    /**
     * Open the settings dialog.
     */
    public void openSettingsDialog() {
        // The settings window is window-modal over the main stage, and showAndWait blocks until it
        // closes, so the checks below see the settings as just saved.
        try {
            // Load the fxml file and create a new stage for the popup.
            FXMLLoader loader = new FXMLLoader(
                    getClass().getClassLoader().getResource("fxml/settingsDialog.fxml"),
                    resourceBundle
            );

            StackPane page = loader.load();

            // The theme stylesheet named by the Theme property (default theme.css) is added before
            // settings.css, so settings rules win over theme rules of equal specificity.
            page.getStylesheets().add(
                    String.valueOf(
                            getClass().getClassLoader().getResource(
                                    "fxml/" + PropertyFileHandler
                                            .getInstance()
                                            .getProperty("Theme", "theme.css")
                            )
                    )
            );
            page.getStylesheets().add(
                    String.valueOf(
                            getClass().getClassLoader().getResource("fxml/css/settings.css")
                    )
            );

            Stage dialogStage = new Stage();

            dialogStage
                    .getIcons()
                    .add(
                            new Image(Controller.class.getResource("/images/icon_logo.png").toString())
                    );

            dialogStage.setTitle(resourceBundle.getString("menuBarSettings"));
            dialogStage.initModality(Modality.WINDOW_MODAL);
            dialogStage.initOwner(Main.getStage());
            Scene scene = new Scene(page);
            dialogStage.setScene(scene);

            // Set the save format to the popup.
            SettingsDialogController controller = loader.getController();
            controller.setDialogStage(dialogStage);
            controller.setSaveFormatTextField(saveFormat);

            /* Display the popup and wait for user input. */
            dialogStage.showAndWait();
            // the express mode of the settings counts at once
            expressMode.setSelected(Boolean.parseBoolean(propertyFileHandler.getProperty("expressModusActivated", "false")));

            // If the default folder now differs from the shown folder, the table is cleared and
            // refilled from the default folder; otherwise the shown folder stays.
            if (!StringUtils.equals(
                    propertyFileHandler.getProperty("DefaultFolder"),
                    currentDirectory.getText()
            )) {
                currentDirectory.setText(propertyFileHandler.getProperty("DefaultFolder"));
                clearSongTable();
                readFileFromDirectory.restart();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Open the save format help dialog.
     */
    public void openSaveFormatHelp() {
        SongFileDialogHandler.createSaveFormatHelpDialog();
    }

    /**
     * Convert the filename to a wrapper.
     */
    public void convertFilenameToWrapper() {
        // Each conversion builds a fresh Wrapper with the current selection handler, so it acts on
        // the files selected at call time.
        new Wrapper(blockingRectangle, selectionHandler, resourceBundle).convertFilenameToWrapper();
    }

    /**
     * Convert the wrapper to the filename.
     */
    public void convertWrapperToFilename() {
        new Wrapper(blockingRectangle, selectionHandler, resourceBundle).convertWrapperToFilename(mediaController);
    }

    /**
     * Convert the wrapper to the other wrapper.
     */
    public void convertWrapperToWrapper() {
        new Wrapper(blockingRectangle, selectionHandler, resourceBundle).convertWrapperToWrapper();
    }

    /**
     * Returns the current instance of {@link LoadingHandler}.
     * @return {@link LoadingHandler} instance.
     */
    public LoadingHandler getLoadingHandler() {
        return loadingHandler;
    }

    /**
     * Open the track assistant.
     * @param actionEvent {@link ActionEvent} gives the menu item, which called the method.
     */
    public void openTrackAssistant(ActionEvent actionEvent) {
        // An empty selection is refused before the blocking rectangle appears.
        if (selectionHandler instanceof EmtpySelectionHandler) {
            StaticAlertHandler.createAlert(
                    Alert.AlertType.WARNING,
                    resourceBundle.getString("trackAssistant.noFile.title"),
                    resourceBundle.getString("trackAssistant.noFile.content")
            );
            return;
        }
        blockingRectangle.showBlockingRectangle(true);

        // A null handler or a null file list gets the select-file alert instead.
        if (selectionHandler != null && selectionHandler.getSelectedMp3Files() != null) {
            // open dialog to ask parameters
            Optional<SongFileDialogHandler.TrackAssistantDialogData> trackAssistantDialogData = SongFileDialogHandler.createTrackAssistantDialog(selectionHandler.getSelectedMp3Files().size());

            trackAssistantDialogData.ifPresent(
                    trackAssistantDialog -> {
                        // Numbers are assigned in selection order, starting at the chosen value.
                        // For example, start 1 with leading zero and total 12 yields 01/12, 02/12
                        // and so on, and without leading zero 1/12. The pad applies only below 10,
                        // so 100 stays 100.
                        int trackCounter = Integer.parseInt(trackAssistantDialog.getStartNumber());
                        for (Mp3TableFile mp3TableFile : selectionHandler.getSelectedMp3Files()) {
                            mp3TableFile.getId3Wrapper().setTrack(
                                    (trackAssistantDialog.isAddLeadingZero() ?
                                            String.format("%02d", trackCounter)
                                            : trackCounter
                                    ) + (trackAssistantDialog.isAddTotalNumber() ?
                                            "/" + trackAssistantDialog.getTotalNumber() : ""
                                    )
                            );
                            // setChanged marks the file as unsaved, so save all picks it up.
                            mp3TableFile.setChanged();
                            trackCounter++;

                            // With one file selected, the form's track field shows the new value
                            // as well.
                            if (selectionHandler instanceof SingleFileSelectionHandler) {
                                trackFin.setText(mp3TableFile.getId3Wrapper().getTrack());
                            }
                        }
                        // The table is redrawn and save all is enabled, since the touched files
                        // now hold unsaved tags.
                        selectionHandler.refreshDragAndDropArea();
                        buttonHandler.getSaveAllBtn().setDisable(false);
                    }
            );
        } else {
            StaticAlertHandler.createAlert(
                    Alert.AlertType.INFORMATION,
                    resourceBundle.getString("trackAssistant.error.selectFile.title"),
                    resourceBundle.getString("trackAssistant.error.selectFile.content")
            );
        }


        blockingRectangle.showBlockingRectangle(false);
    }

    /**
     * Open a Youtube Dialog to show explanations.
     * @param actionEvent {@link ActionEvent} gives the menu item, which called the method.
     */
    public void openYoutubeDialog(ActionEvent actionEvent) {
        // The menu item's user data is the video id inserted into the embedded player address.
        final MenuItem node = (MenuItem) actionEvent.getSource();
        final String youtubeId = (String) node.getUserData();

        final Dialog dialog = StaticDialogHandler.buildDialog(
                resourceBundle.getString("menuBarHelpTutorial.dialog.title"),
                resourceBundle.getString("menuBarHelpTutorial.dialog.title"),
                false
        );

        /* Add a custom close button and remove all others. */
        dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
        // A dialog needs a close-type button to be closable from its window, so one is added but
        // hidden; binding managed to visible keeps it from taking layout space.
        Button closeButton = (Button) dialog.getDialogPane().lookupButton(ButtonType.CLOSE);
        closeButton.managedProperty().bind(closeButton.visibleProperty());
        closeButton.setVisible(false);

        // open the embedded youtube player
        WebView webView = new WebView();
        WebEngine webEngine = webView.getEngine();
        webEngine.loadContent("<iframe width=\"840\" height=\"472\" src=\"https://www.youtube.com/embed/" + youtubeId + "?controls=0&fs=0&list=Mp3TagsForTracks&listType=search&modestbranding=1&color=white&iv_load_policy=3\" frameborder=\"0\"></iframe>");
        webView.setPrefSize(900, 500);
        StackPane root = new StackPane();
        root.getChildren().add(webView);
        Scene scene = new Scene(root, 900, 500);
        // The dialog's own window gets a new scene containing the web view, which replaces the
        // dialog pane's scene.
        Stage stage = (Stage) dialog.getDialogPane().getScene().getWindow();
        stage.setScene(scene);

        // stop the playing of the video if the dialog is closed (also by press)
        stage.setOnHidden(event -> webView.getEngine().load(null));

        // center the dialog
        Rectangle2D screenBounds = Screen.getPrimary().getVisualBounds();
        // The 900 by 500 window is centered on the primary screen's visual bounds: on a 1920 by
        // 1040 area it lands at x 510 and y 270.
        stage.setX((screenBounds.getWidth() - 900.0) / 2.0);
        stage.setY((screenBounds.getHeight() - 500.0) / 2.0);

        // create dialog and halt execution of the program until this dialog is closed
        dialog.showAndWait();
    }

    /**
     * Open the external donate url.
     */
    public void openDonateUrl() {
        logger.info("Open donate URL");
        // The Language property forms the language part of the donate page path.
        openExternalWebsite("https://tagapp.example/" + propertyFileHandler.getProperty("Language") + "/donate");
    }

    /**
     * Triggers an action when the "Open" Button is pressed in the top menu bar.
     */
    @FXML
    protected void handleOpenAction() {
        // load files
        FileChooser chooser = new FileChooser();
        // The chooser opens in the Desktop folder under the user's home when that is readable,
        // else in c:/. The start folder is set only if the chosen path exists, so a missing one
        // leaves the chooser's default.
        String userDirectoryString = System.getProperty("user.home") + "/Desktop";
        File userDirectory = new File(userDirectoryString);
        if (!userDirectory.canRead()) {
            userDirectory = new File("c:/");
        }
        if (userDirectory.exists()) {
            // only set property if directory exists
            chooser.setInitialDirectory(userDirectory);
        }
        FileChooser.ExtensionFilter extentionFilter = new FileChooser.ExtensionFilter(
                "Mp3 files (*.mp3)",
                "*.mp3"
        );
        chooser.getExtensionFilters().add(extentionFilter);
        chooser.setTitle(resourceBundle.getString("SelectMP3Files"));
        // open the dialog
        List<File> selectedFiles = chooser.showOpenMultipleDialog(Main.getStage());
        // if executed, add files to table
        if (selectedFiles != null) {
            // A cancelled chooser returns null. Chosen files are added one by one, and
            // addFileToMp3TableList rejects duplicates.
            selectedFiles.forEach(this::addFileToMp3TableList);
        }

        // The items are reset to a new wrapper of the shared list, so the table shows files that
        // were added to the plain list.
        dragndroparea.setItems(
                FXCollections.observableList(
                        mp3TableFiles
                )
        );
    }

    /**
     * Triggers an action when the "Quit" Button is pressed in the top menu bar.
     */
    @FXML
    protected void handleQuitAction() {
        logger.info("Close MP3TagsForTracks");

        // Quitting asks first when any row holds unsaved tags; confirming exits at once and drops
        // those edits.
        if (dragndroparea
                .getItems()
                .stream()
                .anyMatch(Mp3TableFile::isChanged)) {
            StaticAlertHandler.createAlertWithButtons(
                    Alert.AlertType.INFORMATION,
                    resourceBundle.getString("information.unsaveFiles.title"),
                    resourceBundle.getString("information.unsaveFiles.content"),
                    new ButtonType(
                            resourceBundle.getString("information.unsaveFiles.button.yes"),
                            ButtonBar.ButtonData.YES
                    ),
                    () -> {
                        // Platform.exit ends the JavaFX runtime and System.exit ends the JVM,
                        // including non-daemon threads such as the tip Timer that would otherwise
                        // keep it running.
                        Platform.exit();
                        System.exit(0);
                    },

                    new ButtonType(
                            resourceBundle.getString("information.unsaveFiles.button.no"),
                            ButtonBar.ButtonData.NO
                    ),
                    () -> logger.info("Benutzer hat das Beenden abgebrochen."),
                    false
            );
        } else {
            Platform.exit();
            System.exit(0);
        }
    }

    /**
     * Change the language of the GUI Elements.
     *
     * @param actionEvent {@link ActionEvent}, to see what kind of locale should be set.
     */
    @FXML
    protected void changeLanguage(ActionEvent actionEvent) {
        // The menu item's id is the language code, for example de, and is passed on unchanged.
        String language = ((MenuItem) actionEvent.getSource()).getId();
        changeLanguage(language);
        // if activated, save chosen language
        if (Boolean.parseBoolean(propertyFileHandler.getProperty("synchronizeSettings", "false"))) {
            propertyFileHandler.saveSettingsOnline();
        }
        StaticNotificationHandler.createNotification(
                NotificationType.INFORMATION,
                resourceBundle.getString("notification.language.title"),
                resourceBundle.getString("notification.language.content")
        );
    }

    /**
     * Initialise depending to the OS the youtube downloader.
     */
    private void initSongDownloader() {
        // The song downloader exists only on Windows; elsewhere its button is hidden and
        // youtubeDownloader stays null.
        if (OSValidator.isWindows()) {
            // The downloader is created with the folder shown at this moment;
            // handleChangeDirectoryButton keeps it up to date afterwards.
            youtubeDownloader = new YoutubeDownloader(
                    propertyFileHandler,
                    currentDirectory.getText()
            );
            // event handler for loading a song from youtube
            loadYoutubeSong.setOnAction(event -> {
                // The flow stops quietly at each gate: no logged-in user, no download URLs from
                // checkIsDownloaderAllowed, a cancelled dependency dialog, or a failed dependency
                // check, which is only logged.
                if (UserController.getInstance().isUserLoggedIn(true)) {
                    DownloadUrls downloadUrls = youtubeDownloader.checkIsDownloaderAllowed();
                    if (downloadUrls == null) {
                        return;
                    }

                    try {
                        if (!youtubeDownloader.checkDependencies(
                                downloadUrls
                        )) {
                            // cancel necessary files dialog was done
                            logger.info("Cancel necessary files dialog");
                            return;
                        }
                    } catch (YoutubeDLException e) {
                        logger.error(
                                "Cannot check necessary dependencies for youtube dl",
                                e
                        );
                        return;
                    }

                    // Before each download dialog, a background task checks for a newer downloader
                    // library behind the loading indicator.
                    Task<Void> youtubeDlUpdate = new Task<>() {
                        @Override
                        protected Void call() throws Exception {
                            youtubeDownloader.isNewVersionOfYouTubeDlAvailable();
                            return null;
                        }
                    };

                    loadingHandler.showLoadingIndicator(resourceBundle.getString("youtubeDownloader.updateLibraries"));
                    new Thread(youtubeDlUpdate).start();

                    youtubeDlUpdate.setOnSucceeded(success -> {
                        loadingHandler.hideLoadingIndicator();
                        // An empty Optional from the dialog ends the flow without downloading.
                        Optional<List<SongDownloaderObject>> downloadObjects = youtubeDownloader.openDownloadDialog();
                        if (downloadObjects.isPresent()) {
                            // download the songs
                            Task<List<DownloadedSongInformation>> downloadSong = new Task<>() {
                                @Override
                                protected List<DownloadedSongInformation> call() throws Exception {
                                    // The downloader's progress is forwarded to this task as a
                                    // fraction of 1.0, which drives the masker through the binding
                                    // set below.
                                    final ChangeListener<Number> progressListener = (observable, oldValue, newValue) -> updateProgress(newValue.doubleValue(), 1.0);
                                    youtubeDownloader.progressProperty().addListener(progressListener);
                                    // The selection is cleared on the JavaFX thread, so selecting
                                    // the last row after the download is a fresh selection change.
                                    Platform.runLater(() -> dragndroparea.getSelectionModel().clearSelection());
                                    List<DownloadedSongInformation> songInformations = new ArrayList<>();
                                    // Downloads run one after another with a three-second pause
                                    // after each. A YoutubeDLException stores null for that item
                                    // and the loop continues, so the result list has one entry per
                                    // requested item, in order.
                                    for (SongDownloaderObject s : downloadObjects.get()) {
                                        try {
                                            songInformations.add(youtubeDownloader.startDownload(s));
                                        } catch (YoutubeDLException e) {
                                            // set null object and continue with next item in list
                                            songInformations.add(null);
                                        }
                                        // wait between the downloads
                                        Thread.sleep(3000);
                                    }
                                    youtubeDownloader.progressProperty().removeListener(progressListener);

                                    return songInformations;
                                }
                            };


                            // The download button is hidden until the task ends either way, so no
                            // second download can start meanwhile.
                            loadYoutubeSong.setVisible(false);

                            // The masker's progress is bound to the task, and the message differs
                            // for one item or several.
                            loadingHandler.masker.progressProperty().bind(downloadSong.progressProperty());
                            if (downloadObjects.get().size() > 1) {
                                // display playlist warning
                                loadingHandler.showLoadingIndicator(resourceBundle.getString("youtubeDownloader.saveProgress.multiple"));
                            } else {
                                loadingHandler.showLoadingIndicator(resourceBundle.getString("youtubeDownloader.saveProgress.single"));
                            }

                            // The download runs on its own thread at maximum priority.
                            Thread downloadSongThread = new Thread(downloadSong);
                            // run the download with high priority
                            downloadSongThread.setPriority(Thread.MAX_PRIORITY);
                            downloadSongThread.start();

                            downloadSong.setOnSucceeded(e -> {
                                // Each result is handled on its own. A null entry, or one without
                                // file paths, shows the download error alert; the others add their
                                // files, refresh the table and select the last row.
                                for (DownloadedSongInformation songInformation : downloadSong.getValue()) {
                                    if (songInformation == null || songInformation.getFilePath() == null) {
                                        // error in downloading song
                                        loadingHandler.hideLoadingIndicator();
                                        logger.error("Error when download youtube song");
                                        StaticAlertHandler.createAlert(
                                                Alert.AlertType.INFORMATION,
                                                resourceBundle.getString("alert.error.youtubedownload.title"),
                                                resourceBundle.getString("alert.error.youtubedownload.content")
                                        );
                                    } else {
                                        songInformation.getFilePath().forEach(
                                                f -> addFileToMp3TableList(
                                                        new File(f)
                                                )
                                        );
                                        // update items
                                        dragndroparea.setItems(
                                                FXCollections.observableList(
                                                        mp3TableFiles
                                                )
                                        );

                                        // Without any selection handler yet, an empty one is
                                        // created so refreshDragAndDropArea has a target.
                                        if (selectionHandler == null) {
                                            selectionHandler = new EmtpySelectionHandler(
                                                    null,
                                                    searchFields,
                                                    id3TagMainFields,
                                                    buttonHandler,
                                                    dragndroparea,
                                                    loadingHandler,
                                                    mediaController
                                            );
                                        }
                                        selectionHandler.refreshDragAndDropArea();

                                        // select last item after download
                                        dragndroparea.getSelectionModel().selectLast();
                                        if (songInformation.getVideoInformation() == null) {
                                            StaticNotificationHandler.createNotification(
                                                    NotificationType.SUCCESS,
                                                    resourceBundle.getString("youtubeDownloader.download.success.title"),
                                                    resourceBundle.getString("youtubeDownloader.download.success.content"),
                                                    2.0
                                            );
                                        } else {
                                            // The title is cut to 25 characters, with an ellipsis
                                            // only when it is longer. A 30-character title shows
                                            // its first 25 characters plus three dots; a
                                            // 25-character title shows whole.
                                            StaticNotificationHandler.createNotification(
                                                    NotificationType.SUCCESS,
                                                    resourceBundle.getString("youtubeDownloader.download.success.title"),
                                                    (
                                                            songInformation.getVideoInformation().getTitle().length() >= 25 ?
                                                                    songInformation.getVideoInformation().getTitle().substring(0, 25)
                                                                    : songInformation.getVideoInformation().getTitle()
                                                    ) + (
                                                            songInformation.getVideoInformation().getTitle().length() > 25 ? "..." : ""
                                                    )
                                                            + " "
                                                            + resourceBundle.getString("youtubeDownloader.download.success.content"),
                                                    2.0
                                            );
                                        }

                                        // Deferred, so the selection change from selectLast and
                                        // the form fill it queues have run before the tag search
                                        // checks the selected file.
                                        Platform.runLater(
                                                () -> {
                                                    loadingHandler.hideLoadingIndicator();
                                                    // With songDownloaderStartTagSearch on and a single
                                                    // download of one file, the search starts if that
                                                    // file is the selected one, first filling any empty
                                                    // field from the video author (with "- Topic"
                                                    // removed) and title; otherwise an alert appears.
                                                    // Several items or files show a playlist notice and
                                                    // scroll to the last row, or row 0 for an empty
                                                    // table.
                                                    if (Boolean.parseBoolean(propertyFileHandler.getProperty("songDownloaderStartTagSearch", "false"))) {
                                                        if (songInformation.getFilePath().size() == 1 && downloadSong.getValue().size() == 1) {
                                                            if (songInformation.getFilePath().contains(selectionHandler.getSingleSelectedFile().getMp3File().getFilename())) {
                                                                if (StringUtils.isEmpty(selectionHandler.getSingleSelectedFile().getSearchFields().getArtist()) || StringUtils.isEmpty(selectionHandler.getSingleSelectedFile().getSearchFields().getSong())) {
                                                                    // start tag search
                                                                    VideoInformation videoInformation = songInformation.getVideoInformation();
                                                                    searchFields.getArtist().setText(videoInformation.getAuthor().replace("- Topic", ""));
                                                                    searchFields.getSong().setText(videoInformation.getTitle());
                                                                }
                                                                searchSongInformation();
                                                            } else {
                                                                StaticAlertHandler.createAlert(
                                                                        Alert.AlertType.INFORMATION,
                                                                        resourceBundle.getString("youtubeDownloader.download.tagsearch.error.title"),
                                                                        resourceBundle.getString("youtubeDownloader.download.tagsearch.error.content")
                                                                );
                                                            }
                                                        } else {
                                                            StaticNotificationHandler.createNotification(
                                                                    NotificationType.SUCCESS,
                                                                    resourceBundle.getString("youtubeDownloader.playlist.download.success.title"),
                                                                    resourceBundle.getString("youtubeDownloader.playlist.download.success.content")
                                                            );
                                                            int tableSize = dragndroparea.getItems().size();
                                                            dragndroparea.scrollTo(tableSize > 0 ? tableSize - 1 : 0);
                                                        }
                                                    }
                                                }
                                        );
                                    }
                                }
                                loadYoutubeSong.setVisible(true);
                                loadingHandler.hideLoadingIndicator();
                            });
                            // A YoutubeDLException is reported as a bad link, other errors with
                            // the general alert. Either way the button comes back and is fired
                            // again, which reopens the download flow for another try.
                            downloadSong.setOnFailed(e -> {
                                if (downloadSong.getException() instanceof YoutubeDLException) {
                                    StaticAlertHandler.createAlert(
                                            Alert.AlertType.ERROR,
                                            resourceBundle.getString("youtubeDownloader.error.noYouTubeLink.title"),
                                            resourceBundle.getString("youtubeDownloader.error.noYouTubeLink.content")
                                    );
                                } else {
                                    logger.error(
                                            "Error when download youtube song",
                                            downloadSong.getException()
                                    );
                                    StaticAlertHandler.createAlert(
                                            Alert.AlertType.ERROR,
                                            resourceBundle.getString("alert.error.youtubedownload.title"),
                                            resourceBundle.getString("alert.error.youtubedownload.content")
                                    );
                                }
                                loadYoutubeSong.setVisible(true);
                                loadingHandler.hideLoadingIndicator();
                                loadYoutubeSong.fire();
                            });
                        }
                    });
                    // If the update check fails, the error is logged, the indicator is hidden and
                    // the download dialog is not opened.
                    youtubeDlUpdate.setOnFailed(fail -> {
                        logger.error("Error in update youtube-dl", youtubeDlUpdate.getException());
                        loadingHandler.hideLoadingIndicator();
                    });
                }
            });
        } else {
            loadYoutubeSong.setVisible(false);
        }
    }

    /**
     * Check all search fields are empty.
     * Depending on this result, disable the search button.
     */
    private void checkSearchFieldsAreEmpty() {
        // Search counts as empty only when both fields are null, empty or whitespace, so one
        // filled field enables both search and lyric search. For example, an artist of spaces only
        // and an empty song disable both buttons.
        boolean searchFieldAreEmpty = (
                StringUtils.isEmpty(searchFields.getSongText()) || StringUtils.isEmpty(searchFields.getSongText().trim())
        ) && (
                StringUtils.isEmpty(searchFields.getArtistText()) || StringUtils.isEmpty(searchFields.getArtistText().trim())
        );
        buttonHandler.getSearchLyricBtn().setDisable(searchFieldAreEmpty);
        searchBtn.setDisable(searchFieldAreEmpty);
    }

    /**
     * Triggered, if the user clicks at the change directory button.
     *
     * @param readFileFromDirectory {@link Service} as parameter with the file reading process.
     */
    private void handleChangeDirectoryButton(Service readFileFromDirectory) {
        // change directory
        DirectoryChooser directoryChooser = new DirectoryChooser();
        // The chooser starts in the shown folder only when that path exists.
        File currentDirectoryFile = null;
        if (currentDirectory.getText() != null) {
            currentDirectoryFile = new File(currentDirectory.getText());
        }
        if (currentDirectoryFile != null && currentDirectoryFile.exists()) {
            // only set property if directory exists
            directoryChooser.setInitialDirectory(new File(currentDirectory.getText()));
        }

        File dir = directoryChooser.showDialog(Main.getStage());
        if (dir == null) {
            return;
        }

        // A folder without write access is refused with an alert, and the shown folder stays.
        if (!Files.isWritable(dir.toPath())) {
            StaticAlertHandler.createAlert(
                    Alert.AlertType.ERROR,
                    resourceBundle.getString("alert.error.directory.notwritable.title"),
                    resourceBundle.getString("alert.error.directory.notwritable.text")
            );
            return;
        }

        currentDirectory.setText(dir.getAbsolutePath());
        clearSongTable();
        // restart cancels any running read and starts a new one, which Service.start would refuse
        // while a run is active.
        readFileFromDirectory.restart();
        loadingHandler.showLoadingIndicator("Loading Files");
        // These handlers replace the ones from initialize for all later runs of the service.
        // Besides the first-row selection, they hide the loading indicator and redraw the table
        // through the selection handler.
        readFileFromDirectory.setOnSucceeded(e -> {
            if (dragndroparea.getSelectionModel().getSelectedItems().size() == 0) {
                dragndroparea.getSelectionModel().select(0);
            }
            loadingHandler.hideLoadingIndicator();
            if (selectionHandler != null) {
                selectionHandler.refreshDragAndDropArea();
            }
        });
        readFileFromDirectory.setOnFailed(e -> {
            loadingHandler.hideLoadingIndicator();
            logger.error(
                    "Cannot read files",
                    readFileFromDirectory.getException()
            );
        });

        // add directory also to youtubeDownloaderDirectory (only exists on Windows)
        if (youtubeDownloader != null) {
            youtubeDownloader.setCurrentDirectoryPath(currentDirectory.getText());
        }
    }

    /**
     * Launch a timer to show every given intervall a new tip of the day.
     * If the timer is not reseted by user action, stop the timer.
     */
    private void launchTipOfTheDayTimer() {
        logger.info("Start tip of the day timer.");
        tipOfTheDayTimerCounter = 0;
        // A new Timer is created for each launch; it ticks every 60000 ms, with the first tick at
        // once.
        Timer tipOfTheDayTimer = new Timer();

        tipOfTheDayTimer.schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        // Each tick raises the counter. Ticks one and two fetch a tip; the third
                        // cancels the timer and resets the counter to zero. So one launch shows at
                        // most two tips a minute apart, until a save launches the timer again.
                        tipOfTheDayTimerCounter++;
                        if (tipOfTheDayTimerCounter >= 3) {
                            tipOfTheDayTimer.cancel();
                            tipOfTheDayTimer.purge();
                            logger.info("Stop tip of the day timer because of absence of client.");
                            tipOfTheDayTimerCounter = 0;
                            return;
                        }
                        // The fetch is started through runLater because the timer thread must not
                        // touch the scene; the HTTP call itself then runs on a worker thread.
                        Platform.runLater(
                                Controller.this::fillTipOfTheDay
                        );
                    }
                },
                0,
                60000
        );
    }

    /**
     * Fill the textfield with a tip of the day.
     */
    private void fillTipOfTheDay() {
        Task<String> tipOfTheDay = new Task<String>() {
            @Override
            protected String call() throws Exception {
                // The tip arrives as JSON. An error key yields null; otherwise the field named
                // test_ plus the Language code, for example test_de, is returned. A missing field
                // makes getString throw, which ends in the failure log.
                GetHandler tipOfTheDayHandler = new GetHandler("https://rest.tagapp.example/api/v1/tipoftheday/random");
                String response = tipOfTheDayHandler.sendGet();

                JSONObject tipResponse = new JSONObject(response);

                if (tipResponse.has("error")) {
                    return null;
                } else {
                    return tipResponse.getString("test_" + propertyFileHandler.getProperty("Language"));
                }
            }
        };

        new Thread(tipOfTheDay).start();

        tipOfTheDay.setOnSucceeded(v -> {
            // A null or empty tip leaves the previous text in place.
            if (StringUtils.isNotEmpty(
                    tipOfTheDay.getValue()
            )) {
                // set value
                Platform.runLater(
                        () -> tipOfTheDayText.setText(
                                tipOfTheDay.getValue()
                        )
                );
            }
        });
        tipOfTheDay.setOnFailed(e -> logger.error(
                "Error in tip of the day",
                tipOfTheDay.getException()
        ));
    }

    /**
     * Add shortcut combinations for triggers.
     */
    private void registerShortcuts() {
        // An event filter on the stage sees key presses before the focused control does, so the
        // shortcuts also work inside text fields.
        Main.getStage().addEventFilter(
                KeyEvent.KEY_PRESSED,
                event -> {
                    if (event.isShortcutDown()) {
                        // Shortcut is Ctrl or Cmd depending on the platform. Shortcut+S saves the
                        // selected file, Shortcut+Alt+S saves all only while that button is
                        // enabled, and Shortcut+Alt+L fires the lyric button; the Alt check keeps
                        // the two S combinations apart.
                        if (event.getCode() == KeyCode.S && !event.isAltDown()) {
                            // save file
                            saveMP3File(null);
                        }
                        if (event.isAltDown() && event.getCode() == KeyCode.S) {
                            if (!buttonHandler.getSaveAllBtn().isDisable()) {
                                saveAllUnsavedFiles();
                            }
                        }
                        if (event.isAltDown() && event.getCode() == KeyCode.L) {
                            addLyricBtn.fire();
                        }
                    }
                    // F5, F9 and F2 act with or without modifiers, by firing or focusing the same
                    // controls a click would.
                    if (event.getCode() == KeyCode.F5) {
                        // refresh files
                        refreshMp3Table.fire();
                    } else if (event.getCode() == KeyCode.F9) {
                        // trigger load youtube song
                        loadYoutubeSong.fire();
                    } else if (event.getCode() == KeyCode.F2) {
                        // trigger set filter focus
                        filterSongInput.requestFocus();
                    }
                }
        );
    }

    /**
     * Check how often the program was started and displays a donate button.
     */
    private void checkCounterDonateAlert() {
        // startCounter defaults to 0. The alert shows when the counter equals 10 or is a multiple
        // of 50, such as 50 or 100.
        int startCounter = Integer.parseInt(propertyFileHandler.getProperty("startCounter", "0"));
        if (startCounter == 10 || startCounter % 50 == 0) {
            Platform.runLater(
                    () -> {
                        ButtonType donateButton = new ButtonType(
                                resourceBundle.getString("alert.donate.donateButton"),
                                ButtonBar.ButtonData.OK_DONE
                        );
                        ButtonType cancelButton = new ButtonType(
                                resourceBundle.getString("alert.donate.donateCancel"),
                                ButtonBar.ButtonData.CANCEL_CLOSE
                        );

                        // The blocking rectangle frames the alert; the cancel button has no
                        // action.
                        blockingRectangle.showBlockingRectangle(true);
                        StaticAlertHandler.createAlertWithButtons(
                                Alert.AlertType.WARNING,
                                resourceBundle.getString("alert.donate.title"),
                                resourceBundle.getString("alert.donate.content"),
                                donateButton,
                                this::openDonateUrl,
                                cancelButton,
                                null,
                                false
                        );
                        blockingRectangle.showBlockingRectangle(false);
                    }
            );
        }
    }

    /**
     * Method to read the files from a directory and displays in in the table view.
     *
     * @param folderPath path to the directory.
     */
    private synchronized void readFilesFromFolder(String folderPath) {
        // A null second argument lets the includeSubfolders property decide.
        readFilesFromFolder(folderPath, null);
    }

    /**
     * Method to read the files from a directory and recursively from directories inside {@code folderPath}.
     * if {@code readFilesFromSubdirectory} is {@code null}, fallback to "includeSubfolders" property.
     *
     * @param folderPath                path to the directory
     * @param readFilesFromSubdirectory indicates if subdirectories should be included
     */
    private synchronized void readFilesFromFolder(String folderPath, Boolean readFilesFromSubdirectory) {
        logger.info("Read file from directory " + folderPath);

        // A null or empty path reads nothing and leaves the table items unchanged.
        if (folderPath == null || folderPath.isEmpty()) {
            return;
        }

        // listFiles returns null for a path that is not a readable directory, so both listings are
        // null-checked below.
        File folder = new File(folderPath);

        // get all files
        File[] listOfMp3Files = folder.listFiles(file -> isMp3File(file.getName()));

        // see if subdirectories should be included
        boolean includeSubfolders = Objects.requireNonNullElseGet(
                readFilesFromSubdirectory,
                () -> Boolean.parseBoolean(
                        propertyFileHandler.getProperty(
                                "includeSubfolders",
                                "false"
                        )
                )
        );
        // Subfolders are read before the MP3 files of this folder. The recursion passes true
        // explicitly, so every deeper level includes subfolders as well; Java monitors are
        // reentrant, so the synchronized recursive calls do not block.
        if (includeSubfolders) {
            // recursively read from subdirectories
            File[] listOfDirectories = folder.listFiles(File::isDirectory);

            if (listOfDirectories != null) {
                for (File file : listOfDirectories) {
                    readFilesFromFolder(file.getAbsolutePath(), includeSubfolders);
                }
            }
        }

        if (listOfMp3Files != null) {

            // Each unreadable file adds a newline and its path, so the alert lists one path per
            // line after its content text; readable files and duplicates add nothing.
            StringBuilder errorFiles = new StringBuilder();

            // add element per element
            for (File file : listOfMp3Files) {
                errorFiles.append(
                        addFileToMp3TableList(file)
                );
            }

            if (errorFiles.length() > 0) {
                Platform.runLater(
                        () -> StaticAlertHandler.createAlert(
                                Alert.AlertType.INFORMATION,
                                resourceBundle.getString("error.cannotReadFiles.title"),
                                resourceBundle.getString("error.cannotReadFiles.content") + errorFiles.toString()
                        )
                );
            }
        }
        // the files were added to the list behind the table: let the table see them
        Platform.runLater(() -> dragndroparea.setItems(FXCollections.observableList(mp3TableFiles)));
        // The sort policy is installed again after the items are replaced, so the new items are
        // sorted by it.
        Platform.runLater(this::setTableSortPolicy);
    }

    /**
     * Clear the songtable.
     */
    private void clearSongTable() {
        // The selection is cleared first, so the selection listener switches to the empty handler
        // while the rows still exist; then the shared list is emptied and wrapped again.
        dragndroparea.getSelectionModel().clearSelection();
        mp3TableFiles.clear();
        // FXCollections.observableList wraps the list without copying it, so the table shows
        // mp3TableFiles itself. Changes made on the plain list bypass the wrapper and are not
        // observed, which is why the callers refresh the table or reset its items.
        dragndroparea.setItems(FXCollections.observableList(mp3TableFiles));
    }

    /**
     * Add a single file to the list of files from table view.
     *
     * @param file {@link File} to be added.
     * @return result of adding.
     */
    private synchronized String addFileToMp3TableList(File file) {
        logger.info("Add a single file to drag and drop area " + file.getAbsolutePath());
        StringBuilder notReadedFiles = new StringBuilder();
        try {
            try {
                // Building an Mp3TableFile reads the file, and any failure puts its path into the
                // returned text. For example, two unreadable files in a folder yield two
                // newline-prefixed paths.
                Mp3TableFile mp3TableFile = new Mp3TableFile(file);
                // contains uses Mp3TableFile equality. A file already in the list is not added
                // again; only an information alert is shown, and it does not count as an error.
                if (mp3TableFiles.contains(mp3TableFile)) {
                    Platform.runLater(
                            () -> StaticAlertHandler.createAlert(
                                    Alert.AlertType.INFORMATION,
                                    resourceBundle.getString("alert.information.songAlreadyAdded.title"),
                                    resourceBundle.getString("alert.information.songAlreadyAdded.content")
                            )
                    );
                } else {
                    // the list behind the table is changed on the JavaFX thread only
                    LoadingHandler.runOnFxThread(() -> {
                        mp3TableFiles.add(mp3TableFile);
                        dragndroparea.refresh();
                    });
                }
            } catch (ClosedByInterruptException cbie) {
                // interrupted exception
                logger.info("Interrupted Exception when adding file");
            } catch (Exception e) {
                // the file could not be read, remember it for the user notification
                notReadedFiles.append("\n").append(file.getAbsolutePath());
            }
        } catch (Exception e) {
            notReadedFiles.append("\n").append(file.getAbsolutePath());
        }
        // Returns an empty string for a file that was added, a duplicate or an interrupted read,
        // and a newline plus the absolute path for an unreadable file.
        return notReadedFiles.toString();
    }

    /**
     * Saves the selected mp3 file to the related directory.
     *
     * @param currentFile     the file which should be changed. If the value is {@code null} the
     *                        currently selected file is used.
     * @return {@link Task} with no value.
     */
    private Task<Void> saveMP3File(Mp3TableFile currentFile) {
        /* Check, if any file is selected. */
        if (currentFile == null && (selectionHandler == null || selectionHandler instanceof EmtpySelectionHandler)) {
            // Without an explicit file, a missing or empty selection means there is nothing to
            // save, and null is returned; saveAllUnsavedFiles always passes a file.
            return null;
        }
        loadingHandler.showLoadingIndicator(resourceBundle.getString("loading.saveFile"));
        // A null argument marks a single save of the selected file, and only that case shows the
        // success notification with the file name.
        boolean isSingleFile = (currentFile == null);
        Mp3TableFile fileToSave = (isSingleFile ? selectionHandler.getSingleSelectedFile() : currentFile);
        logger.info(() -> "Save file " + fileToSave.getFilename());

        Task<Void> saveFile = new Task<>() {
            @Override
            protected Void call() throws Exception {

                // first check the input fields
                selectionHandler.checkFinFieldsAndID3Wrapper(true);

                // save old filename for check if currently the executed file is used
                String oldFilename = fileToSave.getMp3File().getFilename();

                // saveMp3File applies the chosen save format and reports success. A false result
                // gives a warning, while thrown exceptions reach the failure handler below.
                if (fileToSave.saveMp3File(saveFormat.getValue(), true)) {
                    logger.info(() -> "Datei wurde gespeichert in " + fileToSave.getMp3File().getFilename());

                    // If the player holds this file under its old name, it is pointed at the saved
                    // file, whose name the save format may have changed.
                    if (mediaController.getOriginalFilePath() != null && mediaController.getOriginalFilePath().equals(oldFilename)) {
                        mediaController.setCurrentFile(fileToSave.getFile());
                    }

                    // A save counts as user activity: when the tip timer has stopped, its counter
                    // is zero, so the timer is launched again.
                    if (tipOfTheDayTimerCounter == 0) {
                        launchTipOfTheDayTimer();
                    }
                } else {
                    Platform.runLater(() -> StaticAlertHandler.createAlert(
                            Alert.AlertType.WARNING,
                            resourceBundle.getString("error.savingFile"),
                            resourceBundle.getString("error.savingFile.message")
                    ));
                }
                // When no row holds unsaved tags any more, save all is disabled. The check runs on
                // the worker thread, and the button change is posted to the JavaFX thread.
                if (dragndroparea
                        .getItems()
                        .stream()
                        .noneMatch(Mp3TableFile::isChanged)) {
                    Platform.runLater(() -> buttonHandler.getSaveAllBtn().setDisable(true));
                }

                return null;
            }
        };
        new Thread(saveFile).start();

        saveFile.setOnSucceeded(w -> {
            loadingHandler.hideLoadingIndicator();
            selectionHandler.refreshDragAndDropArea();

            if (isSingleFile) {
                StaticNotificationHandler.createNotification(
                        NotificationType.SUCCESS,
                        resourceBundle.getString("notification.saveSong.title"),
                        resourceBundle.getString("notification.saveSong.content") + " " + fileToSave.getMp3File().getFilename()
                );
            }
        });
        saveFile.setOnFailed(w -> {
            loadingHandler.hideLoadingIndicator();
            logger.error(
                    "Datei " + fileToSave.getFile().getAbsolutePath() + " konnte nicht gespeichert werden",
                    saveFile.getException()
            );
            // The alert depends on the cause: a VelocityFilenameException points at the save
            // format, a FileSystemException at the file system, and anything else names the file.
            if (saveFile.getException() instanceof VelocityFilenameException) {
                StaticAlertHandler.createAlert(
                        Alert.AlertType.ERROR,
                        resourceBundle.getString("error.savingFile.format.title"),
                        resourceBundle.getString("error.savingFile.format.message")
                );
            } else if (saveFile.getException() instanceof FileSystemException) {
                StaticAlertHandler.createAlert(
                        Alert.AlertType.ERROR,
                        resourceBundle.getString("error.savingFile.filesystem.title"),
                        resourceBundle.getString("error.savingFile.filesystem.message")
                );
            } else {
                StaticAlertHandler.createAlert(
                        Alert.AlertType.ERROR,
                        resourceBundle.getString("error.savingFile") + ": " + fileToSave.getFile().getAbsolutePath(),
                        resourceBundle.getString("error.savingFile.message")
                );
            }
        });
        return saveFile;
    }

    /**
     * Initialise the drag and drop area and all corresponding functions.
     */
    private void createDragAndDropArea() {
        // initialize drag and drop area as multiple selection
        dragndroparea.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

        // add placeholder
        Label placeholderLabel = new Label(resourceBundle.getString("AddFilesToDragField"));
        placeholderLabel.setFont(Font.font(35.));

        /* Sets the Field Background Text */
        dragndroparea.setPlaceholder(placeholderLabel);

        /* If the cursor enters the drag'n'drop-field with any file */
        dragndroparea.setOnDragOver(event -> {
            // drag existing element over drag'n'drop-field
            Dragboard db = event.getDragboard();
            // The drop shadow marks the table while something is dragged over it, and is removed
            // on exit or drop. Only drags that carry files are accepted, as a copy.
            dragndroparea.setEffect(new DropShadow());
            if (db.hasFiles()) {
                event.acceptTransferModes(TransferMode.COPY);
            } else {
                event.consume();
            }
        });

        dragndroparea.setOnDragExited(event -> dragndroparea.setEffect(null));

        /* If the user activates the drop-event with any mp3-file(s). */
        dragndroparea.setOnDragDropped(event -> {
            dragndroparea.setEffect(null);
            Dragboard db = event.getDragboard();
            boolean success = false;
            // Dropped folders are read with subfolders always included, and single files are added
            // one by one. All of this runs on the JavaFX thread, which is busy until reading ends.
            if (db.hasFiles()) {
                logger.info("Add " + db.getFiles().size() + " to MP3 Table by Drop Event.");
                success = true;

                // add element per element
                db.getFiles().forEach(file -> {
                    if (file.isDirectory()) {
                        // add all files from this directory
                        readFilesFromFolder(file.getAbsolutePath(), true);
                    } else {
                        addFileToMp3TableList(file);
                    }
                });

                // update items
                Platform.runLater(
                        () -> dragndroparea.setItems(
                                FXCollections.observableList(
                                        mp3TableFiles
                                )
                        )
                );
            }
            // The drop is reported complete whenever files were present, even if some of them
            // could not be read.
            event.setDropCompleted(success);
            event.consume();
        });

        /* Gives function, when User selects another element from songtable. */
        dragndroparea.getSelectionModel().getSelectedItems().addListener((ListChangeListener<Mp3TableFile>) c -> {
            // Runs on every selection change. The old handler checks its form fields before it is
            // replaced; then a new handler is built for one, several or no selected rows.
            ObservableList<Mp3TableFile> selectedItems = dragndroparea.getSelectionModel().getSelectedItems();

            /* Enable the convert menu. */
            menuBarConverterElement.setDisable(false);

            if (selectionHandler != null) {
                selectionHandler.checkFinFieldsAndID3Wrapper();
            }

            if (selectedItems.size() == 1) {
                // refresh label
                searchSongLabel.setVisible(true);
                searchAlbumLabel.setVisible(false);

                selectedItems.get(0);

                /* Open one song file. */
                selectionHandler = new SingleFileSelectionHandler(
                        selectedItems.get(0),
                        searchFields,
                        id3TagMainFields,
                        buttonHandler,
                        dragndroparea,
                        mediaController,
                        loadingHandler
                );
            } else if (selectedItems.size() > 1) {
                // refresh label
                searchSongLabel.setVisible(false);
                searchAlbumLabel.setVisible(true);

                /* Change gui in multiple view mode. */
                selectionHandler = new MultipleFileSelectionHandler(
                        this,
                        selectedItems,
                        searchFields,
                        id3TagMainFields,
                        buttonHandler,
                        dragndroparea,
                        loadingHandler,
                        mediaController
                );
            } else {
                selectionHandler = new EmtpySelectionHandler(
                        null,
                        searchFields,
                        id3TagMainFields,
                        buttonHandler,
                        dragndroparea,
                        loadingHandler,
                        mediaController
                );
                // With no selection, the convert menu that was enabled above is disabled again.
                menuBarConverterElement.setDisable(true);
            }
            // The form is filled later on the JavaFX thread, after the selection change has been
            // handled.
            Platform.runLater(selectionHandler::fillMP3FileToForm);
        });

        dragndroparea.setRowFactory(tableView -> {
            final TableRow<Mp3TableFile> row = new TableRow<>();

            row.setOnMouseClicked(
                    event -> {
                        // Clicks on empty rows, or before any selection handler exists, are
                        // ignored. A right click attaches a fresh context menu built with the
                        // whole file list; a primary double click runs the handler's double-click
                        // action.
                        if (!(row.isEmpty()) && selectionHandler != null) {
                            if (event.getButton().equals(MouseButton.SECONDARY)) {
                                row.setContextMenu(
                                        selectionHandler.createRightClickMenu(
                                                mp3TableFiles
                                        )
                                );
                            }
                            if (event.getButton().equals(MouseButton.PRIMARY) && event.getClickCount() == 2) {
                                selectionHandler.createDoubleClickEvent();
                            }
                        }
                    }
            );
            return row;
        });

        // The column order is saved only when all columns are present, so partial states such as
        // the cleared list during applySortOrder are never stored. unchangedColumns is assigned
        // below, before any column change can fire this listener.
        final ObservableList<TableColumn<Mp3TableFile, ?>> columns = dragndroparea.getColumns();
        columns.addListener(
                (ListChangeListener<TableColumn<Mp3TableFile, ?>>) change -> {
                    if (columns.size() == unchangedColumns.size()) {
                        // only if the amount of columns are equal, all columns are activated, saving it to properties
                        saveSortOrder();
                    }
                }
        );
        // set unchanged columns
        unchangedColumns = Collections.unmodifiableList(new ArrayList<>(dragndroparea.getColumns()));
        // Installs the custom sort policy for the first time.
        setTableSortPolicy();
    }

    private void setTableSortPolicy() {
        // On every sort request the policy sorts the items with a new comparator and reports
        // success. The comparator reads the first column of the sort order once, when it is
        // created.
        dragndroparea.sortPolicyProperty().set(param -> {
            final Comparator<Mp3TableFile> comparator = new Comparator<>() {

                // Matches runs of digits, single dots and single whitespace characters, so that
                // the numbers in names can be compared by value.
                final Pattern splitPattern = Pattern.compile("\\d+|\\.|\\s");

                // fetch the first entry if the first column is sorted
                final TableColumn sortColumn = (dragndroparea.getSortOrder().size() > 0 ? dragndroparea.getSortOrder().get(0) : null);

                @Override
                public int compare(Mp3TableFile file1, Mp3TableFile file2) {

                    // default comparison
                    Iterator<String> i1 = splitStringPreserveDelimiter(file1.getFilename()).iterator();
                    Iterator<String> i2 = splitStringPreserveDelimiter(file2.getFilename()).iterator();

                    // specific comparison if column sorting is active
                    if (sortColumn != null) {

                        // Descending order is achieved by swapping the two files. This affects
                        // only the column path, because the filename tokens were taken before the
                        // swap.
                        if (sortColumn.getSortType() == TableColumn.SortType.DESCENDING) {
                            // invert sorting if descending is active
                            Mp3TableFile tmp = file1;
                            file1 = file2;
                            file2 = tmp;
                        }

                        try {
                            // The getter is found by name: a column with id title calls getTitle.
                            // A missing getter, a failed call or an unparsable date is logged, and
                            // the filename tokens stay in use.
                            Method fieldGetter = Mp3TableFile.class.getMethod("get" + StringUtils.capitalize(sortColumn.getId()));

                            String value1 = (fieldGetter.invoke(file1) == null ? "" : fieldGetter.invoke(file1).toString());
                            String value2 = (fieldGetter.invoke(file2) == null ? "" : fieldGetter.invoke(file2).toString());
                            // Columns whose id ends in date, in any case, are compared as dates
                            // parsed with the localized datetime_format pattern. An empty value
                            // cannot be parsed and falls back as above.
                            if (sortColumn.getId().toLowerCase().endsWith("date")) {
                                // handle date objects
                                DateFormat formatter = new SimpleDateFormat(resourceBundle.getString("datetime_format"));
                                Date date1 = formatter.parse(value1);
                                Date date2 = formatter.parse(value2);
                                return date1.compareTo(date2);
                            }

                            // use same algoritm as in the comparison between files
                            i1 = splitStringPreserveDelimiter(value1).iterator();
                            i2 = splitStringPreserveDelimiter(value2).iterator();
                        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException | ParseException e) {
                            logger.error("Error when sorting column", e);
                            e.printStackTrace();
                        }
                    }

                    int result;
                    // First we split the Strings into Substrings by digit and non-digit and compare
                    // these consecutively
                    while (true) {
                        // Return when we've reached the end of either one or both strings
                        if (!(i1.hasNext() || i2.hasNext())) {
                            return 0;
                        } else if (!i1.hasNext()) {
                            return -1;
                        } else if (!i2.hasNext()) {
                            return 1;
                        }

                        // Get the next substring from both strings
                        String data1 = i1.next();
                        String data2 = i2.next();

                        // If it's numeric compare as numbers, otherwise compare as Strings
                        try {
                            // Compare numerically (separate Integers will not compare correctly as Strings unless we pad them)
                            result = Long.compare(Long.parseLong(data1), Long.parseLong(data2));
                            // If we had a "numeric tie" use the length of the Strings as discriminator
                            if (result == 0) {
                                // For equal numbers the longer token sorts first: 007 comes before
                                // 7, because the length comparison is negated.
                                result = -Integer.compare(data1.length(), data2.length());
                            }
                        } catch (NumberFormatException ex) {
                            // Do a case-insensitive comparison
                            result = data1.compareToIgnoreCase(data2);
                        }
                        if (result != 0) {
                            return result;
                        }
                    }
                }

                /**
                 * Split a String at sequences of digits, dots and whitespace, keeping these delimiters
                 * as own elements; the original order is preserved and can be restored by concatenating the list elements.
                 *
                 * @param str the String to split
                 * @return a list of separate Strings
                 */
                private List<String> splitStringPreserveDelimiter(String str) {
                    // Each match adds the text before it and then the match itself, and the tail
                    // is added last, so empty strings appear between adjacent matches and at the
                    // ends. For 10.mp3 the list is empty, 10, empty, dot, mp3.
                    Matcher matcher = splitPattern.matcher(str);
                    List<String> list = new ArrayList<>();
                    int pos = 0;
                    while (matcher.find()) {
                        list.add(str.substring(pos, matcher.start()));
                        list.add(matcher.group());
                        pos = matcher.end();
                    }
                    list.add(str.substring(pos));
                    return list;
                }
            };
            // FXCollections.sort sorts the observable list in place and notifies its listeners
            // once.
            FXCollections.sort(dragndroparea.getItems(), comparator);
            return true;
        });

    }

    /**
     * Save the current sorting order of the table.
     */
    private synchronized void saveSortOrder() {
        // store ordering of table columns into config
        ArrayList<String> sortCols = new ArrayList<>();
        // The column ids in displayed order are joined with a pipe, such as first|second|third,
        // into columnOrder; the setting is uploaded when synchronizeSettings is true.
        for (TableColumn<Mp3TableFile, ?> c : dragndroparea.getColumns()) {
            sortCols.add(c.getId());
        }
        propertyFileHandler.setProperty(
                "columnOrder",
                String.join("|",
                        sortCols
                )
        );
        if (Boolean.parseBoolean(propertyFileHandler.getProperty("synchronizeSettings", "false"))) {
            propertyFileHandler.saveSettingsOnline();
        }
    }

    /**
     * Apply the sort order from properties.
     */
    private void applySortOrder() {
        // fetch old column order as a string
        String sortColsString = propertyFileHandler.getProperty("columnOrder");

        // Without a stored order, the FXML column order stays. Otherwise the ids are split at the
        // pipe, ids from TABLE_COLUMNS_ALL that are missing are appended so new columns appear at
        // the end, and stored ids without a matching column are skipped.
        if (StringUtils.isNotEmpty(sortColsString)) {

            // fetch column identifiers
            List<String> sortCols = new ArrayList<>(
                    Arrays.asList(
                            sortColsString
                                    .split("\\|")
                    )
            );

            // add columns which were not part of the stored column order
            for (String col : TABLE_COLUMNS_ALL) {
                if (!sortCols.contains(col)) {
                    sortCols.add(col);
                }
            }

            // apply old column order
            List<TableColumn<Mp3TableFile, ?>> sortOrder = dragndroparea.getColumns();
            // Clearing and re-adding fires the column listener from createDragAndDropArea, which
            // saves the order again once the column count matches.
            sortOrder.clear();
            for (String sortCol : sortCols) {
                for (TableColumn<Mp3TableFile, ?> c : unchangedColumns) {
                    if (c.getId() != null && c.getId().equals(sortCol)) {
                        sortOrder.add(c);
                    }
                }
            }
        }
    }

    /**
     * Open the corresponding language website.
     */
    @FXML
    private void openWebsite() {
        logger.info("Open Website");
        // English uses the site root; any other Language code is appended as a path segment.
        openExternalWebsite(
                "https://tagapp.example/" + (
                        !propertyFileHandler.getProperty("Language").equals("en")
                                ? propertyFileHandler.getProperty("Language")
                                : ""
                )
        );
    }

    /**
     * Show the about dialog.
     */
    @FXML
    private void openAbout() {
        blockingRectangle.showBlockingRectangle(true);
        logger.info("Open About dialog");
        StaticDialogHandler.createAboutDialog(
                resourceBundle.getString("about.title"),
                ("Mp3TagsForTracks v" + Main.getInstance().getVersionNumber())
                        + "\n© 2016-"
                        + Calendar
                        .getInstance()
                        .get(Calendar.YEAR) +
                        " Jonas & Lena Berger\n"
        );
        blockingRectangle.showBlockingRectangle(false);
    }

    /**
     * Check manually for updates.
     */
    @FXML
    private void checkForUpdates() {
        logger.info("Check für new update");
        checkForUpdates(true);
    }

    /**
     * Check automatically or manually for updates for a new version.
     *
     * @param userAction <code>true</code> if it was manually executed, <code>false</code> otherwise.
     */
    private void checkForUpdates(boolean userAction) {
        // The VersionHandler gets the running version, and userAction tells it whether the check
        // was requested from the menu.
        new VersionHandler(Main.getInstance().getVersionNumber(), userAction);
    }

    /**
     * Check for messages from the programmer and display them to the user.
     */
    private void checkForMessages() {
        logger.info("Check for new messages");
        MessageHandler messageHandler = new MessageHandler();
        Task<String[]> messageChecker = new Task<String[]>() {
            @Override
            protected String[] call() throws Exception {
                // The message fetch runs on its own thread. A non-null array is shown in one
                // information alert; null means there is no message.
                return messageHandler.sendGet();
            }
        };

        messageChecker.setOnSucceeded(v -> {
            if (messageChecker.getValue() != null) {
                StaticAlertHandler.createAlert(
                        Alert.AlertType.INFORMATION,
                        "Mp3TagsForTracks - " + resourceBundle.getString("messageHandler.title"),
                        resourceBundle.getString("messageHandler.header"),
                        messageChecker.getValue()
                );
            }
        });
        messageChecker.setOnFailed(e -> logger.error(
                "Cannot check new messages",
                messageChecker.getException()
        ));
        new Thread(messageChecker).start();
    }

    /**
     * Save all unsaved files from the {@link #dragndroparea}.
     */
    @FXML
    private void saveAllUnsavedFiles() {
        logger.info("Save all unsaved files");

        // A save task starts at once for each changed row, so the files are saved in parallel.
        List<Task> saveFileTasks = new ArrayList<>();
        dragndroparea
                .getItems()
                .stream()
                .filter(Mp3TableFile::isChanged)
                .forEach(
                        e -> saveFileTasks.add(
                                saveMP3File(e)
                        )
                );

        Task<Boolean> checkAllFilesSaved = new Task<>() {
            @Override
            protected Boolean call() throws Exception {
                // The watcher polls every 100 ms until all save tasks are done, failed ones
                // included, and then always returns true. An empty list finishes at the first
                // check, because zero equals zero.
                while (true) {
                    int counter = 0;
                    for (Task t : saveFileTasks) {
                        if (t.isDone()) {
                            counter++;
                        }
                    }
                    if (counter == saveFileTasks.size()) {
                        return true;
                    }
                    Thread.sleep(100);
                }
            }
        };

        checkAllFilesSaved.setOnSucceeded(v -> {
            if (checkAllFilesSaved.getValue()) {
                StaticNotificationHandler.createNotification(
                        NotificationType.SUCCESS,
                        resourceBundle.getString("notification.saveSongs.title"),
                        resourceBundle.getString("notification.saveSongs.content")
                );
            }
        });
        checkAllFilesSaved.setOnFailed(e -> logger.error("Check all unsaved file task failed"));
        new Thread(checkAllFilesSaved).start();

        // Save all is disabled right after the saves are started, not when they finish.
        buttonHandler.getSaveAllBtn().setDisable(true);
    }

    /**
     * Change the language of the GUI Elements.
     *
     * @param languageShortCode language code to identify the language.
     */
    private void changeLanguage(String languageShortCode) {
        // The folder and save format are kept in static fields even when the language stays the
        // same, so the initialize of a reloaded view can restore them.
        logger.info("Change language to " + languageShortCode);
        /*  Store states before language change */
        // store directory
        CURRENT_DIRECTORY_TMP = currentDirectory.getText();
        // store saveformat
        SAVE_FORMAT_TMP = saveFormat.getValue();

        // Only a different language reloads the view: playback stops, the Language property is
        // stored, and Main loads the view with a locale such as de_DE built from the code de.
        if (!languageShortCode.equals(propertyFileHandler.getProperty("Language"))) {
            mediaController.stopPlaying();
            // load ResourceBundles
            propertyFileHandler.setProperty("Language", languageShortCode);
            try {
                Main.getInstance().loadView(new Locale(languageShortCode, languageShortCode.toUpperCase()));
            } catch (IOException e) {
                logger.error("Cannot change language", e);
                StaticAlertHandler.createAlert(
                        Alert.AlertType.INFORMATION,
                        resourceBundle.getString("error.changeLanguage.title"),
                        resourceBundle.getString("error.changeLanguage.text")
                );
            }
        }
    }

    /**
     * Init the filter mechanism from the GUI.
     */
    private void initFilter() {
        // An invalidation listener fires on every text change. An empty filter shows the whole
        // shared list again and hides the clear button.
        filterSongInput.textProperty().addListener((InvalidationListener) o -> {
            if ((filterSongInput.textProperty().get()).isEmpty()) {
                dragndroparea.setItems(FXCollections.observableList(mp3TableFiles));
                clearFilterBtn.setVisible(false);
                return;
            }

            ArrayList<Mp3TableFile> tableItems = new ArrayList<>();
            final ObservableList<TableColumn<Mp3TableFile, ?>> cols = dragndroparea.getColumns();

            // A file matches when the cell text of any table column contains the filter, ignoring
            // case. The column loop stops at the first hit, so each file appears once; for
            // example, filter ROCK matches a genre cell Rock.
            for (Mp3TableFile mp3TableFile : this.mp3TableFiles) {
                for (int j = 0; j < cols.size(); j++) {
                    TableColumn<Mp3TableFile, ?> col = cols.get(j);
                    Object field = col.getCellData(mp3TableFile);
                    if (field != null) {
                        String cellValue = field.toString();
                        cellValue = cellValue.toLowerCase();
                        if (cellValue.contains((filterSongInput.textProperty()
                                .get())
                                .toLowerCase())) {
                            tableItems.add(mp3TableFile);
                            break;
                        }
                    }
                }
            }

            // The filtered rows go into a new list, so the shared list still holds every file
            // while a filter is active.
            dragndroparea.setItems(FXCollections.observableList(tableItems));
            clearFilterBtn.setVisible(true);
        });

        // Clearing the text triggers the listener above, which restores the full list.
        clearFilterBtn.setOnAction(e -> filterSongInput.setText(""));
    }
}

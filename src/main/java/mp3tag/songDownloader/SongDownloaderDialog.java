/*
 * Builds and shows a dialog that lets the user pick one video address or assemble a list of
 * videos, and returns what should be downloaded, together with the chosen audio quality,
 * tag-search flag and playlist options. Typing or clicking a search result writes an address into
 * the address field, and every change of that field starts a background lookup through the search
 * controller. The result of that lookup lands in a shared holder and enables the download button.
 * The search tab runs its own background query and fills a three-column grid whose buttons either
 * set the address field or add entries to the shared download list. The constructor must run
 * before the dialog is built, because both the dialog and the search method use the controls it
 * creates, and the result converter finally turns the pressed button into the returned list.
 */
package mp3tag.songDownloader;

import de.jensd.fx.glyphs.GlyphsDude;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.util.Duration;

import mp3tag.Controller;
import mp3tag.customElements.AutoCompleteTextField;
import mp3tag.dialogHandler.StaticAlertHandler;
import mp3tag.dialogHandler.StaticDialogHandler;
import mp3tag.items.FXHyperlinkCell;
import mp3tag.property.PropertyFileHandler;
import mp3tag.utils.FXUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Holds the controls that are reused between the dialog builder and the video search, plus the
 * download list and a flag that links the search results' context menu to the address lookup.
 */
class SongDownloaderDialog {

    /**
     * Logs each opened dialog, address change, lookup and search.
     */
    private static final Logger LOGGER = LogManager.getLogger(SongDownloaderDialog.class);

    /**
     * Shared width for the dialog, the search field, the progress bar, several option rows and the
     * wrapping width of the list hint.
     */
    private static final int DIALOG_PREF_WIDTH = 550;

    /**
     * Kept as a string because it is the fallback passed to the property lookup before parsing; it
     * must stay parseable as an integer or the constructor throws.
     */
    private static final String DEFAULT_QUALITY = "4";

    /**
     * Preselected value of the quality choice box, which offers the integers 0 to 9.
     */
    private final int defaultQuality;

    /**
     * Initial state of the tag-search checkbox.
     */
    private final boolean startTagSearchAfterDownload;

    /**
     * Used from background threads for address lookups, video searches and autocomplete
     * suggestions.
     */
    private YoutubeSearchController youtubeSearchController = new YoutubeSearchController();

    /**
     * Shared by the table on the list tab, the list listener, the add and delete buttons of each
     * search result, and the result converter; entries keep their own selected flag.
     */
    private ObservableList<VideoInformation> downloadList = FXCollections.observableArrayList();

    /**
     * Created in the constructor rather than in the dialog builder, so that startVideoSearch,
     * which receives only the download button, can reach them.
     */
    private TextField downloadUrlTextField;
    private AutoCompleteTextField songSearchTextField;
    /**
     * Its content is swapped between the results grid and a no-results text after each search.
     */
    private ScrollPane searchResultsScrollPane;
    private GridPane searchResultsGridPane;
    /**
     * Shown only while a video search is running.
     */
    private ProgressBar searchingSongInProgress;
    /**
     * Shown only after a search that returned at least one result.
     */
    private Label searchDescriptionLabel;
    /** Whether the download starts when the lookup of the new address has found the video. */
    private boolean downloadAfterLookup;

    /**
     * Reads two settings and creates the controls that outlive a single search; a stored quality
     * that is not an integer makes Integer.parseInt throw NumberFormatException here.
     */
    public SongDownloaderDialog() {
        final PropertyFileHandler propertyFileHandler = PropertyFileHandler.getInstance();
        this.defaultQuality = Integer.parseInt(propertyFileHandler.getProperty("songDownloaderQuality", DEFAULT_QUALITY));
        // Boolean.parseBoolean yields true only for "true" in any letter case, so a missing or
        // misspelled setting leaves the checkbox unchecked.
        this.startTagSearchAfterDownload = Boolean
                .parseBoolean(propertyFileHandler.getProperty("songDownloaderStartTagSearch", "false"));

        this.downloadUrlTextField = new TextField();
        this.downloadUrlTextField.setPromptText(Controller.resourceBundle.getString("youtubeDownloader.dialog.textField"));
        this.downloadUrlTextField.setFont(new Font(18));

        this.songSearchTextField = new AutoCompleteTextField();
        this.songSearchTextField.setPromptText(Controller.resourceBundle.getString("youtubeDownloader.dialog.searchTextField"));
        this.songSearchTextField.setPrefWidth(DIALOG_PREF_WIDTH);

        this.searchResultsScrollPane = new ScrollPane();
        // Caps the results area at 200 pixels, so longer grids scroll instead of growing the
        // dialog.
        this.searchResultsScrollPane.setMaxHeight(200);
        this.searchResultsScrollPane.setFitToWidth(true);

        this.searchResultsGridPane = new GridPane();
        this.searchResultsGridPane.setHgap(10);
        this.searchResultsGridPane.setVgap(10);

        this.searchingSongInProgress = new ProgressBar();
        this.searchingSongInProgress.setVisible(false);
        this.searchingSongInProgress.setPrefWidth(DIALOG_PREF_WIDTH);
        this.searchingSongInProgress.getStyleClass().add("progress-bar--small");

        this.searchDescriptionLabel = new Label(
                Controller.resourceBundle.getString("youtubeDownloader.tabs.search.results.label"));
        this.searchDescriptionLabel.setVisible(false);
        this.searchDescriptionLabel.setPadding(new Insets(0, 0, 0, 0));
        this.searchDescriptionLabel.setFont(new Font(10));
    }

    /**
     * Turns a length in milliseconds into "minutes:seconds" with two-digit seconds and no hour
     * part, truncating partial seconds; for example, 125000 gives "2:05", 3725000 gives "62:05"
     * and 999 gives "0:00".
     */
    public static String formatTime(long time) {
        // Whole seconds minus the seconds contained in the whole minutes leaves the remainder; for
        // 125000 ms that is 125 - 120 = 5.
        long seconds = TimeUnit.MILLISECONDS.toSeconds(time) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(time));
        return String.format("%d:%02d", TimeUnit.MILLISECONDS.toMinutes(time), seconds);

    }

    /**
     * Create the song downloader dialog which will get the correct url.
     *
     * @return an empty Optional if the user wants to cancel, otherwise the songs the user wants to download
     */
    public Optional<List<SongDownloaderObject>> createSongDownloadDialog() {
        // Everything built below lives only as long as this dialog, while the fields above are
        // reused across searches.
        @NotNull Dialog<List<SongDownloaderObject>> dialog = StaticDialogHandler.buildDialog(
                Controller.resourceBundle.getString("youtubeDownloader.dialog.title"),
                Controller.resourceBundle.getString("youtubeDownloader.dialog.content"), true);
        LOGGER.info("Open Song Downloader Dialog");
        dialog.setWidth(DIALOG_PREF_WIDTH);

        /* Create the buttons */
        ButtonType downloadNowButton = new ButtonType(
                Controller.resourceBundle.getString("youtubeDownloader.dialog.downloadVideoButton"));
        ButtonType downloadListButtonType = new ButtonType(
                Controller.resourceBundle.getString("youtubeDownloader.dialog.downloadVideoListButton"));
        // The result converter tells the buttons apart by comparing these ButtonType instances, so
        // the same objects must be kept for that comparison.
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, downloadNowButton, downloadListButtonType);

        FXUtils.addNormalStyleToButton(dialog, ButtonType.CANCEL);

        // The node lookups give real Button objects, so the code can disable them and fire them
        // from key and menu handlers.
        Button downloadVideoButton = (Button) dialog.getDialogPane().lookupButton(downloadNowButton);
        Button downloadListButton = (Button) dialog.getDialogPane().lookupButton(downloadListButtonType);
        // Both start disabled: the download-now button waits for a successful address lookup, and
        // the list button waits for the first list entry.
        downloadListButton.setDisable(true);
        downloadVideoButton.setDisable(true);
        downloadVideoButton.setPrefWidth(200);
        downloadListButton.setPrefWidth(100);

        /* Download url input */

        VBox downloadSongVBox = new VBox(1);
        downloadSongVBox.setPrefWidth(DIALOG_PREF_WIDTH);
        downloadSongVBox.setPadding(new Insets(0, 10, 15, 10));

        // The label reuses the prompt text of the address field.
        Label downloadUrlLabel = new Label(Controller.resourceBundle.getString("youtubeDownloader.dialog.textField"));

        /* Youtube Options tab */

        VBox songOptionsVBox = new VBox(10);
        songOptionsVBox.setPadding(new Insets(10, 10, 10, 10));

        VBox songInformationVBox = new VBox(5);
        songInformationVBox.setPadding(new Insets(5, 5, 5, 5));

        // Holds the details of the looked-up video; it is added to the options tab only after a
        // lookup finds a single video or a playlist, and it is removed again on other sources or
        // failure.
        ScrollPane scrollPane = new ScrollPane();
        scrollPane.setContent(songInformationVBox);
        scrollPane.setMaxHeight(150);
        scrollPane.setPrefHeight(150);

        HBox audioQualityBox = new HBox(20);
        audioQualityBox.setAlignment(Pos.CENTER_RIGHT);

        // The selected integer goes unchanged into every SongDownloaderObject the dialog returns.
        final ChoiceBox<Integer> audioQuality = new ChoiceBox<>(
                FXCollections.observableArrayList(0, 1, 2, 3, 4, 5, 6, 7, 8, 9));
        audioQuality.setValue(this.defaultQuality);
        audioQualityBox.getChildren()
                .addAll(new Label(Controller.resourceBundle.getString("youtubeDownloader.dialog.textFieldQuality")),
                        audioQuality);

        HBox startSongSearchBox = new HBox(20);
        startSongSearchBox.setAlignment(Pos.CENTER_RIGHT);
        CheckBox startTagSearchCheckbox = new CheckBox(
                Controller.resourceBundle.getString("youtubeDownloader.dialog.checkboxSongSearch"));
        startTagSearchCheckbox.setSelected(startTagSearchAfterDownload);

        HBox audioQualityHBox = new HBox(1, audioQualityBox);
        audioQualityHBox.setPrefWidth(DIALOG_PREF_WIDTH);
        audioQualityHBox.setAlignment(Pos.CENTER_LEFT);

        HBox startTagSearchCheckboxHBox = new HBox(1, startTagSearchCheckbox);
        startTagSearchCheckboxHBox.setPrefWidth(DIALOG_PREF_WIDTH);
        startTagSearchCheckboxHBox.setAlignment(Pos.CENTER_RIGHT);

        HBox songOptionsHBox = new HBox(5, audioQualityHBox, startTagSearchCheckboxHBox);
        songOptionsHBox.setPrefWidth(DIALOG_PREF_WIDTH);
        songOptionsHBox.setAlignment(Pos.CENTER);

        // This plus button beside the address field gets no offset styling, unlike the result
        // buttons, and stays hidden until a lookup finds something to add.
        Button addURLToDownloadlistButton = createVideoDownliadListLeftButton(
                GlyphsDude.createIcon(FontAwesomeIcon.PLUS, "1em"), false,
                Controller.resourceBundle.getString("youtubeDownloader.button.addToList.tooltip"));
        addURLToDownloadlistButton.setVisible(false);

        HBox downloadUrlHBox = new HBox(20, downloadUrlTextField, addURLToDownloadlistButton);
        downloadUrlHBox.setPrefWidth(600);
        downloadUrlHBox.setAlignment(Pos.CENTER_LEFT);

        downloadUrlTextField.setPrefWidth(600);

        downloadSongVBox.getChildren().addAll(downloadUrlLabel, downloadUrlHBox);

        songOptionsVBox.getChildren().addAll(songOptionsHBox);
        downloadSongVBox.setAlignment(Pos.CENTER_LEFT);

        /* Searchsong tab */

        VBox searchSongVBox = new VBox(1);
        searchSongVBox.setPadding(new Insets(10, 10, 10, 10));

        HBox searchSongHBox = new HBox(5);
        Button startSearch = new Button(Controller.resourceBundle.getString("youtubeDownloader.dialog.startSearch"));

        searchSongHBox.getChildren().addAll(songSearchTextField, startSearch);
        searchSongVBox.getChildren()
                .addAll(searchSongHBox, searchingSongInProgress, searchDescriptionLabel, searchResultsScrollPane);
        searchSongVBox.setPrefHeight(200);

        /* Download list tab */
        VBox downloadListVBox = new VBox(1);
        downloadListVBox.setPadding(new Insets(10, 0, 10, 0));

        // Backed directly by the shared list, so entries added from anywhere in the dialog appear
        // without extra refresh code.
        TableView<VideoInformation> downloadListTable = new TableView<>(downloadList);

        TableColumn<VideoInformation, String> sourceColumn = new TableColumn<>("Source");
        // PropertyValueFactory finds the value by name through reflection, so a renamed accessor
        // on VideoInformation leaves the column empty instead of failing to compile.
        sourceColumn.setCellValueFactory(new PropertyValueFactory<>("videoSource"));

        TableColumn<VideoInformation, String> authorColumn = new TableColumn<>("Author");
        authorColumn.setCellValueFactory(new PropertyValueFactory<>("author"));

        TableColumn<VideoInformation, String> titleColumn = new TableColumn<>("Title");
        titleColumn.setCellValueFactory(new PropertyValueFactory<>("title"));

        TableColumn<VideoInformation, String> lengthColumn = new TableColumn<>("Länge");
        lengthColumn.setCellValueFactory(new PropertyValueFactory<>("lengthMinutes"));

        // The cell value is a Hyperlink taken from the entry, and the custom cell factory renders
        // it.
        TableColumn<VideoInformation, javafx.scene.control.Hyperlink> urlColumn = new TableColumn<>("URL");
        urlColumn.setCellValueFactory(new PropertyValueFactory<>("urlHyperlink"));
        urlColumn.setCellFactory(new FXHyperlinkCell<>());

        TableColumn<VideoInformation, Boolean> selectedColumn = new TableColumn<>("");
        // A new property is created on every call and seeded from the entry, so the entry, not the
        // property, holds the checkbox state; the listener writes each toggle back into the entry.
        selectedColumn.setCellValueFactory(param -> {
            VideoInformation videoInformation = param.getValue();
            SimpleBooleanProperty booleanProp = new SimpleBooleanProperty(videoInformation.isSelected());

            booleanProp.addListener((observable, oldValue, newValue) -> {
                videoInformation.setSelected(newValue);
                // Recomputes from the whole list on every toggle, so the button is disabled
                // exactly when no entry is checked.
                downloadListButton.setDisable(downloadList.stream().noneMatch(VideoInformation::isSelected));
                // The caption carries the checked count; for example, three entries with two
                // checked show "(2)".
                downloadListButton.setText(
                        Controller.resourceBundle.getString("youtubeDownloader.dialog.downloadVideoListButton") + " (" + downloadList
                                .stream().filter(VideoInformation::isSelected)
                                .count() + ")");
            });

            return booleanProp;
        });

        selectedColumn.setCellFactory((column) -> {
            CheckBoxTableCell<VideoInformation, Boolean> cell = new CheckBoxTableCell<>();
            cell.setAlignment(Pos.CENTER);
            return cell;
        });

        // Both the column and the table must be editable for the checkbox cells to accept clicks.
        selectedColumn.setEditable(true);
        downloadListTable.setEditable(true);

        selectedColumn.setPrefWidth(30);
        sourceColumn.setPrefWidth(80);
        // The three fixed columns take 30 + 80 + 40 = 150 pixels, and the rest is split one
        // quarter each to author and title and one half to the address; a 550-pixel table gives
        // 100, 100 and 200.
        authorColumn.prefWidthProperty().bind(downloadListTable.widthProperty().subtract(150).divide(4));
        titleColumn.prefWidthProperty().bind(downloadListTable.widthProperty().subtract(150).divide(4));
        lengthColumn.setPrefWidth(40);
        urlColumn.prefWidthProperty().bind(downloadListTable.widthProperty().subtract(150).divide(2));

        downloadListTable.getColumns().addAll(selectedColumn, sourceColumn, authorColumn, titleColumn, lengthColumn, urlColumn);

        downloadListTable.setPrefHeight(200);
        // Hidden and left out of layout until the list listener shows it in place of the hint.
        downloadListTable.setVisible(false);
        downloadListTable.setManaged(false);

        Label downloadListHintText = new Label(Controller.resourceBundle.getString("youtubeDownloader.tabs.list.hint"));
        downloadListHintText.setStyle("-fx-font-size: 16");
        downloadListHintText.setMaxWidth(DIALOG_PREF_WIDTH);
        downloadListHintText.setWrapText(true);

        downloadListVBox.getChildren().addAll(downloadListHintText, downloadListTable);

        /* Add all tabs */
        Tab videoOptions = new Tab(Controller.resourceBundle.getString("youtubeDownloader.tabs.videoInformation"),
                songOptionsVBox);
        Tab searchSong = new Tab(Controller.resourceBundle.getString("youtubeDownloader.tabs.search"), searchSongVBox);
        Tab downloadListTab = new Tab(Controller.resourceBundle.getString("youtubeDownloader.tabs.list"), downloadListVBox);

        // Runs on every change of the download list; once the list has entries, the table replaces
        // the hint, and the code never swaps them back.
        downloadList.addListener((ListChangeListener<VideoInformation>) c -> {
            if (!downloadList.isEmpty()) {
                downloadListHintText.setVisible(false);
                downloadListHintText.setManaged(false);
                downloadListTable.setVisible(true);
                downloadListTable.setManaged(true);
                // Enabled on every change while the list is not empty, independent of how many
                // entries are checked.
                downloadListButton.setDisable(false);
            }

            // The tab shows the total number of entries, while the list button shows only the
            // checked ones.
            downloadListTab.setText(
                    Controller.resourceBundle.getString("youtubeDownloader.tabs.list") + " (" + downloadList.size() + ")");
            downloadListButton.setText(
                    Controller.resourceBundle.getString("youtubeDownloader.dialog.downloadVideoListButton") + " (" + downloadList
                            .stream().filter(VideoInformation::isSelected).count() + ")");

            // Highlights the tab for five seconds after each change; each change starts its own
            // timer, so two additions three seconds apart turn the tab normal two seconds after
            // the second.
            downloadListTab.setStyle("-fx-font-weight: bold;");
            PauseTransition delay = new PauseTransition(Duration.seconds(5));
            delay.setOnFinished(event -> downloadListTab.setStyle("-fx-font-weight: normal;"));
            delay.play();
        });

        // The search tab comes first, so it is the one shown when the dialog opens.
        TabPane tabs = new TabPane(searchSong, videoOptions, downloadListTab);
        tabs.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);

        // Choosing an autocomplete suggestion and pressing the search button run the same search.
        songSearchTextField.setOptionChoosenFunction(notUsed -> startVideoSearch(downloadVideoButton));
        startSearch.setOnAction(notUsed -> startVideoSearch(downloadVideoButton));

        // The keys "all" and "custom" are what the listener and the result converter compare
        // against, while the second string is only the shown text.
        ObservableList<PlayListChoice> playListChoiceBoxData = FXCollections.observableArrayList();
        playListChoiceBoxData.addAll(
                new PlayListChoice("all", Controller.resourceBundle.getString("youtubeDownloader.playlist.choice.all")),
                new PlayListChoice("custom", Controller.resourceBundle.getString("youtubeDownloader.playlist.choice.custom"))
        );
        ChoiceBox<PlayListChoice> playListChoiceChoiceBox = new ChoiceBox<>(playListChoiceBoxData);
        // Defaults to "all", which the result converter maps to PlaylistOptions with no range.
        playListChoiceChoiceBox.getSelectionModel().selectFirst();

        // Shared across lookups; its text becomes the range argument of PlaylistOptions when
        // "custom" is chosen.
        TextField songRangeTextField = new TextField();

        // A mutable holder that the lambdas can capture; it always holds the result of the last
        // non-stale successful lookup, and the plus button and result converter read it.
        AtomicReference<VideoInformation> songInformation = new AtomicReference<>();
        // Every text change, including each keystroke or a programmatic setText, starts a new
        // lookup of the whole new text.
        downloadUrlTextField.textProperty().addListener((observable, oldValue, newValue) -> {
            // A half-transparent gray overlay, sized to the results grid at the moment of the
            // change, covers the grid while the lookup runs.
            Rectangle rectangle = new Rectangle(0, 0, searchResultsGridPane.getWidth(), searchResultsGridPane.getHeight());
            rectangle.setFill(Paint.valueOf("#9d9e9d"));
            rectangle.setOpacity(0.5);

            LOGGER.info("Add download url " + newValue);
            // Hiding and disabling before the lookup keeps the buttons from acting on the result
            // for the previous text.
            addURLToDownloadlistButton.setVisible(false);
            downloadVideoButton.setDisable(true);
            // Builds the task on the application thread but runs its work on a new thread started
            // at the end.
            Platform.runLater(() -> {
                Task<VideoInformation> getSongInformation = new Task<>() {
                    @Override
                    protected VideoInformation call() {
                        LOGGER.info(() -> "Download url has been changed from " + oldValue + " to " + newValue);
                        LOGGER.info(() -> "Search for Song Information");
                        // Runs off the application thread; the handlers below run back on the
                        // application thread.
                        return youtubeSearchController.searchSongInformation(newValue);
                    }
                };

                getSongInformation.setOnSucceeded(event -> {
                    // The overlay is removed before the staleness check, so lookups that are
                    // outdated still clear their own overlay.
                    searchResultsGridPane.getChildren().remove(rectangle);
                    // Discards results for text that has since changed; typing "ab" then "abc"
                    // drops the result for "ab", because only the "abc" lookup may fill the
                    // dialog.
                    if (!newValue.equals(downloadUrlTextField.getText())) {
                        // the lookup of an older text: the lookup of the current text shows its own result
                        return;
                    }
                    songInformation.set(getSongInformation.getValue());

                    if (songInformation.get() != null) {
                        addURLToDownloadlistButton.setVisible(true);

                        // For a playlist address, the user decides whether to treat it as a
                        // playlist or a single video, and the two callbacks rewrite the source
                        // that the branches below test.
                        if (songInformation.get().getVideoSource() == VideoSource.YOUTUBE_PLAYLIST) {
                            StaticAlertHandler.createAlertWithButtons(Alert.AlertType.INFORMATION,
                                    Controller.resourceBundle.getString("youtubeDownloader.playlist.question.title"),
                                    Controller.resourceBundle.getString("youtubeDownloader.playlist.question.content"),
                                    new ButtonType(
                                            Controller.resourceBundle.getString("youtubeDownloader.playlist.question.button.playlist")),
                                    () -> songInformation.get().setVideoSource(VideoSource.YOUTUBE_PLAYLIST),
                                    new ButtonType(
                                            Controller.resourceBundle.getString("youtubeDownloader.playlist.question.button.song")),
                                    () -> songInformation.get().setVideoSource(VideoSource.YOUTUBE), false);
                        }

                        // Removes the rows of the previous lookup before adding the new ones.
                        songInformationVBox.getChildren().clear();
                        if (songInformation.get().getVideoSource() == VideoSource.YOUTUBE) {
                            songInformationVBox.getChildren().addAll(
                                    new HBox(new Text(
                                            Controller.resourceBundle.getString("youtubeDownloader.songInformation.title") + ": "),
                                            new Text(songInformation.get().getTitle())),
                                    new HBox(new Text(
                                            Controller.resourceBundle.getString("youtubeDownloader.songInformation.duration")
                                                    + ": "), new Text(formatTime(songInformation.get().getLength()))),
                                    new HBox(new Text(
                                            Controller.resourceBundle.getString("youtubeDownloader.songInformation.author") + ": "),
                                            new Text(songInformation.get().getAuthor())),
                                    new HBox(new Text(
                                            Controller.resourceBundle.getString("youtubeDownloader.songInformation.description")
                                                    + ": "), new Text(songInformation.get().getDescription())));
                        } else if (songInformation.get().getVideoSource() == VideoSource.YOUTUBE_PLAYLIST) {
                            Text headline = new Text("Youtube-Playlist");
                            headline.setFont(Font.font("Verdana", FontWeight.BOLD, 16));

                            final Label labelRange = new Label(
                                    Controller.resourceBundle.getString("youtubeDownloader.playlist.options.range"));
                            labelRange.setPrefWidth(330);

                            HBox rangeOptionHbox = new HBox(20, labelRange,
                                    songRangeTextField, new Text(Controller.resourceBundle
                                    .getString("youtubeDownloader.playlist.options.range.description")));
                            rangeOptionHbox.setAlignment(Pos.CENTER_LEFT);

                            final Label videosToDownloadLabel = new Label(
                                    Controller.resourceBundle.getString("youtubeDownloader.playlist.options.videosToDownload"));
                            videosToDownloadLabel.setPrefWidth(330);

                            HBox playlistDownloadOptionHBox = new HBox(20, videosToDownloadLabel, playListChoiceChoiceBox);
                            playlistDownloadOptionHBox.setAlignment(Pos.CENTER_LEFT);

                            songInformationVBox.getChildren().addAll(new HBox(headline), playlistDownloadOptionHBox);

                            // The choice box is shared across lookups, so each playlist lookup
                            // adds another listener; a listener removes itself on the first change
                            // after its own row is no longer shown.
                            playListChoiceChoiceBox.getSelectionModel().selectedItemProperty()
                                    .addListener(new ChangeListener<PlayListChoice>() {
                                        @Override
                                        public void changed(ObservableValue<? extends PlayListChoice> choiceProperty, PlayListChoice oldChoice,
                                                PlayListChoice newChoice) {
                                            // The check compares this lookup's row instance, so
                                            // only the listener of the currently shown playlist
                                            // reacts to the choice.
                                            if (!songInformationVBox.getChildren().contains(playlistDownloadOptionHBox)) {
                                                // the options of an older playlist address are no longer shown
                                                choiceProperty.removeListener(this);
                                            } else if (newChoice.getChoiceKey().equals("custom")) {
                                                songInformationVBox.getChildren().add(rangeOptionHbox);
                                            } else {
                                                songInformationVBox.getChildren().remove(rangeOptionHbox);
                                            }
                                        }
                                    });
                        } else {
                            // Other sources get no detail pane, so the options tab shows only
                            // quality and tag search.
                            songOptionsVBox.getChildren().remove(scrollPane);
                        }

                        if (songInformation.get().getVideoSource() == VideoSource.YOUTUBE_PLAYLIST
                                || songInformation.get().getVideoSource() == VideoSource.YOUTUBE) {
                            if (!songOptionsVBox.getChildren().contains(scrollPane)) {
                                songOptionsVBox.getChildren().add(scrollPane);
                            }

                            // Brings the user to the details of what was just found.
                            tabs.getSelectionModel().select(videoOptions);
                        }

                        downloadVideoButton.setDisable(false);
                        // Set by the search result's download-now menu item; it is cleared before
                        // firing, so a later lookup does not download again on its own.
                        if (downloadAfterLookup) {
                            downloadAfterLookup = false;
                            downloadVideoButton.fire();
                        }
                    } else {
                        // A lookup that finds nothing clears the pending auto-download and leaves
                        // the download button disabled.
                        downloadAfterLookup = false;
                        addURLToDownloadlistButton.setVisible(false);
                        searchResultsGridPane.getChildren().remove(rectangle);
                        songOptionsVBox.getChildren().remove(scrollPane);
                        downloadVideoButton.setDisable(true);
                    }
                });

                // An exception in the lookup gets the same cleanup as an empty result.
                getSongInformation.setOnFailed(event -> {
                    downloadAfterLookup = false;
                    searchResultsGridPane.getChildren().remove(rectangle);
                    songOptionsVBox.getChildren().remove(scrollPane);
                    downloadVideoButton.setDisable(true);
                });

                // Added before the thread starts, so the success and failure handlers always find
                // it in the grid.
                searchResultsGridPane.getChildren().add(rectangle);

                new Thread(getSongInformation).start();
            });
        });

        songSearchTextField.setOnKeyReleased(event -> {
            if (event.getCode().equals(KeyCode.ENTER)) {
                // Consuming the key stops other handlers from also acting on the Enter that
                // started the search.
                event.consume();
                startVideoSearch(downloadVideoButton);
            }
        });

        // Adds the object from the last lookup itself; clicking twice puts the same object in the
        // list twice.
        addURLToDownloadlistButton.addEventHandler(MouseEvent.MOUSE_CLICKED,
                e -> downloadList.add(songInformation.get()));

        // Each non-empty text starts a thread that replaces the suggestion entries with results
        // for that text.
        songSearchTextField.textProperty().addListener((observable, oldValue, newValue) -> {
            if (StringUtils.isNotEmpty(newValue)) {
                new Thread(() -> {
                    this.songSearchTextField.getEntries().clear();
                    this.songSearchTextField.getEntries().addAll(youtubeSearchController.youtubeAutocompleteList(newValue));
                }).start();
            }
        });

        // As a filter on the dialog pane, it sees F2 before any focused child, so the shortcut
        // works from every tab.
        dialog.getDialogPane().addEventFilter(KeyEvent.ANY, event -> {
            if (event.getCode() == KeyCode.F2) {
                tabs.getSelectionModel().select(searchSong);
                songSearchTextField.requestFocus();
            }
        });

        VBox dialogVBox = new VBox(downloadSongVBox, tabs);
        // The tabs take the extra height, while the address row stays at its preferred size.
        VBox.setVgrow(tabs, Priority.ALWAYS);

        dialog.getDialogPane().setContent(dialogVBox);

        downloadUrlTextField.setOnKeyPressed(event -> {
            if (event.getCode().equals(KeyCode.ENTER)) {
                // ButtonBase.fire does nothing on a disabled button, so Enter only downloads after
                // a successful lookup of the current text.
                downloadVideoButton.fire();
            }
        });

        // Deferred so that the field is focused only after the dialog has been laid out and shown.
        Platform.runLater(downloadUrlTextField::requestFocus);

        // Maps the pressed button to the result; returning null for any other button, such as
        // cancel, makes showAndWait return an empty Optional.
        dialog.setResultConverter(dialogButton -> {
            if (dialogButton == downloadNowButton) {
                // The download-now button is enabled only after a successful lookup, so the holder
                // is set when this runs; for a playlist, key "all" gives PlaylistOptions without a
                // range and "custom" passes the range text.
                return List.of(new SongDownloaderObject(this.downloadUrlTextField.getText(), audioQuality.getValue(),
                        startTagSearchCheckbox.isSelected(), songInformation.get().getVideoSource() == VideoSource.YOUTUBE_PLAYLIST
                        ? (playListChoiceChoiceBox.getValue().getChoiceKey().equals("all") ?
                        new PlaylistOptions() :
                        new PlaylistOptions(songRangeTextField.getText()))
                        : null, songInformation.get()));
            } else if (dialogButton == downloadListButtonType) {
                // One object per checked entry, each with the same quality, tag-search flag and
                // playlist choice that the current controls show, because entries carry no options
                // of their own.
                List<SongDownloaderObject> songDownloaderObjects = new ArrayList<>();
                downloadList.stream().filter(VideoInformation::isSelected).forEach(v -> songDownloaderObjects
                        .add(new SongDownloaderObject(v.getUrl(), audioQuality.getValue(), startTagSearchCheckbox.isSelected(),
                                v.getVideoSource() == VideoSource.YOUTUBE_PLAYLIST ?
                                        (playListChoiceChoiceBox.getValue().getChoiceKey().equals("all") ?
                                                new PlaylistOptions() :
                                                new PlaylistOptions(songRangeTextField.getText()))
                                        : null,
                                v)));

                return songDownloaderObjects;
            }

            return null;
        });

        return dialog.showAndWait();
    }

    /**
     * Returns Void so it can serve as a callback that must return a value; empty search text does
     * nothing, otherwise the grid is cleared and refilled on the application thread when the
     * background search succeeds.
     */
    private Void startVideoSearch(Button downloadNowButton) {
        if (songSearchTextField.getText().isEmpty()) {
            return null;
        }

        LOGGER.info("Start video search for " + songSearchTextField.getText());
        this.searchResultsGridPane.getChildren().clear();
        this.searchingSongInProgress.setVisible(true);

        Task<List<SongSearchObject>> searchVideos = new Task<>() {
            @Override
            protected List<SongSearchObject> call() {
                return youtubeSearchController.searchYoutubeVideo(songSearchTextField.getText());
            }
        };

        // Registering the handler after start still works, because Task reports completion through
        // an event posted to the application thread, which this method is already running on.
        new Thread(searchVideos).start();

        searchVideos.setOnSucceeded(event -> {
            this.searchingSongInProgress.setVisible(false);

            List<SongSearchObject> searchResults = searchVideos.getValue();
            LOGGER.info("Song search succeeded");

            for (int i = 0; i < searchResults.size(); i++) {
                // Titles are unescaped from HTML entities, so "&amp;" displays as "&".
                Label titleLabel = new Label(StringEscapeUtils.unescapeHtml4(searchResults.get(i).getTitle()));
                titleLabel.setWrapText(true);
                titleLabel.setMaxSize(150, 50);

                VBox downloadButtonVBox = new VBox(5);
                Button addToDownloadListButton = createVideoDownliadListLeftButton(
                        GlyphsDude.createIcon(FontAwesomeIcon.PLUS, "1em"), true,
                        Controller.resourceBundle.getString("youtubeDownloader.button.addToList.tooltip"));
                Button deleteSongFromDownloadListButton = createVideoDownliadListLeftButton(
                        GlyphsDude.createIcon(FontAwesomeIcon.TRASH, "1em"), true,
                        Controller.resourceBundle.getString("youtubeDownloader.button.removeSongFromList.tooltip"));
                // Each result starts showing the add button; add and delete swap places as the
                // entry enters or leaves the download list.
                toggleAddToDownloadListButton(addToDownloadListButton, deleteSongFromDownloadListButton);

                Button downloadSearchVideoNowButton = createVideoDownliadListLeftButton(
                        GlyphsDude.createIcon(FontAwesomeIcon.DOWNLOAD, "1em"), true,
                        Controller.resourceBundle.getString("youtubeDownloader.button.downloadSearchedVideo.tooltip"));

                downloadButtonVBox.getChildren().addAll(addToDownloadListButton, deleteSongFromDownloadListButton,
                        downloadSearchVideoNowButton);

                final VBox videoResult = new VBox(5, new ImageView(new Image(searchResults.get(i).getImageUrl(), 100, 100, true,
                                true)),
                        new Text(searchResults.get(i).getLength()),
                        titleLabel);
                videoResult.setAlignment(Pos.TOP_CENTER);
                videoResult.setPadding(new Insets(3, 5, 8, 5));

                final Tooltip tooltip = new Tooltip(searchResults.get(i).getDescription());
                tooltip.setWrapText(true);
                tooltip.setMaxWidth(150);

                titleLabel.setTooltip(tooltip);

                // A final copy of the loop index so the handlers below each capture their own
                // result.
                final int finalI = i;
                videoResult.setCursor(Cursor.HAND);

                final ContextMenu videoResultContextMenu = new ContextMenu();
                final MenuItem downloadNow = new MenuItem(
                        Controller.resourceBundle.getString("youtubeDownloader.dialog.contextmenu.downloadnow"));
                downloadNow.setOnAction(e -> {
                    // Setting a new address starts a lookup and synchronously disables the
                    // download button, so the flag makes the lookup fire it later; the same
                    // address causes no change event, so it fires directly when the button is
                    // enabled.
                    final String videoUrl = "https://youtube.com/watch?v=" + searchResults.get(finalI).getVideoId();
                    // a new address is downloaded when its lookup has found the video
                    downloadAfterLookup = !videoUrl.equals(downloadUrlTextField.getText());
                    downloadUrlTextField.setText(videoUrl);
                    if (!downloadNowButton.isDisabled()) {
                        downloadAfterLookup = false;
                        downloadNowButton.fire();
                    }
                });

                final MenuItem openVideo = new MenuItem(
                        Controller.resourceBundle.getString("youtubeDownloader.dialog.contextmenu.openInBrowser"));
                openVideo.setOnAction(e -> Controller
                        .openExternalWebsite("https://youtube.com/watch?v=" + searchResults.get(finalI).getVideoId()));

                videoResultContextMenu.getItems().addAll(downloadNow, openVideo);

                videoResult.setOnContextMenuRequested(
                        e -> videoResultContextMenu.show(videoResult, e.getScreenX(), e.getScreenY()));
                // A primary click only fills the address field, which in turn starts the lookup.
                videoResult.addEventHandler(MouseEvent.MOUSE_CLICKED, mouseEvent -> {
                    if (mouseEvent.getButton() == MouseButton.PRIMARY) {
                        downloadUrlTextField.setText("https://youtube.com/watch?v=" + searchResults.get(finalI).getVideoId());
                    }
                });

                // The buttons swap at once for feedback, and a lookup that finds nothing swaps
                // them back.
                addToDownloadListButton.addEventHandler(MouseEvent.MOUSE_CLICKED, e -> {
                    toggleAddToDownloadListButton(deleteSongFromDownloadListButton, addToDownloadListButton);

                    Task<VideoInformation> getVideoInformation = new Task<>() {
                        @Override
                        protected VideoInformation call() {
                            return youtubeSearchController
                                    .searchSongInformation("https://youtube.com/watch?v=" + searchResults.get(finalI).getVideoId());
                        }
                    };
                    getVideoInformation.setOnSucceeded(found -> {
                        if (getVideoInformation.getValue() != null) {
                            downloadList.add(getVideoInformation.getValue());
                        } else {
                            toggleAddToDownloadListButton(addToDownloadListButton, deleteSongFromDownloadListButton);
                        }
                    });
                    new Thread(getVideoInformation).start();
                });

                // Removes only the first entry whose address matches this result, then restores
                // the add button.
                deleteSongFromDownloadListButton.addEventHandler(MouseEvent.MOUSE_CLICKED, u -> {
                    for (int j = 0; j < downloadList.size(); j++) {
                        if (downloadList.get(j).getUrl()
                                .equals("https://youtube.com/watch?v=" + searchResults.get(finalI).getVideoId())) {
                            downloadList.remove(j);
                            toggleAddToDownloadListButton(addToDownloadListButton, deleteSongFromDownloadListButton);
                            break;
                        }
                    }
                });

                // Only fills the address field; the download itself still needs the download
                // button once the lookup succeeds.
                downloadSearchVideoNowButton.addEventHandler(MouseEvent.MOUSE_CLICKED,
                        e -> downloadUrlTextField.setText("https://youtube.com/watch?v=" + searchResults.get(finalI).getVideoId()));

                HBox searchResultHBox = new HBox(videoResult, downloadButtonVBox);
                // Columns 0 and 1 get a dashed right border as separators, column 2 does not.
                if (i % 3 == 0 || i % 3 == 1) {
                    searchResultHBox.setStyle(
                            "-fx-border-style: segments(0,30,10,5,10,5,10,5,0,60); -fx-border-width: 0 1 0 0; -fx-border-color: #969696");
                }

                // i % 3 picks the column and i / 3 the row, so result 4 lands in column 1, row 1.
                this.searchResultsGridPane.add(searchResultHBox, i % 3, i / 3);
            }

            // With no results, a message replaces the grid as the scroll pane's content.
            if (searchResults.size() == 0) {
                this.searchDescriptionLabel.setVisible(false);
                this.searchResultsScrollPane
                        .setContent(new Text(Controller.resourceBundle.getString("youtubeDownloader.dialog.search.noresults")));
            } else {
                this.searchResultsScrollPane.setContent(this.searchResultsGridPane);
                this.searchDescriptionLabel.setVisible(true);
            }
        });

        return null;
    }

    /**
     * Turning off managed as well as visible removes the hidden button from layout, so the shown
     * one takes its place.
     */
    private void toggleAddToDownloadListButton(Button buttonToShow, Button buttonToHide) {
        buttonToShow.setManaged(true);
        buttonToShow.setVisible(true);
        buttonToHide.setManaged(false);
        buttonToHide.setVisible(false);
    }

    @NotNull
    private Button createVideoDownliadListLeftButton(Text icon, boolean addPositioning, String tooltipText) {
        Button addToDownloadListButton = new Button("", icon);
        String style = "-fx-border-color: #565656; -fx-background-color: #90949f; -fx-text-fill: white; -fx-font-size: 14;";
        if (addPositioning) {
            style += "-fx-translate-x: -25;-fx-translate-y: 3";
        }
        addToDownloadListButton.setStyle(style);

        final Tooltip addToDownloadListTooltip = new Tooltip();
        addToDownloadListTooltip.setText(tooltipText);
        addToDownloadListTooltip.setShowDelay(Duration.millis(10));

        addToDownloadListButton.setTooltip(addToDownloadListTooltip);
        return addToDownloadListButton;
    }

    /**
     * A choice box entry: the key is what the code compares, and toString returns the shown text,
     * because ChoiceBox displays its items through toString.
     */
    private static class PlayListChoice {
        private final String choiceKey;
        private String choiceText;

        public PlayListChoice(String choiceKey, String choiceText) {
            this.choiceKey = choiceKey;
            this.choiceText = choiceText;
        }

        public String getChoiceKey() {
            return choiceKey;
        }

        public String getChoiceText() {
            return choiceText;
        }

        public void setChoiceText(String choiceText) {
            this.choiceText = choiceText;
        }

        @Override
        public String toString() {
            return choiceText;
        }
    }
}

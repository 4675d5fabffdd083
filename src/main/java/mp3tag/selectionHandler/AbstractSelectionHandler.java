/*
 * Shared base for handlers that react to the selection in a table of MP3 files. It ties the table
 * to the tag edit fields, the search fields, the button bar and the media player. It builds the
 * right-click menu and compares the edit fields with each file's ID3 wrapper, so edits mark the
 * file as changed and enable Save All. It also copies search results into a wrapper and loads a
 * wrapper back into the fields. Subclasses supply the selection itself (one file or several) and
 * their own form filling; the menu changes its layout when the handler is a
 * MultipleFileSelectionHandler.
 */
package mp3tag.selectionHandler;

import com.github.fsmeins.traynotification.notification.NotificationType;
import com.mpatric.mp3agic.ID3Wrapper;
import com.mpatric.mp3agic.ID3v1Tag;
import com.mpatric.mp3agic.ID3v23Tag;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.UnsupportedTagException;

import java.awt.Desktop;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.stage.FileChooser;

import mp3tag.Controller;
import mp3tag.CoverImageHandler;
import mp3tag.LoadingHandler;
import mp3tag.Main;
import mp3tag.MediaController;
import mp3tag.dialogHandler.SongFileDialogHandler;
import mp3tag.dialogHandler.StaticAlertHandler;
import mp3tag.dialogHandler.StaticNotificationHandler;
import mp3tag.extendedTagEditor.ExtendedTagEditor;
import mp3tag.items.FXButtonHandler;
import mp3tag.items.FXID3TagMainFields;
import mp3tag.items.FXSearchFields;
import mp3tag.items.Genre;
import mp3tag.items.Mp3TableFile.Mp3TableFile;
import mp3tag.items.Mp3TagObject;
import mp3tag.property.PropertyFileHandler;
import mp3tag.utils.OSValidator;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class AbstractSelectionHandler {
  private final Logger logger = LogManager.getLogger(AbstractSelectionHandler.class);
  /**
   * Process-wide singleton whose cover-changed and pasted-or-deleted flags are read and reset in
   * compareFinFieldsWithID3Wrapper, so every handler sees the same cover state.
   */
  private final CoverImageHandler coverImageHandler = CoverImageHandler.getInstance();
  /**
   * Table whose rows are the loaded files; menu actions remove rows from the list passed to them
   * and then redraw this table.
   */
  private final TableView<Mp3TableFile> dragndroparea;
  private final FXButtonHandler buttonHandler;
  private final FXSearchFields searchFields;
  private final FXID3TagMainFields id3TagMainFields;
  private final MediaController mediaController;
  private final LoadingHandler loadingHandler;

  public AbstractSelectionHandler(FXSearchFields searchFields,
                                  FXID3TagMainFields fxid3TagMainFields,
                                  FXButtonHandler buttonHandler,
                                  TableView<Mp3TableFile> dragndroparea,
                                  LoadingHandler loadingHandler,
                                  MediaController mediaController) {
    this.searchFields = searchFields;
    this.id3TagMainFields = fxid3TagMainFields;
    this.buttonHandler = buttonHandler;
    this.dragndroparea = dragndroparea;
    this.loadingHandler = loadingHandler;
    this.mediaController = mediaController;
  }

  public abstract void fillMP3FileToForm();

  public abstract Mp3TableFile getSingleSelectedFile();

  /**
   * When runInThread is true, implementations are expected to skip the table refresh, which
   * compareFinFieldsWithID3Wrapper also skips in that case.
   */
  public abstract void checkFinFieldsAndID3Wrapper(boolean runInThread);

  public abstract void addMp3TagObjectsToSong(List<Mp3TagObject> mp3TagObjects);

  /**
   * Convenience overload for the UI thread: with false, a detected change also redraws the table.
   */
  public void checkFinFieldsAndID3Wrapper() {
    checkFinFieldsAndID3Wrapper(false);
  }

  /**
   * Hiding and re-showing the first column forces the table to redraw its cells, so changed values
   * and changed markers show up without rebuilding the rows; it needs at least one column.
   */
  public void refreshDragAndDropArea() {
    dragndroparea.getColumns().get(0).setVisible(false);
    dragndroparea.getColumns().get(0).setVisible(true);
  }

  /**
   * Builds a fresh menu each time it is opened, so enabled states such as the paste items reflect
   * the clipboard at that moment; mp3TableFiles is the backing list that remove and delete shrink.
   */
  public ContextMenu createRightClickMenu(ArrayList<Mp3TableFile> mp3TableFiles) {
    logger.info("User open right click menu");
    ContextMenu menu = new ContextMenu();
    // The subclass type decides both the menu layout and the plural "s" added to some resource
    // keys, for example "dragndroptable.contextmenu.removeFiles".
    boolean isMultipleSelectionHandler = this instanceof MultipleFileSelectionHandler;

    MenuItem openFolder = createMenuItem("dragndroptable.contextmenu.openFolder", e -> {
      File mp3File = new File(getSingleSelectedFile().getMp3File().getFilename());
      logger.info(() -> "Open directory for file " + mp3File.getAbsolutePath());
      try {
        // Windows runs explorer with /select so the file itself is highlighted; other systems open
        // only the parent directory through Desktop.
        if (!OSValidator.isWindows()) {
          Desktop desktop = Desktop.getDesktop();
          desktop.open(mp3File.getParentFile());
        } else {
          Runtime.getRuntime().exec("explorer.exe /select," + mp3File);
        }
      } catch (IOException e1) {
        logger.error("Cannot open folder " + mp3File.getParentFile().getAbsolutePath(), e1);
      }
    });

    MenuItem removeFile = createMenuItem("dragndroptable.contextmenu.removeFile" + (isMultipleSelectionHandler ? "s" : ""), e -> {
      // Removes rows from the table only; the files on disk stay untouched.
      for (Mp3TableFile mp3TableFile : getSelectedMp3Files()) {
        logger.info(() -> "Remove file from table " + mp3TableFile.getFilename());
        File mp3File = new File(mp3TableFile.getMp3File().getFilename());
        removeFileFromDragAndDropArea(mp3File, mp3TableFiles);
      }
    });

    MenuItem deleteFile = createMenuItem("dragndroptable.contextmenu.deleteFile" + (isMultipleSelectionHandler ? "s" : ""), e -> {
      // Deletion is gated by a Yes/No warning that lists the selected files, one per line.
      StaticAlertHandler.createAlertWithButtons(Alert.AlertType.WARNING,
              Controller.resourceBundle.getString("dragndroptable.contextmenu.deleteFile.confirmation.title"),
              Controller.resourceBundle.getString("dragndroptable.contextmenu.deleteFile.confirmation.content") + StringUtils.join(getSelectedMp3Files(), "\n"),
              ButtonType.YES,
              () -> {
                // The selection is read again when Yes is pressed, after the dialog has closed.
                for (Mp3TableFile mp3TableFile : getSelectedMp3Files()) {
                  logger.info(() -> "Delete file " + mp3TableFile.getFilename());
                  File mp3File = new File(mp3TableFile.getMp3File().getFilename());
                  try {
                    boolean fileMovedToTrash = false;
                    try {
                      // Moving to the trash is tried first; when the platform throws
                      // UnsupportedOperationException or the call returns false, the file is
                      // deleted permanently instead.
                      fileMovedToTrash = Desktop.getDesktop().moveToTrash(mp3File);
                    } catch (UnsupportedOperationException ignored) {
                    }
                    // The row is removed only when the trash move or the delete succeeded; a false
                    // result from both leaves the row in place and shows no alert, because the
                    // alert is raised only for exceptions.
                    if (fileMovedToTrash || mp3File.delete()) {
                      removeFileFromDragAndDropArea(mp3File, mp3TableFiles);
                    }
                  } catch (Exception ex) {
                    logger.error("Cannot delete file", ex);
                    StaticAlertHandler.createAlert(Alert.AlertType.ERROR,
                            Controller.resourceBundle.getString("dragndroptable.contextmenu.deleteFile"),
                            Controller.resourceBundle.getString("dragndroptable.contextmenu.deleteFile.error.content") + mp3TableFile.getFilename());
                  }
                }
              },
              ButtonType.NO,
              () -> logger.info(() -> "Cancel delete file dialog"),
              false);

    });

    MenuItem createPlaylist = createMenuItem("dragndroptable.contextmenu.createPlaylist", e -> {
      logger.info(() -> "Create a m3u playlist");
      FileChooser fileChooser = new FileChooser();
      fileChooser.setTitle(Controller.resourceBundle.getString("dragndroptable.contextmenu.createPlaylist.save.title"));
      // The save dialog starts in the folder of the single selected file.
      fileChooser.setInitialDirectory(new File(getSingleSelectedFile().getMp3File().getFilename()).getParentFile());

      //Set extension filter
      FileChooser.ExtensionFilter extFilter =
              new FileChooser.ExtensionFilter("MP3 Playlist (*.m3u)", "*.m3u");
      fileChooser.getExtensionFilters().add(extFilter);

      //Show save dialog
      File file = fileChooser.showSaveDialog(Main.getStage());

      if (file != null) {
        // The check is case-sensitive, so a name such as "list.M3U" is rejected.
        if (!file.getName().endsWith(".m3u")) {
          StaticAlertHandler.createAlert(Alert.AlertType.ERROR,
                  "File must end with m3u",
                  "The ending of the file have to be m3u");
          return;
        }
        try (FileWriter fileWriter = new FileWriter(file)) {

          // Writes the extended M3U format: a header, then two lines per selected file. A
          // 215-second track gives "#EXTINF:215,Artist - Title" followed by the file's absolute
          // path.
          fileWriter.write("#EXTM3U");
          fileWriter.append(System.getProperty("line.separator"));
          for (Mp3TableFile mp3TableFile : getSelectedMp3Files()) {
            fileWriter.append("#EXTINF:");
            fileWriter.append(String.valueOf(mp3TableFile.getLength())).append(",").append(mp3TableFile.getTrackArtist()).append(" - ").append(mp3TableFile.getTitle());
            fileWriter.append(System.getProperty("line.separator"));
            fileWriter.append(mp3TableFile.getFile().getAbsolutePath());
            fileWriter.append(System.getProperty("line.separator"));
          }
          fileWriter.close();
          StaticNotificationHandler.createNotification(NotificationType.SUCCESS,
                  Controller.resourceBundle.getString("dragndroptable.contextmenu.createPlaylist.save.success.title"),
                  file.getName());
        } catch (IOException e1) {
          logger.error("Cannot save playlist", e1);
          StaticNotificationHandler.createNotification(NotificationType.ERROR,
                  Controller.resourceBundle.getString("dragndroptable.contextmenu.createPlaylist.save.error.title"),
                  Controller.resourceBundle.getString("dragndroptable.contextmenu.createPlaylist.save.error.content"));
        }
      }
    });

    MenuItem copyFile = createMenuItem("dragndroptable.contextmenu.copyFile" + (isMultipleSelectionHandler ? "s" : ""), e -> {
      copyFile();
    });

    MenuItem openFile = createMenuItem("dragndroptable.contextmenu.openFile", e -> {
      try {
        Desktop.getDesktop().open(new File(getSingleSelectedFile().getMp3File().getFilename()));
      } catch (IOException e1) {
        logger.error("Cannot open file", e1);
      }
    });
    // Bold marks opening the file as the menu's main action.
    openFile.setStyle("-fx-font-weight: bold");

    MenuItem playFile = createMenuItem("dragndroptable.contextmenu.playFile", (e) -> {
      // Playback is stopped first, and the new playback is queued on the FX thread so it starts
      // after the stop has been handled.
      mediaController.stopPlaying();
      Platform.runLater(() -> mediaController.playMusic());
    });

    // Copying the tag puts the same file paths on the clipboard as copying the file; pasting later
    // reads the tag from that file again.
    MenuItem copyTag = createMenuItem("dragndroptable.contextmenu.copyTag", e -> {
      copyFile();
    });
    Clipboard clipboard = Clipboard.getSystemClipboard();
    // The clipboard is read once, when the menu is built; both paste actions use this list, not
    // the clipboard contents at click time.
    List<File> files = (List<File>) clipboard.getContent(DataFormat.FILES);
    MenuItem pasteTag = createMenuItem("dragndroptable.contextmenu.pasteTag", e -> {
      Mp3TableFile mp3TableFile;
      try {
        // The copied file is parsed again from disk; if it cannot be read, the paste logs the
        // error and changes nothing.
        mp3TableFile = new Mp3TableFile(files.get(0));
      } catch (InvalidDataException | IOException | UnsupportedTagException ex) {
        logger.error("Cannot read file when paste tag", ex);
        return;
      }
      // Only the edit fields and cover are filled from the copied file's tag; which file receives
      // the change depends on the next comparison of the fields with the wrapper.
      fillFinFieldsFromIDWrapper(mp3TableFile);
      mp3TableFile.setChanged();
      buttonHandler.getSaveAllBtn().setDisable(false);
      refreshDragAndDropArea();
    });
    // Pasting is offered only when the clipboard holds exactly one file whose name passes the MP3
    // check.
    pasteTag.setDisable(files == null || files.size() != 1 || !Controller.isMp3File(files.get(0).getName()));

    MenuItem pasteTagWithoutTitle = createMenuItem("dragndroptable.contextmenu.pasteTagWithoutTitle", e -> {
      Mp3TableFile mp3TableFile;
      try {
        mp3TableFile = new Mp3TableFile(files.get(0));
      } catch (InvalidDataException | IOException | UnsupportedTagException ex) {
        logger.error("Cannot read file when paste tag", ex);
        return;
      }
      // The current title is saved and restored around the fill, so every field except the title
      // comes from the copied file.
      String title = getId3TagMainFields().getSongFin().getText();
      fillFinFieldsFromIDWrapper(mp3TableFile);
      getId3TagMainFields().getSongFin().setText(title);
      mp3TableFile.setChanged();
      buttonHandler.getSaveAllBtn().setDisable(false);
      refreshDragAndDropArea();
    });
    // Uses the same enabled rule as the plain paste item.
    pasteTagWithoutTitle.setDisable(pasteTag.isDisable());

    MenuItem deleteTag = createMenuItem("dragndroptable.contextmenu.deleteTags", e -> {
      // Removes the ID3v1, ID3v2 and custom tags from every selected file and resets its wrapper,
      // then marks it changed so Save All writes the stripped file.
      for (Mp3TableFile mp3TableFile : getSelectedMp3Files()) {
        mp3TableFile.getMp3File().removeId3v1Tag();
        mp3TableFile.getMp3File().removeId3v2Tag();
        mp3TableFile.getMp3File().removeCustomTag();
        mp3TableFile.setID3Wrapper(null, null);
        mp3TableFile.setChanged();
      }
      // The form is refilled from the now empty wrappers, and Save All is enabled.
      fillMP3FileToForm();
      buttonHandler.getSaveAllBtn().setDisable(false);
      refreshDragAndDropArea();
    });

    MenuItem searchLyric = createMenuItem("dragndroptable.contextmenu.searchLyric", e -> {
      // These items fire the toolbar buttons, so they follow the same handlers and disabled states
      // as the buttons.
      buttonHandler.getSearchLyricBtn().fire();
    });

    MenuItem addTags = createMenuItem("dragndroptable.contextmenu.addTags", e -> {
      buttonHandler.getSearchBtn().fire();
    });

    MenuItem saveFile = createMenuItem("dragndroptable.contextmenu.saveFile", e -> {
      buttonHandler.getSaveMp3TagsBtn().fire();
    });

    SeparatorMenuItem separatorMenuItem = new SeparatorMenuItem();

    SeparatorMenuItem separatorMenuItem1 = new SeparatorMenuItem();

    // Single selection: open, open folder, play, copy and paste tag, lyric search and save.
    // Multiple selection: playlist creation instead. Both layouts get copy, delete, remove, delete
    // tags and add tags.
    if (!isMultipleSelectionHandler) {
      menu.getItems().addAll(openFile, openFolder, playFile, separatorMenuItem1);
    }
    menu.getItems().addAll(copyFile, deleteFile, removeFile, separatorMenuItem);
    if (!isMultipleSelectionHandler) {
      menu.getItems().addAll(copyTag, pasteTag, pasteTagWithoutTitle);
    }

    menu.getItems().add(deleteTag);
    menu.getItems().addAll(new SeparatorMenuItem(), addTags);
    if (isMultipleSelectionHandler) {
      menu.getItems().addAll(createPlaylist);
    } else {
      menu.getItems().addAll(searchLyric, saveFile);
    }
    return menu;
  }

  public void createDoubleClickEvent() {
    // The property defaults to "true", so the built-in player is used unless it is set to false;
    // otherwise the system's default application opens the file.
    if (Boolean.parseBoolean(PropertyFileHandler.getInstance().getProperty("playWithInternalMediaPlayer", "true"))) {
      mediaController.stopPlaying();
      Platform.runLater(() -> mediaController.playMusic());
    } else {
      try {
        Desktop.getDesktop().open(new File(getSingleSelectedFile().getMp3File().getFilename()));
      } catch (IOException e) {
        logger.error("Cannot open file", e);
      }
    }
  }

  public abstract void openExtendedTagEditor();

  public abstract List<Mp3TableFile> getSelectedMp3Files();

  public FXID3TagMainFields getId3TagMainFields() {
    return id3TagMainFields;
  }

  FXSearchFields getSearchFields() {
    return searchFields;
  }

  /**
   * With several candidates the user picks one in a dialog; a one-element array lets the lambda
   * store the choice. The result is null when the list is empty or the dialog is cancelled. A
   * single candidate is returned without asking.
   */
  Mp3TagObject createMp3TagObjectFromResponse(String filename, List<Mp3TagObject> mp3TagObjects) {
    if (mp3TagObjects.size() > 1) {
      Optional<Mp3TagObject> chooseSong = SongFileDialogHandler.createChooseSongDialog(filename, mp3TagObjects);
      final Mp3TagObject[] mp3TagObjectTmp = new Mp3TagObject[1];
      chooseSong.ifPresent(tagObject -> mp3TagObjectTmp[0] = tagObject);
      return mp3TagObjectTmp[0];
    } else if (mp3TagObjects.size() == 1) {
      return mp3TagObjects.get(0);
    }
    return null;
  }

  public FXButtonHandler getButtonHandler() {
    return buttonHandler;
  }

  /**
   * A null file does nothing. Otherwise each text field is compared with its wrapper value; any
   * real difference marks the file as changed, enables Save All, and rebuilds the wrapper from the
   * fields.
   */
  void compareFinFieldsWithID3Wrapper(Mp3TableFile file, boolean runInThread) {
    boolean finFieldsAndID3Same = true;
    if (file != null) {
      ID3Wrapper id3Wrapper = file.getId3Wrapper();

      finFieldsAndID3Same = isFinFieldsAndID3Same(finFieldsAndID3Same, id3Wrapper.getTrack(), getId3TagMainFields().getTrackFin());
      finFieldsAndID3Same = isFinFieldsAndID3Same(finFieldsAndID3Same, id3Wrapper.getArtist(), getId3TagMainFields().getArtistFin());
      finFieldsAndID3Same = isFinFieldsAndID3Same(finFieldsAndID3Same, id3Wrapper.getTitle(), getId3TagMainFields().getSongFin());
      finFieldsAndID3Same = isFinFieldsAndID3Same(finFieldsAndID3Same, id3Wrapper.getAlbum(), getId3TagMainFields().getAlbumFin());
      finFieldsAndID3Same = isFinFieldsAndID3Same(finFieldsAndID3Same, id3Wrapper.getYear(), getId3TagMainFields().getYearFin());
      finFieldsAndID3Same = isFinFieldsAndID3Same(finFieldsAndID3Same, id3Wrapper.getAlbumArtist(), getId3TagMainFields().getAlbumArtistFin());

      // Genre counts as changed only when one is chosen, its id differs from the wrapper's, and
      // the id is not -1. For example, choosing 17 when the wrapper holds 17 is no change.
      if (getId3TagMainFields().getGenre().getValue() != null
              && getId3TagMainFields().getGenre().getValue().getId() != id3Wrapper.getGenre()
              && getId3TagMainFields().getGenre().getValue().getId() != -1) {
        finFieldsAndID3Same = false;
      }

      // The cover-changed flag is used up here by resetting it, so a cover change marks only the
      // first file compared after it.
      if (CoverImageHandler.getInstance().isAlbumCoverChanged()) {
        CoverImageHandler.getInstance().setAlbumCoverChanged(false);
        if (CoverImageHandler.getInstance().isImagePastedOrDeleted()) {
          // A pasted or deleted cover means no selected file still shows the placeholder, so the
          // flag is cleared on all of them, not only on the compared file.
          getSelectedMp3Files().forEach(selectedFile -> selectedFile.setHasPlaceholderAlbumCover(false));
        }
        finFieldsAndID3Same = false;
      }

      if (!finFieldsAndID3Same) {
        file.setChanged();
        buttonHandler.getSaveAllBtn().setDisable(false);
        // The placeholder flag is passed on so the conversion can tell a placeholder image apart
        // from a real cover.
        id3Wrapper = getId3TagMainFields().convertFinFieldsToWrapper(id3Wrapper, file.isHasPlaceholderAlbumCover());
        file.setID3Wrapper(id3Wrapper);
        // Callers running off the FX thread pass true to skip the table redraw here.
        if (!runInThread) {
          refreshDragAndDropArea();
        }
      }
    }
  }

  /**
   * Copies a search result into the file's wrapper by property name through BeanUtils. Null values
   * are skipped, so fields the result lacks keep their current tag values. A null genre maps to
   * null and is skipped the same way.
   */
  void writeMp3ObjectToId3Wrapper(Mp3TableFile mp3TableFile, Mp3TagObject mp3TagObject) {
    HashMap<String, Object> properties = new HashMap<>();
    properties.put("title", mp3TagObject.getSong());
    properties.put("artist", mp3TagObject.getArtist());
    properties.put("album", mp3TagObject.getAlbum());
    properties.put("year", mp3TagObject.getYear());
    properties.put("track", mp3TagObject.getTrackNumber());
    properties.put("genre", mp3TagObject.getGenre() == null ? null : mp3TagObject.getGenre().getId());
    properties.put("comment", mp3TagObject.getComment());
    properties.put("albumArtist", mp3TagObject.getAlbumArtist());
    properties.put("composer", mp3TagObject.getComposer());
    properties.put("url", mp3TagObject.getURL());
    properties.put("copyright", mp3TagObject.getCopyright());

    // Any missing v1 or v2 tag is created before the writes; publisher and BPM below call the v2
    // tag directly, so it must exist.
    if (mp3TableFile.getId3Wrapper().getId3v2Tag() == null || mp3TableFile.getId3Wrapper().getId3v1Tag() == null) {
      mp3TableFile.setID3Wrapper(mp3TableFile.getId3Wrapper().getId3v1Tag() == null ? new ID3v1Tag() : mp3TableFile.getId3Wrapper().getId3v1Tag(),
              mp3TableFile.getId3Wrapper().getId3v2Tag() == null ? new ID3v23Tag() : mp3TableFile.getId3Wrapper().getId3v2Tag());
    }

    for (Map.Entry<String, Object> entry : properties.entrySet()) {
      try {
        if (entry.getValue() != null)
          BeanUtils.setProperty(mp3TableFile.getId3Wrapper(), entry.getKey(), entry.getValue());
      } catch (IllegalAccessException | InvocationTargetException e) {
        logger.error("Cannot set property to ID3Wrapper", e);
      }
    }

    mp3TableFile.getId3Wrapper().getId3v2Tag().setPublisher(mp3TagObject.getPublisher());
    mp3TableFile.getId3Wrapper().getId3v2Tag().setBPM(mp3TagObject.getBpm());
    if (mp3TagObject.getAlbumCover() != null) {
      // The cover is stored as JPEG bytes taken from the result's image.
      mp3TableFile.getId3Wrapper().setAlbumImage(getId3TagMainFields().getByteArrayFromImage(mp3TagObject.getAlbumCover()), FXID3TagMainFields.JPEG_MIME_TYPE);
    }

    // The search fields are filled from the handler's single selected file, not from the
    // mp3TableFile argument.
    searchFields.getArtist().setText(getSingleSelectedFile().getTrackArtist());
    searchFields.getSong().setText(getSingleSelectedFile().getTitle());
  }

  void setButtonsDisableStatus(boolean disableStatus) {
    // One flag for all six buttons; the overload below sets them one by one.
    setButtonsDisableStatus(disableStatus, disableStatus, disableStatus, disableStatus, disableStatus, disableStatus);
  }

  void setButtonsDisableStatus(boolean saveButton, boolean customizeButton, boolean searchButton, boolean searchLyricButton, boolean extendedTagBtn, boolean addLyricButton) {
    buttonHandler.getSaveMp3TagsBtn().setDisable(saveButton);
    buttonHandler.getCustomizeButton().setDisable(customizeButton);
    buttonHandler.getSearchBtn().setDisable(searchButton);
    buttonHandler.getSearchLyricBtn().setDisable(searchLyricButton);
    buttonHandler.getExtendedTagEditorBtn().setDisable(extendedTagBtn);
    buttonHandler.getAddLyricBtn().setDisable(addLyricButton);
  }

  void setButtonsVisibleStatus(boolean status) {
    setButtonsVisibleStatus(status, status, status, status);
  }

  /**
   * Only these four buttons change visibility; save, search and extended editor buttons stay
   * visible.
   */
  void setButtonsVisibleStatus(boolean customizeButton, boolean searchLyricButton, boolean addLyricButton, boolean batchButton) {
    buttonHandler.getCustomizeButton().setVisible(customizeButton);
    buttonHandler.getSearchLyricBtn().setVisible(searchLyricButton);
    buttonHandler.getAddLyricBtn().setVisible(addLyricButton);
    buttonHandler.getBatchMp3Search().setVisible(batchButton);
  }

  CoverImageHandler getCoverImageHandler() {
    return coverImageHandler;
  }

  MediaController getMediaController() {
    return mediaController;
  }

  /**
   * Every text value is trimmed before display, so surrounding spaces in the tag do not appear in
   * the fields. The genre is mapped from its numeric id.
   */
  void fillFinFieldsFromIDWrapper(Mp3TableFile selectedMp3File) {
    ID3Wrapper id3Wrapper = selectedMp3File.getId3Wrapper();
    getId3TagMainFields().getArtistFin().setText(StringUtils.trim(id3Wrapper.getArtist()));
    getId3TagMainFields().getSongFin().setText(StringUtils.trim(id3Wrapper.getTitle()));
    getId3TagMainFields().getAlbumFin().setText(StringUtils.trim(id3Wrapper.getAlbum()));
    getId3TagMainFields().getTrackFin().setText(StringUtils.trim(id3Wrapper.getTrack()));
    getId3TagMainFields().getYearFin().setText(StringUtils.trim(id3Wrapper.getYear()));
    getId3TagMainFields().getGenre().setValue(Genre.getGenreByIntId(id3Wrapper.getGenre()));
    getId3TagMainFields().getAlbumArtistFin().setText(StringUtils.trim(id3Wrapper.getAlbumArtist()));

    fillImageToCoverPicture(selectedMp3File);
  }

  void fillImageToCoverPicture(Mp3TableFile selectedMp3File) {
    byte[] imageData = selectedMp3File.getId3Wrapper().getAlbumImage();
    // Without image data the cover view and placeholder flag are left as they were.
    if (imageData != null) {
      ByteArrayInputStream in = new ByteArrayInputStream(imageData);
      Image img = new Image(in);
      // The handler's return value is stored as the file's placeholder flag.
      selectedMp3File.setHasPlaceholderAlbumCover(getCoverImageHandler().setCoverImage(img));
    }
  }

  void openExtendedTagEditor(List<Mp3TableFile> selectedMp3Files) {
    ExtendedTagEditor extendedTagEditor = new ExtendedTagEditor(selectedMp3Files);
    Optional<Boolean> dialogResult = extendedTagEditor.openEditor();
    // Only a confirmed dialog (true) redraws the table and enables Save All; cancel or an empty
    // result leaves both as they are.
    if (dialogResult.isPresent() && dialogResult.get()) {
      refreshDragAndDropArea();
      buttonHandler.getSaveAllBtn().setDisable(false);
    }
  }

  LoadingHandler getLoadingHandler() {
    return loadingHandler;
  }

  private MenuItem createMenuItem(String menuEntryName, EventHandler<ActionEvent> handler) {
    // Labels come from the controller's resource bundle, so every key used above must exist there.
    MenuItem menuItem = new MenuItem(Controller.resourceBundle.getString(menuEntryName));
    menuItem.setOnAction(handler);
    return menuItem;
  }

  private boolean isFinFieldsAndID3Same(boolean finFieldsAndID3Same, String id3Value, TextField textField) {
    // The trimmed wrapper value is compared with the field. Example: field "Song" and tag " Song "
    // match; field "A" and a null tag differ.
    if (textField.getText() == null ? null != id3Value : !textField.getText().equals(StringUtils.trim(id3Value))) {
      // A difference counts only when the field has text and does not hold the placeholder for
      // multiple differing tags, so a null or placeholder field never marks a change.
      if (textField.getText() != null && !textField.getText().equals(Controller.PLACEHOLDER_FOR_DIFFERENT_TAGS)) {
        finFieldsAndID3Same = false;
      }
    }
    return finFieldsAndID3Same;
  }

  private synchronized void removeFileFromDragAndDropArea(File file, ArrayList<Mp3TableFile> mp3TableFiles) {
    for (Mp3TableFile mp3TableFile : mp3TableFiles) {
      // Matches on absolute paths, so relative and absolute forms of the same file compare equal.
      if (mp3TableFile.getFile().getAbsoluteFile().equals(file.getAbsoluteFile())) {
        mp3TableFiles.remove(mp3TableFile);
        refreshDragAndDropArea();
        // Leaving the loop right after the removal is needed, because continuing to iterate an
        // ArrayList after removing from it throws ConcurrentModificationException.
        break;
      }
    }
    // The selection is cleared even when no row matched.
    dragndroparea.getSelectionModel().clearSelection();
  }

  private void copyFile() {
    logger.info(() -> "Copy files");
    Clipboard clipboard = Clipboard.getSystemClipboard();
    final ClipboardContent clipboardContent = new ClipboardContent();
    // Places every selected file on the system clipboard as a file list; the paste items read this
    // list back through DataFormat.FILES.
    clipboardContent.putFilesByPath(getSelectedMp3Files().stream().map(m -> m.getMp3File().getFilename()).collect(Collectors.toList()));
    clipboard.setContent(clipboardContent);
  }
}

package mp3tag.items.Mp3TableFile;

import com.mpatric.mp3agic.ID3Wrapper;
import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.ID3v1Tag;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v23Tag;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.UnsupportedTagException;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.scene.control.Button;

import mp3tag.Controller;
import mp3tag.filehandler.FileHandler;
import mp3tag.filehandler.IFileHandler;
import mp3tag.lyricManager.LyricSearchHandler;
import mp3tag.property.PropertyFileHandler;
import mp3tag.selectionHandler.LyricSearchResult;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Mp3TableFile implements IMp3TableFile {
   private final Logger logger = LogManager.getLogger(Mp3TableFile.class);

   private final BasicFileAttributes basicFileAttributes;
   private final IFileHandler fileHandler;
   private File file;
   private Mp3File mp3File;

   private boolean hasId3v1Tag = false;
   private boolean hasId3v2Tag = false;
   private boolean hasCustomTag = false;

   private ID3Wrapper id3Wrapper;
   private boolean isChanged = false;
   private boolean hasPlaceholderAlbumCover = false;
   private LyricSearchResult lyricSearchResult;
   private Mp3TableFileSearchFieldValues searchFields;

   public Mp3TableFile(File file) throws InvalidDataException, IOException, UnsupportedTagException {
      this.file = file;
      this.mp3File = new Mp3File(file);
      this.fileHandler = new FileHandler();
      this.basicFileAttributes = Files.readAttributes(file.toPath(), BasicFileAttributes.class);
      this.setID3Wrapper();
      this.setSearchFields();
   }

   // Removes the configured filter words and normalizes "ft"/"feat." separators to a single space
   private static String replaceFeaturingAndFilteredWordsInString(String s) {
      String[] filteredWords = PropertyFileHandler.getInstance().getProperty("FilteredWords", "(Official Video)||Lyrics||[Official Video]||(Official Music Video)||(Official Audio)||(Offizielles Video)||[HQ]||(HQ)").split("\\|\\|");
      String word = s;
      for (String filterWord : filteredWords) {
         word = word.replace(filterWord, "");
      }
      return StringUtils.trim(word.replaceAll("(?i)\\sft\\s|\\s+ft\\.\\s+|\\s+feat\\.?\\s+", " "));
   }

   public synchronized boolean saveMp3File(String saveFormat, boolean withVolume) throws Exception {
      this.mp3File = this.fileHandler.saveMp3File(this.mp3File, this.id3Wrapper, saveFormat, withVolume);
      this.isChanged = false;
      this.setID3Wrapper();
      this.file = new File(mp3File.getFilename());
      return this.mp3File != null;
   }

   public IFileHandler getFileHandler() {
      return this.fileHandler;
   }

   public ID3Wrapper getId3Wrapper() {
      return this.id3Wrapper;
   }

   public String getName() {
      return this.file.getName();
   }

   public char getChanged() {
      return this.isChanged ? FontAwesomeIcon.SAVE.getChar() : ' ';
   }

   @Override
   public String getPath() {
      return this.mp3File.getFilename().substring(
          0, this.mp3File.getFilename().lastIndexOf(File.separator));
   }

   public String getTag() {
      String ret = "";
      if (hasId3v1Tag) {
         ret += " ID3v1";
      }
      if (hasId3v2Tag) {
         ret += " ID3v2";
      }
      if (hasCustomTag) {
         ret += " Custom";
      }
      return ret;
   }

   @Override
   public String getTitle() {
      return this.id3Wrapper.getTitle();
   }

   @Override
   public String getTrackArtist() {
      return this.id3Wrapper.getArtist();
   }

   public String getAlbum() {
      return this.id3Wrapper.getAlbum();
   }

   public int getBitrate() {
      return this.mp3File.getBitrate();
   }

   public String getBitrateString() {
      return this.mp3File.getBitrate() + " kb/s";
   }

   public long getLength() {
      return (this.mp3File.getLengthInSeconds());
   }

   public String getCreationDate() {
      return formatFileTime(basicFileAttributes.creationTime());
   }

   public String getModifiedDate() {
      return formatFileTime(basicFileAttributes.lastModifiedTime());
   }

   public char getHasLyric() {
      return (this.mp3File.getId3v2Tag() != null &&
              StringUtils.isNotEmpty(this.mp3File.getId3v2Tag().getLyrics())) ?
              FontAwesomeIcon.CHECK.getChar() : ' ';
   }

   @Override
   public String getFilename() {
      String name = file.getName();
      int pos = name.lastIndexOf(".");
      if (pos > 0) {
         return name.substring(0, pos);
      }
      return "";
   }

   public File getFile() {
      return file;
   }

   public void setFile(File file) {
      this.file = file;
      try {
         this.mp3File = new Mp3File(file);
         this.setID3Wrapper();
      } catch (IOException | InvalidDataException | UnsupportedTagException e) {
         e.printStackTrace();
      }
   }

   public Mp3File getMp3File() {
      return this.mp3File;
   }

   public String getLengthInMinutes() {
      int minutes = (int) (this.getLength() / 60);
      int seconds = (int) (this.getLength() % 60);
      if (seconds < 10) {
         return minutes + ":0" + seconds;
      } else {
         return minutes + ":" + seconds;
      }
   }

   public void setID3Wrapper(ID3v1 id3v1, ID3v2 id3v2) {
      id3Wrapper = new ID3Wrapper(id3v1, id3v2);
      checkID3TagVersion(id3Wrapper);
   }

   public void setID3Wrapper(ID3Wrapper id3Wrapper) {
      this.id3Wrapper = id3Wrapper;
      checkID3TagVersion(this.id3Wrapper);
   }

   public Mp3TableFileSearchFieldValues getSearchFields() {
      return searchFields;
   }

   public boolean isChanged() {
      return isChanged;
   }

   @Override
   public void setChanged() {
      isChanged = true;
   }

   public boolean isHasPlaceholderAlbumCover() {
      return hasPlaceholderAlbumCover;
   }

   public void setHasPlaceholderAlbumCover(boolean hasPlaceholderAlbumCover) {
      this.hasPlaceholderAlbumCover = hasPlaceholderAlbumCover;
   }

   public LyricSearchResult getLyricSearchResult() {
      return lyricSearchResult;
   }

   public void setLyricSearchResult(LyricSearchResult lyricSearchResult) {
      this.lyricSearchResult = lyricSearchResult;
   }

   public void startLyricSearch(Button searchLyricBtn) {
      LyricSearchHandler lyricSearchHandler =
              new LyricSearchHandler(searchFields.getArtist(), searchFields.getSong(), this, searchLyricBtn);
      searchLyricBtn.setGraphic(null);
      if (getLyricSearchResult() == null || !getLyricSearchResult().isArtistAndSongnameEquals(searchFields.getArtist(), searchFields.getSong())) {
         lyricSearchHandler.searchForSongLyric();
      }
      if (getLyricSearchResult() != null && getLyricSearchResult().hasSearchResults() && getLyricSearchResult().isArtistAndSongnameEquals(searchFields.getArtist(), searchFields.getSong())) {
         lyricSearchHandler.addSongtextFoundToButton();
      }
   }

   @Override
   public String toString() {
      return this.file.toString();
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      Mp3TableFile that = (Mp3TableFile) o;
      return Objects.equals(file, that.file);
   }

   @Override
   public int hashCode() {
      return Objects.hash(file);
   }

   private String formatFileTime(FileTime fileTime) {
      DateFormat df = new SimpleDateFormat(Controller.resourceBundle.getString("datetime_format"));
      return df.format(fileTime.toMillis());
   }

   // Derives artist and song for the lyric search from the tags, falling back to the file name
   private void setSearchFields() {
      String artist = "";
      String song = "";

      Pattern trackArtistSongnamePattern = Pattern.compile("(\\d+\\s+)(?<artist>.*) (-) (?<title>.*)\\.mp3");
      Pattern artistSongnamePattern = Pattern.compile("(?<artist>.*) (-) (?<title>.*)\\.mp3");
      String filename = file.getName();

      if (StringUtils.isNotEmpty(this.getTrackArtist())) {
         artist = replaceFeaturingAndFilteredWordsInString(this.getTrackArtist());
      }
      if (StringUtils.isNotEmpty(this.getTitle())) {
         song = replaceFeaturingAndFilteredWordsInString(this.getTitle());
      }

      if (StringUtils.isEmpty(artist) || StringUtils.isEmpty(song)) {
         Matcher trackArtistSongnameMatcher = trackArtistSongnamePattern.matcher(filename);
         String regexArtist = null;
         String regexTitle = null;
         if (trackArtistSongnameMatcher.matches()) {
            regexArtist = trackArtistSongnameMatcher.group("artist");
            regexTitle = trackArtistSongnameMatcher.group("title");
         } else {
            Matcher artistSongnameMatcher = artistSongnamePattern.matcher(filename);
            if (artistSongnameMatcher.matches()) {
               regexArtist = artistSongnameMatcher.group("artist");
               regexTitle = artistSongnameMatcher.group("title");
            }
         }

         if (StringUtils.isEmpty(artist) && StringUtils.isNotEmpty(regexArtist)) {
            artist = replaceFeaturingAndFilteredWordsInString(regexArtist);
         }
         if (StringUtils.isEmpty(song) && StringUtils.isNotEmpty(regexTitle)) {
            song = replaceFeaturingAndFilteredWordsInString(regexTitle);
         }
      }

      if (StringUtils.isEmpty(artist)) {
         artist = filename.replace(".mp3", "");
      }
      if (StringUtils.isEmpty(song)) {
         song = "";
      }
      this.searchFields = new Mp3TableFileSearchFieldValues(artist, song);
      logger.info("Set search fields to " + this.searchFields);
   }

   // ID3v2.4 and obsolete-format tags are converted to ID3v2.3
   private void setID3Wrapper() {
      id3Wrapper = new ID3Wrapper(mp3File.getId3v1Tag(), mp3File.getId3v2Tag());
      if (id3Wrapper.getId3v2Tag() != null &&
              (id3Wrapper.getId3v2Tag().getVersion().equals("4.0") ||
                      id3Wrapper.getId3v2Tag().getObseleteFormat())) {
         id3Wrapper = copyID3v24ToID3v23(id3Wrapper);
      }
      checkID3TagVersion(id3Wrapper);
   }

   private void checkID3TagVersion(ID3Wrapper id3Wrapper) {
      this.hasId3v1Tag = false;
      this.hasId3v2Tag = false;
      this.hasCustomTag = false;
      if (id3Wrapper.getId3v1Tag() != null) {
         this.hasId3v1Tag = true;
      }
      if (id3Wrapper.getId3v2Tag() != null) {
         this.hasId3v2Tag = true;
      }
      if (mp3File.hasCustomTag()) {
         this.hasCustomTag = true;
      }
   }

   private ID3Wrapper copyID3v24ToID3v23(ID3Wrapper oldId3Wrapper) {
      ID3Wrapper newId3Wrapper = new ID3Wrapper(new ID3v1Tag(), new ID3v23Tag());
      newId3Wrapper.setTrack(cleanTrack(oldId3Wrapper.getTrack()));
      newId3Wrapper.setArtist(trimField(oldId3Wrapper.getArtist()));
      newId3Wrapper.setTitle(trimField(oldId3Wrapper.getTitle()));
      newId3Wrapper.setArtist(trimField(oldId3Wrapper.getArtist()));
      newId3Wrapper.setAlbum(trimField(oldId3Wrapper.getAlbum()));
      newId3Wrapper.setYear(trimField(oldId3Wrapper.getYear()));
      newId3Wrapper.setGenre(oldId3Wrapper.getGenre());
      newId3Wrapper.setComment(trimField(oldId3Wrapper.getComment()));
      newId3Wrapper.setComposer(trimField(oldId3Wrapper.getComposer()));
      newId3Wrapper.setOriginalArtist(trimField(oldId3Wrapper.getOriginalArtist()));
      newId3Wrapper.setCopyright(trimField(oldId3Wrapper.getCopyright()));
      newId3Wrapper.setUrl(trimField(oldId3Wrapper.getUrl()));
      newId3Wrapper.setEncoder(trimField(oldId3Wrapper.getEncoder()));
      newId3Wrapper.setAlbumImage(oldId3Wrapper.getAlbumImage(), cleanImageMimeType(oldId3Wrapper.getAlbumImageMimeType()));
      newId3Wrapper.getId3v2Tag().setPadding(true);
      return newId3Wrapper;
   }

   private String trimField(String value) {
      if (value == null) {
         return null;
      }
      return value.trim();
   }

   // Drops a "/total" suffix from the track number
   private String cleanTrack(String track) {
      if (track == null) {
         return null;
      }
      int slashIndex = track.indexOf('/');
      if (slashIndex < 0) {
         return trimField(track);
      }
      return trimField(track.substring(0, slashIndex));
   }

   private String cleanImageMimeType(String mimeType) {
      if (mimeType == null) {
         return null;
      }
      if (mimeType.indexOf('/') >= 0) {
         return mimeType;
      }
      return "image/" + mimeType.toLowerCase();
   }
}

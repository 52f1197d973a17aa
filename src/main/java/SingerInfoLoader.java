/*
 * Finds and loads a singer picture for the current song and fetches singer image data from a web
 * service. loadSingerImage looks in the local singerres folder, using the song's picture field or,
 * failing that, the artist prefix of the file name. It tries each configured suffix and decodes
 * the first file found into singerImage. requestSingerInfo starts a SingerImageTask thread, which
 * can call fetchSingerInfo to download and parse the server's XML into the shared LyricsInfo held
 * by the parser. Progress is reported to the UI through AppConfig flags and the dirty flag rather
 * than through return values alone.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Image;

public final class SingerInfoLoader {
  private ListParser parser;
  /**
   * Seeded from the clock at construction; no method here reads it.
   */
  Random random;
  Image singerImage;
  Thread worker;
  Timer timer;
  Downloader connection;
  /**
   * Singer whose picture is currently held; with loaded, it lets a repeat call for the same singer
   * return without touching files.
   */
  String currentSinger;
  String imagePath;
  boolean loaded;
  ImageDecoder decoder;

  public SingerInfoLoader() {
    this.singerImage = null;
    this.currentSinger = "";
    this.loaded = false;
    this.parser = new ListParser();
    this.random = new Random(System.currentTimeMillis());
    this.connection = new Downloader();
    this.decoder = new ImageDecoder();
  }

  /**
   * On device type 2 the image is dropped before the screen refresh; on other devices it is
   * dropped after. When refresh is false, the refresh is skipped but the image is still cleared.
   */
  public final void reset(final boolean refresh) {
    this.loaded = false;
    AppConfig.singerImageLoaded = false;
    this.currentSinger = "";
    if (AppConfig.deviceType == 2) {
      this.singerImage = null;
      if (refresh) {
        Resources.refreshScreen(refresh);
        return;
      }
    } else {
      if (refresh) {
        Resources.refreshScreen(refresh);
      }
      this.singerImage = null;
    }
  }

  public final boolean loadSingerImage(final SongInfo song) {
    if (song == null) {
      return false;
    } else {
      String singer;
      if ((singer = song.picture) != null) {
        log(new StringBuffer().append("已存在歌手信息:").append(singer).toString());
        // Only the picture-field path has this shortcut; the file-name path below always searches
        // again.
        if (loaded && singer.equals(currentSinger)) {
          AppConfig.singerFound = true;
          loaded = true;
          AppConfig.singerImageLoaded = true;
          AppConfig.dirty = true;
          return true;
        }
        // The flags are cleared before the search, so any failure below leaves loaded false.
        loaded = false;
        AppConfig.singerImageLoaded = false;
        AppConfig.dirty = true;
        this.singerImage = null;
        int length = AppConfig.imageSuffixes.length;
        // Suffixes are tried in configured order and the first existing file wins. With plainNames
        // set, the raw singer name is the file name; otherwise the name is passed through
        // PathEncoder.
        for (int i = 0; i < length; ++i) {
          if (AppConfig.plainNames) {
            imagePath = new StringBuffer().append(AppConfig.downloadRoot).append("KuGou/singerres/").append(singer)
                .append(AppConfig.imageSuffixes[i]).toString();
          } else {
            imagePath = new StringBuffer().append(AppConfig.downloadRoot).append("KuGou/singerres/")
                .append(PathEncoder.encode(singer, true)).append(AppConfig.imageSuffixes[i]).toString();
          }
          if (FileControl.exists(imagePath)) {
            log("找到歌手头像!");
            InputStream stream = null;
            try {
              clearImageCaches();
              // A ".jpg" file, in any letter case, is decoded straight from the stream. Any other
              // suffix is read whole into a buffer of the size openFile reports in array[0],
              // passed through decoder.decode, and then decoded.
              if (AppConfig.imageSuffixes[i].toLowerCase().equals(".jpg")) {
                if ((stream = FileControl.openFile(imagePath, null)) == null) {
                  Resources.refreshScreen(true);
                  AppState.showToast(AppConfig.tips[7], 50);
                  return false;
                }
                singerImage = Image.createImage(stream);
                stream.close();
              } else {
                int[] array = new int[1];
                if ((stream = FileControl.openFile(imagePath, array)) == null) {
                  Resources.refreshScreen(true);
                  AppState.showToast(AppConfig.tips[7], 50);
                  return false;
                }
                byte[] data = new byte[array[0]];
                Mp3Parser.readFully(stream, data);
                stream.close();
                data = decoder.decode(data);
                singerImage = Image.createImage(data, 0, data.length);
              }
              // The loaded flags are set only after createImage succeeds, so a decode failure
              // leaves them false.
              loaded = true;
              AppConfig.singerImageLoaded = true;
              AppConfig.backgroundDirty = true;
              currentSinger = singer;
              AppConfig.dirty = true;
              AppConfig.singerFound = true;
              return true;
            } catch (Exception ex) {
              if (stream != null) try { stream.close(); } catch (Exception e) {}
              Resources.refreshScreen(true);
              AppState.showToast(AppConfig.tips[7], 50);
              return false;
            }
          }
          log("没找到歌手头像!");
        }
      } else {
        singerImage = null;
        log("通过文件名获取歌手名");
        int index;
        // the singer name is the part of the file name before a hyphen, full-width hyphen or space
        if ((index = (singer = AppState.displayName(song.path)).indexOf('-')) == -1) {
          index = singer.indexOf('－');
        }
        if (index == -1) {
          index = singer.indexOf(' ');
        }
        if (index != -1) {
          singer = singer.substring(0, index).trim();
          int length = AppConfig.imageSuffixes.length;
          for (int i = 0; i < length; ++i) {
            if (AppConfig.plainNames) {
              imagePath = new StringBuffer().append(AppConfig.downloadRoot).append("KuGou/singerres/").append(singer)
                  .append(AppConfig.imageSuffixes[i]).toString();
            } else {
              imagePath = new StringBuffer().append(AppConfig.downloadRoot).append("KuGou/singerres/")
                  .append(PathEncoder.encode(singer, true)).append(AppConfig.imageSuffixes[i]).toString();
            }
            if (!FileControl.exists(imagePath)) {
              continue;
            }
            log("找到歌手头像!");
            InputStream stream = null;
            try {
              clearImageCaches();
              // Here the first suffix slot, not the ".jpg" text, chooses direct stream decoding;
              // every later slot goes through decoder.decode.
              if (i == 0) {
                if ((stream = FileControl.openFile(imagePath, null)) == null) {
                  Resources.refreshScreen(true);
                  AppState.showToast(AppConfig.tips[7], 50);
                  return false;
                }
                singerImage = Image.createImage(stream);
                stream.close();
              } else {
                int[] array = new int[1];
                if ((stream = FileControl.openFile(imagePath, array)) == null) {
                  Resources.refreshScreen(true);
                  AppState.showToast(AppConfig.tips[7], 50);
                  return false;
                }
                byte[] data = new byte[array[0]];
                Mp3Parser.readFully(stream, data);
                stream.close();
                data = decoder.decode(data);
                singerImage = Image.createImage(data, 0, data.length);
              }
              loaded = true;
              AppConfig.singerImageLoaded = true;
              AppConfig.backgroundDirty = true;
              currentSinger = singer;
              AppConfig.dirty = true;
              AppConfig.singerFound = true;
              return true;
            } catch (Exception ex2) {
              if (stream != null) try { stream.close(); } catch (Exception e) {}
              Resources.refreshScreen(true);
              AppState.showToast(AppConfig.tips[7], 50);
              return false;
            } catch (OutOfMemoryError error) {
              if (stream != null) try { stream.close(); } catch (Exception e) {}
              Resources.refreshScreen(true);
              AppState.showToast(AppConfig.tips[7], 50);
              return false;
            }
          }
        }
      }
      // Reached when nothing was loaded; the screen is refreshed only when the singer name
      // changed, so repeated misses for one singer cause no redraw.
      if (!currentSinger.equals(singer)) {
        currentSinger = singer;
        Resources.refreshScreen(true);
      }
      AppConfig.dirty = true;
      return false;
    }
  }

  public final void requestSingerInfo(final PlaylistPlayer player, final SongInfo info, final boolean forceDownload) {
    if (info == null) {
      return;
    }
    this.loaded = false;
    AppConfig.singerImageLoaded = false;
    AppConfig.dirty = true;
    // With network use off and no forced download, the found and loaded flags are set and no
    // request is made.
    if (!AppConfig.networkAllowed && !forceDownload) {
      AppConfig.singerFound = true;
      AppConfig.singerImageLoaded = true;
      AppConfig.dirty = true;
      return;
    }
    if (AppConfig.mandatoryUpdate) {
      AppState.showToast("请及时更新软件", 50);
      return;
    }
    // The task runs at maximum thread priority; the thread reference is kept so shutdown can drop
    // it.
    if ((this.worker = new Thread(new SingerImageTask(this, info, player, forceDownload))) != null) {
      this.worker.setPriority(Thread.MAX_PRIORITY);
      this.worker.start();
    }
  }

  /**
   * Synchronized because every call shares the one parser, its result object and the one
   * connection.
   */
  synchronized LyricsInfo fetchSingerInfo(final SongInfo songInfo) {
    LyricsInfo response = null;
    boolean hasTags = true;
    String s = songInfo.path;
    String singer = songInfo.displayArtist;
    String title = songInfo.displayTitle;
    // Without tag artist and title, both are split from the song name; hasTags tells the server
    // which source was used.
    if (singer == null || title == null) {
      singer = ListItem2.splitTitleArtist(songInfo, true)[1];
      title = ListItem2.splitTitleArtist(songInfo, true)[0];
      hasTags = false;
    }
    String url;
    log(url = ApiHelper.buildSingerImgUrl(AppState.displayName(s), singer, title, 21100, AppConfig.canvasWidth,
        AppConfig.canvasHeight, hasTags));
    try {
      final InputStream download;
      if ((download = connection.openStream(url, AppConfig.connectOptions)) != null) {
        log("解析XML");
        ListParser listParser = this.parser;
        if (listParser.xml != null && listParser.result != null && download != null) {
          LyricsInfo result = listParser.result;
          // The shared result is reused, so fields are reset first. updateVersion and userId are
          // not reset and keep earlier values when a response lacks them.
          result.errorCode = null;
          result.errorDesc = null;
          result.singer = null;
          result.song = null;
          result.updateUrl = null;
          result.items.removeAllElements();
          try {
            listParser.xml.setInput(download, null);
            // 1 ends the document, 2 starts a tag
            while (listParser.xml.next() != 1) {
              if (listParser.xml.eventType != 2) {
                continue;
              }
              String tag = listParser.xml.name;
              ListParser.log(listParser.xml.name);
              if (tag == null) {
                continue;
              }
              int count = listParser.xml.attributeCount;
              if (tag.equals("errcode")) {
                for (int i = 0; i < count; i++) {
                  String attr;
                  if ((attr = listParser.xml.getAttributeName(i)).equals("val")) {
                    result.errorCode = listParser.xml.getAttributeValue(i);
                  } else if (attr.equals("desc")) {
                    result.errorDesc = listParser.xml.getAttributeValue(i);
                  }
                }
              } else if (tag.equals("ImgSinger")) {
                for (int i = 0; i < count; i++) {
                  String attr;
                  if ((attr = listParser.xml.getAttributeName(i)).equals("Singer")) {
                    result.singer = listParser.xml.getAttributeValue(i);
                  } else if (attr.equals("song")) {
                    result.song = listParser.xml.getAttributeValue(i);
                  }
                }
              } else if (tag.equals("item")) {
                // An item with any attributes is added even if url or MD5 is absent, in which case
                // that field stays null.
                if (count > 0) {
                  String itemUrl = null;
                  String md5 = null;
                  for (int i = 0; i < count; i++) {
                    String attr;
                    if ((attr = listParser.xml.getAttributeName(i)).equals("url")) {
                      itemUrl = listParser.xml.getAttributeValue(i);
                    } else if (attr.equals("MD5")) {
                      md5 = listParser.xml.getAttributeValue(i);
                    }
                  }
                  result.items.addElement(new ImageLink(itemUrl, md5));
                }
              } else if (tag.equals("update")) {
                for (int i = 0; i < count; i++) {
                  String attr;
                  if ((attr = listParser.xml.getAttributeName(i)).equals("val")) {
                    result.updateVersion = listParser.xml.getAttributeValue(i);
                  } else if (attr.equals("url")) {
                    result.updateUrl = listParser.xml.getAttributeValue(i);
                  }
                }
              } else if (tag.equals("IdUser")) {
                for (int i = 0; i < count; i++) {
                  if (listParser.xml.getAttributeName(i).equals("val")) {
                    result.userId = listParser.xml.getAttributeValue(i);
                  }
                }
              }
            }
          } catch (ParseException ex) {
            ListParser.log(ex.toString());
          } catch (IOException ex) {
            ListParser.log(ex.toString());
          }
        }
        // Returns the parser's shared object, not a copy, so the next call overwrites what the
        // caller holds.
        response = this.parser.result;
        download.close();
      } else {
        log("连接失败");
      }
    } catch (Exception ex) {
      if (connection != null) {
        connection.close();
      }
      return response;
    }
    if (connection != null) {
      connection.close();
    }
    return response;
  }

  public final void shutdown() {
    AppState.resetState();
    AppConfig.statusText = "";
    if (this.timer != null) {
      this.timer.cancel();
      this.timer = null;
    }
    if (this.connection != null) {
      this.connection.close();
    }
    // Clearing the reference does not stop a thread that is already running.
    if (this.worker != null) {
      this.worker = null;
    }
    AppConfig.busyIndicator = false;
    AppConfig.singerFound = false;
  }

  /**
   * Drops the cover and fade background images so the memory they hold can be reclaimed before a
   * new singer picture is decoded.
   */
  static void clearImageCaches() {
    AppConfig.coverImage = null;
    Resources.fadeBackground = null;
  }

  static void log(final String s) {
    System.out.println(new StringBuffer().append("@Singer - ").append(s).toString());
  }
}

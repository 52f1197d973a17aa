/*
 * Fetches singer info for one track on a worker thread and loads a singer image, trying cached
 * files under downloadRoot's KuGou/singerres/ before downloading. run holds a lock on owner.worker
 * and checks at several points whether the current thread is still owner.worker, returning at once
 * when it is not. On a usable result it sets the track's artist and picture, files the track in
 * the playlist's albumIndex, saves the database, sets owner.singerImage and raises AppConfig
 * repaint flags. Depending on trackInfoLoading, errors are either stored in singerFailureMessage
 * or shown as toasts. Leaving the result switch sets singerFound and clears busyIndicator, while
 * each early return sets only what its own branch sets.
 */
import java.io.InputStream;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * One instance carries out a single lookup. All shared results are written into the owner loader
 * and into AppConfig.
 */
final class SingerImageTask implements Runnable {
      /**
       * Supplies the worker thread identity, the connection, the image decoder, the random source
       * and the timer, and receives the image, its path and the loaded flag.
       */
      private final SingerInfoLoader owner;
      private final SongInfo request;
      private final PlaylistPlayer playlist;
      /**
       * When true, the cached-file lookup is skipped and the image is always downloaded.
       */
      private final boolean forceDownload;

      SingerImageTask(SingerInfoLoader loader, SongInfo request, PlaylistPlayer playlist, boolean forceDownload) {
            this.owner = loader;
            this.request = request;
            this.playlist = playlist;
            this.forceDownload = forceDownload;
      }

      public final void run() {
            // Because taskType is set to 1 here, the later "taskType == 1" checks pass unless
            // other code changes taskType while this task runs.
            AppConfig.taskType = 1;
            AppConfig.busyIndicator = true;
            Thread current = Thread.currentThread();
            // The lock is whatever thread object owner.worker refers to when this line runs.
            synchronized(this.owner.worker) {
                  // a newer task has replaced this one
                  if(current != this.owner.worker) {
                        return;
                  }

                  // showStatus moves through 0 before the request, 1 after a response and 2 before
                  // the image download.
                  if(AppConfig.trackInfoLoading || AppConfig.taskType == 1) {
                        AppState.showStatus(0);
                  }

                  // A null response means the fetch failed; which message, if any, is shown
                  // depends on the connection check in the else branch at the end.
                  LyricsInfo response = this.owner.fetchSingerInfo(request);
                  if(response != null) {
                        SingerInfoLoader.log("\u83b7\u53d6\u5217\u8868\u6210\u529f");
                        ApiHelper.setUserId(response.userId);

                        // A notice is handled at most once while noticeShown stays false. Type 1
                        // only stores the URL and shows popup 17. Type 2 also sets
                        // mandatoryUpdate, which stops the task below.
                        if(response.updateUrl != null && !AppConfig.noticeShown) {
                              if(response.noticeType() == 1) {
                                    AppConfig.siteUrl = response.updateUrl;
                                    AppConfig.noticeShown = true;
                                    AppConfig.popup.show(17);
                              } else if(response.noticeType() == 2) {
                                    AppConfig.mandatoryUpdate = true;
                                    AppConfig.siteUrl = response.updateUrl;
                                    AppConfig.noticeShown = true;
                                    AppConfig.popup.show(17);
                              }

                              // The task ends here without setting singerFound.
                              if(AppConfig.mandatoryUpdate) {
                                    AppConfig.busyIndicator = false;
                                    return;
                              }
                        }

                        if(AppConfig.trackInfoLoading || AppConfig.taskType == 1) {
                              AppState.showStatus(1);
                        }

                        ImageLink entry;
                        // Result code 0 carries the image list, 1 shows tips[23], 100 is ignored
                        // silently, and any other code shows the server's errorDesc.
                        switch(response.resultCode()) {
                        case 0:
                              if(current != this.owner.worker) {
                                    return;
                              }
                              int count = response.items.size();
                              // pick a random entry from the returned list
                              int index = count > 0 ? (this.owner.random.nextInt() >>> 1) % count : -1;
                              // (nextInt() >>> 1) is never negative, so the modulo stays within
                              // range. For example, a value of 10 with 3 items gives index 1. An
                              // empty list gives -1, entry stays null and the case ends at the
                              // break without any image work.
                              if(index >= 0 && index < response.items.size()) {
                                    entry = (ImageLink)response.items.elementAt(index);
                              } else {
                                    entry = null;
                              }

                              String singerKey;
                              if(entry != null && entry.url != null) {
                                    // singerKey is taken from the image URL. It names the cached
                                    // file and becomes currentSinger.
                                    singerKey = AppState.displayName(entry.url);
                                    System.out.println(new StringBuffer().append("\u6b4c\u624b\u540d\uff1a").append(response.singer).toString());
                                    this.request.artist = response.singer;
                                    this.request.picture = singerKey;
                                    // The request is filed under its picture key, or under its
                                    // title when displayName returned null. A missing group list
                                    // is created with capacity 5.
                                    this.playlist.albumIndexDirty = true;
                                    if(this.playlist.albumIndex != null) {
                                          String groupKey = this.request.picture;
                                          if(groupKey == null) {
                                                groupKey = this.request.title;
                                          }
                                          if(groupKey != null) {
                                                if(!this.playlist.albumIndex.containsKey(groupKey)) {
                                                      this.playlist.albumIndex.put(groupKey, new Vector(5));
                                                }
                                                ((Vector)this.playlist.albumIndex.get(groupKey)).addElement(this.request);
                                                // When the saved list type is 1 and this request is
                                                // the playing track, the queue switches to its group
                                                // and currentIndex is looked up again so playback
                                                // stays on the same track.
                                                if(AppConfig.savedListType == 1 && this.playlist.currentTrack != null && this.playlist.currentTrack.equals(this.request)) {
                                                      this.playlist.switchQueue(groupKey, 1);
                                                      this.playlist.currentIndex = this.playlist.tracks.indexOf(this.request);
                                                      this.playlist.restoreQueuePos();
                                                }
                                                // The database is saved in both branches, but not
                                                // when the group key is still null.
                                                this.playlist.saveDatabase();
                                          }
                                    } else {
                                          this.playlist.saveDatabase();
                                    }

                                    // With plainNames the raw singerKey becomes part of the path,
                                    // so a key containing a ".." segment skips the cache and is
                                    // downloaded. Encoded names go through PathEncoder and need no
                                    // such check.
                                    if(!this.forceDownload && (!AppConfig.plainNames || staysInFolder(singerKey))) {
                                          // try a cached image on the device first
                                          int length = AppConfig.imageSuffixes.length;
                                          for(int i = 0; i < length; i++) {
                                                if(AppConfig.plainNames) {
                                                      this.owner.imagePath = new StringBuffer().append(AppConfig.downloadRoot).append("KuGou/singerres/")
                                                                  .append(singerKey).append(AppConfig.imageSuffixes[i]).toString();
                                                } else {
                                                      this.owner.imagePath = new StringBuffer().append(AppConfig.downloadRoot).append("KuGou/singerres/")
                                                                  .append(PathEncoder.encode(singerKey, true)).append(AppConfig.imageSuffixes[i]).toString();
                                                }
                                                if(FileControl.exists(this.owner.imagePath)) {
                                                      InputStream stream = null;
                                                      try {
                                                            // Device type 2 drops the previous image and clears
                                                            // caches before decoding. Other types clear caches
                                                            // only after the new image has been created.
                                                            if(AppConfig.deviceType == 2) {
                                                                  this.owner.singerImage = null;
                                                                  SingerInfoLoader.clearImageCaches();
                                                            }
                                                            // Only a ".jpg" file, matched without regard to
                                                            // case, is passed straight to Image.createImage. Any
                                                            // other suffix is read whole and run through
                                                            // owner.decoder first.
                                                            if(AppConfig.imageSuffixes[i].toLowerCase().equals(".jpg")) {
                                                                  stream = FileControl.openFile(this.owner.imagePath, null);
                                                                  if(stream == null) {
                                                                        Resources.refreshScreen(true);
                                                                        AppState.showToast(AppConfig.tips[7], 50);
                                                                        AppConfig.busyIndicator = false;
                                                                        return;
                                                                  }
                                                                  this.owner.singerImage = Image.createImage(stream);
                                                                  stream.close();
                                                            } else {
                                                                  // openFile fills size[0], which is then used as the
                                                                  // exact byte count to read.
                                                                  int[] size = new int[1];
                                                                  stream = FileControl.openFile(this.owner.imagePath, size);
                                                                  if(stream == null) {
                                                                        Resources.refreshScreen(true);
                                                                        AppState.showToast(AppConfig.tips[7], 50);
                                                                        AppConfig.busyIndicator = false;
                                                                        return;
                                                                  }
                                                                  byte[] raw = new byte[size[0]];
                                                                  Mp3Parser.readFully(stream, raw);
                                                                  stream.close();
                                                                  byte[] decoded = this.owner.decoder.decode(raw);
                                                                  this.owner.singerImage = Image.createImage(decoded, 0, decoded.length);
                                                            }
                                                            if(AppConfig.deviceType != 2) {
                                                                  SingerInfoLoader.clearImageCaches();
                                                            }
                                                            // These flags tell the rest of the program that a
                                                            // new singer image is ready to draw.
                                                            this.owner.loaded = true;
                                                            AppConfig.backgroundDirty = true;
                                                            AppConfig.singerImageLoaded = true;
                                                            this.owner.currentSinger = singerKey;
                                                            AppConfig.dirty = true;
                                                            AppConfig.singerFound = true;
                                                            AppConfig.busyIndicator = false;
                                                            return;
                                                      } catch(Exception e) {
                                                            if(stream != null) try { stream.close(); } catch(Exception e2) {}
                                                            Resources.refreshScreen(true);
                                                            AppState.showToast(AppConfig.tips[7], 50);
                                                            AppConfig.busyIndicator = false;
                                                            return;
                                                      } catch(OutOfMemoryError e) {
                                                            if(stream != null) try { stream.close(); } catch(Exception e2) {}
                                                            Resources.refreshScreen(true);
                                                            AppState.showToast(AppConfig.tips[7], 50);
                                                            AppConfig.busyIndicator = false;
                                                            return;
                                                      }
                                                }
                                          }
                                    }

                                    if(current != this.owner.worker) {
                                          return;
                                    }
                                    if(AppConfig.trackInfoLoading || AppConfig.taskType == 1) {
                                          AppState.showStatus(2);
                                    }
                                    try {
                                          // encode the file name part of the download url
                                          int nameStart;
                                          // For example, ".../img/a b.jpg" splits into dir
                                          // ".../img/", name "a b" and extension ".jpg". A URL
                                          // without '.' makes substring throw, which is handled by
                                          // the generic Exception handler below.
                                          String dir = entry.url.substring(0, nameStart = entry.url.lastIndexOf('/') + 1);
                                          String name = entry.url.substring(nameStart, entry.url.lastIndexOf('.'));
                                          String extension = entry.url.substring(entry.url.lastIndexOf('.'));
                                          entry.url = new StringBuffer().append(dir).append(UrlEncoder.encode(name, "UTF-8")).append(extension).toString();
                                          SingerInfoLoader.log(new StringBuffer().append("\u8054\u7f51\u4e0b\u8f7d:").append(entry.url).toString());
                                          // A 30-second timeout is scheduled with this task.
                                          // fetcherOf gives code that holds only the task access
                                          // to owner.connection.
                                          DownloadTimeout timeout = new DownloadTimeout(this);
                                          this.owner.timer = new Timer();
                                          this.owner.timer.schedule(timeout, 30000L);
                                          if(current != this.owner.worker) {
                                                return;
                                          }
                                          // Frees the old image before the download on device type
                                          // 2, the same way as on the cache path.
                                          if(AppConfig.deviceType == 2) {
                                                this.owner.singerImage = null;
                                                SingerInfoLoader.clearImageCaches();
                                          }
                                          this.owner.connection.request(entry.url, AppConfig.connectOptions);
                                          if(current != this.owner.worker) {
                                                return;
                                          }
                                          // A failed request leaves the switch through break, so
                                          // singerFound and busyIndicator are still handled at the
                                          // end.
                                          if(!this.owner.connection.success) {
                                                if(AppConfig.trackInfoLoading) {
                                                      AppConfig.singerFailureMessage = AppConfig.tips[8];
                                                      break;
                                                }
                                                AppState.showToast(AppConfig.tips[8], 50);
                                                break;
                                          }
                                          byte[] data = this.owner.connection.data;
                                          this.owner.connection.close();
                                          // The raw downloaded bytes, not the decoded ones, are
                                          // what gets written to the cache file below.
                                          byte[] decoded = this.owner.decoder.decode(data);
                                          this.owner.singerImage = Image.createImage(decoded, 0, decoded.length);
                                          if(AppConfig.deviceType != 2) {
                                                SingerInfoLoader.clearImageCaches();
                                          }
                                          AppConfig.singerImageLoaded = true;
                                          this.owner.currentSinger = singerKey;
                                          AppConfig.dirty = true;
                                          // Only a task that is still current writes the cached
                                          // copy. A replaced task returns without touching
                                          // singerFound or busyIndicator.
                                          if(current == this.owner.worker) {
                                                // keep a copy of the downloaded image on the device
                                                if(!AppConfig.plainNames || staysInFolder(singerKey)) {
                                                      if(AppConfig.plainNames) {
                                                            this.owner.imagePath = new StringBuffer().append(AppConfig.downloadRoot).append("KuGou/singerres/")
                                                                        .append(singerKey).append(extension).toString();
                                                      } else {
                                                            this.owner.imagePath = new StringBuffer().append(AppConfig.downloadRoot).append("KuGou/singerres/")
                                                                        .append(PathEncoder.encode(singerKey, true)).append(extension).toString();
                                                      }
                                                      // The file is named with the downloaded URL's
                                                      // extension, which is how the cache lookup later
                                                      // finds it under the matching suffix.
                                                      FileControl.writeFile(this.owner.imagePath, data);
                                                      this.owner.loaded = true;
                                                }
                                                AppConfig.backgroundDirty = true;
                                                break;
                                          }
                                          return;
                                    } catch(NullPointerException e) {
                                          Resources.refreshScreen(true);
                                          AppState.showToast(AppConfig.tips[7], 50);
                                          AppConfig.singerFound = true;
                                          AppConfig.busyIndicator = false;
                                          return;
                                    } catch(OutOfMemoryError e) {
                                          Resources.refreshScreen(true);
                                          AppState.showToast(AppConfig.tips[7], 50);
                                          AppConfig.singerFound = true;
                                          AppConfig.busyIndicator = false;
                                          return;
                                    } catch(Exception e) {
                                          Resources.refreshScreen(true);
                                          AppState.showToast(AppConfig.tips[7], 50);
                                          AppConfig.singerFound = true;
                                          AppConfig.busyIndicator = false;
                                          return;
                                    }
                              }
                              break;
                        case 1:
                              // When track info is being loaded, the message is stored for later
                              // instead of being shown as a toast; the other error cases below
                              // follow the same rule.
                              if(AppConfig.trackInfoLoading) {
                                    AppConfig.singerFailureMessage = AppConfig.tips[23];
                              } else {
                                    AppState.showToast(AppConfig.tips[23], 50);
                              }
                              break;
                        case 100:
                              break;
                        default:
                              if(AppConfig.trackInfoLoading) {
                                    AppConfig.singerFailureMessage = response.errorDesc;
                              } else {
                                    AppState.showToast(response.errorDesc, 50);
                              }
                              break;
                        }
                  } else if(this.owner.connection != null) {
                        if(AppConfig.trackInfoLoading) {
                              AppConfig.singerFailureMessage = AppConfig.tips[5];
                        } else {
                              AppState.showToast(AppConfig.tips[5], 50);
                        }
                  }
            }

            // Reached after any break out of the switch, after a null response, or when the notice
            // branch does not stop the task.
            AppConfig.singerFound = true;
            AppConfig.busyIndicator = false;
      }

      /**
       * Exposes the loader's connection to code that holds only the task.
       */
      static Downloader fetcherOf(SingerImageTask task) {
            return task.owner.connection;
      }

      /**
       * Splits the name on both '/' and '\\' and rejects it if any segment is exactly "..". For
       * example, "a/../b" gives false, while "a..b" and "" give true. A null name gives false.
       */
      private static boolean staysInFolder(String name) {
            if(name == null) {
                  return false;
            }
            int length = name.length();
            int start = 0;
            // The loop runs while start <= length so that the empty segment after a trailing
            // separator is checked as well.
            while(start <= length) {
                  int end = start;
                  while(end < length && name.charAt(end) != '/' && name.charAt(end) != '\\') {
                        end++;
                  }
                  if(name.substring(start, end).equals("..")) {
                        return false;
                  }
                  start = end + 1;
            }
            return true;
      }
}

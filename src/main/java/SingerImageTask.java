import java.io.InputStream;
import java.io.PrintStream;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Image;

final class SingerImageTask implements Runnable {
      private final SingerInfoLoader owner;
      private final SongInfo request;
      private final PlaylistPlayer playlist;
      private final boolean offline;

      SingerImageTask(SingerInfoLoader loader, SongInfo request, PlaylistPlayer playlist, boolean offline) {
            this.owner = loader;
            this.request = request;
            this.playlist = playlist;
            this.offline = offline;
      }

      public final void run() {
            Globals.taskType = 1;
            Globals.busyIndicator = true;
            Thread current = Thread.currentThread();
            synchronized(this.owner.worker) {
                  // a newer task has replaced this one
                  if(current != this.owner.worker) {
                        return;
                  }

                  if(Globals.trackInfoLoading || Globals.taskType == 1) {
                        Util.showStatus(0);
                  }

                  ListResponse response = this.owner.fetchSingerInfo(request);
                  if(response != null) {
                        SingerInfoLoader.log("\u83b7\u53d6\u5217\u8868\u6210\u529f");
                        ApiHelper.setUserId(response.userId);

                        if(response.updateUrl != null && !Globals.noticeShown) {
                              if(response.noticeType() == 1) {
                                    Globals.siteUrl = response.updateUrl;
                                    Globals.noticeShown = true;
                                    Globals.popup.show(17);
                              } else if(response.noticeType() == 2) {
                                    Globals.mandatoryUpdate = true;
                                    Globals.siteUrl = response.updateUrl;
                                    Globals.noticeShown = true;
                                    Globals.popup.show(17);
                              }

                              if(Globals.mandatoryUpdate) {
                                    Globals.busyIndicator = false;
                                    return;
                              }
                        }

                        if(Globals.trackInfoLoading || Globals.taskType == 1) {
                              Util.showStatus(1);
                        }

                        ImageLink entry;
                        switch(response.resultCode()) {
                        case 0:
                              if(current != this.owner.worker) {
                                    return;
                              }
                              int count = response.items.size();
                              // pick a random entry from the returned list
                              int index = count > 0 ? (this.owner.random.nextInt() >>> 1) % count : -1;
                              if(index >= 0 && index < response.items.size()) {
                                    entry = (ImageLink)response.items.elementAt(index);
                              } else {
                                    entry = null;
                              }

                              String singerKey;
                              if(entry != null && entry.url != null) {
                                    singerKey = Util.displayName(entry.url);
                                    PrintStream out = System.out;
                                    out.println(new StringBuffer().append("\u6b4c\u624b\u540d\uff1a").append(response.singer).toString());
                                    this.request.artist = response.singer;
                                    this.request.picture = singerKey;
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
                                                if(Globals.savedListType == 1 && this.playlist.currentTrack != null && this.playlist.currentTrack.equals(this.request)) {
                                                      this.playlist.switchQueue(groupKey, 1);
                                                      this.playlist.currentIndex = this.playlist.tracks.indexOf(this.request);
                                                      this.playlist.restoreQueuePos();
                                                }
                                                this.playlist.saveDatabase();
                                          }
                                    } else {
                                          this.playlist.saveDatabase();
                                    }

                                    new FileStore();
                                    if(!this.offline && (!Globals.plainNames || staysInFolder(singerKey))) {
                                          // try a cached image on the device first
                                          int length = Globals.imageSuffixes.length;
                                          for(int i = 0; i < length; i++) {
                                                if(Globals.plainNames) {
                                                      this.owner.imagePath = new StringBuffer().append(Globals.downloadRoot).append("KuGou/singerres/")
                                                                  .append(singerKey).append(Globals.imageSuffixes[i]).toString();
                                                } else {
                                                      this.owner.imagePath = new StringBuffer().append(Globals.downloadRoot).append("KuGou/singerres/")
                                                                  .append(PathEncoder.encode(singerKey, true)).append(Globals.imageSuffixes[i]).toString();
                                                }
                                                if(FileStore.exists2(this.owner.imagePath)) {
                                                      InputStream stream = null;
                                                      try {
                                                            if(Globals.deviceType == 2) {
                                                                  this.owner.singerImage = null;
                                                                  SingerInfoLoader.clearImageCaches();
                                                            }
                                                            if(Globals.imageSuffixes[i].toLowerCase().equals(".jpg")) {
                                                                  stream = FileStore.openFile(this.owner.imagePath, (int[])null);
                                                                  if(stream == null) {
                                                                        Skin.refreshScreen(true);
                                                                        Util.showToast(Globals.tips[7], 50);
                                                                        Globals.busyIndicator = false;
                                                                        return;
                                                                  }
                                                                  this.owner.singerImage = Image.createImage(stream);
                                                                  stream.close();
                                                            } else {
                                                                  int[] size = new int[1];
                                                                  stream = FileStore.openFile(this.owner.imagePath, size);
                                                                  if(stream == null) {
                                                                        Skin.refreshScreen(true);
                                                                        Util.showToast(Globals.tips[7], 50);
                                                                        Globals.busyIndicator = false;
                                                                        return;
                                                                  }
                                                                  byte[] raw = new byte[size[0]];
                                                                  Mp3Parser.readFully(stream, raw);
                                                                  stream.close();
                                                                  byte[] decoded = this.owner.decoder.decode(raw);
                                                                  this.owner.singerImage = Image.createImage(decoded, 0, decoded.length);
                                                            }
                                                            if(Globals.deviceType != 2) {
                                                                  SingerInfoLoader.clearImageCaches();
                                                            }
                                                            this.owner.loaded = true;
                                                            Globals.backgroundDirty = true;
                                                            Globals.singerImageLoaded = true;
                                                            this.owner.currentSinger = singerKey;
                                                            Globals.dirty = true;
                                                            Globals.singerFound = true;
                                                            Globals.busyIndicator = false;
                                                            return;
                                                      } catch(Exception e) {
                                                            if(stream != null) try { stream.close(); } catch(Exception e2) {}
                                                            Skin.refreshScreen(true);
                                                            Util.showToast(Globals.tips[7], 50);
                                                            Globals.busyIndicator = false;
                                                            return;
                                                      } catch(OutOfMemoryError e) {
                                                            if(stream != null) try { stream.close(); } catch(Exception e2) {}
                                                            Skin.refreshScreen(true);
                                                            Util.showToast(Globals.tips[7], 50);
                                                            Globals.busyIndicator = false;
                                                            return;
                                                      }
                                                }
                                          }
                                    }

                                    if(current != this.owner.worker) {
                                          return;
                                    }
                                    if(Globals.trackInfoLoading || Globals.taskType == 1) {
                                          Util.showStatus(2);
                                    }
                                    try {
                                          // encode the file name part of the download url
                                          int nameStart;
                                          String dir = entry.url.substring(0, nameStart = entry.url.lastIndexOf(47) + 1);
                                          String name = entry.url.substring(nameStart, entry.url.lastIndexOf(46));
                                          String extension = entry.url.substring(entry.url.lastIndexOf(46));
                                          entry.url = new StringBuffer().append(dir).append(UrlEncoder.encode(name, "UTF-8")).append(extension).toString();
                                          SingerInfoLoader.log(new StringBuffer().append("\u8054\u7f51\u4e0b\u8f7d:").append(entry.url).toString());
                                          DownloadTimeout timeout = new DownloadTimeout(this);
                                          this.owner.timer = new Timer();
                                          this.owner.timer.schedule(timeout, 30000L);
                                          if(current != this.owner.worker) {
                                                return;
                                          }
                                          if(Globals.deviceType == 2) {
                                                this.owner.singerImage = null;
                                                SingerInfoLoader.clearImageCaches();
                                          }
                                          this.owner.connection.request(entry.url, Globals.connectOptions);
                                          if(current != this.owner.worker) {
                                                return;
                                          }
                                          if(!this.owner.connection.success) {
                                                if(Globals.trackInfoLoading) {
                                                      Globals.singerFailureMessage = Globals.tips[8];
                                                      break;
                                                }
                                                Util.showToast(Globals.tips[8], 50);
                                                break;
                                          }
                                          byte[] data = this.owner.connection.data;
                                          this.owner.connection.close();
                                          byte[] decoded = this.owner.decoder.decode(data);
                                          this.owner.singerImage = Image.createImage(decoded, 0, decoded.length);
                                          if(Globals.deviceType != 2) {
                                                SingerInfoLoader.clearImageCaches();
                                          }
                                          Globals.singerImageLoaded = true;
                                          this.owner.currentSinger = singerKey;
                                          Globals.dirty = true;
                                          if(current == this.owner.worker) {
                                                // keep a copy of the downloaded image on the device
                                                if(!Globals.plainNames || staysInFolder(singerKey)) {
                                                      if(Globals.plainNames) {
                                                            this.owner.imagePath = new StringBuffer().append(Globals.downloadRoot).append("KuGou/singerres/")
                                                                        .append(singerKey).append(extension).toString();
                                                      } else {
                                                            this.owner.imagePath = new StringBuffer().append(Globals.downloadRoot).append("KuGou/singerres/")
                                                                        .append(PathEncoder.encode(singerKey, true)).append(extension).toString();
                                                      }
                                                      FileStore.writeFile(this.owner.imagePath, data);
                                                      this.owner.loaded = true;
                                                }
                                                Globals.backgroundDirty = true;
                                                break;
                                          }
                                          return;
                                    } catch(NullPointerException e) {
                                          Skin.refreshScreen(true);
                                          Util.showToast(Globals.tips[7], 50);
                                          Globals.singerFound = true;
                                          Globals.busyIndicator = false;
                                          return;
                                    } catch(OutOfMemoryError e) {
                                          Skin.refreshScreen(true);
                                          Util.showToast(Globals.tips[7], 50);
                                          Globals.singerFound = true;
                                          Globals.busyIndicator = false;
                                          return;
                                    } catch(Exception e) {
                                          Skin.refreshScreen(true);
                                          Util.showToast(Globals.tips[7], 50);
                                          Globals.singerFound = true;
                                          Globals.busyIndicator = false;
                                          return;
                                    }
                              }
                              break;
                        case 1:
                              if(Globals.trackInfoLoading) {
                                    Globals.singerFailureMessage = Globals.tips[23];
                              } else {
                                    Util.showToast(Globals.tips[23], 50);
                              }
                              break;
                        case 100:
                              break;
                        default:
                              if(Globals.trackInfoLoading) {
                                    Globals.singerFailureMessage = response.errorDesc;
                              } else {
                                    Util.showToast(response.errorDesc, 50);
                              }
                              break;
                        }
                  } else if(this.owner.connection != null) {
                        if(Globals.trackInfoLoading) {
                              Globals.singerFailureMessage = Globals.tips[5];
                        } else {
                              Util.showToast(Globals.tips[5], 50);
                        }
                  }
            }

            Globals.singerFound = true;
            Globals.busyIndicator = false;
      }

      static Downloader fetcherOf(SingerImageTask task) {
            return task.owner.connection;
      }

      private static boolean staysInFolder(String name) {
            if(name == null) {
                  return false;
            }
            int length = name.length();
            int start = 0;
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

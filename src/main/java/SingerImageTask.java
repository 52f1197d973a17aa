import java.io.InputStream;
import java.io.PrintStream;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Image;

final class SingerImageTask implements Runnable {
      private final SingerInfoLoader owner;
      private final Track request;
      private final PlaylistPlayer playlist;
      private final boolean offline;

      SingerImageTask(SingerInfoLoader loader, Track request, PlaylistPlayer playlist, boolean offline) {
            this.owner = loader;
            this.request = request;
            this.playlist = playlist;
            this.offline = offline;
      }

      public final void run() {
            Globals.taskType = 1;
            Globals.busy = true;
            Thread current = Thread.currentThread();
            synchronized(this.owner.worker) {
                  // a newer task has replaced this one
                  if(current != this.owner.worker) {
                        return;
                  }

                  if(Globals.quietMode || Globals.taskType == 1) {
                        Util.showProgress(0);
                  }

                  ListResponse response = this.owner.fetchSingerInfo(request);
                  if(response != null) {
                        SingerInfoLoader.log("\u83b7\u53d6\u5217\u8868\u6210\u529f");
                        ServerState.update(response.token);

                        if(response.updateInfo != null && !Globals.updateShown) {
                              if(response.updateType() == 1) {
                                    Globals.updateInfo = response.updateInfo;
                                    Globals.updateShown = true;
                                    Globals.screens.show('\u0011');
                              } else if(response.updateType() == 2) {
                                    Globals.forcedUpdate = true;
                                    Globals.updateInfo = response.updateInfo;
                                    Globals.updateShown = true;
                                    Globals.screens.show('\u0011');
                              }

                              if(Globals.forcedUpdate) {
                                    Globals.busy = false;
                                    return;
                              }
                        }

                        if(Globals.quietMode || Globals.taskType == 1) {
                              Util.showProgress(1);
                        }

                        SongEntry entry;
                        switch(response.status()) {
                        case 0:
                              if(current != this.owner.worker) {
                                    return;
                              }
                              int count = response.songs.size();
                              // pick a random entry from the returned list
                              int index = (this.owner.random.nextInt() >>> 1) % count;
                              if(index >= 0 && index < response.songs.size()) {
                                    entry = (SongEntry)response.songs.elementAt(index);
                              } else {
                                    entry = null;
                              }

                              String singerKey;
                              if(entry.url != null) {
                                    singerKey = Util.keyFromUrl(entry.url);
                                    PrintStream out = System.out;
                                    out.println(new StringBuffer().append("\u6b4c\u624b\u540d\uff1a").append(response.singerName).toString());
                                    this.request.singerName = response.singerName;
                                    this.request.singerKey = singerKey;
                                    this.playlist.singerLoaded = true;
                                    if(this.playlist.singerGroups != null) {
                                          String groupKey = this.request.singerKey;
                                          if(groupKey == null) {
                                                groupKey = this.request.title;
                                          }
                                          if(groupKey != null) {
                                                if(!this.playlist.singerGroups.containsKey(groupKey)) {
                                                      this.playlist.singerGroups.put(groupKey, new Vector(5));
                                                }
                                                ((Vector)this.playlist.singerGroups.get(groupKey)).addElement(this.request);
                                                if(Globals.viewMode == 1 && this.playlist.current != null && this.playlist.current.equals(this.request)) {
                                                      this.playlist.selectGroup(groupKey, 1);
                                                      Globals.listIndex = this.playlist.selectedIndex = this.playlist.tracks.indexOf(this.request);
                                                      this.playlist.refreshList();
                                                }
                                                this.playlist.update();
                                          }
                                    } else {
                                          this.playlist.update();
                                    }

                                    new FileStore();
                                    if(!this.offline && (!Globals.plainNames || staysInFolder(singerKey))) {
                                          // try a cached image on the device first
                                          int length = Globals.imageExtensions.length;
                                          for(int i = 0; i < length; i++) {
                                                if(Globals.plainNames) {
                                                      this.owner.imagePath = new StringBuffer().append(Globals.rootPath).append("Tunebox/singerres/")
                                                                  .append(singerKey).append(Globals.imageExtensions[i]).toString();
                                                } else {
                                                      this.owner.imagePath = new StringBuffer().append(Globals.rootPath).append("Tunebox/singerres/")
                                                                  .append(Util.toFileName(singerKey)).append(Globals.imageExtensions[i]).toString();
                                                }
                                                if(FileStore.exists(this.owner.imagePath)) {
                                                      try {
                                                            if(Globals.imageMode == 2) {
                                                                  this.owner.singerImage = null;
                                                                  SingerInfoLoader.imageChanged();
                                                            }
                                                            if(Globals.imageExtensions[i].toLowerCase().equals(".jpg")) {
                                                                  InputStream stream = FileStore.openInput(this.owner.imagePath, (int[])null);
                                                                  if(stream == null) {
                                                                        Skin.useDefaultCover(true);
                                                                        Util.showMessage(Globals.messages[7], 50);
                                                                        Globals.busy = false;
                                                                        return;
                                                                  }
                                                                  this.owner.singerImage = Image.createImage(stream);
                                                                  stream.close();
                                                            } else {
                                                                  int[] size = new int[1];
                                                                  InputStream stream = FileStore.openInput(this.owner.imagePath, size);
                                                                  if(stream == null) {
                                                                        Skin.useDefaultCover(true);
                                                                        Util.showMessage(Globals.messages[7], 50);
                                                                        Globals.busy = false;
                                                                        return;
                                                                  }
                                                                  byte[] raw = new byte[size[0]];
                                                                  stream.read(raw);
                                                                  stream.close();
                                                                  byte[] decoded = this.owner.decoder.decode(raw);
                                                                  this.owner.singerImage = Image.createImage(decoded, 0, decoded.length);
                                                            }
                                                            if(Globals.imageMode != 2) {
                                                                  SingerInfoLoader.imageChanged();
                                                            }
                                                            this.owner.imageReady = true;
                                                            Globals.coverChanged = true;
                                                            Globals.hasCover = true;
                                                            this.owner.singerKey = singerKey;
                                                            Globals.needsRepaint = true;
                                                            Globals.taskDone = true;
                                                            Globals.busy = false;
                                                            return;
                                                      } catch(Exception e) {
                                                            Skin.useDefaultCover(true);
                                                            Util.showMessage(Globals.messages[7], 50);
                                                            Globals.busy = false;
                                                            return;
                                                      } catch(OutOfMemoryError e) {
                                                            Skin.useDefaultCover(true);
                                                            Util.showMessage(Globals.messages[7], 50);
                                                            Globals.busy = false;
                                                            return;
                                                      }
                                                }
                                          }
                                    }

                                    if(current != this.owner.worker) {
                                          return;
                                    }
                                    if(Globals.quietMode || Globals.taskType == 1) {
                                          Util.showProgress(2);
                                    }
                                    try {
                                          // encode the file name part of the download url
                                          int nameStart;
                                          String dir = entry.url.substring(0, nameStart = entry.url.lastIndexOf(47) + 1);
                                          String name = entry.url.substring(nameStart, entry.url.lastIndexOf(46));
                                          String extension = entry.url.substring(entry.url.lastIndexOf(46));
                                          entry.url = new StringBuffer().append(dir).append(UrlCodec.encode(name, "UTF-8")).append(extension).toString();
                                          SingerInfoLoader.log(new StringBuffer().append("\u8054\u7f51\u4e0b\u8f7d:").append(entry.url).toString());
                                          DownloadTimeout timeout = new DownloadTimeout(this);
                                          this.owner.timer = new Timer();
                                          this.owner.timer.schedule(timeout, 30000L);
                                          if(current != this.owner.worker) {
                                                return;
                                          }
                                          if(Globals.imageMode == 2) {
                                                this.owner.singerImage = null;
                                                SingerInfoLoader.imageChanged();
                                          }
                                          this.owner.fetcher.fetch(entry.url, Globals.netConfig);
                                          if(current != this.owner.worker) {
                                                return;
                                          }
                                          if(!this.owner.fetcher.success) {
                                                if(Globals.quietMode) {
                                                      Globals.pendingMessage = Globals.messages[8];
                                                      break;
                                                }
                                                Util.showMessage(Globals.messages[8], 50);
                                                break;
                                          }
                                          byte[] data = this.owner.fetcher.data;
                                          this.owner.fetcher.close();
                                          byte[] decoded = this.owner.decoder.decode(data);
                                          this.owner.singerImage = Image.createImage(decoded, 0, decoded.length);
                                          if(Globals.imageMode != 2) {
                                                SingerInfoLoader.imageChanged();
                                          }
                                          Globals.hasCover = true;
                                          this.owner.singerKey = singerKey;
                                          Globals.needsRepaint = true;
                                          if(current == this.owner.worker) {
                                                // keep a copy of the downloaded image on the device
                                                if(!Globals.plainNames || staysInFolder(singerKey)) {
                                                      if(Globals.plainNames) {
                                                            this.owner.imagePath = new StringBuffer().append(Globals.rootPath).append("Tunebox/singerres/")
                                                                        .append(singerKey).append(extension).toString();
                                                      } else {
                                                            this.owner.imagePath = new StringBuffer().append(Globals.rootPath).append("Tunebox/singerres/")
                                                                        .append(Util.toFileName(singerKey)).append(extension).toString();
                                                      }
                                                      FileStore.write(this.owner.imagePath, data);
                                                      this.owner.imageReady = true;
                                                }
                                                Globals.coverChanged = true;
                                                break;
                                          }
                                          return;
                                    } catch(NullPointerException e) {
                                          Skin.useDefaultCover(true);
                                          Util.showMessage(Globals.messages[7], 50);
                                          Globals.taskDone = true;
                                          Globals.busy = false;
                                          return;
                                    } catch(OutOfMemoryError e) {
                                          Skin.useDefaultCover(true);
                                          Util.showMessage(Globals.messages[7], 50);
                                          Globals.taskDone = true;
                                          Globals.busy = false;
                                          return;
                                    } catch(Exception e) {
                                          Skin.useDefaultCover(true);
                                          Util.showMessage(Globals.messages[7], 50);
                                          Globals.taskDone = true;
                                          Globals.busy = false;
                                          return;
                                    }
                              }
                              break;
                        case 1:
                              if(Globals.quietMode) {
                                    Globals.pendingMessage = Globals.messages[23];
                              } else {
                                    Util.showMessage(Globals.messages[23], 50);
                              }
                              break;
                        case 100:
                              break;
                        default:
                              if(Globals.quietMode) {
                                    Globals.pendingMessage = response.message;
                              } else {
                                    Util.showMessage(response.message, 50);
                              }
                              break;
                        }
                  } else if(this.owner.fetcher != null) {
                        if(Globals.quietMode) {
                              Globals.pendingMessage = Globals.messages[5];
                        } else {
                              Util.showMessage(Globals.messages[5], 50);
                        }
                  }
            }

            Globals.taskDone = true;
            Globals.busy = false;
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

import java.io.PrintStream;

import javax.microedition.lcdui.Graphics;

public final class PlayerView implements Lifecycle {

      PlaylistPlayer player;
      int viewWidth;
      int viewHeight;
      int pressedKey;
      int firedKey;
      int releasedKey;
      int shortKey;
      int pendingShortKey;
      int holdTicks;

      public PlayerView(PlaylistPlayer player) {
            this.player = player;
            this.viewWidth = Globals.canvasWidth;
            this.viewHeight = Globals.canvasHeight;
            Skin.loadPlayerView(Globals.resourceSize);
      }

      public final void dismiss() {
            this.resetPointer();
            Globals.menu.setVisible(false);
      }

      void paintPlayer(Graphics graphics) {
            if(Globals.moreIndicator) {
                  graphics.drawImage(Skin.buttonImages[4], Skin.buttonPos[2], Skin.buttonPos[3], 20);
            }

            if(this.player.isReady()) {
                  graphics.drawImage(Skin.buttonImages[2], Skin.buttonPos[2], Skin.buttonPos[3], 20);
            } else {
                  graphics.drawImage(Skin.buttonImages[3], Skin.buttonPos[2], Skin.buttonPos[3], 20);
            }

            if(Globals.flipPrevious) {
                  graphics.drawImage(Skin.buttonImages[4], Skin.buttonPos[0], Skin.buttonPos[1], 20);
            }

            graphics.drawImage(Skin.buttonImages[0], Skin.buttonPos[0], Skin.buttonPos[1], 20);
            if(Globals.flipNext) {
                  graphics.drawImage(Skin.buttonImages[4], Skin.buttonPos[4], Skin.buttonPos[5], 20);
            }

            graphics.drawImage(Skin.buttonImages[1], Skin.buttonPos[4], Skin.buttonPos[5], 20);
            Globals.flipDone = true;
            long position = Globals.seeking?Globals.seekTarget:Math.max(0L, this.player.getPosition());
            int knobWidth = Skin.progressImages[2].getWidth();
            int knobHeight = Skin.progressImages[2].getHeight();
            int knobX = Skin.progressPos[0] - (knobWidth >> 1);
            int barHeight = Skin.progressImages[0].getHeight();
            int knobY = Skin.progressPos[1] + (barHeight - knobHeight >> 1);
            if(this.player.getDuration() > 0L) {
                  int filled = (int)(Math.min(position, this.player.getDuration()) * (long)Skin.progressImages[0].getWidth() / this.player.getDuration());
                  graphics.setClip(Skin.progressPos[0], Skin.progressPos[1], filled, barHeight);
                  graphics.drawImage(Skin.progressImages[1], Skin.progressPos[0], Skin.progressPos[1], 20);
                  knobWidth = Skin.progressImages[2].getWidth();
                  knobHeight = Skin.progressImages[2].getHeight();
                  knobX += filled;
            }

            graphics.setClip(knobX, knobY, knobWidth, knobHeight);
            graphics.drawImage(Skin.progressImages[2], knobX, knobY, 20);
            graphics.setClip(0, Skin.elapsedPos[1], this.viewWidth, 20);
            graphics.setFont(Skin.fonts[Skin.titleArea[0]]);
            graphics.setColor(Skin.titlePos[0]);
            graphics.drawString(Util.formatTime(position, 0), Skin.elapsedPos[0], Skin.elapsedPos[1], Skin.elapsedPos[2]);
            graphics.drawString((new StringBuffer()).append('-').append(Util.formatTime(Math.max(0L, this.player.getDuration() - position), 0)).toString(), Skin.remainingPos[0], Skin.remainingPos[1], Skin.remainingPos[2]);
            LyricsView.setDisplayMode(3);
            graphics.setClip(Skin.titlePos[2], Skin.titlePos[3], Skin.titleArea[2], Skin.fontHeights[Skin.titleArea[0]]);
            Globals.lyricsView.paint(Skin.titlePos[2], Skin.titlePos[3], Skin.titleArea[2], Skin.fontHeights[Skin.titleArea[0]], 1, graphics, Skin.titlePos[1], Skin.titlePos[0]);
            if(Globals.spectrumEnabled) {
                  graphics.setClip(0, 0, this.viewWidth, this.viewHeight);
                  Globals.spectrumView.paint(graphics, 6, Skin.overlayPos[1]);
            }

            int level;
            if(Globals.volume >= 90) {
                  level = 4;
            } else if(Globals.volume >= 60) {
                  level = 3;
            } else if(Globals.volume >= 30) {
                  level = 2;
            } else if(Globals.volume > 0) {
                  level = 1;
            } else {
                  level = 0;
            }

            graphics.setClip(Skin.volumePos[0], Skin.volumePos[1], Skin.volumeImages[level].getWidth(), Skin.volumeImages[level].getHeight());
            graphics.drawImage(Skin.volumeImages[level], Skin.volumePos[0], Skin.volumePos[1], 20);
      }

      public final void handleCommand(String command, TreeItem item) {
            this.resetPointer();
            PrintStream out = System.out;
            StringBuffer buffer = new StringBuffer().append(command).append(":");
            String itemText;
            if(item == null) {
                  itemText = "";
            } else {
                  itemText = new StringBuffer().append("").append(item.id).toString();
            }

            out.println(buffer.append(itemText).toString());
            if(!command.equals("backto root")) {
                  if(command.equals("toggle mark")) {
                        TreeActions.toggleMark(item);
                        return;
                  }
                  if(command.equals("into")) {
                        int id = item.id;
                        TreeActions.enter(id, this.player);
                        TreeActions.load(id, this.player);
                  }
            }

      }

      private void resetPointer() {
            this.holdTicks = 0;
            this.shortKey = 0;
            this.releasedKey = 0;
            this.firedKey = 0;
            this.pressedKey = 0;
      }
}

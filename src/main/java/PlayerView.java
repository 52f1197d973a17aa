import java.io.PrintStream;

import javax.microedition.lcdui.Graphics;

public final class PlayerView implements Lifecycle {

      PlaylistPlayer player;
      int viewWidth;
      int viewHeight;
      int pointerX;
      int pointerY;
      int dragX;
      int dragY;
      int anchorX;
      int anchorY;

      public PlayerView(PlaylistPlayer player) {
            this.player = player;
            this.viewWidth = Globals.screenWidth;
            this.viewHeight = Globals.screenHeight;
      }

      public final void dismiss() {
            this.resetPointer();
            Globals.menu.setVisible(false);
      }

      void paintPlayer(Graphics graphics) {
            if(Globals.centerPressed) {
                  graphics.drawImage(Skin.buttonImages[4], Skin.buttonPos[2], Skin.buttonPos[3], 20);
            }

            if(this.player.isReady()) {
                  graphics.drawImage(Skin.buttonImages[2], Skin.buttonPos[2], Skin.buttonPos[3], 20);
            } else {
                  graphics.drawImage(Skin.buttonImages[3], Skin.buttonPos[2], Skin.buttonPos[3], 20);
            }

            if(Globals.leftPressed) {
                  graphics.drawImage(Skin.buttonImages[4], Skin.buttonPos[0], Skin.buttonPos[1], 20);
            }

            graphics.drawImage(Skin.buttonImages[0], Skin.buttonPos[0], Skin.buttonPos[1], 20);
            if(Globals.rightPressed) {
                  graphics.drawImage(Skin.buttonImages[4], Skin.buttonPos[4], Skin.buttonPos[5], 20);
            }

            graphics.drawImage(Skin.buttonImages[1], Skin.buttonPos[4], Skin.buttonPos[5], 20);
            Globals.controlsDrawn = true;
            long position = Globals.seeking?Globals.seekPosition:Math.max(0L, this.player.getPosition());
            int knobWidth = Skin.progressImages[2].getWidth();
            int knobHeight = Skin.progressImages[2].getHeight();
            int knobX = Skin.progressPos[0] - (knobWidth >> 1);
            int barHeight = Skin.progressImages[0].getHeight();
            int knobY = Skin.progressPos[1] + (barHeight - knobHeight >> 1);
            if(position <= this.player.getDuration() && this.player.getDuration() > 0L) {
                  int filled = (int)(position * (long)Skin.progressImages[0].getWidth() / this.player.getDuration());
                  graphics.setClip(Skin.progressPos[0], Skin.progressPos[1], filled, barHeight);
                  graphics.drawImage(Skin.progressImages[1], Skin.progressPos[0], Skin.progressPos[1], 20);
                  knobWidth = Skin.progressImages[2].getWidth();
                  knobHeight = Skin.progressImages[2].getHeight();
                  knobX += filled;
            }

            graphics.setClip(knobX, knobY, knobWidth, knobHeight);
            graphics.drawImage(Skin.progressImages[2], knobX, knobY, 20);
            graphics.setClip(0, Skin.elapsedPos[1], this.viewWidth, 20);
            Globals.timeFont.drawString(Util.formatTime(position, 0), Skin.elapsedPos[0], Skin.elapsedPos[1], Skin.elapsedPos[2], graphics);
            Globals.timeFont.drawString((new StringBuffer()).append('-').append(Util.formatTime(Math.max(0L, this.player.getDuration() - position), 0)).toString(), Skin.remainingPos[0], Skin.remainingPos[1], Skin.remainingPos[2], graphics);
            TextLayout.setAlignMode(3);
            graphics.setClip(Skin.titlePos[2], Skin.titlePos[3], Skin.titleArea[2], Skin.fontHeights[Skin.titleArea[0]]);
            Globals.titleScroller.paint(Skin.titlePos[2], Skin.titlePos[3], Skin.titleArea[2], Skin.fontHeights[Skin.titleArea[0]], 1, graphics, Skin.titlePos[1], Skin.titlePos[0]);
            if(Globals.overlayVisible) {
                  graphics.setClip(0, 0, this.viewWidth, this.viewHeight);
                  Globals.overlay.paint(graphics, 6, Skin.overlayPos[1]);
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
            this.anchorY = 0;
            this.dragY = 0;
            this.dragX = 0;
            this.pointerY = 0;
            this.pointerX = 0;
      }
}

/*
 * Draws the player screen and turns tree commands into tree actions. The constructor copies the
 * canvas size and loads layout data into Resources, and paintPlayer then reads those position and
 * image arrays together with AppConfig flags. paintPlayer draws, in order, the transport buttons,
 * the progress bar and knob, the elapsed and remaining times, the title line, the spectrum when
 * enabled, and the volume icon. It narrows the clip several times and leaves it set to the volume
 * icon's bounds. dismiss and handleCommand both clear the key-tracking fields before doing
 * anything else.
 */
import javax.microedition.lcdui.Graphics;

public final class PlayerView implements Lifecycle {

      PlaylistPlayer player;
      int viewWidth;
      int viewHeight;
      /**
       * Key-tracking state; resetKeys sets all of these to zero.
       */
      int pressedKey;
      int firedKey;
      int releasedKey;
      int longKey;
      int pendingLongKey;
      int holdTicks;

      /**
       * The view size is copied once here, so viewWidth and viewHeight do not follow later changes
       * to AppConfig.canvasWidth or canvasHeight.
       */
      public PlayerView(PlaylistPlayer player) {
            this.player = player;
            this.viewWidth = AppConfig.canvasWidth;
            this.viewHeight = AppConfig.canvasHeight;
            Resources.loadPlayerView(AppConfig.resourceSize);
      }

      public final void dismiss() {
            this.resetKeys();
            AppConfig.menu.setVisible(false);
      }

      /**
       * Assumes the clip starts out covering the whole view, because nothing is clipped before the
       * buttons are drawn; later steps narrow the clip one after another.
       */
      void paintPlayer(Graphics graphics) {
            // Image 4 is drawn first at the centre button's spot, so it sits behind the play or
            // pause image drawn next.
            if(AppConfig.moreIndicator) {
                  graphics.drawImage(Resources.buttonImages[4], Resources.buttonPos[2], Resources.buttonPos[3], 20);
            }

            // isReady chooses between image 2 and image 3 for the centre button.
            if(this.player.isReady()) {
                  graphics.drawImage(Resources.buttonImages[2], Resources.buttonPos[2], Resources.buttonPos[3], 20);
            } else {
                  graphics.drawImage(Resources.buttonImages[3], Resources.buttonPos[2], Resources.buttonPos[3], 20);
            }

            if(AppConfig.flipPrevious) {
                  graphics.drawImage(Resources.buttonImages[4], Resources.buttonPos[0], Resources.buttonPos[1], 20);
            }

            graphics.drawImage(Resources.buttonImages[0], Resources.buttonPos[0], Resources.buttonPos[1], 20);
            if(AppConfig.flipNext) {
                  graphics.drawImage(Resources.buttonImages[4], Resources.buttonPos[4], Resources.buttonPos[5], 20);
            }

            graphics.drawImage(Resources.buttonImages[1], Resources.buttonPos[4], Resources.buttonPos[5], 20);
            // Set only after the flip highlights and buttons have been drawn.
            AppConfig.flipDone = true;
            // While seeking, the knob and the times show seekTarget instead of the player's
            // position, and a negative player position is shown as 0.
            long position = AppConfig.seeking?AppConfig.seekTarget:Math.max(0L, this.player.getPosition());
            int knobWidth = Resources.progressImages[2].getWidth();
            int knobHeight = Resources.progressImages[2].getHeight();
            // The knob starts centred on the bar's left end. (barHeight - knobHeight) >> 1 centres
            // it vertically: a bar 10 high with a knob 16 high gives an offset of -3.
            int knobX = Resources.progressPos[0] - (knobWidth >> 1);
            int barHeight = Resources.progressImages[0].getHeight();
            int knobY = Resources.progressPos[1] + (barHeight - knobHeight >> 1);
            // With no known duration, the filled part is not drawn and the knob stays at the
            // start. This check also keeps the division below away from zero.
            if(this.player.getDuration() > 0L) {
                  // Uses long arithmetic and caps position at the duration. For example, 30000 of
                  // 120000 ms on a 100 px bar gives 25 px filled.
                  int filled = (int)(Math.min(position, this.player.getDuration()) * Resources.progressImages[0].getWidth() / this.player.getDuration());
                  // Clipping to the filled width shows only that much of the full-length filled
                  // image.
                  graphics.setClip(Resources.progressPos[0], Resources.progressPos[1], filled, barHeight);
                  graphics.drawImage(Resources.progressImages[1], Resources.progressPos[0], Resources.progressPos[1], 20);
                  knobWidth = Resources.progressImages[2].getWidth();
                  knobHeight = Resources.progressImages[2].getHeight();
                  knobX += filled;
            }

            graphics.setClip(knobX, knobY, knobWidth, knobHeight);
            graphics.drawImage(Resources.progressImages[2], knobX, knobY, 20);
            // A 20 px high strip across the full width at the elapsed-time row; the remaining time
            // is drawn inside the same clip.
            graphics.setClip(0, Resources.elapsedPos[1], this.viewWidth, 20);
            graphics.setFont(Resources.fonts[Resources.titleArea[0]]);
            graphics.setColor(Resources.titlePos[0]);
            graphics.drawString(AppState.formatTime(position, 0), Resources.elapsedPos[0], Resources.elapsedPos[1], Resources.elapsedPos[2]);
            // Remaining time is shown with a leading '-' and never goes below zero.
            graphics.drawString((new StringBuffer()).append('-').append(AppState.formatTime(Math.max(0L, this.player.getDuration() - position), 0)).toString(), Resources.remainingPos[0], Resources.remainingPos[1], Resources.remainingPos[2]);
            LyricsView.setDisplayMode(3);
            // The clip is one line of the title font high, which holds the title text to a single
            // line.
            graphics.setClip(Resources.titlePos[2], Resources.titlePos[3], Resources.titleArea[2], Resources.fontHeights[Resources.titleArea[0]]);
            AppConfig.lyricsView.paint(Resources.titlePos[2], Resources.titlePos[3], Resources.titleArea[2], Resources.fontHeights[Resources.titleArea[0]], 1, graphics, Resources.titlePos[1], Resources.titlePos[0]);
            if(AppConfig.spectrumEnabled) {
                  // The clip is widened back to the whole view before the spectrum is drawn.
                  graphics.setClip(0, 0, this.viewWidth, this.viewHeight);
                  AppConfig.spectrumView.paint(graphics, 6, Resources.overlayPos[1]);
            }

            int level;
            // Maps volume to icon levels 0 to 4 in steps of 30. For example, 75 gives level 3, 90
            // or more gives level 4, and only 0 or less gives level 0.
            if(AppConfig.volume >= 90) {
                  level = 4;
            } else if(AppConfig.volume >= 60) {
                  level = 3;
            } else if(AppConfig.volume >= 30) {
                  level = 2;
            } else if(AppConfig.volume > 0) {
                  level = 1;
            } else {
                  level = 0;
            }

            graphics.setClip(Resources.volumePos[0], Resources.volumePos[1], Resources.volumeImages[level].getWidth(), Resources.volumeImages[level].getHeight());
            graphics.drawImage(Resources.volumeImages[level], Resources.volumePos[0], Resources.volumePos[1], 20);
      }

      /**
       * Logs "command:id", with an empty id when item is null. "backto root" and any unknown
       * command do nothing beyond that log and the key reset. "toggle mark" and "into" act on
       * item.
       */
      public final void handleCommand(String command, TreeItem item) {
            this.resetKeys();
            StringBuffer buffer = new StringBuffer().append(command).append(":");
            String itemText;
            if(item == null) {
                  itemText = "";
            } else {
                  itemText = new StringBuffer().append("").append(item.id).toString();
            }

            System.out.println(buffer.append(itemText).toString());
            if(!command.equals("backto root")) {
                  if(command.equals("toggle mark")) {
                        TreeActions.toggleMark(item);
                        return;
                  }
                  if(command.equals("into")) {
                        int id = item.id;
                        // enter runs before afterCommand, and both take the same id and player.
                        TreeActions.enter(id, this.player);
                        TreeActions.afterCommand(id, this.player);
                  }
            }

      }

      /**
       * Returns every key-tracking field to zero so that a key press in progress does not carry
       * over after a command or dismiss.
       */
      private void resetKeys() {
            this.holdTicks = 0;
            this.longKey = 0;
            this.releasedKey = 0;
            this.firedKey = 0;
            this.pressedKey = 0;
      }
}

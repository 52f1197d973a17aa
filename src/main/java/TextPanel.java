/*
 * Draws a dialog panel with a title, word-wrapped scrollable body text and up to two soft-key
 * buttons, and keeps its own scroll position. Wrapping happens in paint and is redone only when
 * the text's hash differs from the stored one, which also resets scrolling. scrollUp and
 * scrollDown keep the offset between 0 and the maxScroll computed there. paint saves the caller's
 * clip and font on entry and restores them on exit. Each button is drawn with an icon chosen by
 * its label when one exists, and as plain text otherwise.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 文本面板 - 用于显示错误信息和结果的文本

public final class TextPanel {
    // 标题、内容、左按钮、右按钮文本
    String title;
    private String text;
    String leftLabel;
    String rightLabel;

    // paint()中保存与恢复的Graphics状态
    private int savedClipX, savedClipY, savedClipWidth, savedClipHeight;
    private Font savedFont;

    // 按钮图像
    private Image[] buttonImages;

    // 背景图像
    private Picture background;

    // 滚动相关参数
    private int scrollOffset = 0;      // 当前滚动位置（行数）
    /**
     * Largest allowed scrollOffset, in lines; 0 when the text fits.
     */
    private int maxScroll = 0;         // 最大滚动行数
    private int lineHeight;            // 每行高度（像素）
    private int lineCount = 0;         // 总行数

    // 布局参数
    private int panelHeight = 100;     // 文本区域高度
    /**
     * Set to width - 6 when the text is wrapped; added to x - 4 to place the scroll bar.
     */
    private int scrollBarX = 100;      // 滚动条显示X位置

    // 缓存用于测量的字体
    private Font font;
    //缓存尺寸
    private int fontHeight = 0;

    //缓存分割的文本
    private Vector lines;

    // 缓存内容哈希码以检测更改
    private int textHash = -1;
    private boolean scrollable = false;

    // 滚动块每滚动一行移动的像素
    private byte thumbStep = 7;
    // 滚动块高度
    private short thumbHeight = 0;

    /**
     * Font and line height come from the same index in Resources.fonts and Resources.fontHeights.
     * The background and button icons refer to the shared Resources objects.
     */
    public TextPanel(String title, String content, String leftButtonText, String rightButtonText, int fontIndex) {
        this.title = title;
        this.text = content;
        this.leftLabel = leftButtonText;
        this.rightLabel = rightButtonText;
        // 获取字体和行高
        this.font = Resources.fonts[fontIndex];
        this.fontHeight = Resources.fontHeights[fontIndex];
        this.lineHeight = fontHeight;

        this.background = Resources.dialogPanel;
        this.buttonImages = Resources.softKeyIcons;
    }

    // 绘制文本面板
    public final void paint(Graphics g, int x, int y, int width, int height, int params) {
        // 保存Graphics目前原始状态
        this.savedClipX = g.getClipX();
        this.savedClipY = g.getClipY();
        this.savedClipWidth = g.getClipWidth();
        this.savedClipHeight = g.getClipHeight();
        this.savedFont = g.getFont();

        // 使用当前设置字体
        g.setFont(font);

        // 设置剪切矩形并绘制背景
        g.setClip(x, y, width, height);
        AppState.drawPanel(this.background, x, y, g);

        // 标题颜色
        g.setColor(!AppConfig.useThemeColors ? 16777215 : Resources.dialogLayout[1]);
        // Title position and anchor come from dialogLayout entries 5 to 7; the colour is the theme
        // colour only when useThemeColors is set.
        if (this.title != null) {
            g.drawString(this.title, Resources.dialogLayout[5], Resources.dialogLayout[6], Resources.dialogLayout[7]);
        }
        // 内容文本颜色
        g.setColor(!AppConfig.useThemeColors ? 16777215 : Resources.dialogLayout[2]);
        //内容改变时才重新分行
        if (text != null && this.text.hashCode() != this.textHash) {
            // 重置滚动
            this.lineCount = 0;
            // Rewrapping is triggered by a hash change, not by identity. textHash starts at -1, so
            // the first paint with text wraps it.
            this.maxScroll = 0;
            this.scrollOffset = 0;
            this.scrollable = false;

            // 滚动条位置
            this.scrollBarX = width - 6;
            // 设置文本区域
            this.panelHeight = Resources.dialogLayout[11];

            // Wraps to width - 16 pixels, breaking at the characters in the given set. The width
            // from this wrap stays in use until the text changes.
            this.lines = AppState.wrapText(this.text, this.font, width - 16, " /,.?，。？");
            this.lineCount = this.lines.size();

            // 检查是否需要滚动
            this.scrollable = this.lineCount * this.lineHeight > this.panelHeight;

            // maxScroll is the overflow in pixels divided by lineHeight, rounded up. With 8 lines
            // of 16 pixels and a 100-pixel area, (128 + 15 - 100) / 16 = 2, so two steps bring the
            // last line into view.
            if (this.scrollable) {
                // 根据行数计算最大滚动
                this.maxScroll = (this.lineCount * this.lineHeight + this.lineHeight - 1 - this.panelHeight) / this.lineHeight;
            }

            // 保存哈希码
            this.textHash = this.text.hashCode();
        }

        // 设置字体
        g.setFont(font);
        // 限制在文本区域内显示内容
        g.setClip(Resources.dialogLayout[8], Resources.dialogLayout[9],
                Resources.dialogLayout[10], Resources.dialogLayout[11]);

        // 根据滚动位置绘制文本行
        for (int i = 0; i < lines.size(); i++) {
            // Every line is drawn, shifted up by scrollOffset lines. The text-area clip hides the
            // lines that fall outside, and x + 10 is the left margin.
            g.drawString(lines.elementAt(i).toString().trim(), x + 10,
                    Resources.dialogLayout[9] + i * lineHeight - scrollOffset * lineHeight, 20);
        }
        g.setClip(x, y, width, height);

        // 绘制滚动条（如有必要）
        int sy = Resources.dialogLayout[9];
        int sx = x -4;
        //缩小每步长度为滚动块腾出空间
        while (thumbStep * maxScroll > this.panelHeight - 24) {
            // thumbStep shrinks until maxScroll steps fit in panelHeight - 24, and nothing here
            // raises it again. With a height of 100 and maxScroll 12, 7 × 12 = 84 > 76 but 6 × 12
            // = 72 fits, so the thumb is 100 - 14 - 72 = 14 pixels.
            thumbStep--;
        }
        //计算滚动块高度
        thumbHeight = (short) (this.panelHeight - 14 - maxScroll * thumbStep);
        //不让滚动块太短
        if (thumbHeight < 10) {
            // Keeps the thumb at least 10 pixels tall.
            thumbHeight = 10;
        }
        // The bar is drawn only when maxScroll is above 0. Small triangles mark the top and bottom
        // of the text area, and the thumb moves thumbStep pixels per line from 7 pixels below the
        // top.
        if (thumbHeight < this.panelHeight && maxScroll > 0) {
            g.setColor(16777215);
            // 上箭头
            g.drawLine(sx + this.scrollBarX + 3, sy + 1, sx + this.scrollBarX + 3, sy + 1);
            g.drawLine(sx + this.scrollBarX + 2, sy + 2, sx + this.scrollBarX + 4, sy + 2);
            g.drawLine(sx + this.scrollBarX + 1, sy + 3, sx + this.scrollBarX + 5, sy + 3);
            // 下箭头
            g.drawLine(sx + this.scrollBarX + 1, sy + this.panelHeight -3, sx + this.scrollBarX + 5, sy + this.panelHeight -3);
            g.drawLine(sx + this.scrollBarX + 2, sy + this.panelHeight -2, sx + this.scrollBarX + 4, sy + this.panelHeight -2);
            g.drawLine(sx + this.scrollBarX + 3, sy + this.panelHeight -1, sx + this.scrollBarX + 3, sy + this.panelHeight -1);

            // 填充滚动块
            g.setColor(16777215);
            g.fillRect(sx + this.scrollBarX + 2, sy + 7 + this.scrollOffset * thumbStep, 3, thumbHeight);
        }
        // The clip is widened to the whole canvas so buttons at the screen corners are not cut by
        // the panel clip.
        g.setClip(0, 0, AppConfig.canvasWidth, AppConfig.canvasHeight);
        // 按钮放在底部
        if (this.leftLabel != null) {
            this.drawButton(this.leftLabel, g, 0);
        }
        if (this.rightLabel != null) {
            this.drawButton(this.rightLabel, g, 1);
        }

        // 恢复
        g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
        if (savedFont != null) {
            g.setFont(savedFont);
        }
    }

    // 辅助方法绘制按钮
    private void drawButton(String label, Graphics g, int position) {
        // 根据标签查找按钮图像索引
        int buttonIndex = 3; // default back
        // The icon index is chosen by exact label match; unknown labels get 3, the same index as
        // 返回.
        if (label.equals("选择")) buttonIndex = 1;
        else if (label.equals("确定")) buttonIndex = 4;
        else if (label.equals("返回")) buttonIndex = 3;
        else if (label.equals("取消")) buttonIndex = 2;
        else if (label.equals("刷新")) buttonIndex = 5;
        else if (label.equals("退出")) buttonIndex = 6;
        else if (label.equals("订购")) buttonIndex = 8;
        // 如果有按钮图像
        if (this.buttonImages != null && this.buttonImages[buttonIndex] != null) {
            // 绘制在角落
            if (position == 0) {
                // The left icon sits at softKeyPos. The right one is placed the same horizontal
                // distance from the right canvas edge.
                g.setClip(Resources.softKeyPos[0], Resources.softKeyPos[1],
                        this.buttonImages[buttonIndex].getWidth(), this.buttonImages[buttonIndex].getHeight());
                g.drawImage(this.buttonImages[buttonIndex], Resources.softKeyPos[0], Resources.softKeyPos[1], 20);
            } else {
                int rightX = AppConfig.canvasWidth - this.buttonImages[buttonIndex].getWidth() - Resources.softKeyPos[0];
                g.setClip(rightX, Resources.softKeyPos[1],
                        this.buttonImages[buttonIndex].getWidth(), this.buttonImages[buttonIndex].getHeight());
                g.drawImage(this.buttonImages[buttonIndex], rightX, Resources.softKeyPos[1], 20);
            }
        } else {
            // 仅文本
            g.setColor(16777215);
            // Without an icon, the label is drawn as text 10 pixels from the left or 50 from the
            // right edge, 25 pixels above the bottom.
            int textX = position == 0 ? 10 : AppConfig.canvasWidth - 50;
            int textY = AppConfig.canvasHeight - 25;
            g.drawString(label, textX, textY, 20);
        }
    }

    // 简单滚动方法
    public final void scrollUp() {
        // Does nothing until a paint has found the text taller than the area; the offset never
        // drops below 0.
        if (this.scrollable) {
            this.scrollOffset--;
            if (this.scrollOffset < 0) {
                this.scrollOffset = 0;
            }
        }
    }

    /**
     * Stops at maxScroll, so the last line never scrolls past the bottom of the area.
     */
    public final void scrollDown() {
        if (this.scrollable) {
            this.scrollOffset++;
            if (this.scrollOffset > this.maxScroll) {
                this.scrollOffset = this.maxScroll;
            }
        }
    }

    // 获取文本
    public final String toString() {
        // Returns the unwrapped body text passed to the constructor.
        return this.text;
    }

}

import java.io.IOException;

import javax.microedition.amms.GlobalManager;
import javax.microedition.amms.control.audioeffect.EqualizerControl;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class EqualizerView {
	private int[][] presets;
	private Image background;
	private int bandCount;
	private int selectedBand;
	private EqualizerControl equalizer;
	private int maxLevel;
	private int minLevel;
	private ScaledImage[] bands;
	private int width;
	private int height;
	private static Image imgTop;
	private static Image imgBar;
	private static Image imgCap;
	private static Image imgBase;

	public EqualizerView() {
		this.presets = new int[][] { { 50, 50, 50, 50, 50 }, { 25, 20, 60, 45, 20 }, { 20, 50, 50, 50, 80 },
				{ 20, 70, 60, 80, 30 }, { 70, 60, 50, 60, 70 }, { 70, 80, 60, 20, 80 }, { 100, 50, 50, 50, 80 } };
		this.background = null;
		this.bandCount = 0;
		this.selectedBand = -1;
		this.maxLevel = 0;
		this.minLevel = 0;
		this.bands = null;
		this.width = 320;
		this.height = 240;
		if (this.equalizer == null) {
			this.equalizer = (EqualizerControl) GlobalManager
					.getControl("javax.microedition.amms.control.audioeffect.EqualizerControl");
		}
		if (this.equalizer != null) {
			this.equalizer.setEnabled(true);
			this.bandCount = this.equalizer.getNumberOfBands();
			this.maxLevel = this.equalizer.getMaxBandLevel();
			this.minLevel = this.equalizer.getMinBandLevel();
			this.bands = new ScaledImage[this.bandCount];
		}
	}

	public final void setSize(int height, int width) {
		this.height = height;
		this.width = width;
	}

	public final void layoutBands() {
		if (imgTop == null) {
			imgTop = loadImage("/240_320/1.png");
		}
		if (imgBar == null) {
			imgBar = loadImage("/240_320/2.png");
		}
		if (imgCap == null) {
			if (this.width == 320) {
				imgCap = loadImage("/240_320/3.png");
			} else {
				imgCap = loadImage("/176_220/3.png");
			}
		}
		if (imgBase == null) {
			imgBase = loadImage("/240_320/4.png");
		}
		int step = this.height / (this.bandCount + 1);
		for (int band = 0; band < this.bandCount; band++) {
			ScaledImage image = new ScaledImage();
			if (this.width == 320) {
				image.x = (band + 1) * step;
				image.y = 35;
				image.scaleWidth = 220;
				image.bgImage = imgTop;
				image.topImage = imgBar;
				image.bottomImage = imgCap;
				image.scaledImage = imgBase;
				image.setHeight(image.scaleHeight / 2);
			} else {
				image.x = (band + 1) * step;
				image.y = 25;
				image.scaleWidth = 168;
				image.bgImage = imgTop;
				image.topImage = imgBar;
				image.bottomImage = imgCap;
				image.scaledImage = imgBase;
				image.setHeight(image.scaleHeight / 2);
			}
			this.bands[band] = image;
		}
	}

	private static Image loadImage(String path) {
		Image image = null;
		try {
			image = Image.createImage(path);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return image;
	}

	public final void paint(Graphics graphics) {
		for (int i = 0; i < this.bandCount; i++) {
			if (i == this.selectedBand) {
				this.bands[i].hasImage = true;
			} else {
				this.bands[i].hasImage = false;
			}
			ScaledImage band = this.bands[i];
			if (band.bottomImage != null) {
				graphics.drawImage(band.bottomImage, band.x, band.y, 17);
			}
			if (band.scaledImage != null && band.isVisible) {
				graphics.drawImage(band.scaledImage, band.x,
						band.y + band.scaleWidth - band.height * band.scaleWidth / band.scaleHeight - 1, 17);
			}
			if (band.hasImage) {
				if (band.bgImage != null) {
					graphics.drawImage(band.bgImage, band.x,
							band.y + band.scaleWidth - band.height * band.scaleWidth / band.scaleHeight, 3);
				}
			} else if (band.topImage != null) {
				graphics.drawImage(band.topImage, band.x,
						band.y + band.scaleWidth - band.height * band.scaleWidth / band.scaleHeight, 3);
			}
		}
	}

	public final void setEnabled(boolean enabled) {
		if (this.equalizer != null) {
			this.equalizer.setEnabled(enabled);
		}
	}

	protected final void handleKey(int key) {
		switch (key) {
		case -4:
			if (this.selectedBand < this.bandCount - 1) {
				this.selectedBand++;
				return;
			}
			this.selectedBand = 0;
			break;
		case -3:
			if (this.selectedBand > 0) {
				this.selectedBand--;
				return;
			}
			this.selectedBand = this.bandCount - 1;
			return;
		case -2:
			if (this.selectedBand >= 0 && this.selectedBand < this.bandCount
					&& this.bands[this.selectedBand].height > 0) {
				ScaledImage band = this.bands[this.selectedBand];
				band.setHeight(band.height - 1);
				if (this.equalizer != null) {
					this.equalizer.setBandLevel(this.bands[this.selectedBand].height * (this.maxLevel - this.minLevel)
							/ this.bands[this.selectedBand].scaleHeight + this.minLevel, this.selectedBand);
					return;
				}
			}
			break;
		case -1:
			if (this.selectedBand >= 0 && this.selectedBand < this.bandCount
					&& this.bands[this.selectedBand].height < this.bands[this.selectedBand].scaleHeight) {
				ScaledImage band = this.bands[this.selectedBand];
				band.setHeight(band.height + 1);
				if (this.equalizer != null) {
					this.equalizer.setBandLevel(this.bands[this.selectedBand].height * (this.maxLevel - this.minLevel)
							/ this.bands[this.selectedBand].scaleHeight + this.minLevel, this.selectedBand);
					return;
				}
			}
			break;
		}
	}

	public final void applyPreset(int preset) {
		for (int band = 0; band < this.bandCount && band < this.presets[preset].length; band++) {
			this.bands[band].setHeight(this.presets[preset][band]);
			this.equalizer.setBandLevel(this.presets[preset][band] * (this.maxLevel - this.minLevel)
					/ this.bands[band].scaleHeight + this.minLevel, band);
		}
	}

	public final void setLevels(int[] levels) {
		for (int i = 0; i < this.bandCount && i < levels.length; i++) {
			this.bands[i].setHeight(levels[i]);
			this.equalizer.setBandLevel(
					levels[i] * (this.maxLevel - this.minLevel) / this.bands[i].scaleHeight + this.minLevel, i);
		}
	}

	public final int[] getLevels() {
		int[] levels = new int[this.bandCount];
		for (int i = 0; i < this.bandCount; i++) {
			levels[i] = this.bands[i].height;
		}
		return levels;
	}
}

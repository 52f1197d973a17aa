/*
 * Drives the device's global audio equalizer and draws one vertical slider per band. The
 * constructor fetches the EqualizerControl and sizes the band array from it. setSize then
 * layoutBands must run before paint or handleKey, because layoutBands fills that array with
 * ScaledImage sliders sized to the screen. Key presses move the selection and step the selected
 * slider. Each slider change is mapped linearly into the device's band-level range and pushed to
 * the control. applyPreset and setLevels write slider values and getLevels reads them back.
 */
import java.io.IOException;

import javax.microedition.amms.GlobalManager;
import javax.microedition.amms.control.audioeffect.EqualizerControl;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class EqualizerView {
	/**
	 * Seven rows of five slider levels each; applyPreset indexes a row directly, so its argument
	 * must be 0 to 6.
	 */
	private int[][] presets;
	private Image background;
	private int bandCount;
	/**
	 * Highlighted band index; -1 means none, and level keys do nothing until a move key selects a
	 * band.
	 */
	private int selectedBand;
	private EqualizerControl equalizer;
	/**
	 * Device band-level bounds, read once from the control; slider levels are scaled linearly into
	 * minLevel..maxLevel.
	 */
	private int maxLevel;
	private int minLevel;
	private ScaledImage[] bands;
	private int screenHeight;
	private int screenWidth;
	/**
	 * Shared by every instance and loaded only while still null, so a later layoutBands call with
	 * another screen height keeps the track image loaded first.
	 */
	private static Image selectedKnobImage;
	private static Image knobImage;
	private static Image trackImage;
	private static Image fillImage;

	public EqualizerView() {
		this.presets = new int[][] { { 50, 50, 50, 50, 50 }, { 25, 20, 60, 45, 20 }, { 20, 50, 50, 50, 80 },
				{ 20, 70, 60, 80, 30 }, { 70, 60, 50, 60, 70 }, { 70, 80, 60, 20, 80 }, { 100, 50, 50, 50, 80 } };
		this.background = null;
		this.bandCount = 0;
		this.selectedBand = -1;
		this.maxLevel = 0;
		this.minLevel = 0;
		this.bands = null;
		this.screenHeight = 320;
		this.screenWidth = 240;
		// Without a control, bandCount stays 0 and bands stays null, so paint draws nothing and
		// getLevels returns an empty array.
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

	public final void setSize(int screenWidth, int screenHeight) {
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
	}

	public final void layoutBands() {
		if (selectedKnobImage == null) {
			selectedKnobImage = loadImage("/240_320/1.png");
		}
		if (knobImage == null) {
			knobImage = loadImage("/240_320/2.png");
		}
		if (trackImage == null) {
			if (this.screenHeight == 320) {
				trackImage = loadImage("/240_320/3.png");
			} else {
				trackImage = loadImage("/176_220/3.png");
			}
		}
		if (fillImage == null) {
			fillImage = loadImage("/240_320/4.png");
		}
		// Sliders are spaced evenly with one gap more than the band count, e.g. width 240 and 5
		// bands give step 40 and x = 40, 80, 120, 160, 200.
		int step = this.screenWidth / (this.bandCount + 1);
		for (int band = 0; band < this.bandCount; band++) {
			ScaledImage image = new ScaledImage();
			if (this.screenHeight == 320) {
				image.x = (band + 1) * step;
				image.y = 35;
				image.trackLength = 220;
				image.selectedKnob = selectedKnobImage;
				image.knob = knobImage;
				image.track = trackImage;
				image.fill = fillImage;
				// Each slider starts at half its scale; the device is not told, so it keeps its
				// own level until a key or preset changes the band.
				image.setLevel(image.levelMax / 2);
			} else {
				image.x = (band + 1) * step;
				image.y = 25;
				image.trackLength = 168;
				image.selectedKnob = selectedKnobImage;
				image.knob = knobImage;
				image.track = trackImage;
				image.fill = fillImage;
				image.setLevel(image.levelMax / 2);
			}
			this.bands[band] = image;
		}
	}

	/**
	 * Returns null when the resource cannot be read; paint skips null images rather than failing.
	 */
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
			// The selected flag is recomputed on every paint from selectedBand, so handleKey only
			// needs to change the index.
			if (i == this.selectedBand) {
				this.bands[i].selected = true;
			} else {
				this.bands[i].selected = false;
			}
			ScaledImage band = this.bands[i];
			if (band.track != null) {
				// Anchor 17 is TOP|HCENTER, so the track hangs centered on x with its top at y.
				graphics.drawImage(band.track, band.x, band.y, 17);
			}
			if (band.fill != null && band.fillVisible) {
				// The fill's top edge sits at the level's height, one pixel above the knob centre.
				// With y 35, trackLength 220 and a level at half of levelMax, it is 35 + 220 - 110
				// - 1 = 144.
				graphics.drawImage(band.fill, band.x,
						band.y + band.trackLength - band.level * band.trackLength / band.levelMax - 1, 17);
			}
			if (band.selected) {
				if (band.selectedKnob != null) {
					// Anchor 3 is HCENTER|VCENTER, centering the knob on the level point; level 0
					// puts it at the bottom of the track.
					graphics.drawImage(band.selectedKnob, band.x,
							band.y + band.trackLength - band.level * band.trackLength / band.levelMax, 3);
				}
			} else if (band.knob != null) {
				graphics.drawImage(band.knob, band.x,
						band.y + band.trackLength - band.level * band.trackLength / band.levelMax, 3);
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
		// Moves the selection forward and wraps from the last band to 0; from the initial -1 it
		// selects band 0.
		case -4:
			if (this.selectedBand < this.bandCount - 1) {
				this.selectedBand++;
				return;
			}
			this.selectedBand = 0;
			break;
		// Moves back and wraps from band 0 to the last band; from -1 it also jumps to the last
		// band, since -1 > 0 fails.
		case -3:
			if (this.selectedBand > 0) {
				this.selectedBand--;
				return;
			}
			this.selectedBand = this.bandCount - 1;
			return;
		case -2:
			// Lowers the selected slider by one while it is above 0, then sends the scaled value
			// to the control.
			if (this.selectedBand >= 0 && this.selectedBand < this.bandCount
					&& this.bands[this.selectedBand].level > 0) {
				ScaledImage band = this.bands[this.selectedBand];
				band.setLevel(band.level - 1);
				if (this.equalizer != null) {
					// Integer division happens after the multiply. If levelMax were 100, with min
					// -1200 and max 1200, level 49 maps to 49 * 2400 / 100 - 1200 = -24.
					this.equalizer.setBandLevel(this.bands[this.selectedBand].level * (this.maxLevel - this.minLevel)
							/ this.bands[this.selectedBand].levelMax + this.minLevel, this.selectedBand);
					return;
				}
			}
			break;
		case -1:
			if (this.selectedBand >= 0 && this.selectedBand < this.bandCount
					&& this.bands[this.selectedBand].level < this.bands[this.selectedBand].levelMax) {
				ScaledImage band = this.bands[this.selectedBand];
				band.setLevel(band.level + 1);
				if (this.equalizer != null) {
					this.equalizer.setBandLevel(this.bands[this.selectedBand].level * (this.maxLevel - this.minLevel)
							/ this.bands[this.selectedBand].levelMax + this.minLevel, this.selectedBand);
					return;
				}
			}
			break;
		}
	}

	public final void applyPreset(int preset) {
		// Stops at whichever is shorter, the band count or the five-entry preset row, so extra
		// bands keep their levels.
		for (int band = 0; band < this.bandCount && band < this.presets[preset].length; band++) {
			this.bands[band].setLevel(this.presets[preset][band]);
			this.equalizer.setBandLevel(this.presets[preset][band] * (this.maxLevel - this.minLevel)
					/ this.bands[band].levelMax + this.minLevel, band);
		}
	}

	public final void setLevels(int[] levels) {
		// Same bounded walk as applyPreset, but with caller-supplied slider values, e.g. ones
		// earlier returned by getLevels.
		for (int i = 0; i < this.bandCount && i < levels.length; i++) {
			this.bands[i].setLevel(levels[i]);
			this.equalizer.setBandLevel(
					levels[i] * (this.maxLevel - this.minLevel) / this.bands[i].levelMax + this.minLevel, i);
		}
	}

	public final int[] getLevels() {
		int[] levels = new int[this.bandCount];
		for (int i = 0; i < this.bandCount; i++) {
			levels[i] = this.bands[i].level;
		}
		return levels;
	}
}

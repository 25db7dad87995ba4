/*
 * Gauge actor with two modes picked by constructor. In mode 0 it is a horizontal bar: onResize
 * drains value and key 1 boosts it, with less boost as value rises. In mode 1 it is a
 * hold-to-charge dial: key 2 starts timing, onResize adds elapsed time while charging, releasing
 * stops it, and progress is capped at 80. reset must run before drawing or reading progress, since
 * value starts at 0 and getProgress divides by it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Meter extends Actor {
    private int mode = 0;
    private Image image;
    private int maxValue = 30000;
    int minValue = 3000;
    private int startValue = 3000;
    int defaultValue = 3000;
    private int stepRate = 75;
    int stepSize = 7;
    private int range = 300;
    int spacing = 750;
    int divisions = 8;
    int value;
    private short[][] frames;
    private int anchorX;
    private int anchorY;
    private int baseY;
    private int frameHeight;
    int phase;
    private int elapsed;
    private Image overlayImage;

    Meter() {}

    /** Mode 0: bar tiled from two frame regions. */
    Meter(Image image, short[][] frames) {
        this.image = image;
        this.frames = frames;
        // Mode 0 passes screen width minus 92 as the bar length, which setOffset stores in baseY.
        setOffset((GameUtils.screenWidth - 82) - 10, 0);
    }

    /** Mode 1: image with overlay markers. */
    Meter(Image image, Image overlay) {
        mode = 1;
        this.image = image;
        overlayImage = overlay;
        // Anchor 36 is BOTTOM|LEFT; mode is set before setOffset so the frames branch, which needs
        // frames, is skipped.
        setAnchor(33 + 3);
        setOffset(image.getWidth(), image.getHeight());
        startValue = 20;
    }

    final int getRatio() {
        // Value as a 1/1024 fraction of spacing: 750 gives 1024.
        return (value << 10) / spacing;
    }

    final void setOffset(int offsetX, int offsetY) {
        if (mode == 0) {
            anchorX = 0;
            anchorY = 0;
            // The x argument is taken as the bar's full length and the height comes from frame 0;
            // offsetY is ignored in this mode.
            baseY = offsetX;
            frameHeight = frames[0][3];
            super.setOffset(offsetX, frameHeight);
        } else {
            super.setOffset(offsetX, offsetY);
        }
    }

    final void setValue(int value) {
        this.value = GameUtils.clamp(value, minValue, maxValue);
    }

    final void reset() {
        value = startValue;
        phase = 0;
        elapsed = 0;
    }

    final int getProgress() {
        // Progress steps completed; needs a nonzero value, so reset or setValue first.
        return elapsed / value;
    }

    final void onResize(int delta) {
        if (!visible) {
            return;
        }
        if (mode == 0) {
            Meter meter = this;
            // Drains the bar by divisions per time unit, clamped at minValue.
            meter.setValue(meter.value - meter.divisions * delta);
        } else if (phase == 1) {
            elapsed += delta;
        }
    }

    final int handleKey(int keyState) {
        int status = 0;
        if (visible) {
            if (mode == 0 && keyState == 1) {
                // Boost shrinks with fill: at value 10500 it is 3000 - (7500/75)*7 = 2300, at
                // 30000 it is 480, and it never drops below range (300).
                int decrement = GameUtils.clamp(defaultValue - (((value - minValue) / stepRate) * stepSize), range, defaultValue);
                Meter meter = this;
                meter.setValue(meter.value + decrement);
            }
            if (mode == 1) {
                if (phase == 1 && keyState != 2) {
                    phase = 2;
                }
                if (phase == 0 && keyState == 2) {
                    phase = 1;
                }
                // Reaching 80 ends the charge and pins elapsed so progress reads exactly 80.
                if (getProgress() >= 80) {
                    phase = 2;
                    status = 80;
                    elapsed = 80 * value;
                }
            }
        }
        return 0;
    }

    final void draw(Graphics g) {
        if (!visible) {
            return;
        }
        GameUtils.clipToScreen(g);
        if (mode == 0) {
            // Fill as a 1/1024 fraction: value 16500 gives (13500<<10)/27000 = 512, so a bar 84
            // long fills 42.
            int gaugeWidth = (((value - minValue) << 10) / (maxValue - minValue));
            int springRange = (baseY * gaugeWidth) >> 10;
            // The empty part starts at the fill rounded down to a multiple of 3; frame 0 tiles
            // from there to the end and frame 1 tiles the filled part.
            int springStart = (springRange / 3) * 3;
            int springOffset = springRange - springStart;
            GameUtils.tileRegion(g, image, drawX + springStart, drawY, baseY - springStart, frameHeight, frames[0][0], frames[0][1], frames[0][2], frames[0][3]);
            GameUtils.tileRegion(g, image, drawX, drawY, springRange, frameHeight, frames[1][0], frames[1][1], frames[1][2], frameHeight);
            return;
        }
        g.drawImage(image, drawX, drawY, 20);
        int progress = getProgress();
        GameUtils.clipToScreen(g);
        int i = 0;
        while (i <= 3) {
            // Four markers at angles 4, 8, 12 and 16, each offset from the dial's bottom-left by
            // progress through scaleByCos and scaleBySin.
            int angle = 4 + (i << 2);
            int orbitX = drawX + ((int) GameUtils.scaleByCos(angle, progress)) + 2;
            int orbitY = (drawY - ((int) GameUtils.scaleBySin(angle, progress))) + y - 2;
            g.drawImage(overlayImage, orbitX, orbitY, 36);
            i++;
        }
    }
}

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// The game's shared code: sound, resources, text, drawing, saved state and small maths
final class GameUtils {
    // resources and sound
    static DataReader resources;
    static MidiPlayer soundPlayer;
    private static GameCanvasBase canvas;

    // random numbers
    private static Random rng;

    // screen size
    static int screenWidth;
    static int screenHeight;
    static int halfWidth;
    static int halfHeight;

    /**
     * -1 until a language is selected or loaded.
     */
    static int pageIndex = -1;

    // limits
    static int maxValue;
    private static int wrapLimit;

    // sound on or off
    static boolean soundEnabled = true;
    private static long startTime = 0;

    // Plays a tune if sound is on
    static void playSound(int soundId) {
        // Negative ids play nothing.
        if (soundEnabled && soundId >= 0) {
            soundPlayer.play(soundId);
        }
    }

    // Stops the tune; returns whether it was playing
    static boolean isSoundPlaying() {
        return soundPlayer.stopPlayback();
    }

    // Turns sound on or off, stopping the tune when off
    static void setSoundEnabled(boolean enable) {
        if (!enable) {
            // Any error from stopping is ignored, so the flag is still cleared.
            try {
                soundPlayer.stopPlayback();
            } catch (Throwable e) {}
        }
        soundEnabled = enable;
    }

    private static long lastTick;
    private static int keyState;
    private static int inputMask;

    // Selects a language and copies its texts into pageText
    static int selectPage(int pageNum) {
        // Any number outside the six languages selects language 0.
        if (pageNum < 0 || pageNum >= 6) {
            pageNum = 0;
        }
        // Dropping the old copy and collecting first lets its memory be freed before the new copy
        // is allocated.
        pageText = null;
        System.gc();
        pageText = new char[pageTexts[pageNum].length][];
        for (int i = 0; i < pageTexts[pageNum].length; i++) {
            pageText[i] = new char[pageTexts[pageNum][i].length];
            for (int j = 0; j < pageTexts[pageNum][i].length; j++) {
                pageText[i][j] = pageTexts[pageNum][i][j];
            }
        }
        pageIndex = pageNum;
        // Changing the language saves the whole record, scores included.
        saveRecord();
        return pageIndex;
    }

    // Brace glyphs
    static char[] openBrace = {'{'};
    static char[] closeBrace = {'}'};

    // Angle bracket glyphs
    static char[] openAngle = {'<'};  // Less-than sign
    static char[] closeAngle = {'>'}; // Greater-than sign

    // Which soft key hints the canvas draws
    static int counter = 0;

    // Appends src to the text in dest (both end at a '\0')
    static void appendChars(char[] dest, char[] src) {
        int i = 0;
        while (i < dest.length && dest[i] != '\0') {
            i++;
        }

        int j = 0;
        // The copy is cut at dest's length and nothing is written after it, so dest needs '\0's
        // past its text to stay terminated.
        while (i < dest.length && j < src.length && src[j] != '\0') {
            dest[i++] = src[j++];
        }
    }

    // Fixed-point multiply (b in 1/1024)
    static int multiplyFixed(int a, int b) {
        // Example: a = 300, b = 512 (one half) gives 150. a * b must fit in an int.
        return (a * b) >> 10;
    }

    // The value at idx, or 0 outside the array
    static short shortAt(short[] arr, int idx, int zero) {
        // A null array or an index outside it gives 0.
        return (arr != null && idx < arr.length && idx >= 0)
                ? arr[idx]
                : 0;
    }

    // Sorts in place: ascending if true, else descending
    static void sortInts(int[] arr, boolean ascending) {
        // After a swap, stepping back 2 makes the loop recheck the previous pair. It never goes
        // below -1, so the next pass starts at 0. Example: 3 1 2 becomes 1 3 2, then 1 2 3.
        for (int i = 0; i < arr.length - 1; i++) {
            boolean swap = ascending
                    ? arr[i] > arr[i + 1]
                    : arr[i] < arr[i + 1];
            if (swap) {
                int temp = arr[i];
                arr[i] = arr[i + 1];
                arr[i + 1] = temp;
                i -= 2;
                if (i < -1) i = -1;
            }
        }
    }

    // Sorts the sprites by y, lowest on screen first
    static void sortSprites(Sprite[] sprites, int count) {
        // Swaps when the next sprite is lower on screen, so larger y ends up first, by the same
        // step-back as sortInts.
        for (int i = 0; i < count - 1; i++) {
            if (sprites[i].y < sprites[i + 1].y) {
                Sprite temp = sprites[i];
                sprites[i] = sprites[i + 1];
                sprites[i + 1] = temp;
                i -= 2;
                if (i < -1) i = -1;
            }
        }
    }

    // The sprite's top relative to its y, by the way it faces
    static int spriteScreenY(Sprite sprite) {
        short[] anchor = sprite.anchorOffsets[sprite.frame];
        int baseY = anchor[1];
        int animId = sprite.facing;

        // the base depends on the facing
        if (animId == 5 || animId == 4) baseY = anchor[0];
        if (animId == 3 || animId == 1) baseY = -(sprite.curHeight + baseY);
        if (animId == 6 || animId == 7) baseY = -(sprite.curHeight + anchor[0]);

        return -baseY - sprite.curHeight;
    }

    // Starts the timer
    static void startTimer() {
        lastTick = startTime = System.currentTimeMillis();
    }

    // Milliseconds since the timer started
    static int elapsedMillis() {
        long current = System.currentTimeMillis();
        return (int)(current - startTime);
    }

    // Milliseconds since the last call
    static int frameDelta() {
        long current = System.currentTimeMillis();
        // Each call moves lastTick, so two callers of this would split one frame's time between
        // them.
        long delta = current - lastTick;
        lastTick = current;
        return (int)delta;
    }

    // Sets the keys isKeyJustPressed waits for
    static void setInputMask(int mask) {
        inputMask = mask;
        // Keys already held when the mask is set must be released before a masked key can trigger.
        keyState = canvas.keyChecker();
    }

    // True once when one of those keys goes down
    static boolean isKeyJustPressed() {
        boolean triggered = false;
        int keys = canvas.keyChecker();

        if ((keys & inputMask) != 0) {
            // keyState stays non-zero while a masked key is held, so holding a key gives one
            // trigger, not one per frame.
            if (keyState == 0) {
                triggered = true;
                keyState = keys;
            }
        } else {
            keyState = 0;  // released: ready for the next press
        }
        return triggered;
    }

    // Drops the keys held
    static void clearKeys() {
        canvas.keyState = 0;
    }

    // Sets up sound, random numbers, resources and the screen size
    static void initialize(GameCanvasBase gameCanvas) {
        soundPlayer = new MidiPlayer();
        rng = new Random();
        resources = new DataReader();

        // turn the slot sizes into offsets
        for (int i = 1; i < ResourceTable.lookupTable.length; i++) {
            if (ResourceTable.lookupTable[i] > 0) {
                ResourceTable.lookupTable[i] += ResourceTable.lookupTable[i - 1];
            }
        }
        canvas = gameCanvas;
        screenWidth = gameCanvas.getWidth();
        screenHeight = gameCanvas.getHeight();
        // The canvas height is overridden, so halfHeight is always 64.
        screenHeight = 128;  // the play area is 128 pixels high
        halfWidth = screenWidth / 2;
        halfHeight = screenHeight / 2;
        maxValue = 100000;
        wrapLimit = 96;
    }

    // Anchor offsets (Graphics' HCENTER, RIGHT, VCENTER, BOTTOM bits)
    static int alignedX(int width, int alignFlags) {
        // HCENTER is tested before RIGHT, so with both set the result is half the width.
        if ((alignFlags & 1) != 0) return width / 2;
        if ((alignFlags & 8) != 0) return width - 1;
        return 0;
    }

    static int alignedY(int height, int alignFlags) {
        if ((alignFlags & 2) != 0) return height / 2;
        if ((alignFlags & 32) != 0) return height - 1;
        return 0;
    }

    // Sleeps, ignoring interruptions
    static void sleep(long delay) {
        try {
            if (delay > 0L) {
                Thread.sleep(delay);
            }
        } catch (Exception e) {
            // interrupted: go on
        }
    }

    // Collects garbage and pauses briefly
    static void gcAndSleep() {
        System.gc();
        sleep(100L);
    }

    // base plus 0 to range - 1; with allowPositive false the result may come out negated
    static int randomInRange(int negativeBudget, int range, boolean allowPositive) {
        // nextInt() % range lies in -(range - 1) to range - 1. Example with base 5 and range 10: a
        // draw of -3 gives 8, or -8 when allowPositive is false. With range 0 or less the result
        // is base plus base.
        int randomValue = range > 0 ? rng.nextInt() % range : negativeBudget;
        if (randomValue < 0) {
            if (!allowPositive) {
                return randomValue - negativeBudget;
            }
            randomValue = -randomValue;
        }
        return randomValue + negativeBudget;
    }

    // Clamps value between min and max (either order)
    static int clamp(int value, int min, int max) {
        // Example: clamp(12, 10, 0) gives 10 and clamp(5, 10, 0) gives 5.
        return min <= max
                ? (value < min ? min : (value > max ? max : value))
                : (value < max ? max : (value > min ? min : value));
    }

    // Swaps random pairs
    static void shuffle(short[] arr, int iterations) {
        for (int i = 0; i < iterations; i++) {
            // With an empty array and iterations above 0, both indexes are 0 and the access
            // throws.
            short idx1 = (short)randomInRange(0, arr.length, true);
            short idx2 = (short)randomInRange(0, arr.length, true);
            short temp = arr[idx1];
            arr[idx1] = arr[idx2];
            arr[idx2] = temp;
        }
    }

    // Fills with '0'
    static void fillZeros(char[] arr, int startIdx) {
        for (int i = 0; i < arr.length; i++) {
            arr[i] = '0';
        }
    }

    // Fills with 0
    static void clearInts(int[] arr, int startIdx) {
        for (int i = 0; i < arr.length; i++) {
            arr[i] = 0;
        }
    }

    // The number's digits
    static char[] intToChars(int number) {
        return new StringBuffer()
                .append("")
                .append(number)
                .toString()
                .toCharArray();
    }

    // Clips to the whole screen
    static void clipToScreen(Graphics g) {
        // setClip replaces any earlier clip, and clipRect then intersects with the same rectangle.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.clipRect(0, 0, screenWidth, screenHeight);
    }

    // Clips to width x height from the origin
    static void clipToRect(Graphics g, int x, int y, int width, int height) {
        g.setClip(0, 0, width, height);
        g.clipRect(0, 0, width, height);
    }

    // Index after the rCount-th 'R' and then the nCount-th 'N', or -1
    static int findPageBreak(char[] textBuffer, int rCount, int nCount) {
        int i = 0, found = 0;
        while (i < textBuffer.length && found < rCount) {
            if (textBuffer[i] == 'R') found++;
            i++;
        }

        int nFound = 0;
        while (i < textBuffer.length && nFound < nCount) {
            if (textBuffer[i] == 'N') nFound++;
            i++;
        }

        // Reaching the end returns -1, even when the last marker was just found. Example: "aRbNc"
        // with counts 1 and 1 gives 4, the 'c'.
        return i < textBuffer.length ? i : -1;
    }

    // Index of value, or -1
    static int indexOfInt(int[] arr, int value) {
        for (int i = 0; i < arr.length; i++) {
            if (arr[i] == value) return i;
        }
        return -1;
    }

    // Index of the next 'N' from startIdx, or -1
    static int indexOfNewline(char[] textBuffer, char newlineChar, int startIdx) {
        int i = startIdx;
        while (i < textBuffer.length && textBuffer[i] != 'N') {
            i++;
        }
        return i < textBuffer.length ? i : -1;
    }

    private static Image[] fontImages;
    private static short[][] glyphOffsets;
    private static short[][] glyphYOffsets;
    private static short[] fontSpacing;

    // Makes room for the fonts
    static void initFonts(int fontCount) {
        fontImages = new Image[7];
        glyphOffsets = new short[7][];
        glyphYOffsets = new short[7][];
        fontSpacing = new short[7];
    }

    // Loads a font's image, spacing, glyph offsets and glyph heights
    static void loadFont(int imageId, int fontIndex) {
        // The three arrays are read in this order after the image. An imageId of 0 or less clears
        // only the image and keeps the old arrays.
        if (imageId > 0) {
            fontImages[fontIndex] = resources.readImage(imageId);
            fontSpacing[fontIndex] = resources.readShortArray(1)[0];
            glyphOffsets[fontIndex] = resources.readShortArray(2);
            glyphYOffsets[fontIndex] = resources.readShortArray(1);
        } else {
            fontImages[fontIndex] = null;
        }
    }

    // Replaces the palette of a PNG
    static Image createPatchedImage(byte[] imageData, byte[] newPalette) {
        for (int i = 0; i < imageData.length - 4; i++) {
            // find the 'PLTE' chunk
            if (imageData[i] == 80 && imageData[i+1] == 76 &&
                    imageData[i+2] == 84 && imageData[i+3] == 69) {
                int paletteStart = i + 4;  // palette data starts after the chunk type
                int offset = 0;

                // overwrite the palette
                for (int j = 0; j < newPalette.length; j++) {
                    imageData[paletteStart + offset] = newPalette[j];
                    offset++;
                }
                break;
            }
        }
        return Image.createImage(imageData, 0, imageData.length);
    }

    // Replaces the first searchStr with replacement
    static char[] replaceFirst(char[] originalText, String searchStr, String replacement) {
        char[] result = null;
        String textStr = new String(originalText);
        String searchCopy = searchStr;
        String newCopy = replacement;
        String currentStr = textStr;
        int pos;

        // When searchStr is absent the text's characters come back unchanged in a new array.
        if ((pos = currentStr.indexOf(searchCopy)) >= 0) {
            currentStr = new StringBuffer()
                    .append(currentStr.substring(0, pos))
                    .append(newCopy)
                    .append(currentStr.substring(pos + searchCopy.length()))
                    .toString();
        }

        result = currentStr.toCharArray();
        return result;
    }

    // Draws an image scrolling sideways across a band
    static void drawScrollingBar(Graphics g, Image bgImage, int ignored1, int ignored2,
                                 int startY, int width, int height) {
        int currentTime = elapsedMillis();
        int scrollSpeed = 80;  // lower is faster
        // The offset grows one pixel every 80 ms and wraps at the image's width. Widening the area
        // by the offset keeps the band covered.
        int scrollOffset = currentTime / scrollSpeed % bgImage.getWidth();

        tileImage(g, bgImage, 0 - scrollOffset, startY,
                width + scrollOffset, height);
    }

    // Tiles a region of an image over an area
    static void tileRegion(Graphics g, Image bgImage, int startX, int startY,
                         int width, int height, int srcX, int srcY,
                         int tileWidth, int tileHeight) {
        // The clip is left set to this area afterwards. tileWidth and tileHeight must be above 0,
        // or the loops never end.
        g.setClip(startX, startY, width, height);

        // rows
        for (int y = startY; y < height + startY; y += tileHeight) {
            // columns
            for (int x = startX; x < width + startX; x += tileWidth) {
                g.drawRegion(bgImage, srcX, srcY, tileWidth, tileHeight,
                        0, x, y, 20);  // TOP|LEFT
            }
        }
    }

    // Tiles a whole image over an area
    static void tileImage(Graphics g, Image bgImage, int startX, int startY,
                          int width, int height) {
        tileRegion(g, bgImage, startX, startY, width, height, 0, 0,
                bgImage.getWidth(), bgImage.getHeight());
    }

    // Draws a whole text
    static int drawTextRange(int fontIndex, Graphics g, char[] text,
                             int x, int y, int alignMode,
                             int fixedWidth, int charSpacing) {
        return drawFontText(fontIndex, g, text, 0, 0, text.length, x, y,
                alignMode, fixedWidth, charSpacing);
    }

    // Length up to the next upper-case control letter or '\0'
    private static int measureWord(char[] text, int start, int len) {
        // Upper-case letters are control letters ('N' line break, 'R' page end) and have no glyph,
        // so measuring stops at them.
        int length = 0;
        for (int i = start; i < start + len && i < text.length; i++) {
            if ((text[i] >= 65 && text[i] <= 90) ||  // A-Z
                    text[i] == '\0') {
                break;
            }
            length++;
        }
        return length;
    }

    // Writes a number (hundredths with a decimal point if isDecimal); returns the end
    static int writeNumber(char[] buffer, int value, int offset, int digits,
                         boolean isDecimal) {
        int val = value;

        // hundredths
        if (isDecimal) val /= 100;

        // count the digits
        if (digits == 0) {
            int temp = val;
            digits = 0;
            do {
                digits++;
                temp /= 10;
            } while (temp > 0);
            digits %= buffer.length;
        }

        // write the digits from the right
        for (int i = digits - 1; i >= 0; i--) {
            buffer[offset + i] = (char)(48 + (val % 10));  // 48='0'
            val /= 10;
        }

        // decimal point and hundredths
        if (isDecimal) {
            buffer[offset + digits] = '.';
            return writeNumber(buffer, value % 100, offset + digits + 1, 2, false);
        }
        return offset + digits;
    }

    // Writes a time (minutes, seconds, hundredths); returns the end
    static int writeTime(char[] buffer, int timeMillis, int offset, boolean showMinutes,
                         boolean showSeconds, boolean showMilliseconds) {
        int currentOffset = offset;

        // minutes
        if (showMinutes) {
            int minutes = timeMillis / 60000;
            currentOffset = writeNumber(buffer, minutes, currentOffset,
                    minutes > 9 ? 2 : 1, false);
            buffer[currentOffset++] = ':';
        }

        // seconds
        int remainder = timeMillis % (showMinutes ? 60000 : 100000);
        currentOffset = writeNumber(buffer, remainder / 1000, currentOffset, 2, false);

        // hundredths
        if (showMilliseconds) {
            int milliseconds = remainder % 1000;
            int hundredths = milliseconds / 10;
            buffer[currentOffset++] = '"';  // the font's seconds mark
            currentOffset = writeNumber(buffer, hundredths, currentOffset, 2, false);
        }
        return currentOffset;
    }

    static char[][] pageText;
    // the texts of the six languages (resources 24-29)
    static char[][][] pageTexts = new char[6][][];
    private static char[] wrapBuffer;

    // A page wrapped to the text width
    static char[] getWrappedPage(int pageSection) {
        wrapText(pageText[pageSection], 0, pageText[pageSection].length);
        return wrapBuffer;
    }

    // Wraps text into wrapBuffer with 'N' breaks; returns its length
    private static int wrapText(char[] source, int sourceStart, int sourceLen) {
        // In this method a "word" runs up to the next upper-case control letter, so it is usually
        // a whole paragraph. A run narrower than wrapLimit is copied whole with the letter after
        // it; a wider one is copied with 'N' breaks put in at spaces. Widths always come from font
        // 0.
        char[] temp = new char[sourceLen << 1];  // room for the added breaks
        int out = 0;  // output position
        int in = 0;  // input position

        // copy the part before sourceStart
        for (int i = 0; i < temp.length; i++) {
            temp[i] = '\0';
        }
        for (in = 0; in < sourceStart; ) {
            temp[out++] = source[in++];
        }

        // then word by word
        int wordCount = sourceLen - sourceStart;
        while (wordCount > 0) {
            // word length
            int wordLen = measureWord(source, sourceStart, sourceLen - sourceStart);

            // its width
            int wordWidth = measureText(source, 0, sourceStart, wordLen, 0, 0);

            // The wide-run branch walks in and out back together to a space, so both indexes stay
            // paired. When no space is found they are moved forward again by the same amount.
            if (wordWidth >= wrapLimit) {
                // too wide: copy it and break at a space
                int length = 0;
                for (; in < sourceStart + wordLen; in++) {
                    char ch = source[in];
                    int glyphIndex = glyphIndex(0, stripAccent(ch));

                    if (glyphIndex >= 0) {
                        length += glyphOffsets[0][glyphIndex + 1] -
                                glyphOffsets[0][glyphIndex];
                    } else if (ch != '\0') {
                        length += fontSpacing[0];
                    }

                    temp[out++] = ch;

                    // past the width: look back for a space to break at
                    if (length > wrapLimit) {
                        int lineEnd = out;
                        while (out >= sourceStart && temp[out] != 'N') {
                            char prevChar = temp[out];
                            if (prevChar == ' ' || prevChar == '\n' || prevChar == '\t') {
                                in++;
                                temp[out++] = 'N';  // break here
                                break;
                            }
                            out--;
                            in--;
                        }
                        if (out < sourceStart || temp[out] == 'N') {
                            // no space in the line: the word stays whole
                            in += lineEnd - out;
                            out = lineEnd;
                        }
                        // The next line's width counts from here.
                        length = 0;
                    }
                }
            } else {
                // copy a short word
                for (; in < Math.min(sourceLen, sourceStart + wordLen + 1); in++) {
                    temp[out++] = source[in];
                }
            }

            // next word
            sourceStart += wordLen + 1;
            wordCount -= wordLen + 1;
        }

        // keep the written part
        wrapBuffer = new char[out];
        for (int i = 0; i < out; i++) {
            wrapBuffer[i] = temp[i];
        }
        return out;
    }

    // Counts the lines up to the next control letter other than 'N'
    static int countLines(char[] text, int offset) {
        int count = 0;
        int index = offset;

        for (; index < text.length; index++) {
            char ch = text[index];

            // a control letter
            if (ch >= 'A' && ch <= 'Z') {
                if (ch == 'N') {
                    count++;  // a line break
                } else {
                    break;  // another control letter ends the text
                }
            }
        }

        // the last line
        if (index > 0) {
            if (index < text.length && text[index] != 'N') {
                count++;
            }

            if (index == text.length && text[index - 1] != 'N') {
                count++;
            }
        }

        return count;
    }

    // Text width in pixels (strWidth: fixed width per character)
    static int measureText(char[] text, int fontIndex, int offset,
                              int length, int alphaSpacing, int strWidth) {
        // Only characters with glyphs get alphaSpacing. Others add fontSpacing, and '\0' adds
        // nothing.
        int width = 0;

        // font 1 uses font 0's glyphs
        if (fontIndex == 1) fontIndex = 0;

        // add the glyphs' widths
        if (strWidth == 0) {
            short[] offsets = glyphOffsets[fontIndex];

            for (int pos = offset; pos < offset + length; pos++) {
                char ch = text[pos];
                int glyphIndex = glyphIndex(fontIndex, stripAccent(ch));

                if (glyphIndex >= 0) {
                    width += offsets[glyphIndex + 1] -
                            offsets[glyphIndex] + alphaSpacing;
                } else if (text[pos] != '\0') {
                    width += fontSpacing[fontIndex];
                }
            }
        } else {
            // fixed width
            width = strWidth * length;
        }
        return width;
    }

    // Draws text in a bitmap font; returns where it stopped
    static int drawFontText(int fontIndex, Graphics g, char[] text, int offset, int skip,
                        int width, int startX, int startY, int alignMode, int strFlag,
                        int charSpacing) {
        if (fontIndex == 1) fontIndex = 0;  // font 1 uses font 0's glyphs

        Image fontImage = fontImages[fontIndex];
        short[] offsets = glyphOffsets[fontIndex];
        // font 0's image holds two rows of glyphs
        int glyphHeight = fontIndex == 0 ? fontImage.getHeight() >> 1 : fontImage.getHeight();
        int thisX = startX;
        int wordLen = measureWord(text, offset, text.length - offset);
        int textWidth = measureText(text, fontIndex, offset,
                wordLen, charSpacing, strFlag);
        if ((alignMode & 1) != 0) thisX -= textWidth >> 1;  // HCENTER
        if ((alignMode & 8) != 0) thisX -= textWidth;  // RIGHT
        if ((alignMode & 32) != 0) startY -= glyphHeight;  // BOTTOM
        if ((alignMode & 2) != 0) startY -= glyphHeight >> 1;  // VCENTER

        clipToScreen(g);

        int currentIdx;
        for (currentIdx = offset; currentIdx < offset + wordLen; currentIdx++) {
            // Text loaded from bytes sign-extends, so 0xC0 arrives as 0xFFC0. Masking restores the
            // 0 to 255 code that the accent switch and stripAccent test.
            char thisChar = (char)(text[currentIdx] & 0xff);
            int charSkip;

            // glyph and its width
            int charIndex = glyphIndex(fontIndex, stripAccent(thisChar));

            if (charIndex >= 0) {
                int centerShift = 0;
                charSkip = offsets[charIndex + 1] - offsets[charIndex];
                if (charSkip < 0) {
                    charSkip = 5;
                }

                // centre the glyph in a fixed width
                if (strFlag > 0) {
                    // Example: a fixed width of 8 and a glyph 4 wide shift it 2 right; the shift
                    // is undone after drawing.
                    centerShift = (strFlag - charSkip) / 2;
                    thisX += centerShift;
                }

                // Characters before skip still advance x but are not drawn.
                if (currentIdx >= skip) {
                    short yAdjust = 0;
                    int rowOffset = 0;

                    if (glyphYOffsets[fontIndex] != null) {
                        yAdjust = glyphYOffsets[fontIndex][charIndex];
                    }
                    // glyphs from 30 on are on the image's second row
                    if (charIndex >= 30) {
                        rowOffset = glyphHeight;
                    }
                    int drawY = startY + yAdjust;
                    g.drawRegion(fontImage, offsets[charIndex], yAdjust + rowOffset,
                            charSkip, glyphHeight - yAdjust, 0, thisX, drawY, 20);

                    // the accent over an accented letter
                    int accentChar;
                    switch (thisChar & 0xff) {
                        case 192:
                        case 200:
                        case 204:
                        case 210:
                        case 217:
                        case 224:
                        case 232:
                        case 236:
                        case 242:
                        case 249:  // À È Ì Ò Ù à è ì ò ù
                            accentChar = 96;
                            break;
                        case 193:
                        case 201:
                        case 205:
                        case 211:
                        case 218:
                        case 221:
                        case 225:
                        case 233:
                        case 237:
                        case 243:
                        case 250:
                        case 253:  // Á É Í Ó Ú Ý á é í ó ú ý
                            accentChar = 39;
                            break;
                        case 194:
                        case 202:
                        case 206:
                        case 212:
                        case 219:
                        case 226:
                        case 234:
                        case 238:
                        case 244:
                        case 251:  // Â Ê Î Ô Û â ê î ô û
                            accentChar = 94;
                            break;
                        case 195:
                        case 209:
                        case 213:
                        case 227:
                        case 241:
                        case 245:  // Ã Ñ Õ ã ñ õ
                            accentChar = 124;
                            break;
                        case 196:
                        case 203:
                        case 207:
                        case 214:
                        case 220:
                        case 228:
                        case 235:
                        case 239:
                        case 246:
                        case 252:
                        case 255:  // Ä Ë Ï Ö Ü ä ë ï ö ü ÿ
                            accentChar = 168;
                            break;
                        case 208:  // Ð
                            accentChar = 45;
                            break;
                        default:
                            accentChar = -1;
                            break;
                    }

                    if (accentChar >= 0) {
                        // the accent's glyph
                        int accentTestIndex = glyphIndex(fontIndex, accentChar);

                        // its width
                        int accentWidth = offsets[accentTestIndex + 1] - offsets[accentTestIndex];
                        if (accentWidth < 0) accentWidth = 5;

                        short accentYOffset = 0;
                        int accentYOffsetAdjust = 0;
                        if (glyphYOffsets[fontIndex] != null) {
                            accentYOffset = glyphYOffsets[fontIndex][accentTestIndex];
                        }

                        if (accentTestIndex >= 30) {
                            accentYOffsetAdjust = glyphHeight;
                        }
                        g.drawRegion(fontImage, offsets[accentTestIndex], accentYOffset + accentYOffsetAdjust,
                                accentWidth, glyphHeight - accentYOffset, 0, thisX +
                                        (charSkip - accentWidth >> 1), startY + accentYOffset - 2, 20);
                    }
                    // width counts glyphs drawn from skip on. When it runs out, the index of the
                    // last drawn glyph is returned, not the one after it.
                    if (--width <= 0) {
                        return currentIdx;
                    }
                }

                if (strFlag > 0) {
                    thisX -= centerShift;
                }
            } else {  // no glyph: a space
                // Adding charSpacing back below makes a character without a glyph advance exactly
                // fontSpacing. '\0' does not advance at all.
                charSkip = fontSpacing[fontIndex] - charSpacing;
            }

            if (thisChar != '\0') {
                if (strFlag > 0) {
                    thisX += strFlag;
                } else {
                    thisX += charSkip + charSpacing;
                }
            }
        }
        return currentIdx;
    }

    // Draws a wrapped text page, line by line; returns where it stopped
    static int drawWrappedPage(Graphics g, char[] pageText, int start,
                               int clipTop, int clipHeight, int x, int y,
                               int alignFlags, int fontIndex, int lineSpacing,
                               int strFlag) {
        int lineStartIndex = start;
        int lineHeight = fontImages[fontIndex].getHeight();
        // wrapText copies pageText before start unchanged, so start and the returned index refer
        // to wrapBuffer.
        int lineLimit = wrapText(pageText, start, pageText.length);
        int currentChar = start;
        char[] wrappedText = wrapBuffer;
        int lineCount = countLines(wrappedText, start);
        int paddingY = y;

        if ((alignFlags & 2) != 0) {
            // Example: 3 lines move up (24 - 8) / 2 = 8 pixels, so the middle line sits on y.
            paddingY -= (((lineCount * 8) - 8) / 2);  // VCENTER
        }

        if ((alignFlags & 32) != 0) {
            paddingY -= ((lineCount - 1) * 8);  // BOTTOM
        }

        for (; currentChar < lineLimit && paddingY <= clipTop + clipHeight; currentChar++) {
            // 'N' ends a line
            if (wrappedText[currentChar] == 'N') {
                if (paddingY + lineHeight > clipTop) {
                    drawFontText(fontIndex, g, wrappedText, lineStartIndex, lineStartIndex,
                            currentChar - lineStartIndex, x, paddingY, alignFlags, 0, 0);
                }
                lineStartIndex = currentChar + 1;
                // Lines are always 8 pixels apart; lineHeight only decides whether a line reaches
                // into the clip.
                paddingY += 8;
            }

            // 'R' ends the page
            if (wrappedText[currentChar] == 'R') {
                break;
            }
        }

        if (paddingY <= clipTop + clipHeight) {
            drawFontText(fontIndex, g, wrappedText, lineStartIndex, lineStartIndex,
                    currentChar - lineStartIndex, x, paddingY, alignFlags, 0, 0);
        }
        return currentChar;
    }

    // size * cos(angle)
    static long scaleByCos(long size, int angle) {
        // cos(a) = sin(a + 90). Example: size 200 at 0 degrees gives 200 * sin(90) >> 10.
        int cosValue = fixedSin(angle + 90);
        long scaledSize = size * cosValue >> 10;
        return scaledSize;
    }

    // size * sin(angle)
    static long scaleBySin(long size, int angle) {
        int sinValue = fixedSin(angle);
        return size * sinValue >> 10;
    }

    private static short[] sinTable;

    // Loads the sine table (resource 2)
    static void loadSinTable(DataReader reader) {
        reader.seekTo(2);
        sinTable = reader.readShortArray(2);
    }

    // Sine in 1/1024, angle in degrees
    private static int fixedSin(int degrees) {
        // sinTable needs entries 0 to 179. sin(x + 180) = -sin(x), so 270 uses entry 90 negated
        // and -30 uses entry 150 negated.
        int normalizedAngle = degrees % 360;
        if (normalizedAngle < 0) normalizedAngle += 360;

        int reducedAngle = normalizedAngle % 180;
        int result = sinTable[reducedAngle];
        if (normalizedAngle >= 180) result = -result;

        return result;
    }

    // Integer square root of x * x + y * y
    static int integerSqrt(int x, int y) {
        // The sum is formed in int before widening, so it must fit in an int.
        long value = x * x + y * y;
        long result = 0;
        // The highest power of 4 not above 2^40. The result rounds down: (3, 4) gives 5 and (1, 1)
        // gives 1.
        long bit = 1L << 40;

        // the highest power of 4 not above the value
        while (bit > value) {
            bit >>= 2;
        }

        while (bit != 0) {
            if (value >= result + bit) {
                value -= (result + bit);
                result += bit << 1;
            }
            result >>= 1;
            bit >>= 2;
        }
        return (int) result;
    }

    // The base letter of an accented one
    private static int stripAccent(int input) {
        // The fonts hold lower-case glyphs only, so upper- and lower-case accented letters map to
        // a lower-case base. Ç maps to ç, which has its own glyph. Values above 255 lose their
        // high byte first.
        switch (input & 0xff) {
            case 192: case 193: case 194: case 195: case 196:
            case 197:  // À ~ Å
                return 97;  // a

            case 199:  // Ç
                return 231; // ç

            case 200: case 201: case 202: case 203:  // È ~ Ë
                return 101;  // e

            case 204: case 205: case 206: case 207:  // Ì ~ Ï
                return 105; // i

            case 208:  // Ð
                return 100;  // d

            case 209:  // Ñ
                return 110;  // n

            case 210: case 211: case 212: case 213: case 214:
            case 216:  // Ò ~ Ö, Ø
                return 111;  // o

            case 217: case 218: case 219: case 220:  // Ù ~ Ü
                return 117;  // u

            case 221:  // Ý
                return 121; // y

            // lower case
            case 224: case 225: case 226: case 227: case 228:
            case 229:
                return 97;  // a

            case 230:
                return 101; // e

            case 232: case 233: case 234: case 235:
                return 101; // e

            case 236: case 237: case 238: case 239:
                return 105; // i

            case 241:
                return 110 ; // n

            case 242: case 243: case 244:
            case 245: case 246: case 248:
                return 111; // o

            case 249: case 250: case 251: case 252:
                return 117; // u

            case 253: case 255:
                return 121; // y

            case 34:
                return 39; // " → '

            default:
                return input & 0xff;
        }
    }

    // A character's glyph index in a font, or -1
    private static int glyphIndex(int fontLayer, int fontChar) {
        if (fontLayer == 0 || fontLayer == 1) {
            if (fontChar >= 97 && fontChar <= 122) {  // a~z UNICODE
                return fontChar - 97;
            } else if (fontChar >= 48 && fontChar <= 57) {  // 0~9 UNICODE
                return fontChar - 48 + 30;
            } else {
                // Each character's position in this string is its glyph's index in the font image,
                // so the two must stay in the same order. Positions 26 to 29 are accents and 30 to
                // 39 are digits, matching the arithmetic above. Upper-case letters are absent and
                // give -1, which is why A to Z can serve as control letters.
                int index = "abcdefghijklmnopqrstuvwxyz\u00a8`^|0123456789!?@'.,{}-():><\u00df\u00e7;\u00bf\u00a1*#%".indexOf(fontChar);
                return index;
            }
        } else if (fontLayer == 2) {
            if (fontChar >= 48 && fontChar <= 57) {  // 0~9 UNICODE
                return fontChar - 48;
            } else {
                int index = "0123456789:\"./-".indexOf(fontChar);
                return index;
            }
        } else if (fontLayer == 5) {
            if (fontChar == 119) {  // 'w' UNICODE
                return 0;
            } else {
                return 1;
            }
        } else if (fontLayer == 6) {
            return 0;
        } else if (fontLayer == 3) {
            return "0123456789ab".indexOf(fontChar);
        } else if (fontLayer == 4) {
            return "01".indexOf(fontChar);
        } else {
            return -1;
        }
    }

    // Starts a tournament at a difficulty
    static void resetSlots(int resetMode) {
        slotIds = new short[8];
        slotValues = new short[8];
        lives = 2;

        // slotValues starts as 0 to 7 and is shuffled with 100 random swaps. slotIds of -1 mark
        // events not yet played.
        for (int i = 0; i < 8; i++) {
            slotIds[i] = -1;
            slotValues[i] = (short)i;
        }

        score = 0;
        progress = 0;
        level = resetMode;

        if (resetMode == 0) {
            lives = 3;  // three on easy
        }
        shuffle(slotValues, 100);  // a random event order
    }

    static int progress;
    static int athlete;
    static int lives;
    static boolean hasState;
    static short[] slotIds;
    static short[] slotValues;
    static int level;
    static int score;
    static char[] scratchBuffer;

    // Saves the records, the tournament in progress and the language
    static void saveRecord() {
        try {
            // The write order here is the save format; loadRecord reads the same fields in the
            // same order.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);

            // best scores
            for (int i = 0; i < 3; i++) {
                dos.writeInt(savedInts[i]);
                dos.writeShort(savedShorts[i]);
            }

            // event records
            for (int i = 0; i < savedTable.length; i++) {
                for (int j = 0; j < savedTable[i].length; j++) {
                    dos.writeInt(savedTable[i][j]);
                }
            }

            // the tournament in progress
            dos.writeBoolean(hasState);

            if (hasState) {
                dos.writeInt(progress);
                dos.writeInt(athlete);
                dos.writeInt(lives);
                dos.writeInt(level);
                dos.writeInt(score);

                // events played and their order
                for (int i = 0; i < 8; i++) {
                    dos.writeShort(slotIds[i]);
                    dos.writeShort(slotValues[i]);
                }
            }

            // language
            dos.writeInt(pageIndex);

            byte[] data = bos.toByteArray();
            dos.close();
            // Deleting first leaves the new save as the only record, so loadRecord finds it as
            // record 1.
            try {
                // replace the old store
                RecordStore.deleteRecordStore("cs");
            } catch (Exception e) {
                // none yet
            }

            RecordStore rs = RecordStore.openRecordStore("cs", true);
            rs.addRecord(data, 0, data.length);
            rs.closeRecordStore();

        } catch (Exception e) {
            // not saved
        }
    }

    // Loads what saveRecord saved
    static void loadRecord() {
        try {
            // A missing store or a short record ends the load there. Fields read before that keep
            // their new values.
            RecordStore rs = RecordStore.openRecordStore("cs", false);
            byte[] data = rs.getRecord(1);
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));

            // best scores
            for (int i = 0; i < 3; i++) {
                savedInts[i] = dis.readInt();
                savedShorts[i] = dis.readShort();
            }

            // event records
            for (int i = 0; i < savedTable.length; i++) {
                for (int j = 0; j < savedTable[i].length; j++) {
                    savedTable[i][j] = dis.readInt();
                }
            }

            // the tournament in progress
            hasState = dis.readBoolean();
            if (hasState) {
                // Allocates slotIds and slotValues before they are read into; the values it sets
                // are overwritten below.
                resetSlots(0);
                progress = dis.readInt();
                athlete = dis.readInt();
                lives = dis.readInt();
                level = dis.readInt();
                score = dis.readInt();
                // events played and their order
                for (int i = 0; i < 8; i++) {
                    slotIds[i] = dis.readShort();
                    slotValues[i] = dis.readShort();
                }
            }

            // language
            pageIndex = dis.readInt();
            rs.closeRecordStore();
        } catch (Exception e) {
            // nothing saved yet
        }
    }

    /**
     * One row per event, one entry per difficulty. getTableValue clamps the index, so single-entry
     * events share one record across all difficulties.
     */
    private static int[][] savedTable = {{9400}, {910}, {23, 33, 38, 45},
            {20}, {9400}, {910}, {2200}, {160, 160, 160, 160}, {75000, 75000, 75000, 75000},
            {850, 890, 900, 910}};

    // An event's record at a difficulty
    static int getTableValue(int table, int index) {
        return table >= 0 ? savedTable[table][clamp(index, 0, savedTable[table].length - 1)] : 0;
    }

    private static short[] tableModes = {
            0, 1, 1, 1, 0, 1, 1, 1, 0, 1
    };

    // Stores a new record if it beats the old; returns whether it did
    static boolean setTableValue(int table, int index, int value) {
        boolean result = false;

        if (table >= 0) {
            int currentValue = getTableValue(table, index);

            // lower is better in mode 0, higher in mode 1
            if ((tableModes[table] == 0 && value <= currentValue) ||
                    (tableModes[table] == 1 && value >= currentValue)) {
                savedTable[table][clamp(index, 0, savedTable[table].length - 1)] = value;
                result = true;
            }
        }
        return result;
    }


    // Draws the bars above and below the centre band, and the band unless yOffset is 1
    static void drawBottomBar(Graphics g, int yOffset) {
        Image bgImage = panelImage;

        // The left half of the panel image is the lower bar and the right half is the upper bar.
        int width = bgImage.getWidth() >> 1;  // half the image
        int height = bgImage.getHeight();

        // left half: the lower bar
        tileRegion(g, bgImage, 0, bottomBarY, screenWidth, height, 0, 0, width, height);

        // right half: the upper bar
        tileRegion(g, bgImage, 0, bottomY - height, screenWidth, height, width, 0, width,
                height);

        // the centre band
        if (yOffset == 0) {
            tileImage(g, footerImage, 0, bottomY, screenWidth, footerHeight);
        }
    }

    static int bottomY;
    static int footerHeight;
    static int bottomBarY;
    static MessageBox[] actors;
    private static Image panelImage;  // resource 35
    static Image footerImage;  // resource 36

    static byte[][] tableA;
    static byte[][] tableB;

    // Loads the texts, the box sprites, the bars and the palettes
    static void loadResources() {
        // texts of the six languages
        for (int i = 0; i < 6; i++) {
            // page count, then each page's length and characters
            byte[] data = resources.readBytes(i + 24);
            // Each language is an unsigned short page count, then for each page an unsigned short
            // length and that many one-byte characters.
            int pageCount = DataReader.readUnsignedShort(data, 0);
            int offset = 2;  // after the page count

            char[][] pageContent = new char[pageCount][];
            for (int j = 0; j < pageCount; j++) {
                int charCount = DataReader.readUnsignedShort(data, offset);
                offset += 2;

                pageContent[j] = new char[charCount];
                for (int k = 0; k < charCount; k++) {
                    pageContent[j][k] = (char) data[offset++];
                }
            }
            pageTexts[i] = pageContent;
        }
        // box sprite frames (30) and image (31)
        resources.seekTo(30);
        spriteFrames = resources.readShortLayers(2);

        spriteSheet = resources.readImage(31);
        new MessageBox(spriteSheet, spriteFrames);

        // Read in this order after the sprite image, so the order must match the resource.
        short[] positions = resources.readShortArray(1);
        short[] attributes = resources.readShortArray(2);
        short[] animIds = resources.readShortArray(1);

        // the six rows of the results table
        actors = new MessageBox[6];
        for (int j = 0; j < actors.length; j++) {
            actors[j] = newActor();
            actors[j].setFont(null, positions, attributes, animIds);
        }

        // bars and the life icon (35-37)
        panelImage = resources.readImage(35);
        footerImage = resources.readImage(36);
        lifeIcon = resources.readImage(37);

        // layout
        bottomY = panelImage.getHeight();

        // Example: on the 128-pixel screen with a 15-pixel panel, 98 < 106, so bottomY becomes 11,
        // bottomBarY 117 and footerHeight 106.
        if (screenHeight - 2 * bottomY < 106) {
            bottomY = (screenHeight - 106) / 2;  // keep at least 106 pixels between the bars
        }

        bottomBarY = screenHeight - bottomY;
        footerHeight = bottomBarY - bottomY;

        // palette tables (from resource 38)
        resources.seekTo(38);
        tableA = resources.readByteLayer(1);
        tableB = resources.readByteLayer(1);
        tableC = resources.readByteLayer(1);
        tableD = resources.readByteLayer(1);
        tableE = resources.readByteLayer(1);
    }

    static int[] savedInts = new int[3];
    static short[] savedShorts = new short[3];
    private static Image spriteSheet;
    private static short[][] spriteFrames;
    static Image lifeIcon;
    static byte[][] tableC;
    static byte[][] tableD;
    static byte[][] tableE;

    // The power meter (resource 46)
    static Meter createMeter() {
        Image bgImage = resources.readImage(46);
        short[][] layers = resources.readShortLayers(2);

        Meter meter = new Meter(bgImage, layers);

        // 17 is Graphics HCENTER | TOP, so the meter is centred on halfWidth.
        meter.setAnchor(17);
        meter.moveTo(
                GameUtils.halfWidth,
                GameUtils.screenHeight - 9  // in the HUD bar
        );

        return meter;
    }

    // A new box
    static MessageBox newActor() {
        return new MessageBox(spriteSheet, spriteFrames);
    }
}

/*
 * Drives one screen of play and owns its shared display. run loads assets on first use, resets,
 * and copies the layer's sprite and effect lists into arrays. It then shows an intro card and
 * loops over key polling, the pause menu, onTick and updateSprites until finish is called or the
 * menu quits, and ends with a results card. The state field selects what paint draws: the intro or
 * results labels, or the play view with HUD, badge and hint. chooseEntry and runChoice run a modal
 * menu, which paint draws while pending is set.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameScreenBase {
    public static boolean fastForward = false;
    TileMap layer;
    boolean finished;
    boolean playerWon;
    int level;
    int phase;
    /**
     * Milliseconds since the previous tick, capped at 80 by run.
     */
    int frameStep;
    int timeLimit = 50;
    /**
     * Countdown in ms; run subtracts frameStep on each unfinished tick, and isDelayOver reports
     * once it reaches zero or below.
     */
    private int delay;
    int scrollPos;
    int cursorCol;
    int cursorRow;
    int selected;
    GameCanvasBase keyReader;
    /**
     * The HUD bar is repainted only while this is set; paint clears it after drawing.
     */
    boolean redraw = true;
    boolean showBadge = true;
    boolean inputEnabled = true;
    MessageBox textBox;
    /**
     * Display time left for textBox, in ms; run hides the box once it drops to zero or below.
     */
    int charsLeft;
    MessageBox leftLabel;
    MessageBox rightLabel;
    private MessageBox centerLabel;
    char[] hintText;
    int menuX;
    int menuY;
    int menuWidth;
    Meter overlay;
    Image banner;
    short[] bannerFrames;
    int bonusCount = 0;
    private boolean firstPaint = true;
    private char[] leftScore;
    private char[] rightScore;
    boolean hasHud;
    /**
     * 0 is the intro card, 1 is play and 2 is the results card; paint branches on it.
     */
    private int state;
    int result;
    int stage;
    /**
     * Non-zero while chooseEntry runs, which tells paint to draw the menu entry.
     */
    private int pending = 0;
    private char[] promptText;
    private char[] menuText;
    /**
     * Texts substituted for '#digit' menu entries; runChoice fills entry 0 with the sound label.
     */
    char[][] glyphs;
    private int menuLeft;
    private int menuTop;
    private int cursor;
    private int cursorMax;
    private int menuCode;
    private int menuDuration;
    private MessageBox menuBox;
    private char[] leftGlyph = {'w'};
    private char[] rightGlyph = {'q'};
    private char[] titleText = GameUtils.intToChars(GameUtils.score);
    int titleX = GameUtils.halfWidth;
    int titleWidth = 33;

    /**
     * Shows text for charDelay ms of ticks. With autoSize the box becomes the text width plus 30
     * wide and 30 high, and moves to its target at once.
     */
    final void showText(char[] text, int charDelay, boolean autoSize) {
        this.charsLeft = charDelay;
        this.textBox.titleText = text;
        if (autoSize) {
            MessageBox textb = this.textBox;
            textb.setOffset(GameUtils.measureText(textb.titleText, 0, 0, textb.titleText.length, 0, 0) + 30, 30);
            textb.moveTo(textb.targetX, textb.targetY);
        }
    }

    final void positionSelector(int left, int top, int width, int height, int duration) {
        this.textBox.setOffset(width, height);
        this.textBox.setAnchor(3);
        this.textBox.moveTo(left, top);
    }

    /**
     * Ends the run loop; result 0 makes run show the results card afterwards.
     */
    final void finish(boolean won) {
        this.playerWon = won;
        finished = true;
        result = 0;
    }

    final void setCursor(int angleUnits, int radius) {
        // Converts an angle and radius into cursorCol (the sine part) and cursorRow (the cosine
        // part).
        cursorCol = (int) GameUtils.scaleBySin(angleUnits, radius);
        cursorRow = (int) GameUtils.scaleByCos(angleUnits, radius);
    }

    static int computeOffset(int step, int offset, int value) {
        // The shift applies to the whole sum: step 2, offset 4 and value 3 give (6 + 36) >> 1 =
        // 21.
        return step * value + offset * value * value >> 1;
    }

    final void setDelay(int delay) {
        this.delay = delay;
    }

    final boolean isDelayOver() {
        return delay <= 0;
    }

    /**
     * Mode 0 returns null and leaves the buffer untouched. Modes 1 and 2 write a number, 3 to 5
     * write a time with different flags, and any other mode returns the buffer as it is.
     */
    static char[] formatText(int value, char[] buffer, int mode) {
        if (mode == 0) {
            buffer = null;
        }

        if (mode == 1) {
            GameUtils.writeNumber(buffer, value, 0, 0, true);
        }

        if (mode == 2) {
            GameUtils.writeNumber(buffer, value, 0, 0, false);
        }

        if (mode == 3) {
            GameUtils.writeTime(buffer, value, 0, false, true, true);
        }

        if (mode == 4) {
            GameUtils.writeTime(buffer, value, 0, true, true, true);
        }

        if (mode == 5) {
            GameUtils.writeTime(buffer, value, 0, true, true, false);
        }

        // Writes the number, then ends the text one digit after the first '.' by putting a zero
        // char two places on, so "12.345" becomes "12.3".
        if (mode == 6) {
            GameUtils.writeNumber(buffer, value, 0, 0, true);

            for (int i = 0; i < buffer.length; i++) {
                if (buffer[i] == '.') {
                    buffer[i + 2] = 0;
                    return buffer;
                }
            }

            return buffer;
        }

        return buffer;
    }

    /**
     * The player's value joins five rivals of startValue plus a roll up to step, each capped at
     * limit when limit is positive. The six values are then sorted.
     */
    final void showResults(int playerValue, int startValue, int step, boolean ascending, int format, int limit, int markFrom) {
        int[] values = new int[6];
        values[0] = playerValue;

        for (int i = 1; i < values.length; i++) {
            values[i] = startValue + GameUtils.randomInRange(0, step, false);
            if (limit > 0) {
                values[i] = GameUtils.clamp(values[i], 0, limit);
            }
        }

        GameUtils.sortInts(values, false);
        // baseIndex is the row that indexOfInt finds for the player's value; the player's portrait
        // and label go on that row.
        int baseIndex = GameUtils.indexOfInt(values, playerValue);
        short[] actorIndexes;
        GameUtils.shuffle(actorIndexes = new short[]{0, 1, 2, 3, 4, 5}, actorIndexes.length);

        // put the player's portrait on the row of the player's value
        for (int i = 0; i < actorIndexes.length; i++) {
            if (actorIndexes[i] == GameUtils.athlete % 6) {
                short swapped = actorIndexes[baseIndex];
                actorIndexes[baseIndex] = (short) (GameUtils.athlete % 6);
                actorIndexes[i] = swapped;
            }
        }

        // Each rival face becomes its index plus six times a roll from 0 to 2. The player's row
        // gets the athlete index itself.
        for (int i = 0; i < actorIndexes.length; i++) {
            if (actorIndexes[i] != GameUtils.athlete % 6) {
                actorIndexes[i] = (short) (actorIndexes[i] + 6 * GameUtils.randomInRange(0, 2, true));
            } else {
                actorIndexes[i] = (short) GameUtils.athlete;
            }
        }

        for (int i = 0; i < 6; ++i) {
            char[] buffer = new char[10];
            buffer = formatText(values[i], buffer, format);
            // Rows at or above markFrom are flagged 1. The player's row uses page text 85 and the
            // others 86, and the player's text is kept in scratchBuffer.
            byte value = (byte) (values[i] >= markFrom ? 1 : 0);
            GameUtils.actors[i].setText(i + 1, GameUtils.pageText[baseIndex == i ? 85 : 86], actorIndexes[i], buffer, value);
            if (i == baseIndex) {
                GameUtils.scratchBuffer = buffer;
            }
        }
    }

    public final int run() {
        // result starts at -1. A menu pass that resumes sets it to 0, as does finish, while a
        // positive menu choice breaks the loop and is returned.
        result = -1;
        this.leftLabel = GameUtils.newActor();
        this.rightLabel = GameUtils.newActor();
        this.centerLabel = GameUtils.newActor();
        this.textBox = GameUtils.newActor();
        this.leftLabel.setOffset(108, 20);
        this.leftLabel.moveTo(GameUtils.halfWidth, GameUtils.bottomY);
        this.rightLabel.setOffset(108, 20);
        this.rightLabel.moveTo(GameUtils.halfWidth, GameUtils.bottomBarY);
        this.centerLabel.setOffset(108, 82);
        this.centerLabel.moveTo(GameUtils.halfWidth, GameUtils.halfHeight);
        this.leftScore = new char[10];
        this.rightScore = new char[10];
        this.glyphs = new char[5][];
        try {
            // loadAssets runs only while layer is null, so later runs reuse loaded assets; a new
            // empty TileMap is used if it sets none.
            if (this.layer == null) {
                this.loadAssets();
                if (this.layer == null) {
                    this.layer = new TileMap();
                }
            }
            // reset registers sprites and effects into these fresh lists, which are then copied
            // into the arrays the base updateSprites walks. reset must therefore run between these
            // steps.
            this.layer.spriteList = new Vector();
            this.layer.sprites = null;
            this.layer.effectList = new Vector();
            this.layer.effects = null;
            this.phase = 0;
            if (this.layer != null) {
                this.layer.clampTileOffset(0, 0);
            }
            this.reset();
            if (this.hasHud) {
                // With a HUD the layer stops 14 px above the bottom, the height of the bar paint
                // draws.
                this.layer.setBounds(0, 0, GameUtils.screenWidth, GameUtils.screenHeight - 14);
            }
            this.finished = false;
            this.layer.sprites = new Sprite[this.layer.spriteList.size()];
            this.layer.spriteList.copyInto(this.layer.sprites);
            this.layer.effects = new Actor[this.layer.effectList.size()];
            this.layer.effectList.copyInto(this.layer.effects);
            this.stage = GameUtils.getTableValue(this.level, this.selected);
            // menuWidth serves as the formatText mode for the stage and menuY texts shown in the
            // HUD.
            GameScreenBase.formatText(this.stage, this.leftScore, this.menuWidth);
            GameScreenBase.formatText(this.menuY, this.rightScore, this.menuWidth);
            int keys = 0;
            GameUtils.startTimer();
            GameUtils.clearKeys();
            // Screens with a negative level skip both the intro and the results cards.
            if (this.level >= 0) {
                GameUtils.counter = 0;
                this.state = 0;
                this.leftLabel.titleText = GameUtils.pageText[54 + this.level];
                this.centerLabel.titleText = GameUtils.pageText[65 + this.level];
                this.rightLabel.titleText = GameUtils.pageText[83];
                // A zero-length update positions the sprites for the intro card before the wait
                // for fire.
                this.updateSprites(0);
                this.keyReader.refresh();
                this.keyReader.waitForKey(0, GameCanvasBase.KEY_FIRE);
            }
            this.state = 1;
            GameUtils.clearKeys();
            this.scrollPos = 0;
            this.firstPaint = true;
            while (!this.finished) {
                keys = this.keyReader.keyChecker();
                if (this.inputEnabled) {
                    GameUtils.counter = 5;
                    // Pause or enter opens the menu. A positive result leaves the loop; otherwise
                    // frameDelta discards the time spent in the menu.
                    if ((keys & (GameCanvasBase.KEY_UNPAUSE | GameCanvasBase.KEY_ENTER)) != 0) {
                        this.result = this.runChoice();
                        GameUtils.counter = 0;
                        GameUtils.frameDelta();
                        GameUtils.clearKeys();
                        if (this.result > 0) break;
                        this.firstPaint = true;
                    }
                }
                this.frameStep = GameUtils.frameDelta();
                // The cap keeps a slow frame from moving everything by one large step.
                if (this.frameStep > 80) {
                    this.frameStep = 80;
                }
                this.scrollPos += this.frameStep;
                this.charsLeft -= this.frameStep;
                if (this.charsLeft > 0) {
                    this.textBox.visible = true;
                } else {
                    this.textBox.visible = false;
                }
                int outKeys = this.onTick(keys);
                this.keyReader.isKeyPressed(outKeys);
                // If onTick called finish, the delay countdown and the sprite update are skipped
                // for that tick.
                if (!this.finished) {
                    this.delay -= this.frameStep;
                    this.updateSprites(this.frameStep);
                }
                this.keyReader.refresh();
                GameUtils.sleep(2L);
                // fastForward is cleared only when it is set and the loop is ending.
                if (!fastForward || !this.finished) continue;
                fastForward = false;
            }
            // The results card appears only after a normal finish, not after quitting through the
            // menu.
            if (this.result == 0 && this.level >= 0) {
                GameUtils.counter = 0;
                this.state = 2;
                GameUtils.clearKeys();
                this.updateSprites(0);
                this.leftLabel.titleText = GameUtils.pageText[this.playerWon ? 8 : 9];
                this.rightLabel.titleText = GameUtils.pageText[10];
                this.centerLabel.titleText = null;
                this.keyReader.refresh();
                this.keyReader.waitForKey(0, GameCanvasBase.KEY_FIRE);
            }
        } catch (Exception ignored) {
        }
        // Any exception ends the screen early; the result reached so far is returned.
        return this.result;
    }

    /**
     * Returns the chosen entry index, or -1 when allowCancel is set and enter is pressed. paint
     * draws the entry under the cursor while pending is 1, and animate keeps updateSprites running
     * under the menu.
     */
    public final int chooseEntry(char[] pages, int initialCursor, int left, int top, int digitCount, int duration, int boxHeight, boolean animate, boolean allowCancel, char[] promptText) {
        this.pending = 1;
        this.menuText = pages;
        this.cursorMax = 1;
        this.cursor = initialCursor;
        this.menuLeft = left;
        this.menuTop = top;
        this.menuCode = 108;
        // boxHeight is stored here; together with menuCode it makes paint draw menuBox, plus the
        // prompt when promptText is given.
        this.menuDuration = boxHeight;
        this.promptText = promptText;
        if (allowCancel) {
            GameUtils.counter = 2;
        }
        // entries are separated by 'N'
        for (int i = 0; i < pages.length; i++) {
            if (pages[i] != 'N') continue;
            ++this.cursorMax;
        }
        int menuKeys = GameCanvasBase.KEY_UK | GameCanvasBase.KEY_DK | GameCanvasBase.KEY_FIRE | GameCanvasBase.KEY_ENTER;
        this.keyReader.setKeyStates(menuKeys);
        int keys = 0;
        GameUtils.frameDelta();
        this.menuBox = GameUtils.newActor();
        this.menuBox.setOffset(108, boxHeight);
        this.menuBox.moveTo(left, top);
        while ((keys & GameCanvasBase.KEY_FIRE) == 0) {
            int frameDelta = GameUtils.frameDelta();
            if (animate) {
                this.updateSprites(frameDelta);
            }

            keys = this.keyReader.checkKeyState();

            // Up and down clamp to 0..cursorMax-1. Landing on an entry that begins with 'I' ends
            // this pass early, before the redraw and the sleep.
            if ((keys & GameCanvasBase.KEY_UK) != 0) {
                this.keyReader.setKeyStates(menuKeys);
                --this.cursor;
                if (this.cursor < 0) {
                    this.cursor = 0;
                } else if (pages[GameScreenBase.skipSegments(pages, this.cursor)] == 'I') {
                    continue;
                }
            }

            if ((keys & GameCanvasBase.KEY_DK) != 0) {
                this.keyReader.setKeyStates(menuKeys);
                ++this.cursor;
                if (this.cursor >= this.cursorMax) {
                    this.cursor = this.cursorMax - 1;
                } else if (pages[GameScreenBase.skipSegments(pages, this.cursor)] == 'I') {
                    continue;
                }
            }

            if (allowCancel && (keys & GameCanvasBase.KEY_ENTER) != 0) {
                this.cursor = -1;
                break;
            }
            this.keyReader.refresh();
            this.redraw = true;

            GameUtils.sleep(2L);
        }

        // Clearing pending and menuText stops paint from drawing the menu.
        this.menuBox = null;
        this.pending = 0;
        this.menuText = null;
        return this.cursor;
    }

    /**
     * Steps past total 'N' separators to the start of that entry, or returns -1 once no further
     * separator is found; "ANBNC" with total 2 gives 4.
     */
    private static int skipSegments(char[] pages, int total) {
        int position = 0;
        for (int i = 0; i < total && position != -1; i++) {
            position = GameUtils.indexOfNewline(pages, 'N', position);
            if (position == -1) continue;
            ++position;
        }
        return position;
    }

    /**
     * Runs the pause menu until it is left and returns 0 to resume, or 3 or 4 once confirmed.
     * Choices 1 and 2 act, then show the menu again with the cursor where it was.
     */
    private int runChoice() {
        GameCanvasBase.needFPS = true;
        int initialCursor = 0;
        int choice;
        do {
            // Entry "#0" shows the current sound state and is refreshed on every pass.
            this.glyphs[0] = GameUtils.soundEnabled ? GameUtils.pageText[17] : GameUtils.pageText[16];

            // Screens with a negative level use page 25, whose choices above 0 are raised by 1 to
            // match page 26's numbering.
            int pageIndex = this.level >= 0 ? 26 : 25;
            initialCursor = choice = this.chooseEntry(GameUtils.pageText[pageIndex], initialCursor, GameUtils.halfWidth, GameUtils.halfHeight, 0, 108, 54, false, true, null);
            if (pageIndex == 25 && choice > 0) {
                ++choice;
            }
            // Both 0 and -1 close the menu and resume.
            if (choice <= 0) {
                break;
            }
            if (choice == 1) {
                // Shows the intro card again until fire or unpause, then restores the previous
                // state.
                int state = this.state;
                GameCanvasBase.needFPS = false;
                this.state = 0;
                this.rightLabel.titleText = GameUtils.pageText[10];
                this.keyReader.refresh();
                this.keyReader.waitForKey(0, GameCanvasBase.KEY_FIRE | GameCanvasBase.KEY_UNPAUSE);
                this.state = state;
                GameCanvasBase.needFPS = true;
            }
            if (choice == 2) {
                GameUtils.setSoundEnabled(!GameUtils.soundEnabled);
            }
            // choices 3 and 4 ask for confirmation before leaving the menu
        } while (choice != 3 && choice != 4 || this.chooseEntry(GameUtils.pageText[24], 0, GameUtils.halfWidth, GameUtils.halfHeight, 0, 108, 84, false, true, GameUtils.pageText[choice == 3 ? 23 : 22]) != 0);
        GameCanvasBase.needFPS = false;
        return choice == -1 ? 0 : choice;
    }

    int getMenuX() {
        return this.menuX;
    }

    abstract void loadAssets();

    abstract void reset();

    public void updateSprites(int deltaMs) {
        // Advances every registered sprite and passes the elapsed time to every effect, using the
        // arrays built in run.
        for (int i = 0; i < this.layer.sprites.length; i++) {
            this.layer.sprites[i].advance(deltaMs);
        }

        for (int i = 0; i < this.layer.effects.length; i++) {
            this.layer.effects[i].onResize(deltaMs);
        }
    }

    /**
     * Gets the polled keys each tick and returns the mask run passes to isKeyPressed; this default
     * returns 0.
     */
    public int onTick(int keys) {
        return 0;
    }

    final void drawLabels(Graphics g, boolean full) {
        GameUtils.drawBottomBar(g, full ? 0 : 1);
        this.leftLabel.draw(g);
        this.rightLabel.draw(g);
    }

    final void paint(Graphics g) {
        // The screen is cleared to black only on the first paint after run starts or a menu
        // closes.
        if (this.firstPaint) {
            g.setColor(0);
            g.fillRect(0, 0, GameUtils.screenWidth, GameUtils.screenHeight);
            this.firstPaint = false;
        }
        this.drawLayer(g);

        if (this.textBox.visible) {
            this.textBox.draw(g);
        }

        if (this.state == 1) {
            // Bar layout: 14 px high, with dividers 41 px from each edge. The right score is drawn
            // against screenWidth - 10, and its glyph is placed left of it using the measured
            // score width.
            if (this.hasHud && this.redraw) {
                GameUtils.clipToScreen(g);
                g.setColor(0);
                g.fillRect(0, GameUtils.screenHeight - 14, GameUtils.screenWidth, 14);
                g.setColor(9803157);
                g.fillRect(0, GameUtils.screenHeight - 14 + 1, GameUtils.screenWidth, 1);
                int rightDividerX = GameUtils.screenWidth - 41 - 1;
                int dividerY = GameUtils.screenHeight - 9;
                g.drawLine(41, dividerY, 41, dividerY + 6);
                g.drawLine(rightDividerX, dividerY, rightDividerX, dividerY + 6);
                int bottomEdge = GameUtils.screenHeight - 2;
                int glyphY = GameUtils.screenHeight - 3;
                GameUtils.drawTextRange(5, g, this.leftGlyph, 10, glyphY, 36, 0, 0);
                GameUtils.drawTextRange(0, g, this.leftScore, 17, bottomEdge, 36, 0, 0);
                int rightScoreWidth = GameUtils.measureText(this.rightScore, 0, 0, this.rightScore.length, 0, 0);
                GameUtils.drawTextRange(0, g, this.rightScore, GameUtils.screenWidth - 10, bottomEdge, 40, 0, 0);
                GameUtils.drawTextRange(5, g, this.rightGlyph, GameUtils.screenWidth - rightScoreWidth - 7 - 10 + 1, glyphY, 36, 0, 0);
                if (this.bonusCount > 0) {
                    short[] frameSrc = this.bannerFrames;
                    int gap = 2;
                    // Centres the icons: 3 icons 10 wide with gap 2 give (30 + 4) / 2 = 17, so
                    // drawing starts at halfWidth - 17.
                    int totalWidth = (frameSrc[2] * this.bonusCount + gap * (this.bonusCount - 1)) / 2;
                    int startX = GameUtils.halfWidth - totalWidth;
                    GameUtils.clipToScreen(g);
                    for (int i = 1; i <= this.bonusCount; ++i) {
                        Sprite.drawSourceRect(this.banner, g, frameSrc, 0, startX, GameUtils.screenHeight - frameSrc[3], 20);
                        startX += frameSrc[2] + gap;
                    }
                }
                this.redraw = false;
            }
            if (this.overlay != null) {
                this.overlay.draw(g);
            }

            if (this.showBadge) {
                int iconWidth = GameUtils.lifeIcon.getWidth();
                GameUtils.clipToScreen(g);
                // Life icons run leftwards from the right edge, each iconWidth + 2 apart; the
                // score text sits at the top left.
                for (int i = 1; i <= GameUtils.lives; i++) {
                    int cursorX = GameUtils.screenWidth - 7 + 2 - i * (iconWidth + 2);
                    g.drawImage(GameUtils.lifeIcon, cursorX, 7, 20);
                }
                GameUtils.drawTextRange(0, g, this.titleText, 7, 7, 20, 0, 0);
            }

            this.drawHint(g);
        } else if (this.state == 0 || this.state == 2) {
            this.drawLabels(g, true);
            this.centerLabel.draw(g);

            if (this.state == 2) {
                int boxTop = this.centerLabel.drawY;
                int boxSize = this.centerLabel.y;
                // Spreads six rows over the box size minus 16: for 82 the spacing is 66 / 5 = 13,
                // and half the leftover 1 (0) offsets the first row.
                int rowSpacing = (boxSize - 16) / 5;
                int firstRowY = boxTop + (boxSize - 16 - rowSpacing * 5 >> 1);
                for (int i = 0; i < 6; ++i) {
                    MessageBox actor = GameUtils.actors[i];
                    actor.setOffset(this.leftLabel.x, 16);
                    actor.setAnchor(17);
                    actor.moveTo(GameUtils.halfWidth, firstRowY + i * rowSpacing);
                    actor.visible2 = false;
                    actor.draw(g);
                }
                GameUtils.clipToScreen(g);
                g.setColor(6513507);
                // Five separator lines, 96 px long and 13 px apart, start 14 px below the box top.
                int lineX = this.centerLabel.drawX + 6;
                int lineY = this.centerLabel.drawY + 14;
                for (int i = 0; i < 5; ++i) {
                    g.drawLine(lineX, lineY, lineX + 96, lineY);
                    lineY += 13;
                }
            }
        }

        // While runChoice has needFPS set, the footer image is tiled over the whole screen.
        if (GameCanvasBase.needFPS) {
            GameUtils.tileImage(g, GameUtils.footerImage, 0, 0, GameUtils.screenWidth, GameUtils.screenHeight);
        }
        if (this.pending > 0) {
            // Only the entry under the cursor is drawn, from its start to the next 'N' or to the
            // end of the text.
            int textStart = GameScreenBase.skipSegments(this.menuText, this.cursor);
            int lineEnd = GameUtils.indexOfNewline(this.menuText, 'N', textStart);
            if (lineEnd == -1) {
                lineEnd = this.menuText.length;
            }
            int localTop = this.menuTop;
            if (this.menuCode > 0 && this.menuDuration > 0) {
                this.menuBox.draw(g);
                if (this.promptText != null) {
                    // The prompt sits above the entry at a height from multiplyFixed(boxHeight,
                    // 200), and the entry moves down by the same amount.
                    int promptHeight = GameUtils.multiplyFixed(this.menuDuration, 200);
                    GameUtils.drawWrappedPage(g, this.promptText, 0, 0, GameUtils.screenHeight, this.menuLeft, localTop - promptHeight, 3, 0, 8, 0);
                    localTop += promptHeight;
                }
            }
            int lineLen = lineEnd - textStart;
            // "#<digit>" refers to an entry of glyphs
            if (this.menuText[textStart] == '#') {
                // The digit char minus 48 is the glyphs index, so "#0" picks entry 0.
                int labelIndex = this.menuText[textStart + 1] - 48;
                GameUtils.drawTextRange(0, g, this.glyphs[labelIndex], this.menuLeft, localTop, 3, 0, 0);
            } else {
                GameUtils.drawFontText(0, g, this.menuText, textStart, textStart, lineLen, this.menuLeft, localTop, 3, 0, 0);
            }
            // Markers 11 px above and below show that entries exist before or after the cursor.
            if (this.cursor > 0) {
                GameUtils.drawTextRange(0, g, GameUtils.openAngle, this.menuLeft, localTop - 11, 3, 0, 0);
            }
            if (this.cursor < this.cursorMax - 1) {
                GameUtils.drawTextRange(0, g, GameUtils.closeAngle, this.menuLeft, localTop + 11, 3, 0, 0);
            }
        }
    }

    final void drawHint(Graphics g) {
        if (this.hintText != null) {
            // Sits just above the 14 px HUD bar when there is one, otherwise at the bottom edge.
            GameUtils.drawTextRange(2, g, this.hintText, this.titleX, GameUtils.screenHeight - (this.hasHud ? 14 : 0) - 1, this.titleWidth, 7, 0);
        }
    }

    void drawLayer(Graphics g) {
        this.layer.paint(g);
    }
}

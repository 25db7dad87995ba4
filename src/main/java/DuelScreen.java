/*
 * Runs a one-on-one duel between a player-controlled sprite and a computer-controlled copy of it
 * on a tile map. loadAssets reads the map, the sprite and the per-frame tables, and reset applies
 * the difficulty row chosen by selected. On each tick, onTick feeds the player's keys and
 * synthetic AI key bits through applyControls. updateSprites then resolves hits, counts points,
 * advances and clamps both sprites and moves the camera. When a side leads with 7 or more points,
 * an end animation plays, then a 3000 ms delay, the results table and finish.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class DuelScreen extends GameScreenBase {
    private Sprite playerSprite;
    private Sprite enemySprite;
    /**
     * Per-frame tables shared by both sprites. playerHeights is the width of the body range that
     * can be struck, playerRows is the reach of an attack (0 means the frame does not attack), and
     * enemyHits is a flag per frame.
     */
    private short[] playerHeights;
    private short[] playerRows;
    private short[] enemyHits;
    /**
     * Horizontal step for each state and frame, applied once per frame change by clampSprite; a
     * null row or a short row means no step.
     */
    private short[][] pattern;
    /**
     * leftWins counts points scored by the player and rightWins points scored by the computer
     * side; both feed the score text and the end checks.
     */
    private int leftWins;
    private int rightWins;
    /**
     * Difficulty tables, each indexed by selected (0 to 3) in reset: think interval in ms, guard
     * roll, move roll, sprite speed and aggression roll.
     */
    private int[] speedTable = new int[]{100, 60, 40, 20};
    private int[] hitChances = new int[]{70, 75, 80, 90};
    private int[] strikeRates = new int[]{5, 8, 10, 15};
    private int[] timings = new int[]{1400, 1450, 1500, 1550};
    private int[] dropChances = new int[]{20, 40, 50, 70};
    /**
     * Horizontal limits for both sprites, read from the map; movement keys stop at them and
     * clampSprite pins positions into them.
     */
    private int minX;
    private int maxX;
    private int aggression;
    private int thinkTimer;
    private int thinkInterval;
    private int guardChance;
    private int dodgeChance;
    private int attackTiming;

    /**
     * Scores 200 per player point minus 100 per computer point, clamped to 0..3000; for example, 7
     * to 3 gives 1400 - 300 = 1100.
     */
    @Override
    final int getMenuX() {
        return GameUtils.clamp(this.leftWins * 200 - this.rightWins * 100, 0, 3000);
    }

    /**
     * Player keys and the AI's synthetic bits both pass through here. Left and right are requested
     * only while the sprite is inside minX..maxX.
     */
    private void applyControls(Sprite body, int keys) {
        if ((keys & GameCanvasBase.KEY_LK) != 0 && body.x > this.minX) {
            body.tryLink(3);
        }
        if ((keys & GameCanvasBase.KEY_RK) != 0 && body.x < this.maxX) {
            body.tryLink(4);
        }
        if ((keys & GameCanvasBase.KEY_UK) != 0) {
            body.tryLink(5);
        }
        if ((keys & GameCanvasBase.KEY_FIRE) != 0) {
            body.tryLink(2);
        }
    }

    private void clampSprite(Sprite body) {
        int state = body.state;
        int frame = body.frameIdx;
        // Skips when no new frame was shown, or when the pattern has no entry for this state and
        // frame.
        if (!body.frameAdvanced || state < 0
                || state >= this.pattern.length
                || this.pattern[state] == null
                || frame >= this.pattern[state].length) {
            return;
        }
        body.moveRelative(this.pattern[state][frame], 0);
        // Clearing the flag keeps the same step from being applied again before the next frame
        // change.
        body.frameAdvanced = false;
        if (body.x < this.minX) {
            body.moveTo(this.minX, body.y);
        }
        if (body.x > this.maxX) {
            body.moveTo(this.maxX, body.y);
        }
    }

    /**
     * Start of a range localW wide: when facing is 2 the range sits against the sprite's right
     * edge, so x 40, width 30 and localW 10 give 60.
     */
    private static int getEffectiveX(Sprite body, int localW) {
        return body.x + (body.facing == 2 ? body.width - localW : 0);
    }

    /**
     * Inclusive test, so touching ranges count: [10,15] and [15,20] overlap. The range that starts
     * further left is checked against the other's start.
     */
    private boolean rangesOverlap(Sprite first, int wA, Sprite second, int wB) {
        int left = DuelScreen.getEffectiveX(first, wA);
        int right = DuelScreen.getEffectiveX(second, wB);
        if (left < right) {
            return left + wA >= right;
        }
        return right + wB >= left;
    }

    /**
     * Writes the score as two two-digit fields around a dash; hintText is allocated in reset, so
     * this must run after that.
     */
    private void refreshScoreText() {
        GameUtils.writeNumber(this.hintText, this.leftWins, 0, 2, false);
        this.hintText[2] = '-';
        GameUtils.writeNumber(this.hintText, this.rightWins, 3, 2, false);
    }

    /**
     * Hit tests use the frames from before this tick's advance; the end checks run before the
     * sprites move.
     */
    @Override
    public final void updateSprites(int deltaMs) {
        int hero = this.playerSprite.frame;
        int enemy = this.enemySprite.frame;
        int heroW = GameUtils.shortAt(this.playerRows, hero, 0);
        int enemyW = GameUtils.shortAt(this.playerRows, enemy, 0);
        // A hit needs a non-zero reach in the attacker's frame that overlaps the body width of the
        // target's frame.
        boolean heroHits = heroW > 0 && this.rangesOverlap(this.playerSprite, heroW, this.enemySprite, GameUtils.shortAt(this.playerHeights, enemy, 0));
        boolean enemyHits = enemyW > 0 && this.rangesOverlap(this.enemySprite, enemyW, this.playerSprite, GameUtils.shortAt(this.playerHeights, hero, 0));
        if (heroHits) {
            // If the struck frame is flagged 1, the attacker also gets link 6 and a sound plays;
            // the target always gets link 1.
            if (this.enemyHits[enemy] == 1) {
                GameUtils.playSound(-1);
                this.playerSprite.tryLink(6);
            }
            this.enemySprite.tryLink(1);
        }
        if (enemyHits) {
            if (this.enemyHits[hero] == 1) {
                GameUtils.playSound(-1);
                this.enemySprite.tryLink(6);
            }
            this.playerSprite.tryLink(1);
        }
        // A change into state 4 or 12 scores one point for the other side; clearing changed stops
        // the same change from scoring again.
        if (this.enemySprite.changed && (this.enemySprite.state == 4 || this.enemySprite.state == 12)) {
            GameUtils.playSound(-1);
            ++this.leftWins;
            this.refreshScoreText();
            this.enemySprite.changed = false;
        }
        if (this.playerSprite.changed && (this.playerSprite.state == 4 || this.playerSprite.state == 12)) {
            if (this.enemySprite.changed) {
                GameUtils.playSound(-1);
            }
            ++this.rightWins;
            this.refreshScoreText();
            this.playerSprite.changed = false;
        }
        // Starts only when the leader has 7 or more and its sprite is back in the state reset gave
        // it; setState leaves that state, so the delay is set once.
        if (this.leftWins > this.rightWins && this.leftWins >= 7 && this.playerSprite.state == 0) {
            this.playerSprite.setState(16);
            this.setDelay(3000);
        }
        if (this.rightWins > this.leftWins && this.rightWins >= 7 && this.enemySprite.state == 8) {
            this.enemySprite.setState(19);
            this.setDelay(3000);
        }
        if (this.isDelayOver() && (this.playerSprite.state == 16 || this.enemySprite.state == 19)) {
            boolean won = this.leftWins > this.rightWins;
            // The player scores 100 on a win and 0 on a loss, ranked against rivals of 50 plus a
            // roll up to 50; rows 0 to 2 get '1' and rows 3 to 5 get '0'.
            this.showResults(won ? 100 : 0, 50, 50, true, 0, 200, 50);
            for (int i = 0; i < 6; ++i) {
                GameUtils.actors[i].lines[4][0] = (char) (i < 3 ? 49 : 48);
            }
            this.finish(won);
        }
        this.playerSprite.advance(deltaMs);
        this.enemySprite.advance(deltaMs);
        this.clampSprite(this.playerSprite);
        this.clampSprite(this.enemySprite);
        this.updateCamera(deltaMs);
    }

    private void updateCamera(int deltaMs) {
        // Midpoint minus half the screen width, but never right of the player's x. For example, x
        // 100 and 300 with halfWidth 120 give 80.
        int targetCenter = (this.playerSprite.x + this.enemySprite.x >> 1) - GameUtils.halfWidth;
        if (targetCenter > this.playerSprite.x) {
            targetCenter = this.playerSprite.x;
        }
        this.layer.setTarget(targetCenter, this.playerSprite.y - GameUtils.screenHeight + 30);
        // The step is deltaMs * 2000, so a call with 0 only sets the target.
        this.layer.moveTowardTarget(deltaMs * 2000);
    }

    @Override
    public final int onTick(int keys) {
        int filteredKeys = keys;

        // Once one side has 7 or more and the score is not tied, neither sprite gets controls.
        if (this.leftWins != this.rightWins && (this.leftWins >= 7 || this.rightWins >= 7)) {
            return filteredKeys;
        }

        // When the computer is less than 50 px to the right and right is held, 16 is taken off the
        // mask before the player's controls are applied.
        if (this.enemySprite.x - this.playerSprite.x < 50 && (filteredKeys & GameCanvasBase.KEY_RK) != 0) {
            filteredKeys -= 16;
        }

        this.applyControls(this.playerSprite, filteredKeys);

        Sprite self = this.enemySprite;
        Sprite opp = this.playerSprite;
        int next = 0;
        int oppFrame = opp.frame;
        int dodge;
        int attack;
        // The two bit values swap by side, so each keeps its meaning relative to where the
        // opponent stands.
        if (self.x < opp.x) {
            dodge = 16;
            attack = 8;
        } else {
            dodge = 8;
            attack = 16;
        }

        // Fixed bands set a bit on every tick: beyond 87 the first bit, under 63 the second,
        // between them neither.
        int dist = Math.abs(self.x - opp.x);
        if (dist > 87) {
            next |= dodge;
        }
        if (dist < 63) {
            next |= attack;
        }
        this.thinkTimer -= this.frameStep;
        // Random rolls happen only every thinkInterval ms: every 100 ms at difficulty 0, every 20
        // ms at difficulty 3.
        if (this.thinkTimer <= 0) {
            this.thinkTimer = this.thinkInterval;
            if (self.state > 20 && GameUtils.randomInRange(0, 100, true) < this.aggression) {
                next |= 0x20;
            }
            // guardChance is divided by 3 here, so at difficulty 0 the roll is against 70 / 3 =
            // 23. The opponent's frame flag (2 or 5) decides which rolls apply.
            if (dist > 75 && this.enemyHits[oppFrame] != 2 && this.enemyHits[oppFrame] != 5 && GameUtils.randomInRange(0, 100, true) < this.guardChance / 3) {
                next |= dodge;
            }
            if (dist < 82 && this.enemyHits[oppFrame] == 2 && GameUtils.randomInRange(0, 100, true) < this.guardChance) {
                next |= 2;
            }
            if (dist < 78 && GameUtils.randomInRange(0, 100, true) < this.dodgeChance) {
                next |= 0x20;
            }
        }

        self = this.enemySprite;
        this.applyControls(self, next);
        return filteredKeys;
    }

    @Override
    public final void reset() {
        this.hasHud = false;
        this.hintText = new char[10];
        this.attackTiming = this.timings[this.selected];
        this.thinkInterval = this.speedTable[this.selected];
        this.guardChance = this.hitChances[this.selected];
        this.dodgeChance = this.strikeRates[this.selected];
        this.aggression = this.dropChances[this.selected];
        this.playerSprite.setState(0);
        this.enemySprite.setState(8);
        this.playerSprite.setSpeed(this.timings[this.selected > 0 ? this.selected - 1 : 0]);
        this.enemySprite.setSpeed(this.attackTiming);
        this.layer.addPlacedSprite(this.playerSprite, 0);
        this.layer.addPlacedSprite(this.enemySprite, 1);
        this.leftWins = 0;
        this.rightWins = 0;
        this.refreshScoreText();
        this.updateCamera(0);
        // updateCamera(0) only sets the target; clampTileOffset is then given that target for the
        // first frame.
        this.layer.clampTileOffset(this.layer.targetTileX, this.layer.targetTileY);
    }

    @Override
    public final void loadAssets() {
        this.level = 3;
        this.layer = TileMap.createMap(126);
        this.layer.loadTileset(131, 0);
        Sprite weapon = Sprite.load(139, 140);
        this.playerSprite = Sprite.load(133, -1);
        byte[] palette = GameUtils.resources.readBytes(134);
        GameUtils.resources.seekTo(135);
        this.pattern = GameUtils.resources.readShortLayers(1);
        this.playerHeights = GameUtils.resources.readShortArray(1);
        this.playerRows = GameUtils.resources.readShortArray(1);
        this.enemyHits = GameUtils.resources.readShortArray(1);

        this.playerSprite.children[0] = weapon;
        this.playerSprite.visible = false;

        // The computer sprite copies the player sprite, shares its weapon child, and gets its
        // image from the palette bytes patched with tableC[0].
        this.enemySprite = new Sprite();
        this.enemySprite.copyFrom(this.playerSprite);
        this.enemySprite.children[0] = weapon;
        this.enemySprite.width = 0;
        this.enemySprite.visible = false;

        this.minX = this.layer.secondaryLayer[0][0];
        this.maxX = this.layer.secondaryLayer[0][1];

        this.playerSprite.image = Image.createImage(palette, 0, palette.length);
        this.enemySprite.image = GameUtils.createPatchedImage(palette, GameUtils.tableC[0]);
    }

    @Override
    public final void drawLayer(Graphics g) {
        super.drawLayer(g);
        this.playerSprite.paintChildren(g, this.layer.viewX, this.layer.viewY, this.layer.viewWidth, this.layer.viewHeight, this.layer.tileX, this.layer.tileY);
    }
}

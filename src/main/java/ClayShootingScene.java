/*
 * A shooting minigame in which waves of sprites cross a tile map and the player hits them by
 * pressing keys mapped to a 3×3 grid of screen cells. updateSprites runs a phase machine: phase 0
 * spawns the next wave, phase 1 waits and may show a wave banner, phase 3 plays a sound before
 * release, phase 2 moves sprites until every one is retired, and phase 5 shows results and
 * finishes. onTick handles the keys only in phase 2, spending one shot per key and testing sprites
 * against the chosen cell, then steers the camera toward the flying sprites. loadAssets must run
 * before reset, which uses the sprites and layer it builds.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class ClayShootingScene extends GameScreenBase {
    private Sprite player;

    private Sprite[] sprites;

    private Image tileImage;

    private Image flashImage;

    /**
     * Four ints per sprite: [0] signed horizontal speed, [1] the value fed to computeOffset, [2]
     * the frame rate, [3] the accumulated frame time.
     */
    private int[][] spriteStates;

    /**
     * Four edges that split the board into three columns; yBounds does the same for rows.
     */
    private int[] xBounds;

    private int[] yBounds;

    private int activeCount;

    private boolean hitFlag;

    private int flashTimer;

    private int hitX;

    private int hitY;

    /**
     * One row per selected level, each entry being the sprite count of one wave; the first row
     * sums to 27, and no wave exceeds the 8 pooled sprites.
     */
    private int[][] levelSizes = { { 2, 2, 2, 3, 3, 3, 4, 4, 4 }, { 3, 3, 3, 4, 4,
        4, 5, 5, 5 }, { 4, 4, 4, 5, 5, 5, 6, 6, 6 },
            { 6, 6, 6, 6, 6, 6, 6, 6, 6 } };

    private int totalTargets;

    private int clearedTargets;

    private int[] waves;

    private int waveIndex;

    // Key bits mapped to board cells; column and row of each cell follow below
    private int[] maskBits = { -1, 2048, 2, 4096, 8, 32, 16, 8192, 4, 16384 };

    private int[] maskCol = { 0, 0, 1, 2, 0, 1, 2, 0, 1, 2 };

    private int[] maskRow = { 0, 0, 0, 0, 1, 1, 1, 2, 2, 2 };

    /**
     * Scales the hit ratio to 0..3000, for example 13 of 27 gives 3000*13/27 = 1444; a zero total
     * divides by 100 instead of zero.
     */
    final int getMenuX() {
        
        int denom = totalTargets > 0 ? totalTargets : 100;
        return 3000 * clearedTargets / denom;
    }

    /**
     * Seven lanes of width march are centred on player.x; with march 40 and player.x 100 the strip
     * starts at -40, so screenX 60 gives lane (60+40)/40 = 2, clamped to 0..6.
     */
    private void positionPlayer(int screenX, int row, boolean silent) {
        int march = row == 0 ? 60 : row == 1 ? 60 : 40;

        if (silent || player.state <= 6) {
            int lane = (screenX - (player.x - 7 * march / 2)) / march;
            player.setState(GameUtils.clamp(lane, 0, 6));
        }
    }

    public final void updateSprites(int dt) {
        // The flash is drawn while this stays positive.
        flashTimer -= dt;
        player.advance(dt);
        positionPlayer(layer.tileX + GameUtils.halfWidth, 2, false);

        // hitFlag is set by onTick; restarting the timer here keeps the flash visible for 50 time
        // units after the latest hit.
        if (hitFlag) {
            flashTimer = 50;
            hitFlag = false;
        }

        if (phase == 1 && isDelayOver()) {
            // waveIndex was already advanced at spawn, so this tests the wave just spawned; waves
            // 0, 3 and 6 show the banner with number waveIndex/3+1, for example waveIndex 4 gives
            // 2.
            if ((waveIndex - 1) % 3 == 0) {
                showText(GameUtils.replaceFirst(GameUtils
                        .pageText[91], "#1",
                        "" + (waveIndex / 3 + 1)), 2000, false);
                setDelay(2000);
                phase = 3;
            } else {
                phase = 2;
            }

            // One shot per sprite in the wave.
            bonusCount = activeCount;
            redraw = true;
        }

        if (phase == 2 && isDelayOver()) {
            boolean allDone = true;

            for (int i = 0; i < activeCount; i++) {
                Sprite marcher = sprites[i];
                int[] stats = spriteStates[i];

                if (marcher.state >= 0) {
                    marcher.moveBy(stats[0] * dt, computeOffset(stats[1],
                            timeLimit, dt));
                    // stats[1] rises linearly; starting at -6000 with timeLimit 5, it reaches zero
                    // after 1200 time units.
                    stats[1] = stats[1] + timeLimit * dt;
                    stats[3] = stats[3] + stats[2] * dt;

                    // The frame index comes from the accumulated time divided by maxValue.
                    int frame = GameUtils.clamp(stats[3] / GameUtils.maxValue, 0,
                            marcher.frameSequences[marcher.animIndex].length);

                    // A sprite retires once it is more than 10 past either horizontal edge, or
                    // once stats[1] is non-negative and its y exceeds 90.
                    if (marcher.x <= layer.scaledWidth + 10 && marcher.x >= -10
                            && (stats[1] < 0 || marcher.y <= 90)) {
                        // Only unhit sprites are shown and have their frame driven here; hit
                        // sprites keep the state tryLink gave them.
                        if (marcher.state == 0) {
                            marcher.enabled = true;
                            marcher.setFrame(frame);
                        }
                    } else {
                        marcher.setState(-1);
                    }
                }

                // allDone survives only if every active sprite is retired, which sends the machine
                // back to phase 0 for the next wave.
                if (sprites[i].state != -1) {
                    sprites[i].advance(dt);
                    allDone = false;
                }
            }

            if (allDone == true) {
                phase = 0;
            }
        }

        if (phase == 3 && isDelayOver()) {
            GameUtils.playSound(-1);
            setDelay(500);
            phase = 2;
        }

        if (phase == 0) {
            if (waveIndex < waves.length) {
                activeCount = waves[waveIndex];
                ++waveIndex;

                for (int i = 0; i < activeCount; i++) {
                    // Only retired sprites are reused, so a sprite still finishing an earlier
                    // animation is not restarted.
                    if (sprites[i].state == -1) {
                        Sprite marcher = sprites[i];
                        int[] stats = spriteStates[i];
                        
                        int lane;
                        lane = GameUtils.randomInRange(0, 2, true);
                        marcher.setState(0);
                        marcher.enabled = false;
                        layer.placeSprite(marcher, lane);

                        // Lane 0 moves right and any other lane moves left.
                        stats[0] = GameUtils.randomInRange(4000,
                                6500, true)
                                * (lane == 0 ? 1 : -1);
                        stats[1] = -GameUtils.randomInRange(6000,
                                6000, true);
                        stats[2] = 100;
                        stats[3] = 0;
                    }
                }

                phase = 1;
                setDelay(2500);
            } else {
                // After the last wave the results are shown.
                phase = 5;
                setDelay(1500);
            }
        }

        if (phase == 5 && isDelayOver()) {
            menuX = clearedTargets;
            showResults(menuX, menuY, 5, true, 2, stage, menuY);
            // The stage passes when the hit count reaches the threshold set in reset.
            finish(clearedTargets >= menuY);
        }
    }

    /**
     * Returns the keys unchanged.
     */
    public final int onTick(int keys) {
        
        int masked = keys;

        for (int i = 0; i < maskBits.length; i++) {
            // Entry 0 of maskBits is negative and is always skipped; a key counts only in phase 2
            // while shots remain.
            if (phase == 2 && bonusCount > 0 && maskBits[i] >= 0
                    && (keys & maskBits[i]) != 0) {
                GameUtils.playSound(-1);
                --bonusCount;
                redraw = true;

                int col = maskCol[i];
                int row = maskRow[i];

                // The marker starts at the cell centre and moves to the sprite if one is hit.
                hitX = xBounds[col] + xBounds[col + 1] >> 1;
                hitY = yBounds[row] + yBounds[row + 1] >> 1;
                hitFlag = true;

                // silent makes the player turn toward the cell whatever its current state.
                positionPlayer(hitX + layer.tileX, row, true);
                player.tryLink(1);

                // At most one sprite is hit per key, the first flying sprite found inside the
                // cell.
                for (int j = 0; j < activeCount; j++) {
                    if (sprites[j].state == 0) {
                        int marcherX = sprites[j].x - layer.tileX;
                        int marcherY = sprites[j].y - layer.tileY;
                        boolean hit = sprites[j].state >= 0
                                && marcherX >= xBounds[col]
                                && marcherX <= xBounds[(col + 1)] && 
                                		marcherY >= yBounds[row]
                                && marcherY <= yBounds[(row + 1)];

                        if (hit) {
                            hitX = sprites[j].x - layer.tileX;
                            hitY = sprites[j].y - layer.tileY;
                            sprites[j].tryLink(sprites[j].frameIdx + 1);
                            ++clearedTargets;
                            break;
                        }
                    }
                }
            }
        }

        // Refreshes the HUD counter after any hits.
        runChoice();
        int heroX = 0;
        int heroY = 0;
        int marcherCount = 0;
         int speedSum = 0;

        // The camera aims at the mean position of flying sprites and moves at 3/4 of their mean
        // speed; with none flying, the speed is 0.
        for (int i = 0; i < activeCount; i++) {
            if (sprites[i].state == 0) {
                heroX += sprites[i].x;
                heroY += sprites[i].y;
                speedSum += Math.abs(spriteStates[i][0]);
                ++marcherCount;
            }
        }

        if (marcherCount > 0) {
            heroX /= marcherCount;
            heroY /= marcherCount;
            speedSum /= marcherCount;
            
            speedSum = speedSum * 3 / 4;
        }

        layer.setTarget(heroX - GameUtils.halfWidth, heroY
                - GameUtils.halfHeight);
        layer.moveTowardTarget(speedSum * frameStep);
        return masked;
    }

    public final void reset() {
        
        
        // Setup for the level in selected; it must follow loadAssets.
        menuWidth = 2;
        hasHud = true;
        hintText = new char[10];
        menuWidth = 2;
        timeLimit = 5;
        waveIndex = 0;
        waves = levelSizes[selected];
        clearedTargets = 0;
        totalTargets = 0;

        for (int i = 0; i < waves.length; i++) {
            totalTargets += waves[i];
        }

        runChoice();
        // The pass threshold, for example 27-8-0 = 19 for level 0 and 54-8-3 = 43 for level 3.
        menuY = totalTargets - 8 - selected;

        // Every sprite starts retired so that phase 0 can spawn the first wave.
        for (int i = 0; i < sprites.length; i++) {
            sprites[i].setState(-1);
            layer.addSprite(sprites[i]);
        }

        layer.addSprite(player);
        player.moveTo(layer.scaledWidth / 2, layer.scaledHeight);
        layer.setTarget(layer.scaledWidth / 2 - GameUtils.halfWidth, layer.scaledHeight);
        layer.clampTileOffset(layer.targetTileX, layer.targetTileY);
    }

    public final void loadAssets() {
        level = 2;
        layer = TileMap.createMap(141);
        layer.loadTileset(146, 0);
        flashImage = GameUtils.resources.readImage(148);
        tileImage = GameUtils.resources.readImage(149);
        Sprite template = Sprite.load(150, 151);
        
        template.width = 0;
        player = Sprite.load(152, 153);
        player.setState(0);
        Sprite part = Sprite.load(154, 155);
        player.children[0] = part;
        // Eight pooled sprites cover the largest wave of 6.
        sprites = new Sprite[8];
        spriteStates = new int[10][];

        for (int i = 0; i < sprites.length; i++) {
            sprites[i] = new Sprite();
            sprites[i].copyFrom(template);
            spriteStates[i] = new int[4];
        }

        layer.setLayerImages(template.image, template.sourceRects, 1);
        // The board keeps 3 pixels of margin on each side; its height also leaves room above and
        // below, and rows use the smaller dimension. On a 176×208 screen, xBounds is 3, 59, 116,
        // 173 and yBounds is 3, 59, 115, 171.
        int boardW = GameUtils.screenWidth - 6;
        int boardH = GameUtils.screenHeight - 14 - 20 - 6;
        int boardSize = Math.min(boardH, boardW);
        xBounds = new int[4];
        yBounds = new int[4];

        for (int i = 0; i < 4; i++) {
            xBounds[i] = 3 + boardW * i / 3;
            yBounds[i] = 3 + boardSize * i / 3;
        }

        positionSelector(GameUtils.halfWidth, (GameUtils.screenHeight - 14) / 2, 108,
                54, 3);
        banner = player.image;
        bannerFrames = player.sourceRects[0];
    }

    private void runChoice() {
        // Formats the counter as two digits of hits, a dash, and two digits of the total.
        GameUtils.writeNumber(hintText, clearedTargets, 0, 2, false);
        hintText[2] = '-';
        GameUtils.writeNumber(hintText, totalTargets, 3, 2, false);
    }

    /**
     * Anchor 3 is HCENTER|VCENTER, so a tile is centred on each of the 16 grid corners, clipped to
     * the board; the flash is centred on the hit point.
     */
    public final void drawLayer(Graphics g) {
        super.drawLayer(g);
        int minX = xBounds[0];
        int minY = yBounds[0];
        int width = xBounds[3] - minX + 1;
        int height = yBounds[3] - minY + 1;
        g.setClip(minX, minY, width, height);

        int col;
        int row;

        for (col = 0; col < 4; col++) {
            for (row = 0; row < 4; row++) {
                g.drawImage(tileImage, xBounds[col], yBounds[row], 3);
            }
        }

        if (flashTimer > 0) {
            g.drawImage(flashImage, hitX, hitY, 3);
        }
    }
}

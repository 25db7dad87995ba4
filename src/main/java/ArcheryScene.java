/*
 * Runs an archery-style mini-game of up to three rounds with six shots each, where shots are
 * scored by their distance on a target. updateSprites drives a phase machine that shows the round
 * banner, opens the aiming box and places each shot. onTick only steers the cursor and fires while
 * the scene is in phase 2. runChoice records a shot and its points in menuX. startRound re-arms
 * the pieces, rolls the round's value and offset, and restarts the phase machine. reset and
 * loadAssets must run before the first update.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class ArcheryScene extends GameScreenBase {
   private Image backgroundImage;
   private Image buttonImage;
   private MessageBox player;
   private Sprite cursorSprite;
   private Sprite targetSprite;
   /**
    * Shots fired this round; runChoice counts it up to pieces.length, which ends the round.
    */
   private int placedCount;
   /**
    * Six shot markers, each paired by index with an entry in shadows; a disabled piece marks a
    * free slot for runChoice.
    */
   private Sprite[] pieces;
   private Sprite[] shadows;
   private Sprite cursor3;
   /**
    * Largest cursor drift speed on each axis, taken from the difficulty table in reset.
    */
   private int velocityLimit;
   private int speedScale = 50;
   private int offsetX;
   /**
    * The cursor offset from setCursor in startRound; runChoice adds it to x and subtracts it from
    * y to get the landing point.
    */
   private int dropX;
   private int dropY;
   private int moveSpeed;
   private int velocityX;
   private int velocityY;
   /**
    * Reference point for the distance that runChoice scores; loadAssets builds both coordinates
    * from the layer data and the button image width.
    */
   private int spawnOffsetX;
   private int spawnOffsetY;
   /**
    * Last frame delta given to updateSprites, reused by onTick so the key step scales with frame
    * time.
    */
   private int inputScale = 0;
   private int roundCount;
   private int roundScore;
   private int roundTimer;
   /**
    * Ring widths from the layer's secondary data; runChoice adds them up to find the ring a shot
    * falls in.
    */
   private short[] weights;
   /**
    * Marker frame for the next shot, kept in 1..8.
    */
   private int nextIndex;

   /**
    * Score shown to the menu, the points total times 17 (for example 95 points gives 1615).
    */
   final int getMenuX() {
      return this.menuX * 17;
   }

   /**
    * Each block tests phase after the block above may have changed it, so one call can pass
    * through several phases when their delays allow.
    */
   public final void updateSprites(int deltaMs) {
      this.inputScale = deltaMs;
      if (this.phase == 0) {
         this.setDelay(700);
         this.cursor3.enabled = false;
         this.phase = 1;
      }

      // Phase 1 waits out the 700 ms from phase 0, then shows the round number through the #1
      // placeholder for 1500 ms.
      if (this.phase == 1 && this.isDelayOver()) {
         this.showText(GameUtils.replaceFirst(GameUtils.pageText[91], "#1", this.roundCount + ""), 1500, false);
         this.setDelay(1500);
         this.phase = 8;
      }

      if (this.phase == 8 && this.isDelayOver()) {
         this.setDelay(500);
         GameUtils.playSound(-1);
         this.phase = 2;
      }

      // Aiming phase: the cursor turns on, and the box opens only once the cursorSprite animation
      // has reached state 12 after it was set to 11.
      if (this.phase == 2 && this.isDelayOver()) {
         this.cursor3.enabled = true;
         if (this.cursorSprite.state == 12) {
            this.player.visible = true;
         } else if (this.cursorSprite.state != 11) {
            this.cursorSprite.setState(11);
         }
      }

      // Phase 3 is set by fire in onTick; it sets 10 or 4, and phase 10 runs in the same call, so
      // one more shot returns to phase 2 behind a fresh 1500 ms delay.
      if (this.phase == 3) {
         this.setDelay(1500);
         this.cursorSprite.setState(13);
         this.cursor3.enabled = false;
         this.runChoice();
         if (this.placedCount < this.pieces.length) {
            this.phase = 10;
         } else {
            this.phase = 4;
         }
      }

      if (this.phase == 10) {
         this.setDelay(1500);
         this.cursor3.enabled = false;
         this.phase = 2;
      }

      // While the box is shown the cursor drifts: velocity takes a random step each frame, scaled
      // by moveSpeed, and is clamped to plus or minus velocityLimit, so aiming means fighting the
      // drift with the keys.
      if (this.player.visible) {
         this.cursor3.moveBy(deltaMs * this.velocityX, deltaMs * this.velocityY);
         this.velocityX += GameUtils.randomInRange(0, deltaMs * this.moveSpeed, false);
         this.velocityY += GameUtils.randomInRange(0, deltaMs * this.moveSpeed, false);
         this.velocityX = GameUtils.clamp(this.velocityX, -this.velocityLimit, this.velocityLimit);
         this.velocityY = GameUtils.clamp(this.velocityY, -this.velocityLimit, this.velocityLimit);
         int clampedX = GameUtils.clamp(this.cursor3.x, 0, this.layer.scaledWidth);
         int clampedY = GameUtils.clamp(this.cursor3.y, 0, this.layer.scaledHeight);
         if (clampedX != this.cursor3.x || clampedY != this.cursor3.y) {
            this.cursor3.moveTo(clampedX, clampedY);
         }

         // Scrolls the layer so the cursor sits in the middle of the box's text area.
         this.layer.clampTileOffset(this.cursor3.x - (this.player.getTextWidth() >> 1), this.cursor3.y - (this.player.getTextY() >> 1));
      }

      // After the last shot and its delay, either start another round or, after round 3, show
      // results and finish as won when the total reaches the goal menuY.
      if (this.phase == 4 && this.isDelayOver()) {
         if (this.roundCount < 3) {
            this.startRound();
         } else {
            this.player.visible = false;
            this.showResults(this.menuX, this.menuY - 10, 20, true, 2, this.stage, this.menuY);
            this.finish(this.menuX >= this.menuY);
         }
      }

      this.cursorSprite.advance(deltaMs);
   }

   /**
    * Uses the first disabled piece slot; if every slot is in use nothing happens.
    */
   private void runChoice() {
      for (int idx = 0; idx < this.pieces.length; idx++) {
         if (!this.pieces[idx].enabled) {
            GameUtils.playSound(-1);
            this.pieces[idx].enabled = true;
            this.shadows[idx].enabled = true;
            // The landing point is the cursor moved by the round's drop offset.
            int deltaX = this.cursor3.x + this.dropX;
            int deltaY = this.cursor3.y - this.dropY;
            // The offsets of the landing point from the spawn offset point go to integerSqrt, and
            // the result is the distance scored below.
            int distance = GameUtils.integerSqrt(deltaX - this.spawnOffsetX, deltaY - this.spawnOffsetY);
            // Cycles the marker frame 1..8: 8 becomes 1 and 3 becomes 4.
            this.nextIndex = this.nextIndex % 8 + 1;
            this.pieces[idx].setState(this.nextIndex);
            this.shadows[idx].setState(0);
            this.pieces[idx].moveTo(deltaX, deltaY);
            this.shadows[idx].moveTo(deltaX, deltaY);
            this.placedCount++;
            // Shots left this round, from 6 down to 0.
            this.bonusCount = 6 - this.placedCount;
            this.redraw = true;
            ArcheryScene self = this;
            int score = 0;
            int pointValue = 10;

            // Walks the rings outward, adding their widths; the first ring whose running total
            // reaches the distance gives 10, 9, 8 and so on. With widths 4, 4 a distance of 6
            // misses the first (4) and hits the second (8) for 9 points; past every ring the shot
            // scores 0.
            int boundary = 0;
            for (int threshold = 0; threshold < self.weights.length; threshold++) {
               score += self.weights[threshold];
               if (distance <= score) {
                  boundary = pointValue;
                  break;
               }

               pointValue--;
            }

            int gained = boundary;
            self.menuX += gained;
            GameUtils.writeNumber(self.hintText, self.menuX, 0, 0, false);
            GameUtils.sortSprites(this.pieces, this.pieces.length);
            GameUtils.sortSprites(this.shadows, this.shadows.length);

            // Rewrites layer slots 0..12 with the six shadows, then the six pieces, then the
            // cursor; reset added exactly 13 sprites, so the array is long enough.
            for (int i = 0; i < this.shadows.length; i++) {
               this.layer.sprites[i] = this.shadows[i];
            }

            for (int i = 0; i < this.pieces.length; i++) {
               this.layer.sprites[i + this.shadows.length] = this.pieces[i];
            }

            this.layer.sprites[this.pieces.length + this.shadows.length] = this.cursor3;
            return;
         }
      }
   }

   /**
    * Clears all shots, rolls this round's value and offset, and sets phase 0 so updateSprites
    * replays the intro.
    */
   private void startRound() {
      for (int piece = 0; piece < this.pieces.length; piece++) {
         this.pieces[piece].enabled = false;
         this.shadows[piece].enabled = false;
      }

      this.placedCount = 0;
      this.bonusCount = 6 - this.placedCount;
      this.redraw = true;
      this.cursorSprite.setState(10);
      this.cursorSprite.moveTo(GameUtils.halfWidth, GameUtils.screenHeight - 14);
      int[] thresholds = new int[]{5, 20, 60, 90, 92};
      // Uses selected and selected+1, so selected must be 0..3; for selected 1 the bounds are 20
      // and 60.
      int low = thresholds[this.selected];
      int high = thresholds[this.selected + 1];
      this.roundScore = GameUtils.randomInRange(low, GameUtils.clamp(high, 0, 100) - low, true);
      int selectedIndex = GameUtils.randomInRange(0, 7, true);
      this.roundTimer = selectedIndex * 45;
      this.targetSprite.setState(selectedIndex + 2);
      this.targetSprite.moveTo(this.player.drawX + 20, this.player.drawY + 8);
      // Writes the two digits into bodyText, which is the shared pageText[14] array; 37 gives '3'
      // at index 0 and '7' at index 2.
      this.player.bodyText[0] = (char)(48 + this.roundScore / 10);
      this.player.bodyText[2] = (char)(48 + this.roundScore % 10);
      // The round value scaled by speedScale: 40 gives 50*40/125 = 16, which goes to setCursor
      // together with roundTimer.
      this.offsetX = this.speedScale * this.roundScore / 125;
      this.setCursor(this.offsetX, this.roundTimer);
      this.dropX = this.cursorRow;
      this.dropY = this.cursorCol;
      this.nextIndex = GameUtils.randomInRange(1, 8, true);
      this.player.visible = false;
      this.roundCount++;
      this.phase = 0;
   }

   @Override
   public final void reset() {
      this.menuWidth = 2;
      this.hasHud = true;
      // Difficulty tables indexed by selected (0..3): the points goal, the drift speed cap, and
      // the drift step.
      int[] goalValues = new int[]{140, 144, 148, 150};
      int[] velocityValues = new int[]{1800, 2400, 3000, 3500};
      int[] accelerationValues = new int[]{80, 100, 120, 140};
      this.menuY = goalValues[this.selected];
      this.velocityLimit = velocityValues[this.selected];
      this.moveSpeed = accelerationValues[this.selected];
      this.menuX = 0;
      this.roundCount = 0;

      // Registers six pieces and six shadows, then the cursor, for 13 layer sprites in all;
      // runChoice later reorders these same slots.
      for (int i = 0; i < this.pieces.length; i++) {
         this.layer.addSprite(this.pieces[i]);
         this.layer.addSprite(this.shadows[i]);
      }

      this.layer.addSprite(this.cursor3);
      this.startRound();
   }

   @Override
   public final void loadAssets() {
      GameScreenBase.fastForward = true;
      this.level = 7;
      this.hintText = new char[4];
      Image background = GameUtils.resources.readImage(104);
      // Off-screen background at most 160 wide and no taller than the screen minus the 14-pixel
      // bottom strip, built once so drawLayer can blit a single image.
      this.backgroundImage = Image.createImage(Math.min(160, GameUtils.screenWidth), Math.min(background.getHeight(), GameUtils.screenHeight - 14));
      Graphics gfx = this.backgroundImage.getGraphics();
      GameUtils.tileImage(gfx, background, 0, 0, this.backgroundImage.getWidth(), this.backgroundImage.getHeight());
      GameUtils.gcAndSleep();
      background = GameUtils.resources.readImage(103);
      gfx.drawImage(background, 0, 0, 20);
      // Draws the second image again, mirrored (MIDP transform 2), just to the right of the first
      // copy, so the pair is symmetric.
      gfx.drawRegion(background, 0, 0, background.getWidth(), background.getHeight(), 2, background.getWidth(), 0, 20);
      GameUtils.gcAndSleep();
      this.layer = TileMap.createMap(105);
      this.buttonImage = GameUtils.resources.readImage(110);
      this.layer.setLayerImages(this.buttonImage, new short[][]{{0, 0, (short)this.buttonImage.getWidth(), (short)this.buttonImage.getHeight()}}, 0);
      this.player = GameUtils.newActor();
      int panelHeight = GameUtils.multiplyFixed(GameUtils.screenHeight, 650);
      this.player.setOffset(98, Math.min(panelHeight, 86));
      this.player.setAnchor(17);
      this.player.moveTo(GameUtils.halfWidth, -2);
      this.player.textHeight = 10;
      this.player.bodyText = GameUtils.pageText[14];
      this.layer.setBounds(this.player.drawX, this.player.drawY, this.player.x, this.player.y);
      this.cursor3 = Sprite.load(111, 112);
      this.cursor3.setState(0);
      this.cursor3.moveTo(GameUtils.halfWidth, GameUtils.halfHeight);
      Sprite template = Sprite.load(113, 114);
      template.width = 0;
      this.pieces = new Sprite[6];
      this.shadows = new Sprite[6];

      for (int i = 0; i < this.pieces.length; i++) {
         this.pieces[i] = new Sprite();
         this.shadows[i] = new Sprite();
         this.pieces[i].copyFrom(template);
         this.shadows[i].copyFrom(template);
      }

      // Both coordinates add the button image width.
      this.spawnOffsetX = this.layer.primaryLayer[0][2] + this.buttonImage.getWidth();
      this.spawnOffsetY = this.layer.primaryLayer[0][3] + this.buttonImage.getWidth();
      this.titleX = 5;
      this.titleWidth = 36;
      this.showBadge = false;
      this.buttonImage.getWidth();
      this.weights = this.layer.secondaryLayer[0];
      this.cursorSprite = new Sprite();
      this.cursorSprite.copyFrom(this.cursor3);
      this.targetSprite = new Sprite();
      this.targetSprite.copyFrom(this.cursor3);
      this.targetSprite.width = 0;
      this.banner = this.cursorSprite.image;
      this.bannerFrames = this.cursorSprite.sourceRects[0];
      this.positionSelector(GameUtils.halfWidth, (GameUtils.screenHeight - 14) / 2, 108, 54, 3);
   }

   @Override
   public final void drawLayer(Graphics gfx) {
      // Anchor 17 centres the background horizontally, with its bottom on the 14-pixel bottom
      // strip.
      gfx.drawImage(this.backgroundImage, GameUtils.halfWidth, GameUtils.screenHeight - 14 - this.backgroundImage.getHeight(), 17);
      int clipX = this.player.drawX + this.player.frames[0][3];
      int clipY = this.player.getTextX();
      int clipWidth = this.player.getTextWidth();
      int clipHeight = this.player.getTextY();
      // Bounds the layer to the box's text area each frame, so the target and shots are painted
      // only inside the box.
      this.layer.setBounds(clipX, clipY, clipWidth, clipHeight);
      if (this.player.visible) {
         this.player.draw(gfx);
         GameUtils.clipToScreen(gfx);
         this.targetSprite.paint(gfx);
         this.layer.paint(gfx);
      }

      this.cursorSprite.paintSelf(gfx, 0, 0, GameUtils.screenWidth, GameUtils.screenHeight - 14, 0, 0, false);
      this.drawHint(gfx);
   }

   @Override
   public final int onTick(int inputState) {
      int updatedInput = 0;
      // Key step is proportional to the last frame delta, so steering speed does not depend on
      // frame rate.
      int step = 5000 * this.inputScale;
      if (this.phase == 2) {
         if ((inputState & GameCanvasBase.KEY_LK) != 0) {
            this.cursor3.moveBy(-step, 0);
         }

         if ((inputState & GameCanvasBase.KEY_RK) != 0) {
            this.cursor3.moveBy(step, 0);
         }

         if ((inputState & GameCanvasBase.KEY_UK) != 0) {
            this.cursor3.moveBy(0, -step);
         }

         if ((inputState & GameCanvasBase.KEY_DK) != 0) {
            this.cursor3.moveBy(0, step);
         }

         // Fire only takes effect once the cursor is enabled after the aiming delay, but the key
         // is still replaced by 32 in the return value.
         if ((inputState & GameCanvasBase.KEY_FIRE) != 0) {
            if (this.cursor3.enabled) {
               this.phase = 3;
            }

            updatedInput = 32;
         }
      } else {
         // Outside the aiming phase the input is handed back unchanged.
         updatedInput = inputState;
      }

      return updatedInput;
   }
}

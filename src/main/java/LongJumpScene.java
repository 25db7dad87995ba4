/**
 * Runs a long-jump event as a frame-driven state machine kept in the inherited phase field, with
 * three attempts per event. During the run-up, updateSprites moves the athlete sprite at the
 * overlay meter's speed. Take-off starts in onTick, when the up key swaps the athlete for the
 * runner sprite. Flight is driven by advance until the runner reaches laneY, and the landing x
 * sets the score. reset prepares the event once, runChoice rearms each attempt, and loadAssets
 * must run first to create the sprites and the gauge that the other methods use.
 */
final class LongJumpScene extends GameScreenBase {
   /**
    * Shown from take-off to landing while the athlete sprite is disabled; the camera follows it
    * whenever the athlete is disabled.
    */
   private Sprite runner;
   private Sprite athlete;
   /**
    * Replaces the athlete after a valid jump that meets the target score held in menuY.
    */
   private Sprite rival;
   /**
    * Take-off gauge, shown from x 400 in the run-up until scoring; its phase 2 launches the flight
    * and its phase 1 holds the camera still.
    */
   private Meter gauge;
   /**
    * Runner x when the flight began; a jump only counts when this is at most 515.
    */
   private int startX;
   /**
    * Ground height, read from the athlete at the start of each attempt; the flight ends when the
    * runner reaches it.
    */
   private int laneY;
   private int score;
   /**
    * Landing x, the basis of the score.
    */
   private int releasePos;
   /**
    * Attempts started so far; runChoice raises it, so the results appear once the third attempt
    * has ended.
    */
   private int attempts;

   /**
    * Moves the runner one flight step, cursorRow times delta sideways and a vertical step computed
    * from cursorCol, then changes cursorCol by timeLimit times delta, so phase 4 ends once a
    * negative cursorCol has grown to zero or more.
    */
   private void advance(int delta) {
      this.runner
         .moveBy(this.cursorRow * delta, GameScreenBase.computeOffset(this.cursorCol, this.timeLimit, delta));
      this.cursorCol += this.timeLimit * delta;
   }

   /**
    * Three times the best jump score; the tournament loop adds this to the player's points.
    */
   final int getMenuX() {
      return this.menuX * 3;
   }

   /**
    * Returns 56 when left, right or fire was pressed and 0 otherwise; those keys go to the overlay
    * meter that sets run-up speed.
    */
   public final int onTick(int keys) {
      byte handled = 0;
      if (this.gauge.visible) {
         // Keeps the gauge on screen, 50 pixels right of the athlete, by converting its world
         // position with the layer's tile offset.
         this.gauge.moveTo(this.athlete.x - this.layer.tileX + 50, this.athlete.y - this.layer.tileY);
         if (this.athlete.state == 0 && (keys & GameCanvasBase.KEY_UK) != 0) {
            // Only on the first up press, while the gauge is still in phase 0, the running athlete
            // is replaced by the runner at the same spot.
            if (this.gauge.phase == 0) {
               this.athlete.enabled = false;
               this.runner.setState(0);
               this.runner.moveTo(this.athlete.x, this.athlete.y);
               this.runner.enabled = true;
            }

            this.gauge.handleKey(2);
         } else {
            this.gauge.handleKey(0);
         }
      }

      if ((keys & (GameCanvasBase.KEY_LK | GameCanvasBase.KEY_RK | GameCanvasBase.KEY_FIRE)) != 0) {
         this.overlay.handleKey(1);
         handled = 56;
      }

      return handled;
   }

   public final void updateSprites(int delta) {
      super.updateSprites(delta);
      this.overlay.onResize(delta);
      // The phases run in order across frames: 0 and 1 start delay, 2 run-up, 3 waiting for
      // take-off, 4 rising flight, 5 falling flight, 6 landing, 7 valid result, 10 and 11 foul, 20
      // wait before the next attempt or the results.
      if (this.phase == 0) {
         this.setDelay(1500);
         ++this.phase;
      }

      if (this.phase == 1 && this.isDelayOver()) {
         GameUtils.playSound(-1);
         this.overlay.visible = true;
         this.athlete.setState(0);
         ++this.phase;
      }

      // Passing x 400 hides the speed meter and shows the take-off gauge.
      if (this.phase == 2 && this.athlete.x > 400) {
         this.overlay.visible = false;
         this.gauge.visible = true;
         ++this.phase;
      }

      if (this.phase == 3) {
         if (this.runner.enabled) {
            this.runner.setState(0);
            // Gauge phase 2 launches the flight: the run-up speed scaled by 1400 and the gauge
            // progress seed the flight values, and cursorCol's sign is flipped before advance uses
            // it.
            if ((this.gauge.phase == 2 ? 1 : 0) != 0) {
               this.setCursor(
                  GameUtils.multiplyFixed(this.overlay.value, 1400), this.gauge.getProgress()
               );
               this.cursorCol = -this.cursorCol;
               this.startX = this.runner.x;
               ++this.phase;
            }
         } else if (this.athlete.x > 545) {
            this.athlete.setState(1);
            this.phase = 10;
         }
      }

      // Phase 5 is checked before phase 4, so a jump that turns into phase 5 in this frame only
      // starts falling on the next frame.
      if (this.phase == 5) {
         this.redraw = true;
         this.advance(delta);
         if (this.runner.y >= this.laneY) {
            GameUtils.playSound(-1);
            // Snaps the runner to laneY so the landing height does not overshoot the ground.
            this.runner.moveTo(this.runner.x, this.laneY);
            this.runner.setState(3);
            this.releasePos = this.runner.x;
            this.phase = 6;
            this.setDelay(500);
         }
      }

      if (this.phase == 4) {
         this.redraw = true;
         this.advance(delta);
         if (!(this.cursorCol < 0)) {
            this.runner.setState(2);
            ++this.phase;
         }
      }

      if (this.phase == 6 && this.isDelayOver()) {
         this.runner.enabled = false;
         this.athlete.enabled = true;
         this.athlete.moveTo(this.runner.x, this.laneY);
         this.athlete.setState(1);
         this.setDelay(1500);
         this.gauge.visible = false;
         // Each pixel past 515 is worth 4 points, e.g. a landing at 640 gives 125 * 100 / 25 =
         // 500; the result is then held to 0..5000.
         this.score = (this.releasePos - 515) * 100 / 25;
         this.score = GameUtils.clamp(this.score, 0, 5000);
         // A take-off past 515, or a score of 300 or less, goes to the foul phase.
         if (this.startX <= 515 && this.score > 300) {
            ++this.phase;
         } else {
            this.phase = 10;
         }
      }

      if (this.phase == 7 && this.isDelayOver()) {
         GameUtils.writeNumber(this.hintText, this.score, 0, 0, true);
         this.setDelay(1500);
         this.phase = 20;
         // menuX keeps the best score over all attempts.
         if (this.score > this.menuX) {
            this.menuX = this.score;
         }

         if (this.score >= this.menuY) {
            this.athlete.enabled = false;
            this.rival.enabled = true;
            this.rival.setState(0);
            this.rival.moveTo(this.athlete.x, this.athlete.y);
         } else {
            this.athlete.setState(2);
         }
      }

      if (this.phase == 10) {
         this.setDelay(1500);
         this.gauge.visible = false;
         this.overlay.visible = false;
         ++this.phase;
      }

      if (this.phase == 11 && this.isDelayOver()) {
         this.athlete.setState(2);
         this.showText(GameUtils.pageText[37], 1500, false);
         this.gauge.visible = false;
         this.setDelay(1500);
         this.phase = 20;
      }

      // After the third attempt, the best score is compared with the target to decide the event.
      if (this.phase == 20 && this.isDelayOver()) {
         if (this.attempts < 3) {
            this.runChoice();
         } else {
            this.showResults(this.menuX, this.menuY - 50, 150, true, 1, this.stage, this.menuY);
            this.finish(this.menuX >= this.menuY);
         }
      }

      Sprite followed;
      if (this.athlete.enabled) {
         this.athlete.setSpeed(this.overlay.getRatio());
         if (this.athlete.state == 0) {
            this.athlete.moveBy(this.overlay.value * delta, 0);
         }

         followed = this.athlete;
      } else {
         followed = this.runner;
      }

      int offsetX = GameUtils.halfWidth;
      // During the run-up the camera keeps the athlete 20 pixels from the left edge instead of
      // centring it.
      if (this.athlete.enabled && this.athlete.state == 0) {
         offsetX = 20;
      }

      if (this.gauge.phase != 1) {
         this.layer.follow(followed.x, followed.y, offsetX, GameUtils.screenHeight - 45, delta * 3000);
      }
   }

   /**
    * Resets the sprites, meters and phase for a new attempt and counts it; laneY is read only
    * after placeSprite has put the athlete back on the layer.
    */
   private void runChoice() {
      this.athlete.enabled = true;
      this.athlete.setState(1);
      this.layer.placeSprite(this.athlete, 0);
      this.runner.enabled = false;
      this.rival.enabled = false;
      this.hintText[0] = 0;
      this.gauge.reset();
      this.gauge.value = 10;
      this.gauge.visible = false;
      this.overlay.reset();
      this.overlay.visible = false;
      this.redraw = true;
      this.hintText = new char[5];
      this.laneY = this.athlete.y;
      this.phase = 0;
      ++this.attempts;
   }

   /**
    * The target score comes from selected, e.g. selected 2 gives 800; a value outside 0..3 throws
    * an array index exception.
    */
   public final void reset() {
      this.menuWidth = 1;
      this.hasHud = true;
      this.hintText = new char[10];
      this.menuY = (new int[]{600, 700, 800, 900})[this.selected];
      this.layer.addSprite(this.athlete);
      this.layer.addSprite(this.runner);
      this.layer.addSprite(this.rival);
      this.layer.addEffect(this.gauge);
      this.positionSelector(GameUtils.halfWidth, GameUtils.halfHeight, 0, 0, 3);
      this.textBox.depth = 0;
      this.textBox.setAnchor(3);
      this.textBox.setOffset(GameUtils.halfWidth, 20);
      this.textBox.moveTo(GameUtils.halfWidth, GameUtils.halfHeight);
      this.textBox.visible2 = true;
      this.attempts = 0;
      this.runChoice();
   }

   /**
    * The chosen athlete picks one of six skins and one of three overlay variants, e.g. athlete 7
    * gives skin 1 and variant 1, so the overlay images become 66, 63 and 69.
    */
   public final void loadAssets() {
      this.level = 5;
      this.overlay = GameUtils.createMeter();
      this.overlay.spacing = 3000;
      this.gauge = new Meter(GameUtils.resources.readImage(83), GameUtils.resources.readImage(84));
      this.layer = TileMap.createMap(85);
      int skin = GameUtils.athlete % 6;
      int variant = skin % 3;
      byte[] bodyData = GameUtils.tableA[skin];
      byte[] overlayData = GameUtils.tableB[skin];
      this.athlete = Sprite.load(80, 81, bodyData);
      Sprite child = Sprite.load(82, 65 + variant, overlayData);
      this.athlete.children[0] = child;
      this.runner = Sprite.load(90, 91, bodyData);
      child = Sprite.load(100, 62 + variant, overlayData);
      this.runner.children[0] = child;
      this.rival = Sprite.load(162, 163, bodyData);
      child = Sprite.load(164, 68 + variant, overlayData);
      this.rival.children[0] = child;
   }
}

import javax.microedition.lcdui.Graphics;

final class DivingScene extends GameScreenBase {
   private Sprite leftRunner;
   private Sprite rightRunner;
   private Sprite playerRunner;
   private int finishX;
   private int roundIndex;
   private int lastLane;
   private int[] laneTimes = new int[3];
   private int[] laneSpeeds = new int[4];
   private int minTime;
   private int maxTime;
   private int laneCount = 3;

   final int getMenuX() {
      return this.menuX * 3;
   }

   public final void updateSprites(int deltaMs) {
      if (this.leftRunner.enabled) {
         this.leftRunner.advance(deltaMs);
         this.rightRunner.advance(deltaMs);
      }

      if (this.phase == 0) {
         int beforeFrame = this.playerRunner.animIndex;
         this.playerRunner.advance(deltaMs);
         if (beforeFrame < 6) {
            int lane = beforeFrame % 3;
            this.playerRunner.setSpeed(100 * this.lastLane + this.layer.secondaryLayer[0][lane]);
            this.laneTimes[lane] += deltaMs;
            this.playerRunner.moveBy(this.cursorRow * deltaMs, GameScreenBase.computeOffset(this.cursorCol, this.timeLimit, deltaMs));
            this.cursorCol += this.timeLimit * deltaMs;
         }

         if (this.playerRunner.bottomY + this.playerRunner.curHeight >= this.finishX) {
            DivingScene self = this;
            int heightWidth = 100 - (this.playerRunner.curWidth - this.maxTime) * 100 / (this.minTime - this.maxTime);
            if (heightWidth < 15) {
               heightWidth = -25;
            }

            int speedFactor = this.playerRunner.frame / 3 + 1;
            if (speedFactor > 1) {
               speedFactor <<= 1;
            }

            int totalLaneTime = 0;
            int weighted = 0;

            for (int i = 0; i < self.laneTimes.length; i++) {
               weighted += self.laneTimes[i] * (i + 1);
               totalLaneTime += self.laneTimes[i];
            }

            int newSpeed = (weighted * 100 / (totalLaneTime * 3) + 5 + heightWidth + (this.lastLane << 1)) / (speedFactor << 1);

            for (int i = 0; i < this.laneSpeeds.length; i++) {
               this.laneSpeeds[i] = 10 * GameUtils.clamp(0, 100, newSpeed + GameUtils.randomInRange(0, 5, false));
            }

            GameUtils.playSound(-1);
            this.leftRunner.moveTo(this.playerRunner.x, this.finishX);
            this.rightRunner.moveTo(this.playerRunner.x, this.finishX);
            int raceStepSize = (this.minTime - this.maxTime) / this.laneCount;
            int laneIndex = GameUtils.clamp((this.playerRunner.curWidth - this.maxTime) / raceStepSize, 0, this.laneCount - 1);
            this.rightRunner.setState(laneIndex);
            this.leftRunner.setState(laneIndex + this.laneCount);
            this.leftRunner.enabled = true;
            this.rightRunner.enabled = true;
            this.playerRunner.setSpeed(0);
            this.phase = 1;
         }
      }

      if (this.phase == 1) {
         this.playerRunner.moveBy(0, GameScreenBase.computeOffset(this.cursorCol, this.timeLimit, deltaMs));
         if (this.playerRunner.y > this.layer.scaledHeight) {
            this.phase = 2;
            this.playerRunner.setState(52);
            this.setDelay(2000);
         }
      }

      int fall = 0;

      for (int i = 0; i < this.laneSpeeds.length; i++) {
         fall += this.laneSpeeds[i];
      }

      int victorySpeed = fall >> 2;
      if (this.phase == 2 && this.isDelayOver()) {
         this.playerRunner.advance(deltaMs);
         this.playerRunner.moveBy(0, deltaMs * -4000);
         if (this.playerRunner.y < this.finishX) {
            this.playerRunner.moveTo(this.playerRunner.x, this.finishX);
            GameScreenBase.formatText(victorySpeed, this.hintText, 6);
            this.phase = 3;
            this.setDelay(3000);
         }
      }

      if (this.phase == 3) {
         this.playerRunner.advance(deltaMs);
         if (this.isDelayOver()) {
            this.menuX = Math.max(victorySpeed, this.menuX);
            if (this.roundIndex == 4) {
               this.showResults(this.menuX, this.menuY, 150, true, 6, this.stage, this.menuY);
               this.finish(this.menuX >= this.menuY);
               this.phase = 4;
            } else {
               this.runChoice();
            }
         }
      }

      this.layer.clampTileOffset(this.playerRunner.x - GameUtils.halfWidth, this.playerRunner.y - GameUtils.halfHeight);
   }

   private void runChoice() {
      this.playerRunner.setState(this.roundIndex);
      this.showText(GameUtils.pageText[87 + this.roundIndex], 3000, true);
      this.roundIndex++;
      this.layer.placeSprite(this.playerRunner, 0);
      this.playerRunner.setSpeed(0);
      this.playerRunner.moveRelative(0, GameUtils.spriteScreenY(this.playerRunner));
      this.playerRunner.bottomY = 0;
      this.leftRunner.enabled = false;
      this.rightRunner.enabled = false;
      this.phase = 0;
      this.hintText[0] = '\u0000';
   }

   @Override
   public final void reset() {
      this.hasHud = true;
      this.menuWidth = 6;
      this.hintText = new char[10];
      GameUtils.clearInts(this.laneTimes, 0);
      GameUtils.clearInts(this.laneSpeeds, 0);
      this.layer.addSprite(this.leftRunner);
      this.layer.addSprite(this.rightRunner);
      this.menuX = 0;
      this.roundIndex = 0;
      this.runChoice();
   }

   @Override
   public final void loadAssets() {
      this.level = 1;
      int[] targets = new int[]{600, 700, 800, 900};
      this.menuY = targets[this.selected];
      this.layer = TileMap.createMap(115);
      this.layer.loadTileset(120, 0);
      this.rightRunner = Sprite.load(122, 123);
      this.rightRunner.width = 0;
      this.rightRunner.setSpeed(2000);
      this.leftRunner = new Sprite();
      this.leftRunner.copyFrom(this.rightRunner);
      this.leftRunner.width = 0;
      this.leftRunner.setSpeed(2000);
      this.roundIndex = 0;
      this.playerRunner = Sprite.load(124, 125, GameUtils.tableD[GameUtils.athlete % 6]);
      this.playerRunner.width = 0;
      this.minTime = this.playerRunner.dimensions[0][0];
      this.maxTime = 5 + this.playerRunner.dimensions[0][1];
      this.positionSelector(GameUtils.halfWidth, 20, 0, 0, 3);
      this.timeLimit = 40;
      this.finishX = this.layer.scaledHeight - 23;
   }

   @Override
   public final int onTick(int inputState) {
      int updatedInput = inputState;
      int oldFrame = this.playerRunner.frameIdx;
      int oldTicks = this.playerRunner.frameTicks;
      if (this.phase == 0) {
         if ((inputState & GameCanvasBase.KEY_LK) != 0) {
            if (this.playerRunner.state < 4) {
               this.lastLane = this.playerRunner.frameIdx;
               if (this.playerRunner.tryLink(1)) {
                  this.setCursor(15000 + 3400 * this.lastLane, 260 + this.lastLane);
               }
            } else if (this.playerRunner.tryLink(1)) {
               this.playerRunner.setFrameIndex(oldFrame);
               this.playerRunner.frameTicks = oldTicks;
            }
         }

         if ((inputState & GameCanvasBase.KEY_RK) != 0) {
            if (this.playerRunner.tryLink(2)) {
               this.playerRunner.setFrameIndex(oldFrame);
               this.playerRunner.frameTicks = oldTicks;
            }
         }
      }

      return updatedInput;
   }

   @Override
   public final void drawLayer(Graphics gfx) {
      super.drawLayer(gfx);
      this.playerRunner.paintSelf(gfx, this.layer.viewX, this.layer.viewY, this.layer.viewWidth, GameUtils.clamp(0, this.layer.scaledHeight, this.finishX - this.layer.tileY), this.layer.tileX, this.layer.tileY, false);
   }
}

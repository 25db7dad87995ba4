/**
 * Runs a three-attempt throwing event: the player fills the overlay meter with fire and releases
 * with the right key, the player's animation then launches the target, which flies under gravity
 * until it drops to the player's height, and the distance becomes a score. updateSprites steps a
 * phase number through wind-up, flight, scoring, an early stop when the player passes x 90, and
 * the next attempt, keeping the best score in menuX and finishing after the third attempt against
 * the menuY target chosen in reset.
 */
final class ShotPutScene extends GameScreenBase {
	private Sprite player;

	private Sprite target;

	private MessageBox hud;

	private short[] heights;

	private int score;

	private int combo;

	private int tries;

	/**
	 * Release needs the meter above its minimum; it puts the player in state 2 and hides the
	 * meter, so later fire presses are ignored.
	 */
	public final int onTick(int button) {
		if (this.overlay.visible && (button & GameCanvasBase.KEY_RK) != 0x0 && this.overlay.value > this.overlay.minValue) {
			this.player.setState(2);
			this.overlay.visible = false;
		}
		if (this.overlay.visible && (button & GameCanvasBase.KEY_FIRE) != 0x0) {
			this.overlay.handleKey(1);
		}
		return button;
	}

	public final void updateSprites(final int delta) {
		if (this.phase == 0) {
			this.overlay.visible = false;
			this.setDelay(1500);
			++this.phase;
		}
		if (this.phase == 1 && this.isDelayOver()) {
			// Assigning state directly, unlike setState, leaves the current animation and frame
			// running.
			if (this.player.state == 0) {
				GameUtils.playSound(-1);
				this.player.state = 1;
				this.overlay.visible = true;
			}
			// The attempt ends without a score once the player's x plus the per-frame value from
			// heights passes 90.
			if (this.player.x + this.heights[this.player.frame] > 90) {
				this.phase = 10;
			}
			// frameAdvanced is cleared here so each arrival at frame index 2 moves the player 4
			// right and counts once.
			if (this.player.state == 1 && this.player.frameIdx == 2 && this.player.frameAdvanced) {
				this.player.moveRelative(4, 0);
				++this.combo;
				this.player.frameAdvanced = false;
			}
		}
		if (this.phase < 10) {
			super.updateSprites(delta);
			this.overlay.onResize(delta);
		}
		if (this.phase == 2) {
			this.setDelay(1500);
			++this.phase;
		}
		if (this.phase == 3 && this.isDelayOver()) {
			final char[] scoreText = new char[10];
			// 27 units of distance give 100 points, e.g. a gap of 270 scores 1000; menuX keeps the
			// best score.
			this.score = (this.target.x - this.player.x) * 100 / 27;
			GameUtils.writeNumber(scoreText, this.score, 0, 0, true);
			this.hud.depth = 2;
			this.hud.titleText = scoreText;
			this.hud.visible = true;
			this.setDelay(1500);
			this.phase = 12;
			if (this.score > this.menuX) {
				this.menuX = this.score;
			}
		}
		if (this.phase == 10) {
			this.overlay.visible = false;
			++this.phase;
			this.setDelay(1500);
		}
		if (this.phase == 11 && this.isDelayOver()) {
			this.hud.depth = 0;
			this.hud.titleText = GameUtils.pageText[37];
			this.hud.setAnchor(3);
			this.hud.setOffset(GameUtils.halfWidth, 20);
			this.hud.moveTo(GameUtils.halfWidth, GameUtils.halfHeight);
			this.hud.visible2 = true;
			this.hud.visible = true;
			++this.phase;
			this.setDelay(1500);
		}
		// tries counts the attempt in progress, since runChoice raises it from reset too, so
		// results come after the third attempt.
		if (this.phase == 12 && this.isDelayOver()) {
			if (this.tries < 3) {
				this.runChoice();
			}
			else {
				this.showResults(this.menuX, this.menuY - 200, 400, true, 1, this.stage, this.menuY);
				this.finish(this.menuX >= this.menuY);
			}
		}
		// Flight: horizontal speed cursorRow and vertical speed cursorCol, which falls each update
		// by timeLimit * delta; landing snaps the target to the player's y and starts scoring.
		if (this.phase < 10 && this.target.enabled && this.target.state == 0) {
			this.target.moveBy(this.cursorRow * delta, -this.cursorCol * delta);
			this.cursorCol -= this.timeLimit * delta;
			if (this.target.y >= this.player.y) {
				this.target.moveTo(this.target.x, this.player.y);
				this.target.setState(1);
				GameUtils.playSound(-1);
				this.phase = 2;
			}
		}
		// The throw starts once the player's animation reaches state 3, from 42 right and 40 above
		// the player, passing twice the meter value and 40 to setCursor.
		if (this.player.state == 3 && !this.target.enabled) {
			this.target.moveTo(this.player.x + 42, this.player.y - 40);
			this.target.enabled = true;
			this.setCursor(this.overlay.value << 1, 40);
		}
		Sprite sprite = this.player;
		if (this.target.enabled) {
			sprite = this.target;
		}
		(this.layer).setTarget(sprite.x - GameUtils.halfWidth, sprite.y - GameUtils.halfHeight);
		(this.layer).moveTowardTarget(delta * 40000);
	}

	/**
	 * Starts an attempt: clears score and combo, returns the player to placement 0, hides the
	 * target and result text, refills the meter and centres the view on the player.
	 */
	private void runChoice() {
		++this.tries;
		this.player.setState(0);
		(this.layer).placeSprite(this.player, 0);
		this.target.enabled = false;
		this.target.setState(0);
		this.overlay.reset();
		this.redraw = true;
		this.hud.visible = false;
		(this.layer).clampTileOffset(this.player.x - GameUtils.halfWidth, this.player.y - GameUtils.halfHeight);
		this.phase = 0;
		this.score = 0;
		this.combo = 0;
	}

	public final void reset() {
		this.menuWidth = 1;
		this.hasHud = true;
		// Target scores by difficulty index selected.
		this.menuY = new int[] { 1200, 1500, 1800, 2000 }[this.selected];
		this.tries = 0;
		(this.layer).addSprite(this.player);
		(this.layer).addSprite(this.target);
		this.overlay.phase = 0;
		this.overlay.divisions = 0;
		this.overlay.defaultValue = 700;
		this.timeLimit = 70;
		this.hud.moveTo(GameUtils.halfWidth, GameUtils.halfHeight);
		this.hud.visible2 = false;
		(this.layer).addEffect(this.hud);
		this.runChoice();
	}

	public final void loadAssets() {
		this.level = 6;
		this.layer = TileMap.createMap(92);
		this.heights = GameUtils.resources.readShortArray(1);
		final int variant = GameUtils.athlete % 6;
		final Sprite load = Sprite.load(100, 62 + variant % 3, GameUtils.tableB[variant]);
		(this.player = Sprite.load(98, 99, GameUtils.tableA[variant])).children[0] = load;
		this.target = Sprite.load(101, 102);
		this.overlay = GameUtils.createMeter();
		this.hud = GameUtils.newActor();
	}
}

/**
 * Runs a six-lane race in which each lane has a speed Meter, a running sprite and a second sprite
 * used for the starting pose and for jumps. loadAssets builds palette-patched sprite templates,
 * reset shuffles them into lanes, picks the difficulty and gives the player's lane the shared
 * overlay meter, and reset must follow loadAssets. updateSprites walks the start sequence by
 * scroll position, drives computer lanes with random taps, moves each runner by its meter value,
 * records finish order and times, and posts the ranking once every runner has crossed the line and
 * left the view. onTick turns key presses into taps, starts and jumps for the player's lane, and
 * when twoPlayer is set per-lane markers are recycled ahead of the runners and cost speed when
 * touched.
 */
final class RaceScene extends GameScreenBase {
	private Sprite player;

	private Sprite bot;

	private Sprite backdrop;

	/**
	 * One speed meter per lane; reset fills it with fresh meters and then puts the overlay meter
	 * in the player's lane, so the player's speed comes only from key taps.
	 */
	private Meter[] lanes;

	/**
	 * Race clock summed from delta once phase has passed 5 and until finished is set; finish times
	 * are read from it.
	 */
	private int elapsedTime;

	/**
	 * Delta not yet spent on computer tap chances; reduced modulo spawnInterval after each update
	 * so the leftover carries into the next one.
	 */
	private int tickAccum;

	/**
	 * Time per computer tap chance; reset picks 100, 80, 60 or 40 by difficulty, so harder
	 * settings give computer lanes more taps.
	 */
	private int spawnInterval;

	/**
	 * Maps lane index to template index; shuffled in reset, and the lane holding athlete % 6
	 * becomes the player's lane.
	 */
	private short[] laneOrder;

	/**
	 * Next rank to hand out; it starts at 1 so that a finishRank of 0 can mean not yet finished.
	 */
	private int finishCounter;

	/**
	 * Per lane, elapsedTime at the update in which the runner was found past the finish line.
	 */
	private int[] finishTimes;

	/**
	 * Per lane, 1-based finishing place, or 0 while the runner is still racing.
	 */
	private int[] finishRank;

	/**
	 * Horizontal distance of each lane's start position from lane 0, used to stagger the finish
	 * line and the marker positions.
	 */
	private int[] laneGaps;

	/**
	 * Vertical velocity of each lane's jump: set to -10500 at take-off and raised each update by
	 * timeLimit * delta until the jump sprite drops below the running sprite.
	 */
	private int[] laneOffsets;

	/**
	 * Per-index sprites built once in loadAssets; reset copies references to them into rearRunners
	 * and frontRunners in shuffled order, so a lane's runner is the template object itself.
	 */
	private Sprite[] rearTemplates;

	private Sprite[] frontTemplates;

	/**
	 * In each lane only one of rearRunners and frontRunners is normally enabled: the rear one
	 * shows the start pose and the jump (state 5), the front one the running pose.
	 */
	private Sprite[] rearRunners;

	private Sprite[] frontRunners;

	/**
	 * Per-lane markers, armed with state 0 and added to the layer only when twoPlayer is set.
	 */
	private Sprite[] markers;

	/**
	 * Lane whose meter is the overlay and whose sprite the camera follows.
	 */
	private int playerLane;

	private boolean twoPlayer;

	RaceScene(final boolean twoPlayer) {
		this.spawnInterval = 100;
		this.laneOrder = new short[] { 0, 1, 2, 3, 4, 5 };
		this.twoPlayer = twoPlayer;
	}

	/**
	 * Turns the player's finish time, stored in menuX, into a value that falls as the time grows,
	 * e.g. a time of 10000 gives 25500000 / 10000 = 2550; with no time stored it returns 0.
	 */
	final int getMenuX() {
		if (this.menuX > 0) {
			return 25500000 / this.menuX;
		}
		return 0;
	}

	/**
	 * Starts a jump only while the running sprite is showing: the other sprite takes its place in
	 * state 5 with an upward start velocity, so calls before the start or mid-jump do nothing.
	 */
	private void swapToFront(final int lane) {
		final Sprite sprite = this.frontRunners[lane];
		final Sprite sprite2 = this.rearRunners[lane];
		if (sprite.enabled) {
			sprite.enabled = false;
			sprite2.moveTo(sprite.x, sprite.y);
			sprite2.enabled = true;
			sprite2.setState(5);
			this.laneOffsets[lane] = -10500;
		}
	}

	/**
	 * Leaves the start pose: only when the start sprite is showing and not in jump state 5 does
	 * the lane switch to the running sprite in state 0.
	 */
	private void stopRunner(final int lane) {
		if (this.rearRunners[lane].enabled && this.rearRunners[lane].state < 5) {
			this.frontRunners[lane].enabled = true;
			this.rearRunners[lane].enabled = false;
			this.frontRunners[lane].setState(0);
		}
	}

	/**
	 * Puts the marker 300 plus the lane's stagger along, at 95 plus the lane's height difference
	 * from lane 0, e.g. a lane 12 below lane 0 gets y = 107.
	 */
	private void placeMarker(final int lane) {
		final int baseY = this.frontRunners[0].y - 95;
		this.markers[lane].moveTo(300 + this.laneGaps[lane], this.frontRunners[lane].y - baseY);
	}

	public final void updateSprites(final int delta) {
		super.updateSprites(delta);
		this.overlay.onResize(delta);
		// The start sequence is keyed to scrollPos; each threshold shows the next text and
		// advances phase once, and phase jumps from 2 to 6 so that phase > 5 means the race is on.
		if (this.phase == 0 && this.scrollPos > 1500) {
			this.showText(GameUtils.pageText[34], 1500, true);
			++this.phase;
		}
		if (this.phase == 1 && this.scrollPos > 4500) {
			GameUtils.playSound(-1);
			this.showText(GameUtils.pageText[35], 1500, true);
			this.overlay.visible = true;
			this.overlay.reset();
			// Random frame timers keep the start animations of the lanes out of step.
			for (int i = 0; i < this.rearRunners.length; ++i) {
				this.rearRunners[i].setState(1);
				this.rearRunners[i].frameTime = GameUtils.randomInRange(0, 500, true);
			}
			this.setDelay(1500);
			++this.phase;
		}
		if (this.phase == 2 && this.scrollPos > 7500) {
			this.showText(GameUtils.pageText[36], 5000, true);
			GameUtils.playSound(-1);
			for (int i = 0; i < this.rearRunners.length; ++i) {
				this.rearRunners[i].setState(3);
				this.rearRunners[i].frameTime = GameUtils.randomInRange(0, 500, true);
			}
			this.phase = 6;
		}
		// Each computer lane leaves its start pose once elapsedTime passes a random threshold
		// drawn afresh every update; the player's lane waits for the up key instead.
		if (this.phase == 6) {
			for (int i = 0; i < this.rearRunners.length; ++i) {
				if (i != this.playerLane) {
					if (this.elapsedTime > GameUtils.randomInRange(1200, 400, true)) {
						this.stopRunner(i);
					}
				}
			}
		}
		if (this.phase > 5 && !this.finished) {
			this.elapsedTime += delta;
			GameUtils.writeTime(this.hintText, this.elapsedTime, 0, false, true, true);
		}
		if (this.twoPlayer) {
			for (int i = 0; i < 6; ++i) {
				// A marker whose right edge has scrolled left of the view is re-armed and moved
				// 220 on; once that puts it past 100 before the map's scaled width, placeMarker
				// returns it to its start position.
				if (this.markers[i].x + this.markers[i].curWidth < this.layer.tileX) {
					this.markers[i].setState(0);
					this.markers[i].moveRelative(220, 0);
					if (this.markers[i].x > this.layer.scaledWidth - 100) {
						this.placeMarker(i);
					}
				}
				// A runner within 20 before an armed marker knocks it to state 1 and loses 20000
				// of meter value; the state change keeps one marker from costing speed twice.
				if (this.markers[i].state == 0 && this.frontRunners[i].x + 20 >= this.markers[i].x && this.frontRunners[i].x <= this.markers[i].x) {
					this.markers[i].setState(1);
					this.lanes[i].setValue(this.lanes[i].value - 20000);
				}
			}
		}
		this.tickAccum += delta;
		for (int i = 0; i < this.frontRunners.length; ++i) {
			// Each running computer lane gets tickAccum / spawnInterval chances of 60 percent,
			// e.g. with an interval of 60 and 130 accumulated, two chances; the loop's local
			// counter gives every lane the same number.
			if (i != this.playerLane && this.frontRunners[i].enabled) {
				// computer runners get a chance to tap once per elapsed interval
				for (int pending = this.tickAccum; pending >= this.spawnInterval; pending -= this.spawnInterval) {
					if (GameUtils.randomInRange(0, 100, true) < 60) {
						this.lanes[i].handleKey(1);
					}
				}
				this.lanes[i].onResize(delta);
				// Computer lanes jump by themselves when an armed marker is less than 30 ahead;
				// markers are only armed when twoPlayer is set, so otherwise this never fires.
				if (this.frontRunners[i].x < this.markers[i].x && this.markers[i].x - this.frontRunners[i].x < 30 && this.markers[i].state == 0) {
					this.swapToFront(i);
				}
			}
		}
		// Keeps the remainder below one interval, e.g. 130 % 60 leaves 10 for the next update.
		this.tickAccum %= this.spawnInterval;
		// Assume the race is over; any runner short of the line or still on screen clears the flag
		// below.
		this.finished = true;
		for (int i = 0; i < this.frontRunners.length; ++i) {
			final int speed = (this.lanes[i]).value;
			// Running sprites stop once 60 past the map's scaled width, while their animation
			// speed keeps following the meter ratio, floored at minSpeed.
			if (this.frontRunners[i].enabled && this.frontRunners[i].x < this.layer.scaledWidth + 60) {
				this.frontRunners[i].moveBy(speed * delta, 0);
			}
			this.frontRunners[i].setSpeed(this.lanes[i].getRatio());
			// Mid-jump the sprite moves forward at meter speed and vertically by computeOffset of
			// the jump velocity; once it sinks below the running sprite, the runner lands there
			// and the running sprite takes over at the jump's x.
			if (this.rearRunners[i].enabled && this.rearRunners[i].state == 5) {
				this.rearRunners[i].moveBy(speed * delta, GameScreenBase.computeOffset(this.laneOffsets[i], this.timeLimit, delta));
				this.laneOffsets[i] += this.timeLimit * delta;
				if (this.rearRunners[i].y > this.frontRunners[i].y) {
					final Sprite front = this.frontRunners[i];
					final Sprite rear = this.rearRunners[i];
					front.moveTo(rear.x, front.y);
					front.enabled = true;
					rear.enabled = false;
				}
			}
			// The finish line sits at 2356 plus the lane's stagger; a runner past it still keeps
			// the race open until it is 60 past the map's scaled width.
			if (this.frontRunners[i].x <= 2356 + this.laneGaps[i]) {
				this.finished = false;
			}
			else {
				if (this.frontRunners[i].x < this.layer.scaledWidth + 60) {
					this.finished = false;
				}
				// A rank of 0 lets each crossing be recorded once, in crossing order, and the
				// player's crossing hides the overlay meter.
				if (this.finishRank[i] == 0) {
					this.finishTimes[i] = this.elapsedTime;
					this.finishRank[i] = this.finishCounter;
					++this.finishCounter;
					if (i == this.playerLane) {
						this.overlay.visible = false;
					}
				}
			}
		}
		// Every lane has passed the line by now and so holds a distinct rank from 1 to 6, which
		// the rank search below needs to stop.
		if (this.finished) {
			final short[] portraits = new short[6];
			// Portrait ids: other lanes get their template index plus a random multiple of 6, the
			// player's lane gets athlete itself.
			for (int i = 0; i < this.laneOrder.length; ++i) {
				if (this.laneOrder[i] != GameUtils.athlete % 6) {
					portraits[i] = (short)(this.laneOrder[i] + 6 * GameUtils.randomInRange(0, 2, true));
				}
				else {
					portraits[i] = (short)GameUtils.athlete;
				}
			}
			// Fills the result boxes in rank order by finding the lane with each rank; the
			// player's time text is also kept in scratchBuffer, and the last argument flags times
			// within the target menuY.
			for (int rank = 0; rank < 6; ++rank) {
				final MessageBox messageBox = GameUtils.actors[rank];
				int lane = 0;
				while (this.finishRank[lane] != rank + 1) {
					++lane;
				}
				final char[] timeText = new char[10];
				GameUtils.writeTime(timeText, this.finishTimes[lane], 0, false, true, true);
				if (lane == this.playerLane) {
					GameUtils.scratchBuffer = timeText;
				}
				messageBox.setText(rank + 1, GameUtils.pageText[(lane == this.playerLane) ? 85 : 86], portraits[lane], timeText, (this.finishTimes[lane] <= this.menuY) ? 1 : 0);
			}
			// The player's time becomes menuX, read back by getMenuX, and the race counts as
			// passed when it is at most the target.
			this.menuX = this.finishTimes[this.playerLane];
			this.finish(this.menuX <= this.menuY);
		}
		if (this.phase == 11 && this.isDelayOver()) {
			this.finished = true;
		}
		// The camera follows whichever of the player's two sprites is showing.
		Sprite focus;
		if (this.frontRunners[this.playerLane].enabled) {
			focus = this.frontRunners[this.playerLane];
		}
		else {
			focus = this.rearRunners[this.playerLane];
		}
		int leadX = 20;
		// The camera lead is 20 at low speed and 40 or halfWidth above a meter value of 15000,
		// depending on twoPlayer; before the race it comes from laneGaps[5 - playerLane].
		if (this.overlay.value > 15000) {
			leadX = (this.twoPlayer ? 40 : GameUtils.halfWidth);
		}
		if (this.phase <= 5) {
			leadX = -this.laneGaps[5 - this.playerLane] + 20;
		}
		(this.layer).follow(focus.x, focus.y, leadX, GameUtils.halfHeight, delta * 3000);
	}

	/**
	 * Prepares a new race from the arrays and templates that loadAssets allocated.
	 */
	public final void reset() {
		this.menuWidth = 3;
		this.hasHud = true;
		// Target times by difficulty index selected, tighter without twoPlayer, e.g. selected 2
		// gives a target of 10000 and a tap interval of 60 without twoPlayer, and 10500 with it.
		final int[] array = { 12500, 11500, 10500, 9500 };
		final int[] array2 = { 12000, 11000, 10000, 9300 };
		final int[] array3 = this.twoPlayer ? array : array2;
		final int[] array4 = { 100, 80, 60, 40 };
		this.menuY = array3[this.selected];
		this.spawnInterval = array4[this.selected];
		this.finishCounter = 1;
		GameUtils.shuffle(this.laneOrder, 100);
		// Lane 0 is placed first, so laneGaps[0] is 0 and later lanes measure from its placed x;
		// each marker is placed after its lane's runners because placeMarker reads their y.
		for (int i = 0; i < 6; ++i) {
			if (this.twoPlayer) {
				this.markers[i].setState(0);
				(this.layer).addSprite(this.markers[i]);
			}
			this.frontRunners[i] = this.frontTemplates[this.laneOrder[i]];
			this.frontRunners[i].setState(0);
			(this.layer).addPlacedSprite(this.frontRunners[i], i);
			this.frontRunners[i].enabled = false;
			this.laneGaps[i] = this.frontRunners[i].x - this.frontRunners[0].x;
			this.finishRank[i] = 0;
			this.rearRunners[i] = this.rearTemplates[this.laneOrder[i]];
			this.rearRunners[i].setState(0);
			(this.layer).addPlacedSprite(this.rearRunners[i], i);
			this.rearRunners[i].enabled = true;
			if (this.twoPlayer) {
				this.placeMarker(i);
			}
		}
		this.overlay.reset();
		this.overlay.visible = false;
		// Every lane gets a fresh meter with a random rise in minValue and the overlay's spacing;
		// the player's entry is then replaced by the overlay.
		for (int j = 0; j < this.lanes.length; ++j) {
			this.lanes[j] = new Meter();
			this.lanes[j].visible = true;
			this.lanes[j].minValue += GameUtils.randomInRange(0, 4000, true);
			this.lanes[j].spacing = this.overlay.spacing;
		}
		this.positionSelector(GameUtils.halfWidth, GameUtils.halfHeight, 0, 0, 3);
		this.textBox.depth = 0;
		this.textBox.setAnchor(3);
		this.textBox.setOffset(GameUtils.halfWidth, 20);
		this.textBox.moveTo(GameUtils.halfWidth, GameUtils.halfHeight);
		this.textBox.visible2 = true;
		// Lane 0 is kept if no lane holds athlete % 6.
		this.playerLane = 0;
		for (int k = 0; k < 6; ++k) {
			if (this.laneOrder[k] == GameUtils.athlete % 6) {
				this.playerLane = k;
				break;
			}
		}
		this.lanes[this.playerLane] = this.overlay;
		this.elapsedTime = 0;
	}

	/**
	 * Up key: with twoPlayer set, a running player jumps; from phase 3 on, a player not mid-jump
	 * leaves the start pose after charsLeft is capped at 500. Left, right and fire each count as
	 * one tap on the player's meter, and the button bits are returned unchanged.
	 */
	public final int onTick(final int button) {
		if ((button & GameCanvasBase.KEY_UK) != 0x0) {
			if (this.twoPlayer && this.frontRunners[this.playerLane].enabled) {
				this.swapToFront(this.playerLane);
			}
			if (this.phase >= 3 && this.rearRunners[this.playerLane].state != 5) {
				if (this.charsLeft > 500) {
					this.charsLeft = 500;
				}
				this.stopRunner(this.playerLane);
			}
		}
		if ((button & (GameCanvasBase.KEY_LK | GameCanvasBase.KEY_RK | GameCanvasBase.KEY_FIRE)) != 0x0) {
			this.overlay.handleKey(1);
		}
		return button;
	}

	/**
	 * Loads the map, backdrop and runner sprites and builds per-index templates: palette-patched
	 * copies of both runner sprites, each with a patched child in slot 0, plus a marker copied
	 * from the backdrop. The lanes array is sized here but filled in reset.
	 */
	public final void loadAssets() {
		this.level = (this.twoPlayer ? 4 : 0);
		this.hintText = new char[5];
		this.overlay = GameUtils.createMeter();
		this.overlay.spacing = 4000;
		this.layer = TileMap.createMap(71);
		this.bot = Sprite.load(78, -1);
		final byte[] bytes = GameUtils.resources.readBytes(79);
		this.player = Sprite.load(80, -1);
		final byte[] bytes2 = GameUtils.resources.readBytes(81);
		final byte[][] array = new byte[3][];
		for (int i = 0; i < 3; ++i) {
			array[i] = GameUtils.resources.readBytes(i + 65);
		}
		// The six child sprites share sprite 82's frame data and cycle through three raw images,
		// each patched with its own tableB entry.
		final Sprite[] array2 = new Sprite[6];
		final Sprite load = Sprite.load(82, -1);
		for (int j = 0; j < 6; ++j) {
			(array2[j] = new Sprite()).copyFrom(load);
			array2[j].image = GameUtils.createPatchedImage(array[j % 3], GameUtils.tableB[j]);
		}
		this.backdrop = Sprite.load(76, 77);
		(this.layer).setLayerImages(this.backdrop.image, this.backdrop.sourceRects, 0);
		this.finishTimes = new int[6];
		this.finishRank = new int[6];
		this.laneGaps = new int[6];
		this.laneOffsets = new int[6];
		this.frontRunners = new Sprite[6];
		this.rearRunners = new Sprite[6];
		this.rearTemplates = new Sprite[6];
		this.frontTemplates = new Sprite[6];
		this.markers = new Sprite[6];
		for (int k = 0; k < 6; ++k) {
			(this.frontTemplates[k] = new Sprite()).copyFrom(this.player);
			this.frontTemplates[k].image = GameUtils.createPatchedImage(bytes2, GameUtils.tableA[k]);
			// Floors the running animation speed that updateSprites sets from the meter ratio.
			this.frontTemplates[k].minSpeed = 4000;
			this.frontTemplates[k].children[0] = array2[k];
			(this.rearTemplates[k] = new Sprite()).copyFrom(this.bot);
			this.rearTemplates[k].image = GameUtils.createPatchedImage(bytes, GameUtils.tableA[k]);
			this.rearTemplates[k].children[0] = array2[k];
			(this.markers[k] = new Sprite()).copyFrom(this.backdrop);
		}
		this.lanes = new Meter[6];
	}
}

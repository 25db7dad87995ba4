/*
 * Animated sprites read from packed resource tables: each frame lists image parts to draw, its
 * size, its anchor and where attached child sprites go, and each state names an animation, a
 * facing and the states that may follow. load reads those tables in a fixed order, and copyFrom
 * lets many sprites share one set while keeping their own position and state. advance steps frames
 * by elapsed time scaled by speedScale and moves on when an animation ends; paintSelf passes
 * facing to MIDP drawRegion as a transform and places parts and children to suit. Positions are
 * kept both in pixels and in pixels times GameUtils.maxValue, so moveBy can accumulate motion
 * finer than a pixel.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Sprite {
	Image image;

	/**
	 * Only offsets[0] is read, as the alignment passed to GameUtils.alignedX and alignedY.
	 */
	short[] offsets;

	/**
	 * Per part: source x, y, width and height in the image.
	 */
	short[][] sourceRects;

	/**
	 * Per frame, triples of part index, x offset and y offset; x is mirrored for any facing other
	 * than 0.
	 */
	private short[][] partSlots;

	short[][] dimensions;

	/**
	 * Per frame, x and y anchor offsets.
	 */
	short[][] anchorOffsets;

	/**
	 * Per frame, groups of four: child slot, child frame, x offset, y offset.
	 */
	private short[][] childLinks;

	/**
	 * Per animation, the frame ids played in order.
	 */
	short[][] frameSequences;

	/**
	 * Per animation, one duration per frame index, in the units of advance's elapsed.
	 */
	private short[][] durations;

	/**
	 * Per state, the states that may follow; entry 0 is taken when an animation ends with no other
	 * choice.
	 */
	private short[][] transitions;

	/**
	 * Per state: animation index and facing.
	 */
	private short[][] states;

	int animIndex;

	/**
	 * Set on every state change and when an animation runs out.
	 */
	boolean changed;

	/**
	 * Set when advance moves to another frame; callers clear it themselves.
	 */
	boolean frameAdvanced;

	/**
	 * Picks whether children are drawn before this sprite's parts or after them; it does not hide
	 * the sprite.
	 */
	boolean visible = true;

	/**
	 * Cleared by setState(-2); while false the sprite is not painted.
	 */
	private boolean active;

	/**
	 * While false the sprite neither animates nor paints.
	 */
	boolean enabled;

	/**
	 * Reference width used when placing the anchor for facings 2, 7, 1 and 4.
	 */
	int width;

	int x;

	int y;

	private int worldX;

	private int worldY;

	/**
	 * Top of the last drawn position, turned back into map coordinates.
	 */
	int bottomY;

	private int drawX;

	private int drawY;

	int curWidth;

	int curHeight;

	/**
	 * Frame-time scale where 1024 is normal speed; zero leaves durations as stored.
	 */
	private int speedScale;

	int minSpeed;

	/**
	 * A MIDP transform: 0 none, 2 mirror, 3 rotate 180, 5 and 6 rotate 90 and 270, and 1, 4 and 7
	 * mirrored variants; 4 to 7 swap width and height.
	 */
	int facing;

	int state;

	int frame;

	int frameTicks;

	int frameTime;

	int frameIdx;

	private int timer;

	Sprite[] children;

	/**
	 * Index into the current state's transitions for the end of the animation, or -1 for entry 0.
	 */
	private int nextState;

	/**
	 * A value of -1 for frame, state and animation means none has been chosen yet.
	 */
	Sprite() {
		this.width = 40;
		this.frame = -1;
		this.state = -1;
		this.nextState = -1;
		this.animIndex = -1;
		this.active = true;
		this.enabled = true;
		this.facing = 0;
		this.children = new Sprite[2];
	}

	/**
	 * Seeks to dataId and reads the tables in fixed order; a read failure is printed and the
	 * sprite returned with the tables read so far, and a negative imageId leaves image null.
	 */
	static Sprite load(int dataId, int imageId) {
		final Sprite sprite = new Sprite();
		try {
			GameUtils.resources.seekTo(dataId);
			final DataReader reader = GameUtils.resources;
			try {
				sprite.offsets = reader.readShortArray(1);
				sprite.sourceRects = reader.readShortLayers(2);
				sprite.partSlots = reader.readShortLayers(2);
				sprite.dimensions = reader.readShortLayers(2);
				sprite.anchorOffsets = reader.readShortLayers(1);
				sprite.childLinks = reader.readShortLayers(1);
				sprite.frameSequences = reader.readShortLayers(1);
				sprite.durations = reader.readShortLayers(2);
				sprite.states = reader.readShortLayers(1);
				sprite.transitions = reader.readShortLayers(1);
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
			if (imageId >= 0) {
				sprite.image = GameUtils.resources.readImage(imageId);
			}
		}
		catch (Exception ex2) {}
		return sprite;
	}

	/**
	 * Builds the image from raw bytes at imageId patched with palette; on failure image stays
	 * null.
	 */
	static Sprite load(int dataId, int imageId, final byte[] palette) {
		final Sprite load = load(dataId, -1);
		try {
			load.image = GameUtils.createPatchedImage(GameUtils.resources.readBytes(imageId), palette);
		}
		catch (Exception ex) {}
		return load;
	}

	/**
	 * Negative frames are ignored, so copyFrom from a sprite with no frame leaves frame untouched.
	 */
	final void setFrame(final int frame) {
		if (frame < 0) {
			return;
		}
		this.frame = frame;
		if (this.facing == 0 || this.facing == 2) {
			this.curWidth = this.dimensions[frame][0];
			this.curHeight = this.dimensions[frame][1];
		}
		else if (this.facing == 5 || this.facing == 6 || this.facing == 7 || this.facing == 4) {
			this.curWidth = this.dimensions[frame][1];
			this.curHeight = this.dimensions[frame][0];
		}
		else {
			this.curWidth = this.dimensions[frame][0];
			this.curHeight = this.dimensions[frame][1];
		}
	}

	/**
	 * Scales the stored duration by 1024 / speedScale, e.g. 100 becomes 50 at 2048 and 200 at 512.
	 */
	private void resetFrameTime() {
		if (this.durations != null) {
			this.frameTime = this.durations[this.animIndex][this.frameIdx];
			if (this.speedScale > 0) {
				this.frameTime <<= 10;
				this.frameTime /= this.speedScale;
			}
			this.frameTicks = 0;
		}
	}

	final void setSpeed(final int speedScale) {
		this.speedScale = ((speedScale < this.minSpeed) ? this.minSpeed : speedScale);
	}

	/**
	 * A non-negative state restarts its animation at the first frame with that state's facing; a
	 * negative one only records the value, and -2 also clears active.
	 */
	final void setState(final int state) {
		if (state >= 0) {
			this.state = state;
			this.animIndex = this.states[this.state][0];
			this.frameIdx = 0;
			final short stateFacing = this.states[this.state][1];
			if (this.facing != stateFacing) {
				this.facing = stateFacing;
			}
			this.setFrame(this.frameSequences[this.animIndex][0]);
			this.resetFrameTime();
		}
		else {
			if (state == -2 && this.active) {
				this.active = false;
			}
			this.state = state;
		}
		this.changed = true;
	}

	/**
	 * Follows entry index of the current state's transitions if the sprite is enabled, the row is
	 * long enough and the entry is non-negative; returns whether the state changed.
	 */
	final boolean tryLink(final int index) {
		short next;
		if (this.enabled && this.state >= 0 && this.transitions[this.state].length > index && (next = this.transitions[this.state][index]) >= 0) {
			this.setState(next);
			return true;
		}
		return false;
	}

	final void setFrameIndex(final int frameIdx) {
		this.frameTicks = 0;
		this.frameIdx = frameIdx;
		this.setFrame(this.frameSequences[this.animIndex][this.frameIdx]);
		this.resetFrameTime();
	}

	/**
	 * When frameTicks reaches frameTime the next frame shows; past the last frame the sprite moves
	 * to transitions entry nextState, or entry 0 if that is negative or nextState is -1. A
	 * frameTime of 0 halts animation. Returns the resulting state.
	 */
	final int advance(final int elapsed) {
		this.timer -= elapsed;
		if (this.frameTime > 0 && this.enabled && this.state >= 0) {
			this.frameTicks += elapsed;
			if (this.frameTicks >= this.frameTime) {
				this.frameTicks = 0;
				++this.frameIdx;
				this.frameAdvanced = true;
				if (this.frameIdx >= this.frameSequences[this.animIndex].length) {
					this.changed = true;
					if (this.nextState != -1) {
						final short next = this.transitions[this.state][this.nextState];
						if (next >= 0) {
							this.setState(next);
						}
						else {
							this.setState(this.transitions[this.state][0]);
						}
						this.nextState = -1;
					}
					else {
						this.setState(this.transitions[this.state][0]);
					}
				}
				else {
					this.setFrame(this.frameSequences[this.animIndex][this.frameIdx]);
					this.resetFrameTime();
				}
			}
		}
		return this.state;
	}

	/**
	 * Shares table arrays and image by reference; position, state, facing, children and minSpeed
	 * are not taken.
	 */
	final void copyFrom(final Sprite sprite) {
		this.offsets = sprite.offsets;
		this.sourceRects = sprite.sourceRects;
		this.partSlots = sprite.partSlots;
		this.dimensions = sprite.dimensions;
		this.anchorOffsets = sprite.anchorOffsets;
		this.childLinks = sprite.childLinks;
		this.frameSequences = sprite.frameSequences;
		this.durations = sprite.durations;
		this.states = sprite.states;
		this.transitions = sprite.transitions;
		this.width = sprite.width;
		this.image = sprite.image;
		this.setFrame(sprite.frame);
	}

	/**
	 * The unrounded sum is kept, so steps below a pixel add up, e.g. three moves of half of
	 * maxValue leave x at 0, 1, 1 with the remainder kept in worldX.
	 */
	final void moveBy(final int dx, final int dy) {
		final int worldX = this.worldX + dx;
		final int worldY = this.worldY + dy;
		this.moveTo(worldX / GameUtils.maxValue, worldY / GameUtils.maxValue);
		this.worldX = worldX;
		this.worldY = worldY;
	}

	/**
	 * Drops any fraction left over from moveBy.
	 */
	final void moveTo(final int x, final int y) {
		this.x = x;
		this.y = y;
		this.worldX = this.x * GameUtils.maxValue;
		this.worldY = this.y * GameUtils.maxValue;
	}

	final void moveRelative(final int dx, final int dy) {
		this.moveTo(this.x + dx, this.y + dy);
	}

	static void drawRegion(final Image image, final Graphics graphics, final int srcX, final int srcY, final int width, final int height, final int transform, final int x, final int y, final int anchor) {
		graphics.drawRegion(image, srcX, srcY, width, height, 0, x, y, anchor);
	}

	/**
	 * rect is laid out as in sourceRects: x, y, width, height.
	 */
	static void drawSourceRect(final Image image, final Graphics graphics, final short[] rect, final int transform, final int x, final int y, final int anchor) {
		graphics.drawRegion(image, rect[0], rect[1], rect[2], rect[3], 0, x, y, anchor);
	}

	final void paint(final Graphics graphics) {
		this.paintSelf(graphics, 0, 0, GameUtils.screenWidth, GameUtils.screenHeight, 0, 0, false);
	}

	/**
	 * Places each linked child at this sprite's drawn position plus the link offset, mirrored
	 * within curWidth for facing 2, gives it the linked frame and this facing, and paints it as
	 * attached; empty slots are skipped.
	 */
	final void paintChildren(final Graphics graphics, final int clipX, final int clipY, final int clipWidth, final int clipHeight, final int scrollX, final int scrollY) {
		if (this.frame < this.childLinks.length && this.childLinks[this.frame] != null) {
			final short[] links = this.childLinks[this.frame];
			for (int i = 0; i < links.length; i += 4) {
				final Sprite sprite;
				if ((sprite = this.children[links[i]]) != null) {
					sprite.setFrame(links[i + 1]);
					sprite.y = this.drawY + links[i + 3];
					if (this.facing == 2) {
						sprite.x = this.drawX + this.curWidth - links[i + 2];
					}
					else {
						sprite.x = this.drawX + links[i + 2];
					}
					sprite.facing = this.facing;
					sprite.paintSelf(graphics, clipX, clipY, clipWidth, clipHeight, scrollX, scrollY, true);
				}
			}
		}
	}

	final void paintSelf(final Graphics graphics, final int clipX, final int clipY, final int clipWidth, final int clipHeight, final int scrollX, final int scrollY, final boolean attached) {
		if (!this.enabled || !this.active) {
			return;
		}
		// Starts from the unrotated size, since a rotated paint leaves width and height swapped.
		this.curWidth = this.dimensions[this.frame][0];
		this.curHeight = this.dimensions[this.frame][1];
		this.drawX = this.x + clipX - scrollX;
		this.drawY = this.y + clipY - scrollY;
		// Anchor offset less the alignment from offsets[0], applied below according to facing.
		final int anchorDx = this.anchorOffsets[this.frame][0] - GameUtils.alignedX(this.curWidth, this.offsets[0]);
		final int anchorDy = this.anchorOffsets[this.frame][1] - GameUtils.alignedY(this.curHeight, this.offsets[0]);
		boolean rotated = false;
		// Standalone sprites shift by the anchor in a way that suits each facing; attached ones
		// are offset back by the first link of their own frame from the point paintChildren set.
		if (!attached) {
			if (this.facing == 0) {
				this.drawY += anchorDy;
				this.drawX += anchorDx;
			}
			else if (this.facing == 2) {
				this.drawY += anchorDy;
				this.drawX += this.width - this.curWidth - anchorDx + 1;
			}
			else if (this.facing == 5) {
				this.drawY += anchorDx;
				this.drawX += -anchorDy - this.curHeight + 1;
				rotated = true;
			}
			else if (this.facing == 3) {
				this.drawY += -anchorDy - this.curHeight + 1;
				this.drawX += -anchorDx - this.curWidth + 1;
			}
			else if (this.facing == 6) {
				this.drawY += -anchorDx - this.curWidth + 1;
				this.drawX += anchorDy;
				rotated = true;
			}
			else if (this.facing == 7) {
				this.drawY += -this.curWidth - anchorDx + 1;
				this.drawX += this.width - anchorDy - this.curHeight + 1;
				rotated = true;
			}
			else if (this.facing == 1) {
				this.drawY += -anchorDy - this.curHeight + 1;
				this.drawX += this.width + anchorDx;
			}
			else if (this.facing == 4) {
				this.drawY += anchorDx;
				this.drawX += this.width + anchorDy;
				rotated = true;
			}
		}
		else {
			final short[] links = this.childLinks[this.frame];
			this.drawY = this.y - links[3];
			if (this.facing == 2) {
				this.drawX = this.x - this.curWidth + links[2];
			}
			else {
				this.drawX = this.x - links[2];
			}
		}
		if (this.childLinks != null && this.visible) {
			this.paintChildren(graphics, clipX, clipY, clipWidth, clipHeight, scrollX, scrollY);
		}
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		// Parts are drawn top-left anchored (20 is TOP | LEFT), each one's x mirrored within
		// curWidth for any facing other than 0.
		for (int i = 0; i < this.partSlots[this.frame].length; i += 3) {
			final short partIndex = this.partSlots[this.frame][i];
			final short[] rect = this.sourceRects[partIndex];
			final int partY = this.drawY + this.partSlots[this.frame][i + 2];
			int partX;
			if (this.facing == 0) {
				partX = this.drawX + this.partSlots[this.frame][i + 1];
			}
			else {
				partX = this.drawX + this.curWidth - this.partSlots[this.frame][i + 1] - rect[2];
			}
			if (this.image != null) {
				graphics.drawRegion(this.image, rect[0], rect[1], rect[2], rect[3], this.facing, partX, partY, 20);
			}
		}
		if (this.childLinks != null && !this.visible) {
			this.paintChildren(graphics, clipX, clipY, clipWidth, clipHeight, scrollX, scrollY);
		}
		// Rotated facings leave curWidth and curHeight swapped to match the drawn footprint.
		if (rotated) {
			this.curWidth = this.dimensions[this.frame][1];
			this.curHeight = this.dimensions[this.frame][0];
		}
		this.bottomY = this.drawY + scrollY - clipY;
	}
}

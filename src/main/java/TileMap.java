/*
 * Draws a scrolling map built from 20-pixel tiles, image-region layers, sprites and effects inside
 * a clipped view. createMap reads the tileset image and several layer tables from the shared
 * DataReader in a fixed order, then sizes the view to the screen. Scrolling keeps a fine offset in
 * 1/maxValue pixel units alongside the whole-pixel tileX/tileY. follow and moveTowardTarget ease
 * that offset toward a target. paint draws the tiles, then the primary region layer, then sprites
 * and effects at the current offset.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A scrolling map of 20-pixel tiles with its sprites and effects
final class TileMap
{
	// view
	int	viewX;
	int	viewY;
	int	viewWidth;
	int	viewHeight;
	
	// scroll offset in 1/maxValue pixels
	private int	scrollPixelX;
	/**
	 * Kept in step with tileX/tileY by clampTileOffset so that steps smaller than one pixel
	 * accumulate.
	 */
	private int	scrollPixelY;
	
	// scroll offset in pixels
	int	tileX;
	int	tileY;
	
	// where the view scrolls to
	int	targetTileX;
	int	targetTileY;
	
	// horizontal repeat
	private int	scale;
	
	// first frame
	private boolean	firstFrame	= true;
	
	// the last followed position
	private int	lastTargetX;
	private int	lastTargetY;
	
	// tiles
	private short	tiles[][];
	/**
	 * tiles is indexed [row][column]; tileCols comes from the first row and bounds every row.
	 */
	private int	tileCols, tileRows;
	
	// size in pixels
	int	scaledWidth;
	int	scaledHeight;
	
	// size of one repeat
	private int	baseWidthPx;
	private int	baseHeightPx;
	
	// tileset
	private Image	tileset;
	private int	tilesetCols;
	
	// layers
	short[][]	secondaryLayer;  // extra layer
	short[][]	tertiaryLayer;  // sprite places
	Vector spriteList;
	/**
	 * paint draws only these arrays, not spriteList.
	 */
	Sprite sprites[];
	Vector effectList;
	/**
	 * paint calls draw on every element of this array after the sprites.
	 */
	Actor effects[];
	
	// main layer
	short[][]	primaryLayer;
	
	// images and regions of the image layers
	private Image[] tilesetImages;
	/**
	 * Indexed [image layer][region], each region being {x, y, width, height} in that layer's
	 * image.
	 */
	private short[][][] tilesetRegions;
	
	// Sets the view, centred where the map is smaller
	final void setBounds(int x, int y, int w, int h)
	{
		viewX = x;
		viewY = y;
		viewWidth = w;
		viewHeight = h;
		
		if (viewWidth > scaledWidth)
		{
			// Only the centring offset is kept, not x; a 240-wide view over a 200-wide map gives
			// viewX 20 and width 200.
			viewX = (viewWidth - scaledWidth) >> 1;
			viewWidth = scaledWidth;
		}
		if (viewHeight > scaledHeight)
		{
			viewY = (viewHeight - scaledHeight) >> 1;
			viewHeight = scaledHeight;
		}
	}
	
	// Loads a map: its tileset, tiles and layers
	static TileMap createMap(int tilesetId)
	{
		TileMap map = new TileMap();
		
		// With scale 1, scaledWidth equals the base width, and paint's repeat branch is skipped.
		map.scale = 1;
		
		map.tileset = GameUtils.resources.readImage(tilesetId);
		map.tilesetCols = map.tileset.getWidth() / 20;
		
		map.tiles = GameUtils.resources.readShortLayers(1);
		map.tileRows = map.tiles.length;
		// Sizes come from the tile grid: 12 columns give a 240-pixel base width.
		map.tileCols = map.tiles[0].length;
		
		// size
		map.baseWidthPx = map.tileCols * 20;
		map.baseHeightPx = map.tileRows * 20;
		map.scaledWidth = map.baseWidthPx * map.scale;
		map.scaledHeight = map.baseHeightPx;
		
		map.tileX = map.tileY = 0;
		// This runs before setBounds, while viewWidth and viewHeight are still 0.
		map.clampTileOffset(map.tileX, map.tileY);
		
		// layers
		map.primaryLayer = GameUtils.resources.readShortLayers(2);
		map.tertiaryLayer = GameUtils.resources.readShortLayers(2);
		map.secondaryLayer = GameUtils.resources.readShortLayers(2);
		
		final int MAX_LAYERS = 10;
		map.tilesetImages = new Image[MAX_LAYERS];
		// Ten slots, so layerId passed to loadTileset must be from 0 to 9.
		map.tilesetRegions = new short[MAX_LAYERS][][];
		
		map.setBounds(0, 0, GameUtils.screenWidth, GameUtils.screenHeight);
		
		return map;
	}
	
	// Sets where the view scrolls to
	final void setTarget(int x, int y)
	{
		targetTileX = x;
		targetTileY = y;
	}
	
	// Scrolls to a pixel offset, kept inside the map
	final void clampTileOffset(int x, int y)
	{
		tileX = GameUtils.clamp(x, 0, scaledWidth - viewWidth);
		tileY = GameUtils.clamp(y, 0, scaledHeight - viewHeight);
		// Resets the fine offset to the whole-pixel position, dropping any fraction.
		scrollPixelX = tileX * GameUtils.maxValue;
		scrollPixelY = tileY * GameUtils.maxValue;
	}
	
	// Scrolls by 1/maxValue pixels
	private void scrollBy(int deltaX, int deltaY)
	{
		final int x = scrollPixelX + deltaX;
		final int y = scrollPixelY + deltaY;
		// Integer division turns the fine offset into pixels for clamping; the unclamped fine
		// offset is then stored, so only negatives are pulled back to 0.
		clampTileOffset(x / GameUtils.maxValue, y / GameUtils.maxValue);
		scrollPixelX = x;
		scrollPixelY = y;
		
		if (scrollPixelX < 0)
			scrollPixelX = 0;
		if (scrollPixelY < 0)
			scrollPixelY = 0;
	}
	
	// Scrolls a step toward the target; false once there
	final boolean moveTowardTarget(int step)
	{
		final int dx = targetTileX * GameUtils.maxValue;
		final int dy = targetTileY * GameUtils.maxValue;
		
		// Each axis moves at most step fine units per call; a remaining gap of 10 with step 3
		// moves 3.
		scrollBy(GameUtils.clamp(dx - scrollPixelX, -step, step),
				GameUtils.clamp(dy - scrollPixelY, -step, step));
				
		// Returns true while either pixel offset still differs from the target.
		return !(tileX == targetTileX && tileY == targetTileY);
	}
	
	// Keeps a point in view, scrolling by steps
	final void follow(int x, int y, int paddingX, int yPadding, int step)
	{
		setTarget(x - paddingX, y - yPadding);
		if (firstFrame)
		{
			// The first call jumps straight to the target instead of easing toward it.
			clampTileOffset(x - paddingX, y - yPadding);
			firstFrame = false;
		}
		else
		{
			// The view shifts by as much as the point moved, which keeps it fixed on screen before
			// easing toward the padded target.
			scrollBy((x - lastTargetX) * GameUtils.maxValue,
					(y - lastTargetY) * GameUtils.maxValue);
		}
		moveTowardTarget(step);
		lastTargetX = x;
		lastTargetY = y;
	}
	
	// Adds an effect
	final void addEffect(Actor effect)
	{
		effectList.addElement(effect);
	}
	
	// Adds a sprite
	final void addSprite(Sprite sprite)
	{
		spriteList.addElement(sprite);
	}
	
	// Moves a sprite to a sprite place
	final void placeSprite(Sprite sprite, int index)
	{
		// Columns 1 and 2 of a sprite-place row are used as the x and y position.
		sprite.moveTo(tertiaryLayer[index][1], tertiaryLayer[index][2]);
	}
	
	// Adds a sprite at a sprite place
	final void addPlacedSprite(Sprite sprite, int index)
	{
		placeSprite(sprite, index);
		addSprite(sprite);
	}
	
	// Sets an image layer
	final void setLayerImages(Image image, short[][] regions, int index)
	{
		tilesetImages[index] = image;
		tilesetRegions[index] = regions;
	}
	
	// Loads a tileset into an image layer
	final void loadTileset(int tilesetId, int layerId)
	{
		setLayerImages(GameUtils.resources.readImage(tilesetId),
				GameUtils.resources.readShortLayers(2), layerId);
	}
	
	// Draws an image layer
	private void drawRegionLayer(Graphics graphics, Image[] images,
			short[][] layers, short[][][] regions,
			int x, int y, int width, int height)
	{
		if (layers == null)
			return;
			
		// oX maps map x to screen x; sX works out to viewX.
		final int oX = viewX - x;
		final int oY = viewY - y;
		
		final int sX = oX + x;
		final int sY = oY + y;
		
		graphics.setClip(viewX, viewY, viewWidth, viewHeight);
		graphics.clipRect(sX, sY, width, height);
		
		if (graphics.getClipWidth() <= 0 || graphics.getClipHeight() <= 0)
			return;
			
		final int maxX = x + viewWidth;
		final int maxY = y + viewHeight;
		
		for (int i = 0; i < layers.length; i++)
		{
			final short[] layer = layers[i];
			// Entry layout: image layer, region index, map x, map y, and an optional transform;
			// entries with an unloaded image or off the far edge are skipped.
			if (layer[1] < 0 || layer[2] >= maxX || layer[3] >= maxY ||
					layer[0] < 0 || images[layer[0]] == null)
			{
				continue;
			}
			
			final short[] region = regions[layer[0]][layer[1]];
			
			// Skips regions whose right or bottom edge ends before the view's left or top edge.
			if (layer[2] + region[2] <= x || layer[3] + region[3] <= y)
			{
				continue;
			}
			
			graphics.drawRegion(images[layer[0]],
					region[0], region[1], region[2], region[3],
					layer.length > 4 ? layer[4] : 0,
					oX + layer[2], oY + layer[3], Graphics.TOP | Graphics.LEFT);
		}
	}
	
	// Draws the tiles
	private void drawTileLayer(Graphics graphics,
			int x, int y, int width, int height)
	{
		final int oX = viewX - x;
		final int oY = viewY - y;
		
		// For x 35 and width 100, the columns run from 1 up to 135/20 = 6, raised to 7 for the
		// partial tile, so drawing starts at viewX - 15.
		int startCol = x / 20;
		int startRow = y / 20;
		
		final int drawX = oX + startCol * 20;
		final int drawY = oY + startRow * 20;
		
		graphics.setClip(viewX, viewY, viewWidth, viewHeight);
		graphics.clipRect(oX + x, oY + y, width, height);
		
		if (graphics.getClipWidth() <= 0 || graphics.getClipHeight() <= 0)
			return;
			
		int endCol = (x + width) / 20;
		int endRow = (y + height) / 20;
		
		if ((x + width) % 20 != 0)
			endCol++;
		if (endCol > tileCols)
			endCol = tileCols;
			
		if ((y + height) % 20 != 0)
			endRow++;
		if (endRow > tileRows)
			endRow = tileRows;
			
		int row = drawY;
		int col = drawX;
		if (startRow < 0)
			startRow = 0;
		if (startCol < 0)
			startCol = 0;
			
		for (int i = startRow; i < endRow; i++)
		{
			col = drawX;
			for (int j = startCol; j < endCol; j++)
			{
				final short tile = tiles[i][j];
				// Negative tile values are empty cells and draw nothing.
				if (tile >= 0)
				{
					// Tiles number row by row across the tileset; with 8 columns, tile 19 is taken
					// from (60, 40).
					final int tx = tile % tilesetCols;
					final int ty = tile / tilesetCols;
					graphics.drawRegion(tileset,
							tx * 20, ty * 20,
							20, 20,
							0, col, row, Graphics.TOP | Graphics.LEFT);
				}
				col += 20;
			}
			row += 20;
		}
	}
	
	// Draws the map
	final void paint(Graphics graphics)
	{
		int x = tileX;
		final int y = tileY;
		
		if (scale > 1)
		{
			// With repeats, x wraps into one copy; when the copy's right edge falls inside the
			// view, the next copy is drawn from map x 0 at a shifted viewX.
			x %= baseWidthPx;
			if (baseWidthPx - x < viewWidth)
			{
				final int oViewX = viewX;
				viewX += baseWidthPx - x + 1;
				
				drawTileLayer(graphics, 0, y, viewWidth, viewHeight);
				drawRegionLayer(graphics, tilesetImages, primaryLayer,
						tilesetRegions, 0, y, viewWidth, viewHeight);
				
				viewX = oViewX;
			}
		}
		
		drawTileLayer(graphics, x, y, viewWidth, viewHeight);
		
		drawRegionLayer(graphics, tilesetImages, primaryLayer,
				tilesetRegions, x, y, viewWidth, viewHeight);
				
		final Graphics g = graphics;
		
		for (int i = 0; i < sprites.length; i++)
		{
			// Sprites with a negative state are not painted.
			if (sprites[i].state >= 0)
			{
				sprites[i].paintSelf(g, viewX, viewY,
						viewWidth, viewHeight, tileX, tileY, false);
			}
		}
		
		for (int i = 0; i < effects.length; i++)
		{
			effects[i].draw(g);
		}
	}
}

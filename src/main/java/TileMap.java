import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 瓦片地图管理类(瓦片边长为20像素)
final class TileMap
{
	// 视图区域参数
	int	viewX;
	int	viewY;
	int	viewWidth;
	int	viewHeight;
	
	// 滚动相关变量
	private int	scrollPixelX;
	private int	scrollPixelY;
	
	// 当前滚动偏移(像素)
	int	tileX;
	int	tileY;
	
	// 目标滚动位置
	int	targetTileX;
	int	targetTileY;
	
	// 水平平铺倍数
	private int	scale;
	
	// 首次帧标记
	private boolean	firstFrame	= true;
	
	// 上一帧跟随位置
	private int	lastTargetX;
	private int	lastTargetY;
	
	// 瓦片数据
	private short	tiles[][];
	private int	tileCols, tileRows;
	
	// 缩放后尺寸
	int	scaledWidth;
	int	scaledHeight;
	
	// 基础尺寸(1倍缩放时)
	private int	baseWidthPx;
	private int	baseHeightPx;
	
	// 图像相关
	private Image	tileset;
	private int	tilesetCols;
	
	// 图层数据
	short[][]	secondaryLayer;  // 额外图层数据
	short[][]	tertiaryLayer;  // 精灵放置点数据
	Vector spriteList;  // 精灵列表
	Sprite sprites[];  // 精灵数组
	Vector effectList;  // 特效列表
	Actor effects[];  // 特效数组
	
	// 主要图层
	short[][]	primaryLayer;
	
	// 图层渲染数据
	private Image[] tilesetImages;  // 瓦片集图像数组
	private short[][][] tilesetRegions;  // 瓦片区域数据
	
	// 设置视图边界
	final void setBounds(int x, int y, int w, int h)
	{
		viewX = x;
		viewY = y;
		viewWidth = w;
		viewHeight = h;
		
		// 如果视图宽度大于地图宽度,居中显示
		if (viewWidth > scaledWidth)
		{
			viewX = (viewWidth - scaledWidth) >> 1;
			viewWidth = scaledWidth;
		}
		if (viewHeight > scaledHeight)
		{
			viewY = (viewHeight - scaledHeight) >> 1;
			viewHeight = scaledHeight;
		}
	}
	
	// 创建地图
	static TileMap createMap(int tilesetId)
	{
		TileMap map = new TileMap();
		
		map.scale = 1;
		
		// 加载瓦片集
		map.tileset = GameUtils.resources.readImage(tilesetId);
		map.tilesetCols = map.tileset.getWidth() / 20;
		
		// 加载瓦片数据
		map.tiles = GameUtils.resources.readShortLayers(1);
		map.tileRows = map.tiles.length;
		map.tileCols = map.tiles[0].length;
		
		// 计算基础尺寸
		map.baseWidthPx = map.tileCols * 20;
		map.baseHeightPx = map.tileRows * 20;
		map.scaledWidth = map.baseWidthPx * map.scale;
		map.scaledHeight = map.baseHeightPx;
		
		map.tileX = map.tileY = 0;
		map.clampTileOffset(map.tileX, map.tileY);
		
		// 加载图层数据
		map.primaryLayer = GameUtils.resources.readShortLayers(2);
		map.tertiaryLayer = GameUtils.resources.readShortLayers(2);
		map.secondaryLayer = GameUtils.resources.readShortLayers(2);
		
		// 初始化图层渲染数组
		final int MAX_LAYERS = 10;
		map.tilesetImages = new Image[MAX_LAYERS];
		map.tilesetRegions = new short[MAX_LAYERS][][];
		
		map.setBounds(0, 0, GameUtils.screenWidth, GameUtils.screenHeight);
		
		return map;
	}
	
	// 设置目标位置
	final void setTarget(int x, int y)
	{
		targetTileX = x;
		targetTileY = y;
	}
	
	// 限制瓦片偏移
	final void clampTileOffset(int x, int y)
	{
		tileX = GameUtils.clamp(x, 0, scaledWidth - viewWidth);
		tileY = GameUtils.clamp(y, 0, scaledHeight - viewHeight);
		scrollPixelX = tileX * GameUtils.maxValue;
		scrollPixelY = tileY * GameUtils.maxValue;
	}
	
	// 滚动地图
	private void scrollBy(int deltaX, int deltaY)
	{
		final int x = scrollPixelX + deltaX;
		final int y = scrollPixelY + deltaY;
		clampTileOffset(x / GameUtils.maxValue, y / GameUtils.maxValue);
		scrollPixelX = x;
		scrollPixelY = y;
		
		if (scrollPixelX < 0)
			scrollPixelX = 0;
		if (scrollPixelY < 0)
			scrollPixelY = 0;
	}
	
	// 移动到目标位置
	final boolean moveTowardTarget(int step)
	{
		final int dx = targetTileX * GameUtils.maxValue;
		final int dy = targetTileY * GameUtils.maxValue;
		
		scrollBy(GameUtils.clamp(dx - scrollPixelX, -step, step),
				GameUtils.clamp(dy - scrollPixelY, -step, step));
				
		return !(tileX == targetTileX && tileY == targetTileY);
	}
	
	// 跟随目标移动
	final void follow(int x, int y, int paddingX, int yPadding, int step)
	{
		setTarget(x - paddingX, y - yPadding);
		if (firstFrame)
		{
			clampTileOffset(x - paddingX, y - yPadding);
			firstFrame = false;
		}
		else
		{
			scrollBy((x - lastTargetX) * GameUtils.maxValue,
					(y - lastTargetY) * GameUtils.maxValue);
		}
		moveTowardTarget(step);
		lastTargetX = x;
		lastTargetY = y;
	}
	
	// 添加特效
	final void addEffect(Actor effect)
	{
		effectList.addElement(effect);
	}
	
	// 添加精灵
	final void addSprite(Sprite sprite)
	{
		spriteList.addElement(sprite);
	}
	
	// 放置精灵
	final void placeSprite(Sprite sprite, int index)
	{
		sprite.moveTo(tertiaryLayer[index][1], tertiaryLayer[index][2]);
	}
	
	// 添加并放置精灵
	final void addPlacedSprite(Sprite sprite, int index)
	{
		placeSprite(sprite, index);
		addSprite(sprite);
	}
	
	// 设置图层图像
	final void setLayerImages(Image image, short[][] regions, int index)
	{
		tilesetImages[index] = image;
		tilesetRegions[index] = regions;
	}
	
	// 加载瓦片集
	final void loadTileset(int tilesetId, int layerId)
	{
		setLayerImages(GameUtils.resources.readImage(tilesetId),
				GameUtils.resources.readShortLayers(2), layerId);
	}
	
	// 绘制图层
	private void drawRegionLayer(Graphics graphics, Image[] images,
			short[][] layers, short[][][] regions,
			int x, int y, int width, int height)
	{
		if (layers == null)
			return;
			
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
			if (layer[1] < 0 || layer[2] >= maxX || layer[3] >= maxY ||
					layer[0] < 0 || images[layer[0]] == null)
			{
				continue;
			}
			
			final short[] region = regions[layer[0]][layer[1]];
			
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
	
	// 绘制瓦片层
	private void drawTileLayer(Graphics graphics,
			int x, int y, int width, int height)
	{
		final int oX = viewX - x;
		final int oY = viewY - y;
		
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
				if (tile >= 0)
				{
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
	
	// 绘制地图
	final void paint(Graphics graphics)
	{
		int x = tileX;
		final int y = tileY;
		
		if (scale > 1)
		{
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

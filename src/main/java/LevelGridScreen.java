/*
 * Grid selection screen. position lays out tileTotal cells in rows of gridColumns centred on a
 * point, and updateSprites animates the gap from 1000 down to 80 on entry (phase 0 to 1) and back
 * up past 1000 on exit (phase 2), redoing the layout each frame. onTick moves a clamped cursor and
 * on fire starts the exit unless the selected item has a mark. setTileLayer and position must be
 * called before drawLayer, which draws a frame per cell, the tile picked by mapTile, any mark from
 * otherAnims, and labels for the selected item.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class LevelGridScreen extends GameScreenBase
{
	private Image cursorNormal;
	private short [][] normalFrames;
	private Image markImage;
	private short [][] markFrames;
	private Image cursorAlt;
	private short [][] cursorAltFrames;
	
	private Image tilesImage;
	private Image backgroundImage;
	private int [] tileDestX;
	private int[] tileDestY;
	short[] otherAnims;
	short[] markTileframes;
	private int titleKey;
	private int subIndex;
	boolean useEffort = false;
	int tileOffset;
	private int cursor2;
	private int tileXCount;
	private int tileYCount;
	private int tileWidth;
	private int tileHeight;

	private int center2X;
	private int center2Y;
	private int tileTotal;
	private int gridColumns;

	private int scroll2;
	
	
	//-----------------------------------------
	//Title:  setTileLayer
	final void setTileLayer(int tileLayer, int tileXCount, int tileYCount)
	{	
		tilesImage = GameUtils.resources.readImage(tileLayer);
		this.tileXCount=tileXCount;
		this.tileYCount = tileYCount;
		// The sheet is cut into tileXCount by tileYCount equal cells; a 200 wide sheet with 5
		// columns gives tiles 40 wide.
		tileWidth = tilesImage.getWidth()/this.tileXCount;
		tileHeight = tilesImage.getHeight()/this.tileYCount;
	}
	//-----------------------------------------
	//Title:  position
	final void position(int tiles, int spacing, int centerX, int centerY, int tilesXNum)
	{
		this.tileTotal=tiles;
		this.center2X=centerX;
		this.center2Y=centerY;
		this.gridColumns=tilesXNum;
		
		// The gap is a fraction of the screen width through multiplyFixed; the y step uses the
		// width as well, plus the tile height.
		int spacingX = GameUtils.multiplyFixed(GameUtils.screenWidth, spacing)+tileWidth;
		int spacingY = GameUtils.multiplyFixed(GameUtils.screenWidth, spacing)+tileHeight;
		
		tileDestX = new int[tileTotal];
		tileDestY = new int[tileTotal];
		
		
		// Rows round up: 10 tiles in 4 columns gives 2 + 1 = 3 rows, the last holding 2.
		int rows2 = tileTotal/tilesXNum + (tileTotal%tilesXNum==0?0:1);
		int currentIndex = 0;
		
		// The first row starts half the total row span above centerY.
		int y = centerY - ((rows2-1)*(GameUtils.multiplyFixed(GameUtils.screenWidth, spacing)+tileHeight))/2;
		for (int row=0; row< rows2; row++){
			int remaining=tileTotal-(row*tilesXNum);
			 
			// Each row, a short last row included, is centred on centerX on its own.
			int columnsX = remaining>tilesXNum?tilesXNum:remaining;
			int x = centerX - ((columnsX-1)*(GameUtils.multiplyFixed(GameUtils.screenWidth, spacing)+tileWidth))/2;
			for (int column=0; column< columnsX; column++){
			
				tileDestX[currentIndex]=x+(column*(spacingX));
				tileDestY[currentIndex]=y;
				
				currentIndex++;
			}	
			y+= spacingY;
		}
	}
	//-----------------------------------------
	//Title:  updateSprites
	public final void updateSprites(int nonTime)
	{
		boolean freshStats = false;
		if (phase==0){
			// The gap shrinks at twice the elapsed time and stops at 80, which ends the entry
			// animation.
			this.scroll2-=(nonTime<<1);
			if (scroll2<80){
				this.scroll2=80;
				phase=1;
			}
			freshStats=true;
		}
		if (phase==2){
			this.scroll2+=(nonTime<<1);
			// Once the gap passes 1000 on the way out the screen finishes.
			if (scroll2>1000)
				finish(true);
			freshStats=true;
		}
		if (freshStats)
		   position(this.tileTotal, this.scroll2, this.center2X, this.center2Y, this.gridColumns);	
			
		
	}
	//-----------------------------------------
	//Title:  setInput
	public final int onTick(int lastKeyPressed)
	{
		if (phase==1 && (lastKeyPressed&GameCanvasBase.KEY_FIRE)!=0 ){
			
			
			// Fire is accepted only when there are no marks or the selected item's mark is
			// negative.
			if (otherAnims==null || otherAnims[selectedItem( )]<0){ 
				phase=2;
			}
		}
		 // move the cursor through the grid
		if (this.phase<2){
		    if ( (lastKeyPressed & GameCanvasBase.KEY_LK) != 0 )
		       	this.cursor2--;		
		    if ( (lastKeyPressed & GameCanvasBase.KEY_RK) != 0 )
		       	this.cursor2++;	
			if ( (lastKeyPressed & GameCanvasBase.KEY_DK) != 0 )
		       	this.cursor2+=this.gridColumns;
		    if ( (lastKeyPressed & GameCanvasBase.KEY_UK) != 0 )
		       	this.cursor2-=this.gridColumns;
		    // Keeps the cursor on a cell; moving up from the first row stops at cell 0.
		    this.cursor2=GameUtils.clamp(cursor2, 0, this.tileTotal-1);
		}
		return lastKeyPressed;	
	}
	

	//-----------------------------------------
	//Title:  reset
	public final void reset()
	{
		this.showBadge=false;
		// move the cursor to the first unmarked tile
		this.scroll2=1000;
		this.cursor2=0;
		// Moves the cursor to the first item whose otherAnims entry is negative.
		while (otherAnims!=null && cursor2< this.tileTotal){
			if (otherAnims[selectedItem( )]<0)
				break;
			this.cursor2++;
		}
	}
	
	//-----------------------------------------
	//Title:  init
	public final void loadAssets()
	{
		this.level=-1;
		this.backgroundImage=GameUtils.resources.readImage(53);
		this.cursorNormal=GameUtils.resources.readImage(56);
		normalFrames = GameUtils.resources.readShortLayers(1);
		this.markImage=GameUtils.resources.readImage(54);
		this.markFrames = GameUtils.resources.readShortLayers(1);
		
		this.cursorAlt=GameUtils.resources.readImage(58);
		this.cursorAltFrames = GameUtils.resources.readShortLayers(1);
		
	}

	final int mapTile(int slot)
	{
		// Slot plus tileOffset, passed through markTileframes when that table is set.
		int lookup = slot+this.tileOffset;
		if (markTileframes!=null){
			lookup=markTileframes[lookup];
		}
		return lookup;
	}

	final int selectedItem( )
	{
		return mapTile(cursor2);
	}
	
	final void setTitle(int title, int subIndex)
	{
		this.titleKey=title;
		this.subIndex=subIndex;
		
	}
	public final void drawLayer(Graphics g)
	{
		GameUtils.drawScrollingBar(g, this.backgroundImage, 80, 0, GameUtils.bottomY, GameUtils.screenWidth, GameUtils.footerHeight);
		int currentTile=0;
		while (currentTile<this.tileTotal)
		{
			int imageX = currentTile;
			int mapX = mapTile(imageX);
			
			int destX = tileDestX[currentTile];
			int destY = tileDestY[currentTile];
			
			// With 4 columns the alternate frame set is used; frame 1 is drawn under every cell
			// and frame 0 added on the cursor cell.
			if (this.gridColumns==4){
				
				Sprite.drawSourceRect(cursorAlt, g, cursorAltFrames[1], 0, destX,
					destY, Graphics.HCENTER|Graphics.VCENTER);
				if (currentTile==cursor2){
					Sprite.drawSourceRect(cursorAlt, g, cursorAltFrames[0], 0, destX,
					destY, Graphics.HCENTER|Graphics.VCENTER);
				}
			}
			else {
				Sprite.drawSourceRect(cursorNormal, g, normalFrames[1], 0, destX,
						destY, Graphics.HCENTER|Graphics.VCENTER);
				if (currentTile==cursor2){
					Sprite.drawSourceRect(cursorNormal, g, normalFrames[0], 0, destX,
					destY, Graphics.HCENTER|Graphics.VCENTER);
				}
			}
			
				
			
				// Source cell comes from mapX: with tileXCount 5, mapX 7 is column 2, row 1.
				Sprite.drawRegion(tilesImage, g, mapX%this.tileXCount*this.tileWidth, mapX/this.tileXCount*this.tileHeight, tileWidth, tileHeight,
						0, destX,
						destY, Graphics.HCENTER|Graphics.VCENTER);
				// A non-negative otherAnims value picks the mark frame drawn over the tile.
				if (otherAnims!=null && otherAnims[mapX]>=0) Sprite.drawSourceRect(markImage, g, markFrames[otherAnims[mapX]], 0, destX,
						destY, Graphics.HCENTER|Graphics.VCENTER);
				
				
			currentTile++;
			
		}
		leftLabel.titleText=GameUtils.pageText[titleKey];
		int shiftedIDs = selectedItem( );
		// The right label is page text subIndex plus the selected item.
		char [] text = GameUtils.pageText[subIndex+shiftedIDs];
		if (this.useEffort){
		   // Writes into the shared pageText array itself, so the last character stays changed;
		   // selected 0 gives '1'.
		   text[text.length-1]=(char)(49+this.selected);
		}
		rightLabel.titleText=text;
		
		this.drawLabels(g, false);
		
		
	}

	
}

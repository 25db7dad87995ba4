/*
 * One screen class whose behaviour depends on mode. Modes 0 and 4 show the title and run the main
 * menu, 1 shows three saved stat rows, 2 moves fifteen sprites across and ends once all have left
 * the screen, and 3 keeps those sprites circling while paging through a quote. loadAssets builds
 * what the mode needs and must run first, since reset, updateSprites and drawLayer use the
 * sprites, images and text it sets. onTick handles input and sets finished, and drawLayer paints
 * each mode.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameScreen extends GameScreenBase
{
	//-----------------------------------------
	//Title:  GameScreen.java
	//---------------------------- class fields
	Image background;
	Image littleDude;
	
 
	private MessageBox titleMB;
	/**
	 * Three stat rows, built only in mode 1.
	 */
	private MessageBox [] mbs = new MessageBox[3];
	
	int event;
	
	int difficulty;
	private int mode;  // 0:menu, 1:stats, 2: loading 3: as loading, 4: resume
	
	
	/**
	 * Template sprite copied into each entry of fish.
	 */
	private Sprite mouse;
	/**
	 * In mode 3 holds the offset into quotes from GameUtils.findPageBreak for the page shown;
	 * reset sets it to 0.
	 */
	private int speed;
	int option;

	int helpPage = 0;
	private Sprite mouse2;
	private Sprite [] fish;
	/**
	 * Per-sprite movement per time unit, set in loadAssets: x values positive, y values negative.
	 */
	private int [] fishYs;
	private int [] fishXs;
	private int tickets;
	private int quotePage;
	private char [] quotes;
	/**
	 * Set in mode 4 so the first onTick acts as if fire were pressed and opens the menu at once.
	 */
	private boolean pauseTemp = false;
	private int menuY2;
	private int menuYHeight;
	boolean fullWindowMode = false;
	
	
	//-----------------------------------------
	//Title:  GameScreen.java
	//---------------------------- constructor
	GameScreen(int mode)
	{
		this.mode = mode;
		menuY2=GameUtils.multiplyFixed(GameUtils.screenHeight, 150);
		
		menuYHeight=GameUtils.multiplyFixed(GameUtils.screenHeight,900);
	}
	//-----------------------------------------
	//Title:  updateSprites
	public final void updateSprites(int nonTime)
	{
		// tickets adds up elapsed time and drives the title blink in drawLayer.
		tickets+=nonTime;
		if (mode==2 || mode==3){
			// Mode 2 finishes once no sprite is still inside the screen (x below the width and y
			// above 0). Mode 3 never finishes here; it sends each sprite that has left back to a
			// random start left of the screen.
			if (mode==2)
				this.finished = true;
			
			
			for (int current=0; current< fish.length; current++){
				fish[current].advance(nonTime);
				// Displacement is elapsed time times velocity; nonTime 50 with fishXs 4000 gives
				// 200000 for x.
				fish[current].moveBy(nonTime*fishXs[current], nonTime*fishYs[current]);
				if (fish[current].x<GameUtils.screenWidth && fish[current].y>0)
					this.finished=false;
				else if (this.mode==3)
				   fish[current].moveTo(-GameUtils.randomInRange(20, GameUtils.screenWidth, true), GameUtils.randomInRange(GameUtils.halfHeight, GameUtils.halfHeight, true));
			}
			
		}
		if (mode==3){
			this.mouse2.advance(nonTime);
		}
	
	
	}
	
	//-----------------------------------------
	//Title:  setInput
	public final int onTick(int lastKeyPressed)
	{
		int originalKeys=lastKeyPressed;
		if (this.pauseTemp){
			this.pauseTemp=false;
			lastKeyPressed|=GameCanvasBase.KEY_FIRE;	
		}
		
		// In mode 3, fire or either soft key moves to the next quote page. A negative page break
		// means no more pages, so the previous offset is kept and the screen finishes.
		if (this.mode==3 && (lastKeyPressed&(GameCanvasBase.KEY_FIRE|
		                                     GameCanvasBase.KEY_UNPAUSE|
		                                     GameCanvasBase.KEY_ENTER))!=0){
			quotePage++;
			int oldSwitch=this.speed;
			this.speed = GameUtils.findPageBreak(this.quotes, 0, quotePage);
			if (this.speed<0){
				speed=oldSwitch;
				this.finished=true;
			}
		}
		
		
		
		// Menu loop: option 2 toggles sound and 6 advances the text page, both returning to the
		// main menu, as does -1 from any submenu; any other choice ends the screen.
		if (this.mode==0 || this.mode==4){

			// Entry 1 is highlighted first when GameUtils.hasState, otherwise entry 0.
			this.option=GameUtils.hasState?1:0;
			
			if ((lastKeyPressed&GameCanvasBase.KEY_FIRE)!=0){
				while (true){
					
					phase=1;
					GameUtils.counter=0;
					glyphs[0]=GameUtils.pageText[GameUtils.soundEnabled?17:16];
					// fullWindowMode skips the main menu once and goes straight to option 5.
					if (this.fullWindowMode){
						this.fullWindowMode=false;
						this.option=5;
					}
					else
						this.option=this.chooseEntry(GameUtils.pageText[18], option, GameUtils.halfWidth, this.menuYHeight, 0, 108, menuY2, true, false, null);
						
						
					if (option==2){
						GameUtils.setSoundEnabled(!GameUtils.soundEnabled);
						GameUtils.playSound(0);
						continue;
					}
					else if (option==6){
						
						GameUtils.selectPage(++GameUtils.pageIndex);
						continue;
					}
					else if (option==0 || (option==1 && !GameUtils.hasState)){
						
						// Options 0, and 1 without saved state, ask for a difficulty starting at
						// entry 1.
						this.difficulty=chooseEntry(GameUtils.pageText[27], 1, GameUtils.halfWidth, this.menuYHeight, 0, 108, menuY2, true, true, null);
						
						
						if (difficulty==-1) continue;
						
					}
					if (option==5){
						this.helpPage=this.chooseEntry(GameUtils.pageText[19], Math.max(this.helpPage, 0), GameUtils.halfWidth, this.menuYHeight, 0, 108, menuY2, true, true, null);
						
						
						if (this.helpPage==-1) continue;	
						
					}
					if (option==3){
						
						
						// Option 3 asks for an event and then a difficulty; cancelling either
						// returns to the main menu.
						this.event=this.chooseEntry(GameUtils.pageText[21], 0, GameUtils.halfWidth, this.menuYHeight, 0, 108, menuY2, true, true, null);
						
						
						
						if (this.event==-1) continue;
						
						this.difficulty=this.chooseEntry(GameUtils.pageText[20], 0, GameUtils.halfWidth, this.menuYHeight, 0, 108, menuY2, true, true, null);
						
						
						if (this.difficulty==-1) continue;
					}
					if (option==8){
						
						// back to the menu unless the confirmation returns 0
						if (this.chooseEntry(GameUtils.pageText[24], 0, GameUtils.halfWidth, GameUtils.halfHeight, 0, 108, 84, true, true, GameUtils.pageText[22])!=0) continue;
						
					}
					// The chosen values stay in option, difficulty, event and helpPage for
					// whatever reads this screen after it finishes.
					this.finished=true;
					break;
				}
			}
		}
		if (mode==1){
			// The stats screen ends on either enter or fire.
			int accept=(GameCanvasBase.KEY_ENTER|GameCanvasBase.KEY_FIRE);
			if ((lastKeyPressed&accept)!=0)
		   	  this.finished=true;
		}
		// Returns the keys as received, without the fire bit pauseTemp may have added.
		return originalKeys;	
	}
	
	//-----------------------------------------
	//Title:  reset
	public final void reset()
	{
		this.tickets=0;
		this.showBadge=false;
		speed=0;
		GameUtils.counter=0;
		// Needs mouse2 from loadAssets; the sprite is centred 15 above the screen bottom.
		if (mode==3){
			GameUtils.counter=5;
			mouse2.setState(1);
			mouse2.moveTo(GameUtils.halfWidth, GameUtils.screenHeight-15);
		}
		if (mode==1)
			GameUtils.counter=2;
		
		
		
	}
	
	//-----------------------------------------
	//Title:  init
	public final void loadAssets()
	{
		this.level=-1;
		titleMB=GameUtils.newActor();
		inputEnabled=false;
		
		if (this.mode==3){
			// Picks a random wrapped text page starting from 93 as the quote.
			this.quotes=GameUtils.getWrappedPage(93+GameUtils.randomInRange(0, 13, true));
			mouse2=Sprite.load(162, 163, GameUtils.tableA[7]);
			Sprite child=Sprite.load(164, 68, GameUtils.tableB[7]);
			mouse2.children[0]=child;
			
			this.background=GameUtils.resources.readImage(141);
					
			titleMB.setOffset(GameUtils.screenWidth+14, 30);
			
			
			
		}
		
		if (this.mode==2 || this.mode==3){
			// Fifteen sprites, each copied from the template, placed at a random point left of the
			// screen with a random state; the base x speed grows by 300 per index from 3500.
			fish = new Sprite[15];
			fishXs = new int[fish.length];
			fishYs = new int[fish.length];
			if (mode==2)
				mouse = Sprite.load(44, 45);
			else
				mouse = Sprite.load(44, 45, GameUtils.tableE[0]);
			for (int current=0; current< fish.length; current++){
				fish[current]= new Sprite();
				fish[current].copyFrom(this.mouse);
				fish[current].moveTo(-GameUtils.randomInRange(20, GameUtils.screenWidth, true), GameUtils.randomInRange(GameUtils.halfHeight, GameUtils.halfHeight, true));
				fish[current].setState(GameUtils.randomInRange(0, 3, true));
				fishXs[current]=GameUtils.randomInRange(3500+(current*300), 500, true);
				fishYs[current]=-GameUtils.randomInRange(1000, 1000, true);
				fish[current].setSpeed(fishXs[current]);
			}
			
		}
		
		if (this.mode==1){
			this.leftLabel.titleText=GameUtils.pageText[2];
			this.rightLabel.titleText=GameUtils.pageText[10];
			background=GameUtils.resources.readImage(53);
			// Each row is three text parts, page text 28 plus the row, a char array as long as
			// savedShorts for the row passed to fillZeros, and savedInts for the row as digits,
			// laid out by the parallel sizes, offsets and gaps arrays.
			short [] gaps = {6,3,10};
			short [] sizes = {0,6,2};
			short [] offsets = {100, 500, 940};
			short [] xs = {0, 3, 0};
			short [] ys = {0, 0, -2};
			int height = GameUtils.multiplyFixed(GameUtils.screenHeight, 90+250);
			// Rows start at height and are spaced by (screenHeight - 2*height)/2; height 100 on a
			// 320 screen gives 60, so rows at 100, 160 and 220.
			int standardOffset=(GameUtils.screenHeight-(2*height))/2;
			for (int currentS=0; currentS< 3; currentS++){
				mbs[currentS]=GameUtils.newActor();
				mbs[currentS].setOffset(GameUtils.screenWidth, 0);
				mbs[currentS].visible2=false;
				mbs[currentS].xOffsets=xs;
				mbs[currentS].yOffsets=ys;
				mbs[currentS].moveTo(GameUtils.halfWidth, height+standardOffset*currentS);
			   	char [] effortS = new char[GameUtils.savedShorts[currentS]];
				GameUtils.fillZeros(effortS, 48);
				char []hours = GameUtils.intToChars(GameUtils.savedInts[currentS]);
				char [][] temp = new char[][] {GameUtils.pageText[currentS+28], effortS, hours};
				mbs[currentS].setFont(temp, sizes, offsets, gaps);
			} 
		}
		
		if (this.mode==0 || this.mode==4){
			this.littleDude=null;
			this.background=GameUtils.resources.readImage(52);
			titleMB.titleText=GameUtils.pageText[0];
			titleMB.setOffset(108, this.menuY2);
			titleMB.moveTo(GameUtils.halfWidth, this.menuYHeight);
			if (mode==4)
			   pauseTemp=true;
			
			// While paused, music is deferred by setting runAfterRecover, so keyPressed starts it
			// on resume instead of now.
			if (GameCanvasBase.isPause) 
			   GameCanvasBase.runAfterRecover=true;
			
			else
			   GameUtils.playSound(0);
		}
		
		
	}
	
	//-----------------------------------------
	//Title:  draw
	public final void drawLayer(Graphics g)
	{
		if (mode==1){
			GameUtils.drawScrollingBar(g, this.background, 80, 0, 0, GameUtils.screenWidth, GameUtils.screenHeight);
			super.drawLabels(g, false);
		   	for (int current=0; current<3; current++){
				mbs[current].draw(g);
			}
		}
		if (mode==2){
			GameUtils.clipToRect(g, 0, 0, GameUtils.screenWidth, GameUtils.screenHeight);
			g.fillRect(0, 0, GameUtils.screenWidth, GameUtils.screenHeight);
			int average=0;
			for (int current=0; current<this.fish.length; current++){
				this.fish[current].paint(g);
				// With fifteen sprites, fish.length/3 is 5, so sprites 0 to 5 are drawn under the
				// image and 6 to 14 over it.
				if (current==this.fish.length/3){
					GameUtils.clipToScreen(g);
					g.drawImage(this.background, GameUtils.halfWidth, GameUtils.halfHeight, Graphics.HCENTER|Graphics.VCENTER);
				}
				average+=fish[current].x;
				
			}
			// Once the mean x reaches half the width, the image switches to littleDude if that is
			// set.
			average=average/fish.length;
			if (average>=GameUtils.halfWidth){
				if (littleDude!=null){
				   background=littleDude;
				}
			}
			
				
			
			
		}
		if (mode==3){
			//fill bg
			GameUtils.tileImage(g,background, 0, 0, GameUtils.screenWidth, Math.min(background.getHeight(), GameUtils.screenHeight));
			//----------- draw fish, txt etc
			for (int current=0; current<this.fish.length; current++){
				
				this.fish[current].paint(g);
				
			}
			mouse2.paint(g);
			// Draws the current quote page from offset speed, and the fixed text page 106 near the
			// top.
			titleMB.drawLine(g, 33, GameUtils.halfWidth, GameUtils.screenHeight+titleMB.padding, quotes, speed);
			
			titleMB.drawLine(g, 17, GameUtils.halfWidth, -titleMB.padding, GameUtils.pageText[106], 0);
			//-------------------------------
		}
		if (mode==0 || mode==4){
			
			
			GameUtils.clipToScreen(g);
			// Paints the whole screen black first when the image is smaller than the screen.
			if (background.getWidth()<GameUtils.screenWidth || background.getHeight()<GameUtils.screenHeight){
			    //--- fill the uncovered area with black
				
				g.setColor(0x00000);
				g.fillRect(0, 0, GameUtils.screenWidth, GameUtils.screenHeight);
				
			}
			
			//draw backing
			GameUtils.clipToScreen(g);
			g.drawImage(this.background, 0, 0, 0);
			// blinking title text
			if (phase==0 && (tickets%3000<1600)){
				// Visible while phase is 0 for 1600 of every 3000 tickets; tickets 4000 gives
				// 1000, so it shows.
				titleMB.draw(g);
			}
			
			
		}
	
		
	}
}

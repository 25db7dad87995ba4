import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameScreen extends GameScreen2
{
	//-----------------------------------------
	//Title:  GameScreen.java
	//---------------------------- class fields
	Image background;
	Image littleDude;
	
 
	private MessageBox titleMB;
	private MessageBox [] mbs = new MessageBox[3];
	
	int status;
	
	int status2;
	private int mode;  // 0:menu, 1:stats, 2: loading 3: as loading, 4: resume
	
	
	private Sprite mouse;
	private int speed;
	int useKey;

	int menuStatus = 0;
	private Sprite mouse2;
	private Sprite [] fish;
	private int [] fishYs;
	private int [] fishXs;
	private int tickets;
	private int quotePage;
	private char [] quotes;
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
		menuY2=GameUtils.multiplyFixed(GameUtils.SCREEN_HEIGHT, 150);
		
		menuYHeight=GameUtils.multiplyFixed(GameUtils.SCREEN_HEIGHT,900);
	}
	//-----------------------------------------
	//Title:  updateSprites
	public final void updateSprites(int nonTime)
	{
		tickets+=nonTime;
		if (mode==2 || mode==3){
			if (mode==2)
				this.needExit = true;
			
			
			for (int current=0; current< fish.length; current++){
				fish[current].updatePos(nonTime);
				fish[current].move(nonTime*fishXs[current], nonTime*fishYs[current]);
				if (fish[current].x<GameUtils.SCREEN_WIDTH && fish[current].y>0)
					this.needExit=false;
				else if (this.mode==3)
				   fish[current].setPosition(-GameUtils.rand(20, GameUtils.SCREEN_WIDTH, true), GameUtils.rand(GameUtils.SCREEN_HALF_HEIGHT, GameUtils.SCREEN_HALF_HEIGHT, true));
			}
			
		}
		if (mode==3){
			this.mouse2.updatePos(nonTime);
		}
	
	
	}
	
	//-----------------------------------------
	//Title:  setInput
	public final int setInput(int lastKeyPressed)
	{
		int originalKeys=lastKeyPressed;
		if (this.pauseTemp){
			this.pauseTemp=false;
			lastKeyPressed|=GameCanvasBase.KEY_FIRE;	
		}
		
		if (this.mode==3 && (lastKeyPressed&(GameCanvasBase.KEY_FIRE|
		                                     GameCanvasBase.KEY_UNPAUSE|
		                                     GameCanvasBase.KEY_ENTER))!=0){
			quotePage++;
			int oldSwitch=this.speed;
			this.speed = GameUtils.findPageBreak(this.quotes, 0, quotePage);
			if (this.speed<0){
				speed=oldSwitch;
				this.needExit=true;
			}
		}
		
		
		
		if (this.mode==0 || this.mode==4){

			this.useKey=GameUtils.hasState?1:0;
			
			if ((lastKeyPressed&GameCanvasBase.KEY_FIRE)!=0){
				while (true){
					
					state=1;
					GameUtils.screenMode=0;
					menuItems[0]=GameUtils.strings[GameUtils.SOUND?17:16];
					if (this.fullWindowMode){
						this.fullWindowMode=false;
						this.useKey=5;
					}
					else
						this.useKey=this.editText(GameUtils.strings[18], useKey, GameUtils.SCREEN_HALF_WIDTH, this.menuYHeight, 0, 108, menuY2, true, false, null);
						
						
					if (useKey==2){
						GameUtils.setSound(!GameUtils.SOUND);
						GameUtils.play(0);
						continue;
					}
					else if (useKey==6){
						
						GameUtils.setState(++GameUtils.state);
						continue;
					}
					else if (useKey==0 || (useKey==1 && !GameUtils.hasState)){
						
						this.status2=editText(GameUtils.strings[27], 1, GameUtils.SCREEN_HALF_WIDTH, this.menuYHeight, 0, 108, menuY2, true, true, null);
						
						
						if (status2==-1) continue;
						
					}
					if (useKey==5){
						this.menuStatus=this.editText(GameUtils.strings[19], Math.max(this.menuStatus, 0), GameUtils.SCREEN_HALF_WIDTH, this.menuYHeight, 0, 108, menuY2, true, true, null);
						
						
						if (this.menuStatus==-1) continue;	
						
					}
					if (useKey==3){
						
						
						this.status=this.editText(GameUtils.strings[21], 0, GameUtils.SCREEN_HALF_WIDTH, this.menuYHeight, 0, 108, menuY2, true, true, null);
						
						
						
						if (this.status==-1) continue;
						
						this.status2=this.editText(GameUtils.strings[20], 0, GameUtils.SCREEN_HALF_WIDTH, this.menuYHeight, 0, 108, menuY2, true, true, null);
						
						
						if (this.status2==-1) continue;
					}
					if (useKey==8){
						
						// back to the menu unless the confirmation returns 0
						if (this.editText(GameUtils.strings[24], 0, GameUtils.SCREEN_HALF_WIDTH, GameUtils.SCREEN_HALF_HEIGHT, 0, 108, 84, true, true, GameUtils.strings[22])!=0) continue;
						
					}
					this.needExit=true;
					break;
				}
			}
		}
		if (mode==1){
			int accept=(GameCanvasBase.KEY_ENTER|GameCanvasBase.KEY_FIRE);
			if ((lastKeyPressed&accept)!=0)
		   	  this.needExit=true;
		}
		return originalKeys;	
	}
	
	//-----------------------------------------
	//Title:  reset
	public final void reset()
	{
		this.tickets=0;
		this.needReset=false;
		speed=0;
		GameUtils.screenMode=0;
		if (mode==3){
			GameUtils.screenMode=5;
			mouse2.setState(1);
			mouse2.setPosition(GameUtils.SCREEN_HALF_WIDTH, GameUtils.SCREEN_HEIGHT-15);
		}
		if (mode==1)
			GameUtils.screenMode=2;
		
		
		
	}
	
	//-----------------------------------------
	//Title:  init
	public final void init()
	{
		this.level=-1;
		titleMB=GameUtils.newMessage();
		closing=false;
		
		if (this.mode==3){
			this.quotes=GameUtils.getWrappedPage(93+GameUtils.rand(0, 13, true));
			mouse2=Sprite.loadWithData(162, 163, GameUtils.gameFrames[7]);
			Sprite child=Sprite.loadWithData(164, 68, GameUtils.fxFrames[7]);
			Sprite parent= mouse2;
			parent.children[0]=child;
			
			this.background=GameUtils.resources.loadImage(141);
					
			titleMB.setOffset(GameUtils.SCREEN_WIDTH+14, 30);
			
			
			
		}
		
		if (this.mode==2 || this.mode==3){
			fish = new Sprite[15];
			fishXs = new int[fish.length];
			fishYs = new int[fish.length];
			if (mode==2)
				mouse = Sprite.load(44, 45);
			else
				mouse = Sprite.loadWithData(44, 45, GameUtils.uiSprites[0]);
			for (int current=0; current< fish.length; current++){
				fish[current]= new Sprite();
				fish[current].clone(this.mouse);
				fish[current].setPosition(-GameUtils.rand(20, GameUtils.SCREEN_WIDTH, true), GameUtils.rand(GameUtils.SCREEN_HALF_HEIGHT, GameUtils.SCREEN_HALF_HEIGHT, true));
				fish[current].setState(GameUtils.rand(0, 3, true));
				fishXs[current]=GameUtils.rand(3500+(current*300), 500, true);
				fishYs[current]=-GameUtils.rand(1000, 1000, true);
				fish[current].setSpeed(fishXs[current]);
			}
			
		}
		
		if (this.mode==1){
			this.tl.titleText=GameUtils.strings[2];
			this.tr.titleText=GameUtils.strings[10];
			background=GameUtils.resources.loadImage(53);
			short [] gaps = {6,3,10};
			short [] sizes = {0,6,2};
			short [] offsets = {100, 500, 940};
			short [] xs = {0, 3, 0};
			short [] ys = {0, 0, -2};
			int height = GameUtils.multiplyFixed(GameUtils.SCREEN_HEIGHT, 90+250);
			int standardOffset=(GameUtils.SCREEN_HEIGHT-(2*height))/2;
			for (int currentS=0; currentS< 3; currentS++){
				mbs[currentS]=GameUtils.newMessage();
				mbs[currentS].setOffset(GameUtils.SCREEN_WIDTH, 0);
				mbs[currentS].mirror=false;
				mbs[currentS].xOffsets=xs;
				mbs[currentS].yOffsets=ys;
				mbs[currentS].relocate(GameUtils.SCREEN_HALF_WIDTH, height+standardOffset*currentS);
			   	char [] effortS = new char[GameUtils.shortScores[currentS]];
				GameUtils.arrayFill(effortS, 48);
				char []hours = GameUtils.intToChars(GameUtils.scores[currentS]);
				char [][] temp = new char[][] {GameUtils.strings[currentS+28], effortS, hours};
				mbs[currentS].setFont(temp, sizes, offsets, gaps);
			} 
		}
		
		if (this.mode==0 || this.mode==4){
			this.littleDude=null;
			this.background=GameUtils.resources.loadImage(52);
			titleMB.titleText=GameUtils.strings[0];
			titleMB.setOffset(108, this.menuY2);
			titleMB.relocate(GameUtils.SCREEN_HALF_WIDTH, this.menuYHeight);
			if (mode==4)
			   pauseTemp=true;
			
			if (GameCanvasBase.isPause) 
			   GameCanvasBase.runAfterRecover=true;
			
			else
			   GameUtils.play(0);
		}
		
		
	}
	
	//-----------------------------------------
	//Title:  draw
	public final void draw(Graphics g)
	{
		if (mode==1){
			GameUtils.drawScrollingBackground(g, this.background, 80, 0, 0, GameUtils.SCREEN_WIDTH, GameUtils.SCREEN_HEIGHT);
			super.drawTextBoxes(g, false);
		   	for (int current=0; current<3; current++){
				mbs[current].drawFrame(g);
			}
		}
		if (mode==2){
			GameUtils.setClip(g, 0, 0, GameUtils.SCREEN_WIDTH, GameUtils.SCREEN_HEIGHT);
			g.fillRect(0, 0, GameUtils.SCREEN_WIDTH, GameUtils.SCREEN_HEIGHT);
			int average=0;
			for (int current=0; current<this.fish.length; current++){
				this.fish[current].draw(g);
				if (current==this.fish.length/3){
					GameUtils.setClip(g);
					g.drawImage(this.background, GameUtils.SCREEN_HALF_WIDTH, GameUtils.SCREEN_HALF_HEIGHT, Graphics.HCENTER|Graphics.VCENTER);
				}
				average+=fish[current].x;
				
			}
			average=average/fish.length;
			if (average>=GameUtils.SCREEN_HALF_WIDTH){
				if (littleDude!=null){
				   background=littleDude;
				}
			}
			
				
			
			
		}
		if (mode==3){
			//fill bg
			GameUtils.tileImage(g,background, 0, 0, GameUtils.SCREEN_WIDTH, Math.min(background.getHeight(), GameUtils.SCREEN_HEIGHT));
			//----------- draw fish, txt etc
			for (int current=0; current<this.fish.length; current++){
				
				this.fish[current].draw(g);
				
			}
			mouse2.draw(g);
			titleMB.drawFrame2(g, 33, GameUtils.SCREEN_HALF_WIDTH, GameUtils.SCREEN_HEIGHT+titleMB.padding, quotes, speed);
			
			titleMB.drawFrame2(g, 17, GameUtils.SCREEN_HALF_WIDTH, -titleMB.padding, GameUtils.strings[106], 0);
			//-------------------------------
		}
		if (mode==0 || mode==4){
			
			
			GameUtils.setClip(g);
			if (background.getWidth()<GameUtils.SCREEN_WIDTH || background.getHeight()<GameUtils.SCREEN_HEIGHT){
			    //--- fill the uncovered area with black
				
				g.setColor(0x00000);
				g.fillRect(0, 0, GameUtils.SCREEN_WIDTH, GameUtils.SCREEN_HEIGHT);
				
			}
			
			//draw backing
			GameUtils.setClip(g);
			g.drawImage(this.background, 0, 0, 0);
			// blinking title text
			if (state==0 && (tickets%3000<1600)){
			  	int y=this.background.getHeight();
				titleMB.drawFrame(g);
			}
			
			
		}
	
		
	}
}

/*
 * Turns device key and pointer events into a bitmask of game keys that a game loop polls.
 * keyPressed sets bits in keyState and keyReleased gathers bits in reversedKeyState; keyChecker
 * returns the pressed bits and only then drops the released ones, so a press and release between
 * two polls is still seen once. waitForKey, setKeyStates and checkKeyState build a blocking wait
 * for a fresh press on top of keyChecker. pause and keyPressed share a static pause flag and a
 * flag recording whether sound should restart on resume.
 */
import javax.microedition.lcdui.game.GameCanvas;

//-----------------------------------------
//Title:  GameCanvas.java
//Purpose: The base canvas class.
//---------------------------- class fields
abstract class GameCanvasBase extends GameCanvas
        implements Runnable
{
    public static boolean needFPS = false;
    //----------------------- run state
    
    static boolean isPause = false;
    /**
     * Set by pause to whether sound was playing; keyPressed plays sound 0 on resume when it is
     * true, then clears it.
     */
    static boolean runAfterRecover = false;
    
    //-----------------------------------------
    //Title:  GameCanvas.java
    //Purpose: The base canvas class.
    //---------------------------- constructor
    GameCanvasBase()
    {
        // false keeps keyPressed and keyReleased events coming to this canvas, which all the input
        // handling below depends on.
        super(false);
        this.setFullScreenMode(true);
    }

    //-----------------------------------------
    //Title:  run
    //---------------------------- run loop
    public void run()
    {
    }
    
    
    //-----------------------------------------
    //Title:  pause
    //Purpose: Pauses the run loop.
    //---------------------------- run loop
    public final void pause()
    {
        // A second pause while already paused returns here, so runAfterRecover keeps the sound
        // state from the first pause.
        if (isPause)
            return;
        //add fake pause state
        this.keyState|= GameCanvasBase.KEY_UNPAUSE;
        this.reversedKeyState|= GameCanvasBase.KEY_UNPAUSE;
        isPause = true;
       	runAfterRecover=GameUtils.isSoundPlaying();
    }
    
      //-----------------------------------------
    //Title:  getWidth
    //Purpose: Returns the canvas width.
    //---------------------------- key input
    public int getWidth()
    {
    	return super.getWidth();
    }
    //-----------------------------------------
    //Title:  getHeight
    //Purpose: Returns the canvas height.
    //---------------------------- key input
    public int getHeight()
    {
    	return super.getHeight();
    }
    
    //-----------------------------------------
    //Title:  applyFullScreen
    //Purpose: Sets the Canvas to full screen mode.
    public final void applyFullScreen(boolean fs)
    {
        this.setFullScreenMode(true);
    }
    
    //Various keys stored as binary
    public static final int KEY_LK = 1 << 3;
    public static final int KEY_DK = 1 << 2;
    public static final int KEY_UK = 1 << 1;
    public static final int KEY_RK = 1 << 4;
    public static final int KEY_FIRE = 1 << 5;
    public static final int KEY_UNPAUSE = 1 << 6;
    public static final int KEY_ENTER= 1 << 7;
    
    /**
     * Number pad keys with no direction or fire role get bits 8 to 14; keys 2, 4, 6, 8 and 5 reuse
     * the direction and fire bits in keyPressed.
     */
    public static final int KEY_0= 1 << 8;
    public static final int KEY_STAR= 1 << 9;
    public static final int KEY_POUND= 1 << 10;
    public static final int KEY_1= 1 << 11;
    public static final int KEY_3= 1 << 12;
    public static final int KEY_7= 1 << 13;
    public static final int KEY_9= 1 << 14;
    
    
    /**
     * Bits currently held: set by keyPressed, cleared by keyChecker for released keys and by
     * isKeyPressed.
     */
    int keyState = 0;
    //----------------------- reusable, non-GC data
    private int reversedKeyState = 0;
    /**
     * Snapshot from the last keyChecker call, read by isKeyPressed.
     */
    private int  lastKeyState = 0;
    
    //-----------------------------------------
    //Title:  keyChecker
    //Purpose: Returns the current keys and clears the released ones.
    //---------------------------- key input
    final int keyChecker()
    {
        //get the last key pressed
        lastKeyState = keyState;
        //drop the keys that were released
        keyState &=~ reversedKeyState;
        // Released bits are consumed only after the snapshot: fire pressed and released between
        // two calls sets 32 in both masks, this call still returns 32, keyState ends 0, and the
        // next call returns 0.
        reversedKeyState = 0;
        return lastKeyState;
    }

    protected void hideNotify()
    {
        // Hiding the canvas pauses the game the same way as the MIDlet's pauseApp.
        this.pause();
    }
    //-----------------------------------------
    //Title:  isKeyPressed
    //Purpose: Checks a key of the last state and clears it.
    //---------------------------- key input
    public final boolean isKeyPressed(int keyBit)
    {
        // Reads the snapshot from the last keyChecker but clears the live bit, so a held key
        // counts once and keyChecker won't report it again until it is pressed again.
        boolean result = (lastKeyState & keyBit) != 0;
        this.keyState &= ~keyBit;
        return result;
    }
    
   
    // 0 until the keys held at the start are released, then 1
    private int waitingForRelease;
    
    /**
     * Blocks the calling thread until one of keyType's keys is freshly pressed or delay time units
     * pass. delay 0 waits without limit, a negative delay returns 0 at once, and keyType 0 means
     * fire. Returns the pressed awaited bits, or 0 on timeout.
     */
    final int waitForKey(int delay, int keyType)
    {
    	int count=0;
        if (keyType==0) keyType=KEY_FIRE;
        setKeyStates(keyType);
        
        GameUtils.startTimer(); 
        while (delay>=0 && count==0){
            GameUtils.sleep(2);
            count=checkKeyState();
            // A countdown that lands exactly on 0 is pushed to -1, because 0 would otherwise turn
            // into the unlimited wait; for example 10 minus 10 gives -1 and the loop ends.
            if (delay !=0) //0 waits without a time limit
            if ((delay-=GameUtils.frameDelta())==0) delay--;
        }
        return count&keyType;
    }
    //-----------------------------------------
    //Title:  setKeyStates
    //Purpose: Clear input from call, unless waiting for re-press
    //or rerelease

   private int waitingOn;
   
    /**
     * Records the keys to wait for and consumes pending input through keyChecker. If one of them
     * is already down, waitingForRelease 0 makes checkKeyState need a release first, so a key
     * still held from earlier doesn't end the wait at once.
     */
    final void setKeyStates(int type)
    {
        waitingOn=type;
        int state=keyChecker();
        if ((state&type) != 0){
            waitingForRelease = 0;
        }
        else
            waitingForRelease = 1;
    }
    
   
  //-----------------------------------------
    //Title:  checkKeyState
    //Purpose: Returns the awaited keys once they were released
    //and pressed again
    final int checkKeyState()
    {   
        int state = keyChecker() & waitingOn;
        // State 1: any awaited key down ends the wait and is returned.
        if (waitingForRelease == 1 && state != 0){
            return state;
        }
        // State 0: once no awaited key is down, switch to state 1 so the next press counts.
        if (waitingForRelease == 0 && state == 0) {

            waitingForRelease = 1;
        }
        return 0;
    }

	// taps in the bottom eighth of the screen act as the soft keys
	public void pointerPressed(int x, int y){
		// (getHeight()*7)>>3 is seven eighths of the height; a 320 high canvas gives 280, so only
		// taps below y 280 count.
		if (y>((getHeight()*7)>>3)){
		
			// The left half sends -6 and the right half -7, the codes keyPressed turns into
			// KEY_UNPAUSE and KEY_ENTER.
			if (x<(getWidth()>>1))
				keyPressed(-6);
	
			else
				keyPressed(-7);
				
		}
	}
	//-----------------------------------------
	//Title:  pointerReleased
	public void pointerReleased(int x, int y){
		// Uses the release position, so the bit is released only when the release also falls in
		// the bottom strip.
		if (y>((getHeight()*7)>>3)){
		
			if (x<(getWidth()>>1))
				keyReleased(-6);
			else
				keyReleased(-7);
		}
	}
	//-----------------------------------------
    //Title:  keyPressed
    //Purpose: Registers the keys pressed.
    //---------------------------- key input
    public void keyPressed(int keyCode)
    {
        // if paused, check for release signal here
    	if (isPause){
    		// While paused every key but 5 is ignored; 5 resumes and marks KEY_UNPAUSE pressed and
    		// released so keyChecker reports it once.
    		if (keyCode==KEY_CODE_5){
    			this.keyState |= KEY_UNPAUSE;
    			this.reversedKeyState |= KEY_UNPAUSE;
        		isPause=false;
        		// restart the sound if it was playing when paused
        		if (runAfterRecover) {
        			GameUtils.playSound(0);
        		}
        		runAfterRecover = false;
    		}
    		return;
    	}
        
        // Codes -6 and -7 set KEY_UNPAUSE and KEY_ENTER; pointer taps produce the same codes.
        if(keyCode == -6)
        {    keyState |= KEY_UNPAUSE;
        }
        else if(keyCode == -7)
        {    keyState |= KEY_ENTER;
        }
        else
        {
            // Number keys map directly, with 2, 4, 6 and 8 doubling as up, left, right and down
            // and 5 as fire.
            switch(keyCode)
            {
                case KEY_CODE_0:
                    keyState |= KEY_0;
                break;
                case KEY_CODE_STAR:
                    keyState |= KEY_STAR;
                break;
                case KEY_CODE_POUND:
                    keyState |= KEY_POUND;
                break;
                case KEY_CODE_1:
                    keyState |= KEY_1;
                break;
                case KEY_CODE_2:
                    keyState |= KEY_UK;
                break;
                case KEY_CODE_3:
                    keyState |= KEY_3;
                break;
                case KEY_CODE_4:
                    keyState |= KEY_LK;
                break;
                case KEY_CODE_5:
                    keyState |= KEY_FIRE;
                break;
                case KEY_CODE_6:
                    keyState |= KEY_RK;
                break;
                case KEY_CODE_7:
                    keyState |= KEY_7;
                break;
                case KEY_CODE_8:
                    keyState |= KEY_DK;
                break;
                case KEY_CODE_9:
                    keyState |= KEY_9;
                break;
                

                default:
                	
                	// Any other code goes through getGameAction; if that throws, pressed stays 0,
                	// which matches none of the cases and sets no bit.
                	int pressed=0;
                	try{
                        pressed = this.getGameAction(keyCode);
                	}
                	catch (Throwable ninja2){
                		
                	}
                    switch(pressed)
                    {
                        case UP:
                            keyState |= KEY_UK;
                        break;
                        case LEFT:
                            keyState |= KEY_LK;
                        break;
                        case RIGHT:
                            keyState |= KEY_RK;
                        break;
                        case DOWN:
                            keyState |= KEY_DK;
                        break;
                        case FIRE:
                            keyState |= KEY_FIRE;
                            break;
                        
                    }
                break;
            }
        }
        
    }
    
    
    
    //-----------------------------------------
    //Title:  keyReleased
    //Purpose: Registers the keys released.
    //---------------------------- key input
    public void keyReleased(int keyCode)
    {

        // Mirrors keyPressed but fills reversedKeyState, which keyChecker removes from keyState
        // after reporting; unlike keyPressed it also runs while paused.
        if(keyCode == -6)
        {
            reversedKeyState |= KEY_UNPAUSE;
        }
        else if(keyCode == -7)
        {
            reversedKeyState |= KEY_ENTER;
       }
        else
        {
            switch(keyCode)
            {
                case KEY_CODE_0:
                    reversedKeyState |= KEY_0;
                break;
                case KEY_CODE_STAR:
                    reversedKeyState |= KEY_STAR;
                break;
                case KEY_CODE_POUND:
                    reversedKeyState |= KEY_POUND;
                break;
                case KEY_CODE_1:
                    reversedKeyState |= KEY_1;
                break;
                case KEY_CODE_2:
                    reversedKeyState |= KEY_UK;
                break;
                case KEY_CODE_3:
                    reversedKeyState |= KEY_3;
                break;
                case KEY_CODE_4:
                    reversedKeyState |= KEY_LK;
                break;
                case KEY_CODE_5:
                    reversedKeyState |= KEY_FIRE;
                break;
                case KEY_CODE_6:
                    reversedKeyState |= KEY_RK;
                break;
                case KEY_CODE_7:
                    reversedKeyState |= KEY_7;
                break;
                case KEY_CODE_8:
                    reversedKeyState |= KEY_DK;
                break;
                case KEY_CODE_9:
                    reversedKeyState |= KEY_9;
                break;
                default:
                	
                	// As in keyPressed, a throwing getGameAction leaves 0 and no bit is set.
                	int pressed=0;
                	try{
                		pressed = this.getGameAction(keyCode);
                	}
                	catch (Throwable ninja2){
                		
                	}
                    switch(pressed)
                    {
                        case UP:
                            reversedKeyState |= KEY_UK;
                        break;
                        case LEFT:
                            reversedKeyState |= KEY_LK;
                        break;
                        case RIGHT:
                            reversedKeyState |= KEY_RK;
                        break;
                        case DOWN:
                            reversedKeyState |= KEY_DK;
                        break;
                        case FIRE:
                            reversedKeyState |= KEY_FIRE;
                             break;
                       
                    }
                break;
            }
        }
        
    }
    
    //-----------------------------------------
    //Title:  refresh
    //Purpose: Repaints the canvas.
    //---------------------------- key input
    private boolean repainting;
    
    /**
     * Asks for a repaint, waits for it through serviceRepaints, then yields five times to give
     * other threads time; any exception is swallowed.
     */
    final void refresh()
    {
        repainting = false;
        try
        {
            this.repaint();
            this.serviceRepaints();
            
            for(int i=0; i < 5; i++)
            {
                try
                {
                    Thread.yield();
                }
                catch(Exception ninja)
                {
                }
            }
        }
        catch(Exception ninja)
        {
        }
    }
    
    
    //number pad key codes
    public static final int KEY_CODE_0 = '0';
    public static final int KEY_CODE_1 = '1';
    public static final int KEY_CODE_2 = '2';
    public static final int KEY_CODE_3 = '3';
    public static final int KEY_CODE_4 = '4';
    public static final int KEY_CODE_5 = '5';
    public static final int KEY_CODE_6 = '6';
    public static final int KEY_CODE_7 = '7';
    public static final int KEY_CODE_8 = '8';
    public static final int KEY_CODE_9 = '9';
    /**
     * '*' and '#' are 42 and 35 and the digits are 48 to 57, matching the MIDP Canvas key codes
     * for these keys.
     */
    public static final int KEY_CODE_STAR = '*';
    public static final int KEY_CODE_POUND = '#';
	
}

/*
 * Entry point of the MIDlet. On the first start it builds the main canvas, shows it and runs it on
 * its own thread; later starts only show the canvas again, and pausing is passed on to the canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class AbsoluteSummerSports extends MIDlet {
	
	private MainCanvas gameView = null;	
	
	//-------------------------------------------------
	//Title:  AbsoluteSummerSports.java
	//Purpose: The midlet class.
	//---------------------------- initializing the midlet
	public void startApp() {
		if(this.gameView == null){
			try {
				this.gameView = new MainCanvas(this);
				Display.getDisplay(this).setCurrent(this.gameView);
				
				Thread thread = new Thread(this.gameView);
				thread.start();
			} 
			catch (Exception excep) {
				// Any exception or error during setup ends the application at once.
				destroyApp(false);
				notifyDestroyed();
			}
			catch (Error err) {
				destroyApp(false);
				notifyDestroyed();
			}	
		}
		else {
			Display.getDisplay(this).setCurrent(this.gameView);
		}
	}
	
	public void pauseApp() {
		this.gameView.pause();
	}
	
	public void destroyApp(boolean flag) {
		notifyDestroyed();
	}
}

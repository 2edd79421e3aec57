/*
 * Creates one BlindDatingCanvas on first start and shows it, redisplays it on later starts, and
 * calls its onPause before reporting the pause.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet {
	
	private BlindDatingCanvas canvas = null;

	protected void startApp() {
		if (null == canvas) {
			canvas = new BlindDatingCanvas(this);
			Display.getDisplay(this).setCurrent(canvas);
			// onResume runs only here, on the first start.
			canvas.onResume();
		} else {
			Display.getDisplay(this).setCurrent(canvas);
		}
	}

	protected void pauseApp() {
		if (canvas != null)
			canvas.onPause();
		notifyPaused();
	}

	protected void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}


}

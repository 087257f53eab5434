/*
 * Entry point: the first startApp gets the display, makes a new GameCanvas current and runs it on
 * its own thread; later calls reuse these. Pause and destroy do nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class uMIDlet extends MIDlet
{
	public uMIDlet()
	{
		instance = this;
	}


	public final void startApp()
	{
		if (display == null)
		{
			display = Display.getDisplay(this);
		}
		if (canvas == null)
		{
			canvas = new GameCanvas();
			display.setCurrent(canvas);
			(new Thread(canvas)).start();
		}
	}


	public final void pauseApp()
	{
	}


	public final void destroyApp(boolean unconditional)
	{
	}


	public static uMIDlet instance;
	public static GameCanvas canvas = null;
	public static Display display = null;
}

/*
 * Creates the game view, shows it full screen as the current display, and on pause flags it paused
 * and pauses its sound unless the game state is 27; destroying stops the view first.
 */
package main;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet
{
	private GameView	view;
	Display				display	= Display.getDisplay(this);

	public GameMIDlet()
	{
		this.view = new GameView(this);
		this.view.setFullScreenMode(true);
		this.display.setCurrent(this.view);
	}

	public void startApp()
	{
	}

	public void pauseApp()
	{
		if (this.view.game.state != 27)
		{
			this.view.paused = true;
			this.view.game.soundManager.pause();
		}
	}

	public void destroyApp(boolean unconditional)
	{
		if (this.view != null) this.view.stop();
		notifyDestroyed();
	}
}

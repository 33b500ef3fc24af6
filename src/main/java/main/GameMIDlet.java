package main;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet
{
	private GameView	game;
	Display				display	= Display.getDisplay(this);

	public GameMIDlet()
	{
		// The view is built and shown once here, not in startApp, which the platform calls again
		// on every resume.
		this.game = new GameView(this);
		this.game.setFullScreenMode(true);
		this.display.setCurrent(this.game);
	}

	public void startApp()
	{
	}

	public void pauseApp()
	{
		if (this.game.game.state != 27)
		{
			this.game.paused = true;
			this.game.game.soundManager.pause();
		}
	}

	public void destroyApp(boolean unconditional)
	{
		if (this.game != null) this.game.stop();
		notifyDestroyed();
	}
}

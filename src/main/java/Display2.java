/*
 * Full-screen game canvas that connects the platform to GameEngine. It turns device key codes into
 * bit masks, sends numbered sound and device commands to the engine, and sets the engine's pause
 * and music flags when the canvas is hidden or shown. Its own paint draws nothing; the static
 * helpers for a column transition and for solid panels draw onto whatever Graphics they are
 * passed, and they share rgbBuffer.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class Display2 extends GameCanvas
{

	public static boolean bitmapFonts;
	public static final Font[] fonts;

	public static final int[] fontOffsets = {-1, 0, -1, -1, -1, -2};
	public static final int[] fontTypes = {0, 1};
	public static int[] fontResources = {0, 1};
	public static final int[] fontSlots = {0, -1, 0, -2};
	public static int[] rgbBuffer;

	static
	{
		fonts = new Font[] {Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM), Font.getFont(Font.FACE_SYSTEM,
				Font.STYLE_PLAIN, Font.SIZE_LARGE)};
		// Holds one row of pixels, so drawPanel can fill at most 176 pixels across.
		rgbBuffer = new int[176];
	}

	public Display2()
	{
		// Passing false keeps the normal key events coming to this canvas.
		super(false);
		setFullScreenMode(true);
	}

	public static final int soundCommand(int command)
	{
		// The zeroed one-element array makes case 3 use 0 as its argument.
		return soundRequest(command, new int[1]);
	}

	/**
	 * Returns 1 only when command 2 finds that ensureMusic succeeds; every other command and
	 * outcome gives 0.
	 */
	public static final int soundRequest(int command, int[] arrayCommandArgs)
	{
		switch (command)
		{
		case 0:
			// this version's sound needs no set-up step
			break;
		case 1:
			GameEngine.stopMusic();
			break;
		case 2:
			if (GameEngine.ensureMusic())
				return 1;
			break;
		case 3:
			// plays sound event arrayCommandArgs[0]; the volume is fixed in playMusic
			GameEngine.playMusic(arrayCommandArgs[0]);
			break;
		default:

		}
		return 0;
	}

	public static final int deviceRequest(int command, String argument)
			throws Exception
	{
		switch (command)
		{
		case 0:
			GameEngine.midlet.platformRequest(argument);
			break;
		case 1:
			// Only the exact text "1" turns bitmap fonts on; any other text turns them off, and a
			// null argument throws.
			bitmapFonts = argument.equals("1");
			break;
		default:
			break;
		}
		return 0;
	}

	public static final void vibrate(int duration)
	{
		if (GameEngine.vibrationOn)
			Display.getDisplay(GameEngine.midlet).vibrate(duration);
	}

	public final void hideNotify()
	{
		// Both flags are set so the engine pauses now and also sees that a pause was requested.
		GameEngine.pausePending = true;
		GameEngine.paused = true;
	}

	public final void showNotify()
	{
		// The tick retries the music until it plays again; paused is cleared only afterwards.
		GameEngine.instance.musicPending = true;
		GameEngine.paused = false;
	}

	// Maps a device key code to the game's key bit mask.
	public final int getKeyMask(int keyCode)
	{
		if (keyCode == Canvas.KEY_NUM5)
		{
			return 16;
		}
		else if ((keyCode == -202) || (keyCode == 202))
		{
			return (GameEngine.rightToLeft ? 128 : 64);
		}
		else if ((keyCode == -203) || (keyCode == 203))
		{
			return (GameEngine.rightToLeft ? 64 : 128);
		}
		else if (keyCode == Canvas.KEY_NUM2)
		{
			return 1;
		}
		else if (keyCode == Canvas.KEY_NUM8)
		{
			return 2;
		}
		else if (keyCode == Canvas.KEY_NUM4)
		{
			return 4;
		}
		else if (keyCode == Canvas.KEY_NUM6)
		{
			return 8;
		}
		else if (keyCode == Canvas.KEY_NUM1)
		{
			return 256;
		}
		else if (keyCode == Canvas.KEY_NUM3)
		{
			return 512;
		}
		else if (keyCode == Canvas.KEY_NUM7)
		{
			return 1024;
		}
		else if (keyCode == Canvas.KEY_NUM9)
		{
			return 2048;
		}
		else if (keyCode == Canvas.KEY_STAR)
		{
			return 4096;
		}
		else if (keyCode == Canvas.KEY_POUND)
		{
			return 8192;
		}
		else if (keyCode == Canvas.KEY_NUM0)
		{
			return 16384;
		}
		// Keys not matched above fall back to their game action; a key with neither gives 0.
		switch (getGameAction(keyCode))
		{
		case Canvas.UP://	  1:
			return 1;
		case Canvas.DOWN: //     6:
			return 2;
		case Canvas.LEFT: //	  2:
			return 4;
		case Canvas.RIGHT: //		  5:
			return 8;
		case Canvas.FIRE: //		  8:
			return 16;
		}
		return 0;
	}

	public void paint(Graphics graphics)
	{
	}

	// Draws the black columns of the screen transition.
	public static final void paintTransition(Graphics graphics)
	{
		graphics.setClip(0, 0, 176, 206);
		graphics.setColor(0);
		int left = 0;
		// Six columns 30 wide cover 180 pixels, which the 176-wide clip trims. Column n starts n
		// ticks after column 0: with fadeTimer 2, columns 0, 1 and 2 get widths 30, 15 and 0.
		for (int column = 0; column < 6; column++)
		{
			int step;
			if ((step = GameEngine.fadeTimer - column) < 0)
				step = 0;
			int width;
			if (step < 2)
				width = 30 * step / 2;
			else
				width = 30;
			// In fade state 1 the filled part shrinks from the left, leaving the right 30 - width
			// pixels, so each column clears instead of filling.
			if (GameEngine.fadeState == 1)
			{
				left = column * 30 + width;
				width = 30 - width;
			}
			else
			{
				left = column * 30;
			}
			graphics.fillRect(left, 0, width, 206);
		}
	}

	public static final void drawPanel(Graphics graphics, int color, int x, int y, int width, int height)
	{
		// Width must not be more than 176, the length of rgbBuffer.
		for (int index = 0; index < width; index++)
			rgbBuffer[index] = color;
		// scan length 0 repeats the single row for every line
		graphics.drawRGB(rgbBuffer, 0, 0, x, y, width, height, true);
	}
}

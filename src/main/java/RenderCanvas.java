import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Works in one of two modes, chosen by flag 0x1000: immediate key handling with a repeating frame
 * loop, or a single timed wait that ends in an action.
 */
public class RenderCanvas extends GameCanvas implements Runnable {

	private PicUp owner;

	private int timeout;

	private int flags;

	private long lastFrameTime;

	public RenderCanvas(PicUp picUp, int tout, int flg) {
		super(false);
		// The graphics are handed to the owner here so it can draw before any thread starts.
		picUp.graphics = this.getGraphics();

		owner = picUp;
		timeout = tout;
		flags = flg;
		// Flag 0x1000 means instant rendering; otherwise start the timed thread now
		if ((flags & 0x1000) == 0) {
			new Thread(this).start();
		}
	}

	public void startThread() {
		new Thread(this).start();
	}

	// Dummy - do not use
	public void paint(Graphics g) {
		super.paint(g);
	}

	// On keypress
	protected void keyPressed(int keycode) {
		if ((flags & 0x1000) != 0) {
			owner.onKeyPressed(keycode);
		}
	}

	// On key repeat
	protected void keyRepeated(int keycode) {
		if ((flags & 0x1000) != 0) {
			owner.onKeyReleased(keycode);
		}
	}

	// On keyrelease
	protected void keyReleased(int keycode) {
		// Process the key (if instantProcess)
		if ((flags & 0x1000) != 0) {
			owner.onKeyReleased(keycode);
		} else { // ...else end the timed wait early with code 4
			// Notify the thread
			flags = 4;
			synchronized (this) {
				this.notifyAll();
			}
		}
	}

	// The rendering thread
	public void run() {
		// If the rendering is on the methods call
		if ((flags & 0x1000) != 0) {
			// The loop lasts while drawLocked stays true and redraws only when actionLocked is
			// set.
			while (owner.drawLocked) {
				if (owner.actionLocked) {
					// Do the next state
					owner.updateState();
					//
					// Draw the screen
					owner.repaintScreen(owner.graphics);
					flushGraphics();
				}
				// Draw at most one frame per 100 ms
				long temp = System.currentTimeMillis() - lastFrameTime;
				// For example, if 30 ms have passed since the last frame, it sleeps 70 ms.
				if (temp < 100)
					try {
						Thread.sleep(100 - temp);
					} catch (Exception e) {
					}
				lastFrameTime = System.currentTimeMillis();
			}
		} else { // ...else it is timed-rendering
			// Wait for the timeout, or for keyReleased call
			synchronized (this) {
				try {
					// The wait ends after timeout ms, or earlier when keyReleased notifies. The
					// action code then is flags with bit 0x400 added.
					this.wait(timeout);
				} catch (Exception e) {
				}
			}
			// Perform the action of given code
			owner.handleAction(flags | 0x400, false);
		}
	}
}

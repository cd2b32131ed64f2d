import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertNotSame;

/** Exit ends PicUp; MicroEmulator then shows its launcher. */
public class ExitJobTest extends PicUpRun {

	@Test
	public void exitDestroysTheMidlet() throws Exception {
		// Exit needs no new user or empty drives, so start() is enough.
		start();
		select(62);
		// The current MIDlet changes once PicUp is destroyed.
		waitFor("launcher", () -> MIDletBridge.getCurrentMIDlet() != app);
		assertNotSame(app, MIDletBridge.getCurrentMIDlet());
	}
}

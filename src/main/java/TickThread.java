/**
 * Ticks once per second. It enforces a 60-second timeout while busy and runs any deferred screen
 * change waiting in nextState.
 */
class TickThread extends Thread {

	private final PicUp owner;

	TickThread(PicUp picUp) {
		owner = picUp;
	}

	public void run() {
		while (true) {
			// Wait for time tick
			try {
				Thread.sleep(1000);
			} catch (Exception e) {
			}

			// If we are currently working:
			if (owner.busy) {
				// Next step (second)
				owner.stepCounter++;
				// If we have been working for more than 60 seconds...
				if (owner.stepCounter > 60) {
					// ...show timeout error
					owner.errorCode = 6;
					// The counter is reset so the timeout screen is shown once, not again every
					// second while busy stays set.
					owner.stepCounter = 0;
					owner.showScreen(14);
				}
			}
			// If something is awaiting us...
			switch (owner.nextState) {
				// ...do the timed auto actions
				case 4: // Autologin
					// nextState is cleared before acting so each deferred state runs on one tick
					// only.
					owner.nextState = 0;
					// If auto login is on, login automatically, otherwise
					// show screen 9
					if (PicUp.settings[1])
						owner.showScreen(16);
					else
						owner.showScreen(9);
					break;
				case 25:
					owner.nextState = 0;
					owner.showScreen(10);
					break;
				case 35:
					owner.nextState = 0;
					owner.showScreen(10);
					break;
				case 38:
					owner.nextState = 0;
					owner.showScreen(43);
					break;
				case 41:
					owner.nextState = 0;
					owner.showScreen(45);
					break;
				case 50:
					owner.nextState = 0;
					owner.showScreen(10);
					break;
				case 56:
					owner.nextState = 0;
					owner.handleAction(12, false);
					break;
			}
		}
	}
}

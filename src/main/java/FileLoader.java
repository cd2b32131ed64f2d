import com.siemens.mp.io.file.FileConnection;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;

/**
 * Loads thumbnails for the current page, at most 15 slots, and skips slots whose stored path is
 * the same object.
 */
class FileLoader extends Thread {

	private final PicUp owner;

	FileLoader(PicUp picUp) {
		owner = picUp;
	}

	public void run() {
		String tempfile = "";
		// Up to 15 pictures per page
		for (int i = 0; i < 15
				&& i < owner.pictureFiles.length - PicUp.getPageIndex(owner) * 15; i++) {
			try {
				tempfile = owner.pictureFiles[i + PicUp.getPageIndex(owner) * 15];

				// Check if the file still exists
				FileConnection fc  = (FileConnection) Connector
						.open(owner.pictureFiles[i + PicUp.getPageIndex(owner) * 15],
								Connector.READ);
				final boolean fileExists = fc.exists();
				fc.close();
				fc = null;

				if (!fileExists) {
					// A missing file gets the error thumbnail below
					throw new Exception("File not found.");
				}

				// This compares references, so only the identical String object counts as already
				// loaded.
				if (PicUp.getThumbPaths(owner)[i] != tempfile) {
					fc = (FileConnection) Connector.open(tempfile, Connector.READ);
					try {
						System.gc();
						// Get a thumbnail loaded into memory
						owner.thumbnails[i] = PicUp.loadPreview(tempfile, true, 35, 26);
						// Repaint the screen 
						owner.repaintScreen(owner.graphics);
						((RenderCanvas) owner.currentDisplay).repaint();
						System.gc();
					} finally {
						// Release resources
						// It guarantees the connection WILL be closed
						fc.close();
						fc = null;
					}
					// Switch thumbnail
					PicUp.getThumbPaths(owner)[i] = tempfile;
				}
			} catch (Exception e) {
				try {
					// Show the error thumbnail instead
					owner.thumbnails[i] = PicUp.getErrorImage(owner);
				} catch (Exception e2) {
					// This is reached only when the error image itself cannot be loaded. Loading
					// then stops for every remaining slot.
					owner.errorText = e.toString() + "\n" + tempfile;
					owner.nextState = -2;
					// Loading is marked finished so code waiting on it still proceeds after the
					// error.
					PicUp.setThumbsLoaded(owner, true); // Notify the end of loading
					owner.busy = false;
					owner.showScreen(14);
					// End of thread (forced), as all thumbnails will give error anyway
					return;
				}
			}
			// Repaint the screen
			owner.repaintScreen(owner.graphics);
			((RenderCanvas) owner.currentDisplay).repaint();
		}
		// Notify the end of loading
		PicUp.setThumbsLoaded(owner, true);
		owner.loaderThread = null;
	}
}

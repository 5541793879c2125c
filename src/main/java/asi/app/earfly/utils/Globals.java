/*
 * Holds one process-wide instance whose downloading flag is volatile, so a value set on one thread
 * is seen by reads on other threads.
 */
package asi.app.earfly.utils;

/**
 * Process-wide flags shared between activities and background tasks.
 */
public class Globals {
	private static final Globals m_instance = new Globals();
	private volatile boolean m_isDownloading = false;

	public static Globals getInstance() {
		return m_instance;
	}

	public void setIsDownloading(boolean isDownloading) {
		m_isDownloading = isDownloading;
	}

	public boolean getIsDownloading() {
		return m_isDownloading;
	}
}

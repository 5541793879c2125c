package asi.app.earfly.model;

/**
 * One stored IGC track as the track list shows it: sync icon, file name and creation date.
 */
public class IgcFile {
	private int m_icon;
	private String m_name;
	private String m_date;

	public IgcFile(int icon, String name, String date) {
		m_icon = icon;
		m_name = name;
		m_date = date;
	}

	public int getIcon() {
		return m_icon;
	}

	public String getName() {
		return m_name;
	}

	public String getDate() {
		return m_date;
	}
}

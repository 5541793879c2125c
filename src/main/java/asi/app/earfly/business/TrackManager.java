package asi.app.earfly.business;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import asi.app.earfly.activity.ControlActivity;
import asi.app.earfly.dataacces.FilesManager;
import asi.app.earfly.igc.IGCWriter;
import asi.app.earfly.model.FlyNetData;
import asi.app.earfly.model.IgcFile;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Date;

/**
 * Reads and writes flight tracks through FilesManager and the app files directory.
 */
public class TrackManager {
	public static final String OFFLINE_EXT = "offline";
	private Context m_context;
	private FilesManager filesManager = null;

	public TrackManager(Context context) {
		m_context = context;
		filesManager = FilesManager.getInstance();
		filesManager.setContext(context);
	}

	/**
	 * Delete a file with a specific name.
	 * 
	 * @param fileName
	 *            as a String.
	 * @return true if successful.
	 */
	public boolean deleteTrackWithName(String fileName) {
		return filesManager.deleteFile(fileName);
	}

	private String flightToIGC(String flightID, ArrayList<FlyNetData> flightData) throws IOException {
		ByteArrayOutputStream os = new ByteArrayOutputStream(4096);
		IGCWriter writer = new IGCWriter(os, ControlActivity.getContext());
		
		writer.printHeader();
				
		double latitude;
		double longitude;
		Date date;
		int gpsAltitude;
		float baroAltitude;
		long long_date;
		int gpsAccuracy;

		FlyNetData flightStruct;
		for(int valNumber = 0; valNumber < flightData.size(); valNumber++)
		{
			flightStruct = flightData.get(valNumber);
			// Coordinates are stored as millionths of a degree. Example: 45123456 becomes
			// 45.123456.
			latitude = flightStruct.getLatitude() / 1E6;
			longitude = flightStruct.getLongitude() / 1E6;
			// The stored elevation (the vario's altitude when it is on) is the pressure altitude;
			// the GPS altitude is rounded for the GNSS field.
			gpsAltitude = (int) Math.round(flightStruct.getGpsAltitude());
			baroAltitude = flightStruct.getElevation();
			date = flightStruct.getDate();				
			long_date = date.getTime();
			gpsAccuracy = (int) Math.round(flightStruct.getGpsAccuracy());
			writer.printPosition(long_date, latitude, longitude, gpsAltitude, gpsAccuracy, baroAltitude);
		}
				
		writer.printComments();
		writer.printFooter();

		byte[] buf = os.toByteArray();

		// Decoded with the platform default charset.
		return new String(buf);
	}

	/**
	 * List the recorded track files.
	 * 
	 * @return list of recorded track files.
	 */
	public ArrayList<IgcFile> listTracks() 	{
		return filesManager.getFilesList();
	}

	@SuppressWarnings("unchecked")
	public ArrayList<FlyNetData> openTrackWithName(String flightID) {

		// Construct path
		String path = m_context.getFilesDir().getAbsolutePath();
		// Reads from the internal files directory, not through FilesManager.
		path = path.concat("/").concat(flightID);

		ArrayList<FlyNetData> val = new ArrayList<FlyNetData>();
		
		// On any failure, an empty list is returned instead of null.
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(path))) {
			val = (ArrayList<FlyNetData>)in.readObject();
		} catch (Exception e) {			
			e.printStackTrace();
		}

		return val;
	}

	/**
	 * Save flight data to an IGC file.
	 * 
	 * @param flightID
	 *            name of the file
	 * @param trackWalker
	 *            flight data
	 */
	public void saveCurrentTrackWithName(String flightID, ArrayList<FlyNetData> trackWalker)
	{
		// Get External storage state
		if (!filesManager.isWritableDirectory()) {
			// When the directory is not writable, nothing is saved and only a log line and a toast
			// report it.
			Log.d("FLY_DEBUG", "External SD card not mounted");
			Toast.makeText(ControlActivity.getContext(), "External SD card not mounted", Toast.LENGTH_LONG).show();
		} else {
			String fileLoc;
			boolean saved = false;
			try {
				fileLoc = flightToIGC(flightID, trackWalker);
				saved = filesManager.saveFile(flightID, fileLoc);
			} catch (IOException e) {
				e.printStackTrace();
			}
			// A failed conversion or write is reported by a toast, as a missing card is.
			if (!saved)
				Toast.makeText(ControlActivity.getContext(), "IGC file not saved", Toast.LENGTH_LONG).show();
		}
	}
}

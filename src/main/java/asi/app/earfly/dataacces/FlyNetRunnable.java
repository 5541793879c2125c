/*
 * Streams recorded position points and thermal sets to a SOAP server in per-session batches,
 * fetches nearby fly data, thermals and elevation for the latest point, and uploads queued files
 * over HTTP. run() is posted on the app handler and re-posts itself every 100 ms. Each tick wakes
 * NetConnectionThread, which checks timers and preferences and queues requests through
 * executeSOAP, while NetQueueThread drains soapQueue and filesQueue. executeSoapRequest sends each
 * SOAP request and reports its outcome to CommonInit.m_flyNetHandler as a message whose what is
 * the request id. Batches run from the last acknowledged index to the current list end, and only a
 * server reply of 1 moves that index, so unacknowledged points are sent again in the next batch.
 */
package asi.app.earfly.dataacces;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import asi.app.earfly.R;
import asi.app.earfly.activity.ControlActivity;
import asi.app.earfly.model.FlyData;
import asi.app.earfly.model.FlyNetData;
import asi.app.earfly.utils.CommonInit;
import asi.app.earfly.utils.IsoMarshalDate;
import asi.app.earfly.utils.Md5Hasher;
import asi.app.earfly.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.Vector;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.Marshal;
import org.ksoap2.serialization.MarshalFloat;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;

public class FlyNetRunnable implements Runnable {
	// The JVM system property "tracking.url" (scheme and host) points the app at another server.
	private static final String SERVICE_HOST = System.getProperty("tracking.url", "https://www.flytrack.example");
	/**
	 * SOAP endpoint for every queued request; the file upload in executeFileRequest goes to
	 * SERVICE_POST_URL instead.
	 */
	private static final String SERVICE_URL = SERVICE_HOST + "/webservice/Service.php";
	private static final String SERVICE_POST_URL = SERVICE_HOST + "/track/receivefile";
	/**
	 * Namespace of each SoapObject; executeSoapRequest also builds the SOAP action from it, for
	 * example urn:Freefly#FreeflyServer#Ping.
	 */
	private static final String SERVICE_NAME = "urn:Freefly";
	/**
	 * Static, so setFlyNetPref changes them for every instance; they are read only when a
	 * StartFlySession request is built, so a change affects the next session, not one already
	 * started.
	 */
	public static int m_wingtype;
	public static boolean m_prefPublic;
	/**
	 * Passed to the transport's setDebug for each request.
	 */
	private final static boolean D = false;
	/**
	 * Index of the first fly-data point not yet acknowledged by the server; moved only by
	 * executeAddDataOk, or reset to 0 when the list shrinks.
	 */
	private int m_lastDataPtr = 0;
	/**
	 * List size captured when the last batch was built; getFlyDataSentIndex exposes it, so it can
	 * run ahead of the acknowledged pointer.
	 */
	private int m_currentDataPtr = 0;
	/**
	 * Thermic counterpart of m_lastDataPtr.
	 */
	private int m_lastPtrTherm = 0;
	/**
	 * Guards the pointer checks and the copy of items into a batch, so the range that is checked
	 * and the items that are copied match.
	 */
	private final Object m_verou = new Object();
	private Context m_context;
	private boolean m_running = true;
	private boolean m_calibPending = false;
	/**
	 * These hold SystemClock.uptimeMillis values from when each periodic action last started;
	 * starting at zero lets the first check pass as soon as the uptime exceeds the interval.
	 */
	private long m_netConnectionTime = 0;
	private long m_refreshFlyDataTime = 0;
	private long m_refreshThermicTime = 0;
	private long m_netPingTime = 0;
	private long m_autoSendFile = 0;
	private SharedPreferences m_settings;
	private final Thread m_netConnectionThread;
	private final NetQueueThread m_sendNetQueueThread;
	/**
	 * Pending SOAP requests, at most one per request id; producers and the queue thread both lock
	 * on the list itself.
	 */
	private LinkedList<SoapObjectIn> soapQueue;
	/**
	 * Names of files waiting for upload, appended to the FilesManager directory when sent; static
	 * and reassigned by each constructor, so the newest instance's list is the one all code sees.
	 */
	public static LinkedList<String> filesQueue; 
	/**
	 * Per-request transport state, rebuilt in executeSoapRequest and touched only by the queue
	 * thread.
	 */
	private SoapSerializationEnvelope m_envelope;
	private SpecialHttpTransportSE m_connexionServeur;
	private Object m_resultatRequeteSOAP;
	/**
	 * Re-entry guard for executeQueue, set while the two queues are being drained.
	 */
	private Boolean netQueueWorking = false;


	public static void setFlyNetPref(int wingtype, boolean pref_public) {
		m_wingtype = wingtype;
		m_prefPublic = pref_public;
	}
	
	/**
	 * Loads wing type and visibility from earfly_pref (defaults 0 and public) and creates both
	 * worker threads without starting them; the first run() call starts them.
	 */
	public FlyNetRunnable(FlyNetHandler flyNetHandler, Context context) {
		m_context = context;
		SharedPreferences settings = m_context.getSharedPreferences("earfly_pref", Context.MODE_PRIVATE);
		setFlyNetPref(settings.getInt("wingtype", 0), settings.getBoolean("pref_public", true));
		this.m_netConnectionThread = new NetConnectionThread();
		this.m_sendNetQueueThread = new NetQueueThread();
		this.soapQueue = new LinkedList<SoapObjectIn>();
		filesQueue = new LinkedList<String>();
	}

	public void endFlightReq() {
		// Runs only while FlyNet is connected.
		if (ControlActivity.getNetStat() == ControlActivity.NET_CONNECTED) {
			FlyNetHandler.enSaveOption(true);
			executeEndFlySessionSOAP();
		}
	}

	/**
	 * Called after the server accepts a batch. It marks everything up to the end of that batch as
	 * sent; a batch built later and not yet accepted keeps its points unsent.
	 */
	public void executeAddDataOk(int dataEnd) {
		m_lastDataPtr = dataEnd;
	}

	/* SOAP interface fly and thermic data */
	private void executeAddFlyDataSOAP() {
		String methodeChoisie;
		ArrayList<PropertyInfo> piArrayIn;
		ArrayList<PropertyInfo> piArrayOut;
		methodeChoisie = "AddFlyData";
		piArrayIn = new ArrayList<PropertyInfo>();
		piArrayOut = new ArrayList<PropertyInfo>();
		Vector<FlyNetData> dS = FlyData.getFlyNetData();
		Vector<DataSet> subDS = new Vector<DataSet>();
		int dataEnd;
		
		// Builds the batch from the last acknowledged point to the current end of the list. For
		// example, last=10 and size=25 sends items 10 to 24, and arg, the batch's end, becomes 25;
		// its acknowledgement marks the points up to there as sent. If the list is now shorter
		// than the last pointer, it is treated as a fresh list and sending starts over from 0.
		synchronized (m_verou) {
			dataEnd = m_currentDataPtr = FlyData.getFlyNetData().size();
			if (m_lastDataPtr > m_currentDataPtr)
				m_lastDataPtr = 0; 
			if (m_lastDataPtr == m_currentDataPtr)
				return;
			for (int i = m_lastDataPtr; i < m_currentDataPtr; i++) {
					subDS.add(dS.get(i));
			}
		}
		// The session id ties the batch to the current session; the same subDS vector is given
		// both as the single dataset property and as the element-typed datasets vector.
		PropertyInfo pi1 = new PropertyInfo();
		pi1.setName("sessionid");
		pi1.setType(Integer.class);
		pi1.setValue(FlyData.getNetID());
		piArrayOut.add(pi1);
		
		PropertyInfo pi2 = new PropertyInfo();
		pi2.setName("dataset");
		pi2.setType(DataSet.DATASET_CLASS);
		pi2.setValue(subDS);
		piArrayOut.add(pi2);
		PropertyInfo pi3 = new PropertyInfo();
		pi3.setElementType(pi2);
		pi3.setName("datasets");
		pi3.setType(Vector.class);
		pi3.setValue(subDS);
		piArrayOut.add(pi3);

		PropertyInfo pi4 = new PropertyInfo();
		// retour names the reply field; piArrayIn only goes into the envelope's bodyIn, which
		// describes the response, while piArrayOut becomes the request body.
		pi4.setName("retour");
		pi4.setType(Integer.class);
		pi4.setValue("value");
		piArrayIn.add(pi4);

		// dataEnd rides along as arg; on a reply of 1 updatePtrs hands it to executeAddDataOk.
		executeSOAP(FlyNetHandler.ADD_DATASET_SOAP, methodeChoisie, piArrayIn, piArrayOut,
				dataEnd);
	}

	/**
	 * Thermic counterpart of executeAddDataOk.
	 */
	public void executeAddThermicOk(int thermEnd) {
		m_lastPtrTherm = thermEnd;
	}

	private void executeAddThermicSOAP() {
		String methodeChoisie;
		Vector<ThermicSet> tS = FlyData.getThermicSets();
		Vector<ThermicSet> subTS = new Vector<ThermicSet>();
		int thermEnd;
		ArrayList<PropertyInfo> piArrayIn;
		ArrayList<PropertyInfo> piArrayOut;
		methodeChoisie = "AddThermic";
		piArrayIn = new ArrayList<PropertyInfo>();
		piArrayOut = new ArrayList<PropertyInfo>();

		// Same windowing as fly data: with m_lastPtrTherm=3 and 5 sets, sets 3 and 4 are sent and
		// thermEnd=5 becomes the acknowledged end on success.
		synchronized (m_verou) {
			thermEnd = FlyData.getThermicSets().size();
			if (m_lastPtrTherm > thermEnd)
				m_lastPtrTherm = 0;
			if (m_lastPtrTherm == thermEnd)
				return;
			for (int i = m_lastPtrTherm; i < thermEnd; i++) {
				subTS.add(tS.get(i));
			}
		}
		PropertyInfo pi1 = new PropertyInfo();
		pi1.setName("thermic");
		pi1.setType(ThermicSet.THERMICSET_CLASS);
		pi1.setValue(subTS);
		piArrayOut.add(pi1);
		PropertyInfo pi2 = new PropertyInfo();
		pi2.setElementType(pi1);
		pi2.setName("thermics");
		pi2.setType(Vector.class);
		pi2.setValue(subTS);
		piArrayOut.add(pi2);

		PropertyInfo pi3 = new PropertyInfo();
		pi3.setName("retour");
		pi3.setType(Integer.class);
		pi3.setValue("value");
		piArrayIn.add(pi3);
		executeSOAP(FlyNetHandler.ADD_THERMIC_SOAP, methodeChoisie, piArrayIn, piArrayOut,
				thermEnd);
	}

	private void executeEndFlySessionSOAP() {
		String methodeChoisie;
		ArrayList<PropertyInfo> piArrayIn;
		ArrayList<PropertyInfo> piArrayOut;

		methodeChoisie = "EndFlySession";
		piArrayIn = new ArrayList<PropertyInfo>();
		piArrayOut = new ArrayList<PropertyInfo>();
		Date endDate;
		Vector<FlyNetData> dS = FlyData.getFlyNetData();
		
		// The session ends at the time of the last recorded point, or now when no point exists.
		if (dS.size() > 0) {
				endDate = dS.get(dS.size()-1).getDate();
		} else 
			endDate = new Date(System.currentTimeMillis());
		PropertyInfo pi1 = new PropertyInfo();
		pi1.setName("retour");
		pi1.setType(Integer.class);
		pi1.setValue("value");
		piArrayIn.add(pi1);

		PropertyInfo pi2 = new PropertyInfo();
		pi2.setName("sessionid");
		pi2.setType(Integer.class);
		pi2.setValue(FlyData.getNetID());
		piArrayOut.add(pi2);
		PropertyInfo pi3 = new PropertyInfo();
		pi3.setName("enddate");
		pi3.setType(Date.class);
		pi3.setValue(endDate);
		piArrayOut.add(pi3);
		
		// Queued under GET_STOP_SOAP; like every request, it replaces a pending one with the same
		// id.
		executeSOAP(FlyNetHandler.GET_STOP_SOAP, methodeChoisie, piArrayIn,
				piArrayOut, 0);

	}

	private void executeFileRequest() throws SyncException{
		// The file is removed before the upload, so a failed upload drops it from the queue. On
		// success, IGCFILEUPLOAD carries arg1=1 and the response code as obj.
		String fileName;
		// Locks the shared list while the head is taken; getFirst throws on an empty list, so the
		// caller checks the size first.
		synchronized (filesQueue) {
			fileName = filesQueue.getFirst();
			filesQueue.removeFirst();
		}
		PackageInfo pkgInfos = null;
		int response;
		// Package info is optional: if the lookup fails it stays null and is still passed to the
		// uploader.
		try {
			pkgInfos = m_context
					.getPackageManager()
					.getPackageInfo(m_context.getPackageName(), 0);
		} catch (Exception e) {
		}
		try {
			SharedPreferences settings = m_context
					.getSharedPreferences("earfly_pref", Context.MODE_PRIVATE);
			String user = settings.getString("user", "");
			String password = settings.getString("password", "");

			// The stored password goes through Md5Hasher.MungPass before use, as it does for SOAP
			// calls.
			password = Md5Hasher.MungPass(password);
			FilesManager filesManager = FilesManager.getInstance();
			// The directory string and the file name are joined as they are, with no separator
			// added.
			File file = new File(filesManager.getFilesDirectory() + fileName);
			HttpFileUpload hfu = new HttpFileUpload(SERVICE_POST_URL, user, password, pkgInfos);
			response = hfu.Send(file);
		} catch (Exception e) {
			// Any failure in reading settings, building or sending surfaces as SyncException,
			// which executeQueue turns into a failure message.
			throw new SyncException("File sync error : "+e.getMessage(), e);
		}
		CommonInit.m_flyNetHandler.obtainMessage(FlyNetHandler.IGCFILEUPLOAD, 1, 0,
				Integer.valueOf(response)).sendToTarget(); 
	}
	
	/**
	 * Requires at least one fly-data point, since lastElement throws on an empty Vector; the reply
	 * is typed Float, which the MarshalFloat registered in executeSoapRequest handles.
	 */
	private void executeGetElevationSOAP() {
		String methodeChoisie;
		ArrayList<PropertyInfo> piArrayIn;
		ArrayList<PropertyInfo> piArrayOut;
		methodeChoisie = "GetElevation";
		piArrayIn = new ArrayList<PropertyInfo>();
		piArrayOut = new ArrayList<PropertyInfo>();
		PropertyInfo pi1 = new PropertyInfo();
		pi1.setName("retour");
		pi1.setType(Float.class);
		pi1.setValue("value");
		piArrayIn.add(pi1);
		PropertyInfo pi2 = new PropertyInfo();
		pi2.setName("longitude");
		pi2.setType(Integer.class);
		pi2.setValue(FlyData.getFlyNetData().lastElement().getLongitude());
		piArrayOut.add(pi2);
		PropertyInfo pi3 = new PropertyInfo();
		pi3.setName("latitude");
		pi3.setType(Integer.class);
		pi3.setValue(FlyData.getFlyNetData().lastElement().getLatitude());
		piArrayOut.add(pi3);
		executeSOAP(FlyNetHandler.GET_ELEV_SOAP, methodeChoisie, piArrayIn, piArrayOut, 0);
	}

	/**
	 * Asks about the area around the latest position, sized by the pilots_area setting (0 if
	 * unset); the reply is described as a vector of DataSet, and, like the other position queries,
	 * it needs a non-empty fly-data list.
	 */
	private void executeGetFlyDataSOAP() {
		String methodeChoisie;
		ArrayList<PropertyInfo> piArrayIn;
		ArrayList<PropertyInfo> piArrayOut;
		methodeChoisie = "GetFlyData";
		piArrayIn = new ArrayList<PropertyInfo>();
		piArrayOut = new ArrayList<PropertyInfo>();
		Vector<DataSet> dS = new Vector<DataSet>();
		PropertyInfo pi1 = new PropertyInfo();
		pi1.setName("dataset");
		pi1.setType(DataSet.DATASET_CLASS);
		pi1.setValue(dS);
		piArrayIn.add(pi1);
		PropertyInfo pi2 = new PropertyInfo();
		pi2.setElementType(pi1);
		pi2.setName("datasets");
		pi2.setType(Vector.class);
		pi2.setValue(dS);
		piArrayIn.add(pi2);

		PropertyInfo pi3 = new PropertyInfo();
		pi3.setName("longitude");
		pi3.setType(Integer.class);
		pi3.setValue(FlyData.getFlyNetData().lastElement().getLongitude());
		piArrayOut.add(pi3);
		PropertyInfo pi4 = new PropertyInfo();
		pi4.setName("latitude");
		pi4.setType(Integer.class);
		pi4.setValue(FlyData.getFlyNetData().lastElement().getLatitude());
		piArrayOut.add(pi4);
		SharedPreferences settings = m_context
				.getSharedPreferences("earfly_pref", Context.MODE_PRIVATE);

		PropertyInfo pi5 = new PropertyInfo();
		pi5.setName("zoom");
		pi5.setType(Integer.class);
		pi5.setValue(settings.getInt("pilots_area", 0));
		piArrayOut.add(pi5);

		executeSOAP(FlyNetHandler.GET_FRIENDDATA_SOAP, methodeChoisie, piArrayIn, piArrayOut, 0);
	}

	/**
	 * Thermal counterpart of executeGetFlyDataSOAP, sized by the thermal_area setting.
	 */
	private void executeGetThermicSOAP() {
		String methodeChoisie;
		ArrayList<PropertyInfo> piArrayIn;
		ArrayList<PropertyInfo> piArrayOut;

		methodeChoisie = "GetThermic";
		piArrayIn = new ArrayList<PropertyInfo>();
		piArrayOut = new ArrayList<PropertyInfo>();
		Vector<ThermicSet> dS = new Vector<ThermicSet>();
		PropertyInfo pi1 = new PropertyInfo();
		pi1.setName("thermic");
		pi1.setType(DataSet.DATASET_CLASS);
		pi1.setValue(dS);
		piArrayIn.add(pi1);
		PropertyInfo pi2 = new PropertyInfo();
		pi2.setElementType(pi1);
		pi2.setName("thermics");
		pi2.setType(Vector.class);
		pi2.setValue(dS);
		piArrayIn.add(pi2);
		PropertyInfo pi3 = new PropertyInfo();
		pi3.setName("longitude");
		pi3.setType(Integer.class);
		pi3.setValue(FlyData.getFlyNetData().lastElement().getLongitude());
		piArrayOut.add(pi3);
		PropertyInfo pi4 = new PropertyInfo();
		pi4.setName("latitude");
		pi4.setType(Integer.class);
		pi4.setValue(FlyData.getFlyNetData().lastElement().getLatitude());
		piArrayOut.add(pi4);
		SharedPreferences settings = m_context
				.getSharedPreferences("earfly_pref", Context.MODE_PRIVATE);
		PropertyInfo pi5 = new PropertyInfo();
		pi5.setName("zoom");
		pi5.setType(Integer.class);
		pi5.setValue(settings.getInt("thermal_area", 0));
		piArrayOut.add(pi5);
		executeSOAP(FlyNetHandler.GET_THERMIC_SOAP, methodeChoisie, piArrayIn, piArrayOut,
				0);
	}

	/**
	 * Ping sends no parameters; only the integer reply is described.
	 */
	private void executePingSOAP() {
		String methodeChoisie;
		ArrayList<PropertyInfo> piArrayIn;
		ArrayList<PropertyInfo> piArrayOut;

		methodeChoisie = "Ping";
		piArrayIn = new ArrayList<PropertyInfo>();
		piArrayOut = new ArrayList<PropertyInfo>();
		PropertyInfo pi1 = new PropertyInfo();
		pi1.setName("retour");
		pi1.setType(Integer.class);
		pi1.setValue("value");
		piArrayIn.add(pi1);

		executeSOAP(FlyNetHandler.PING_SOAP, methodeChoisie, piArrayIn, piArrayOut,
				0);
	}
	
	/**
	 * Takes one SOAP request and then one file, each in its own try so a failure in one still lets
	 * the other run. Returns true only when both succeeded and work remains, so NetQueueThread
	 * loops again at once; a failure or empty queues return false and the thread sleeps.
	 */
	private boolean executeQueue() {
		boolean soapAndFilesQueuesAreOK = true;
		if (!netQueueWorking) {
			netQueueWorking = true;
			Log.d("FLY_DEBUG", "Execute network queues : soap:"+soapQueue.size()+", files:"+filesQueue.size());
			try {
				if (soapQueue.size() != 0)
					executeSoapRequest();
			} catch (SyncException e) {
				soapAndFilesQueuesAreOK = false;
				Log.e("FLY_DEBUG", e.getMessage());
			}
	
			try {
				if (filesQueue.size() != 0)
					executeFileRequest();
			} catch (SyncException e) {
				soapAndFilesQueuesAreOK = false;
				Log.e("FLY_DEBUG", e.getMessage());
				// A failed upload is reported as IGCFILEUPLOAD with obj 0 and no arg1 set.
				Message msg = CommonInit.m_flyNetHandler.obtainMessage();
				msg.what = FlyNetHandler.IGCFILEUPLOAD;
				msg.obj = 0;
				CommonInit.m_flyNetHandler.sendMessage(msg);
			}
			// Cleared before the check, so the next call can drain again.
			netQueueWorking = false;
			if (soapAndFilesQueuesAreOK && !queuesAreEmpty())	
				return true;
		}
		return false;
	}
	
	private boolean queuesAreEmpty(){
		if (filesQueue.size() == 0 && soapQueue.size() == 0)
			return true;
		return false;
	}
	
	// queues a SoapObject to send, replacing a pending one of the same type
	private void executeSOAP(int idFuncSoap, String stringFuncSoap,
			ArrayList<PropertyInfo> piArrayIn,
			ArrayList<PropertyInfo> piArrayOut, int arg) {
		// Bundles everything the queue thread needs to send the request later.
		SoapObjectIn soapNewObj = new SoapObjectIn();
		soapNewObj.idFuncSoap = idFuncSoap;
		soapNewObj.stringFuncSoap = stringFuncSoap;
		soapNewObj.piArrayIn = piArrayIn;
		soapNewObj.piArrayOut = piArrayOut;
		soapNewObj.arg = arg;
		// A pending request of the same type is overwritten in place, so only the newest payload
		// is sent and the queue holds at most one entry per id. Because a fly-data batch always
		// restarts at the last acknowledged point, the newer batch includes everything the older
		// one carried. A new StartFlySession is dropped rather than replaced. The queue thread
		// takes from the same list, so both hold its lock.
		synchronized (soapQueue) {
			for (int i=0; i<soapQueue.size(); i++) {
				SoapObjectIn soapObjectIn = soapQueue.get(i);
				if (soapObjectIn.idFuncSoap == FlyNetHandler.GET_ID_SOAP) return; // nothing is queued while a session start is pending
				if (soapObjectIn.idFuncSoap == idFuncSoap) {
					soapQueue.set(i, soapNewObj);
					return;
				}
			}
			soapQueue.add(soapNewObj);
		}
	}
	
	// executes the first SoapObject of the queue
	// it is removed from the queue even if the call fails
	private void executeSoapRequest() throws SyncException {
		SoapObjectIn soapObj;
		synchronized (soapQueue) {
			soapObj = soapQueue.getFirst();
			soapQueue.removeFirst();
		}
		
		int idFuncSoap = soapObj.idFuncSoap;
		String stringFuncSoap = soapObj.stringFuncSoap;
		ArrayList<PropertyInfo> piArrayIn = soapObj.piArrayIn;
		ArrayList<PropertyInfo> piArrayOut = soapObj.piArrayOut;
		int arg = soapObj.arg;
		try {
			// définition de l'adresse et de la fonction à utiliser
			m_connexionServeur = new SpecialHttpTransportSE(
					SERVICE_URL);
			m_connexionServeur.setDebug(D);
			
			SoapObject objetInSOAP = new SoapObject(SERVICE_NAME,
					stringFuncSoap);
			SoapObject objetOutSOAP = new SoapObject(SERVICE_NAME,
					stringFuncSoap);
	
			for (PropertyInfo pi : piArrayOut) {
				objetOutSOAP.addProperty(pi);
			}
			for (PropertyInfo pi : piArrayIn) {
				objetInSOAP.addProperty(pi);
			}
			m_envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			m_envelope.bodyOut = objetOutSOAP;
			m_envelope.bodyIn = objetInSOAP;
			// The date and float marshals are registered before the call so startdate, enddate and
			// float replies can be serialized.
			Marshal dateMarshal = new IsoMarshalDate();
			dateMarshal.register(m_envelope);
			Marshal floatMarshal = new MarshalFloat();
			floatMarshal.register(m_envelope);
			m_envelope.dotNet = true;
	
		} catch (Exception aE) {
			// A build failure is reported to the handler with arg1 0 before the throw.
			CommonInit.m_flyNetHandler.obtainMessage(idFuncSoap,0,0,null).sendToTarget();
			throw new SyncException("Soap error : "+aE.getMessage(), aE);
		}
		
		// Credentials are read on each request, so a changed login applies from the next call.
		SharedPreferences settings = m_context
				.getSharedPreferences("earfly_pref", Context.MODE_PRIVATE);
		String user = settings.getString("user","");
		String password = settings.getString("password", "");
		
		password = Md5Hasher.MungPass(password);
		
		try {
			m_connexionServeur.call(SERVICE_NAME + "#FreeflyServer#" + stringFuncSoap,
					m_envelope, user, password);
			m_resultatRequeteSOAP = m_envelope.getResponse();
			// updatePtrs runs before the success message is posted, so the pointer has already
			// moved when the handler sees the reply; a parse error there lands in the failure
			// branch instead.
			updatePtrs(idFuncSoap, m_resultatRequeteSOAP.toString(), arg);
			// envoi d'un message au handler indiquant que la méthode à été
			// executée sans erreur
			CommonInit.m_flyNetHandler.obtainMessage(idFuncSoap,1,arg,m_resultatRequeteSOAP).sendToTarget();
		} catch (Exception aE) {
			Log.d("FLY_DEBUG", "response end catch"+ aE.getMessage());
			// envoi d'un message au handler indiquant que la méthode à
			// rencontré une erreur
			CommonInit.m_flyNetHandler.obtainMessage(idFuncSoap, 0, 0, null).sendToTarget();
			netQueueWorking = false;
			Log.d("FLY_DEBUG", "response error 1 " + aE.getMessage());
			throw new SyncException("Soap error : "+aE.getMessage(), aE);
		}
	}
	
	/**
	 * Wraps any cause so executeQueue can log it and go on to the other queue.
	 */
	private class SyncException extends Exception{
        public SyncException(String message, Throwable cause)
        {
           super(message, cause);
        }
        
		private static final long serialVersionUID = -1267891624090805840L;
	}
	

	/**
	 * The start date is the first recorded point's time, or now if none exist; private is sent as
	 * 1 when the public preference is off.
	 */
	private void executeStartFlySessionSOAP() {
		String methodeChoisie;
		ArrayList<PropertyInfo> piArrayIn;
		ArrayList<PropertyInfo> piArrayOut;

		methodeChoisie = "StartFlySession";
		piArrayIn = new ArrayList<PropertyInfo>();
		piArrayOut = new ArrayList<PropertyInfo>();
		Date startDate;
		Vector<FlyNetData> dS = FlyData.getFlyNetData();
		
		if (dS.size() > 0) {
			startDate = dS.get(0).getDate();
		} else {
			startDate = new Date(System.currentTimeMillis());

		}
		PropertyInfo pi1 = new PropertyInfo();
		pi1.setName("retour");
		pi1.setType(Integer.class);
		pi1.setValue("value");
		piArrayIn.add(pi1);

		PropertyInfo pi2 = new PropertyInfo();
		pi2.setName("startdate");
		pi2.setType(Date.class);
		pi2.setValue(startDate);
		piArrayOut.add(pi2);
		PropertyInfo pi3 = new PropertyInfo();
		pi3.setName("wingtype");
		pi3.setType(Integer.class);
		pi3.setValue(m_wingtype);
		piArrayOut.add(pi3);
		PropertyInfo pi4 = new PropertyInfo();
		pi4.setName("private");
		pi4.setType(Integer.class);
		pi4.setValue(m_prefPublic ? 0 : 1);
		piArrayOut.add(pi4);
		executeSOAP(FlyNetHandler.GET_ID_SOAP, methodeChoisie, piArrayIn, piArrayOut,
				0);
	}
	
	/**
	 * Needs a non-empty fly-data list, as executeGetElevationSOAP reads the latest point.
	 */
	public void flyNetCalibReq() {
		executeGetElevationSOAP();
	}
	
	/**
	 * Returns the end of the most recently built batch, not the acknowledged one.
	 */
	public int getFlyDataSentIndex() {
		return this.m_currentDataPtr;
	}
	
	/**
	 * Stops the 100 ms reposting; NetConnectionThread leaves its loop on its next wake-up, while
	 * NetQueueThread's loop has no exit condition.
	 */
	public void killService() {
		m_running = false;
	}

	public void run() {
		// Re-posts itself on the handler every 100 ms until killService. Each tick wakes both
		// worker threads, and NetConnectionThread runs one pass per wake-up.
		if (m_running)
			CommonInit.m_flyNetHandler.postAtTime(this, SystemClock.uptimeMillis() + 100);
		// Thread.start may be called only once, hence the NEW check; later ticks only notify.
		if (m_netConnectionThread.getState() == Thread.State.NEW) {
			m_netConnectionThread.start();
		} else
			synchronized (m_netConnectionThread) {
				m_netConnectionThread.notifyAll();
			}
		if (m_sendNetQueueThread.getState() == Thread.State.NEW) {
			m_sendNetQueueThread.start();
		} else
			synchronized (m_sendNetQueueThread) {
				m_sendNetQueueThread.notifyAll();
			}
	}
	
	/**
	 * While connected, queues in order an optional session start for an offline flight, its points
	 * and the session end.
	 */
	public void sendFlight(boolean offlineFlight) {
		if (ControlActivity.getNetStat() == ControlActivity.NET_CONNECTED) {
			if (offlineFlight) {
				executeStartFlySessionSOAP();
			}
			executeAddFlyDataSOAP();
			FlyNetHandler.enSaveOption(false);
			executeEndFlySessionSOAP();
		}
	}

	public void startService() {
		m_running = true;
	}

	private class NetConnectionThread extends Thread {
		public NetConnectionThread() {
		}

		public void run() {
			while (m_running) {
				// When logged out it only queues a ping; repeated pings collapse into one queued
				// entry.
				if (CommonInit.m_flyNetHandler.isLogged()) {
					m_settings = m_context
							.getSharedPreferences("earfly_pref", Context.MODE_PRIVATE);
					// The send interval comes from the send_data_ref_rate setting mapped through
					// its resource array and is added to uptime, so it is in milliseconds; a pass
					// sends only once that much time has gone by.
					int m_SendFlyDataValue = Utils.getPrefValueInt(m_settings.getInt("send_data_ref_rate", 1), R.array.send_data_ref_rate_values);
					if (SystemClock.uptimeMillis() > m_netConnectionTime + m_SendFlyDataValue) {
						m_netConnectionTime = SystemClock.uptimeMillis();

						if (m_calibPending) {
							m_calibPending = false;
							executeGetElevationSOAP();

						}
						// A session id other than -1 keeps data and thermals flowing even when not
						// flying; with -1 only a session start is queued, and batches begin on a
						// later pass once an id exists.
						if (FlyData.isFlying() || FlyData.getNetID() != -1) {
							if (FlyData.getNetID() == -1)
								executeStartFlySessionSOAP();
							else {
								executeAddFlyDataSOAP();
								executeAddThermicSOAP();
							}
						} else if (SystemClock.uptimeMillis() > m_netPingTime + 30000) {
							m_netPingTime = SystemClock.uptimeMillis();
							executePingSOAP();
						}
					}

					int m_refreshFlyDataValue = Utils.getPrefValueInt(m_settings.getInt("pilots_ref_ref_rate", 1), R.array.pilots_ref_rate_values);
					int m_refreshThermicValue = Utils.getPrefValueInt(m_settings.getInt("thermal_area_ref_rate", 1), R.array.therm_ref_rate_values);
					
					// Both refresh queries read the latest position, so they run only when a point
					// exists.
					if (FlyData.getFlyNetData().size() > 0) {
						try {
							if (SystemClock.uptimeMillis() > m_refreshFlyDataTime  + m_refreshFlyDataValue) {
								m_refreshFlyDataTime = SystemClock.uptimeMillis();
								executeGetFlyDataSOAP();
							}
							if (SystemClock.uptimeMillis() > m_refreshThermicTime + m_refreshThermicValue) {
								m_refreshThermicTime = SystemClock.uptimeMillis();
								executeGetThermicSOAP();
							}
						}
						catch (Exception e) {
							e.printStackTrace();
						}
					}
					// When not flying, the first pass and then at most every 15 s may hand files
					// to FilesManager for synchronization, if auto_send_igc is on (default on).
					if ((!FlyData.isFlying()) && (m_autoSendFile == 0 || SystemClock.uptimeMillis() > m_autoSendFile + 15000)) {
						m_autoSendFile = SystemClock.uptimeMillis();
						if (m_settings.getBoolean("auto_send_igc",true)) {
							FilesManager filesManager = FilesManager.getInstance();
							filesManager.addFileToSynchronization();
						}
					}
				} else
					executePingSOAP();
				try {
					// Waits on its own monitor, the one run() notifies.
					synchronized (this) {
						wait();
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private class NetQueueThread extends Thread {
		public NetQueueThread() {
		}

		public void run() {
			while (true) {
				try{
					while(executeQueue());
					Thread.sleep(3000);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Only a result of exactly 1 moves the acknowledged pointer to the end the batch carried (its
	 * arg). Any other integer leaves it unchanged, so the same range is rebuilt and sent again on
	 * the next pass. A result that is not an integer throws, and the caller then reports the call
	 * as failed.
	 */
	private void updatePtrs(int idFuncSoap, String result, int end) {
		switch (idFuncSoap) {
		case FlyNetHandler.ADD_DATASET_SOAP:
			if (Integer.parseInt(result) == 1) 
			executeAddDataOk(end);
			break;
		case FlyNetHandler.ADD_THERMIC_SOAP:
			if (Integer.parseInt(result) == 1) 
			executeAddThermicOk(end);
			break;
		}
	}
}

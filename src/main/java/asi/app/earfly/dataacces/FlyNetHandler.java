/*
 * Turns results posted by network code into changes to shared state and into toasts, on the
 * handler's looper. msg.what picks the request kind. msg.obj carries the payload (an Integer,
 * Float or SoapObject, depending on the kind). msg.arg1 carries NET_OK or NET_FAIL for the friend
 * and thermic queries. The constructor loads localized strings into static fields, so it must run
 * before any message is handled. Login state and the pre-calibration altitude belong to each
 * instance; the save option flag is static.
 */
package asi.app.earfly.dataacces;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import asi.app.earfly.R;
import asi.app.earfly.activity.ControlActivity;
import asi.app.earfly.activity.SingleListItem;
import asi.app.earfly.model.Altitude;
import asi.app.earfly.model.FlyData;
import asi.app.earfly.utils.CommonInit;
import asi.app.earfly.utils.Utils;

import java.util.Vector;

import org.ksoap2.serialization.SoapObject;

public class FlyNetHandler extends Handler
{
    public static final int GET_ID_SOAP          = 0;
    public static final int ADD_DATASET_SOAP     = 1;
    public static final int GET_FRIENDDATA_SOAP  = 2;
    public static final int ADD_THERMIC_SOAP     = 3;
    public static final int GET_THERMIC_SOAP     = 4;
    public static final int PING_SOAP            = 5;
    public static final int GET_STOP_SOAP        = 6;
    public static final int GET_ELEV_SOAP        = 7;
    public static final int IGCFILEUPLOAD        = 8;
    public static final int IGCSYNCALL           = 9;

    public static final int NET_FAIL             = 0;
    public static final int NET_OK               = 1;

    /**
     * These are static yet refilled on each construction, so the most recently constructed
     * handler's context supplies the text.
     */
    private static String FLYNET_STR_LOGIN_ERR = null;
    private static String FLYNET_STR_STOP_OK = null;
    private static String FLYNET_STR_GET_ELEV_OK ;
    private static String FLYNET_STR_GET_ELEV_ERR ;
    private static String FLYNET_STR_VERSION_ERR  ;

    private static String IGCFILE_UPLOAD_OK = null;
    private static String IGCFILE_UPLOAD_ERROR = null;
    private static String IGCFILE_SYNCALL = null;

    /**
     * The ping reply that means logged in; every other positive reply is treated as a version
     * mismatch.
     */
    private static final int FLYNET_VERSION_REQ   = 2;

    private Context  m_context;
    private boolean m_isLogged = false;
    /**
     * Altitude noted before elevation is requested; it is subtracted from the returned ground
     * elevation to give the calibration offset.
     */
    private float m_beforeFlyNetCalibAlt = 0;
    /**
     * When false, a stopped session deletes the current file. When true, a failed stop may offer
     * the end-failed dialog.
     */
    private static boolean m_enSaveOption = false;
    public static void enSaveOption(boolean en){m_enSaveOption = en;}

    public FlyNetHandler(Context context)
    {
        m_context = context;
        FLYNET_STR_LOGIN_ERR = m_context.getString(R.string.FLYNET_STR_LOGIN_ERR);
        FLYNET_STR_STOP_OK = m_context.getString(R.string.FLYNET_STR_STOP_OK);
        FLYNET_STR_GET_ELEV_OK = m_context.getString(R.string.FLYNET_STR_GET_ELEV_OK);
        FLYNET_STR_GET_ELEV_ERR = m_context.getString(R.string.FLYNET_STR_GET_ELEV_ERR);
        FLYNET_STR_VERSION_ERR = m_context.getString(R.string.FLYNET_STR_VERSION_ERR);
        IGCFILE_UPLOAD_OK = m_context.getString(R.string.IGCFILE_UPLOAD_OK);
        IGCFILE_UPLOAD_ERROR = m_context.getString(R.string.IGCFILE_UPLOAD_ERROR);
        IGCFILE_SYNCALL = m_context.getString(R.string.IGCFILE_SYNCALL);

    }



    /**
     * Kinds with no case here, such as ADD_DATASET_SOAP and ADD_THERMIC_SOAP, fall through the
     * switch and are ignored.
     */
    public void handleMessage(Message msg)
    {
        switch (msg.what)
        {
            case GET_ID_SOAP:
                {
                    // A null obj leaves the stored net ID unchanged.
                    if(msg.obj != null)
                    {
                        FlyData.setNetID((Integer)msg.obj);
                    }
                    break;
                }

            case GET_FRIENDDATA_SOAP:
                {
                    // Only arg1 is tested, so a failed query is dropped whatever obj holds.
                    boolean retCode = (msg.arg1 != NET_FAIL);
                    if(retCode)
                    {
                        SoapObject soapObj;
                        soapObj = (SoapObject)msg.obj;
                        // An empty reply keeps the previous friend data instead of clearing it.
                        if(soapObj.getPropertyCount() > 0)
                        {
                            Vector<FriendDataSet> friendDataSets = FriendDataSet.RetrieveFDataSetFromSoap(soapObj);
                            FlyData.setFriendDataSets(friendDataSets);
                        }
                    }
                    break;
                }

            case GET_THERMIC_SOAP:
                {
                    boolean retCode = (msg.arg1 != NET_FAIL);
                    if(retCode)
                    {
                        // There is no property-count check here: any successful reply replaces the
                        // stored thermic sets with whatever RetrieveThermicsSetFromSoap returns.
                        Vector<ThermicSet> thermicSets = ThermicSet.RetrieveThermicsSetFromSoap((SoapObject)msg.obj);
                        FlyData.setFlyNetThermicSets(thermicSets);
                    }
                    break;
                }

            case PING_SOAP:
                {
                    // null means no reply (connecting); 2 means logged in (connected); other
                    // positives mean a version mismatch; -1 means a login error. 0 and other
                    // negatives change nothing.
                    if(msg.obj != null)
                    {
                        int retCode = (Integer) msg.obj;
                        if(retCode == FLYNET_VERSION_REQ)
                        {
                            m_isLogged = true;
                            ControlActivity.setNetState(ControlActivity.NET_CONNECTED);
                        }
                        else if(retCode > 0)
                        {
                            m_isLogged = false;
                            ControlActivity.setNetState(ControlActivity.NET_NOT_CONNECTED);
                            Toast.makeText(m_context, FLYNET_STR_VERSION_ERR, Toast.LENGTH_LONG).show();
                        }
                        else if(retCode == -1)
                        {
                            m_isLogged = false;
                            ControlActivity.setNetState(ControlActivity.NET_NOT_CONNECTED);
                            Toast.makeText(m_context, FLYNET_STR_LOGIN_ERR, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        ControlActivity.setNetState(ControlActivity.NET_CONNECTING);
                    }
                    break;
                }

            case GET_STOP_SOAP:
                {
                	boolean pass = false;
                	// The wait dialog is hidden first, so it closes on every path, success or
                	// failure.
                	Utils.hideWaitDialog();
                	
                    if(msg.obj != null)
                    {
                        if((Integer) msg.obj == 1)
                        {
                        	pass = true;
                            // -1 clears the session's net ID.
                            FlyData.setNetID(-1);
                            Toast.makeText(m_context,FLYNET_STR_STOP_OK, Toast.LENGTH_LONG).show();
                        	if(m_enSaveOption == false)
                        		SingleListItem.getCurrentInstance().deleteCurrentFile();
                        }
                    }
                    if(pass == false)
                    {
                        // Example: sent index 40 with 50 points gives last index 49, and 40 <= 49,
                        // so the dialog shows if saving is on. An index of 50 means everything was
                        // sent, so sendFailed runs instead.
                        int currentFlyDataPtr = CommonInit.m_flyNetRunnable.getFlyDataSentIndex();
                        int lastFlyDataPtr = FlyData.getFlyNetData().size() - 1;
                        // The end-failed dialog shows only if saving is on, points remain unsent
                        // (index not past the last one) and the list is not empty.
                        if(m_enSaveOption && currentFlyDataPtr <= lastFlyDataPtr && lastFlyDataPtr > -1)
                            ControlActivity.m_sendFailedDialog.show();
                        else
                            SingleListItem.sendFailed();
                    }
                    break;
                }

            case GET_ELEV_SOAP:
                {
                	Utils.hideWaitDialog();
                	if(msg.obj != null)
                    {
                        // obj must be a Float; any other type throws ClassCastException.
                        float retCode = (Float) msg.obj;
                        // add 1.5 m
                        if(retCode > 0 && FlyData.isFlying() == false)
                        {
                            retCode += 1.5;
                            // Example: elevation 500 becomes 501.5; with a prior altitude of 480,
                            // the calibration is (int)21.5 = 21, truncated toward zero.
                            Altitude.setCalibration((int)(retCode - m_beforeFlyNetCalibAlt));
                            Toast.makeText(m_context,FLYNET_STR_GET_ELEV_OK + " altitude : " + (int)retCode + " m", Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Toast.makeText(m_context,FLYNET_STR_GET_ELEV_ERR, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(m_context,FLYNET_STR_GET_ELEV_ERR, Toast.LENGTH_LONG).show();
                    }
                    break;
                }

            case IGCFILEUPLOAD:
                {
                    // obj must be a non-null Integer; 1 means uploaded, and any other value shows
                    // the error.
                    if((int)msg.obj == 1)
                        Toast.makeText(m_context, IGCFILE_UPLOAD_OK, Toast.LENGTH_LONG).show();
                    else
                        Toast.makeText(m_context, IGCFILE_UPLOAD_ERROR, Toast.LENGTH_LONG).show();
                    break;
                }

            case IGCSYNCALL:
            {
                // The count comes from syncAllFiles, which posts only when it is above zero.
                int filesToSync = (int)msg.obj;
                Toast.makeText(m_context, "" + filesToSync + " " + IGCFILE_SYNCALL, Toast.LENGTH_LONG).show();
                break;
            }

        }
    }


    /**
     * Reflects the last ping reply only: true after a matching version, false after a mismatch or
     * a login error.
     */
    public boolean isLogged()
    {
        return m_isLogged;
    }

    public void setBeforeFlyNetCalibAlt(float beforeCalibAlt)
    {
        m_beforeFlyNetCalibAlt = beforeCalibAlt;
    }
}

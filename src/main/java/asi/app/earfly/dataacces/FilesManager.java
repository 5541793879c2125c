/*
 * Keeps flight log files in a FlyNet folder on external storage and tracks each one in the SQLite
 * table igcfiles by filename, status and creation date. saveFile writes the content under a
 * date-derived name and then inserts a 'pending' row. The sync methods set rows to 'working' and
 * push their names onto FlyNetRunnable.filesQueue; setSynchronizationStatus later records the
 * outcome. The database is opened lazily through FilesManagerHelper with the context from
 * setContext, so setContext must come before any method that touches the database.
 */
package asi.app.earfly.dataacces;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Message;
import android.util.Log;

import asi.app.earfly.R;
import asi.app.earfly.model.IgcFile;
import asi.app.earfly.utils.CommonInit;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

@SuppressLint("SimpleDateFormat")
public final class FilesManager{

    /**
     * Created eagerly, so the constructor (and the directory creation) runs when the class is
     * first referenced.
     */
    private static final FilesManager _instance = new FilesManager();

    private String flynetFilesDirectory = null;
    /**
     * Opened on first use by createDbConnection and then kept for the life of the singleton.
     */
    private SQLiteDatabase db = null;

    // FOR DATABASE ACCESS
    private Context m_context = null;


    public static FilesManager getInstance() {
        return _instance;
    }


    private FilesManager()
    {
        // FlyNet files directory creation

        flynetFilesDirectory = Environment.getExternalStorageDirectory() + "/FlyNet/";
        File flynetDirectory = new File(flynetFilesDirectory);
        // The boolean result is not checked; a directory that cannot be created only shows up
        // later as a FileNotFoundException in saveFile.
        flynetDirectory.mkdirs();
    }

    /**
     * Queues every file whose status is neither deleted nor synchronized, so rows left in
     * 'working' are queued again too. When the count is above zero, it first posts IGCSYNCALL with
     * that count for a toast; zero posts nothing. Always returns null.
     */
    public String syncAllFiles()
    {
        if(db == null)
            createDbConnection();

        Cursor result = db.query("igcfiles", new String[] { "filename" }, "status NOT IN ('deleted', 'synchronized')", null, null, null, null);
        Log.d("FLY_DEBUG", "Sync all : " + result.getCount() + " files");
        if(result.getCount() > 0)
        {        	
    		// CommonInit.m_flyNetHandler must already exist when this runs.
    		Message msg = CommonInit.m_flyNetHandler.obtainMessage();
    		msg.what = FlyNetHandler.IGCSYNCALL;
    		msg.obj = result.getCount();
    		CommonInit.m_flyNetHandler.sendMessage(msg);
        	
            result.moveToFirst();
            String fileName = null;
            while (result.isAfterLast() == false) {
                fileName = result.getString(0);
                addFileToSynchronization(fileName);
                result.moveToNext();
            }
        }
        result.close();
        return null;
    }


    /**
     * Queues only the first pending row the query returns; other pending files wait for later
     * calls. Always returns null.
     */
    public String addFileToSynchronization()
    {
        if(db == null)
            createDbConnection();

        Cursor result = db.query("igcfiles", new String[] { "filename" }, "status = 'pending'", null, null, null, null);
        if(result.getCount() > 0)
        {
            result.moveToFirst();
            String fileName = result.getString(0);
            addFileToSynchronization(fileName);
        }
        result.close();
        return null;
    }


    /**
     * The status update runs even when the name is already queued. The contains check keeps a name
     * from being queued twice, for example when syncAllFiles follows this method. Locking on the
     * queue object stops two callers from both adding the same name.
     */
    public String addFileToSynchronization(String fileName)
    {
        if(db == null)
            createDbConnection();

        // update status in DB to working
        ContentValues args = new ContentValues(1);
        args.put("status", "working");
        db.update("igcfiles", args, "filename = ?", new String[] { fileName });

        // put file in synchronisation queue in worker thread
        synchronized (FlyNetRunnable.filesQueue) {
            if(!FlyNetRunnable.filesQueue.contains(fileName))
                FlyNetRunnable.filesQueue.add(fileName);
        }

        return null;
    }


    /**
     * Uses m_context as set by setContext; it is reached only while db is still null.
     */
    private void createDbConnection()
    {
        FilesManagerHelper filesManagerHelper = new FilesManagerHelper(m_context);
        db = filesManagerHelper.getWritableDatabase();
    }
    
    // Set files to deleted
    public boolean deleteFile(String filename)
    {
    	// The row is marked deleted before the file is removed, so it drops out of getFilesList
    	// and the sync queries even when f.delete() returns false. The result reports only whether
    	// the file itself was removed.
    	if(db == null)
            createDbConnection();
    	
    	ContentValues args = new ContentValues(1);
    	args.put("status", "deleted");
        db.update("igcfiles", args, "filename = ?", new String[] { filename });
        
        File f = new File(flynetFilesDirectory + filename);
        return f.delete();
    }
    
    
    /**
     * Encodes 0 to 35 as one base-36 character: 1 to 9 as that digit, 10 to 35 as 'A' to 'Z' (65
     * is 'A'). Example: 12 gives 12 - 10 + 65 = 67, which is 'C'. Zero, negatives and values of 36
     * or more all give "0".
     */
    private String getExtendedDigit(int value)
    {
        String result = "0";

        if(value > 0)
        {
            if(value < 10)
                result = String.format(Locale.US, "%01d", value);
            else if(value < 36)
                result = String.format(Locale.US, "%c", value - 10 + 65);
        }
        return result;
    }

    public String getFilesDirectory()
    {
        return flynetFilesDirectory;
    }


    /**
     * Returns the non-deleted rows whose file still exists in the directory. Rows whose file is
     * missing are skipped without notice. An empty table gives an empty list, because moveToFirst
     * on an empty cursor leaves isAfterLast true.
     */
    public ArrayList<IgcFile> getFilesList()
    {
        if(db == null)
            createDbConnection();

        ArrayList<IgcFile> listValues = null;

        Cursor result =
                db.query("igcfiles", new String[] { "filename", "create_date", "status" }, "status <> 'deleted'", null, null, null, null);
        result.moveToFirst();

        listValues = new ArrayList<IgcFile>();

        // This starting value is overwritten on every pass of the loop.
        int statusImageId = R.drawable.btn_check_buttonless_off;
        while (result.isAfterLast() == false) {

            // Only 'synchronized' gets the checked icon; pending and working both show unchecked.
            if(result.getString(2).equals("synchronized"))
                statusImageId = R.drawable.btn_check_buttonless_on;
            else
                statusImageId = R.drawable.btn_check_buttonless_off;
            File f = new File(flynetFilesDirectory, result.getString(0));
            if(f.exists())
                listValues.add(new IgcFile( statusImageId, result.getString(0), result.getString(1)));
            result.moveToNext();
        }
        result.close();

        return listValues;
    }

    /**
     * Builds a three-character prefix: the last digit of the year, then month and day as base-36
     * characters. Example: year "24", month 12, day 25 gives 24 mod 10 = 4, then 'C', then 25 - 10
     * + 65 = 80 = 'P', so "4CP".
     */
    private String getFormatedDate()
    {
        Date date = new Date();

        DateFormat dateFormat = new SimpleDateFormat("yy");
        // SimpleDateFormat here uses the default time zone, so the prefix follows local time.
        String tmpString = Integer.toString(mod(Integer.parseInt(dateFormat.format(date)),10));
        dateFormat = new SimpleDateFormat("MM");
        tmpString += getExtendedDigit(Integer .parseInt(dateFormat.format(date)));
        dateFormat = new SimpleDateFormat("dd");
        tmpString += getExtendedDigit(Integer .parseInt(dateFormat.format(date)));

        return tmpString;
    }

    /**
     * True only if a row with exactly this name has status synchronized; unknown names give false.
     */
    public boolean isSynchronized(String fileName)
    {
        if(db == null)
            createDbConnection();

        Cursor result = db.query("igcfiles", new String[] { "filename" },"status = 'synchronized' AND filename = ?", new String[] { fileName }, null, null, null);
        boolean synced = result.getCount() > 0;
        result.close();
        return synced;
    }

    /**
     * Reports only whether external storage is mounted read-write; the FlyNet directory itself is
     * not checked.
     */
    public boolean isWritableDirectory()
    {
        boolean result = false;

        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            result = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            result = false;
        } else {
            // Something else is wrong. It may be one of many other states, but all we need
            //  to know is we can neither read nor write
            result = false;
        }

        return result;
    }

    /**
     * Keeps the remainder non-negative, because Java's % takes the sign of the dividend: -3 % 10
     * is -3, which becomes 7.
     */
    private int mod(int x, int y)
    {
        int result = x % y;
        return result < 0 ? result + y : result;
    }

    // Save flight file
    public boolean saveFile(String flightId, String content)
    {
        // The name is the date prefix, then "flyn", then one base-36 sequence character, then
        // ".igc". Example: with two earlier rows for the same day, fileNumber is 3, giving
        // "4CPflyn3.igc". Any exception returns false; write failures are logged on their own.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try
        {
            String fileExtension = ".igc";
            String fileName = getFormatedDate();
            fileName += "flyn";
            if (db == null)
                createDbConnection();

            // Wildcards on both sides match the prefix anywhere in a name. Deleted rows are kept
            // in the table, so they still count and their numbers are not reused.
            Cursor result = db.query("igcfiles", new String[]{"filename"}, "filename LIKE ?", new String[]{"%" + fileName + "%"}, null, null, null);
            int fileNumber = result.getCount() + 1;
            result.close();
            File file_desc = new File(flynetFilesDirectory, fileName + getExtendedDigit(fileNumber) + fileExtension);

            // getBytes uses the platform default charset.
            byte[] dataToWrite = content.getBytes();
            try (FileOutputStream out = new FileOutputStream(file_desc))
            {
                out.write(dataToWrite);
                out.flush();
            } catch (FileNotFoundException e)
            {
                Log.d("FLY_DEBUG", "FileNotFoundException" + e.getMessage());
                return false;
            } catch (IOException e)
            {
                Log.d("FLY_DEBUG", "IOException" + e.getMessage());
                return false;
            }
            // The row is inserted as 'pending' only once the file is written.
            ContentValues values = new ContentValues(3);
            values.put("filename", fileName + getExtendedDigit(fileNumber) + fileExtension);
            values.put("status", "pending");
            values.put("create_date", df.format(new Date()));
            db.insert("igcfiles", "id", values);
        }
        catch (Exception e){
            Log.d("FLY_DEBUG", "prolog error " + e.getMessage());
            return false;
        }
        return true;
    }

    public void setContext(Context context)
    {
        m_context = context;
    }

    /**
     * Any value other than 1 maps to pending, so a failed upload puts the file back among the
     * pending files.
     */
    public void setSynchronizationStatus(String filename, int value)
    {
        if(value == 1)
            setSynchronizationStatus(filename, "synchronized");
        else
            setSynchronizationStatus(filename, "pending");
    }


    /**
     * An unknown filename updates zero rows without any error.
     */
    public void setSynchronizationStatus(String filename, String value)
    {
        if(db == null)
            createDbConnection();

        ContentValues args = new ContentValues(1);
        args.put("status", value);
        db.update("igcfiles", args, "filename = ?", new String[] { filename });
    }

}

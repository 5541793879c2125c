/*
 * Uploads one flight file to a server as a multipart POST, together with the login, password, a
 * fixed platform tag and details read from the app's PackageInfo. The constructor only stores the
 * settings and builds an HTTP/1.1 client. Send assembles the form, runs the request and hands the
 * reply to an inner handler. The handler writes the trimmed reply into the shared responseString
 * field, which Send then parses twice: once to record the file's synchronization status in
 * FilesManager, and once as its own return value.
 */
package asi.app.earfly.dataacces;

import android.content.pm.PackageInfo;
import android.content.pm.PermissionInfo;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;

public class HttpFileUpload {
	private static final String PLATFORM = "android";
	URL connectURL;
	String urlString;
	String username;
	String password;
	PackageInfo pkgInfos;
	/**
	 * Starts as "-1", so Send returns -1 when no reply has been stored.
	 */
	String responseString = "-1";
	private DefaultHttpClient mHttpClient;

	HttpFileUpload(String urlString, String username, String password,
			PackageInfo pkgInfos) {
		try {
			this.urlString = urlString;
			this.username = username;
			this.password = password;
			this.pkgInfos = pkgInfos;
			// Forces HTTP/1.1 for every request sent through mHttpClient.
			HttpParams params = new BasicHttpParams();
			params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION,
					HttpVersion.HTTP_1_1);

			mHttpClient = new DefaultHttpClient(params);
		} catch (Exception e) {
			Log.d("HttpFileUpload", "URL Malformatted");
		}
	}

	/**
	 * Returns the server's numeric reply: the parsed body on success, 0 when the handler refuses
	 * the reply, or the current responseString (-1 at first) when an exception stops the request
	 * early.
	 */
	public int Send(File fileFdb) {
		String version = "?";
		String permissions = "?";
		String pkgName = "?";
		String versionName = "?";
		// Each package detail is read in its own try, so a null pkgInfos or a failing field leaves
		// only that value at "?" while the others are still sent.
		try {
			version = Integer.toString(pkgInfos.versionCode);
		} catch (Exception e) {
		}
		try {
			// Permission names become a JSON array string such as ["a.b.C","a.b.D"]; a null
			// permissions array throws in the loop and keeps "?".
			JSONArray permissionsJSON = new JSONArray();
			for (PermissionInfo p : pkgInfos.permissions) {
				permissionsJSON.put(p.name);
			}
			permissions = permissionsJSON.toString();
		} catch (Exception e) {
		}
		try {
			pkgName = pkgInfos.packageName;
		} catch (Exception e) {
		}
		try {
			versionName = pkgInfos.versionName;
		} catch (Exception e) {
		}

		// Create the POST object
		try {
			HttpPost httppost = new HttpPost(urlString);
			MultipartEntity multipartEntity = new MultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE);
			multipartEntity.addPart("login", new StringBody(username));
			multipartEntity.addPart("password", new StringBody(password));
			multipartEntity.addPart("platform", new StringBody(PLATFORM));
			multipartEntity.addPart("version", new StringBody(version));
			multipartEntity.addPart("permissions", new StringBody(permissions));
			multipartEntity.addPart("packagename", new StringBody(pkgName));
			multipartEntity.addPart("versionname", new StringBody(versionName));
			// FileBody streams the file as the part named "flightfile".
			FileBody fbx = new FileBody(fileFdb);
			multipartEntity.addPart("flightfile", fbx);
			httppost.setEntity(multipartEntity);
			// execute runs the handler before returning, so responseString is already updated on
			// the next line.
			mHttpClient.execute(httppost, new FileUploadResponseHandler());
			// Skipped when execute throws, so only a completed reply records a synchronization
			// status.
			FilesManager.getInstance().setSynchronizationStatus(fileFdb.getName(),Integer.parseInt(responseString));
		} catch (UnsupportedEncodingException e) {
			Log.d("FLY_DEBUG", "UnsupportedEncodingException " + e.getMessage());
		} catch (ClientProtocolException e) {
			Log.d("FLY_DEBUG", "ClientProtocolException " + e.getMessage());
		} catch (IOException e) {
			Log.d("FLY_DEBUG", "IOException " + e.getMessage());
		}
		return Integer.parseInt(responseString);
	}

	private class FileUploadResponseHandler implements ResponseHandler<Object> {

		@Override
		public Object handleResponse(HttpResponse response)
				throws ClientProtocolException, IOException {
			HttpEntity r_entity = response.getEntity();
			// The body is read whole and trimmed before the check below. Example: status 200 with
			// body " 12\n" leaves "12"; status 500, or a body of "ok", leaves "0".
			responseString = EntityUtils.toString(r_entity).trim();
			// An error status or a reply that is not a number is a refused upload (0).
			if (response.getStatusLine().getStatusCode() != 200 || !responseString.matches("-?\\d+"))
				responseString = "0";
			return null;
		}
	}
}

/*
 * Extends the ksoap2 HTTP transport with a call that adds a Basic Authorization header built from
 * a user and a password. It also adds a setter for the inherited debug flag.
 */
package asi.app.earfly.dataacces;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * SOAP transport that sends the FlyNet user and munged password as HTTP Basic authorization.
 */
public class SpecialHttpTransportSE extends HttpTransportSE {

	public SpecialHttpTransportSE(String url) {
		super(url);
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public void call(String soapAction, SoapSerializationEnvelope envelope, String user, String password) throws IOException {
		String credentials = user + ":" + password;
		Map<String, String> headers = new HashMap<String, String>();
		// The header value is "Basic " followed by the Base64 of "user:password" encoded in UTF-8;
		// the password is used exactly as passed in.
		headers.put("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
		call(soapAction, envelope, headers);
	}
}

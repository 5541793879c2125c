/* Stand-in for ksoap2 (see org.ksoap2.SoapEnvelope): posts the envelope over HTTP. */
package org.ksoap2.transport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.ksoap2.serialization.SoapSerializationEnvelope;

public class HttpTransportSE {
	protected final String url;
	public boolean debug;
	public String requestDump;
	public String responseDump;

	public HttpTransportSE(String url) {
		this.url = url;
	}

	/** Sends the request and reads the reply into the envelope; HTTP errors and faults throw. */
	public void call(String soapAction, SoapSerializationEnvelope envelope, Map<String, String> headers) throws IOException {
		byte[] request = envelope.writeRequest().getBytes(StandardCharsets.UTF_8);
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setConnectTimeout(20000);
		connection.setReadTimeout(20000);
		connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
		connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
		// The headers map must not be null here, unlike ksoap2, which skips a null map.
		for (Map.Entry<String, String> header : headers.entrySet())
			connection.setRequestProperty(header.getKey(), header.getValue());
		try (OutputStream out = connection.getOutputStream()) {
			out.write(request);
		}
		int status = connection.getResponseCode();
		InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		if (in != null) {
			in.transferTo(reply);
			in.close();
		}
		if (debug) {
			requestDump = new String(request, StandardCharsets.UTF_8);
			responseDump = reply.toString(StandardCharsets.UTF_8);
		}
		if (status >= 400 && reply.size() == 0)
			throw new IOException("HTTP " + status);
		envelope.parseResponse(reply.toByteArray());
		if (status >= 400)
			throw new IOException("HTTP " + status);
	}
}

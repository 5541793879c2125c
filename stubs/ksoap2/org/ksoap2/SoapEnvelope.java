/*
 * Stand-in for the ksoap2 library, which no registry here serves: a small working replacement
 * written from this app's calls (SOAP 1.1 over HTTP POST), not the library's own code.
 */
package org.ksoap2;

/** A SOAP message: what goes out (bodyOut) and what came back (bodyIn). */
public class SoapEnvelope {
	public static final int VER11 = 110;
	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	public final int version;
	public Object bodyIn;
	public Object bodyOut;

	public SoapEnvelope(int version) {
		this.version = version;
	}
}

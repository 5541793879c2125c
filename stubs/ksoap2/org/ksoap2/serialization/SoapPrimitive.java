/* Stand-in for ksoap2 (see org.ksoap2.SoapEnvelope): a reply value kept as its text. */
package org.ksoap2.serialization;

public class SoapPrimitive {
	private final String text;

	public SoapPrimitive(String text) {
		this.text = text;
	}

	public String toString() {
		return text;
	}
}

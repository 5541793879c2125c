/* Stand-in for ksoap2 (see org.ksoap2.SoapEnvelope): turns one value type into element text and back. */
package org.ksoap2.serialization;

public interface Marshal {
	Object readInstance(String text);

	String writeInstance(Object value);

	/** Adds this marshal's mapping to the envelope. */
	void register(SoapSerializationEnvelope envelope);
}

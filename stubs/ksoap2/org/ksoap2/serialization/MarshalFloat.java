/* Stand-in for ksoap2 (see org.ksoap2.SoapEnvelope): java.lang.Float values. */
package org.ksoap2.serialization;

public class MarshalFloat implements Marshal {
	public Object readInstance(String text) {
		return Float.valueOf(text.trim());
	}

	public String writeInstance(Object value) {
		return value.toString();
	}

	/**
	 * Maps only xsd:float here; ksoap2's MarshalFloat also registers double and decimal.
	 */
	public void register(SoapSerializationEnvelope envelope) {
		envelope.addMapping(SoapSerializationEnvelope.XSD, "float", Float.class, this);
	}
}

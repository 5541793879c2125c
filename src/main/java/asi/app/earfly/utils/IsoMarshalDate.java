/*
 * Once register has added it to an envelope, ksoap2 uses it for XSD dateTime values in both
 * directions: parsing text from replies and formatting Date objects in requests.
 */
package asi.app.earfly.utils;

import java.util.Date;

import org.kobjects.isodate.IsoDate;
import org.ksoap2.serialization.Marshal;
import org.ksoap2.serialization.SoapSerializationEnvelope;

/**
 * Sends and reads java.util.Date values as ISO 8601 date-times.
 */
public class IsoMarshalDate implements Marshal {

	@Override
	public Object readInstance(String text) {
		return IsoDate.stringToDate(text, IsoDate.DATE_TIME);
	}

	@Override
	public String writeInstance(Object value) {
		// A value that is not a Date fails with a ClassCastException.
		return IsoDate.dateToString((Date) value, IsoDate.DATE_TIME);
	}

	@Override
	public void register(SoapSerializationEnvelope envelope) {
		envelope.addMapping(SoapSerializationEnvelope.XSD, "dateTime", Date.class, this);
	}
}

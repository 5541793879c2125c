/*
 * Plain holder pairing a SOAP function id and name with its input and output property lists and an
 * integer argument.
 */
package asi.app.earfly.dataacces;

import java.util.ArrayList;

import org.ksoap2.serialization.PropertyInfo;

public class SoapObjectIn {

	public int idFuncSoap;
	public String stringFuncSoap;
	public ArrayList<PropertyInfo> piArrayIn;
	public ArrayList<PropertyInfo> piArrayOut;
	public int arg;
}

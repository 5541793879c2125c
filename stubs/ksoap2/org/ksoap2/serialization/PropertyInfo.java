/* Stand-in for ksoap2 (see org.ksoap2.SoapEnvelope): name, type and value of one property. */
package org.ksoap2.serialization;

public class PropertyInfo {
	public static final Class STRING_CLASS = String.class;

	public String name;
	public Object type;
	public Object value;
	public PropertyInfo elementType;

	public void setName(String name) {
		this.name = name;
	}

	public void setType(Object type) {
		this.type = type;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public void setElementType(PropertyInfo elementType) {
		this.elementType = elementType;
	}
}

/*
 * Stand-in for ksoap2 (see org.ksoap2.SoapEnvelope): writes bodyOut as a SOAP 1.1 request and
 * reads the reply's response element into bodyIn.
 */
package org.ksoap2.serialization;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SoapSerializationEnvelope extends SoapEnvelope {
	public static final String XSD = "http://www.w3.org/2001/XMLSchema";
	public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

	/** When set, the parameters are written in the method's namespace. */
	public boolean dotNet;
	private final Map<Class, Marshal> marshals = new HashMap<Class, Marshal>();

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	/**
	 * Only the class-to-marshal link is kept here; the namespace and name are ignored, unlike
	 * ksoap2, which also maps that XML type name to the class for reading replies.
	 */
	public void addMapping(String namespace, String name, Class type, Marshal marshal) {
		marshals.put(type, marshal);
	}

	/** The first value of the reply, or null when it holds none. */
	public Object getResponse() {
		SoapObject body = (SoapObject) bodyIn;
		return body == null || body.getPropertyCount() == 0 ? null : body.getProperty(0);
	}

	public String writeRequest() {
		SoapObject method = (SoapObject) bodyOut;
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		xml.append("<v:Envelope xmlns:v=\"").append(ENV).append("\" xmlns:i=\"").append(XSI).append("\" xmlns:d=\"").append(XSD)
				.append("\"><v:Body><n0:").append(method.getName()).append(" xmlns:n0=\"").append(method.getNamespace()).append("\">");
		for (PropertyInfo info : method.properties)
			writeElement(xml, info.name, info.value, info.elementType);
		return xml.append("</n0:").append(method.getName()).append("></v:Body></v:Envelope>").toString();
	}

	private void writeElement(StringBuilder xml, String name, Object value, PropertyInfo elementType) {
		String tag = dotNet ? "n0:" + name : name;
		if (value == null) {
			xml.append('<').append(tag).append(" i:nil=\"true\"/>");
			return;
		}
		// No i:type attribute is ever written on an element here, unlike ksoap2, which adds one by
		// default unless implicitTypes is set.
		xml.append('<').append(tag).append('>');
		if (value instanceof Vector) {
			String itemName = elementType != null ? elementType.name : "item";
			for (Object item : (Vector) value)
				writeElement(xml, itemName, item, null);
		} else if (value instanceof KvmSerializable) {
			KvmSerializable object = (KvmSerializable) value;
			for (int i = 0; i < object.getPropertyCount(); i++) {
				PropertyInfo info = new PropertyInfo();
				object.getPropertyInfo(i, new Hashtable(), info);
				writeElement(xml, info.name, object.getProperty(i), null);
			}
		} else {
			Marshal marshal = marshals.get(value.getClass());
			xml.append(escape(marshal != null ? marshal.writeInstance(value) : value.toString()));
		}
		xml.append("</").append(tag).append('>');
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** Reads a reply; a SOAP fault or a reply without a response element throws. */
	public void parseResponse(byte[] reply) throws IOException {
		Element body;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(reply));
			body = firstChild(firstChild(document.getDocumentElement()));
		} catch (Exception e) {
			throw new IOException("malformed SOAP reply: " + e.getMessage(), e);
		}
		if (body == null)
			throw new IOException("SOAP reply without a response");
		if ("Fault".equals(body.getLocalName())) {
			Element text = firstChild(body);
			String fault = body.getTextContent().trim();
			for (Element e = text; e != null; e = nextSibling(e))
				if ("faultstring".equals(e.getLocalName()))
					fault = e.getTextContent().trim();
			throw new IOException("SOAP fault: " + fault);
		}
		SoapObject held = bodyIn instanceof SoapObject ? (SoapObject) bodyIn : new SoapObject(null, null);
		SoapObject result = new SoapObject(body.getNamespaceURI(), body.getLocalName());
		for (Element child = firstChild(body); child != null; child = nextSibling(child))
			result.addProperty(child.getLocalName(), readValue(child, heldType(held, child.getLocalName())));
		bodyIn = result;
	}

	private static Object heldType(SoapObject held, String name) {
		for (PropertyInfo info : held.properties)
			if (name.equals(info.name))
				return info.type;
		return null;
	}

	/**
	 * Values are converted only by the type held in bodyIn (Integer, a Vector or KvmSerializable,
	 * or a class with a marshal), never by the reply's i:type attribute, which ksoap2 reads and
	 * this stub ignores.
	 */
	private Object readValue(Element element, Object type) {
		if ("true".equals(element.getAttributeNS(XSI, "nil")))
			return null;
		if (firstChild(element) != null || (type instanceof Class && (type == Vector.class || KvmSerializable.class.isAssignableFrom((Class) type)))) {
			SoapObject object = new SoapObject(element.getNamespaceURI(), element.getLocalName());
			for (Element child = firstChild(element); child != null; child = nextSibling(child))
				object.addProperty(child.getLocalName(), readValue(child, null));
			return object;
		}
		String text = element.getTextContent();
		if (type == Integer.class)
			return Integer.valueOf(text.trim());
		Marshal marshal = type instanceof Class ? marshals.get(type) : null;
		return marshal != null ? marshal.readInstance(text) : new SoapPrimitive(text);
	}

	private static Element firstChild(Node node) {
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
			if (child instanceof Element)
				return (Element) child;
		return null;
	}

	private static Element nextSibling(Node node) {
		for (Node next = node.getNextSibling(); next != null; next = next.getNextSibling())
			if (next instanceof Element)
				return (Element) next;
		return null;
	}
}

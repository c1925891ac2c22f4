package fntd.io;

import fntd.display.FNTDprogress;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads option values from an XML file. A value is looked up in an element, the root element for
 * "" or else the first element with that tag: first as the element's attribute, then as the text
 * of its child element of that name (as in the old R-style files). Where neither exists, or the
 * value does not parse, the given default is returned. A file that cannot be read is reported and
 * gives the defaults throughout.
 */
public class ReadXML {

	private Document doc = null;

	public ReadXML(String file) {
		try {
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(file));
		} catch (Exception e) {
			FNTDprogress.warning("Cannot read XML file " + file + ": " + e.getMessage() + " - using default values.");
		}
	}

	private String getText(String element, String name) {
		if (doc == null) return null;
		Element e;
		if (element.isEmpty()) {
			e = doc.getDocumentElement();
		} else {
			NodeList nodes = doc.getElementsByTagName(element);
			if (nodes.getLength() == 0) return null;
			e = (Element) nodes.item(0);
		}
		if (e.hasAttribute(name)) return e.getAttribute(name);
		for (Node child = e.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals(name)) {
				return child.getTextContent().trim();
			}
		}
		return null;
	}

	public String getValue(String element, String name, String defaultValue) {
		String text = getText(element, name);
		return text == null ? defaultValue : text;
	}

	public double getValue(String element, String name, double defaultValue) {
		return toDouble(getText(element, name), defaultValue);
	}

	public int getValue(String element, String name, int defaultValue) {
		try {
			return Integer.parseInt(getText(element, name));
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public boolean getValue(String element, String name, boolean defaultValue) {
		return toBoolean(getText(element, name), defaultValue);
	}

	// The number in the text, or the default where there is none.
	static double toDouble(String text, double defaultValue) {
		try {
			return Double.parseDouble(text);
		} catch (NullPointerException | NumberFormatException e) {
			return defaultValue;
		}
	}

	// True or false, in any case, or else the default.
	static boolean toBoolean(String text, boolean defaultValue) {
		if ("true".equalsIgnoreCase(text)) return true;
		if ("false".equalsIgnoreCase(text)) return false;
		return defaultValue;
	}

	/**
	 * Reads the attributes prefix1, prefix2, ... of the element, as many as the default has.
	 */
	public double[] getArrayValue(String element, String prefix, double[] defaultValue) {
		double[] values = new double[defaultValue.length];
		for (int i = 0; i < values.length; i++) {
			values[i] = getValue(element, prefix + (i + 1), defaultValue[i]);
		}
		return values;
	}
}

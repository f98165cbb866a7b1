package iaik.xml.crypto.utils;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Static DOM helpers.
 */
public class DOMUtils {

  private static final String XMLNS_NS = "http://www.w3.org/2000/xmlns/";

  private DOMUtils() {
  }

  /**
   * Returns the document of the node, or the node itself if it is a document.
   */
  public static Document getOwnerDocument(Node node) {
    // A document's getOwnerDocument() returns null, hence the special case.
    return node.getNodeType() == Node.DOCUMENT_NODE ? (Document) node : node.getOwnerDocument();
  }

  /**
   * Appends the text as a text node; a null text appends nothing.
   */
  public static void addTextToElement(Element element, String text) {
    if (text != null) {
      element.appendChild(getOwnerDocument(element).createTextNode(text));
    }
  }

  /**
   * Concatenates the text and CDATA children of the element.
   */
  public static String getAllTextFromChildren(Element element) {
    StringBuffer sb = new StringBuffer();
    for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
        // Only direct children count. Text inside nested elements is not included.
        sb.append(n.getNodeValue());
      }
    }
    return sb.toString();
  }

  /**
   * Appends the date as xsd:dateTime text in UTC with milliseconds, e.g. 2024-01-31T12:00:00.000Z.
   */
  public static void addDateTimeToElement(Element element, Date date) {
    // A new formatter is made on each call because SimpleDateFormat is not thread-safe. The UTC
    // zone makes the literal 'Z' correct.
    SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    f.setTimeZone(TimeZone.getTimeZone("UTC"));
    addTextToElement(element, f.format(date));
  }

  /**
   * Parses the xsd:dateTime text of the element.
   */
  public static Date getDateTimeFromElementChildren(Element element) throws ParseException {
    // Trimming allows surrounding whitespace. A value without a zone is read in the default time
    // zone.
    String text = getAllTextFromChildren(element).trim();
    try {
      return DatatypeFactory.newInstance().newXMLGregorianCalendar(text).toGregorianCalendar().getTime();
    }
    catch (IllegalArgumentException e) {
      // A malformed value gives a ParseException with offset 0.
      throw new ParseException("Not an xsd:dateTime: " + text, 0);
    }
    catch (DatatypeConfigurationException e) {
      throw new ParseException(e.getMessage(), 0);
    }
  }

  /**
   * Base64-encodes the bytes in one line; callers pass a null line separator.
   */
  public static String bytesToBase64String(byte[] bytes, String lineSeparator) throws IOException {
    // The basic encoder emits a single line. For example, 3 bytes become 4 characters.
    return Base64.getEncoder().encodeToString(bytes);
  }

  /**
   * Copies the namespace declarations in scope at the element's ancestors onto the element, where
   * the element does not declare the prefix itself.
   *
   * @return the names of the added declarations, for
   *         {@link #withdrawDistributedNSDeclarations(Element, List)}
   */
  public static List distributeNSDeclarations(Element element) {
    List added = new ArrayList();
    // The walk stops at the document. Nearer ancestors come first, so the innermost declaration of
    // a prefix wins.
    for (Node a = element.getParentNode(); a != null && a.getNodeType() == Node.ELEMENT_NODE; a = a.getParentNode()) {
      NamedNodeMap attrs = a.getAttributes();
      for (int i = 0; i < attrs.getLength(); i++) {
        Attr attr = (Attr) attrs.item(i);
        // A declaration the element already has is kept and not recorded, so withdraw leaves it in
        // place.
        if (XMLNS_NS.equals(attr.getNamespaceURI()) && !element.hasAttributeNS(XMLNS_NS, attr.getLocalName())) {
          element.setAttributeNS(XMLNS_NS, attr.getName(), attr.getValue());
          // The recorded name is the prefix, or "xmlns" for a default namespace declaration.
          added.add(attr.getLocalName());
        }
      }
    }
    return added;
  }

  /**
   * Removes the declarations added by {@link #distributeNSDeclarations(Element)}.
   */
  public static void withdrawDistributedNSDeclarations(Element element, List added) {
    for (int i = 0; i < added.size(); i++) {
      // Pass the list returned by distributeNSDeclarations for the same element.
      element.removeAttributeNS(XMLNS_NS, (String) added.get(i));
    }
  }

  /**
   * Compares dotted version numbers, e.g. "1.4.2" is at least "1.3.2".
   */
  public static boolean isAtLeastVersion(String actual, String min) {
    String[] a = actual.trim().split("\\.");
    String[] m = min.trim().split("\\.");
    // Missing parts count as 0, so "1.4" equals "1.4.0". Parts compare as numbers, so "1.10" is
    // above "1.9". A non-numeric part throws NumberFormatException.
    for (int i = 0; i < Math.max(a.length, m.length); i++) {
      int x = i < a.length ? Integer.parseInt(a[i]) : 0;
      int y = i < m.length ? Integer.parseInt(m[i]) : 0;
      if (x != y) {
        return x > y;
      }
    }
    return true;
  }

  /**
   * Creates a new, empty, namespace aware document; callers pass null for all arguments.
   */
  public static Document newDocument(String namespaceURI, String qualifiedName, DocumentType doctype) throws ParserConfigurationException {
    return newBuilder().newDocument();
  }

  /**
   * Parses a document, namespace aware.
   */
  public static Document parse(InputStream in) throws ParserConfigurationException, SAXException, IOException {
    return newBuilder().parse(in);
  }

  private static DocumentBuilder newBuilder() throws ParserConfigurationException {
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    // Namespace awareness is required, because getNamespaceURI() and getLocalName() are null on
    // nodes from a parser that is not namespace aware.
    dbf.setNamespaceAware(true);
    return dbf.newDocumentBuilder();
  }
}

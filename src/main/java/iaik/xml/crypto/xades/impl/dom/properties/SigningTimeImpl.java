package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.xades.SigningTime;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import java.text.ParseException;
import java.util.Date;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * XML Marshaling of SigningTime element (xsd:dateTime) to DOM.
 */
public class SigningTimeImpl extends XadesDOMStructure implements SigningTime {

  private Date date;

  /**
   * Creates a SigningTime holding the current time.
   */
  public SigningTimeImpl() {
    // The time is fixed when the object is built, not when it is marshalled.
    this(new Date());
  }

  /**
   * Creates a SigningTime holding the given time.
   * 
   * @param date
   *          the signing time.
   */
  public SigningTimeImpl(Date date) {
    if (date == null) throw new NullPointerException("Argument 'date' must not be null");
    // The Date is stored by reference. Changes the caller makes to it afterwards show up in
    // getDate and in the marshalled text.
    this.date = date;
  }

  /**
   * Creates a SigningTime from the given XML Element in the DOM.
   * 
   * @param context
   *          the DOMCryptoContext.
   * @param node
   *          the SigningTime Element.
   * @throws MarshalException
   *           if the structure cannot be unmarshalled.
   */
  public SigningTimeImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    if (context == null) throw new NullPointerException("Argument 'context' must not be null");
    unmarshal(context);
    // date is set only by unmarshalElement; an element that never reaches it leaves date null and
    // is rejected here.
    if (date == null) throw new MarshalException("The content of element '" + node + "' is not complete.");
  }

  public Date getDate() {
    return date;
  }

  public String getLocalName() {
    return "SigningTime";
  }

  protected Element marshalElement(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
    Element element = super.marshalElement(context, parent, nextSibling);
    // The dateTime text is added after the superclass has created the element.
    DOMUtils.addDateTimeToElement(element, date);
    return element;
  }

  protected void unmarshalElement(DOMCryptoContext context, Element element) throws MarshalException {
    super.unmarshalElement(context, element);
    try {
      date = DOMUtils.getDateTimeFromElementChildren(element);
    } catch (ParseException e) {
      // The ParseException is kept as the cause.
      throw new MarshalException("Failed to parse SigningTime, " + e.getMessage(), e);
    }
  }
}

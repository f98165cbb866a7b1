/*
 * Holds the four repeatable groups of signed data-object properties and an optional Id, built
 * either from caller lists or from a DOM node through unmarshal. Both routes fill the same four
 * lists: the list constructor copies its arguments, and in this class children reach the lists
 * only through putChildStructure, which sorts each one by interface. getChildStructures hands the
 * lists back grouped by kind, and the getters expose read-only views of the same lists.
 */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.xades.AllDataObjectsTimeStamp;
import iaik.xml.crypto.xades.CommitmentTypeIndication;
import iaik.xml.crypto.xades.DataObjectFormat;
import iaik.xml.crypto.xades.IndividualDataObjectsTimeStamp;
import iaik.xml.crypto.xades.SignedDataObjectProperties;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Implementation of the XAdES SignedDataObjectProperties: DataObjectFormat*,
 * CommitmentTypeIndication*, AllDataObjectsTimeStamp*, IndividualDataObjectsTimeStamp*.
 */
public class SignedDataObjectPropertiesImpl extends XadesDOMStructure implements SignedDataObjectProperties {

  /**
   * Each group list starts empty rather than null, so the getters and getChildStructures need no
   * null checks when a group was never supplied or found.
   */
  private List dataObjectFormats_ = new ArrayList();

  private List commitmentTypeIndications_ = new ArrayList();

  private List allDataObjectsTimeStamps_ = new ArrayList();

  private List individualDataObjectsTimeStamps_ = new ArrayList();

  /**
   * Null means no Id attribute is produced; set by the list constructor or by unmarshalAttributes.
   */
  private String id_;

  /**
   * Create a new SignedDataObjectProperties element.
   * 
   * @param context
   *          is DOMCryptoContext used during unmarshalling.
   * @param node
   *          Root node of the element
   * @throws MarshalException
   *           when unmarshalling failed
   */
  public SignedDataObjectPropertiesImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    // The check runs after super(node), so the base is already bound to the node when a null
    // context is rejected.
    if (context == null) throw new NullPointerException("Argument 'context' must not be null");
    unmarshal(context);
  }

  /**
   * Create a new SignedDataObjectProperties element; each list may be <code>null</code> and must
   * hold the DOM implementations of this package.
   */
  public SignedDataObjectPropertiesImpl(List dataObjectFormats, List commitmentTypeIndications,
      List allDataObjectsTimeStamps, List individualDataObjectsTimeStamps, String id) {
    // Elements are copied, so later additions or removals in the caller's list do not reach this
    // object; a null argument leaves that group empty.
    if (dataObjectFormats != null) dataObjectFormats_.addAll(dataObjectFormats);
    if (commitmentTypeIndications != null) commitmentTypeIndications_.addAll(commitmentTypeIndications);
    if (allDataObjectsTimeStamps != null) allDataObjectsTimeStamps_.addAll(allDataObjectsTimeStamps);
    if (individualDataObjectsTimeStamps != null) individualDataObjectsTimeStamps_.addAll(individualDataObjectsTimeStamps);
    id_ = id;
  }

  public String getId() {
    return id_;
  }

  /**
   * The view is backed by the internal list, so callers see children added later by
   * putChildStructure, but any attempt to modify it throws UnsupportedOperationException.
   */
  public List getDataObjectFormats() {
    return Collections.unmodifiableList(dataObjectFormats_);
  }

  public List getCommitmentTypeIndications() {
    return Collections.unmodifiableList(commitmentTypeIndications_);
  }

  public List getAllDataObjectsTimeStamps() {
    return Collections.unmodifiableList(allDataObjectsTimeStamps_);
  }

  public List getIndividualDataObjectsTimeStamps() {
    return Collections.unmodifiableList(individualDataObjectsTimeStamps_);
  }

  public String getLocalName() {
    return "SignedDataObjectProperties";
  }

  /**
   * Calls the base first, then returns a new unqualified Id attribute holding id_, created in the
   * element's owner document but not attached here, or null when there is no Id.
   */
  protected Attr marshalIDAttribute(DOMCryptoContext context, Element elem) {
    super.marshalIDAttribute(context, elem);
    if (id_ != null) {
      Attr attr = DOMUtils.getOwnerDocument(elem).createAttributeNS("", "Id");
      attr.setValue(id_);
      return attr;
    }
    return null;
  }

  protected void unmarshalAttributes(NamedNodeMap attrs, DOMCryptoContext context) throws MarshalException {
    id_ = unmarshalIDAttribute(attrs, context, "Id");
    super.unmarshalAttributes(attrs, context);
  }

  protected List getChildStructures() {
    // Extends the base list; with two CommitmentTypeIndications added before one DataObjectFormat,
    // the result still ends DataObjectFormat, CommitmentTypeIndication, CommitmentTypeIndication.
    List structures = super.getChildStructures();
    // schema order
    structures.addAll(dataObjectFormats_);
    structures.addAll(commitmentTypeIndications_);
    structures.addAll(allDataObjectsTimeStamps_);
    structures.addAll(individualDataObjectsTimeStamps_);
    return structures;
  }

  protected void putChildStructure(DOMStructure newStructure) throws MarshalException {
    super.putChildStructure(newStructure);
    // Dispatch is by interface and the first matching branch wins; repeated kinds are appended,
    // and a child of none of the four kinds goes to the base but into no list here.
    if (newStructure instanceof DataObjectFormat)
      dataObjectFormats_.add(newStructure);
    else if (newStructure instanceof CommitmentTypeIndication)
      commitmentTypeIndications_.add(newStructure);
    else if (newStructure instanceof AllDataObjectsTimeStamp)
      allDataObjectsTimeStamps_.add(newStructure);
    else if (newStructure instanceof IndividualDataObjectsTimeStamp)
      individualDataObjectsTimeStamps_.add(newStructure);
  }
}

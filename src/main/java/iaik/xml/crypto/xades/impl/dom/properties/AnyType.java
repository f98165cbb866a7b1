/*
 * Base class for XAdES elements with open content, kept as an ordered list of XMLStructure.
 * Unmarshalling turns child element nodes into library DOMStructures when getInstance recognises
 * them and wraps every other child in a javax DOMStructure. Marshalling writes the list back under
 * this element in the same order.
 */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.Utils;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class AnyType extends XadesDOMStructure
{

  /**
   * Starts empty in the node constructor and is filled by unmarshalStructures; the list
   * constructor builds it with Utils.copyList, restricted to XMLStructure elements.
   */
  private List content;

  protected AnyType(Node node)
  {
    super(node);
    content = new ArrayList();
  }

  protected AnyType(List content)
  {
    this.content = Utils.copyList(content, XMLStructure.class, "content", true,
        true);
  }
  
  public List getContent()
  {
    // A read-only view, so callers cannot change the content that marshal will write.
    return Collections.unmodifiableList(content);
  }

  public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException
  {
    Node node = super.marshal(context, parent, nextSibling);
    for (Iterator iter = content.iterator(); iter.hasNext();)
    {
      XMLStructure structure = (XMLStructure) iter.next();
      // Library structures are registered as children and marshal themselves under this node.
      if (structure instanceof DOMStructure)
      {
        DOMStructure domStructure = (DOMStructure) structure;
        super.putChildStructure(domStructure);
        // explicitly pass null as the NextSibling: we add the structures in our
        // way
        domStructure.marshal(context, getNode(), null);
      }
      else if (structure instanceof javax.xml.crypto.dom.DOMStructure)
      {
        Node childNode = ((javax.xml.crypto.dom.DOMStructure) structure).getNode();
        // appendChild needs both nodes to be in the same document, so a foreign node is first
        // deep-imported and the imported copy is appended.
        if (childNode.getOwnerDocument() != node.getOwnerDocument()) {
          childNode = node.getOwnerDocument().importNode(childNode, true);
        }
        node.appendChild(childNode);
      }
      else {
        throw new MarshalException("XMLObject supports the DOM marshaling mechanism only");
      }
    }
    return node;
  }

  protected void unmarshalStructures(NodeList nodes, DOMCryptoContext context)
      throws MarshalException
  {
    // A null list adds nothing; otherwise entries are appended, so repeated calls accumulate
    // content.
    if (nodes == null)
    {
      return;
    }
    for (int i = 0; i < nodes.getLength(); i++)
    {
      Node node = nodes.item(i);
      if (node.getNodeType() == Node.ELEMENT_NODE)
      {
        DOMStructure domStructure = getInstance(node, context);
        if (domStructure != null) {
          content.add(domStructure);
        } else {
          content.add(new javax.xml.crypto.dom.DOMStructure(node));
        }
      } else {
        content.add(new javax.xml.crypto.dom.DOMStructure(node));
      }
    }
  }

}

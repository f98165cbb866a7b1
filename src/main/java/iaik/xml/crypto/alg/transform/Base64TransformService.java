/*
 * Implements the base64 decoding transform. It accepts octet-stream or node-set input and returns
 * the decoded bytes, either as new OctetStreamData or written to a caller's stream. Both transform
 * methods share decode. The algorithm has no parameters, so init only rejects a non-null spec, and
 * the parent-based init and marshalParams do nothing, which lets callers skip them.
 */
package iaik.xml.crypto.alg.transform;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Base64;
import java.util.Iterator;

import javax.xml.crypto.Data;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.TransformService;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import org.w3c.dom.Node;

/**
 * The base64 decoding transform. Needs no <code>init</code>; a node-set input is reduced to the
 * concatenated text of its text nodes first.
 */
public class Base64TransformService extends TransformService {

  public void init(TransformParameterSpec params) throws InvalidAlgorithmParameterException {
    // No parameter spec exists for this algorithm, so only null is accepted.
    if (params != null) throw new InvalidAlgorithmParameterException("params must be null");
  }

  public void init(XMLStructure parent, XMLCryptoContext context) {
  }

  public void marshalParams(XMLStructure parent, XMLCryptoContext context) {
  }

  public AlgorithmParameterSpec getParameterSpec() {
    return null;
  }

  public Data transform(Data data, XMLCryptoContext context) throws TransformException {
    return new OctetStreamData(new ByteArrayInputStream(decode(data)));
  }

  /**
   * With an output stream the result lives in the stream, hence null is returned; a write failure
   * is wrapped as TransformException.
   */
  public Data transform(Data data, XMLCryptoContext context, OutputStream os) throws TransformException {
    try {
      os.write(decode(data));
    } catch (IOException e) {
      throw new TransformException(e);
    }
    return null;
  }

  public boolean isFeatureSupported(String feature) {
    // A null feature is rejected as TransformService requires; no feature is supported.
    if (feature == null) throw new NullPointerException();
    return false;
  }

  private static byte[] decode(Data data) throws TransformException {
    try {
      byte[] encoded;
      if (data instanceof OctetStreamData) {
        // Reads the input stream to its end.
        encoded = ((OctetStreamData) data).getOctetStream().readAllBytes();
      } else if (data instanceof NodeSetData) {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        // Only text and CDATA nodes count, joined in iteration order; text nodes "QU" then "Jj"
        // become "QUJj" and are decoded as one string.
        for (Iterator it = ((NodeSetData) data).iterator(); it.hasNext();) {
          Node n = (Node) it.next();
          if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
            text.write(n.getNodeValue().getBytes("UTF-8"));
          }
        }
        encoded = text.toByteArray();
      } else {
        throw new TransformException("Unsupported input " + data);
      }
      // The MIME decoder skips line breaks and other characters outside the base64 alphabet; bad
      // padding throws IllegalArgumentException, which becomes a TransformException.
      return Base64.getMimeDecoder().decode(encoded);
    } catch (IOException | IllegalArgumentException e) {
      throw new TransformException(e);
    }
  }
}

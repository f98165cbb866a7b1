/*
 * Supplies the steps the time-stamp processors share: digesting the input into a SHA-1 message
 * imprint and building a request from it. Each subclass's timeStamp supplies the transport.
 */
package iaik.xml.crypto.xades.impl;

import iaik.asn1.structures.AlgorithmID;
import iaik.tsp.MessageImprint;
import iaik.tsp.TimeStampReq;
import iaik.xml.crypto.xades.timestamp.TimeStampException;
import iaik.xml.crypto.xades.timestamp.TimeStampProcessor;
import iaik.xml.crypto.xades.timestamp.TimeStampToken;

import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.xml.crypto.OctetStreamData;

public abstract class TSPTimeStampProcessor implements TimeStampProcessor {

  public TSPTimeStampProcessor() {
  }

  public abstract TimeStampToken timeStamp(OctetStreamData data) throws TimeStampException;

  /**
   * Reads the whole stream and digests what was read; an empty stream gives the digest of zero
   * bytes. A null data throws NullPointerException at getOctetStream.
   */
  protected MessageImprint calculateMessageImprint(OctetStreamData data) throws TimeStampException {
    final InputStream dataInputStream = data.getOctetStream();

    MessageDigest messageDigest;
    try {
      // The algorithm name here and AlgorithmID.sha1 below must describe the same digest, or the
      // imprint would name the wrong algorithm.
      messageDigest = MessageDigest.getInstance("SHA1");
    } catch (NoSuchAlgorithmException e) {
      throw new TimeStampException("Faild to calculate digest from given input, " + e.getMessage(),
                                   e);
    }

    final DigestInputStream digestInputStream = new DigestInputStream(dataInputStream,
                                                                messageDigest);

    try {
      byte[] buffer = new byte[4096];

      // read through the stream so the digest covers all of its bytes
      while (digestInputStream.read(buffer) != -1) {
      }

    } catch (IOException e) {
      throw new TimeStampException("Failed to calculate digest from given input", e);
    }

    // The digest is complete only after the loop has consumed the stream, since DigestInputStream
    // updates it as bytes are read.
    final byte[] digest = messageDigest.digest();
    return new MessageImprint(AlgorithmID.sha1, digest);
  }

  protected TimeStampReq createTimeStampReq(MessageImprint messageImprint) {
    if(messageImprint==null) {
      throw new NullPointerException("Argument 'messageImprint' must not be null");
    }

    TimeStampReq timeStampReq = new TimeStampReq(messageImprint);
    // Asks the time-stamp authority to include its certificate in the returned token.
    timeStampReq.setCertReq(true);
    return timeStampReq;
  }
}

package iaik.xml.crypto.xades.timestamp.impl;

import iaik.xml.crypto.xades.timestamp.TimeStampToken;

/**
 * This abstract class represents a time-stamp token. This time-stamp token
 * could be used with the <code>XAdES/T</code> and <code>XAdES/X</code>
 * signature.
 */
public abstract class TimeStampTokenImpl implements TimeStampToken {

}

/*
 * Holds a policy user notice's explicit text and its NoticeRef, as passed to newSPUserNotice.
 */
package iaik.xml.crypto.xades;

import javax.xml.crypto.XMLStructure;

public interface SPUserNotice extends XMLStructure{
    
    public String getExplicitText();
    
    public NoticeRef getNoticeRef();
    
}

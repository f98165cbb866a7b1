package iaik.xml.crypto.xades;

import java.util.List;

import javax.xml.crypto.XMLStructure;

/**
 * A representation of a XML NoticeRef element.
 */
public interface NoticeRef extends XMLStructure {

    /**
     * Returns the organization.
     */
    public String getOrganization();

    /**
     * Returns the notice numbers as a list of Integer objects.
     */
    public List getNoticeNumbers();

}

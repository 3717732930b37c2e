package lib3c.apps.bxml;

/**
 * Receives events while a binary AndroidManifest.xml is walked; startDoc comes first and endDoc
 * last, with nodes in between.
 */
public interface BXCallback {
    /** called at the beginning of the AndroidManifest.xml file */
    void startDoc(String fileName);
    /** called after the AndroidManifest.xml file has been fully processed */
    void endDoc() throws Exception ;
    /** called before processing this node */
    void startNode(Node node);
    /** called after processing this node */
    void endNode(Node node);

    /** a simple case of attribute =  value */ 
    void nodeValue(int indent, String name, String value);
}

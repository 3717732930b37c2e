package lib3c.apps.bxml;

import java.util.ArrayList;

/**
 * One element of a binary XML document, as handed to BXCallback.startNode/endNode. End nodes carry
 * no attributes.
 */
public class Node {
    private final String name;
    private final ArrayList<Attribute> attrs;

    /**
     * The list is stored as passed, so later changes by the caller show through getAttrs.
     */
    public Node(String name, ArrayList<Attribute> attrs) {
        this.name = name;
        this.attrs = attrs;
    }

    /** The local element name, e.g. "manifest" or "activity" */
    public String getName() {
        return name;
    }

    public ArrayList<Attribute> getAttrs() {
        return attrs;
    }
}

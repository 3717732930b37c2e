package lib3c.apps.bxml;

/**
 * One attribute of a binary XML element: its local name (no namespace prefix) and its value as
 * text.
 */
public class Attribute {
    private final String name;
    private final String value;

    /**
     * Either field may be null when its string index falls outside the pool.
     */
    public Attribute(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /** The local name, e.g. "versionCode" for android:versionCode */
    public String getName() {
        return name;
    }

    /** The value as text: strings as is, typed values (ints, booleans, references...) rendered */
    public String getValue() {
        return value;
    }
}

/*
 * Holds the connection settings of one network folder as plain public fields: protocol type, name,
 * domain and credentials, server, port, path and a secure flag.
 */
package lib3c.files.data;

public class lib3c_net_folder {
    public enum Type {
        SMB2,
        FTP,
        WEB,
        DropBox,
        Google,
        SMB
    }

    public Type type;
    public String name;
    public String domain;
    public String user;
    public String password;
    public String path;
    public String server;
    public String port;
    public boolean secure;

    public lib3c_net_folder() {
        super();
    }

    /**
     * Copies all nine fields into a new object, so later field changes on either one don't affect
     * the other; a null argument throws NullPointerException.
     */
    public lib3c_net_folder(lib3c_net_folder other) {
        this.type = other.type;
        this.name = other.name;
        this.domain = other.domain;
        this.user = other.user;
        this.password = other.password;
        this.path = other.path;
        this.server = other.server;
        this.port = other.port;
        this.secure = other.secure;
    }

}

/*
 * Public-field record of one stored app backup; toString joins name, version, code and destination
 * into a line such as "Maps 2.1/21 (dest)".
 */
package lib3c.apps;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

@Keep
public class lib3c_backup_info {

    public String name;
    public String version;
    public int code;
    public String destination;
    public String store;
    public int count;
    public long last_mod;
    public long size;

    @NonNull
    @Override
    public String toString() {
        return name + " " + version + "/" + code + " (" + destination + ")";
    }
}

package lib3c.files;

import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream that also supports random access through seek and length.
 */
public abstract class lib3c_random_stream extends InputStream {
    /**
     * Seek the stream
     *
     * @param pos The position to jump to
     * @throws IOException on error
     */
    public abstract void seek(long pos) throws IOException;

    /**
     * Get the length of the stream
     *
     * @return The length of the stream
     */
    public abstract long length();
}

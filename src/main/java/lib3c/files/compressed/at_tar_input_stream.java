package lib3c.files.compressed;

import java.io.IOException;
import java.io.InputStream;

import org.xeustechnologies.jtar.TarInputStream;

/**
 * <p>The TAR input stream must be sub-classed because we need to
 * account exactly for the total number of bytes read.</p>
 */
class at_tar_input_stream extends TarInputStream {
    private long bytes_read;

    /**
     * <p>Create a new TAR input stream wrapping a base InputStream.</p>
     * @param is the base InputStream to wrap
     */
    at_tar_input_stream(InputStream is) {
        super(is);
    }

    /**
     * <p>Read a series of bytes from the TAR file</p>
     * @param buffer the buffer where to store the read bytes
     * @param offset the offset in the buffer where to store the read bytes
     * @param length the number of bytes to read
     * @return the number of bytes actually read
     */
    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        int read = super.read(buffer, offset, length);
        // -1 signals end of entry or stream, nothing was read
        if (read > 0)
            bytes_read += read;
        return read;
    }

    /**
     * <p>Get the total number of bytes read from the TAR file so far.</p>
     * @return the total number of bytes read from the TAR file so far
     */
    public long getBytesRead() {
        try {
            // The rest of the current entry is consumed first, so the returned count sits on an
            // entry boundary.
            closeCurrentEntry();
        } catch (IOException e) {
            // ignore
        }
        return bytes_read;
    }

    /**
     * <p>Close the actual TAR file</p>
     * @throws IOException as the underlying stream close() or de-compressor
     * close() may do
     */
    void closeTAR() throws IOException {
        // Close the underlying stream
        super.close();
    }

    /**
     * close() does nothing, so a caller that closes the stream it was handed does not end the
     * shared archive stream; only closeTAR() releases it.
     */
    @Override
    public void close() throws IOException {
        // Keep the underlying stream open, closeTAR() closes it
    }
}

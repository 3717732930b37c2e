package lib3c.files.compressed;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipInputStream;

/**
 * An extension of ZipInputStream that ensures the underlying stream is left alone
 * and counts the bytes read.
 */
class at_zip_input_stream extends ZipInputStream
{
    /**
     * Counts bytes returned by read(), i.e. uncompressed entry data, not bytes of the archive.
     */
    private long bytes_read;

    /**
     * Wrap the ZipInputStream constructor
     * @param is the ZIPfile input stream
     */
    at_zip_input_stream(InputStream is) {
        super(is);
    }
    
    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        // At end of data read returns -1, which is not added to the count.
        int read = super.read(buffer, offset, length);
        if (read > 0) bytes_read += read;
        return read;
    }
    
    /**
     * Get the number of bytes read so far
     * @return bytes read
     */
    public long getBytesRead() {
        // Closing the current entry first drains its remaining data through read(), so the count
        // covers the whole entry.
        try { closeEntry(); } catch (IOException ignored) { }
        return bytes_read;
    }
    
    /**
     * Close the ZIPfile explicitly when finished
     * @throws IOException 
     */
    void closeZIP() throws IOException {
        // The only way to really release the wrapped stream, since close() does nothing.
        super.close();
    }

    /* (non-Javadoc)
     * @see java.util.zip.ZipInputStream#close()
     */
    @Override
    public void close() throws IOException
    {
        // intentionally keeps the stream open, use closeZIP() instead
    }
}

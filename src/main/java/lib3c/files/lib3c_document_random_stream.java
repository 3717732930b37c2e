/*
 * Emulates random access over the document's sequential input stream by tracking the bytes
 * consumed. Forward seeks skip ahead, and backward seeks close and reopen the stream through
 * getInputStream, then skip from the start. close drops both the stream and the document, so later
 * reads, skips and seeks throw IOException and length returns 0.
 */
package lib3c.files;

import android.util.Log;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;

public class lib3c_document_random_stream extends lib3c_random_stream {
    private static final String TAG = "3c.files";
    private lib3c_document document;
    private InputStream     is;
    /**
     * Bytes consumed since the stream was last opened, advanced by actual counts from each read
     * and skip.
     */
    private long            position;

    lib3c_document_random_stream(lib3c_document doc) {
        document = doc;
        position = 0;
        is = doc.getInputStream();
    }
    
    @Override
    public long length() {
        if (document != null)
            return document.length();
        Log.e(TAG, "Document is closed");
        return 0;
    }
    
    @Override
    public void seek(long pos) throws IOException {
        if (is != null) {
            // Seeking forward skips the difference, e.g. from 100 to 500 skips 400. skip may
            // return fewer bytes, so position records what really happened. A seek to the current
            // or an earlier position reopens the stream.
            if (position < pos) {
                position += is.skip(pos - position);
            }
            else {
                is.close();
                if (document == null) throw new IOException("Document is closed");
                is = document.getInputStream();
                position = is.skip(pos);
            }
        }
        else
            throw new IOException("Stream is closed");
    }
    
    @Override
    public int read() throws IOException {
        if (is != null) {
            int b = is.read();
            // The end-of-stream result -1 leaves position unchanged.
            if (b >= 0)
                ++position;
            return b;
        }
        else
            throw new IOException("Stream is closed");
    }

    @Override
    public int read(@NonNull byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    @Override
    public int read(@NonNull byte[] b, int off, int len) throws IOException {
        if (is != null) {
            Log.w(TAG, "Reading " + len + " bytes");
            int l = is.read(b, off, len);
            // Only positive counts advance position, so -1 at end of stream and 0 leave it alone.
            if (l > 0)
                position += l;
            return l;
        }
        else
            throw new IOException("Stream is closed");
    }
    
    @Override
    public long skip(long n) throws IOException {
        if (is != null) {
            Log.w(TAG, "Direct skip " + n + " bytes");
            long s = is.skip(n);
            position += s;
            return s;
        }
        else
            throw new IOException("Stream is closed");
    }
    
    @Override
    public int available() throws IOException {
        if (is != null)
            return is.available();
        else
            throw new IOException("Stream is closed");
    }
    
    @Override
    public void close() throws IOException {
        // Safe to call repeatedly, since the stream is nulled after closing.
        if (is != null) {
            is.close();
            is = null;
        }
        document = null;
    }
}

/*
 * Parses an Android binary XML stream. It checks the 8-byte file header, then reads each chunk
 * whole into its own byte array and dispatches it by type. String pool and resource map chunks
 * fill the shared strings and resourceIds arrays. Later element chunks look up names and values in
 * them, so a pool must be read before the elements that use it. Each start element sends nodeValue
 * once per attribute, then startNode. End elements send endNode. The depth field counts the
 * elements still open. All integers are little-endian, read through u16 and u32.
 */
package lib3c.apps.bxml;

import android.content.res.Resources;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Parser for Android binary XML (as found in an APK's AndroidManifest.xml). Chunks are read one
 * at a time and events are sent to the callback as soon as each element chunk is read, so a cut
 * file still delivers every element found before the cut (then parse() throws).
 */
public class Android_BX2 implements Resource {

    /** string pool flag: strings are UTF-8 (else UTF-16) */
    private static final int UTF8_FLAG = 1 << 8;

    /** refuse chunks bigger than this, the input is not a manifest */
    private static final int MAX_CHUNK_SIZE = 16 * 1024 * 1024;

    // Res_value data types
    private static final int TYPE_NULL = 0x00;
    private static final int TYPE_REFERENCE = 0x01;
    private static final int TYPE_ATTRIBUTE = 0x02;
    private static final int TYPE_STRING = 0x03;
    private static final int TYPE_FLOAT = 0x04;
    private static final int TYPE_DIMENSION = 0x05;
    private static final int TYPE_FRACTION = 0x06;
    private static final int TYPE_DYNAMIC_REFERENCE = 0x07;
    private static final int TYPE_DYNAMIC_ATTRIBUTE = 0x08;
    private static final int TYPE_INT_DEC = 0x10;
    private static final int TYPE_INT_HEX = 0x11;
    private static final int TYPE_INT_BOOLEAN = 0x12;
    /**
     * Color types span 0x1c to 0x1f; getTypedValue's default branch prints their 32-bit data as
     * eight hex digits after '#'.
     */
    private static final int TYPE_FIRST_COLOR = 0x1c;
    private static final int TYPE_LAST_COLOR = 0x1f;

    /**
     * Indexed by the low 4 bits of a complex value; an index past the end gives no unit.
     */
    private static final String[] DIMENSION_UNITS = { "px", "dip", "sp", "pt", "in", "mm" };
    private static final String[] FRACTION_UNITS = { "%", "%p" };

    private final BXCallback callback;

    private InputStream in;
    /**
     * Empty until a string pool chunk arrives; until then getString returns null for every index.
     */
    private String[] strings = new String[0];
    /**
     * Parallel to the string pool: resourceIds[i] is the resource id of attribute name string i.
     */
    private int[] resourceIds = new int[0];
    private int depth;

    public Android_BX2(BXCallback cb) {
        callback = cb;
    }

    /**
     * Reads the whole document from the stream, sending startDoc, startNode/endNode for each
     * element and endDoc. Throws on a stream that is not binary XML or ends inside a chunk.
     */
    public void parse(InputStream input) throws Exception {
        in = input;
        // Resets shared state so one instance can parse several streams in turn without names from
        // the previous pool leaking in.
        strings = new String[0];
        resourceIds = new int[0];
        depth = 0;

        byte[] header = new byte[8];
        readFully(header, 8);
        int type = u16(header, 0);
        int headerSize = u16(header, 2);
        long docSize = u32(header, 4);
        // A header size below 8 cannot hold the header itself, and a document smaller than its
        // header has no chunks.
        if (type != RES_XML_TYPE || headerSize < 8 || docSize < headerSize) {
            throw new IOException("Not an Android binary XML file");
        }
        // Skips header bytes past the 8 already read, so the next read starts at the first chunk.
        skip(headerSize - 8);

        callback.startDoc("AndroidManifest.xml");
        // Counts bytes consumed from the document start; bytes after docSize are never read.
        long pos = headerSize;
        while (pos < docSize) {
            // chunk header: type, header size, total size; a stream cut before docSize throws
            readFully(header, 8);
            int chunkType = u16(header, 0);
            int chunkHeaderSize = u16(header, 2);
            long chunkSize = u32(header, 4);
            // The 8-byte minimum keeps the readFully length below non-negative, and the size cap
            // keeps the int cast and the allocation bounded.
            if (chunkHeaderSize < 8 || chunkSize < chunkHeaderSize || chunkSize > MAX_CHUNK_SIZE) {
                throw new IOException("Bad chunk 0x" + Integer.toHexString(chunkType) + " at " + pos);
            }
            // The buffer keeps the chunk header, so offsets in the readers count from the chunk
            // start.
            byte[] chunk = new byte[(int) chunkSize];
            System.arraycopy(header, 0, chunk, 0, 8);
            readFully(chunk, 8, (int) chunkSize - 8);
            pos += chunkSize;

            switch (chunkType) {
                case RES_STRING_POOL_TYPE:
                    readStringPool(chunk);
                    break;
                case RES_XML_RESOURCE_MAP_TYPE:
                    readResourceMap(chunk, chunkHeaderSize);
                    break;
                case RES_XML_START_ELEMENT_TYPE:
                    readStartElement(chunk, chunkHeaderSize);
                    break;
                case RES_XML_END_ELEMENT_TYPE:
                    readEndElement(chunk, chunkHeaderSize);
                    break;
                default:
                    // namespaces, CDATA and unknown chunks carry nothing the callback receives
                    break;
            }
        }
        callback.endDoc();
    }

    private void readStringPool(byte[] chunk) throws IOException {
        // Pool header: string count at 8, flags at 16, start of string data at 20; the offset
        // table follows the header.
        int count = (int) u32(chunk, 8);
        int flags = (int) u32(chunk, 16);
        int stringsStart = (int) u32(chunk, 20);
        int headerSize = u16(chunk, 2);
        // A count past Integer.MAX_VALUE turns negative in the cast; the long math keeps the table
        // bound check from overflowing.
        if (count < 0 || headerSize + 4L * count > chunk.length) {
            throw new IOException("Bad string pool");
        }
        boolean utf8 = (flags & UTF8_FLAG) != 0;
        strings = new String[count];
        for (int i = 0; i < count; i++) {
            // Table entries are relative to the start of the string data.
            int offset = stringsStart + (int) u32(chunk, headerSize + 4 * i);
            strings[i] = utf8 ? readUtf8(chunk, offset) : readUtf16(chunk, offset);
        }
    }

    private static String readUtf8(byte[] chunk, int offset) throws IOException {
        // UTF-16 length (skipped), then UTF-8 byte length; each 1 or 2 bytes
        int p = offset;
        // The first length is in UTF-16 units and is not needed; its high bit means it takes two
        // bytes.
        p += ((chunk[p] & 0x80) != 0) ? 2 : 1;
        int len = chunk[p] & 0xff;
        if ((len & 0x80) != 0) {
            // Two-byte form, e.g. bytes 0x81 0x2c give len 0x12c = 300.
            len = ((len & 0x7f) << 8) | (chunk[p + 1] & 0xff);
            p += 2;
        } else {
            p += 1;
        }
        if (p + len > chunk.length) throw new IOException("String out of pool");
        return new String(chunk, p, len, StandardCharsets.UTF_8);
    }

    private static String readUtf16(byte[] chunk, int offset) throws IOException {
        // length in UTF-16 units, 1 or 2 units
        int p = offset;
        int len = u16(chunk, p);
        if ((len & 0x8000) != 0) {
            // Two-unit form: the low 15 bits of the first unit are the high half, the second unit
            // the low half.
            len = ((len & 0x7fff) << 16) | u16(chunk, p + 2);
            p += 4;
        } else {
            p += 2;
        }
        if (len < 0 || p + 2L * len > chunk.length) throw new IOException("String out of pool");
        return new String(chunk, p, 2 * len, StandardCharsets.UTF_16LE);
    }

    private void readResourceMap(byte[] chunk, int headerSize) {
        // Each id takes 4 bytes after the header; a trailing partial entry is dropped by the
        // division.
        int count = (chunk.length - headerSize) / 4;
        resourceIds = new int[count];
        for (int i = 0; i < count; i++) {
            resourceIds[i] = (int) u32(chunk, headerSize + 4 * i);
        }
    }

    private void readStartElement(byte[] chunk, int headerSize) throws IOException {
        // after the node header: ns, name, attributeStart, attributeSize, attributeCount, ...
        int ext = headerSize;
        // The 20 bytes are ns, name (4 each) and six 2-byte fields: attribute start, size and
        // count, then id, class and style indexes.
        if (ext + 20 > chunk.length) throw new IOException("Bad element chunk");
        String name = getString((int) u32(chunk, ext + 4));
        int attrStart = u16(chunk, ext + 8);
        int attrSize = u16(chunk, ext + 10);
        int attrCount = u16(chunk, ext + 12);
        // Each attribute needs 20 bytes: ns, name, raw value, a 4-byte value header ending in the
        // data type, then data.
        if (attrSize < 20 || ext + attrStart + (long) attrSize * attrCount > chunk.length) {
            throw new IOException("Bad attributes in " + name);
        }

        ArrayList<Attribute> attrs = new ArrayList<>(attrCount);
        for (int i = 0; i < attrCount; i++) {
            // E.g. header 16, attrStart 20, attrSize 20: the second attribute (i = 1) starts at 16
            // + 20 + 20 = 56.
            int a = ext + attrStart + i * attrSize;
            int nameIndex = (int) u32(chunk, a + 4);
            int rawValue = (int) u32(chunk, a + 8);
            int dataType = chunk[a + 15] & 0xff;
            int data = (int) u32(chunk, a + 16);
            String attrName = getAttributeName(nameIndex);
            // A raw value of -1 (0xffffffff) means no raw string, so the typed data is rendered
            // instead.
            String value = (rawValue != -1) ? getString(rawValue) : getTypedValue(dataType, data);
            attrs.add(new Attribute(attrName, value));
            // Depth here is the number of open ancestors, e.g. 0 for the root element's
            // attributes.
            callback.nodeValue(depth, attrName, value);
        }
        // Incremented after the attributes, so only children see the larger depth.
        depth++;
        callback.startNode(new Node(name, attrs));
    }

    private void readEndElement(byte[] chunk, int headerSize) throws IOException {
        if (headerSize + 8 > chunk.length) throw new IOException("Bad end element chunk");
        String name = getString((int) u32(chunk, headerSize + 4));
        // The guard keeps depth at zero when an end element has no matching start.
        if (depth > 0) depth--;
        callback.endNode(new Node(name, new ArrayList<>()));
    }

    private String getString(int index) {
        if (index < 0 || index >= strings.length) return null;
        return strings[index];
    }

    /**
     * Attribute names come from the string pool; when a tool emptied them, the framework name of
     * the attribute's resource id is used.
     */
    private String getAttributeName(int index) {
        String name = getString(index);
        // Falls back only when the pool name is null or empty and the resource map covers the
        // index.
        if ((name == null || name.length() == 0) && index >= 0 && index < resourceIds.length) {
            int id = resourceIds[index];
            try {
                return Resources.getSystem().getResourceEntryName(id);
            } catch (Exception e) {
                // Ids the system resources cannot name are shown as eight hex digits.
                return String.format(Locale.US, "0x%08x", id);
            }
        }
        return name;
    }

    private String getTypedValue(int type, int data) {
        switch (type) {
            case TYPE_NULL:
                return "";
            case TYPE_REFERENCE:
            case TYPE_DYNAMIC_REFERENCE:
                // E.g. data 0x7f040001 gives "@0x7f040001".
                return String.format(Locale.US, "@0x%08x", data);
            case TYPE_ATTRIBUTE:
            case TYPE_DYNAMIC_ATTRIBUTE:
                return String.format(Locale.US, "?0x%08x", data);
            case TYPE_STRING:
                return getString(data);
            case TYPE_FLOAT:
                return formatFloat(Float.intBitsToFloat(data));
            case TYPE_DIMENSION:
                // E.g. data 0x1001: mantissa 16, radix 0, unit index 1, giving "16dip".
                return formatFloat(complexToFloat(data)) + unit(DIMENSION_UNITS, data & 0xf);
            case TYPE_FRACTION:
                // E.g. data 0x40000030: mantissa 0x400000, radix 3 gives 0.5, times 100 is "50%".
                return formatFloat(complexToFloat(data) * 100) + unit(FRACTION_UNITS, data & 0xf);
            case TYPE_INT_DEC:
                return Integer.toString(data);
            case TYPE_INT_HEX:
                return String.format(Locale.US, "0x%08x", data);
            case TYPE_INT_BOOLEAN:
                return data != 0 ? "true" : "false";
            default:
                if (type >= TYPE_FIRST_COLOR && type <= TYPE_LAST_COLOR) {
                    return String.format(Locale.US, "#%08x", data);
                }
                // Unknown types show both the type byte and the data so nothing is lost.
                return String.format(Locale.US, "<0x%02x>0x%08x", type, data);
        }
    }

    /**
     * Complex (dimension, fraction) values: 24-bit signed mantissa in the top bits, the radix in
     * bits 4-5 tells where its binary point sits (23, 16, 8 or 0 integer bits).
     */
    private static float complexToFloat(int complex) {
        // An arithmetic shift keeps the mantissa's sign.
        int mantissa = complex >> 8;
        int radix = (complex >> 4) & 0x3;
        // Radix 0 to 3 selects 0, 7, 15 or 23 fraction bits of the 24-bit mantissa.
        int fractionBits = new int[] { 0, 7, 15, 23 }[radix];
        return mantissa / (float) (1 << fractionBits);
    }

    private static String unit(String[] units, int index) {
        return index < units.length ? units[index] : "";
    }

    private static String formatFloat(float f) {
        // Whole values print without a fraction, e.g. 16.0 becomes "16".
        if (f == (long) f) return Long.toString((long) f);
        return Float.toString(f);
    }

    private void readFully(byte[] buffer, int len) throws IOException {
        readFully(buffer, 0, len);
    }

    private void readFully(byte[] buffer, int off, int len) throws IOException {
        while (len > 0) {
            int n = in.read(buffer, off, len);
            // A read of 0 bytes is also treated as the end, so the loop cannot spin forever.
            if (n <= 0) throw new EOFException("Binary XML cut short");
            off += n;
            len -= n;
        }
    }

    private void skip(int len) throws IOException {
        // Reads into a throwaway buffer, so a short stream ends with the same EOFException as
        // other reads.
        if (len > 0) readFully(new byte[len], len);
    }

    private static int u16(byte[] b, int off) {
        return (b[off] & 0xff) | ((b[off + 1] & 0xff) << 8);
    }

    private static long u32(byte[] b, int off) {
        // Returns a long so values with the top bit set stay positive; callers cast to int where
        // they want signed values such as -1.
        return (b[off] & 0xffL) | ((b[off + 1] & 0xffL) << 8) | ((b[off + 2] & 0xffL) << 16) | ((b[off + 3] & 0xffL) << 24);
    }
}

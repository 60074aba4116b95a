/*
 * Parses a DER-encoded X.500 name into a flat list of OID and value pairs. The constructor walks
 * the outer SEQUENCE, then each SET in it, then each attribute SEQUENCE in each SET, so a
 * multi-valued RDN adds one pair per attribute. Der is a cursor over a byte range: next reads one
 * tag-length-value element, checks that it fits the range, returns a new Der over its contents and
 * moves past it. Unexpected tags, bad lengths and unsupported string types throw
 * IllegalArgumentException.
 */
package by.peltelin.crypto.service;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A DER-encoded X.500 Name (a SEQUENCE of SETs of attribute type and value pairs), read into its
 * attributes in the order they are encoded.
 */
public class AvX500Principal {

    private static final int TAG_SEQUENCE = 0x30;
    private static final int TAG_SET = 0x31;
    private static final int TAG_OID = 0x06;
    private static final int TAG_UTF8 = 0x0C;
    private static final int TAG_PRINTABLE = 0x13;
    private static final int TAG_TELETEX = 0x14;
    private static final int TAG_IA5 = 0x16;
    private static final int TAG_UNIVERSAL = 0x1C;
    private static final int TAG_BMP = 0x1E;

    private final List<RDN> pairs = new ArrayList<>();

    public AvX500Principal(byte[] derData) {
        // The data must begin with the Name SEQUENCE; any other first tag throws.
        Der name = new Der(derData, 0, derData.length).next(TAG_SEQUENCE);
        while (name.hasNext()) {
            Der set = name.next(TAG_SET);
            while (set.hasNext()) {
                Der attribute = set.next(TAG_SEQUENCE);
                String oid = attribute.next(TAG_OID).oid();
                // The value is read with nextString, so only the string tags handled there are
                // accepted.
                pairs.add(new RDN(oid, attribute.nextString()));
            }
        }
    }

    public List<RDN> getPairs() {
        // Callers get a read-only view, so the parsed pairs cannot be changed from outside.
        return Collections.unmodifiableList(pairs);
    }

    /**
     * One attribute of the name: its type as a dotted OID and its value as text.
     */
    public static final class RDN {
        private final String oid;
        private final String value;

        RDN(String oid, String value) {
            this.oid = oid;
            this.value = value;
        }

        public String getOid() {
            return oid;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * A window on DER data: next reads the element at the current position and moves past it.
     */
    private static final class Der {
        private final byte[] data;
        private int pos;
        private final int end;
        private int tag;

        Der(byte[] data, int pos, int end) {
            this.data = data;
            this.pos = pos;
            this.end = end;
        }

        boolean hasNext() {
            return pos < end;
        }

        Der next(int expectedTag) {
            Der element = next();
            if (element.tag != expectedTag) {
                throw new IllegalArgumentException("Unexpected DER tag " + element.tag);
            }
            return element;
        }

        private Der next() {
            // Every element needs at least a tag byte and one length byte.
            if (pos + 2 > end) {
                throw new IllegalArgumentException("Truncated DER data");
            }
            int elementTag = data[pos++] & 0xFF;
            int length = data[pos++] & 0xFF;
            // Long form: the low seven bits count the length bytes that follow, most significant
            // first. For example, 0x82 0x01 0x2C gives count 2 and length 0x012C = 300.
            if (length > 0x7F) {
                int count = length & 0x7F;
                length = 0;
                for (int i = 0; i < count; i++) {
                    length = (length << 8) | (data[pos++] & 0xFF);
                }
            }
            // A negative length catches long-form lengths that overflow int; the element must also
            // end inside this window.
            if (length < 0 || pos + length > end) {
                throw new IllegalArgumentException("Bad DER length");
            }
            // The child shares the array and spans exactly the contents, so its hasNext stops at
            // the element's end.
            Der element = new Der(data, pos, pos + length);
            element.tag = elementTag;
            pos += length;
            return element;
        }

        String nextString() {
            Der element = next();
            // Each string type is decoded with its own charset; BMPString, for example, is two
            // bytes per character, big-endian.
            switch (element.tag) {
                case TAG_UTF8:
                    return element.text(StandardCharsets.UTF_8);
                case TAG_PRINTABLE:
                case TAG_IA5:
                    return element.text(StandardCharsets.US_ASCII);
                case TAG_TELETEX:
                    return element.text(StandardCharsets.ISO_8859_1);
                case TAG_BMP:
                    return element.text(StandardCharsets.UTF_16BE);
                case TAG_UNIVERSAL:
                    return element.text(Charset.forName("UTF-32BE"));
                default:
                    throw new IllegalArgumentException("Unsupported string tag " + element.tag);
            }
        }

        private String text(Charset charset) {
            return new String(data, pos, end - pos, charset);
        }

        String oid() {
            StringBuilder sb = new StringBuilder();
            long value = 0;
            boolean first = true;
            for (int i = pos; i < end; i++) {
                // Each arc is base-128, seven bits per byte, with the high bit set on every byte
                // of the arc except the last.
                value = (value << 7) | (data[i] & 0x7F);
                if ((data[i] & 0x80) == 0) {
                    if (first) {
                        int arc = (int) Math.min(value / 40, 2);
                        sb.append(arc).append('.').append(value - arc * 40L);
                        first = false;
                    } else {
                        sb.append('.').append(value);
                    }
                    value = 0;
                }
            }
            return sb.toString();
        }
    }
}

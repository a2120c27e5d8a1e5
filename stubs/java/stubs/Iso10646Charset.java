package stubs;

import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.charset.spi.CharsetProvider;
import java.util.Collections;
import java.util.Iterator;

/**
 * Stand-in for the host's missing piece: the phone has the encoding "ISO10646" (2-byte big-endian
 * UCS-2) that the record store "logIn" is written in, and Java SE has not. This provider serves it
 * by handing on to Java's own UTF-16BE; it is registered in META-INF/services.
 */
public class Iso10646Charset extends CharsetProvider {
    static final Charset ISO10646 = new Charset("ISO10646", null) {
        public boolean contains(Charset cs) {
            return StandardCharsets.UTF_16BE.contains(cs);
        }

        public CharsetDecoder newDecoder() {
            return StandardCharsets.UTF_16BE.newDecoder();
        }

        public CharsetEncoder newEncoder() {
            return StandardCharsets.UTF_16BE.newEncoder();
        }
    };

    public Iterator<Charset> charsets() {
        return Collections.singletonList(ISO10646).iterator();
    }

    public Charset charsetForName(String name) {
        return ISO10646.name().equalsIgnoreCase(name) ? ISO10646 : null;
    }
}

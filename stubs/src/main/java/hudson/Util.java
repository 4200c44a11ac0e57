// Stand-in for Jenkins core's hudson.Util: escaping, URL encoding and the MD5 digest that fingerprints use.
package hudson;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/** Small helpers of the host. */
public final class Util {

    private Util() {}

    /** Escapes text for HTML. */
    public static String escape(String text) {
        // Null throws here and single quotes pass through, whereas Jenkins core's escape returns
        // null for null and also escapes single quotes.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** URL-encodes each segment of a slash-separated path. */
    public static String rawEncode(String path) {
        return URLEncoder.encode(path, StandardCharsets.UTF_8).replace("+", "%20").replace("%2F", "/");
    }

    /** The hex MD5 of a stream's content, which Jenkins records as a file's fingerprint. */
    public static String getDigestOf(InputStream in) throws IOException {
        try (in) {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            in.transferTo(new DigestOutputStream(OutputStream.nullOutputStream(), md5));
            return HexFormat.of().formatHex(md5.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}

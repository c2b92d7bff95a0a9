/*
 * Appends a millisecond timestamp query parameter to addresses and computes hex HMAC-SHA256
 * signatures, either of one string or of bytes fed in pieces. The piecewise form keeps its Mac in
 * a static field, so only one chunked signature can be in progress per process. Its calls must run
 * as start, then any number of updates, then finish.
 */
package app.display.mirror;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import app.rtc.engine.StreamingEngineImpl;

public final class RequestSigner {
    private static final String SIGN_SECRET = "YOUR_SIGN_SECRET";
    private static Mac chunkedMac;

    private RequestSigner() {
    }

    public static String buildDownloadUrl(String path) {
        return withTimestamp(path);
    }

    public static String buildUploadUrl(String uri) {
        return withTimestamp(uri);
    }

    /**
     * Picks the separator by whether a query already exists: "/a" becomes "/a?timestamp=" plus the
     * current millis, and "/a?x=1" becomes "/a?x=1&timestamp=" plus the millis.
     */
    private static String withTimestamp(String address) {
        return address + (address.contains("?") ? "&" : "?") + "timestamp=" + System.currentTimeMillis();
    }

    /**
     * A fresh Mac is built for each signature because a Mac carries running state between update
     * calls.
     */
    private static Mac newMac() throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(SIGN_SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return mac;
    }

    public static String signRequest(String query) throws Exception {
        return StreamingEngineImpl.toHex(newMac().doFinal(query.getBytes(StandardCharsets.UTF_8)));
    }

    public static synchronized void startChunkedSigningDefault(byte[] head) throws Exception {
        chunkedMac = newMac();
        chunkedMac.update(head);
    }

    public static synchronized void updateChunkedSigningRange(byte[] data, int offset, int length) {
        chunkedMac.update(data, offset, length);
    }

    /**
     * Resetting chunkedMac to null ends the session, so the next chunked signature must begin with
     * startChunkedSigningDefault.
     */
    public static synchronized String finishChunkedSigning(byte[] tail) {
        chunkedMac.update(tail);
        String signature = StreamingEngineImpl.toHex(chunkedMac.doFinal());
        chunkedMac = null;
        return signature;
    }
}

/*
 * Downloads data over HTTP and turns it into bytes or text. Every request goes through
 * openConnection, which sends it to a gateway address and names the real server in the
 * X-Online-Host header. loadBytes picks one of two byte readers by platform. fetchString and
 * fetchText read a text body and record their progress in the static responseCode and
 * requestLength fields. They pass the received bytes to decodeUtf8Limited, which decodes UTF-8 and
 * resolves HTML entities with parseHexEntity. toUtf8 and encodeSpaces prepare text going the other
 * way.
 */
package com.albedor;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class HttpLoader {

    /**
     * Progress of the last fetchText call. It is -1 before the connection opens, then the negated
     * HTTP status once the server answers, then 0 when the body starts, and it grows by one per
     * character read. A 200 reply with a 5-byte body ends at 5. A value of -200 means the server
     * answered 200 but the body stream could not be opened.
     */
    public static int responseCode = -999;
    public static int requestLength = -999;
    public static HttpLoader instance = new HttpLoader();
    public boolean loaded = false;
    public static String lastUrl = null;
    public static int retryCount = 0;
    public static int counter = 0;
    public static long startMillis = 0;
    public static long endMillis = 0;
    public static long elapsed = 0;
    public static long totalTime = 0;
    public static long lastTime = 0;


    public static byte[] loadBytes(String url) throws IOException {
        byte[] response = null;
        String platformString = System.getProperty("microedition.platform");
        // A null platform property takes the loadBytesHttp path. Only platforms whose name
        // contains the checked text use the length-aware reader.
        boolean isNGage = (platformString != null) && platformString.indexOf("N-GageQD") >= 0;
        if (isNGage) {
            response = loadBytesNGage(url);
        }
        else {
            response = loadBytesHttp(url);
        }
        return response;
    }

    // load bytes with streams and buffer stream
    public static byte[] loadBytesHttp(String url) throws IOException {
        HttpConnection connection = openConnection(url);
        DataInputStream istream = new DataInputStream(connection.openInputStream());
        OutputStream ostream = null;
        // The input stream is opened before the status is checked. Any status other than 200
        // closes both and returns null, so callers get null for error replies as well as for
        // failed reads.
        int returnCode = connection.getResponseCode();
        if (returnCode != HttpConnection.HTTP_OK) {
            istream.close();
            connection.close();
            return null;
        }
        byte[] response = null;
        // An exception while reading leaves response null, which is returned after everything is
        // closed. An IOException from openConnection, openInputStream or getResponseCode is not
        // caught and reaches the caller.
        try {
            // read until the end of the stream
            ByteArrayOutputStream responseStream = new ByteArrayOutputStream();
            boolean eos = false;
            int x = 0;
            int ch;
            // Reads one byte per call until read returns -1.
            while ((((ch = istream.read()) != -1) || (eos == true))) {
                responseStream.write(ch);
                x++;
            }
            response = responseStream.toByteArray();
            responseStream.close();
            responseStream = null;
        } catch (Exception e) {
        }
        if (istream != null) {
            try {
                istream.close();
            } catch (Exception e) {
            }
            istream = null;
        }
        if (ostream != null) {
            try {
                ostream.close();
            } catch (Exception e) {
            }
            ostream = null;
        }
        if (connection != null) {
            try {
                connection.close();
            } catch (Exception e) {
            }
            connection = null;
        }
        return response;
    }

    // load bytes with streams
    public static byte[] loadBytesNGage(String url) throws IOException {
        HttpConnection connection = openConnection(url);
        DataInputStream istream = new DataInputStream(connection.openInputStream());
        OutputStream ostream = null;
        int returnCode = connection.getResponseCode();
        if (returnCode != HttpConnection.HTTP_OK) {
            istream.close();
            connection.close();
            return null;
        }
        // getLength gives -1 when the server sends no Content-Length. A length of 0 or less
        // therefore reads to the end of the stream, while a positive one reads exactly that many
        // bytes.
        int contentLength = (int) connection.getLength();
        byte[] response = null;
        boolean eos = false;
        int x = 0;
        System.out.println("Start Loading image:" + System.currentTimeMillis());
        try {
            // without a known length, read until the end of the stream
            if (contentLength <= 0) {
                ByteArrayOutputStream responseStream = new ByteArrayOutputStream();
                int ch;
                while ((((ch = istream.read()) != -1) || (eos == true))) {
                    responseStream.write(ch);
                    x++;
                }
                response = responseStream.toByteArray();
                responseStream.close();
                responseStream = null;
            } else {
                response = new byte[contentLength];
                // readFully blocks until the whole array is filled and throws EOFException if the
                // stream ends first.
                istream.readFully(response);
            }
        } catch (Exception e) {
            System.out.println("Exception e:" + e);
            // a body cut short is no image
            response = null;
        } finally {
            // The finally block closes the stream and the connection on success and on failure.
            // Each close has its own catch, so one failing close does not skip the next.
            if (istream != null) {
                try {
                    istream.close();
                } catch (Exception e) {
                }
                istream = null;
            }
            if (ostream != null) {
                try {
                    ostream.close();
                } catch (Exception e) {
                }
                ostream = null;
            }
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception e) {
                }
                connection = null;
            }
        }
        System.out.println("End Loading image:" + System.currentTimeMillis());
        return response;
    }

    // loads the response as a string, collecting garbage first when memory is low
    public static String fetchString(String url) throws IOException {
        if (Runtime.getRuntime().freeMemory() < 20000) {
            System.gc();
        }
        if (url == null) {
            return null;
        }
        return fetchText(url);
    }

    public static String fetchText(String url) throws IOException {
        StringBuffer responseText = new StringBuffer();
        HttpConnection connection = null;
        InputStream istream = null;
        OutputStream ostream = null;
        System.out.println("Request:\n" + url);
        try {
            requestLength = url.length();
            responseCode = -1;
            connection = openConnection(url);
            responseCode = -2;
            responseCode = -3;
            // the response code is kept negative while the body is not read
            responseCode = -1 * connection.getResponseCode();
            istream = connection.openDataInputStream();
            responseCode = 0;
            // contentLength is fixed at -1 here, so the body is always read by the loop that runs
            // to the end of the stream.
            long contentLength = -1;
            int ch;
            if (contentLength != -1) {
                for (int i = 0; i < contentLength; i++) {
                    if ((ch = istream.read()) != -1) {
                        responseText.append((char) ch);
                        responseCode++;
                    }
                }
            } else {
                while (((ch = istream.read()) != -1)) {
                    // read returns 0 to 255, so each byte is stored as a char of the same value.
                    // Bytes 0xC3 0xA9 become chars 195 and 169, which the copy at the end turns
                    // back into bytes that decode to 'é'.
                    responseText.append((char) ch);
                    responseCode++;
                }
            }
        } catch (Exception e) {
        }
        // Exceptions during the read are swallowed, so whatever text arrived before the failure is
        // still decoded and returned. responseCode tells how far the request got.
        if (istream != null) {
            try {
                istream.close();
            } catch (Exception e) {
            }
            istream = null;
        }
        if (ostream != null) {
            try {
                ostream.close();
            } catch (Exception e) {
            }
            ostream = null;
        }
        if (connection != null) {
            try {
                connection.close();
            } catch (Exception e) {
            }
            connection = null;
        }
        // decode the received bytes as UTF-8; each char goes back to its byte, not through the
        // default charset
        byte[] raw = new byte[responseText.length()];
        for (int k = 0; k < raw.length; k++) {
            raw[k] = (byte) responseText.charAt(k);
        }
        return decodeUtf8(raw);
    }

    // encode spaces
    public static String encodeSpaces(String s) {
        String space = "%20";
        int spacePos = -1;
        if (s == null) {
            return null;
        }
        // Leading and trailing spaces are trimmed rather than encoded, so " a b " becomes "a%20b".
        // The loop searches from the start each time and ends because the inserted %20 holds no
        // space.
        s = s.trim();
        spacePos = s.indexOf(" ");
        while (spacePos >= 0) {
            s = s.substring(0, spacePos) + space + s.substring(spacePos + 1);
            spacePos = s.indexOf(" ");
        }
        return s;
    }

    // Encodes the characters as UTF-8
    public static byte[] toUtf8(char[] c) {
        byte[] buffer = null;
        byte[] result = null;
        if (c == null) {
            return null;
        }
        // Six bytes per char covers the longest branch. The used part, counted by i, is copied
        // into an exact-length array at the end, and an empty input gives an empty array.
        buffer = new byte[c.length * 6];
        int i = 0;
        int j = 0;
        for (j = 0; j < c.length; j++) {
            // Each branch tests how many significant bits the char has. For 'é' (0xE9), >>7 gives
            // 1 and >>11 gives 0, so the two-byte branch writes 0xC0|3 = 0xC3 and 0x80|0x29 =
            // 0xA9.
            if ((c[j] >> 7) == 0x0000) {
                // code takes maximum 7 bits
                buffer[i] = (byte) (c[j] & 0x7F);
                i++;
            } else if ((c[j] >> 11) == 0x0000) {
                // code takes maximum 11 bits
                buffer[i] = (byte) (0xC0 | ((c[j] >> 6) & 0x1F));
                buffer[i + 1] = (byte) (0x80 | (c[j] & 0x3F));
                i = i + 2;
            } else if ((c[j] >> 16) == 0x0000) {
                // code takes maximum 16 bits
                buffer[i] = (byte) (0xE0 | ((c[j] >> 12) & 0x0F));
                // For '€' (0x20AC) the three bytes are 0xE2, 0x82 and 0xAC.
                buffer[i + 1] = (byte) (0x80 | ((c[j] >> 6) & 0x3F));
                buffer[i + 2] = (byte) (0x80 | (c[j] & 0x3F));
                i = i + 3;
            } else if ((c[j] >> 21) == 0x0000) {
                // code takes maximum 21 bits
                buffer[i] = (byte) (0xF0 | ((c[j] >> 18) & 0x07));
                buffer[i + 1] = (byte) (0x80 | ((c[j] >> 12) & 0x3F));
                buffer[i + 2] = (byte) (0x80 | ((c[j] >> 6) & 0x3F));
                buffer[i + 3] = (byte) (0x80 | (c[j] & 0x3F));
                i = i + 4;
            } else if ((c[j] >> 26) == 0x0000) {
                //code takes maximum 26 bits
                buffer[i] = (byte) (0xF8 | ((c[j] >> 24) & 0x03));
                buffer[i + 1] = (byte) (0x80 | ((c[j] >> 18) & 0x3F));
                buffer[i + 2] = (byte) (0x80 | ((c[j] >> 12) & 0x3F));
                buffer[i + 3] = (byte) (0x80 | ((c[j] >> 6) & 0x3F));
                buffer[i + 4] = (byte) (0x80 | (c[j] & 0x3F));
                i = i + 5;
            } else if ((c[j] >> 31) == 0x0000) {
                // code takes maximum 31 bits
                buffer[i] = (byte) (0xFC | ((c[j] >> 30) & 0x01));
                buffer[i + 1] = (byte) (0x80 | ((c[j] >> 24) & 0x3F));
                buffer[i + 2] = (byte) (0x80 | ((c[j] >> 18) & 0x3F));
                buffer[i + 3] = (byte) (0x80 | ((c[j] >> 12) & 0x3F));
                buffer[i + 4] = (byte) (0x80 | ((c[j] >> 6) & 0x3F));
                buffer[i + 5] = (byte) (0x80 | (c[j] & 0x3F));
                i = i + 6;
            }
        }
        result = new byte[i];
        for (j = 0; j < i; j++) {
            result[j] = buffer[j];
        }
        buffer = null;
        return result;
    }

    // Decodes UTF-8 and HTML escapes into a unicode string
    public static String decodeUtf8(byte[] data) {
        return decodeUtf8Limited(data, data.length);
    }

    /**
     * Decodes at most maxLength bytes. Known sequences from '&' to ';' become characters, others
     * stay as text, and malformed multi-byte input becomes "?". Null data gives "".
     */
    public static String decodeUtf8Limited(byte[] data, int maxLength) {
        StringBuffer sb = null;
        char c = (char) 0x0000;
        char c1 = (char) 0x0000;
        char c2 = (char) 0x0000;
        char c3 = (char) 0x0000;
        char c4 = (char) 0x0000;
        char c5 = (char) 0x0000;
        char c6 = (char) 0x0000;
        
        // entity reference is active
        boolean isEntityReference = false;
        // Null data returns an empty string, not null, so callers can append the result directly.
        if (data == null) {
            return "";
        }
        sb = new StringBuffer();
        // Building of an escape sequence
        StringBuffer escapeSequence = null;
        int i;
        // Both bounds apply, so a maxLength larger than the array stops at the array's end. A
        // multi-byte character that starts before maxLength still reads its continuation bytes
        // past it, because those checks use data.length.
        for (i = 0; (i < data.length) && (i < maxLength); i++) {
            // An open sequence is given up when a non-ASCII byte arrives or when it already holds
            // more than 8 characters. For example, "&abcdefgh" (9 characters) is flushed as text
            // when the next byte comes, and that byte is then handled on its own.
            if ((isEntityReference) && ((((data[i] & 0x80)!=0x0000)) || (escapeSequence.length() > 8))) {
                // not an escape sequence: emit it as plain text
                sb = sb.append(escapeSequence);
                escapeSequence = null;
                isEntityReference = false;
            }
            if ((data[i] & 0x80) == 0x0000) {
                c = (char) data[i];
                // '&' (0x26) opens a sequence, and every following ASCII byte joins it until ';'
                // (0x3B). A ';' with no open sequence is copied as it is.
                if ((isEntityReference) || (c == 0x0026)) {
                    // build escape sequence
                    if (escapeSequence == null) {
                        escapeSequence = new StringBuffer("");
                    }
                    if (c == 0x003B) {
                        // end sign of an escape sequence
                        escapeSequence = escapeSequence.append(new Character(c));
                        isEntityReference = false;
                        // checking the escape sequence
                        if (escapeSequence.length() >= 4) {
                            String ent = escapeSequence.toString();
                            escapeSequence = null;
                            if (ent.equals("&nbsp;")) {
                                sb.append(" ");
                            } else if (ent.equals("&gt;")) {
                                sb.append(">");
                            } else if (ent.equals("&lt;")) {
                                sb.append("<");
                            } else if (ent.equals("&amp;")) {
                                sb.append("&");
                            } else {
                                // otherwise treat it as a character reference; anything else stays
                                // as text
                                Character ch = parseHexEntity(ent);
                                sb.append(ch != null ? ch.toString() : ent);
                            }
                        } else if (escapeSequence.length() >= 0) {
                            // convert HEX to unicode (single sign)
                            Character ch = parseHexEntity(escapeSequence.toString());
                            sb.append(ch != null ? ch.toString() : escapeSequence.toString());
                            escapeSequence = null;
                        }
                        isEntityReference = false;
                    } else {
                        // additional sign for escape sequence
                        if (escapeSequence == null) {
                            escapeSequence = new StringBuffer("");
                        }
                        escapeSequence = escapeSequence.append(new Character(c));
                        isEntityReference = true;
                    }
                } else {
                    // One byte converted (direct data transfer)
                    sb.append(new Character(c));
                }
            } else if ((data[i] & 0xE0) == 0x00C0) {
                // one converted with following byte
                if ((data.length > (i + 1)) && ((data[i + 1] & 0xC0) == 0x0080)) {
                    // two bytes
                    c1 = (char) ((char) (data[i] & 0x1F) << 6);
                    c2 = (char) (data[i + 1] & 0x3F);
                    // A lead byte 110xxxxx needs one continuation byte 10xxxxxx. 0xC3 0xA9 gives
                    // (3 << 6) | 0x29 = 0xE9, which is 'é'. Without a valid continuation byte, "?"
                    // is written and the next byte is decoded on its own.
                    c = (char) (c1 | c2);
                    sb.append(new Character(c));
                    // Skips the continuation byte already used, on top of the loop's own
                    // increment.
                    i = i + 1;
                } else {
                    //double code without following byte
                    sb.append("?");
                }
            } else if ((data[i] & 0xF0) == 0x00E0) {
                // A lead byte 1110xxxx needs two continuation bytes. 0xE2 0x82 0xAC gives 0x2000 |
                // 0x80 | 0x2C = 0x20AC, which is '€'.
                if ((data.length > (i + 2)) && ((data[i + 1] & 0xC0) == 0x0080) && ((data[i + 2] & 0xC0) == 0x0080)) {
                    // three byte character
                    c1 = (char) ((char) (data[i] & 0x0F) << 12);
                    c2 = (char) ((char) (data[i + 1] & 0x3F) << 6);
                    c3 = (char) (data[i + 2] & 0x3F);
                    c = (char) (c1 | c2 | c3);
                    sb.append(new Character(c));
                    i = i + 2;
                } else {
                    sb.append("?");
                }
            } else if ((data[i] & 0xF8) == 0x00F0) {
                if ((data.length > (i + 3)) && ((data[i + 1] & 0xC0) == 0x0080) && ((data[i + 2] & 0xC0) == 0x0080) && ((data[i + 3] & 0xC0) == 0x0080)) {
                    // four byte character: above 0xFFFF, so it becomes a surrogate pair
                    int cp = ((data[i] & 0x07) << 18) | ((data[i + 1] & 0x3F) << 12) | ((data[i + 2] & 0x3F) << 6) | (data[i + 3] & 0x3F);
                    // For cp 0x1F600 this gives 0xD800 + (0xF600 >> 10) = 0xD83D, then 0xDC00 +
                    // 0x200 = 0xDE00.
                    sb.append((char) (0xD800 + ((cp - 0x10000) >> 10)));
                    sb.append((char) (0xDC00 + (cp & 0x3FF)));
                    i = i + 3;
                } else {
                    sb.append("?");
                }
            } else if ((data[i] & 0xFC) == 0x00F8) {
                if ((data.length > (i + 4)) && ((data[i + 1] & 0xC0) == 0x0080) && ((data[i + 2] & 0xC0) == 0x0080) && ((data[i + 3] & 0xC0) == 0x0080) && ((data[i + 4] & 0xC0) == 0x0080)) {
                    // five byte character
                    c1 = (char) ((char) (data[i] & 0x03) << 24);
                    c2 = (char) ((char) (data[i + 1] & 0x3F) << 18);
                    c3 = (char) ((char) (data[i + 2] & 0x3F) << 12);
                    c4 = (char) ((char) (data[i + 3] & 0x3F) << 6);
                    c5 = (char) (data[i + 4] & 0x3F);
                    c = (char) (c1 | c2 | c3 | c4 | c5);
                    sb.append(new Character(c));
                    i = i + 4;
                } else {
                    sb.append("?");
                }
            } else if ((data[i] & 0xFE) == 0x00FC) {
                // six byte character
                if ((data.length > i + 5) && ((data[i + 1] & 0xC0) == 0x0080) && ((data[i + 2] & 0xC0) == 0x0080) && ((data[i + 3] & 0xC0) == 0x0080) && ((data[i + 4] & 0xC0) == 0x0080) && ((data[i + 5] & 0xC0) == 0x0080)) {
                    c1 = (char) ((char) (data[i] & 0x03) << 30);
                    c2 = (char) ((char) (data[i + 1] & 0x3F) << 24);
                    c3 = (char) ((char) (data[i + 2] & 0x3F) << 18);
                    c4 = (char) ((char) (data[i + 3] & 0x3F) << 12);
                    c5 = (char) ((char) (data[i + 4] & 0x3F) << 6);
                    c6 = (char) (data[i + 5] & 0x3F);
                    c = (char) (c1 | c2 | c3 | c4 | c5 | c6);
                    sb.append(new Character(c));
                    i = i + 5;
                } else {
                    sb.append("?");
                }
            } else {
                // Byte does not fill the conditions
                sb.append("?");
            }
        }
        // a sequence still open at the end is plain text
        if (isEntityReference) {
            sb.append(escapeSequence);
        }
        if (sb == null) {
            return null;
        }
        String text = sb.toString();
        sb.delete(0, sb.length());
        sb = null;
        return text;
    }

    // Parses a "&#xHHHH;" or "&#NNNN;" reference; null if the sequence has no "&#"
    public static Character parseHexEntity(String escapeSequence) {
        int refStart = 0;
        int refEnd = 0;
        String digits = null;
        Character returnValue = null;
        refStart = escapeSequence.indexOf("&#");
        if (refStart >= 0) {
            // "&#x" starts a hex reference, "&#" alone a decimal one
            int radix = (escapeSequence.indexOf("&#x") == refStart) ? 16 : 10;
            refEnd = escapeSequence.indexOf(";", refStart);
            if (refEnd >= 0) {
                try {
                    // The digits run from after "&#x" or "&#" to the first ';'. "&#x41;" gives
                    // "41" read in base 16, and "&#65;" gives "65" in base 10, both 'A'. Only a
                    // lowercase x marks hex, so "&#X41;" fails in base 10 and gives '?', as do
                    // empty digits.
                    digits = escapeSequence.substring(refStart + (radix == 16 ? 3 : 2), refEnd);
                    returnValue = new Character((char) Integer.parseInt(digits, radix));
                } catch (Exception e) {
                    returnValue = new Character('?');
                }
            }
        }
        return returnValue;
    }

    public static HttpConnection openConnection(String url) throws IOException {
        HttpConnection connection = null;
        int i, j;
        String targetServer = null;
        String targetPath = null;
        String targetUrl = null;
        String host = null;
        // For a URL whose host part is h and path /x, targetServer becomes "h:80" and targetPath
        // "/x". A port is added only when none is given, and with no '/' after the host the path
        // is empty.
        if ((url != null) && (url.indexOf("http://") >= 0)) {
            // find server and path
            i = url.indexOf("http://") + "http://".length();
            j = url.indexOf("/", i);
            if (j < 0) {
                j = url.length();
            }
            targetServer = url.substring(i, j);
            if (targetServer.indexOf(":") < 0) {
                targetServer = targetServer + ":80";
            }
            targetPath = url.substring(j);
            // the request goes through the gateway (setting "gateway", 10.0.0.172:80 when unset),
            // the real host is sent in X-Online-Host
            String gateway = System.getProperty("gateway");
            targetUrl = "http://" + (gateway != null ? gateway : "10.0.0.172:80") + targetPath;
            host = targetServer;
        } else {
            host = "*.*.*.*:*";
        }
        // Request headers can only be set before the connection is opened for reading. They are
        // therefore all set here, before any caller asks for the status or the input stream. The
        // third argument asks for timeout exceptions.
        connection = (HttpConnection) Connector.open(targetUrl, Connector.READ, true);
        connection.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
        connection.setRequestProperty("Content-Language", "en-US");
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        connection.setRequestProperty("X-Online-Host", host);
        connection.setRequestProperty("Connection", "close");
        return connection;
    }
}

/*
 * Builds a multipart/form-data body in memory. Each add call appends one part framed by a random
 * boundary; toByteArray then copies the parts and appends the closing delimiter without altering
 * them, so it can be called more than once. The content type must come from the same object
 * because it carries that boundary.
 */
package com.calderio.met.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.UUID;

/**
 * multipart/form-data 请求体：文字段为 UTF-8，文件段带 filename 与 image/jpeg
 */
public class MultipartEntity {

    private static final String CRLF = "\r\n";
    /**
     * A fresh random boundary per entity keeps it from matching bytes inside the parts.
     */
    private final String boundary = "----MET" + UUID.randomUUID().toString().replace("-", "");
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public String getContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    public void addStringPart(String name, String value) {
        writePart("Content-Disposition: form-data; name=\"" + name + "\"" + CRLF
                + "Content-Type: text/plain; charset=UTF-8" + CRLF, bytes(value));
    }

    public void addBinaryPart(String name, byte[] data) {
        // The filename is the field name plus .jpg, so the image part becomes image.jpg, always
        // typed image/jpeg.
        writePart("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + name + ".jpg\"" + CRLF
                + "Content-Type: image/jpeg" + CRLF, data);
    }

    /**
     * 全部段之后加上结束分隔符
     */
    public byte[] toByteArray() {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        try {
            out.writeTo(all);
            all.write(bytes("--" + boundary + "--" + CRLF));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return all.toByteArray();
    }

    /**
     * Writes one part as --boundary CRLF, the headers, a blank line, the data, then CRLF; the
     * blank line ends the headers.
     */
    private void writePart(String headers, byte[] data) {
        try {
            out.write(bytes("--" + boundary + CRLF + headers + CRLF));
            out.write(data);
            out.write(bytes(CRLF));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static byte[] bytes(String text) {
        try {
            return text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always available on Java, so this is not expected to be reached.
            throw new RuntimeException(e);
        }
    }
}

/*
 * Checks three shared codecs against standard references. Base64 output is compared with the JDK
 * encoder, an encrypted form string is opened with a plain AES/CBC/PKCS5 decryption, and a
 * DocumentObject tree is carried through write and read.
 */
package com.sellalin.common;

import static org.junit.Assert.assertEquals;

import com.sellalin.common.codec.Base64;
import com.sellalin.common.dom.DocumentObject;
import com.sellalin.common.locale.EncryptionUtils;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CodecTest {

    @Test
    public void base64MatchesTheStandardEncoding() {
        byte[] data = new byte[100];
        // Values of i * 7 pass 127 and wrap to negative bytes. 100 bytes leave one byte over after
        // 33 full groups, so the output ends in two padding characters.
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7);
        String encoded = new String(Base64.encode(data), StandardCharsets.US_ASCII);
        assertEquals(java.util.Base64.getEncoder().encodeToString(data), encoded);
    }

    @Test
    public void encryptedFieldDecryptsWithTheSameKey() throws Exception {
        String key = "0123456789abcdef", iv = "fedcba9876543210";
        String sent = EncryptionUtils.encrypt("username=ann&password=p&w", true, key, iv);
        // The result is undone in reverse order: URL-decode, then Base64 with the MIME decoder,
        // which skips line breaks, then AES with the same 16-byte key and IV. The & and = in the
        // form must come back unchanged.
        byte[] cipherText = java.util.Base64.getMimeDecoder().decode(URLDecoder.decode(sent, "UTF-8"));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(), "AES"), new IvParameterSpec(iv.getBytes()));
        assertEquals("username=ann&password=p&w", new String(cipher.doFinal(cipherText), StandardCharsets.UTF_8));
    }

    @Test
    public void documentTreeSurvivesWriteAndRead() throws Exception {
        DocumentObject root = new DocumentObject("users");
        DocumentObject child = new DocumentObject("user");
        child.setId(42);
        root.addChild(child);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        root.write(out);
        DocumentObject copy = DocumentObject.read(new ByteArrayInputStream(out.toByteArray()));
        assertEquals(42, copy.findDocumentObject("user", 42).getId());
    }
}

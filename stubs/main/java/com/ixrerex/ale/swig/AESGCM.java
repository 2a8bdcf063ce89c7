// Replacement for the native AES-GCM library: real AES-GCM (12-byte IV, 16-byte tag after the ciphertext) through javax.crypto; mode 0 decrypts.
package com.ixrerex.ale.swig;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESGCM {
    private static final int TAG_LENGTH = 16;

    private byte[] key;
    private byte[] iv;
    private int mode;
    // ctr hands the plaintext out as it arrives; gcm checks the tag at finish.
    private Cipher ctr;
    private Cipher gcm;
    // The last TAG_LENGTH bytes seen so far may be the tag, so they are held back.
    private byte[] held = new byte[0];

    public void setKey(byte[] key) { this.key = key.clone(); }

    public void setIV(byte[] iv) { this.iv = iv.clone(); }

    public void setMode(int mode) { this.mode = mode; }

    public void init() {
        if (mode != 0) throw new UnsupportedOperationException("only mode 0 (decrypt) is used");
        try {
            SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
            gcm = Cipher.getInstance("AES/GCM/NoPadding");
            gcm.init(Cipher.DECRYPT_MODE, keySpec, new GCMParameterSpec(TAG_LENGTH * 8, iv));
            // GCM encrypts its data with AES-CTR starting at IV || 2.
            byte[] counter = Arrays.copyOf(iv, 16);
            counter[15] = 2;
            ctr = Cipher.getInstance("AES/CTR/NoPadding");
            ctr.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(counter));
            held = new byte[0];
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Decrypts inLength bytes of in into out at outOffset and returns the number of bytes written. */
    public int update(byte[] in, int inLength, byte[] out, int outOffset) {
        gcm.update(in, 0, inLength);
        byte[] all = new byte[held.length + inLength];
        System.arraycopy(held, 0, all, 0, held.length);
        System.arraycopy(in, 0, all, held.length, inLength);
        int ready = Math.max(0, all.length - TAG_LENGTH);
        held = Arrays.copyOfRange(all, ready, all.length);
        if (ready == 0) return 0;
        byte[] plain = ctr.update(all, 0, ready);
        System.arraycopy(plain, 0, out, outOffset, plain.length);
        return plain.length;
    }

    /** Checks the tag; a wrong key, IV or altered data throws. */
    public int finish(byte[] out, int outOffset) throws IOException {
        try {
            gcm.doFinal();
            return 0;
        } catch (GeneralSecurityException e) {
            throw new IOException("AES-GCM authentication failed", e);
        }
    }
}

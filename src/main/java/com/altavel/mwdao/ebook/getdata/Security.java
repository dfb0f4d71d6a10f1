/*
 * Decrypts and encrypts book data with AES in CBC mode without padding, all through one lazily
 * created static Cipher that each method re-initialises before use. decrypt reads a 16-byte IV
 * from the front of the input, then strips a 4-byte little-endian length prefix from the plaintext
 * using getLength. decrypturl and encrypt use a fixed IV built from a string's bytes. encrypt
 * returns its ciphertext as lowercase hex through convertByteToString.
 */
package com.altavel.mwdao.ebook.getdata;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Security {
    private static Cipher cipher;
    private static String key = "KEY_PLACEHOLDER_";

    /**
     * Holds the class lock while it uses the shared cipher. Input must be the 16 IV bytes followed
     * by ciphertext whose length is a multiple of 16, or doFinal throws. Any exception is printed
     * and null is returned.
     */
    public static synchronized byte[] decrypt(byte[] data) {
        try {
            if (cipher == null)
                cipher = Cipher.getInstance("AES/CBC/NoPadding");

            SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes(),
                    "AES");
            byte[] ivData = new byte[16];
            System.arraycopy(data, 0, ivData, 0, 16);

            IvParameterSpec ivspec = new IvParameterSpec(ivData);

            cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivspec);
            byte[] bk = cipher.doFinal(data, 16, data.length - 16);

            // The first 4 plaintext bytes give the payload length, and the payload follows them,
            // so the copy starts at offset 4.
            int i = getLength(bk);
            byte[] res = new byte[i];

            System.arraycopy(bk, 4, res, 0, i);
            return res;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Decrypts the whole input with no IV prefix and no length prefix. The IV string must give 16
     * bytes or init throws; on any failure it returns null.
     */
    public static byte[] decrypturl(byte[] data) {
        try {
            if (cipher == null)
                cipher = Cipher.getInstance("AES/CBC/NoPadding");
            SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes(), "AES");
            String password = "pansoremword2009";
            IvParameterSpec ivspec = new IvParameterSpec(password.getBytes());

            cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivspec);
            return cipher.doFinal(data, 0, data.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String encrypt(byte[] data) {
        try {
            // NoPadding 要求加密长度必须是16的倍数
            byte[] nd = new byte[data.length + 16];
            System.arraycopy(data, 0, nd, 0, data.length);
            if (cipher == null)
                cipher = Cipher.getInstance("AES/CBC/NoPadding");
            SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes(), "AES");
            String password = "pansoremword2009";
            IvParameterSpec ivspec = new IvParameterSpec(password.getBytes());

            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivspec);
            byte[] finalData = cipher.doFinal(nd, 0, (nd.length / 16) * 16);
            return convertByteToString(finalData);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Writes two characters per byte, high nibble first. 'W' plus 10 is 'a', so digits 10 to 15
     * become a to f; 0xAF gives "af".
     */
    public static String convertByteToString(byte[] b) {
        StringBuffer sb = new StringBuffer();
        for (byte x : b) {

            int myChar = ((x >> 4) & 0x0F);
            if (myChar >= 10)
                myChar = myChar + 'W';
            else
                myChar = myChar + '0';
            sb.append((char) myChar);

            myChar = (x & 0x0F);
            if (myChar >= 10)
                myChar = myChar + 'W';
            else
                myChar = myChar + '0';
            sb.append((char) myChar);
        }
        return sb.toString();
    }

    static int getLength(byte[] res) {
        // Assembles a little-endian int from bytes 0 to 3, masking the lower three so sign
        // extension can't leak. The bytes 05 01 00 00 give 261.
        int targets = (res[0] & 255) | ((res[1] << 8) & 65280)
                | ((res[2] << 24) >>> 8) | (res[3] << 24);// 转换成int类型
        return targets;
    }

}

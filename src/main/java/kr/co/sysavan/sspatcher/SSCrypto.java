/*
 * Password-based AES encryption of strings and byte arrays. An instance holds one IV and one salt,
 * either supplied and length-checked by the constructor or generated lazily on first use, and
 * reuses them for every operation. Keys come from PBKDF2 over the password and salt and are cached
 * per instance. Text output is "]"-separated hex, either "]cipher" or "]cipher]iv]salt", and
 * decryptText parses both, falling back to the instance's own IV and salt for missing fields.
 * Strings not starting with "]" go to the nested CipherUtil, which handles Base64-wrapped hex with
 * a key fitted from the raw password bytes.
 */
package kr.co.sysavan.sspatcher;

import android.text.TextUtils;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class SSCrypto {
    private static final String TAG = "SSCrypto";

    /**
     * The 16-byte IV matches the AES block size that CBC requires.
     */
    private static final int SALT_LENGTH = 32;
    private static final int IV_LENGTH = 16;

    /**
     * Null until set by the constructor or by the first getIv or getSalt call, then fixed for the
     * instance, so all encryptions from one instance share the IV and salt.
     */
    private byte[] iv = null; // initialization vector
    private byte[] salt = null; // for password hash
    /**
     * Maps cacheKeyOf(password, salt) to derived keys, so PBKDF2 runs once per distinct pair.
     * Entries are never removed.
     */
    private HashMap<String, SecretKey> keyCache;

    public SSCrypto() {
        keyCache = new HashMap<String, SecretKey>();
    }

    /**
     * Wrong lengths are rejected with IllegalStateException. The arrays are stored by reference,
     * so later changes by the caller are visible here.
     */
    public SSCrypto(byte[] _iv, byte[] _salt) {
        if (_iv == null || _iv.length != IV_LENGTH) {
            throw new IllegalStateException("SSCrypto invalid iv");
        }
        iv = _iv;

        if (_salt == null || _salt.length != SALT_LENGTH) {
            throw new IllegalStateException("SSCrypto invalid salt");
        }
        salt = _salt;

        keyCache = new HashMap<String, SecretKey>();
    }

    public static byte[] randomBytes(int length) {
        byte[] b = new byte[length];
        SecureRandom random = new SecureRandom();
        random.nextBytes(b);
        return b;
    }

    /**
     * CBC with PKCS7 padding, one routine for both directions. Output rounds up to the next
     * 16-byte block: 5 bytes become 16, and 16 bytes become 32. Any GeneralSecurityException, such
     * as bad padding on decrypt, is rethrown unchecked.
     */
    private static byte[] aesCrypt(byte[] plainData, SecretKey key, byte[] iv, boolean isEncrypt) {
        try {
            Cipher c = Cipher.getInstance("AES/CBC/PKCS7PADDING");
            c.init(isEncrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
            return c.doFinal(plainData);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException("This is unconceivable!", e);
        }
    }

    public static byte[] aesEncrypt(byte[] plainData, SecretKey enckey, byte[] iv) {
        return aesCrypt(plainData, enckey, iv, true);
    }

    public static byte[] aesDecrypt(byte[] cipherData, SecretKey deckey, byte[] iv) {
        return aesCrypt(cipherData, deckey, iv, false);
    }

    /**
     * Hashes the password bytes in the platform default charset followed by the salt, then turns
     * the raw digest into a String using default-charset decoding. If SHA-256 is unavailable, the
     * key is the password followed by the hex of the salt.
     */
    private static String cacheKeyOf(String password, byte[] salt) {
        byte[] passbytes = password.getBytes();
        String hash = null;
        try {
            MessageDigest digester = MessageDigest.getInstance("SHA-256");
            digester.update(password.getBytes());
            digester.update(salt);
            hash = new String(digester.digest());
        } catch (NoSuchAlgorithmException e) {
            hash = password + CipherUtil.toHex(salt);
        }
        return hash;
    }

    /**
     * Derives a key with PBKDF2WithHmacSHA1, 100 iterations and 256-bit output, used as an AES
     * key. On failure the trace is printed and null is returned without caching, so a later call
     * tries again.
     */
    public synchronized SecretKey deriveKey(String password, byte[] salt) {
        String keystring = cacheKeyOf(password, salt);
        SecretKey seckey = keyCache.get(keystring);
        if (seckey == null) {
            PBEKeySpec keySpec = new PBEKeySpec(password.toCharArray(), salt, 100, 256);

            try {
                SecretKeyFactory keyfactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
                byte[] keybytes = keyfactory.generateSecret(keySpec).getEncoded();
                seckey = new SecretKeySpec(keybytes, "AES");
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (seckey != null) {
                keyCache.put(keystring, seckey);
            }
        }

        return seckey;
    }

    /**
     * Produces "]" plus uppercase hex of the ciphertext, with no IV or salt. Only an instance
     * holding the same IV and salt can decrypt it, because decryptText falls back to the instance
     * values. For example, 5 UTF-8 bytes become 16 cipher bytes, giving "]" followed by 32 hex
     * characters. Empty or null input gives null.
     */
    public synchronized String encryptCompact(String password, String plainText) throws UnsupportedEncodingException {
        if (TextUtils.isEmpty(plainText)) {
            return null;
        }

        byte[] plainBytes = plainText.getBytes("UTF-8");
        byte[] salt = getSalt();
        byte[] iv = getIv();
        SecretKey key = deriveKey(password, salt);
        String result = "]";
        byte[] cipherBytes = aesEncrypt(plainBytes, key, iv);
        result += CipherUtil.toHex(cipherBytes);
        return result;
    }

    /**
     * Appends the IV and salt so any instance can decrypt the result. The layout is "]" + cipher
     * hex + "]" + 32 hex characters of IV + "]" + 64 hex characters of salt.
     */
    public synchronized String encryptText(String password, String plainText) throws UnsupportedEncodingException {
        if (TextUtils.isEmpty(plainText)) {
            return null;
        }

        byte[] plainBytes = plainText.getBytes("UTF-8");
        byte[] salt = getSalt();
        byte[] iv = getIv();
        SecretKey key = deriveKey(password, salt);
        String result = "]";
        byte[] cipherBytes = aesEncrypt(plainBytes, key, iv);
        result += CipherUtil.toHex(cipherBytes);
        result += "]";
        result += CipherUtil.toHex(iv);
        result += "]";
        result += CipherUtil.toHex(salt);
        return result;
    }

    /**
     * Uses the instance's IV and salt and adds no header, so the bytes decrypt only with the same
     * IV, salt and password. The method itself is not synchronized, but getSalt, getIv and
     * deriveKey are.
     */
    public byte[] encryptBytes(String password, byte[] plainBytes) {
        byte[] salt = getSalt();
        byte[] iv = getIv();
        SecretKey key = deriveKey(password, salt);
        return aesEncrypt(plainBytes, key, iv);
    }

    public byte[] decryptBytes(String password, byte[] cipherBytes) {
        byte[] salt = getSalt();
        byte[] iv = getIv();
        SecretKey key = deriveKey(password, salt);
        return aesDecrypt(cipherBytes, key, iv);
    }

    public synchronized String decryptText(String password, String cipherString) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (TextUtils.isEmpty(cipherString)) {
            return null;
        }

        String plainText = null;

        if (cipherString.startsWith("]")) {
            // The leading "]" makes tokens[0] empty. tokens[1] is the ciphertext, and tokens[2]
            // and tokens[3] are the optional IV and salt. A compact string "]AB..." splits into
            // two tokens, so both IV and salt come from this instance.
            String[] tokens = cipherString.split("]");

            byte[] cipherBytes = CipherUtil.fromHex(tokens[1]);
            byte[] decryIv = this.iv;
            byte[] decrySalt = this.salt;

            if (tokens.length >= 3 && !TextUtils.isEmpty(tokens[2])) {
                decryIv = CipherUtil.fromHex(tokens[2]);
            }
            if (tokens.length >= 4 && !TextUtils.isEmpty(tokens[3])) {
                decrySalt = CipherUtil.fromHex(tokens[3]);
            }

            SecretKey key = deriveKey(password, decrySalt);
            byte[] plainBytes = aesDecrypt(cipherBytes, key, decryIv);
            plainText = new String(plainBytes, "UTF-8");
        } else { // Base64-wrapped hex format handled by CipherUtil
            // Anything not starting with "]" is treated as the CipherUtil format produced by
            // encryptToBase64.
            plainText = CipherUtil.decryptToString(password, cipherString);
        }
        return plainText;
    }

    /**
     * Generates the IV once and then returns that same array. Synchronization keeps two threads
     * from generating different values.
     */
    public synchronized byte[] getIv() {
        if (iv != null) {
            return iv;
        }

        iv = randomBytes(IV_LENGTH);
        return iv;
    }

    /**
     * Lazily generated once under the instance lock, like getIv.
     */
    public synchronized byte[] getSalt() {
        if (salt != null) {
            return salt;
        }

        salt = randomBytes(SALT_LENGTH);
        return salt;
    }

    /**
     * Static helpers that build the key from the raw bytes of a string, passed through
     * KeyDerive.fitLength with a target length of 32, rather than through PBKDF2.
     */
    public static class CipherUtil {
        private static final byte[] secretKeyBytes = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        private static final String HEX_DIGITS = "0123456789ABCDEF";

        private static SecretKey toAesKey(byte[] keyBytes) {
            keyBytes = KeyDerive.fitLength(keyBytes, 32);
            SecretKey secretKey = new SecretKeySpec(keyBytes, "AES");
            return secretKey;
        }

        private static byte[] aesEncrypt(SecretKey secretKey, byte[] planBytes)
                throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
                NoSuchPaddingException {
            // The bare "AES" transformation uses the provider's default mode and padding, and no
            // IV is supplied.
            Cipher c = Cipher.getInstance("AES");
            c.init(Cipher.ENCRYPT_MODE, secretKey);
            byte[] ret = c.doFinal(planBytes);
            return ret;
        }

        private static byte[] aesDecrypt(SecretKey secretKey, byte[] encryBytes)
                throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
                NoSuchPaddingException {
            Cipher c = Cipher.getInstance("AES");
            c.init(Cipher.DECRYPT_MODE, secretKey);
            byte[] ret = c.doFinal(encryBytes);
            return ret;
        }

        public static byte[] encryptWithKey(String key, byte[] planBytes)
                throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
                NoSuchPaddingException {
            SecretKey secretKey = toAesKey(key.getBytes());
            return aesEncrypt(secretKey, planBytes);
        }

        public static byte[] decryptWithKey(String key, byte[] encryBytes)
                throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
                NoSuchPaddingException {
            SecretKey secretKey = toAesKey(key.getBytes());
            return aesDecrypt(secretKey, encryBytes);
        }

        /**
         * Pipeline: default-charset bytes, AES, uppercase hex, then Base64 of the hex text.
         * Base64.DEFAULT inserts line breaks into longer output. Empty or null text gives null.
         */
        public static String encryptToBase64(String key, String planText)
                throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
                NoSuchPaddingException {
            if (TextUtils.isEmpty(planText)) {
                return null;
            }

            SecretKey secretKey = toAesKey(key.getBytes());

            byte[] encodedBytes = aesEncrypt(secretKey, planText.getBytes());

            String byteToHex = toHex(encodedBytes);

            String byteToBase64 = new String(Base64.encodeToString(byteToHex.getBytes(), Base64.DEFAULT));

            return byteToBase64;
        }

        /**
         * Reverses encryptToBase64: Base64 decode to hex text, hex to bytes, AES decrypt, then a
         * default-charset string.
         */
        public static String decryptToString(String key, String encryText)
                throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
                NoSuchPaddingException {
            if (TextUtils.isEmpty(encryText)) {
                return null;
            }

            byte[] keyBytes = key.getBytes();

            String stringToHex = new String(Base64.decode(encryText, Base64.DEFAULT));
            final byte[] encryBytes = fromHex(stringToHex);

            SecretKey secretKey = toAesKey(keyBytes);
            final byte[] planBytes = aesDecrypt(secretKey, encryBytes);
            return new String(planBytes);
        }

        /**
         * Converts byte array to Hex string.
         *
         * @param buf byte array to be encoded
         * @return String the Hex string of the input bytes
         */
        static String toHex(byte[] buf) {
            if (buf == null) {
                return "";
            }
            // Two uppercase characters per byte, so {0x0A, (byte)0xFF} becomes "0AFF". A null
            // array gives an empty string.
            final StringBuffer result = new StringBuffer(2 * buf.length);
            for (int i = 0; i < buf.length; i++) {
                appendHexByte(result, buf[i]);
            }
            return result.toString();
        }

        static void appendHexByte(StringBuffer buf, byte b) {
            // b is sign-extended before the shift, so (byte)0xFF >> 4 is -1; the 0x0f mask keeps
            // only the low nibble, 0xF.
            buf.append(HEX_DIGITS.charAt((b >> 4) & 0x0f)).append(HEX_DIGITS.charAt(b & 0x0f));
        }

        // Converts from hex string to byte array.
        static byte[] fromHex(String hex) {
            // Each pair of characters becomes one byte, in either case; an odd trailing character
            // is dropped, so "ABC" gives the single byte 0xAB. Non-hex characters throw
            // NumberFormatException.
            byte[] binary = new byte[hex.length() / 2];
            for (int i = 0; i < binary.length; i++) {
                binary[i] = Integer.valueOf(hex.substring(2 * i, 2 * i + 2), 16).byteValue();
            }
            return binary;
        }
    }
}

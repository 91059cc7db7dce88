/*
 * Encrypts strings to bytes and decrypts hex text back to bytes, using one Cipher object whose
 * transformation is looked up in the constructor and the key and IV passed there. encrypt pads the
 * input with NUL characters to a 16-byte multiple. toHex turns its output into lowercase hex, the
 * form decrypt parses through toBytes before deciphering and trimming zero bytes. Both methods
 * re-init the shared cipher before use and return null on empty input or any exception.
 */
package com.dravonex.spencommand.util;

import java.security.NoSuchAlgorithmException;

import javax.crypto.NoSuchPaddingException;

public final class AesHexCipher
{
    /**
     * Indexed by a 4-bit value from 0 to 15.
     */
    private static char[] HEX_CHARS = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
    private javax.crypto.Cipher cipher;
    private javax.crypto.spec.IvParameterSpec ivSpec;
    private javax.crypto.spec.SecretKeySpec keySpec;

    /**
     * Constructs an Aes hex cipher.
     * @param encryptParameterSpecAes encrypt parameter spec AES
     */
    public AesHexCipher(final javax.crypto.spec.IvParameterSpec encryptParameterSpecAes,
                        final javax.crypto.spec.SecretKeySpec secretKeySpecAes)
    {
        ivSpec = encryptParameterSpecAes;
        keySpec = secretKeySpecAes;
        try
        {
            // If the lookup throws, cipher stays null; init then throws in encrypt and decrypt,
            // and their catch-all makes them return null.
            cipher = javax.crypto.Cipher.getInstance(com.googlecode.tesseract.android.ResBaseAPI.V("41Z2CETzG"));
        }
        catch (NoSuchAlgorithmException | NoSuchPaddingException e)
        {
        }
    }

    /**
     * To hex.
     * @param buf the bytes
     * @return string
     */
    public static String toHex(byte[] buf)
    {
        if (buf == null)
        {
            return "";
        }
        char[] chars = new char[2 * buf.length];
        for (int i = 0; i < buf.length; ++i)
        {
            // Masking after promotion to int keeps the sign out: byte -91 (0xA5) gives index 10
            // then 5, so "a5".
            chars[2 * i] = HEX_CHARS[(buf[i] & 0xF0) >>> 4];
            chars[2 * i + 1] = HEX_CHARS[buf[i] & 0x0F];
        }
        return new String(chars);
    }	
    
    /**
     * Encrypt.
     * @param value the value
     * @return bytes
     */
    public final byte[] encrypt(final String value)
    {
        if (value == null || value.length() == 0)
        {
            return null;
        }
        byte[] result = null;
        try
        {
            // Re-initialised on every call because decrypt uses the same Cipher object and may
            // have left it in decrypt mode.
            cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, keySpec, ivSpec);
            String paddedValue = value;
            // Padding adds NUL chars until the encoded byte length reaches the next multiple of 16.
            // A byte length that is already a multiple still gets a full block: 5 bytes get 11, 16 get 16.
            int i = 16 - value.getBytes().length % 16;

            for (int j = 0; j < i; j++)
            {
                paddedValue += '\0';
            }
            result = cipher.doFinal(paddedValue.getBytes());
        }
        catch (Exception e)
        {
            result = null;
        }
        return result;
    }

    /**
     * Decrypt.
     * @param hex encrypted hex string
     * @return bytes
     */
    public final byte[] decrypt(final String hex)
    {
        if (hex == null || hex.length() == 0)
        {
            return null;
        }
        byte[] result = null;
        try
        {
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, keySpec, ivSpec);
            result = cipher.doFinal(toBytes(hex));
            if (result.length > 0)
            {
                // Counts zero bytes anywhere in the output, then cuts that many from the end; when
                // encrypt's trailing NUL padding holds the only zeros, exactly the padding is
                // removed.
                int count = 0;
                for (int i = result.length - 1; i >= 0; i--)
                {
                    if ((short) result[i] == 0)
                    {
                        count++;
                    }
                }
                if (count > 0)
                {
                    int limit = result.length - count;
                    byte[] newArray = new byte[limit];
                    System.arraycopy(result, 0, newArray, 0, limit);
                    result = newArray;
                }
            }
        }
        catch (Exception e)
        {
            result = null;
        }
        return result;
    }

    /**
     * To bytes.
     * @param encryptedHex encrypted hex
     * @return byte array
     */
    private static byte[] toBytes(final String encryptedHex)
    {
        if (encryptedHex == null || encryptedHex.length() < 2)
        {
            return null;
        }
        // An odd length drops the last digit: "abc" gives one byte 0xab; "ff" parses to 255 and
        // the cast makes it -1; a non-hex pair throws.
        byte[] result = new byte[encryptedHex.length() / 2];
        for (int i = 0; i < result.length; i++)
        {
            result[i] = (byte) Integer.parseInt(encryptedHex.substring(i * 2, i * 2 + 2), 16);
        }
        return result;
    }
}

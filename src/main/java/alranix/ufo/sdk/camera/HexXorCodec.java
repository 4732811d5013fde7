/*
 * Reversibly scrambles strings for storage. encode reads the text's bytes as one big signed
 * integer, XORs it with a fixed number and writes the result in hexadecimal. decode parses that
 * hex, XORs with the same number again and turns the bytes back into a String. Null or empty input
 * gives empty text in both directions, and decode also gives empty text when the input cannot be
 * parsed.
 */
package alranix.ufo.sdk.camera;

import java.math.BigInteger;

public final class HexXorCodec {
    private static final String xor = "0933910847463829232312312";

    public static String encodeInt(int i) {
        return encode(String.valueOf(i));
    }

    public static String encode(String text) {
        if (text == null) {
            return "";
        }
        if (text.length() == 0) {
            return "";
        }

        BigInteger a = new BigInteger(text.getBytes()); //将原文(a)转换为数字(a)
        BigInteger b = new BigInteger(xor); //将密钥(b)转换为数字(b)
        BigInteger c = b.xor(a); //将数字(a)异或或运算得到数字(c)，16进制得出字符串

        return c.toString(16); //将数字(c)转换为16进制文本(c1)
    }

    public static String decode(String cipherText) {
        if (cipherText == null) {
            return "";
        }
        if (cipherText.length() == 0) {
            return "";
        }

        String result = "";

        BigInteger b = new BigInteger(xor); //将密钥(b)转换为数字(b)
        try {
            BigInteger c = new BigInteger(cipherText, 16); //将字符串转换为数字(c)
            BigInteger a = c.xor(b); //将数字(c)进行异或运算得到数字(a)
            result = new String(a.toByteArray()); //将数字(a)转换出字符串（原文）
        } catch (Exception ex) {
        }

        return result;
    }
}

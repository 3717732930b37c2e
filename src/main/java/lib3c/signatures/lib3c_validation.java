/*
 * Checks the app's signing certificate against a value from lib3c_2 and a string resource, and
 * offers the string transforms and hex digest helpers that check uses. getDigest returns the
 * Base64 MD5 of the sole signing certificate of a package, or an empty string. checkAPK compares
 * the MD5 hex of the first certificate with the MD5 hex of bytes parsed from
 * lib3c_2.getAPKSignature, then compares the resource, after getReverse and getUnitOld, with that
 * same value. Its result is cached in a static field once decided.
 */
package lib3c.signatures;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import java.security.MessageDigest;

import lib3c.R;
import lib3c.lib3c_2;

public class lib3c_validation
{

    /**
     * Reverses the character order, e.g. "abc" gives "cba".
     */
    public static String getReverse(String pStr) {
        int i;
        StringBuilder sb = new StringBuilder(pStr.length());
        for (i = pStr.length() - 1; i >= 0; i--) {
            sb.append(pStr.charAt(i));
        }
        return sb.toString();
    }

    /**
     * Mirrors each digit or letter within its own range, so '0' and '9', 'a' and 'z', 'A' and 'Z'
     * swap; e.g. '2' (0x32) becomes 0x30 + (0x39 - 0x32) = 0x37, '7'. Other characters pass
     * through, and applying it twice gives the input back.
     */
    public static String getUnit(String pStr) {
        int i;
        char[] chars;
        char b;
        StringBuilder sb = new StringBuilder(pStr.length());
        chars = pStr.toCharArray();
        for (i = 0; i < chars.length; i++) {
            b = chars[i];
            if (b >= '0' && b <= '9') {
                int temp = b;
                b = (char) (0x30 + (0x39 - temp));
            } else if (b >= 'a' && b <= 'z') {
                int temp = b;
                b = (char) (0x61 + (0x7a - temp));
            } else if (b >= 'A' && b <= 'Z') {
                int temp = b;
                b = (char) (0x41 + (0x5a - temp));
            }
            sb.append(b);
        }
        return sb.toString();
    }

    /**
     * Inverts every bit of each 16-bit char, e.g. 'A' (0x0041) becomes 0xFFBE; applying it twice
     * gives the input back.
     */
    public static String getXored(String pStr) {
        int i;
        char[] chars;
        char b, c;
        StringBuilder sb = new StringBuilder(pStr.length());
        chars = pStr.toCharArray();
        for (i = 0; i < chars.length; i++) {
            b = chars[i];
            c = (char) ~b;
            sb.append(c);
        }
        return sb.toString();
    }

    public static String getDigest(Context context) {
        String packageName = context.getPackageName();
        return getDigest(context, packageName);
    }

    /**
     * Only a package with exactly one signature gets a digest; several signatures, an unknown
     * package or any exception give "".
     */
    public static String getDigest(Context context, String packageName) {
        String sig = "";
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            Signature[] signatures = info.signatures;
            if (signatures.length == 1) {
                byte[] signature = signatures[0].toByteArray();
                MessageDigest md = MessageDigest.getInstance("MD5");
                byte[] digest = md.digest(signature);
                return Base64.encodeToString(digest, Base64.DEFAULT);
            }
        } catch (Exception e) {
            // ignored, empty digest is returned
        }

        return sig;
    }

    /**
     * Joins each element reversed, e.g. {"ab", "cd"} gives "badc".
     */
    private static String checkAlgo(String[] data) {
        StringBuilder algo = new StringBuilder();
        for (String datum : data) {
            algo.append(getReverse(datum));
        }
        return algo.toString();
    }

    /**
     * Digits mirror as in getUnit, but lowercase letters map onto 0x5c to 0x75, e.g. 'z' becomes
     * 0x5c and 'a' becomes 0x5c + 0x19 = 0x75; uppercase is unchanged, so this is not its own
     * inverse.
     */
    private static String getUnitOld(String pStr) {
        int i;
        char[] chars;
        char b;
        StringBuilder sb = new StringBuilder(pStr.length());
        chars = pStr.toCharArray();
        for (i = 0; i < chars.length; i++) {
            b = chars[i];
            if (b >= '0' && b <= '9') {
                int temp = b;
                b = (char) (0x30 + (0x39 - temp));
            } else if (b >= 'a' && b <= 'z') {
                int temp = b;
                b = (char) (0x5c + (0x7a - temp));
            }
            sb.append(b);
        }
        return sb.toString();
    }

    /**
     * Parses two hex digits per byte, e.g. "0aff" gives {0x0a, (byte) 0xff = -1}; null gives an
     * empty array, and an odd length throws on the last pair.
     */
    private static byte[] getCharsByte(String pStr){
        if (pStr == null){
            return new byte[0];
        }
        int len = pStr.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) Integer.parseInt(pStr.substring(i, i + 2), 16);
        }
        return data;
    }
    /**
     * Null until a check reaches a verdict; a check that throws leaves it null so the next call
     * tries again.
     */
    private static Boolean invalid_apk = null;
    public static boolean checkAPK(Context context) {
        if (invalid_apk != null) return !invalid_apk;

        try {
            Signature[] signatures = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            String calc = encryptionMD5(signatures[0].toByteArray());
            byte[] bytesSP = getCharsByte(lib3c_2.getAPKSignature(context));
            String spSignature = encryptionMD5(bytesSP);
            // A mismatch with the stored signature is cached as invalid before the resource is
            // read.
            if (!calc.equals(spSignature)) {
                invalid_apk = true;
                return false;
            }
            String validatorSignatures =  context.getString(R.string.key_validation);
            if (getUnitOld(getReverse(validatorSignatures)).equals(spSignature)){
                invalid_apk = false;
                return true;
            }
            invalid_apk = true;
        } catch (Throwable e) {
        }

        // Reached after a cached invalid result or after an exception, which is not cached.
        return false;
    }

    /**
     * Gives 40 lowercase hex characters for a SHA-1 digest.
     */
    public static String encryptionSHA(byte[] plainText){
        return encryption("SHA-1", plainText);
    }

    private static String encryptionMD5(byte[] plainText){
        return encryption("MD5", plainText);
    }

    /**
     * Writes two lowercase hex digits per byte, padding single digits, e.g. 0x0a gives "0a" and -1
     * gives "ff"; null input or a failing digest lookup gives "".
     */
    private static String encryption(String algorithm, byte[] plainText){
        StringBuilder md5Code = new StringBuilder();
        if (plainText != null) {
            try {
                MessageDigest md5 = MessageDigest.getInstance(algorithm);
                md5.reset();
                md5.update(plainText);
                byte[] byteData = md5.digest();
                for (byte aByteData : byteData) {
                    int tempInt = aByteData & 0xff;
                    if (Integer.toHexString(tempInt).length() == 1) {
                        md5Code.append("0").append(Integer.toHexString(tempInt));
                    } else {
                        md5Code.append(Integer.toHexString(tempInt));
                    }
                }
            } catch (Exception e) {
            }
        }
        return md5Code.toString();
    }
}

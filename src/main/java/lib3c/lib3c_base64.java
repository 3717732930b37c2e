package lib3c;

import android.util.Base64;

/**
 * Base64 for values joined with '+' (lib3c_parsers): always the URL-safe alphabet ('-' and '_'
 * in place of '+' and '/') on one line, so an encoded value never holds the separator. Other
 * flags are those of android.util.Base64.
 */
public class lib3c_base64
{
    /**
     * Added to every caller's flags, so a caller can add flags but can never drop URL_SAFE or
     * NO_WRAP.
     */
    private static final int FLAGS = Base64.URL_SAFE | Base64.NO_WRAP;

    public static byte[] decode(String str, int flags)
    {
        return Base64.decode(str, flags | FLAGS);
    }

    public static String encodeToString(byte[] input, int flags)
    {
        return Base64.encodeToString(input, flags | FLAGS);
    }
}

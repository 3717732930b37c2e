/*
 * Converts arrays to and from single strings whose items are joined by '+', with int sub-items
 * joined by '-'; the encoded pair Base64-encodes each string item.
 */
package lib3c;

import java.lang.reflect.Array;

public class lib3c_parsers
{
	/**
	 * Objects rebuilt from, and written back to, one '+'-separated configuration item.
	 */
	public interface IParser
	{
		char separator = '-';
		void configure(String configuration);
		String getConfiguration();
	}
	
	public static IParser[] parseParsers(String configuration, Class<? extends IParser> clazz)
	{
		String[] parts = lib3c_utils.split(configuration, '+');
		int len = parts.length;
		// Array.newInstance builds an array of the concrete class, so callers may cast it to that
		// subtype's array.
		IParser[] ret = (IParser[]) Array.newInstance(clazz, len);
		for (int i=0; i < len; i++)
		{
			try
			{
				// Needs an accessible no-argument constructor; if creating or configuring fails,
				// that slot stays null and later parts still parse.
				ret[i] = clazz.newInstance();
				ret[i].configure(parts[i]);
			}
			catch (Exception e)
			{
				// no parser
			}
		}
		return ret;
	}

	public static String OutputParsers(IParser[] parsers)
	{
		StringBuilder ret = new StringBuilder();
		int len = parsers.length;
		for (int i=0; i < len; i++)
		{
			ret.append(parsers[i].getConfiguration());
			if (i < len - 1)
				ret.append('+');
		}
		return ret.toString();
	}

	public static String outputInts(int[] ints)
	{
		StringBuilder ret = new StringBuilder();
		int len = ints.length;
		for (int i=0; i < len; i++)
		{
			ret.append(ints[i]);
			if (i < len - 1)
				ret.append('+');
		}
		return ret.toString();
	}

	public static String outputIntsInts(int[][] ints)
	{
		StringBuilder ret = new StringBuilder();
		int len = ints.length;
		// Inner values join with '-' and rows with '+', so {{1,2},{3}} becomes "1-2+3".
		for (int j=0; j < len; j++)
		{
			int len2 = ints[j].length;
			for (int i=0; i < len2; i++)
			{
				ret.append(ints[j][i]);
				if (i < len2 - 1)
					ret.append('-');
			}
			if (j < len - 1)
				ret.append('+');
		}
		return ret.toString();
	}

	public static String outputInts(Integer[] ints)
	{
		StringBuilder ret = new StringBuilder();
		int len = ints.length;
		for (int i=0; i < len; i++)
		{
			// A null entry leaves an empty slot, so {1,null,3} becomes "1++3".
			if (ints[i] != null)
				ret.append(ints[i]);
			if (i < len - 1)
				ret.append('+');
		}
		return ret.toString();
	}
    
    public static String [] parseStrings(String configuration)
    {
		String[] parts = lib3c_utils.split(configuration, '+');
		// A lone empty or literal "null" part yields null rather than a one-element array.
		if (parts.length == 1)
		{
			if (parts[0] == null || parts[0].length() == 0 || parts[0].equals("null"))
			{
				return null;
			}
		}

		return parts;
    }
    
    public static String outputStrings(String [] strings)
    {
		StringBuilder ret = new StringBuilder();
		int len = strings.length;
		for (int i=0; i < len; i++)
		{
			if (strings[i] != null)
				ret.append(strings[i]);
			if (i < len - 1)
				ret.append('+');
		}
		return ret.toString();
    }

    public static String [] parseEncodedStrings(String configuration)
    {
		String[] parts = lib3c_utils.split(configuration, '+');
		int len = parts.length;
		if (len == 1)
		{
			if (parts[0] == null || parts[0].length() == 0 || parts[0].equals("null"))
			{
				return null;
			}
		}

		// Base64 decode each value
		for (int i = 0; i < len; i++)
		{
			try
			{
				// Each part decodes on its own with the platform default charset; a failure gives
				// an empty string instead of aborting.
				parts[i] = new String(lib3c_base64.decode(parts[i], 0));
			}
			catch (Exception e)
			{
				parts[i] = "";
			}
		}

		return parts;
	}

    public static String outputEncodedStrings(String [] strings)
    {
		StringBuilder ret = new StringBuilder();
		int len = strings.length;
		for (int i=0; i < len; i++)
		{
			if (strings[i] != null)
			{
				// getBytes uses the platform default charset, matching the decoding in
				// parseEncodedStrings.
				ret.append(lib3c_base64.encodeToString(strings[i].getBytes(), 0));
			}
			if (i < len - 1)
				ret.append('+');
		}
		return ret.toString();
    }
}

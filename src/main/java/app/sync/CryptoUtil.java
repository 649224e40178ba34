/*
 * Static helpers used across the sync code: lenient number parsing, hex and URL encoding, a PIN
 * acceptance check, hex-in/hex-out wrappers around a keyed cipher, random 16-byte hex strings and
 * a 38-bit number derived from SHA-256. The cipher wrappers take and return hex text. This lets
 * stored keys be decrypted, used and re-encrypted as strings by the same caller.
 */
package app.sync;

public class CryptoUtil
{
	/**
	 * Gives 0 for null, empty or unparsable input. Parsing goes through Integer.parseInt, so a
	 * value outside the int range, such as "3000000000", also yields 0.
	 */
	public static long parseLong (String buffer)
	{
		if (buffer == null)
		{
			return 0;
		}

		try
		{
			if (buffer.length () == 0)
			{
				return 0;
			}
			return Integer.parseInt (buffer);
		}
		catch (java.lang.Throwable re)
		{
		}

		return 0;
	}

	public static String toHex (byte[] bytes)
	{
		StringBuffer sb = new StringBuffer ();

		for (int i = 0; i < bytes.length; i++)
		{
			int b = bytes[i];

			// Integer.toHexString sign-extends negative bytes, so -1 gives "ffffffff" and only the
			// last two digits are kept. The value 10 gives "a" and is padded to "0a".
			String s = Integer.toHexString (b);

			if (s.length () > 2)
			{
				s = s.substring (s.length () - 2);
			}
			else
				if (s.length () < 2)
				{
					s = "0" + s;
				}

			sb.append (s);
		}

		return (sb.toString ());
	}

	/**
	 * Accepts anything once TokenManager reports unlocked, and accepts an empty entry when the
	 * manager's last result is 0. Otherwise it needs 4 to 6 ASCII digits that are not all equal:
	 * "1234" passes, while "1111" and "12a4" fail. A null pwd throws.
	 */
	public static boolean isAcceptable (TokenManager manager, String pwd)
	{

		if (TokenManager.isUnlocked ())
		{
			return true;
		}
		if (pwd.isEmpty () && manager.getLastResult () == 0)
		{
			return true;
		}
		if ( pwd.length () < 4 || pwd.length () > 6)
		{
			return false;
		}
		for(int i=0; i<pwd.length (); i++)
		{
			if ( pwd.charAt(i) < '0' || pwd.charAt(i) > '9')
			{
				return false;
			}
		}
		for (int i = 1; i < pwd.length (); i++)
		{
			if (pwd.charAt (i) != pwd.charAt (0))
			{
				return true;
			}
		}

		return false;
	}

	private static String decryptText (String buffer, String key, int bits)
	{
		byte data[];
		crypto.KeyedCipher cipher;

		if (buffer == null)
		{
			return "";
		}

		if (buffer.length () == 0)
		{
			return "";
		}

		data = org.bouncycastle.util.encoders.Hex.decode (buffer);

		cipher = new crypto.KeyedCipher (key);

		data = cipher.decrypt (data);

		// A null from the cipher is passed back as null, unlike the "" returned for empty input.
		if (data == null)
		{
			return null;
		}

		data = org.bouncycastle.util.encoders.Hex.encode (data);

		// Hex output has two characters per byte, so bits/4 characters keep the first bits/8
		// bytes. For 128 bits that is 32 characters, so the decrypted data must be at least 16
		// bytes.
		return new String (data).substring (0, bits / 4);
	}	
	public static String decrypt (String buffer, String key)
	{
		return decryptText (buffer, key, 128);
	}

	public static String encrypt (String buffer, String key)
	{
		byte data[];
		crypto.KeyedCipher cipher;

		if (buffer == null)
		{
			return "";
		}

		if (buffer.length () == 0)
		{
			return "";
		}

		// Only whole 16-byte blocks are accepted, meaning a multiple of 32 hex characters;
		// anything else returns "".
		if ((buffer.length () % 32) != 0)
		{
			return "";
		}
	
		data = org.bouncycastle.util.encoders.Hex.decode (buffer);
		cipher = new crypto.KeyedCipher (key);

		data = cipher.encrypt (data);

		return new String (org.bouncycastle.util.encoders.Hex.encode (data));
	}

	public static String randomHex (java.security.SecureRandom rnd)
	{
		if (rnd == null)
		{
			rnd = new java.security.SecureRandom ();
		}

		byte bytes[] = new byte[16];
		int value;

		for (int i = 0; i < 16; i++)
		{
			// nextInt(256)-128 spans -128..127, which the byte cast keeps unchanged. The result is
			// always 32 hex characters.
			value = rnd.nextInt (256) - 128;
			bytes[i] = (byte) value;
		}

		return toHex (bytes);
	}

	public static long hashToLong (String msg)
	{
		byte bsrc[] = msg.getBytes ();
		org.bouncycastle.crypto.Digest digest = new org.bouncycastle.crypto.digests.SHA256Digest ();
		long v0, v1;
		long v0m, v1m;
		byte hash[];

		int i;

		digest.reset ();

		digest.update (bsrc, 0, bsrc.length);
		hash = new byte[digest.getDigestSize ()];
		digest.doFinal (hash, 0);

		v0 = 0;
		v1 = 0;

		for (i = 0; i < 4; i++)
		{
			long b;

			b = hash[i];
			b = b & 0xff;
			v0 = (v0 << 8) + b;
		}

		for (i = 0; i < 4; i++)
		{
			long b;

			b = hash[i + 4];
			b = b & 0xff;

			v1 = (v1 << 8) + b;
		}

		// Takes the low 28 bits of the big-endian value of hash bytes 0-3 and shifts them up by 10
		// bits. It then adds the low 10 bits of bytes 4-7, so the result fits in 38 bits.
		v0m = (v0 & ((1 << 28) - 1)) * 1024;
		v1m = (v1 & ((1024) - 1));

		return v0m + v1m;
	}

	public static long currentTimeSeconds ()
	{
		return System.currentTimeMillis () / 1000;
	}

	public static String urlEncode (String src)
	{
		byte bsrc[] = src.getBytes ();
		byte onechar[] = new byte[1];
		StringBuffer encoded = new StringBuffer ();
		int i;
		String repl;

		// Works on the platform-encoded bytes. ASCII letters and digits pass through, a space
		// becomes '+', and every other byte becomes '%' plus two lowercase hex digits, so "a b/"
		// gives "a+b%2f".
		for (i = 0; i < bsrc.length; i++)
		{
			onechar[0] = bsrc[i];

			if ((onechar[0] >= '0') && (onechar[0] <= '9'))
			{
				repl = new String (onechar);
			}
			else
				if ((onechar[0] >= 'a') && (onechar[0] <= 'z'))
				{
					repl = new String (onechar);
				}
				else
					if ((onechar[0] >= 'A') && (onechar[0] <= 'Z'))
					{
						repl = new String (onechar);
					}
					else
						if ((onechar[0] == ' '))
						{
							repl = "+";
						}
						else
						{
							encoded.append ("%");
							repl = toHex (onechar);
						}
			encoded.append (repl);
		}

		return encoded.toString ();
	}
}

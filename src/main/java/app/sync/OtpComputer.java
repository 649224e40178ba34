/*
 * Computes one-time codes for one server entry of an AccountState. The constructor chooses an
 * option from 1 to 4 based on the label, the server count and flags, and how recently earlier
 * codes were made. calculate draws a fresh random value, mixes it with the stored keys, the
 * message and the elapsed time, and packs a mask, a hash and the random bits into one number,
 * which fbuild renders as letters or digits. calculate also rewrites the shared state that the
 * next constructor reads: histories, alias, keys, update time and the last three generation times.
 */
package app.sync;

public class OtpComputer
{
	/**
	 * Separate salts make the f1, f2 and f3 derivations in calculate differ even when all other
	 * inputs match.
	 */
	static long SALT1 = 97841;
	static long SALT2 = 88813;
	static long SALT3 = 77263;

	/**
	 * toSteps divides elapsed time by rho, and the three code windows are 5, 13 and 20 times rho.
	 */
	static long rho = 45;
	static String ALPHABET[] = {
		"a", "b", "c", "d", "e", "f", "g", "h", "i", 
		"j", "k", "l", "m", "n", "o", "p", "q", "r", 
		"s", "t", "u", "v", "w", "x", "y", "z",
		"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"
	};

	long computeMask (String sf, long rand, long option, long n1)
	{
		long m;
		String mf;

		mf = sf +  ":" + rand + ":" + option;
		// The hash covers the key, the random value and the option. pickUnique depends on this
		// mask differing between options for the same random value.
		m = CryptoUtil.hashToLong (mf) & ((1 << n1)-1);

		TokenManager.debugLog ("M1=" + m);
		return m;
	}

	long computeHash (
		String sf1, String sf2, String sf3, long rand, 
		long option, long dt, String msg, String f1,
		long n2)
	{
		long m;
		String mf;

		mf = sf1 + ":" + sf2 + ":" + sf3 + ":" + msg + ":" + dt + ":" + f1;

		m = CryptoUtil.hashToLong (mf) & ((1 << n2)-1);

		TokenManager.debugLog ("M2=" + m);

		return m;
	}

	String buildKey (
		String k, String kp, String kca,
		long rand, long option, String msg, long salt)
	{
		String sf;

		// Option 1 mixes in k, while the other options mix in msg instead. Option 4 leaves out kp.
		sf = kca + ":" + rand + ":" + salt;

		if (option == 1)
		{
			sf += ":" + k;
		}
		else
		{
			sf += ":" + msg;
		}

		if (option != 4)
		{
			sf += ":" + kp;
		}

		TokenManager.debugLog ("F_x]");

		return app.crypto.HashUtil.hash (sf);
	}

	// Conversion en caractère décimaux
	public static String zeropadded (long r, int n)
	{
		// Only pads and never truncates, so a value longer than n stays longer.
		String s = "" + r;

		while (s.length() < n)
		{
			s = "0" + s;
		}

		return s;
	}

	// Conversion en alphabet 
	public static String alphabetic (long r, int n)
	{
		// Writes base 36 least-significant digit first and drops any higher digits. For example,
		// r=38 and n=2 gives "cb".
		String s = "";

		int i;
		String c;

		for (i = 0; i < n; i++)
		{
			c = ALPHABET[(int) (r % 36)];

			s = s + c;

			r = r / 36;
		}

		return s;
	}

	// Construction de la réponse à partir de sous composantes.
	long build (long m1, long m2,
		long rand, long n2, long n1)
	{
		long r, mi;

		// Bit layout from high to low is m1, then m2 in n2 bits, then rand in n1 bits (calculate
		// passes nr as n1). For 7C the widths are 7+7+9=23 bits, at most 8388607, which fits 7
		// digits. For 8LC they are 12+11+18=41 bits, which is below 36^8.
		mi = m1 * (1 << n2) + m2;
		r = mi * (1 << n1) + rand;

		return r;
	}

	String fbuild (String code, long r)
	{

		if (code.compareTo ("6LC") == 0)
		{
			return alphabetic (r, 6);
		}

		if (code.compareTo ("7LC") == 0)
		{
			return alphabetic (r, 7);
		}
		
		if (code.compareTo ("8LC") == 0)
		{
			return alphabetic (r, 8);
		}
		
		if (code.compareTo ("7C") == 0)
		{
			return zeropadded (r, 7);
		}

		if (code.compareTo ("8C") == 0)
		{
			return zeropadded (r, 8);
		}

		// An unknown code falls back to 6 letters, and fmap, fn2 and fnr likewise fall back to
		// their 6LC values.
		return alphabetic (r, 6);
	}

	/**
	 * fmap sets the mask width, fn2 the hash width and fnr the random width. Together they decide
	 * the sizes traced in build.
	 */
	long fmap (String k)
	{
		if (k.compareTo ("6LC") == 0)
		{
			return 9;
		}

		if (k.compareTo ("7LC") == 0)
		{
			return 10;
		}

		if (k.compareTo ("8LC") == 0)
		{
			return 12;
		}

		if (k.compareTo ("7C") == 0)
		{
			return 7;
		}

		if (k.compareTo ("8C") == 0)
		{
			return 7;
		}

		return 9;
	}

	long fn2 (String k)
	{
		if (k.compareTo ("6LC") == 0)
		{
			return 11;
		}

		if (k.compareTo ("7LC") == 0)
		{
			return 11;
		}

		if (k.compareTo ("8LC") == 0)
		{
			return 11;
		}

		if (k.compareTo ("7C") == 0)
		{
			return 7;
		}

		if (k.compareTo ("8C") == 0)
		{
			return 10;
		}

		return 11;
	}

	long fnr (String k)
	{
		if (k.compareTo ("6LC") == 0)
		{
			return 11;
		}

		if (k.compareTo ("7LC") == 0)
		{
			return 15;
		}

		if (k.compareTo ("8LC") == 0)
		{
			return 18;
		}

		if (k.compareTo ("7C") == 0)
		{
			return 9;
		}

		if (k.compareTo ("8C") == 0)
		{
			return 9;
		}

		return 11;
	}

	int index;
	long option;
	String label;
	String detail;
	String algorithm;

	java.security.SecureRandom random;
	String keyA;
	String keyB;
	String keyC;
	long timeBase;
	long flag;

	private static long longexpires ()
	{
		return rho * 20;
	}

	private static long shortexpires ()
	{
		return rho * 5;
	}

	private static long midexpires ()
	{
		return rho * 13;
	}

	public OtpComputer (AccountState state, int i, long ts)
	{
		label = state.serverLabels[i];
		detail = state.serverKsc[i];

		// A label must have at least two characters: its first character picks the starting
		// option, the second is the scode, and the rest is the format code.
		if (label.substring (0, 1).compareTo ("b") != 0)
		{
			option = 1;
		}
		else
		{
			option = 2;
		}

		index = i;

		algorithm = state.getSetting (state.serverIds[i]);
		random = new java.security.SecureRandom ();
		keyA = state.keyExtra;
		keyB = state.keyK;
		keyC = state.alias;
		timeBase = state.updateTime;

		if ((state.serverCount == 1) && (option == 1))
		{
			option = 2;
		}

		if ((state.serverFlags >= 5) && (option == 1))
		{
			option = 2;
		}

		flag = 0;

		// Windows are multiples of rho: 225, 585 and 900. calculate shifts the last three generation
		// times through lastOtpTime, previousOtpTime and oldestOtpTime.
		if ((ts - state.lastOtpTime) < shortexpires ())
		{
			flag = 1;
		}

		if ((ts - state.previousOtpTime) < midexpires ())
		{
			flag = 1;
		}

		if ((ts - state.oldestOtpTime) < longexpires ())
		{
			flag = 1;
		}

		// Only when a window was hit, option 1 rises to 3 and option 2 to 4. A positive lastMark
		// forces 4 from any option.
		if (flag == 1)
		{
			if (option == 1)
			{
				option = 3;
			}
			else
				if (option == 2)
				{
					option = 4;
				}

			if (state.lastMark > 0)
			{
				option = 4;
			}

			if ((option == 3) || (option == 4))
			{
				// Resets recentRands to "0,0,0,0", so alias rehashing waits for four new values.
				state.recentRands = (new LongHistory ("", 4, 0)).toCsv ();
			}
		}

		state.markDirty ();
	}

	public String generate (TokenManager manager, String msg, long ts)
	{
		String code;
		long result;

		code = label.substring (2);
		result = calculate (manager, msg, ts, code, manager.signRequest (msg));

		return fbuild (code, result);
	}

	public long calculate (TokenManager manager, String msg, long ts, String code,
		String sigkey)
	{
		AccountState state;
		LongHistory defi, recentRands;
		long rand;
		long rhodt, h1;
		long m1, m2, r;
		String kp, kja;
		String k;
		String scode;
		String f1, f2, f3;
		long n2, n1, nr;

		state = manager.session;

		scode = label.substring (1, 2);

		nr = fnr (code);
		n1 = fmap (code);
		
		n2 = fn2 (code);		

		defi = new LongHistory (state.defi, 10, 0);
		recentRands = new LongHistory (state.recentRands, 4, 0);

		k = state.keyExtra;
		kp = state.keyK;

		// For options other than 1, the stored keys and the algorithm setting are hex ciphertext
		// under sigkey. They are decrypted here and re-encrypted below.
		if (option != 1)
		{
			k = CryptoUtil.decrypt (k, sigkey);
			kp = CryptoUtil.decrypt (kp, sigkey);

			algorithm = CryptoUtil.decrypt (algorithm, sigkey);
		}

		// Draws nr bits that are non-zero and absent from the last ten values, with masks checked
		// at width n1.
		rand = pickUnique (state.key1, nr, defi, n1);

		defi.push (rand);
		state.defi = defi.toCsv ();

		recentRands.push (rand);
		state.recentRands = recentRands.toCsv ();

		// The oldest of four entries stays 0 until four values have been pushed since the
		// constructor's reset. Only from the fourth draw on is the alias rehashed.
		h1 = recentRands.getOldest ();

		if (h1 != 0)
		{
			kja = state.alias + ":" + h1;
			state.alias = ("" + app.crypto.HashUtil.hash (kja));
			TokenManager.debugLog ("H from " + h1);
		}

		m1 = computeMask (state.key1, rand, option, n1);

		f1 = buildKey (k, kp, state.key1, rand, option, msg, SALT1);

		// Option 1 uses the raw keys as f2 and f3, and only option 4 derives f3.
		if (option != 1)
		{
			f2 = buildKey (k, kp, state.key1, rand, option, msg, SALT2);
		}
		else
		{
			f2 = k;
		}

		if (option == 4)
		{
			f3 = buildKey (k, kp, state.key1, rand, option, msg, SALT3);
		}
		else
		{
			f3 = kp;
		}

		rhodt = ts-state.updateTime;

		TokenManager.debugLog ("nr " + nr);
		TokenManager.debugLog ("n1 " + n1);
		TokenManager.debugLog ("n2 " + n2);
		TokenManager.debugLog ("nt " + ts);
		TokenManager.debugLog ("dt " + rhodt);

		// Elapsed time in whole steps of rho, e.g. 100 gives 2, plus the pending count.
		rhodt = toSteps (rhodt) + manager.pendingCount;

		// When a window was hit on a "U" label while the manager is not ready, the elapsed steps
		// are replaced with -99.
		if ((flag == 1) && (scode.compareTo ("U") == 0) 
			&& !manager.ready)
		{
			rhodt = -99l;
		}

		m2 = computeHash (f1, f2, f3, rand, option, rhodt, algorithm, state.alias, n2);

		// For options 2 to 4, the derived f2 and f3 are encrypted and become the stored keys, so
		// the keys advance with every code. Option 1 stores them unchanged.
		if (option != 1)
		{
			f1 = CryptoUtil.encrypt (f2, sigkey);
			f2 = CryptoUtil.encrypt (f3, sigkey);

			k = f1;
			kp = f2;
		}

		state.keyExtra = k;
		state.keyK = kp;
		state.updateTime = ts;

		r = build (m1, m2, rand, n2, nr);

		TokenManager.debugLog ("rhodt=" + rhodt);
		TokenManager.debugLog ("option=" + option);
		TokenManager.debugLog ("rand=" + rand);
		TokenManager.debugLog ("m1=" + m1);
		TokenManager.debugLog ("m2=" + m2);
		TokenManager.debugLog ("res=" + r);

		// Shifts the generation times that the constructor checks against its three windows.
		state.oldestOtpTime = state.previousOtpTime;
		state.previousOtpTime = state.lastOtpTime;
		state.lastOtpTime = ts;

		// An option-4 code sets lastMark to 3, and each other code lowers it, with a floor of 0.
		// While it stays above 0, a code that hits a window is forced to option 4.
		if (option == 4)
		{
			state.lastMark = 3;
		}
		else
		{
			state.lastMark--;
		}

		if (state.lastMark < 0)
		{
			state.lastMark = 0;
		}

		state.markDirty ();
		
		return r;
	}

	public boolean isActive ()
	{
		return (option != 1);
	}

	long rand (long n1)
	{
		long rand;

		rand = random.nextInt ();

		// nextInt can be negative, and masking keeps the result in 0..2^n1-1.
		rand = rand & ((1 << n1) - 1);

		return rand;
	}

	// Tire une valeur non nulle, absente de l'historique, dont les
	// masques des quatre options sont tous differents.
	long pickUnique (String f1, long n1, LongHistory defi, long n2)
	{
		// Here n1 is the random width and n2 the mask width, the reverse of how calculate names
		// them.
		long rand = 0;
		boolean retry;

		retry = true;

		while (retry == true)
		{
			retry = false;
			rand = rand (n1);

			if (rand == 0)
			{
				retry = true;
			}

			if (defi.contains (rand) == true)
			{
				retry = true;
			}

			if (retry == false)
			{
				long m1, m2, m3, m4;

				m1 = computeMask (f1, rand, 1, n2);
				m2 = computeMask (f1, rand, 2, n2);
				m3 = computeMask (f1, rand, 3, n2);
				m4 = computeMask (f1, rand, 4, n2);

				if (m2 == m1)
				{
					retry = true;
				}
				if (m3 == m1)
				{
					retry = true;
				}
				if (m3 == m2)
				{
					retry = true;
				}

				if (m4 == m1)
				{
					retry = true;
				}
				if (m4 == m2)
				{
					retry = true;
				}
				if (m4 == m3)
				{
					retry = true;
				}
			}
		}

		return rand;
	}

	long toSteps (long dt)
	{
		// Integer division truncates toward zero, so -100 gives -2.
		dt = dt / rho;
		return dt;
	}
}

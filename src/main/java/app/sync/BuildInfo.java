/*
 * Loads build metadata once, when the class is first initialised, from a properties resource on
 * the class path, and exposes the version, web-service value and Mac flag through static getters.
 * If the resource is missing or fails to load, the fields stay null, so callers must be ready for
 * null from every getter.
 */
package app.sync;

import java.io.InputStream;
import java.util.Properties;

public final class BuildInfo
{

	private BuildInfo ()
	{
	}

	/**
	 * This block runs before the field declarations below in textual order. Those fields have no
	 * initialisers, so the loaded values survive; adding "= null" to them would wipe the values
	 * out again.
	 */
	static
	{
		loadProperties ();
	}

	private static String buildVersion, buildName, buildLabel, webService;
	private static Boolean macFlag;

	private static void loadProperties ()
	{
		String s;
		InputStream is = openPropertiesStream ();
		if (is == null)
		{
			return;
		}
		try
		{
			Properties p = new Properties ();
			p.load (is);
			buildVersion = p.getProperty ("Build-Version");
			buildName = p.getProperty ("Build-Name");
			webService = p.getProperty ("Build-WebService");
			s = p.getProperty ("Build-Timestamp");
			// A missing key is formatted as the text "null" inside the label.
			buildLabel = String.format ("%s: %s %s", buildName, buildVersion,
					s);
			// Boolean.valueOf gives false for a missing key and true only for "true", ignoring
			// case.
			macFlag = Boolean.valueOf (p.getProperty ("Build-Mac"));
		}
		catch (Exception e)
		{
		}
		finally
		{
			closeQuietly (is);
		}
	}

	private static void closeQuietly (InputStream is)
	{
		try
		{
			is.close ();
		}
		catch (Exception e)
		{
		}
	}

	private static InputStream openPropertiesStream ()
	{
		try
		{
			return BuildInfo.class.getClassLoader ().getResourceAsStream (
					"com/inwebo/iwlib/build.properties");
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public static String getBuildVersion ()
	{
		return buildVersion;
	}

	public static String getWebService ()
	{
		return webService;
	}

	public static Boolean getMacFlag ()
	{
		return macFlag;
	}

}

/*
 * Fetches a URL with a plain HTTP GET, using the timeout in milliseconds for both connecting and
 * reading. Only a 200 response returns the body as a string. Any other status, or any exception,
 * gives null, and exceptions are logged through TokenManager.debugLog.
 */
package app.sync;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUrlFetcher implements UrlFetcher
{
	@Override
	public String fetch (String address, long timeout)
	{
		try
		{
			URL url = new URL (address);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection ();
			connection.setRequestMethod ("GET");
			connection.setConnectTimeout ((int)timeout);
			connection.setReadTimeout ((int)timeout);
			connection.connect ();

			StringBuffer buffer = null;
			int res = connection.getResponseCode ();

			if (res == 200)
			{
				buffer = new StringBuffer ();

				InputStream stream = connection.getInputStream ();
				byte data[] = new byte[10000];

				while (true)
				{
					int n = stream.read (data);
					if (n == -1)
					{
						break;
					}

					buffer.append (new String (data, 0, n));
				}

				return buffer.toString ();
			}
		}
		catch (java.lang.Throwable te)
		{
			TokenManager.debugLog ("Exception: " + te.toString ());
		}

		return null;
	}
}

/*
 * Fetches the body at a URL as a string within a timeout. The HTTP implementation returns null on
 * any failure.
 */
package app.sync;

public interface UrlFetcher
{
	public String fetch (String url, long timeout);
}

/*
 * Splits a string on a fixed separator, returning one token per next() call and moving a cursor
 * through the buffer. Empty fields come back as "", and after the last token every call returns
 * "". nextLong reads missing or bad fields as 0.
 */
package app.sync;

public class DelimitedReader
{
	private String buffer;
	private String separator;
	private int position;

	public DelimitedReader (String buffer, String separator)
	{
		this.buffer = buffer;
		this.separator = separator;
		position = 0;
	}

	public String next ()
	{
		if (position >= buffer.length ())
		{
			return "";
		}

		int index = buffer.indexOf (separator, position);

		if (index == -1)
		{
			String tail = buffer.substring (position);
			position = buffer.length ();
			return tail;
		}

		String token = buffer.substring (position, index);
		position = index + separator.length ();
		return token;
	}

	public long nextLong ()
	{
		return CryptoUtil.parseLong (next ());
	}
}

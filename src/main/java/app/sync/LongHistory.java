/*
 * Fixed-length history of longs, with the newest value at index 0 and the oldest at the end,
 * persisted as comma-separated text. push shifts every entry one place and drops the oldest. toCsv
 * writes the entries in the same order, so the constructor can rebuild the history from its
 * output.
 */
package app.sync;

public class LongHistory
{
	private long values[];
	private int size;
	private long fill;

	public LongHistory (String persist, int count, long def)
	{
		int i;

		values = new long[count];
		size = count;
		fill = def;

		for (i = 0; i < count; i++)
		{
			values[i] = def;
		}

		// Once parsing starts, every slot is overwritten, so short input fills the rest with 0
		// rather than def. For example, "5,6" with count 4 gives 5,6,0,0.
		if (persist.length () > 0)
		{
			try
			{
				DelimitedReader reader;

				reader = new DelimitedReader (persist, ",");

				for (i = 0; i < count; i++)
				{
					values[i] = CryptoUtil.parseLong (reader.next ());
				}
			}
			catch (Throwable te)
			{
			}
		}
		return;
	}

	public boolean contains (long value)
	{
		int i;

		for (i = 0; i < size; i++)
		{
			if (value == values[i])
			{
				return true;
			}
		}

		return false;
	}

	public long getOldest ()
	{
		return values[size - 1];
	}

	public void push (long value)
	{
		int i;

		for (i = size - 1; i > 0; i--)
		{
			values[i] = values[i - 1];
		}

		values[0] = value;

		return;
	}

	public String toCsv ()
	{
		int i;
		String csv;

		csv = "";

		for (i = 0; i < (size - 1); i++)
		{
			csv += values[i] + ",";
		}

		csv += values[size - 1];

		return csv;
	}
}

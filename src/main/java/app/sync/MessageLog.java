/*
 * Collects message strings under a title, in the order they are added.
 */
package app.sync;

import java.util.Vector;

public class MessageLog
{
	private String title;
	private Vector messages;

	public MessageLog (String title)
	{
		this.title = title;
		messages = new Vector ();
	}

	public void addMessage (String message)
	{
		messages.addElement (message);
	}
}

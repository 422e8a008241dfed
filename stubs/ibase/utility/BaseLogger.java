// Stand-in for the host framework's BaseLogger: writes each message with its level to standard output.
package ibase.utility;

public class BaseLogger
{
	public static void log(String level, Object userInfo, Object source, String message)
	{
		System.out.println("[" + level + "] " + message);
	}
}

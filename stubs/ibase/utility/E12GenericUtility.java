// Stand-in for the host framework's E12GenericUtility: the handler creates one and calls nothing of it.
package ibase.utility;

public class E12GenericUtility
{
}

// Stand-in for the host framework's ValidatorEJB: reads one value out of the xtraParams
// that the host passes to an action, a string of key=value pairs joined by '&'.
package ibase.webitm.ejb;

public class ValidatorEJB
{
	public String getValueFromXTRA_PARAMS(String xtraParams, String key)
	{
		if (xtraParams != null)
		{
			for (String pair : xtraParams.split("&"))
			{
				int eq = pair.indexOf('=');
				if (eq > 0 && pair.substring(0, eq).trim().equals(key))
				{
					return pair.substring(eq + 1).trim();
				}
			}
		}
		return "";
	}
}

// Example of the host framework's part, which is not to be had: creates the action handler,
// calls the action named on the command line as the host does when a user presses its button,
// and prints what the action returns.
// Usage: ActionHostExample sendEmail|sendEmailToMe CAMPAIGN_ID [XTRA_PARAMS]
package ibase.webitm.ejb;

import ibase.marketingCampaign.MarketingCampaignPreSend;

public class ActionHostExample
{
	public static void main(String[] args) throws Exception
	{
		MarketingCampaignPreSend handler = new MarketingCampaignPreSend();
		String xtraParams = args.length > 2 ? args[2] : "";
		String result;
		switch (args[0])
		{
			case "sendEmail":
				result = handler.sendEmail(args[1], xtraParams, "false");
				break;
			case "sendEmailToMe":
				result = handler.sendEmailToMe(args[1], xtraParams, "false");
				break;
			default:
				throw new IllegalArgumentException("Unknown action: " + args[0]);
		}
		System.out.println(result);
	}
}

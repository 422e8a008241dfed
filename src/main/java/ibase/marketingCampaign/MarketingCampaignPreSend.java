/*
 * Sends a marketing campaign's mail either to every address on the campaign's mailing list or to
 * the logged-in user alone. In the campaign path, sendEmail reads the campaign's mailing list and
 * writes one 'N' row per address into mktg_campaign_log. It then hands the template's subject and
 * body to sendEmailWithBatchCount. That method keeps calling getUpdatedEmail for up to batchCount
 * pending rows, sends each mail, and marks each row 'S' or 'E', stopping once no 'N' rows remain.
 * Both paths build the mail request with buildMailXMLStr and pass it to EMail.sendMail.
 */
package ibase.marketingCampaign;

import ibase.utility.BaseLogger;
import ibase.utility.E12GenericUtility;
import ibase.utility.EMail;
import ibase.utility.UserInfoBean;
import ibase.webitm.ejb.ActionHandlerEJB;
import ibase.webitm.ejb.ITMDBAccessEJB;
import ibase.webitm.ejb.ValidatorEJB;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Action handler whose public methods get JDBC connections from the inherited getConnection and
 * return message strings built by getErrorString.
 */
public class MarketingCampaignPreSend extends ActionHandlerEJB
{


	/**
	 * Shared helpers: validatorEJB reads loginCode out of xtraParams, and itmDBAccessEJB turns
	 * message codes into result strings.
	 */
	ValidatorEJB validatorEJB = new ValidatorEJB();
	E12GenericUtility genericUtility = new E12GenericUtility();
	ITMDBAccessEJB itmDBAccessEJB = new ITMDBAccessEJB();	
	
	/**
	 * Reads the whole file at filePath as text in the platform default charset; a missing or
	 * unreadable file throws IOException to the caller.
	 */
	private static String readHtmlFile(String filePath) throws IOException {
		  BaseLogger.log("3", null, null, "Calling readHtmlFile method");
	        return new String(Files.readAllBytes(Paths.get(filePath)));
	   }
	
	/**
	 * Turns one recipient's details into the ROOT XML string that EMail.sendMail takes, with the
	 * file read from BODY as the body text; userInfo is not read here.
	 */
	private String buildMailXMLStr(HashMap<String, Object> mailFormatDetails,UserInfoBean userInfo) throws IOException
	{
				 String mailXMLStr = "" ;
		 
				BaseLogger.log("2", null, null,"sendEmailToMe calling buildMailXMLStr-----------------["+mailFormatDetails+"  ]");
  
			  // SEND_TO, BODY and SUBJECT must be present, since toString on a missing key's null
			  // value throws before any XML is built.
			  String emailID = mailFormatDetails.get("SEND_TO").toString();
			  BaseLogger.log("3", null, null,"buildMailXMLStr emailID ["+emailID+"]");
			  // BODY holds the path of the HTML file used as mail body
			  String bodyFilePath = mailFormatDetails.get("BODY").toString();
			  String body="";
			try 
			{
				body= readHtmlFile(bodyFilePath);
			} 
				catch (IOException e1) 
			{
				BaseLogger.log("3", null, null,"Exception in readHtmlFile method ["+emailID+"]");
				e1.printStackTrace();
				// Rethrowing means no XML is built and the caller decides what an unreadable body
				// file means for this recipient.
				throw e1;
			}
			  // formatCode, objName and workDateApp stay empty, so FORMAT_CODE, OBJ_NAME and
			  // REF_ID go out as empty CDATA sections.
			  String formatCode ="";  
			  String subject = mailFormatDetails.get("SUBJECT").toString();
				BaseLogger.log("3", null, null,"subject ["+subject+"]");
				String objName = "";
				String workDateApp = "";
				
				
			  try 
			  {
				BaseLogger.log("2", null, null,"Inside try block method: buildMailXMLStr ---");
				mailXMLStr = "";
				mailXMLStr += "<ROOT>";
				mailXMLStr += "<TRANS_INFO>";
				mailXMLStr += "<OBJ_NAME><![CDATA["+objName+"]]></OBJ_NAME>";
				mailXMLStr += "<REF_SER><![CDATA[]]></REF_SER>";
				mailXMLStr += "<REF_ID><![CDATA["+workDateApp+"]]></REF_ID>";
				mailXMLStr += "<LINE_NO><![CDATA[1]]></LINE_NO>";
				mailXMLStr += "</TRANS_INFO>";
				
				
				mailXMLStr += "<EMAIL_TYPE><![CDATA[]]></EMAIL_TYPE>";
				mailXMLStr += "<ENTITY_CODE><![CDATA[]]></ENTITY_CODE>";
				mailXMLStr += "<FORMAT_CODE><![CDATA["+formatCode+"]]></FORMAT_CODE>";
				mailXMLStr += "<LINK_ADDR><![CDATA[]]></LINK_ADDR>";
				mailXMLStr += "<TO_ADD><![CDATA["+emailID+"]]></TO_ADD>";
				// HashMap.get returns null for a missing key and string concatenation writes it as
				// the text null; neither caller puts COPY_TO or BLIND_COPY.
				mailXMLStr += "<CC_ADD><![CDATA["+mailFormatDetails.get("COPY_TO")+"]]></CC_ADD>";
				mailXMLStr += "<BCC_ADD><![CDATA["+mailFormatDetails.get("BLIND_COPY")+"]]></BCC_ADD>";
				// Each value is wrapped in CDATA so markup in the HTML body is carried as text,
				// not parsed as part of the request XML.
				mailXMLStr += "<BODY_TEXT><![CDATA["+body+"]]></BODY_TEXT>";
				mailXMLStr += "<SUBJECT><![CDATA["+mailFormatDetails.get("SUBJECT")+"]]></SUBJECT>";
				mailXMLStr += "</ROOT>";
				
				System.out.println("mailXMLStr...."+"::"+mailXMLStr);
			 } 
			catch (Exception e) 
			{
				BaseLogger.log("0", null, null, "Exception from buildMailXMLStr ["+subject+"]" );
				e.printStackTrace();
			}
			  return mailXMLStr;
		}


	/**
	 * Campaign send path: reads the mailing list, logs every address as pending, loads subject and
	 * body through the campaign template, and returns whatever sendEmailWithBatchCount returns.
	 */
	public String sendEmail(String tranId,String xtraParams,String forcedFlag) throws Exception
	{
		
				String userId = "";
				Connection conn = null;
				PreparedStatement pstmt = null;
				ResultSet rs = null;
				String sql = "";
				String formatCode = "";
				String subject="";
				String bodyText="";
				String mailListName = "";
				String retString="";
				int batchCount = 0;
				
				// The dd-MMM-yy text is bound as a string into status_date, so the database must
				// accept that layout when it converts it.
				DateFormat dtFormat = new SimpleDateFormat("dd-MMM-yy");
				Date date = Calendar.getInstance().getTime();
				String currentDate = dtFormat.format(date);
				List<String> mailList = new ArrayList<String>();
				UserInfoBean userInfo = this.getUserInfo();

				System.out.println("********************userinfo****************"+userInfo);
		try
		{
				conn = getConnection();
				
				
				userId = validatorEJB.getValueFromXTRA_PARAMS(xtraParams, "loginCode");
				BaseLogger.log("3", null, null,"user id2 ["+userId+"]");
		
				BaseLogger.log("3", null, null,"tran id2 ["+tranId+"]");
				
				
				//Fetch mail list name
				sql = "select mailing_list from mktg_campaign_det where campaign_id = ?";
				pstmt = conn.prepareStatement(sql);
				pstmt.setString(1,tranId);
				rs =pstmt.executeQuery();
				
				// Only the first mailing_list row is used; with none, mailListName stays empty and
				// the next query looks up an empty list id.
				if(rs.next())
				{
					mailListName = rs.getString("mailing_list");
				}
				closeResources(rs,pstmt);
				
				BaseLogger.log("3", null, null,"mail list name ["+mailListName+"]");
				
				
				//Fetch all email_id from mailing_list_det where mail_list_id = mailListName
				sql = "select email_id from mailing_list_det where mail_list_id = ?";
				pstmt = conn.prepareStatement(sql);
				pstmt.setString(1,mailListName);

				rs = pstmt.executeQuery();
				
				while(rs.next())
				{
					mailList.add(rs.getString("email_id"));
				}
				closeResources(rs,pstmt);
				
				BaseLogger.log("3", null, null,"mail list ["+mailList+"]");
				// No recipients means the NMAILIST message is returned before any log row is
				// written or mail sent.
				if(mailList.isEmpty())
				{
					retString = itmDBAccessEJB.getErrorString("","NMAILIST","","",conn);
					return retString;
				}
				
				
				// Auto-commit is turned off so all pending inserts commit together; a failure
				// partway reaches the catch below, which rolls them back.
				conn.setAutoCommit(false);
				//queue every address in the campaign log with status 'N'
				for (String emailId : mailList) 
				{
					sql = "insert into mktg_campaign_log (campaign_id,email_id,status,status_date) values (?,?,'N',?)";
					pstmt = conn.prepareStatement(sql);
					pstmt.setString(1,tranId);
					pstmt.setString(2,emailId);
					pstmt.setString(3,currentDate);
					
					BaseLogger.log("3", null, null,"email for insert ["+emailId+"]");
					pstmt.executeUpdate();
					closeResources(rs,pstmt);
					
				}
				// The pending rows must be committed here, because getUpdatedEmail reads them
				// through its own connection.
				conn.commit();
				
				//Fetch format code and batch count, then subject and body for the mail
				sql = "select campaign_template,batch_count from mktg_campaign where campaign_id = ?";
				pstmt = conn.prepareStatement(sql);
				pstmt.setString(1,tranId);
				rs = pstmt.executeQuery();
				
				// getInt returns 0 for a NULL batch_count, and that 0 becomes the row limit passed
				// to getUpdatedEmail.
				if(rs.next())
				{
					formatCode = rs.getString("campaign_template");
					batchCount = rs.getInt("batch_count");
				}
				closeResources(rs,pstmt);
				
				BaseLogger.log("3", null, null,"format code ["+formatCode+"]");
				
				sql = "select subject,body_text from mail_format where format_code = ?";
				pstmt = conn.prepareStatement(sql);
				pstmt.setString(1,formatCode);
				
				rs = pstmt.executeQuery();
				
				if(rs.next())
				{
					subject= rs.getString("subject");
					bodyText=rs.getString("body_text");
				}
				closeResources(rs,pstmt);
				
				BaseLogger.log("3", null, null,"subject ["+subject+"]");
				
				BaseLogger.log("3", null, null,"body text ["+bodyText+"]");
				
				// From here, sending and status updates run on connections that
				// sendEmailWithBatchCount opens for itself.
				retString = sendEmailWithBatchCount(mailList,batchCount,subject,bodyText,userInfo,tranId);
				
			}
			catch(Exception e)
			{
				System.out.println("Exception :MarketingCampaignPreSend :sendMail(Document,String):" + e.getMessage() + ":");
		        e.printStackTrace();
		        // Rollback runs only once auto-commit was turned off, that is, once the insert
		        // phase had started.
		        if (conn != null && !conn.getAutoCommit())
		        {
		        	conn.rollback();
		        }
		        throw e;
			}finally
			{
				closeResources(rs,pstmt,conn);
			}
		return retString;
	}
	
	/**
	 * Returns up to batchCount addresses from the campaign log that are still 'N' for this
	 * campaign; it changes no rows.
	 */
	public List<String> getUpdatedEmail(String tranId, int batchCount) throws Exception
	{
	    List<String> mailListForMailSend = new ArrayList<String>();
	    Connection conn = null;
	    PreparedStatement pstmt = null;
	    ResultSet rs = null;
	    String sql = "";

	    try 
	    {
	        conn = getConnection();
	        // The commit below only ends this read transaction, since nothing here writes.
	        conn.setAutoCommit(false);

	        // With no ORDER BY, the database picks which pending rows make up each batch.
	        sql = "SELECT email_id FROM mktg_campaign_log " +
	              "WHERE status = 'N' AND campaign_id = ? " +
	              "FETCH NEXT ? ROWS ONLY";

	        pstmt = conn.prepareStatement(sql);
	        pstmt.setString(1, tranId);
	        pstmt.setInt(2, batchCount);

	        rs = pstmt.executeQuery();
	        while (rs.next()) 
	        {
	            mailListForMailSend.add(rs.getString("email_id"));
	        }

	        BaseLogger.log("3", null, null, "Mail list for mail sending [" + mailListForMailSend + "]");
	        conn.commit();
	    } 
	    catch (Exception e) 
	    {
	        e.printStackTrace();
	        BaseLogger.log("0", null, null, "Exception in getUpdatedEmail: " + e.getMessage());
	        if (conn != null) 
	        {
	            try 
	            {
	                conn.rollback();
	                BaseLogger.log("0", null, null, "Transaction rolled back due to exception.");
	            } catch (SQLException se) 
	            {
	                se.printStackTrace();
	            }
	        }
	        throw e;
	    } finally 
	    {
	        closeResources(rs, pstmt, conn);
	    }
	    return mailListForMailSend;
	}
	
	/**
	 * Sends the campaign in rounds; each round fetches up to batchCount pending addresses, sends
	 * one mail each, records the outcome, and the loop stops when none are pending; mailList is
	 * not read here.
	 */
	public String sendEmailWithBatchCount(List<String> mailList,int batchCount,String subject,String bodyText, UserInfoBean userInfo, String tranId) throws Exception
	{
		BaseLogger.log("3", null, null, "sendEmailWithBatchCount method calling ["+batchCount+"]");
		 
	    Connection conn = null;
	    PreparedStatement pstmt = null;
	    ResultSet rs = null;
	    String sql = "";
	    String fromEmailId = "";
	    String retString = "";
	    String status = "";
	    String errMsg = "";
	    // A local instance shadows the field of the same name, and only the local one is used in
	    // this method.
	    ITMDBAccessEJB itmDBAccessEJB = new ITMDBAccessEJB();
	    boolean updateFlag = false;

	    try 
	    {
	        conn = getConnection();
	        conn.setAutoCommit(false);
	        
	        // The loop ends only because each processed address leaves status 'N'; the next
	        // getUpdatedEmail call then skips it and eventually returns an empty list.
	        while (true)
	        {
	        	// Fetch updated emails from the log table
		        List<String> mailListForMailSend = getUpdatedEmail(tranId, batchCount);
		        // If no emails are found, break the infinite loop
		        if (mailListForMailSend.isEmpty())
		        {
		        	updateFlag = true;
		        	break;
		        }

		        int totalMails = mailListForMailSend.size();
		        // getUpdatedEmail caps the list at batchCount, so this is normally one batch; for
		        // example batchCount 50 and 30 pending gives ceil(0.6) = 1, start 0, end 30.
		        int totalBatches = (int) Math.ceil((double) totalMails / batchCount);

		        // Iterate through each batch
		        for (int i = 0; i < totalBatches; i++)
		        {
		           
		            int start = i * batchCount;
		            int end = Math.min(start + batchCount, totalMails);
		            List<String> batchList = mailListForMailSend.subList(start, end);

		            // Iterate through each email in the current batch
		            for (String emailId : batchList)
		            {
		            	BaseLogger.log("3", null, null, "Single emailId ["+emailId+"]");
		                // Each recipient gets a fresh map; BODY is the mail_format body_text
		                // value, which buildMailXMLStr reads as a file path.
		                HashMap<String, Object> mailFormatDetails = new HashMap<>();
		                mailFormatDetails.put("SEND_TO", emailId);
		                mailFormatDetails.put("MAIL_SERVER", "192.168.137.1");
		                mailFormatDetails.put("SUBJECT", subject);
		                mailFormatDetails.put("BODY", bodyText);

		                EMail email = new EMail();
		                // The sender is set to the MAIL_SERVER value put in the map just above.
		                email.setMailFrom(mailFormatDetails.get("MAIL_SERVER").toString());
		                BaseLogger.log("3", null, null, "Mail from [" + fromEmailId + "]");

		                // Built outside the send try, so an unreadable body file throws to the
		                // outer catch and ends the whole run; rows already committed keep their
		                // status.
		                String mailXMLStr = buildMailXMLStr(mailFormatDetails, userInfo);
		                try 
		                {
		                    // Any send exception is caught, so one bad address is recorded as 'E'
		                    // with its message and the batch goes on.
		                    String emailStatus = email.sendMail(mailXMLStr, "ITM", userInfo);

		                    BaseLogger.log("3", null, null, "Email status for [" + emailId + "]: " + emailStatus);
		                    
		                    //updating status to success
		            		status = "S";
		            		errMsg = "None";
		                } catch (Exception e) 
		                {
		                    BaseLogger.log("3", null, null, "Error sending email to [" + emailId + "]: "+ e.getMessage());
		                    //updating status to error
		            		status = "E";
		            		errMsg = e.getMessage();
		                }
		                

		                // Rows are matched by address and campaign, so an address listed twice has
		                // all of its log rows set by one update.
		                sql = "UPDATE mktg_campaign_log SET status = ?, err_msg = ? WHERE email_id = ? AND campaign_id = ?";
		                try (PreparedStatement updatePstmt = conn.prepareStatement(sql))
		                {
		                    updatePstmt.setString(1, status);
		                    updatePstmt.setString(2, errMsg);
		                    updatePstmt.setString(3, emailId);
		                    updatePstmt.setString(4, tranId);

		                    int affectedRows = updatePstmt.executeUpdate();
		                    BaseLogger.log("3", null, null, "Rows affected by update for emailId [" + emailId + "]: " + affectedRows);
		                } catch (SQLException e)
		                {
		                    BaseLogger.log("3", null, null, "Error updating log for emailId [" + emailId + "]: "+ e.getMessage());
		                    // A failed status update rolls back and rethrows, because leaving the
		                    // row 'N' would make the loop pick it up again.
		                    conn.rollback();
		                    throw e;
		                }
		                // Committing after each address keeps earlier outcomes if a later address
		                // fails.
		                conn.commit();
		            }
		        }
	        }
	        
	        // updateFlag is set only at the empty-batch break, so VTMAILSUCC is returned only
	        // after every pending row has been handled.
	        if (updateFlag)
            {
            	retString = itmDBAccessEJB.getErrorString("","VTMAILSUCC","","",conn);
            }
	    
	    } catch (Exception e) 
	    {
	        e.printStackTrace();
	        BaseLogger.log("0", null, null, "Exception during email processing: " + e.getMessage());
	        if (conn != null)
	        {
	            try {
	                conn.rollback();
	                BaseLogger.log("0", null, null, "Transaction rolled back due to exception.");
	            } catch (SQLException se) {
	                se.printStackTrace();
	            }
	        }
	        throw e;
	    } finally
	    {
	        closeResources(rs,pstmt,conn);
	    }
	    return retString;
	}

	
	
	/**
	 * Test send: mails the campaign's template to the logged-in user's own address and returns
	 * VTMAILSUCC, MAILFAILED or NULEMAILID; other exceptions are logged, not thrown.
	 */
	public String sendEmailToMe(String tranId,String xtraParams,String forcedFlag) 
	{
		

			String userId = "";
			Connection conn = null;
			PreparedStatement pstmt = null;
			ResultSet rs = null;
			String sql = "";
			String userEmail = "";
			String formatCode = "";
			String subject="";
			String bodyText="";
			String msg = "";
			String retString="";
			
			UserInfoBean userInfo = this.getUserInfo();

			System.out.println("********************userinfo****************"+userInfo);
	try
	{
			conn = getConnection();
			
			
			userId = validatorEJB.getValueFromXTRA_PARAMS(xtraParams, "loginCode");
			BaseLogger.log("3", null, null,"user id ["+userId+"]");
	
			BaseLogger.log("3", null, null,"tran id ["+tranId+"]");
			
			//Fetch email_id from 'users' table where code = userId
			sql = "select email_id from users where code = ?";
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1,userId);
			rs =pstmt.executeQuery();
			
			// With no users row, userEmail stays empty rather than null, so the null check below
			// only catches a NULL email_id column.
			if(rs.next())
				userEmail=rs.getString("email_id");
			
			closeResources(rs,pstmt);
			
			if(userEmail == null)
			{
				BaseLogger.log("3", null, null,"In null condition ["+userEmail+"]");
				retString = itmDBAccessEJB.getErrorString("","NULEMAILID","","",conn);
				return retString;
			}
			BaseLogger.log("3", null, null,"user email ["+userEmail+"]");
			
			//Fetch format code, subject, body for the mail
			sql = "select campaign_template from mktg_campaign where campaign_id = ?";
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1,tranId);
			
			rs = pstmt.executeQuery();
			
			if(rs.next())
				formatCode=rs.getString("campaign_template");
			
			closeResources(rs,pstmt);
			
			BaseLogger.log("3", null, null,"format code ["+formatCode+"]");
			
			sql = "select subject,body_text from mail_format where format_code = ?";
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1,formatCode);
			
			rs = pstmt.executeQuery();
			
			if(rs.next())
			{
				subject= rs.getString("subject");
				bodyText=rs.getString("body_text");
			}
			closeResources(rs,pstmt);
			
			BaseLogger.log("3", null, null,"New subject ["+subject+"]");
			
			BaseLogger.log("3", null, null,"body text ["+bodyText+"]");
			
			HashMap<String, Object> mailFormatDetails = new HashMap<String, Object>();

			mailFormatDetails.put("SEND_TO", userEmail);
			mailFormatDetails.put("MAIL_SERVER", "192.168.137.1");
			mailFormatDetails.put("SUBJECT", subject);
			mailFormatDetails.put("BODY", bodyText);
			
			EMail email = new EMail();
			email.setMailFrom(mailFormatDetails.get("MAIL_SERVER").toString());
			System.out.println("getMailFrom1...."+"::"+email.getMailFrom());

			// An unreadable body file throws from here to the outer catch, which logs it and
			// returns the still-empty retString.
			String mailXMLStr = buildMailXMLStr(mailFormatDetails,userInfo);
			
			try {

				BaseLogger.log("3", null, null,"Before sendMail method calling");

				String  emailStatus = email.sendMail(mailXMLStr,"ITM",userInfo);

				BaseLogger.log("3", null, null,"Email Statsus["+emailStatus+"]");
				retString = itmDBAccessEJB.getErrorString("","VTMAILSUCC","","",conn);

			} catch (Exception e) {
				// Send failures map to the MAILFAILED message instead of being rethrown to the
				// caller.
				retString = itmDBAccessEJB.getErrorString("","MAILFAILED","","",conn);
				System.out.println("Exception in senMail method" + e.getMessage() + ":");
				e.printStackTrace();
			}

		}catch(Exception e)
		{
			System.out.println("Exception in EmailSendToMe method" + e.getMessage() + ":");
			e.printStackTrace();
		}
		finally
		{
			closeResources(rs,pstmt,conn);
		}
	return retString;
	}
	
	// Method to close ResultSet, PreparedStatement, and Connection
	private void closeResources(ResultSet rs, PreparedStatement pstmt, Connection conn)
	{
	    if (rs != null) {
	        try { rs.close(); } catch (SQLException e) { e.printStackTrace(); }
	    }
	    if (pstmt != null)
	    {
	        try { pstmt.close(); } catch (SQLException e) { e.printStackTrace(); }
	    }
	    if (conn != null) 
	    {
	        try { conn.close(); } catch (SQLException e) { e.printStackTrace(); }
	    }
	}

	// Method to close ResultSet and PreparedStatement (without connection)
	private void closeResources(ResultSet rs, PreparedStatement pstmt) 
	{
	    if (rs != null) {
	        try { rs.close(); } catch (SQLException e) { e.printStackTrace(); }
	    }
	    if (pstmt != null) {
	        try { pstmt.close(); } catch (SQLException e) { e.printStackTrace(); }
	    }
	}
	
}

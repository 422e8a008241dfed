// Stand-in for the host framework's EMail: sends the mail that a mail XML string describes
// (TO_ADD, CC_ADD, BCC_ADD, SUBJECT, BODY_TEXT) as HTML through Jakarta Mail over SMTP.
// The SMTP server and the sender come from Jakarta Mail's own system properties
// (mail.smtp.host, mail.smtp.port, mail.from).
package ibase.utility;

import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.io.StringReader;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class EMail
{
	private String mailFrom;

	public void setMailFrom(String mailFrom)
	{
		this.mailFrom = mailFrom;
	}

	public String getMailFrom()
	{
		return mailFrom;
	}

	public String sendMail(String mailXMLStr, String app, UserInfoBean userInfo) throws Exception
	{
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(mailXMLStr)));
		String to = text(doc, "TO_ADD");
		MimeMessage message = new MimeMessage(Session.getInstance(System.getProperties()));
		message.setFrom();
		message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
		addIfGiven(message, Message.RecipientType.CC, text(doc, "CC_ADD"));
		addIfGiven(message, Message.RecipientType.BCC, text(doc, "BCC_ADD"));
		message.setSubject(text(doc, "SUBJECT"), "UTF-8");
		message.setContent(text(doc, "BODY_TEXT"), "text/html; charset=UTF-8");
		Transport.send(message);
		return "Mail sent to " + to;
	}

	private static void addIfGiven(MimeMessage message, Message.RecipientType type, String addresses) throws Exception
	{
		if (!addresses.isBlank() && !addresses.trim().equals("null"))
		{
			message.setRecipients(type, InternetAddress.parse(addresses));
		}
	}

	private static String text(Document doc, String tag)
	{
		return doc.getElementsByTagName(tag).item(0).getTextContent();
	}
}

/*
 * Tests the two mail actions of the marketing campaign handler end to end against a PostgreSQL
 * test database and a GreenMail SMTP server. Before each test, setup points Jakarta Mail at
 * GreenMail, writes the HTML body to a temporary file and loads tables and campaign rows. Each
 * test then calls an action, checks the returned message code and what GreenMail received, and
 * reads back mktg_campaign_log through the helpers at the end. Error tests break one input at a
 * time, such as the SMTP port, batch_count or the body file, and restore it before the next step.
 */
package ibase.marketingCampaign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;
import jakarta.mail.Message;
import jakarta.mail.internet.MimeMessage;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

/** Runs the handler's actions as the host does, against PostgreSQL's test database and GreenMail's SMTP server. */
class MarketingCampaignPreSendTest
{
	static final String HTML = "<h1>Winter sale</h1><p>Everything half price.</p>";

	@RegisterExtension
	static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort());

	@TempDir
	Path dir;

	MarketingCampaignPreSend handler = new MarketingCampaignPreSend();

	@BeforeEach
	void loadSchemaAndCampaigns() throws Exception
	{
		System.setProperty("mail.smtp.host", "127.0.0.1");
		System.setProperty("mail.smtp.port", String.valueOf(greenMail.getSmtp().getPort()));
		Path body = Files.writeString(dir.resolve("campaign.html"), HTML);
		try (Connection conn = handler.getConnection())
		{
			// The tests assert exact row counts, so they depend on this script leaving the tables
			// empty before the inserts below.
			conn.createStatement().execute(new String(getClass().getResourceAsStream("/schema.sql").readAllBytes(), StandardCharsets.UTF_8));
		}
		sql("insert into mail_format values (?, ?, ?)", "WINTER", "Winter sale", body.toString());
		// C1 pairs batch_count 2 with ML1's three addresses, so its list does not split evenly
		// into batches (3 = 2 + 1). C2 points at the list EMPTY, which has no addresses.
		sql("insert into mktg_campaign values (?, ?, ?), (?, ?, ?)", "C1", "WINTER", 2, "C2", "WINTER", 2);
		sql("insert into mktg_campaign_det values (?, ?), (?, ?)", "C1", "ML1", "C2", "EMPTY");
		sql("insert into mailing_list_det values (?, ?), (?, ?), (?, ?)",
				"ML1", "ann@example.com", "ML1", "bob@example.com", "ML1", "cy@example.com");
		// U2 has a null email, which sendEmailToMeErrorPaths uses to get NULEMAILID.
		sql("insert into users values (?, ?), (?, ?)", "U1", "me@example.com", "U2", null);
	}

	@Test
	void sendEmailMailsEveryAddressOfTheListInBatches() throws Exception
	{
		assertTrue(handler.sendEmail("C1", "loginCode=U1", "false").contains("VTMAILSUCC"));

		List<String> recipients = new ArrayList<>();
		for (MimeMessage message : greenMail.getReceivedMessages())
		{
			assertEquals("Winter sale", message.getSubject());
			// trim removes line breaks that the MIME encoding may add around the body.
			assertEquals(HTML, message.getContent().toString().trim());
			recipients.add(message.getRecipients(Message.RecipientType.TO)[0].toString());
		}
		// Sorting makes the check independent of the order in which batches arrive.
		recipients.sort(null);
		assertEquals(List.of("ann@example.com", "bob@example.com", "cy@example.com"), recipients);
		// err_msg holds the text None, since a SQL null would read back as null.
		assertEquals(List.of("S None", "S None", "S None"), logRows());
	}

	@Test
	void sendEmailErrorPaths() throws Exception
	{
		assertTrue(handler.sendEmail("C2", "loginCode=U1", "false").contains("NMAILIST"));
		assertEquals(List.of(), logRows());

		noSmtpServer();
		handler.sendEmail("C1", "loginCode=U1", "false");
		List<String> rows = logRows();
		assertEquals(3, rows.size());
		for (String row : rows)
		{
			assertTrue(row.startsWith("E Couldn't connect to host"), row);
		}

		// Each fault is undone before the next one, so every assertThrows has a single cause.
		sql("update mktg_campaign set batch_count = ?", -1);
		assertThrows(SQLException.class, () -> handler.sendEmail("C1", "loginCode=U1", "false"));
		sql("update mktg_campaign set batch_count = ?", 2);
		sql("update mail_format set body_text = ?", dir.resolve("missing.html").toString());
		assertThrows(IOException.class, () -> handler.sendEmail("C1", "loginCode=U1", "false"));

		// the error no longer fits err_msg, so the status update fails
		sql("update mail_format set body_text = ?", dir.resolve("campaign.html").toString());
		// The connection-failure rows have longer err_msg values, and PostgreSQL would refuse to
		// shrink the column while they remain.
		sql("delete from mktg_campaign_log");
		sql("alter table mktg_campaign_log alter column err_msg type varchar(10)");
		assertTimeoutPreemptively(Duration.ofSeconds(20),
				() -> assertThrows(SQLException.class, () -> handler.sendEmail("C1", "loginCode=U1", "false")));
	}

	@Test
	void sendEmailToMeMailsTheLoggedInUser() throws Exception
	{
		assertTrue(handler.sendEmailToMe("C1", "loginCode=U1", "false").contains("VTMAILSUCC"));

		MimeMessage[] messages = greenMail.getReceivedMessages();
		assertEquals(1, messages.length);
		assertEquals("me@example.com", messages[0].getRecipients(Message.RecipientType.TO)[0].toString());
		assertEquals("Winter sale", messages[0].getSubject());
		assertEquals(HTML, messages[0].getContent().toString().trim());
	}

	@Test
	void sendEmailToMeErrorPaths() throws Exception
	{
		assertTrue(handler.sendEmailToMe("C1", "loginCode=U2", "false").contains("NULEMAILID"));
		assertEquals(0, greenMail.getReceivedMessages().length);

		noSmtpServer();
		assertTrue(handler.sendEmailToMe("C1", "loginCode=U1", "false").contains("MAILFAILED"));

		sql("update mail_format set body_text = ?", dir.resolve("missing.html").toString());
		// With the body file missing, sendEmailToMe returns an empty string, while sendEmail at
		// the same fault throws IOException.
		assertEquals("", handler.sendEmailToMe("C1", "loginCode=U1", "false"));
	}

	/**
	 * Binds a free port and closes it right away, so nothing listens there and the send fails with
	 * a refused connection.
	 */
	private static void noSmtpServer() throws Exception
	{
		try (ServerSocket free = new ServerSocket(0))
		{
			System.setProperty("mail.smtp.port", String.valueOf(free.getLocalPort()));
		}
	}

	private void sql(String sql, Object... values) throws Exception
	{
		try (Connection conn = handler.getConnection(); PreparedStatement pstmt = conn.prepareStatement(sql))
		{
			for (int i = 0; i < values.length; i++)
			{
				// JDBC parameters are numbered from 1.
				pstmt.setObject(i + 1, values[i]);
			}
			pstmt.executeUpdate();
		}
	}

	/**
	 * Ordering by email_id keeps the order of the rows stable, and each row reads as status, a
	 * space, then err_msg.
	 */
	private List<String> logRows() throws Exception
	{
		List<String> rows = new ArrayList<>();
		try (Connection conn = handler.getConnection();
				ResultSet rs = conn.createStatement().executeQuery("select status, err_msg from mktg_campaign_log order by email_id"))
		{
			while (rs.next())
			{
				rows.add(rs.getString("status") + " " + rs.getString("err_msg"));
			}
		}
		return rows;
	}
}

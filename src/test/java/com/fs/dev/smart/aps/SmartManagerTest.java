/*
 * Runs SmartManager.main end to end against a GreenMail process and the SMS endpoint, both started
 * once for the class, and checks results in three places: mailboxes read over IMAP, the list of
 * gateway calls, and trxlog rows in the in-memory tracker. Tests cover a configured form over
 * mail, SMS and fax with its report mail, delivery documents with per-delivery properties, a
 * failing fax channel, fax reports to the response channel, a retry that succeeds, the logger's
 * insert then update, and bodies from a template file or the tmpl table. All tests share the
 * database and servers, so each uses its own targets.
 */
package com.fs.dev.smart.aps;

import static com.fs.dev.smart.TestSupport.*;
import static org.junit.Assert.*;

import com.fs.bean.misc.DBConnection;
import com.fs.dev.smart.bean.FormDocument;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** jobs 1, 2 and 11: SmartManager main delivering forms and delivery documents */
public class SmartManagerTest {
	static Process mail;
	static HttpServer sms;
	/**
	 * Shared by the tests; copy-on-write because the HTTP server's handler thread adds to it.
	 */
	static List<String> smsReceived = new CopyOnWriteArrayList<>();

	@BeforeClass
	public static void start() throws Exception {
		// setUp fixes the tracker database and the SMTP port, and GreenMail is started on that
		// port.
		mail = startMail(setUp("manager"));
		sms = startSms(smsReceived);
	}

	@AfterClass
	public static void stop() {
		mail.destroy();
		sms.stop(0);
	}

	@Test
	public void formIsDeliveredOverMailSmsAndFaxTrackedAndReported() throws Exception {
		// Cleared so the fax check reads only this run's dialing.
		new File("faxlog.txt").delete();
		// No -f, so TFSD005 comes from the default form configuration; its text, channels and
		// targets are what the assertions below expect.
		SmartManager.main(new String[] {"-pid", "TFSD005", "-pr", "owner=Somchai", "-pr", "share=BBL", "-pr", "refer=SE-1", "-caller", "tester"});

		String text = "Owner Somchai transferred the shares of BBL, reference SE-1.";
		assertTrue(GreenMailUtil.getBody(mailsTo("owner@localhost", 1)[0]).contains(text));
		waitFor(smsReceived, 1);
		assertTrue(smsReceived.contains("66810000001:" + text));
		// Each channel target has its own trxlog row, completed with C and stamped with the
		// -caller value.
		for (String owner : new String[] {"owner@localhost", "66810000001", "026000001"}) {
			Map<String, String> row = finishedRow(owner);
			assertEquals("C", row.get("status"));
			assertEquals("tester", row.get("caller"));
		}
		assertEquals("mail", finishedRow("owner@localhost").get("process"));
		assertTrue(new String(Files.readAllBytes(new File("faxlog.txt").toPath())).contains("ATDT026000001"));

		// Reporting is on by default, so a report mail reaches the reporter mailbox naming the
		// form and the fax channel used.
		String report = GreenMailUtil.getBody(mailsTo("reporter@localhost", 1)[0]);
		assertTrue(report.contains("Form NO.TFSD005 was deliveried."));
		assertTrue(report.contains("By channel fax@"));
	}

	@Test
	public void deliveryDocumentSendsEachDeliveryWithItsOwnPropertiesAndNoReport() throws Exception {
		File file = write("two.xml", "<root>"
			+ "<delivery form='TFSD005'><channel type='mail' target='anna@one.test' sender='desk@localhost'/>"
			+ "<properties><property name='owner' value='Anna'/><property name='share' value='PTT'/></properties>"
			+ "<subject>Yours</subject><cc>copy@cc.test</cc><bcc>audit@bcc.test</bcc></delivery>"
			+ "<delivery form='TFSD005'><channel type='mail' target='ben@two.test'/>"
			+ "<properties><property name='owner' value='Ben'/></properties>"
			+ "<body>Dear ${owner}, see ${share}.</body></delivery></root>", "UTF-8");
		// -r false turns the report off, which the empty reporter mailbox confirms at the end.
		SmartManager.main(new String[] {"-df", file.getPath(), "-r", "false"});

		MimeMessage anna = mailsTo("anna@one.test", 1)[0];
		assertTrue(GreenMailUtil.getBody(anna).contains("Owner Anna transferred the shares of PTT"));
		assertEquals("Yours", anna.getSubject());
		assertEquals("desk@localhost", anna.getFrom()[0].toString());
		mailsTo("copy@cc.test", 1);
		mailsTo("audit@bcc.test", 1);
		// The second delivery's own body replaces the form text, and share, set only in the first
		// delivery, is empty here: properties do not carry from one delivery to the next.
		assertTrue(GreenMailUtil.getBody(mailsTo("ben@two.test", 1)[0]).contains("Dear Ben, see ."));
		assertEquals("C", finishedRow("ben@two.test").get("status"));
		assertEquals("C", finishedRow("anna@one.test").get("status"));
		// Gives a late report time to arrive before the reporter mailbox is counted.
		Thread.sleep(500);
		assertEquals(0, mails("reporter@localhost").length);
	}

	@Test
	public void failingChannelLeavesErrorWithRemarkAndReportsIt() throws Exception {
		// The fax target has no digits, so that channel fails while the SMS channel of the same
		// delivery still completes.
		File file = write("fail.xml", "<root><delivery form='TFSD005'><channel type='fax' target='nobody'/>"
			+ "<channel type='sms' target='66819999999'/></delivery></root>", "UTF-8");
		SmartManager.main(new String[] {"-df", file.getPath()});

		Map<String, String> row = finishedRow("nobody");
		assertEquals("E", row.get("status"));
		// The remark keeps the fax error text, naming /dev/ttyS0 as the port tried.
		assertTrue(row.get("remark"), row.get("remark").contains("Error(/dev/ttyS0): number 'nobody' has no digits"));
		assertEquals("C", finishedRow("66819999999").get("status"));
		MimeMessage[] reports = mailsTo("reporter@localhost", 1);
		// The mailbox can hold reports of other tests too, so the newest, the last one, is
		// checked.
		assertTrue(GreenMailUtil.getBody(reports[reports.length - 1]).contains("By channel fax@"));

		// a form id that form_config.xml does not hold reaches the check of execute, as from -pid
		FormDocument config = SmartManager.getConfiguration();
		// An id that is not configured goes straight to execute, which refuses it with its own
		// message.
		SmartManager unknown = new SmartManager(config);
		unknown.setFormElement(config.getFormElement("NOSUCH"));
		try {
			unknown.execute();
			fail("an unknown form must be refused");
		}
		catch (Exception ex) {
			assertEquals("FORM is undefined", ex.getMessage());
		}
	}

	@Test
	public void faxReportGoesToTheResponseChannelsOwnTargetForFormAndDocument() throws Exception {
		File log = new File("faxlog.txt");
		log.delete();
		// The form has a target of its own, but its report must go to the response channel's fax
		// target instead.
		File forms = write("reported.xml", "<root><form name='REPORTED'><sender>smart@localhost</sender><target>020000000</target>"
			+ "<body>Hello ${owner}</body><request-channel><channel type='sms' target='66811111111'/></request-channel>"
			+ "<response-channel><channel type='fax' target='029990001'/></response-channel></form></root>", "UTF-8");
		File doc = write("reported-doc.xml", "<root><delivery form='REPORTED'><channel type='sms' target='66812222222'/></delivery></root>", "UTF-8");

		SmartManager.main(new String[] {"-f", forms.getPath(), "-pid", "REPORTED", "-pr", "owner=Ann"});
		// One run by -pid and one by a document naming the same form, each expected to send one
		// report.
		SmartManager.main(new String[] {"-f", forms.getPath(), "-df", doc.getPath()});

		String sent = "";
		// split with limit -1 gives one more piece than there are matches, so three pieces mean
		// two dials of the response number, one per run.
		for (int i = 0; i < 100 && sent.split("ATDT029990001", -1).length < 3; i++, Thread.sleep(100))
			if (log.exists()) sent = new String(Files.readAllBytes(log.toPath()));
		assertEquals(sent, 3, sent.split("ATDT029990001", -1).length);
		// The form's own target is never dialed.
		assertFalse(sent.contains("ATDT020000000"));
	}

	@Test
	public void sendThatSucceedsOnItsRetryIsTrackedWithoutError() throws Exception {
		AtomicInteger calls = new AtomicInteger();
		HttpServer flaky = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		flaky.createContext("/", exchange -> {
			// The first call answers 500 and every later one 200, so only a retry can succeed.
			exchange.sendResponseHeaders(calls.getAndIncrement() == 0 ? 500 : 200, -1);
			exchange.close();
		});
		flaky.start();
		// SMS_URL points at the flaky server for this test and is restored in finally, since other
		// tests use the shared endpoint.
		String url = System.getProperty("SMS_URL");
		System.setProperty("SMS_URL", "http://127.0.0.1:" + flaky.getAddress().getPort() + "/send");
		try {
			File doc = write("retry.xml", "<root><delivery form='TFSD005'><channel type='sms' target='66813333333' retry='1'/></delivery></root>", "UTF-8");
			SmartManager.main(new String[] {"-df", doc.getPath(), "-r", "false"});
			Map<String, String> row = finishedRow("66813333333");
			// Two calls: the failed first try and the single retry allowed by retry='1'.
			assertEquals(2, calls.get());
			assertEquals("C", row.get("status"));
			// A retry that succeeds leaves no remark from the failed try.
			assertNull(row.get("remark"));
		}
		finally {
			System.setProperty("SMS_URL", url);
			flaky.stop(0);
		}
	}

	@Test
	public void loggerWithoutKeyUpdatesTheRowItInserted() throws Exception {
		// No key is set on this logger, yet insert and then update each touch exactly one row, so
		// the update finds the row the insert made.
		SmartContentLogger logger = new SmartContentLogger();
		logger.setOwner("keyless@localhost");
		logger.setStatus("C");
		try (Connection con = DBConnection.getConnection("TRACKER")) {
			assertEquals(1, logger.insert(con));
			assertEquals(1, logger.update(con));
		}
		assertEquals("C", finishedRow("keyless@localhost").get("status"));
	}

	@Test
	public void bodyComesFromTemplateFileOrFromTmplTable() throws Exception {
		// The template is written in windows-874; the form's encoding attribute must make the
		// reader decode it back.
		File template = write("notice.txt", "\u0e2a\u0e27\u0e31\u0e2a\u0e14\u0e35 ${owner}\n", "windows-874");
		try (Connection con = DBConnection.getConnection("TRACKER")) {
			// A template row named NOTICE, which the TABLE form selects through its template and
			// section attributes.
			con.createStatement().executeUpdate("insert into tmpl(template, contents) values('NOTICE', 'Stored notice for ${owner}')");
		}
		File forms = write("forms.xml", "<root>"
			+ "<form name='FILE'><sender>smart@localhost</sender><body template='" + template.getPath() + "' encoding='windows-874'/>"
			+ "<request-channel><channel type='mail' target='file@tmpl.test'/></request-channel></form>"
			+ "<form name='TABLE'><sender>smart@localhost</sender><body template='NOTICE' section='TRACKER'/>"
			+ "<request-channel><channel type='mail' target='table@tmpl.test'/></request-channel></form></root>", "UTF-8");

		SmartManager.main(new String[] {"-f", forms.getPath(), "-pid", "FILE", "-pr", "owner=Dao"});
		SmartManager.main(new String[] {"-f", forms.getPath(), "-pid", "TABLE", "-pr", "owner=Dao"});

		// the template file is read in its own encoding, so the Thai text arrives whole
		Multipart file = (Multipart) mailsTo("file@tmpl.test", 1)[0].getContent();
		// The file-template mail arrives as multipart; its first part holds the text.
		assertTrue(((String) file.getBodyPart(0).getContent()).contains("\u0e2a\u0e27\u0e31\u0e2a\u0e14\u0e35 Dao"));
		assertTrue(GreenMailUtil.getBody(mailsTo("table@tmpl.test", 1)[0]).contains("Stored notice for Dao"));
	}
}

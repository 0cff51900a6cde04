package com.fs.dev.smart.aps;

import static com.fs.dev.smart.TestSupport.*;
import static org.junit.Assert.*;

import com.fs.bean.misc.DBConnection;
import com.fs.dev.smart.bean.FormDocument;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** jobs 1, 2 and 11: SmartManager main delivering forms and delivery documents */
public class SmartManagerTest {
	static Process mail;
	static HttpServer sms;
	static List<String> smsReceived = new CopyOnWriteArrayList<>();

	@BeforeClass
	public static void start() throws Exception {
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
		new File("faxlog.txt").delete();
		SmartManager.main(new String[] {"-pid", "TFSD005", "-pr", "owner=Somchai", "-pr", "share=BBL", "-pr", "refer=SE-1", "-caller", "tester"});

		String text = "Owner Somchai transferred the shares of BBL, reference SE-1.";
		assertTrue(GreenMailUtil.getBody(mailsTo("owner@localhost", 1)[0]).contains(text));
		waitFor(smsReceived, 1);
		assertTrue(smsReceived.contains("66810000001:" + text));
		for (String owner : new String[] {"owner@localhost", "66810000001", "026000001"}) {
			Map<String, String> row = finishedRow(owner);
			assertEquals("C", row.get("status"));
			assertEquals("tester", row.get("caller"));
		}
		assertEquals("mail", finishedRow("owner@localhost").get("process"));
		assertTrue(new String(Files.readAllBytes(new File("faxlog.txt").toPath())).contains("ATDT026000001"));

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
		SmartManager.main(new String[] {"-df", file.getPath(), "-r", "false"});

		MimeMessage anna = mailsTo("anna@one.test", 1)[0];
		assertTrue(GreenMailUtil.getBody(anna).contains("Owner Anna transferred the shares of PTT"));
		assertEquals("Yours", anna.getSubject());
		assertEquals("desk@localhost", anna.getFrom()[0].toString());
		mailsTo("copy@cc.test", 1);
		mailsTo("audit@bcc.test", 1);
		assertTrue(GreenMailUtil.getBody(mailsTo("ben@two.test", 1)[0]).contains("Dear Ben, see ."));
		assertEquals("C", finishedRow("ben@two.test").get("status"));
		assertEquals("C", finishedRow("anna@one.test").get("status"));
		Thread.sleep(500);
		assertEquals(0, mails("reporter@localhost").length);
	}

	@Test
	public void failingChannelLeavesErrorWithRemarkAndReportsIt() throws Exception {
		File file = write("fail.xml", "<root><delivery form='TFSD005'><channel type='fax' target='nobody'/>"
			+ "<channel type='sms' target='66819999999'/></delivery></root>", "UTF-8");
		SmartManager.main(new String[] {"-df", file.getPath()});

		Map<String, String> row = finishedRow("nobody");
		assertEquals("E", row.get("status"));
		assertTrue(row.get("remark"), row.get("remark").contains("Error(/dev/ttyS0): number 'nobody' has no digits"));
		assertEquals("C", finishedRow("66819999999").get("status"));
		MimeMessage[] reports = mailsTo("reporter@localhost", 1);
		assertTrue(GreenMailUtil.getBody(reports[reports.length - 1]).contains("By channel fax@"));

		// a form id that form_config.xml does not hold reaches the check of execute, as from -pid
		FormDocument config = SmartManager.getConfiguration();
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
	public void bodyComesFromTemplateFileOrFromTmplTable() throws Exception {
		File template = write("notice.txt", "\u0e2a\u0e27\u0e31\u0e2a\u0e14\u0e35 ${owner}\n", "windows-874");
		try (Connection con = DBConnection.getConnection("TRACKER")) {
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
		assertTrue(((String) file.getBodyPart(0).getContent()).contains("\u0e2a\u0e27\u0e31\u0e2a\u0e14\u0e35 Dao"));
		assertTrue(GreenMailUtil.getBody(mailsTo("table@tmpl.test", 1)[0]).contains("Stored notice for Dao"));
	}
}

/*
 * Runs each single-channel sender and document tool through its command-line main, then checks
 * what reached the local receivers. Mail goes to a GreenMail process and is read back over IMAP,
 * SMS calls land on a small HTTP server, and fax output is read from the faxlog.txt the fax code
 * writes. Delivery documents and variable substitution are checked through their own APIs. setUp
 * runs once per class, pointing the tracker at its database and choosing the SMTP port that each
 * mail test starts GreenMail on.
 */
package com.fs.dev.smart;

import static com.fs.dev.smart.TestSupport.*;
import static org.junit.Assert.*;

import com.fs.dev.smart.aps.ScriptParser;
import com.fs.dev.smart.bean.DeliveryDocument;
import com.fs.dev.smart.fax.FaxText;
import com.fs.dev.smart.mail.SmartMail;
import com.fs.dev.smart.sms.SmartSmsAdapter;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.junit.BeforeClass;
import org.junit.Test;

/** jobs 7, 8, 9, 12 and 13: the single-channel senders and the document tools, each from its main */
public class SingleSendersTest {
	/**
	 * SMTP port chosen by setUp; only the mail test starts a server on it.
	 */
	static int port;

	@BeforeClass
	public static void setUpTracker() throws Exception {
		port = setUp("senders");
	}

	@Test
	public void smartMailSendsWithCopiesAttachmentAndThaiSubject() throws Exception {
		// A GreenMail process of its own, destroyed in finally so a failing assertion does not
		// leave the port held.
		Process mail = startMail(port);
		try {
			File attachment = write("report.txt", "attached report", "UTF-8");
			// the subject as TIS-620 bytes carried in chars, as the callers hand it over
			SmartMail.main(new String[] {"-t", "to@mail.test", "-f", "me@localhost", "-s", "\u00c0\u00d2\u00c9\u00d2 report",
				"-se", "windows-874", "-c", "text/plain;charset=windows-874", "-cc", "cc@mail.test", "-bcc", "bcc@mail.test",
				"-a", attachment.getPath(), "-msg", "see attachment"});

			// The subject chars are taken as windows-874 bytes, so the decoded subject holds Thai
			// code points and the raw header names that charset in its encoded word.
			MimeMessage message = mailsTo("to@mail.test", 1)[0];
			assertEquals("\u0e20\u0e32\u0e29\u0e32 report", message.getSubject());
			assertTrue(message.getHeader("Subject")[0].contains("windows-874"));
			assertEquals("cc@mail.test", message.getHeader("Cc")[0]);
			// No Bcc header is ever written; the mail in the bcc mailbox shows it was still
			// delivered.
			assertNull(message.getHeader("Bcc"));
			mailsTo("bcc@mail.test", 1);
			// Text and attachment become two parts: the message text first, then the file under
			// its own name.
			Multipart parts = (Multipart) message.getContent();
			assertEquals("see attachment", parts.getBodyPart(0).getContent());
			assertEquals("report.txt", parts.getBodyPart(1).getFileName());
			assertEquals("attached report", GreenMailUtil.getBody(parts.getBodyPart(1)));
		} finally {
			mail.destroy();
		}
	}

	@Test
	public void smsAdapterCallsTheGatewayWithTextAndNumber() throws Exception {
		List<String> received = new CopyOnWriteArrayList<>();
		HttpServer gateway = startSms(received);
		try {
			String url = "http://127.0.0.1:" + gateway.getAddress().getPort() + "/send?user=smart";
			SmartSmsAdapter.main(new String[] {"-url", url, "-t", "66811234567", "-msg", "meet at 9 & bring ID"});
			// The ampersand in the text came through whole even though the endpoint splits the raw
			// query on '&', so the adapter encodes the value before adding tel and msg to the
			// URL's existing query.
			assertEquals("[66811234567:meet at 9 & bring ID]", received.toString());
			// The send is tracked too: a trxlog row owned by the number holds the text as
			// contents.
			assertEquals("meet at 9 & bring ID", awaitRow("owner = '66811234567'").get("contents"));
		} finally {
			gateway.stop(0);
		}
	}

	@Test
	public void faxTextDialsThroughThePortListAndNamesEachRefusingPort() throws Exception {
		File log = new File("faxlog.txt");
		// Removed first so text from earlier runs cannot satisfy the checks below.
		log.delete();
		FaxText.main(new String[] {"-p", "COM1,COM2", "-t", "02-123-4567", "-msg", "fax body line"});
		String sent = new String(Files.readAllBytes(log.toPath()));
		// The dashes are stripped before dialing: 02-123-4567 is dialed as ATDT021234567.
		assertTrue(sent, sent.contains("port COM1 opened") && sent.contains("ATDT021234567") && sent.contains("fax body line"));
		// COM1 answered, so the second port in the list is never tried.
		assertFalse(sent.contains("COM2"));

		FaxText fax = new FaxText();
		fax.setPort("COM1,COM2");
		fax.setTarget("unknown");
		try {
			// A target without digits fails on every port; the message joins one Error(port) entry
			// per port, in list order, separated by a comma.
			fax.sendFax("never sent");
			fail("a number without digits is refused");
		} catch (Exception ex) {
			assertTrue(ex.getMessage(), ex.getMessage().startsWith("Error(COM1): ") && ex.getMessage().contains(", Error(COM2): "));
		}
	}

	@Test
	public void deliveryDocumentSavedLoadsAgainToTheSameDeliveries() throws Exception {
		File in = write("doc.xml", "<root><delivery form='TFSD005'>"
			+ "<channel type='mail' name='smartmail' target='a@x.test' sender='s@x.test' refer='K1' retry='2' interval='5'/>"
			+ "<channel type='sms' target='6681'/><properties><property name='owner' value='A'/></properties>"
			+ "<subject>S</subject><body>B ${owner}</body><cc>c@x.test</cc><bcc>b@x.test</bcc><attachs>f1.txt,f2.txt</attachs>"
			+ "</delivery><delivery form='RECOVERY'><channel type='fax' target='02'/></delivery></root>", "UTF-8");
		File out = new File("target/test-files/doc-saved.xml");
		// main prints the loaded document and also saves it to the -s file; stdout captures what
		// it prints.
		String printed = stdout(() -> DeliveryDocument.main(new String[] {"-f", in.getPath(), "-s", out.getPath()}));

		DeliveryDocument first = new DeliveryDocument();
		first.load(in);
		DeliveryDocument saved = new DeliveryDocument();
		saved.load(out);
		// Round trip: the saved file parsed again gives the same XML as the input, so each
		// attribute and child checked below survives saving.
		assertEquals(first.toXML(), saved.toXML());
		assertEquals(2, saved.lists().size());
		assertTrue(printed.contains(first.toXML()));
		for (String part : new String[] {"refer=\"K1\"", "sender=\"s@x.test\"", "retry=\"2\"", "<attachs>f1.txt,f2.txt</attachs>", "value=\"A\""})
			assertTrue(part, saved.toXML().contains(part));
	}

	@Test
	public void scriptParserSubstitutesVariables() {
		Map<String, Object> vars = new HashMap<>();
		vars.put("caller", "ABC");
		vars.put("count", 3);
		// A template that is one variable with surrounding spaces returns the value itself, the
		// Integer 3, not a string.
		assertEquals(3, ScriptParser.translateVariables(" ${count} ", vars));
		// Here ${count.size} on the value 3 yields 3.
		assertEquals("ABC has 3", ScriptParser.translateVariables("${caller} has ${count.size}", vars));
		// An unknown variable inside text becomes empty, on its own it yields null, and an
		// unclosed ${ is left as written.
		assertEquals("Hello  by ABC", ScriptParser.translateVariables("Hello ${viewer} by ${caller}", vars));
		assertNull(ScriptParser.translateVariables("${viewer}", vars));
		assertEquals("${caller", ScriptParser.translateVariables("${caller", vars));
	}
}

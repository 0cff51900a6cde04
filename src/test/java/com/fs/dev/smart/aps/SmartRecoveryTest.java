/*
 * Checks that SmartRecovery.main resends failed trxlog rows. failedKey makes a send fail on
 * purpose and returns the key of its E row; recovery then runs with -auto or reads its answers
 * from a replaced System.in. A resend is logged as a new row whose refer holds the original key,
 * and the original row turns C. The mail server starts only after the failing send, so the first
 * mail attempt has nothing to reach.
 */
package com.fs.dev.smart.aps;

import static com.fs.dev.smart.TestSupport.*;
import static org.junit.Assert.*;

import com.icegreen.greenmail.util.GreenMailUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Map;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** job 3: SmartRecovery main resending the trxlog rows that are not C */
public class SmartRecoveryTest {
	static int port;
	/**
	 * Started per test, after the failing send, and destroyed after each test.
	 */
	Process mail;

	@BeforeClass
	public static void setUpTracker() throws Exception {
		port = setUp("recovery");
	}

	@After
	public void stopMail() {
		if (mail != null) mail.destroy();
	}

	/** the key of the trxlog row of a send that failed */
	static String failedKey(String type, String target) throws Exception {
		File file = write("lost.xml", "<root><delivery form='TFSD005'><channel type='" + type + "' target='" + target + "'/>"
			+ "<properties><property name='owner' value='Lee'/></properties></delivery></root>", "UTF-8");
		// Reporting is off, so the only mail that can arrive is the resend.
		SmartManager.main(new String[] {"-df", file.getPath(), "-r", "false"});
		return finishedRow(target).get("keyid");
	}

	@Test
	public void failedMailIsRecoveredAutomaticallyOnceTheServerIsUp() throws Exception {
		String key = failedKey("mail", "lost@localhost");
		assertEquals("E", rows("keyid = ?", key).get(0).get("status"));

		mail = startMail(port);
		SmartRecovery.main(new String[] {"-auto", "true", "-key", key});

		assertTrue(GreenMailUtil.getBody(mailsTo("lost@localhost", 1)[0]).contains("Owner Lee transferred"));
		awaitRow("keyid = ? and status = 'C'", key);
		assertEquals("lost@localhost", awaitRow("refer = ? and status = 'C'", key).get("owner"));

		// A second automatic run on the now completed key sends nothing: just one row still refers
		// to it.
		SmartRecovery.main(new String[] {"-auto", "true", "-key", key});
		Thread.sleep(500);
		assertEquals(1, rows("refer = ?", key).size());
	}

	@Test
	public void confirmedRecoveryTakesTheChangedProcessAndTarget() throws Exception {
		String key = failedKey("fax", "no-number");
		mail = startMail(port);

		InputStream in = System.in;
		// Answers to the prompts in order: confirm, the new process, the new target.
		System.setIn(new ByteArrayInputStream("y\nmail\nfixed@localhost\n".getBytes()));
		try {
			SmartRecovery.main(new String[] {"-key", key});
		} finally {
			System.setIn(in);
		}

		assertTrue(GreenMailUtil.getBody(mailsTo("fixed@localhost", 1)[0]).contains("Owner Lee transferred"));
		Map<String, String> resend = finishedRow("fixed@localhost");
		assertEquals("mail", resend.get("process"));
		assertEquals(key, resend.get("refer"));
		awaitRow("keyid = ? and status = 'C'", key);
	}
}

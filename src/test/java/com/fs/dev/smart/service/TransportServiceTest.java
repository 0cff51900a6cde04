/*
 * Deploys src/main/webapp in an embedded Jetty on a free port, so TransportService is served as
 * the webapp's own descriptors configure it, and calls it through TheTransport.main, reading the
 * answer the client saves with -s. Tests cover a valid and a wrong login, calls with validation
 * off, an unknown form, an unreachable service, configuration lookup in a classpath folder whose
 * path has a space, local delivery when -ignored is absent, TransportImplement's main, and
 * recovery sent through the service. Mail reaches a GreenMail process on the port setUp chose, and
 * each test uses its own recipient so shared mailboxes and trxlog rows stay apart.
 */
package com.fs.dev.smart.service;

import static com.fs.dev.smart.TestSupport.*;
import static org.junit.Assert.*;

import com.fs.bean.misc.DBConnection;
import com.fs.dev.smart.aps.SmartManager;
import com.fs.dev.smart.aps.SmartRecovery;
import com.fs.dev.smart.client.TheTransport;
import com.icegreen.greenmail.util.GreenMailUtil;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** jobs 4, 5 and 6: TransportService in Axis as web.xml and server-config.wsdd deploy it, its client and TransportImplement */
public class TransportServiceTest {
	static Process mail;
	static Server jetty;
	static String url;

	@BeforeClass
	public static void start() throws Exception {
		mail = startMail(setUp("service"));
		jetty = new Server(0);
		WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
		// Parent-first loading makes the service use the test classpath's classes, so it reads the
		// same system properties and in-memory tracker as the test.
		webapp.setParentLoaderPriority(true);
		jetty.setHandler(webapp);
		jetty.start();
		// Server(0) takes a free port; the real one is read from the connector after start.
		url = "http://127.0.0.1:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort() + "/services/TransportService";
	}

	@AfterClass
	public static void stop() throws Exception {
		jetty.stop();
		mail.destroy();
	}

	@After
	public void validateAgain() {
		// Clears the property withoutValidationAnyCallerIsServed sets, so later tests validate
		// callers again.
		System.clearProperty("VALIDATE_ACCESSOR");
	}

	static String delivery(String form, String target) {
		return "<root><delivery form='" + form + "'><channel type='mail' target='" + target + "'/>"
			+ "<properties><property name='owner' value='Kim'/><property name='share' value='BBL'/><property name='refer' value='SE-7'/></properties>"
			+ "</delivery></root>";
	}

	/** TheTransport main sending the document with these arguments, answering what it saved with -s */
	static String transport(String xml, String... args) throws Exception {
		File in = write("in.xml", xml, "UTF-8");
		File out = new File("target/test-files/answer.xml");
		out.delete();
		// The fixed six arguments come first, the test's own after them.
		String[] all = new String[args.length + 6];
		System.arraycopy(new String[] {"-url", url, "-f", in.getPath(), "-s", out.getPath()}, 0, all, 0, 6);
		System.arraycopy(args, 0, all, 6, args.length);
		TheTransport.main(all);
		return new String(Files.readAllBytes(out.toPath()), "UTF-8");
	}

	@Test
	public void validCallDeliversAndAnswersSuccess() throws Exception {
		// With -ignored the document goes through the service, and the caller tracked is the user
		// name given.
		String answer = transport(delivery("TFSD005", "kim@service.test"), "-u", "admin", "-p", "admin123", "-ignored");
		assertTrue(answer, answer.contains("<pid>success</pid>"));
		assertTrue(GreenMailUtil.getBody(mailsTo("kim@service.test", 1)[0]).contains("Owner Kim transferred the shares of BBL, reference SE-7."));
		assertEquals("admin", finishedRow("kim@service.test").get("caller"));
	}

	@Test
	public void wrongPasswordAnswersInvalidAuthenticatorAndDeliversNothing() throws Exception {
		String answer = transport(delivery("TFSD005", "nobody@service.test"), "-u", "admin", "-p", "wrong", "-ignored");
		// Rejected before delivery: no mail and no trxlog row appear.
		assertTrue(answer, answer.contains("<error>Invalid Authenticator</error>"));
		Thread.sleep(500);
		assertEquals(0, mails("nobody@service.test").length);
		assertTrue(rows("owner = ?", "nobody@service.test").isEmpty());
	}

	@Test
	public void withoutValidationAnyCallerIsServed() throws Exception {
		System.setProperty("VALIDATE_ACCESSOR", "false");
		// No password is given; with VALIDATE_ACCESSOR false the user name alone is accepted and
		// becomes the caller.
		String answer = transport(delivery("TFSD005", "open@service.test"), "-u", "stranger", "-ignored");
		assertTrue(answer, answer.contains("<pid>success</pid>"));
		assertEquals("stranger", finishedRow("open@service.test").get("caller"));
	}

	@Test
	public void documentForAnUnknownFormAnswersTheErrorPackage() throws Exception {
		// The form name carries an escaped '<' in the document, and the error answer escapes it
		// again.
		String answer = transport(delivery("NO&lt;PE", "x@service.test"), "-u", "admin", "-p", "admin123", "-ignored");
		assertTrue(answer, answer.contains("<error>Form 'NO&lt;PE' is undefined</error>"));
	}

	@Test
	public void failedServiceCallIsThrownToTheCaller() throws Exception {
		TheTransport client = new TheTransport("admin", "admin123");
		client.setIgnoredConfig(true);
		// A port just freed has nothing listening, so the call fails and the client must throw.
		client.setURL("http://127.0.0.1:" + freePort() + "/services/TransportService");
		try {
			client.transportData(delivery("TFSD005", "down@service.test"), new StringBuffer());
			fail("a call that reaches no service must fail");
		}
		catch (Exception expected) {
		}
	}

	@Test
	public void configurationsAreFoundOnAClasspathFolderWhosePathHasASpace() throws Exception {
		// without a property name the user configuration is looked up all the same
		assertNull(new Configuration().getAuthenticator("admin"));
		write("with space/spaced_users.xml", "<users><user id='spaced' password='pw'/></users>", "UTF-8");
		write("with space/spaced_forms.xml", "<root><form name='SPACED'/></root>", "UTF-8");
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		URL folder = new File("target/test-files/with space").toURI().toURL();
		// The folder whose path has a space becomes the context class loader, so both
		// configurations must be found through it; the old loader is restored in finally.
		Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] {folder}, loader));
		try {
			assertEquals("pw", new Configuration("user", "spaced_users.xml", "user.config").getAuthenticator("spaced").getPassword());
			assertNotNull(SmartManager.getConfiguration("spaced_forms.xml").getFormElement("SPACED"));
		}
		finally {
			Thread.currentThread().setContextClassLoader(loader);
		}
	}

	@Test
	public void withoutIgnoredTheClientDeliversLocally() throws Exception {
		// Without -ignored the client delivers locally, so the wrong password stops nothing and
		// the caller is the user given.
		String answer = transport(delivery("TFSD005", "local@service.test"), "-u", "someone", "-p", "wrong");
		assertTrue(answer, answer.contains("<pid>success</pid>"));
		assertEquals("someone", finishedRow("local@service.test").get("caller"));
	}

	@Test
	public void transportImplementDeliversTheFileAndPrintsTheResult() throws Exception {
		File in = write("local.xml", delivery("TFSD005", "impl@service.test"), "UTF-8");
		// TransportImplement prints its result rather than saving it, so stdout captures it.
		String printed = stdout(() -> TransportImplement.main(new String[] {"-f", in.getPath()}));
		assertTrue(printed, printed.contains("result = ") && printed.contains("<pid>success</pid>"));
		mailsTo("impl@service.test", 1);
	}

	@Test
	public void recoveryThroughTheServiceMarksTheOriginalRowDone() throws Exception {
		// An E row is inserted directly, as a failed mail send would leave it.
		try (Connection con = DBConnection.getConnection("TRACKER")) {
			PreparedStatement ps = con.prepareStatement("insert into trxlog(keyid, owner, process, contents, status, remark) values(?, ?, 'mail', ?, 'E', 'server down')");
			ps.setString(1, "K-LOST");
			ps.setString(2, "again@service.test");
			ps.setString(3, "the lost notice");
			ps.executeUpdate();
		}
		// -transport sends the recovery through the service at url, and -caller becomes the caller
		// of the new row.
		SmartRecovery.main(new String[] {"-auto", "true", "-key", "K-LOST", "-caller", "recovery", "-transport", url});

		assertTrue(GreenMailUtil.getBody(mailsTo("again@service.test", 1)[0]).contains("the lost notice"));
		awaitRow("keyid = 'K-LOST' and status = 'C'");
		// The resend row refers to the original key and carries the recovery caller.
		assertEquals("recovery", awaitRow("refer = 'K-LOST'").get("caller"));
	}
}

/*
 * Sends a form over the im channel end to end. A local XMPP server is started unless something
 * already listens on port 5222, a receiving user logs in with Smack and collects message bodies,
 * and SmartManager.main delivers a form whose request channel targets that user. Class setup makes
 * a self-signed localhost certificate once, puts it in a PKCS12 trust store and points the JVM's
 * default trust store at it, which lets TLS connections to that server verify.
 */
package com.fs.dev.smart;

import static com.fs.dev.smart.TestSupport.*;
import static org.junit.Assert.*;

import com.fs.dev.smart.aps.SmartManager;

import java.io.File;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * job 10: the im channel of a form (default link bean), over XMPP with TLS to prosody (started here with
 * stubs/prosody.cfg.lua unless it runs), whose self-signed certificate for localhost is made here and trusted
 */
public class SmartLinkManagerTest {
	static Process prosody;

	@BeforeClass
	public static void startProsody() throws Exception {
		setUp("link");
		String data = "stubs/prosody/data/";
		new File(data).mkdirs();
		// Certificate and trust store are made only when the trust store file is missing, so later
		// runs reuse them.
		if (!new File(data + "truststore.p12").exists()) {
			assertEquals(0, new ProcessBuilder("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", data + "localhost.key",
				"-out", data + "localhost.crt", "-subj", "/CN=localhost", "-addext", "subjectAltName=DNS:localhost", "-days", "3650")
				.inheritIO().start().waitFor());
			assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-importcert", "-noprompt", "-alias", "localhost",
				"-file", data + "localhost.crt", "-keystore", data + "truststore.p12", "-storetype", "PKCS12", "-storepass", "changeit")
				.inheritIO().start().waitFor());
		}
		// These must be in place before the default SSL context is first built in this JVM, or the
		// self-signed certificate is not trusted.
		System.setProperty("javax.net.ssl.trustStore", data + "truststore.p12");
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		// Both accounts are registered on each run; a nonzero exit of the register command fails
		// the setup.
		for (String[] user : new String[][] {{"smart", "smartpass"}, {"bob", "bobpass"}})
			assertEquals(0, new ProcessBuilder("prosodyctl", "--config", "stubs/prosody.cfg.lua", "register", user[0], "localhost", user[1])
				.inheritIO().start().waitFor());
		// A server already listening is used as it is and left running; prosody stays null, so
		// stopProsody does nothing.
		if (listening()) return;
		prosody = new ProcessBuilder("prosody", "-F", "--config", "stubs/prosody.cfg.lua")
			.redirectErrorStream(true).redirectOutput(new File("target/prosody.log")).start();
		// Waits up to about ten seconds, 100 polls of 100 ms, for the client port to open.
		for (int i = 0; i < 100 && !listening(); i++) Thread.sleep(100);
	}

	/**
	 * A plain TCP connect to the client port; any failure counts as not listening.
	 */
	static boolean listening() {
		try (Socket socket = new Socket("127.0.0.1", 5222)) {
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	@AfterClass
	public static void stopProsody() {
		if (prosody != null) prosody.destroy();
	}

	@Test
	public void formOverTheImChannelReachesTheUserAndUnlinkCloses() throws Exception {
		List<String> received = new CopyOnWriteArrayList<>();
		XMPPTCPConnection bob = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
			.setXmppDomain("localhost").setHost("127.0.0.1").setPort(5222)
			.setUsernameAndPassword("bob", "bobpass").build());
		// The listener is added before login so no message arriving right after is missed; the
		// list is copy-on-write because Smack calls the listener on its own threads.
		bob.addAsyncStanzaListener(stanza -> received.add(((Message) stanza).getBody()), StanzaTypeFilter.MESSAGE);
		bob.connect().login();
		try {
			File forms = write("im-forms.xml", "<root>"
				+ "<form name='CHAT'><body>Hello ${owner}, ${refer} is ready.</body>"
				+ "<request-channel><channel type='im' target='bob@localhost'/></request-channel></form></root>", "UTF-8");
			// A fresh refer per run keeps a message left over from an earlier run from satisfying
			// the wait.
			String refer = "IM-" + System.nanoTime();
			SmartManager.main(new String[] {"-f", forms.getPath(), "-pid", "CHAT", "-pr", "owner=Bob", "-pr", "refer=" + refer});

			// Delivery is asynchronous, so poll up to about ten seconds for the exact substituted
			// body.
			for (int i = 0; i < 100 && !received.contains("Hello Bob, " + refer + " is ready."); i++) Thread.sleep(100);
			assertTrue(received.toString(), received.contains("Hello Bob, " + refer + " is ready."));
			// The shared link named smartlink is not connected after main returns, which shows the
			// delivery closed it.
			assertFalse(SmartLinkManager.getSmartLinkInterface("smartlink").isConnected());
		} finally {
			bob.disconnect();
		}
	}
}

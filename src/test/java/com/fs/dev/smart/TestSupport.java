package com.fs.dev.smart;

import com.fs.bean.misc.DBConnection;
import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.MimeMessage;

/**
 * What the tests share: the tracker in an in-memory database of the test JVM, GreenMail on a free
 * port in a process of its own, an SMS endpoint, polling.
 */
public class TestSupport {
	private static int imapPort;

	/** points the tracker at a fresh database and the mail at a free port, which it answers */
	public static int setUp(String name) throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections. INIT runs
		// schema.sql on every new connection, so the script must bear running again.
		System.setProperty("TRACKER.url", "jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:schema.sql'");
		int port = freePort();
		// The senders read the SMTP port from this property. This method only picks the port; the
		// mail process is what listens on it.
		System.setProperty("mail.smtp.port", "" + port);
		return port;
	}

	/** GreenMail answering SMTP on this port (and IMAP on another), until the process is destroyed */
	public static Process startMail(int port) throws Exception {
		// Kept statically for mails(), so only the most recently started mail process is read.
		imapPort = freePort();
		// A JVM of its own, so destroy stops GreenMail. The same classpath lets it run main of
		// this class.
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
			TestSupport.class.getName(), "" + port, "" + imapPort).redirectErrorStream(true).redirectOutput(new File("target/greenmail.log")).start();
		// Ready once IMAP accepts a connection, which takes up to 10 s. SMTP starts in the same
		// call.
		for (int i = 0; i < 100; i++) {
			try (Socket socket = new Socket("127.0.0.1", imapPort)) {
				return process;
			} catch (Exception notYet) {
				Thread.sleep(100);
			}
		}
		throw new AssertionError("GreenMail did not start");
	}

	/** the GreenMail process: SMTP and IMAP ports, any login; ends when its input closes */
	public static void main(String[] args) throws Exception {
		GreenMail mail = new GreenMail(new ServerSetup[] {new ServerSetup(Integer.parseInt(args[0]), "127.0.0.1", "smtp"),
			new ServerSetup(Integer.parseInt(args[1]), "127.0.0.1", "imap")});
		// With authentication off, any address logs in to IMAP and reads its own mailbox.
		mail.withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication()).start();
		while (System.in.read() >= 0) ;
		System.exit(0);
	}

	public static int freePort() throws Exception {
		// Port 0 lets the system pick a free port.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** an SMS gateway endpoint that records "tel:msg" of each call; SMS_URL points at it */
	public static HttpServer startSms(List<String> received) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			Map<String, String> query = new HashMap<>();
			for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
				String[] kv = pair.split("=", 2);
				// Every pair needs an '='. Values are decoded as UTF-8, so a '&' inside the text
				// arrives whole.
				query.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
			}
			received.add(query.get("tel") + ":" + query.get("msg"));
			// Length 2 matches the "OK" written next.
			exchange.sendResponseHeaders(200, 2);
			exchange.getResponseBody().write("OK".getBytes());
			exchange.close();
		});
		server.start();
		// The context "/" answers any path, so this path serves as well as any other.
		System.setProperty("SMS_URL", "http://127.0.0.1:" + server.getAddress().getPort() + "/pullSMS/smssnd.php");
		return server;
	}

	/** the messages in the mailbox of this address, waiting until there are count of them */
	public static MimeMessage[] mailsTo(String address, int count) throws Exception {
		// Up to 10 s. Returns all that were found, which may be more than count.
		for (int i = 0; i < 100; i++) {
			MimeMessage[] found = mails(address);
			if (found.length >= count) return found;
			Thread.sleep(100);
		}
		throw new AssertionError("expected " + count + " mails to " + address);
	}

	public static MimeMessage[] mails(String address) throws Exception {
		Store store = Session.getInstance(new Properties()).getStore("imap");
		// With authentication disabled, the password can be anything.
		store.connect("127.0.0.1", imapPort, address, "any");
		try {
			Folder inbox = store.getFolder("INBOX");
			inbox.open(Folder.READ_ONLY);
			Message[] messages = inbox.getMessages();
			MimeMessage[] copies = new MimeMessage[messages.length];
			// Copied so the content stays readable after the store is closed.
			for (int i = 0; i < messages.length; i++) copies[i] = new MimeMessage((MimeMessage) messages[i]);
			return copies;
		} finally {
			store.close();
		}
	}

	public static List<Map<String, String>> rows(String where, Object... args) throws Exception {
		List<Map<String, String>> result = new ArrayList<>();
		try (Connection con = DBConnection.getConnection("TRACKER")) {
			// The where text is pasted into the SQL, and only the args are bound. Ordering by
			// curtime makes the first row the earliest.
			PreparedStatement ps = con.prepareStatement("select * from trxlog where " + where + " order by curtime");
			for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				Map<String, String> row = new HashMap<>();
				for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++)
					row.put(rs.getMetaData().getColumnName(c).toLowerCase(), rs.getString(c));
				result.add(row);
			}
		}
		return result;
	}

	/** the first trxlog row that matches, waiting for it */
	public static Map<String, String> awaitRow(String where, Object... args) throws Exception {
		for (int i = 0; i < 100; i++) {
			List<Map<String, String>> found = rows(where, args);
			if (!found.isEmpty()) return found.get(0);
			Thread.sleep(100);
		}
		// The failure message lists every row, to show what was tracked instead.
		throw new AssertionError("no trxlog row where " + where + ": " + rows("true"));
	}

	/** the tracked row of this owner once its status is set to C or E */
	public static Map<String, String> finishedRow(String owner) throws Exception {
		// R is the status while a send is in progress.
		return awaitRow("owner = ? and status <> 'R'", owner);
	}

	public static void waitFor(List<?> list, int size) throws Exception {
		// Returns silently after 10 s, leaving the check to the caller's assertion.
		for (int i = 0; i < 100 && list.size() < size; i++) Thread.sleep(100);
	}

	public static File write(String name, String text, String encoding) throws Exception {
		File file = new File("target/test-files", name);
		file.getParentFile().mkdirs();
		// The encoding is explicit, so a test decides the exact bytes on disk.
		Files.write(file.toPath(), text.getBytes(Charset.forName(encoding)));
		return file;
	}

	/** what the runnable prints on System.out */
	public static String stdout(Runnable runnable) {
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			runnable.run();
		} finally {
			// Restored even when the runnable throws.
			System.setOut(old);
		}
		return buf.toString();
	}
}

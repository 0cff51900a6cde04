/*
 * Composes and sends MIME mail through JavaMail as a runnable handler whose host, sender, target,
 * user and password live in the superclass. Callers configure recipients, subject, body text, a
 * postscript, a disclaimer and a list of attachment files through setters, or through command-line
 * flags in main. run drives delivery: it registers with the tracker, retries send until it
 * finishes or attempts run out, fires a completion event, then stops. send builds a multipart
 * message whose first part comes from getContents and whose later parts come from the shared
 * fileList. It then delivers the message over a Transport chosen by the protocol field.
 */
package com.fs.dev.smart.mail;

import com.fs.bean.misc.DBContent;
import com.fs.bean.util.BeanUtility;
import com.fs.bean.util.GlobalVariable;
import com.fs.dev.smart.aps.SmartContentLogger;
import com.fs.dev.smart.aps.SmartHandler;
import com.fs.dev.smart.aps.SmartTracker;
import com.fs.dev.smart.event.SmartEvent;
import com.fs.dev.smart.interfaces.SmartMailInterface;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class SmartMailAdapter extends SmartHandler implements SmartMailInterface, Serializable {
	private String copier = null;
	private String blinder = null;
	private String subject = null;
	private String postscript = null;
	private String disclaimer = null;
	/**
	 * Default body MIME type, used for the text part in send and sendMail; initialize may replace
	 * it from the MAIL_CONTENT_TYPE global.
	 */
	private String contentType = "text/html;charset=windows-874";
	private String subjectEncoding = "windows-874";
	/**
	 * Attachments in the order they were added; created lazily by attachFile, so null means
	 * nothing was ever attached.
	 */
	private Vector fileList = null;
	/**
	 * Session properties, kept across sends; send adds the SMTP host and the JVM system properties
	 * to this same object each time.
	 */
	private Properties properties = null;
	/**
	 * Character set for reading a body file in loadContent only; null or blank means the platform
	 * default.
	 */
	private String encoding = null;
	private boolean convertToHTML = true;
	/**
	 * Transport protocol name for send; null lets the session pick its default transport.
	 */
	private String protocol = null;

	public SmartMailAdapter() {
		this("SmartMailAdapter-Threading");
	}

	public SmartMailAdapter(String name) {
		super(name);
		initialize();
	}

	/**
	 * Null files are ignored; duplicates are kept and would be attached twice.
	 */
	public void attachFile(File file) {
		if (file == null)
			return;
		if (fileList == null)
			fileList = new Vector();

		fileList.addElement(file);
	}

	public void attachFile(String file) {
		attachFile(new File(file));
	}

	public List attachFiles() {
		return fileList;
	}

	public void close() throws Exception {
	}

	public boolean connect() throws Exception {
		return true;
	}

	/**
	 * Splits a comma-separated list into addresses; StringTokenizer skips empty tokens, so
	 * "a@x,,b@y" yields two entries, and an empty string yields an empty array. A malformed token
	 * makes the InternetAddress constructor throw.
	 */
	public InternetAddress[] getAddresses(String strmail) throws Exception {
		StringTokenizer tokenmail = new StringTokenizer(strmail, ",");
		int num = tokenmail.countTokens();
		InternetAddress[] mail = new InternetAddress[num];
		for (int i = 0; i < num; i++) {
			mail[i] = new InternetAddress(tokenmail.nextToken());
		}
		return mail;
	}

	public String getBlindCabonCopy() {
		return blinder;
	}

	public String getCabonCopy() {
		return copier;
	}

	public String getContents() {
		return getContents(getMessage(), false);
	}

	/**
	 * Builds the body from the message, then the postscript, then the disclaimer, each passed
	 * through nativeToUnicode and joined by "<p>" in HTML mode or a blank line otherwise. For
	 * example "Hi\nBye" with html true becomes "Hi<BR>Bye". A null message returns null and skips
	 * the postscript and disclaimer.
	 */
	public String getContents(String msg, boolean html) {
		if (msg == null)
			return msg;

		msg = html ? toHTML(BeanUtility.nativeToUnicode(msg)) : BeanUtility
				.nativeToUnicode(msg);
		if (getPostScript() != null) {
			msg += html ? "<p>" : "\n\n";
			msg += html ? toHTML(BeanUtility.nativeToUnicode(getPostScript()))
					: BeanUtility.nativeToUnicode(getPostScript());
		}

		if (getDisclaimer() != null) {
			msg += html ? "<p>" : "\n\n";
			msg += html ? toHTML(BeanUtility.nativeToUnicode(getDisclaimer()))
					: BeanUtility.nativeToUnicode(getDisclaimer());
		}
		return msg;
	}

	public String getContentType() {
		return contentType;
	}

	/**
	 * Adds the attachment paths to the superclass log record as one comma-joined string, e.g.
	 * "a.txt,dir/b.pdf"; it assumes the superclass returns a SmartContentLogger, or the cast
	 * fails.
	 */
	public DBContent getDBContent() {
		SmartContentLogger result = (SmartContentLogger) super.getDBContent();

		if (fileList != null) {
			StringBuffer buf = new StringBuffer();
			int isz = fileList.size();
			for (int i = 0; i < isz; i++) {
				File file = (File) fileList.elementAt(i);
				if (buf.toString().length() > 0)
					buf.append(",");
				buf.append(file.getPath());
			}
			result.setAttachs(buf.toString());
			return result;
		}

		return result;
	}

	public String getDisclaimer() {
		return disclaimer;
	}

	public String getEncoding() {
		return encoding;
	}

	public String getPostScript() {
		return postscript;
	}

	protected Properties getProperties() {
		if (properties == null)
			properties = new Properties();

		return properties;
	}

	public String getProperty(String name) {
		return getProperties().getProperty(name);
	}

	public String getProtocol() {
		return protocol;
	}

	public String getSubject() {
		return subject;
	}

	public String getSubjectEncoding() {
		return subjectEncoding;
	}

	/**
	 * Hard-coded defaults are set first and then overridden by the MAILSERVER, SUBJECT_ENCODING
	 * and MAIL_CONTENT_TYPE globals when each is present. setDaemon(false) keeps a sending thread
	 * from being cut off when the JVM would otherwise exit.
	 */
	protected void initialize() {
		setType("mail");
		setDaemon(false);
		setTitle("SMART-MAIL");
		setHost("192.168.100.4");

		String mail_server = (String) GlobalVariable.getVariable("MAILSERVER");
		String subject_encoding = (String) GlobalVariable
				.getVariable("SUBJECT_ENCODING");
		String content_type = (String) GlobalVariable
				.getVariable("MAIL_CONTENT_TYPE");

		if (mail_server != null)
			setHost(mail_server);
		if (subject_encoding != null)
			subjectEncoding = subject_encoding;
		if (content_type != null)
			contentType = content_type;

	}

	public boolean isConvertHtml() {
		return convertToHTML;
	}

	/**
	 * Replaces the message with the file's text; a blank name or a missing or non-regular file
	 * leaves the message unchanged. Each line is re-terminated with "\n", so CRLF input becomes LF
	 * and the result always ends with a newline.
	 */
	public void loadContent(String filename) throws Exception {
		if (filename == null || filename.trim().length() <= 0)
			return;

		File file = new File(filename);
		if (!(file.exists() && file.isFile()))
			return;

		StringBuffer buf = new StringBuffer();
		String text = null;
		FileInputStream fin = new FileInputStream(file);
		try {
			BufferedReader br = null;

			// A non-blank encoding is used for decoding; otherwise the platform default charset
			// applies.
			if (getEncoding() != null && !getEncoding().trim().equals(""))
				br = new BufferedReader(new InputStreamReader(fin, getEncoding()));
			else
				br = new BufferedReader(new InputStreamReader(fin));

			text = br.readLine();
			while (text != null) {
				buf.append(text + "\n");
				text = br.readLine();
			}
		} finally {
			fin.close();
		}
		setMessage(buf.toString());
	}

	/**
	 * Flags are matched case-insensitively and applied in argument order, so a later -ff replaces
	 * an earlier -msg. A flag's value is not skipped, so it is also compared against the flag
	 * names on the next pass. With no arguments only the usage text is printed.
	 */
	public static void main(String[] args) {
		try {
			if (args.length > 0) {
				SmartMailAdapter adapter = new SmartMailAdapter();
				int isz = args.length;
				for (int i = 0; i < isz; i++) {
					String para = args[i];
					if (para.equalsIgnoreCase("-h")) {
						if (args.length > i + 1)
							adapter.setHost(args[i + 1]);
					} else if (para.equalsIgnoreCase("-t")) {
						if (args.length > i + 1)
							adapter.setTarget(args[i + 1]);
					} else if (para.equalsIgnoreCase("-f")) {
						if (args.length > i + 1)
							adapter.setSender(args[i + 1]);
					} else if (para.equalsIgnoreCase("-s")) {
						if (args.length > i + 1)
							adapter.setSubject(args[i + 1]);
					} else if (para.equalsIgnoreCase("-se")) {
						if (args.length > i + 1)
							adapter.setSubjectEncoding(args[i + 1]);
					} else if (para.equalsIgnoreCase("-c")) {
						if (args.length > i + 1)
							adapter.setContentType(args[i + 1]);
					} else if (para.equalsIgnoreCase("-msg")) {
						if (args.length > i + 1)
							adapter.setMessage(args[i + 1]);
					} else if (para.equalsIgnoreCase("-a")) {
						if (args.length > i + 1)
							adapter.attachFile(args[i + 1]);
					} else if (para.equalsIgnoreCase("-cc")) {
						if (args.length > i + 1)
							adapter.setCabonCopy(args[i + 1]);
					} else if (para.equalsIgnoreCase("-bcc")) {
						if (args.length > i + 1)
							adapter.setBlindCabonCopy(args[i + 1]);
					} else if (para.equalsIgnoreCase("-u")) {
						if (args.length > i + 1)
							adapter.setUser(args[i + 1]);
					} else if (para.equalsIgnoreCase("-p")) {
						if (args.length > i + 1)
							adapter.setPassword(args[i + 1]);
					} else if (para.equalsIgnoreCase("-ff")) {
						if (args.length > i + 1)
							adapter.loadContent(args[i + 1]);
					} else if (para.equalsIgnoreCase("-pc")) {
						if (args.length > i + 1)
							adapter.setProtocol(args[i + 1]);
					}
				}
				adapter.run();
				return;
			}
			usage();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Runs getRetry()+1 attempts at most: with a retry count of 2, loop starts at 3 and the
	 * do-while stops once a send succeeds or loop reaches 0. A send that returns early for a null
	 * message or empty target still counts as finished.
	 */
	public void run() {
		tracking();
		setFinished(false);
		setError(false);

		// Decremented before each attempt, so a retry count of 0 gives exactly one try.
		int loop = getRetry() + 1;
		do {
			loop--;
			try {
				send();
				setFinished(true);
				setError(false);
				setThrowable(null);
			} catch (Throwable ex) {
				setError(true);
				setThrowable(ex);
				ex.printStackTrace();
			}

		} while (!isFinished() && loop > 0);
		// Listeners are notified once, after the final attempt, whatever the outcome; errors are
		// read from isError and getThrowable.
		firedSmartEvent(new SmartEvent(this, getComposer()));

		try {
			// Failures while stopping are swallowed so run completes after the event has fired.
			stop();
		} catch (Exception ex) {
		}
	}

	public void send() throws Exception {
		send(getMessage());
	}

	/**
	 * Returns without sending when the message is null or the target is blank. An empty CC or BCC
	 * list is omitted, and a null subject falls back to the sender address.
	 */
	public void send(String msg) throws Exception {
		if (msg == null)
			return;
		if (getTarget() == null || getTarget().trim().equals(""))
			return;

		Properties properties = getProperties();
		if (getHost() != null)
			properties.put("mail.smtp.host", getHost());

		// System properties are copied in after the host, so a JVM-level mail.smtp.host overrides
		// getHost().
		properties.putAll(System.getProperties());
		// The authenticator hands the current user and password to the session whenever the
		// provider requests credentials.
		Session session = Session.getInstance(properties,
				new Authenticator() {
					protected PasswordAuthentication getPasswordAuthentication() {
						return new PasswordAuthentication(getUser(),
								getPassword());
					}
				});
		MimeMessage message = new MimeMessage(session);
		message.setFrom(new InternetAddress(getSender()));
		message.setRecipients(Message.RecipientType.TO,
				getAddresses(getTarget()));
		if (getCabonCopy() != null && !getCabonCopy().trim().equals(""))
			message.setRecipients(Message.RecipientType.CC,
					getAddresses(getCabonCopy()));
		if (getBlindCabonCopy() != null
				&& !getBlindCabonCopy().trim().equals(""))
			message.setRecipients(Message.RecipientType.BCC,
					getAddresses(getBlindCabonCopy()));
		String subject = BeanUtility.nativeToUnicode(getSubject());
		message.setSubject(subject == null ? getSender() : subject,
				getSubjectEncoding());
		message.setSentDate(new Date());

		MimeBodyPart messagePart = new MimeBodyPart();
		messagePart.setContent(getContents(msg, isConvertHtml()),
				getContentType());

		Multipart multipart = new MimeMultipart();
		multipart.addBodyPart(messagePart);

		if (fileList != null) {
			int isz = fileList.size();
			for (int i = 0; i < isz; i++) {
				File file = (File) fileList.elementAt(i);
				// Missing files are skipped silently instead of failing the whole message.
				if (file == null || !file.exists())
					continue;

				MimeBodyPart attachmentPart = new MimeBodyPart();
				// The content type is forced to a generic binary type, so every attachment goes
				// out as raw bytes whatever its extension.
				FileDataSource fileDataSource = new FileDataSource(file) {
					public String getContentType() {
						return "application/octet-stream";
					}
				};
				attachmentPart.setDataHandler(new DataHandler(fileDataSource));
				attachmentPart.setFileName(file.getName());

				multipart.addBodyPart(attachmentPart);
			}
		}
		message.setContent(multipart);

		// INITIALIZE TRANSPORT
		Transport t = null;
		// An explicit protocol such as smtps selects that provider; otherwise the session picks
		// its default transport.
		if (getProtocol() != null)
			t = session.getTransport(getProtocol());
		else
			t = session.getTransport();

		// MAKE CONNECTION
		t.connect(getHost(), getUser(), getPassword());

		// SEND MESSAGE
		try {
			// The transport is closed in finally, so the connection is released even when delivery
			// throws.
			t.sendMessage(message, message.getAllRecipients());
		} finally {
			t.close();
		}

		System.out.println(this + " sending -> " + getTarget());
		return;
	}

	/**
	 * Sends one fixed test message with fixed sender, recipient and host and ignores all instance
	 * state. Any given file is attached under its full path as the file name. Only
	 * MessagingException is caught and printed.
	 */
	protected void sendEmail(String filename) {
		String from = "sender@mail.example";
		String to = "recipient@company.example";
		String subject = "Important Message \u0e20\u0e32\u0e29\u0e32\u0e44\u0e17\u0e22";
		String bodyText = "This is a important message with attachment  \u0e2a\u0e27\u0e31\u0e2a\u0e14\u0e35\u0e40\u0e21\u0e37\u0e2d\u0e07\u0e44\u0e17\u0e22\u0e27\u0e31\u0e19\u0e17\u0e35\u0e48\u0e2b\u0e19\u0e36\u0e48\u0e07";
		Properties properties = new Properties();

		properties.put("mail.smtp.host", "192.168.100.4");

		// Create a new Session object.
		Session session = Session.getInstance(properties);

		String content = "text/html;charset=windows-874";
		String subject_encoding = "windows-874";
		try {
			// Create a default MimeMessage object.
			MimeMessage message = new MimeMessage(session);

			// Set From: header field of the header.
			message.setFrom(new InternetAddress(from));

			// Set To: header field of the header.
			message.setRecipient(Message.RecipientType.TO, new InternetAddress(
					to));

			subject = BeanUtility.nativeToUnicode(subject);
			// Set Subject: header field
			message.setSubject(subject, subject_encoding);

			// Set date: header
			message.setSentDate(new Date());

			// Create the message part
			MimeBodyPart messageBodyPart = new MimeBodyPart();

			// Fill the message
			bodyText = BeanUtility.nativeToUnicode(bodyText);

			messageBodyPart.setContent(bodyText, content);

			MimeBodyPart attachmentPart = null;
			if (filename != null) {
				// Create the attachment part
				attachmentPart = new MimeBodyPart();
				FileDataSource fileDataSource = new FileDataSource(filename) {
					public String getContentType() {
						return "application/octet-stream";
					}
				};
				attachmentPart.setDataHandler(new DataHandler(fileDataSource));
				attachmentPart.setFileName(filename);
			}

			Multipart multipart = new MimeMultipart();

			// Add the parts.
			multipart.addBodyPart(messageBodyPart);
			if (attachmentPart != null)
				multipart.addBodyPart(attachmentPart);

			// Put parts in message
			message.setContent(multipart);

			// Send the message
			Transport.send(message);
		} catch (MessagingException mex) {
			mex.printStackTrace();
		}
	}

	/**
	 * Builds the same message as send but delivers through the static Transport.send, with no
	 * authenticator, no protocol choice and no system-property merge. Properties is a Hashtable,
	 * so a null host makes the put throw.
	 */
	protected void sendMail(String msg) throws Exception {
		if (msg == null)
			return;
		if (getTarget() == null || getTarget().trim().equals(""))
			return;

		Properties properties = getProperties();
		properties.put("mail.smtp.host", getHost());

		Session session = Session.getInstance(properties);
		MimeMessage message = new MimeMessage(session);
		message.setFrom(new InternetAddress(getSender()));
		message.setRecipients(Message.RecipientType.TO,
				getAddresses(getTarget()));
		if (getCabonCopy() != null && !getCabonCopy().trim().equals(""))
			message.setRecipients(Message.RecipientType.CC,
					getAddresses(getCabonCopy()));
		if (getBlindCabonCopy() != null
				&& !getBlindCabonCopy().trim().equals(""))
			message.setRecipients(Message.RecipientType.BCC,
					getAddresses(getBlindCabonCopy()));
		String subject = BeanUtility.nativeToUnicode(getSubject());
		message.setSubject(subject == null ? getSender() : subject,
				getSubjectEncoding());
		message.setSentDate(new Date());

		MimeBodyPart messagePart = new MimeBodyPart();
		messagePart.setContent(getContents(msg, isConvertHtml()),
				getContentType());

		Multipart multipart = new MimeMultipart();
		multipart.addBodyPart(messagePart);
		if (fileList != null) {
			int isz = fileList.size();
			for (int i = 0; i < isz; i++) {
				File file = (File) fileList.elementAt(i);
				if (file == null || !file.exists())
					continue;

				MimeBodyPart attachmentPart = new MimeBodyPart();
				FileDataSource fileDataSource = new FileDataSource(file) {
					public String getContentType() {
						return "application/octet-stream";
					}
				};
				attachmentPart.setDataHandler(new DataHandler(fileDataSource));
				attachmentPart.setFileName(file.getName());
				multipart.addBodyPart(attachmentPart);
			}
		}
		message.setContent(multipart);
		Transport.send(message);
		System.out.println(this + " sending -> " + getTarget());
		return;
	}

	/**
	 * Adds to the existing list without clearing it first; empty tokens between commas are
	 * skipped.
	 */
	public void setAttachFiles(String files) {
		if (files == null || files.trim().equals(""))
			return;
		StringTokenizer token = new StringTokenizer(files, ",");
		while (token.hasMoreElements()) {
			attachFile(token.nextToken());
		}
	}

	public void setBlindCabonCopy(String blinder) {
		this.blinder = blinder;
	}

	public void setCabonCopy(String copier) {
		this.copier = copier;
	}

	public void setContentType(String type) {
		contentType = type;
	}

	public void setConvertHtml(boolean convert) {
		convertToHTML = convert;
	}

	public void setDisclaimer(String disclaimer) {
		this.disclaimer = disclaimer;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public void setPostScript(String postScript) {
		postscript = postScript;
	}

	public void setProperties(Properties properties) {
		this.properties = properties;
	}

	public void setProperty(String name, String value) {
		getProperties().setProperty(name, value);
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setSubjectEncoding(String encoding) {
		this.subjectEncoding = encoding;
	}

	/**
	 * Flags are reset before the thread starts so observers do not see a previous run's result.
	 */
	public void start() {
		setFinished(false);
		setError(false);
		super.start();
	}

	/**
	 * Newlines become <BR> and each tab becomes six non-breaking spaces; delimiters are returned
	 * as tokens, so the text between them is kept verbatim. Carriage returns are left as they are.
	 */
	private String toHTML(String msg) {
		if (msg == null)
			return msg;

		StringBuffer buf = new StringBuffer();
		StringTokenizer token = new StringTokenizer(msg, "\n\t", true);
		String str = null;
		while (token.hasMoreElements()) {
			str = token.nextToken();
			if ("\n".equals(str))
				buf.append("<BR>");
			else if ("\t".equals(str))
				buf.append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
			else
				buf.append(str);
		}
		return buf.toString();
	}

	/**
	 * When tracking is on, the key returned by the tracker is stored on this handler.
	 */
	protected void tracking() {
		if (isTracking())
			setKey(SmartTracker.track(this));
	}

	/**
	 * Removes only the first entry equal to the given File; File equality compares path strings,
	 * not the files on disk.
	 */
	public void unattachFile(File file) {
		if (file == null)
			return;
		if (fileList == null)
			return;
		fileList.removeElement(file);
	}

	/**
	 * Matches on the last path component only, so "report.pdf" removes "dir/report.pdf" but
	 * "dir/report.pdf" matches nothing; only the first match is removed.
	 */
	public void unattachFile(String file) {
		if (file == null)
			return;
		if (fileList == null)
			return;

		int isz = fileList.size();
		for (int i = 0; i < isz; i++) {
			File fi = (File) fileList.elementAt(i);
			if (fi == null)
				continue;
			if (fi.getName().equals(file)) {
				fileList.removeElementAt(i);
				break;
			}
		}
	}

	/**
	 * Indexes outside the list are ignored rather than throwing.
	 */
	public void unattachFileAt(int index) {
		if (fileList == null)
			return;
		if (index < 0 || index >= fileList.size())
			return;

		fileList.removeElementAt(index);
	}

	public void unattachFiles() {
		if (fileList == null)
			return;
		fileList.removeAllElements();
	}

	/**
	 * Each flag listed here is read by main and takes the argument that follows it.
	 */
	public static void usage() {
		System.out.println("USAGE : " + SmartMailAdapter.class);
		System.out.println("\t-h mail server or host");
		System.out.println("\t-t target or to address");
		System.out.println("\t-f from or sender");
		System.out.println("\t-s subject");
		System.out.println("\t-se subject encoding");
		System.out.println("\t-c content type");
		System.out.println("\t-msg message body");
		System.out.println("\t-a attach file");
		System.out.println("\t-cc cabon copy");
		System.out.println("\t-bcc blind cabon copy");
		System.out.println("\t-u user");
		System.out.println("\t-p password");
		System.out.println("\t-ff load content from file");
		System.out.println("\t-pc protocol (smtp/smtps)");
	}
}

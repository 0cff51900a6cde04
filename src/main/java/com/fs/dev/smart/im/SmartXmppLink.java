/*
 * Keeps one authenticated XMPP client session over TCP and sends each text as a chat message to
 * the bare address held in target. connect builds a fresh connection from the host, port, domain
 * and credential fields, so those setters take effect only at the next connect. send uses whatever
 * connection the last connect left, and close disconnects and drops it, so isConnected reports
 * false until connect runs again.
 */
package com.fs.dev.smart.im;

import com.fs.dev.smart.SmartLinkInterface;

import java.io.Serializable;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jxmpp.jid.impl.JidCreate;

/**
 * an instant message link over XMPP (Smack).
 */
public class SmartXmppLink implements SmartLinkInterface, Serializable
{
	private String host = "localhost";
	private int port = 5222;
	private String domain = "localhost";
	private String user = null;
	private String password = null;
	private String target = null;
	private XMPPTCPConnection connection = null;

	public boolean isConnected()
	{
		// Connected means logged in, not just a socket opened; after close the null connection
		// makes this false.
		return connection != null && connection.isAuthenticated();
	}

	public void connect() throws Exception
	{
		// TLS is required, so the server must offer it with a certificate the JVM trusts, or the
		// connection attempt fails.
		XMPPTCPConnectionConfiguration config = XMPPTCPConnectionConfiguration.builder()
			.setXmppDomain(domain)
			.setHost(host)
			.setPort(port)
			.setUsernameAndPassword(user, password)
			.setSecurityMode(ConnectionConfiguration.SecurityMode.required)
			.build();
		connection = new XMPPTCPConnection(config);
		// The field already holds the new connection before connect and login run, so if either
		// throws it stays unauthenticated and isConnected remains false.
		connection.connect().login();
	}

	public void close() throws Exception
	{
		if (connection != null) connection.disconnect();
		connection = null;
	}

	public void send(String message) throws Exception
	{
		// Needs a prior connect, since a null connection throws here; the target is parsed as a
		// bare address on every call, and that parse throws for a target it cannot read.
		connection.sendStanza(connection.getStanzaFactory().buildMessageStanza()
			.to(JidCreate.entityBareFrom(getTarget()))
			.ofType(Message.Type.chat)
			.setBody(message)
			.build());
	}

	public String getTarget() { return target; }
	public void setTarget(String target) { this.target = target; }
	public void setHost(String host) { this.host = host; }
	public void setPort(int port) { this.port = port; }
	public void setDomain(String domain) { this.domain = domain; }
	public void setUser(String user) { this.user = user; }
	public void setPassword(String password) { this.password = password; }
}

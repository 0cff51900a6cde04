package com.fs.dev.smart;

/**
 * a link that stays open and sends instant messages to its target.
 */
public interface SmartLinkInterface
{
	public boolean isConnected();
	public void connect() throws Exception;
	public void close() throws Exception;
	public void setTarget(String target);
	public String getTarget();
	public void send(String message) throws Exception;
}

/*
 * Stand-in for the maker's com.fs.dev.misc.URLReader (not served): an HTTP GET, through a
 * proxy where one is set, answering the response body; an error status throws.
 */
package com.fs.dev.misc;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.Base64;

public class URLReader {
	private String proxyHost = null;
	private int proxyPort = 0;
	private String proxyUser = null;
	private String proxyPassword = null;

	public void setProxyHost(String host) { proxyHost = host; }
	public void setProxyPort(int port) { proxyPort = port; }
	public void setProxyUser(String user) { proxyUser = user; }
	public void setProxyPassword(String password) { proxyPassword = password; }

	public StringBuffer submit(String url) throws Exception {
		Proxy proxy = Proxy.NO_PROXY;
		if (proxyHost != null && proxyHost.trim().length() > 0)
			proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort > 0 ? proxyPort : 80));
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection(proxy);
		if (proxy != Proxy.NO_PROXY && proxyUser != null) {
			String auth = proxyUser + ":" + (proxyPassword == null ? "" : proxyPassword);
			conn.setRequestProperty("Proxy-Authorization", "Basic " + Base64.getEncoder().encodeToString(auth.getBytes("UTF-8")));
		}
		int status = conn.getResponseCode();
		if (status >= 400) throw new Exception("HTTP " + status + " from " + url);
		StringBuffer buf = new StringBuffer();
		try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
			for (String line = br.readLine(); line != null; line = br.readLine()) buf.append(line).append("\n");
		}
		return buf;
	}
}

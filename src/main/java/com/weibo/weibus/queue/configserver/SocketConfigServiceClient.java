/*
 * Opens a new socket for every command, writes the command's text and CRLF, and returns the first
 * reply line. The server property is read on each call, so a change takes effect on the next send.
 * Socket failures and a connection closed before a reply both become ConfigServerException.
 */
package com.weibo.weibus.queue.configserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Sends each command as one line to the config server named by the system property
 * "weibus.configserver" ("host:port") and answers the line it replies.
 */
public class SocketConfigServiceClient implements ConfigServiceClient {
	public static final String SERVER_PROPERTY = "weibus.configserver";
	private static final int TIMEOUT = 3000;

	@Override
	public String send(DiscoCommand command) {
		String server = System.getProperty(SERVER_PROPERTY);
		// A missing value, or one without a colon, fails before any connection is tried.
		if (server == null || !server.contains(":")) {
			throw new ConfigServerException("config server not set, system property " + SERVER_PROPERTY + "=" + server);
		}
		int split = server.lastIndexOf(':');
		try (Socket socket = new Socket()) {
			// A non-numeric port throws NumberFormatException, which the catch below does not
			// wrap.
			socket.connect(new InetSocketAddress(server.substring(0, split), Integer.parseInt(server.substring(split + 1))), TIMEOUT);
			socket.setSoTimeout(TIMEOUT);
			OutputStream out = socket.getOutputStream();
			out.write((command.toString() + "\r\n").getBytes(StandardCharsets.UTF_8));
			out.flush();
			String reply = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
			if (reply == null) {
				throw new IOException("config server closed the connection");
			}
			return reply;
		} catch (IOException e) {
			throw new ConfigServerException("send to config server failed, server=" + server + ", command=" + command, e);
		}
	}
}

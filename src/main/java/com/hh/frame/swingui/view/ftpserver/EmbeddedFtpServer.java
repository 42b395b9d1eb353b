package com.hh.frame.swingui.view.ftpserver;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.PropertiesUserManager;

/**
 * The program's own FTP server (Apache FtpServer), with its users in a properties file. A started
 * server is found by the port it listens on.
 */
public class EmbeddedFtpServer {
	private static final Map<Integer, EmbeddedFtpServer> STARTED = new ConcurrentHashMap<>();

	private final String host;
	private final int port;
	private final PropertiesUserManager userManager;
	private FtpServer server;

	/**
	 * Listens on host and port once started; users are read from and saved to userFile, with
	 * clear-text passwords.
	 */
	public EmbeddedFtpServer(String host, int port, File userFile) {
		this.host = host;
		this.port = port;
		PropertiesUserManagerFactory factory = new PropertiesUserManagerFactory();
		factory.setFile(userFile);
		factory.setPasswordEncryptor(new ClearTextPasswordEncryptor());
		this.userManager = (PropertiesUserManager) factory.createUserManager();
	}

	public void start() throws FtpException {
		FtpServerFactory serverFactory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress(host);
		listener.setPort(port);
		serverFactory.addListener("default", listener.createListener());
		serverFactory.setUserManager(userManager);
		server = serverFactory.createServer();
		server.start();
		STARTED.put(port, this);
	}

	public void stop() {
		STARTED.remove(port);
		server.stop();
	}

	public PropertiesUserManager getUserManager() {
		return userManager;
	}

	/**
	 * The started server listening on port, or null.
	 */
	public static EmbeddedFtpServer getServer(int port) {
		return STARTED.get(port);
	}
}

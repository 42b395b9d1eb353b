package com.hh.frame.file_client.fileProgress.progress.test;

import java.io.File;
import java.nio.file.Paths;
import java.util.Collections;

import org.apache.sshd.common.file.nativefs.NativeFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

/**
 * The SSH server of the SFTP tests (Apache MINA SSHD), started once per test run on the host and
 * port of the sftp.* settings: password login, SFTP on the native file system, and commands run
 * by /bin/sh -c.
 */
public class SshTestServer {
	static final String HOST = System.getProperty("sftp.host");
	static final int PORT = Integer.getInteger("sftp.port");
	static final String USER = System.getProperty("sftp.user");
	static final String PASSWORD = System.getProperty("sftp.password");
	private static SshServer server;

	public static synchronized void start() throws Exception {
		if (server != null) {
			return;
		}
		SshServer s = SshServer.setUpDefaultServer();
		s.setHost(HOST);
		s.setPort(PORT);
		new File("target/sftp").mkdirs();
		s.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(Paths.get("target/sftp/hostkey.ser")));
		s.setPasswordAuthenticator((user, password, session) -> USER.equals(user) && PASSWORD.equals(password));
		s.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
		s.setFileSystemFactory(new NativeFileSystemFactory());
		s.setCommandFactory((channel, command) -> new ProcessShellFactory(command, "/bin/sh", "-c", command).createShell(channel));
		s.start();
		server = s;
	}
}

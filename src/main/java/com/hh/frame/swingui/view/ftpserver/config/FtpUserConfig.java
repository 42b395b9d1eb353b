package com.hh.frame.swingui.view.ftpserver.config;

import org.apache.ftpserver.ftplet.User;
import org.apache.ftpserver.usermanager.impl.WriteRequest;

/**
 * The settings of one user of the embedded FTP server.
 */
public class FtpUserConfig {
	private final User user;

	public FtpUserConfig(User user) {
		this.user = user;
	}

	/**
	 * True when the user's authorities grant writing; an unknown (null) user has none.
	 */
	public boolean isWritePermission() {
		return user != null && user.authorize(new WriteRequest()) != null;
	}
}

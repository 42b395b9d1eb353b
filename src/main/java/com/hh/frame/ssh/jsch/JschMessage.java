package com.hh.frame.ssh.jsch;

/**
 * What a remote command wrote to its standard output and its standard error.
 */
public class JschMessage {
	private final String outMsg;
	private final String errMsg;

	public JschMessage(String outMsg, String errMsg) {
		this.outMsg = outMsg;
		this.errMsg = errMsg;
	}

	public String getOutMsg() {
		return outMsg;
	}

	public String getErrMsg() {
		return errMsg;
	}
}

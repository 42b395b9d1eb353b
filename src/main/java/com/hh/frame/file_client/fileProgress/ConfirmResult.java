/*
 * The answer to a same-name prompt: one option (cancel, skip, override or replace), plus a flag
 * that says whether to reuse it for every later conflict of the same kind without asking again.
 */
package com.hh.frame.file_client.fileProgress;

public class ConfirmResult {
	public enum Options {
		CANCEL, SKIP, OVERRIDE, REPLACE
	}

	private Options option;
	private boolean isAllTheSame;

	public ConfirmResult() {
	}

	public ConfirmResult(Options option, boolean isAllTheSame) {
		this.option = option;
		this.isAllTheSame = isAllTheSame;
	}

	public Options getOption() {
		return option;
	}

	public void setOption(Options option) {
		this.option = option;
	}

	public boolean isAllTheSame() {
		return isAllTheSame;
	}

	public void setAllTheSame(boolean isAllTheSame) {
		this.isAllTheSame = isAllTheSame;
	}
}

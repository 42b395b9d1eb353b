package com.hh.frame.swingui.view.tab_files.compress;

/**
 * Archive formats, each with the file name suffix it is written with.
 */
public enum ComFormatType {
	tar_gz(".tar.gz"), zip(".zip");

	private final String suffix;

	ComFormatType(String suffix) {
		this.suffix = suffix;
	}

	public String getSuffix() {
		return suffix;
	}
}

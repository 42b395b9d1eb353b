package com.hh.frame.swingui.view.util;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;

public class ClipboardUtil {
	/**
	 * Empties the system clipboard, so moved files are not pasted again. A headless JVM has no
	 * clipboard, and nothing is done.
	 */
	public static void clear() {
		if (GraphicsEnvironment.isHeadless()) {
			return;
		}
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(""), null);
	}
}

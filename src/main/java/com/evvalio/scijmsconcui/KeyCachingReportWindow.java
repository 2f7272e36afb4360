package com.evvalio.scijmsconcui;

import com.evvalio.securecrypto.keycache.KeyCacheReport;

import java.awt.Font;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * The window File > Key Caching Summary opens: the console's latest key cache report, or that there is
 * none. The report is read again each time the window is shown.
 */
@SuppressWarnings("serial")
class KeyCachingReportWindow extends JDialog {

	private final SCIJMSConcUI gui;
	private final JTextArea reportArea = new JTextArea(8, 60);

	KeyCachingReportWindow(SCIJMSConcUI gui) {
		super(gui, "Key Caching Summary", false);
		this.gui = gui;
		reportArea.setEditable(false);
		reportArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		getContentPane().add(new JScrollPane(reportArea));
		pack();
	}

	@Override
	public void setVisible(boolean visible) {
		if (visible) {
			KeyCacheReport report = gui.getLatestKeyCacheReport();
			reportArea.setText(report == null ? "No key cache report has been received from the SCI" : report.toString());
			setLocationRelativeTo(gui);
		}
		super.setVisible(visible);
	}
}

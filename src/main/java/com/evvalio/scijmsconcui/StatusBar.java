/*
 * Swing status panel that stacks three rows in a 3-by-1 grid: the processing counters, a key cache
 * summary and the connection status. It holds no counts of its own; callers push ready-made text
 * through the setters, and each call replaces what the labels show. Reporting a lost connection
 * resets every counter to "-" and blanks the key cache row, so callers must call setCounters and
 * setKeyCaching again after reconnecting.
 */
package com.evvalio.scijmsconcui;

import com.evvalio.securecrypto.keycache.KeyCacheReport;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

@SuppressWarnings("serial")
class StatusBar extends JPanel {

	/**
	 * Unlike the counter labels, this label gets its colour on each setConnectionStatus call
	 * rather than once in the constructor.
	 */
	private final JLabel connectionBar = new JLabel();
	private final JLabel successCountLabel = new JLabel(); 
	private final JLabel hsmErrorResponseCountLabel = new JLabel(); 
	private final JLabel failedCountLabel = new JLabel();
	private final JLabel timedOutCountLabel = new JLabel();
	private final JLabel waitingCountLabel = new JLabel();
	private final JLabel keyCachingBar = new JLabel();

	public StatusBar() {

		// Count values are coloured by outcome: green for success, blue for HSM error responses,
		// red for failed and timed out, black for waiting.
		this.successCountLabel.setForeground(new Color(0x00C000));
		this.hsmErrorResponseCountLabel.setForeground(Color.BLUE);
		this.failedCountLabel.setForeground(Color.RED);
		this.timedOutCountLabel.setForeground(Color.RED);
		this.waitingCountLabel.setForeground(Color.BLACK);

		JPanel connectionPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		connectionPanel.add(this.connectionBar);

		JLabel successLabel = new JLabel("Success:");
		successLabel.setToolTipText("Commands which were processed successfully by a CryptoModule");
		
		JLabel hsmErrorRespLabel = new JLabel("HSM Error Response:");
		hsmErrorRespLabel.setToolTipText("Commands which were processed by a CryptoModule, but the response from"
				+ " the CryptoModule signified an error");

		final JLabel failedLabel = new JLabel("Failed:");
		failedLabel.setToolTipText("Commands that could not be processed");

		final JLabel timedOutLabel = new JLabel("Timed out:");
		timedOutLabel.setToolTipText("Commands which timed out before a CryptoModule became available");

		final JLabel waitingLabel = new JLabel("Waiting:");
		waitingLabel.setToolTipText("Commands received by SCI which are queued and waiting to be processed");
		
		JPanel counterPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		counterPanel.add(new JLabel("Processing results: "));
		counterPanel.add(successLabel);
		counterPanel.add(this.successCountLabel);
		// Single-space labels widen the gap between one counter group and the next.
		counterPanel.add(new JLabel(" "));
		counterPanel.add(hsmErrorRespLabel);
		counterPanel.add(this.hsmErrorResponseCountLabel);
		counterPanel.add(new JLabel(" "));
		counterPanel.add(failedLabel);
		counterPanel.add(this.failedCountLabel);
		counterPanel.add(new JLabel(" "));
		counterPanel.add(timedOutLabel);
		counterPanel.add(this.timedOutCountLabel);
		counterPanel.add(new JLabel(" "));
		counterPanel.add(waitingLabel);
		counterPanel.add(this.waitingCountLabel);
		
		final JPanel keyCachingPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		keyCachingPanel.add(this.keyCachingBar);
		
		// The order of the add calls sets the rows: counters on top, key cache in the middle,
		// connection at the bottom.
		this.setLayout(new GridLayout(3,1));
		this.add(counterPanel);
		this.add(keyCachingPanel);
		this.add(connectionPanel);
	
	}
	
	public void setConnectionStatus(final String msg, final boolean connected) {
		this.connectionBar.setText(msg);
		this.connectionBar.setForeground( connected ? Color.BLACK : Color.RED );
		// For example, ("Lost", false) shows "Lost" in red, sets all five counts to "-" and
		// empties the key cache row; with true, the counters and key cache text keep their last
		// values.
		if (!connected) {
			setCounters("-", "-", "-", "-", "-");
			this.keyCachingBar.setText("");
		}
	}

	/**
	 * Arguments map in order to success, HSM error response, failed, timed out and waiting.
	 */
	public void setCounters(final String ok, final String okWithError, final String failed, final String timedOut, final String backlog) {
		this.successCountLabel.setText(ok);
		this.hsmErrorResponseCountLabel.setText(okWithError);		
		this.failedCountLabel.setText(failed);
		this.timedOutCountLabel.setText(timedOut);
		this.waitingCountLabel.setText(backlog);
	}

	public void setKeyCaching(final KeyCacheReport report) {
		// The report must not be null, since its short form is called directly.
		this.keyCachingBar.setText("Key cache: " + report.toShortReport());
	}
	
	public void setNoKeyCaching() {
		this.keyCachingBar.setText("");
	}
	

}

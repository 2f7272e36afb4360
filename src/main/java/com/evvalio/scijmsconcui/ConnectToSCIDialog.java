/*
 * Collects a remote host name and port from the user in a modal confirm dialog. The constructor
 * builds one panel holding an error line, a prompt and two text fields. run shows that same panel
 * repeatedly until the input validates or the user cancels, and the getters then read the fields.
 */
package com.evvalio.scijmsconcui;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JPanel;
import javax.swing.JTextField;

public class ConnectToSCIDialog {
    private final Component parent;
    private final JTextField remoteHost;
    private final JTextField remotePort;

    private final javax.swing.JLabel lastErrorLabel;

    private final JPanel mainPanel;

    public ConnectToSCIDialog(Component parent) {
        this.parent = parent;
        lastErrorLabel = new javax.swing.JLabel(" ");
        lastErrorLabel.setForeground(Color.RED);
        remoteHost = new javax.swing.JTextField();
        remotePort = new javax.swing.JTextField();

        JPanel topPanel = new javax.swing.JPanel();
        topPanel.setLayout(new java.awt.GridLayout(2, 1));
        topPanel.add(lastErrorLabel);
        topPanel.add(new javax.swing.JLabel("Specify the remote SCI you wish to connect to:"));

        JPanel entryPanel = new javax.swing.JPanel(new java.awt.GridLayout(2, 2));
        entryPanel.add(new javax.swing.JLabel("Remote SCI Hostname:"));
        entryPanel.add(remoteHost);
        entryPanel.add(new javax.swing.JLabel("Remote SCI GUI Port:"));
        entryPanel.add(remotePort);

        mainPanel = new javax.swing.JPanel(new java.awt.BorderLayout());
        mainPanel.add(topPanel, java.awt.BorderLayout.NORTH);
        mainPanel.add(entryPanel, java.awt.BorderLayout.CENTER);
    }

    /**
     * Returns true only after OK with a non-blank host and a port that parses as an int; Cancel or
     * closing the dialog returns false. Because the panel is reused, a reshown dialog keeps the
     * user's last text and shows the error above it.
     */
    public boolean run() {
        boolean success = false;
        boolean keepGoing = true;
        while (keepGoing) {
            String dataError = null;
            int option = javax.swing.JOptionPane.showConfirmDialog(parent, mainPanel, "Specify remote SCI", javax.swing.JOptionPane.OK_CANCEL_OPTION);
            if (option == javax.swing.JOptionPane.OK_OPTION) {
                String hostName = remoteHost.getText().trim();
                if (hostName.length() == 0) {
                    dataError = "No hostname was specified";
                } else {
                    try {
                        // Parsed only to validate; the range is not checked, so "-1" or "70000"
                        // pass.
                        Integer.parseInt(remotePort.getText().trim());
                        success = true;
                        keepGoing = false;
                    } catch (NumberFormatException x) {
                        dataError = "Invalid port was specified";
                    }
                }
                lastErrorLabel.setText(dataError == null ? "" : dataError);
            } else {
                keepGoing = false;
            }
        }

        return success;
    }

    public String getHostname() {
        return remoteHost.getText().trim();
    }

    public int getPort() {
        // Throws NumberFormatException unless run has returned true.
        return Integer.parseInt(remotePort.getText().trim());
    }
}

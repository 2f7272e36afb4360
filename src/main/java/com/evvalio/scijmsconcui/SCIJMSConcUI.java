/*
 * Shows crypto modules in two tables, an available pool and a concentrator pool, and lets the
 * operator move the selected module from one to the other. restart builds the single frame, which
 * opens a GuiConnection, lays out both tables with their renderers, connects and starts an
 * UpdatePoller thread. Each refresh period the poller sends "NewUpdates" and applies the
 * '#'-separated reply on the event dispatch thread: module moves and statuses, status bar
 * counters, utilisation percentages and the key cache report. displayInit refills both tables from
 * an init message, or reports a lost or failed connection when given null. The add and remove
 * buttons move the row locally first and then send "Add" or "Remove" with the module name through
 * sendReceive.
 */
package com.evvalio.scijmsconcui;

import com.evvalio.sciconcentratorserver.ProcessingResponse;
import com.evvalio.scijmscma.SciProperties;
import com.evvalio.scijmscma.Version;
import com.evvalio.securecrypto.keycache.KeyCacheReport;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import org.apache.log4j.Logger;

/**
 * One frame is current at a time: restart shuts down and disposes the current instance before
 * constructing its replacement, and the disposal also ends that frame's poller.
 */
public class SCIJMSConcUI extends JFrame {
	private static final Logger log = Logger.getLogger(SCIJMSConcUI.class);
	private static final String CRYPTO_MODULE_COLUMN_HEADER = "Crypto Module";
	private static final String LINK_STATUS_COLUMN_HEADER = "Status";
	private static final String UTILISATION_COLUMN_HEADER = "% Util";

	/**
	 * The concentrator table has a third column for utilisation, which updatePercentage writes at
	 * model index 2. The constructor passes these strings to getColumn to find columns, so they
	 * must match the names the models report.
	 */
	private static final String[] IN_POOL_COLUMN_HEADERS = {
		CRYPTO_MODULE_COLUMN_HEADER, LINK_STATUS_COLUMN_HEADER, UTILISATION_COLUMN_HEADER};
	/**
	 * The available table has only module name (index 0) and status (index 1).
	 */
	private static final String[] OUT_OF_POOL_COLUMN_HEADERS = {
		CRYPTO_MODULE_COLUMN_HEADER, LINK_STATUS_COLUMN_HEADER};
	
	/**
	 * Written only by restart.
	 */
	private static SCIJMSConcUI instance = null;
	
    private final JButton addButton = new JButton();
    private final JButton removeButton = new JButton();
    private final StatusBar statusBar = new StatusBar();

    /**
     * Backs the left table, titled "Available Pool".
     */
    private final JMSAdapterTableModel outOfPoolModel;
    /**
     * Backs the right table, titled "Concentrator Pool".
     */
    private final JMSAdapterTableModel inPoolModel;
    
    private final JTable outOfPoolTable = new JTable();
    private final JTable inPoolTable = new JTable();

	/**
	 * Read from SciProperties. It is both the poller's sleep between requests, in milliseconds,
	 * and the second argument of every guiConnection.process call.
	 */
	private final long guiRefreshPeriod;
	
	private final GuiConnection guiConnection;
	/**
	 * Null when no report is held. applyUpdates replaces or clears it on each poll, and a
	 * disconnect status message also clears it.
	 */
	private KeyCacheReport latestKeyCacheReport;

	private final KeyCachingReportWindow keyCachingReportWindow;
	
	/**
	 * A null host means the router host and GUI port come from SciProperties, and port is then
	 * ignored. The connection is given this frame, and connect and the poller are left until
	 * models, tables and renderers all exist.
	 */
	private SCIJMSConcUI(String host, int port) throws Exception{
		SciProperties sciProperties = new SciProperties();
		if (host == null) {
			guiConnection = new GuiConnection(sciProperties.getRouterHost(), sciProperties.getRouterGuiPort(), this);
		} else {
			guiConnection = new GuiConnection(host, port, this);
		}
		guiConnection.startUp();
		
		guiRefreshPeriod = sciProperties.getGuiRefreshPeriod();
		outOfPoolModel = new JMSAdapterTableModel(OUT_OF_POOL_COLUMN_HEADERS, 0 );
		inPoolModel = new JMSAdapterTableModel(IN_POOL_COLUMN_HEADERS, 0);
		
		keyCachingReportWindow = new KeyCachingReportWindow(this);
		
		jbInit();
		addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                closeExit();
            }
        });
		
		// The icons are loaded from next.gif and prior.gif found beside this class on the
		// classpath.
		addButton.setIcon(new ImageIcon(Toolkit.getDefaultToolkit().createImage(SCIJMSConcUI.class.getResource("next.gif"))));
		removeButton.setIcon(new ImageIcon(Toolkit.getDefaultToolkit().createImage(SCIJMSConcUI.class.getResource("prior.gif"))));
		outOfPoolTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		outOfPoolTable.setModel(outOfPoolModel);
		inPoolTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		inPoolTable.setModel(inPoolModel);
		
		outOfPoolTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		inPoolTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		pack();
		
		// This fixed size replaces the size chosen by pack.
		this.setSize(new Dimension(800, 400));

		//Center the window
		Toolkit tk = Toolkit.getDefaultToolkit();
		Dimension screenDim = tk.getScreenSize();
		// Centres the 800x400 frame; on a 1920x1080 screen it lands at (560, 340).
		this.setLocation((screenDim.width - this.getWidth()) / 2, (screenDim.height - this.getHeight()) / 2);
		
		TableColumn outOfPoolcolorColumn;
		outOfPoolcolorColumn = this.outOfPoolTable.getColumn(CRYPTO_MODULE_COLUMN_HEADER);
		outOfPoolcolorColumn.setCellRenderer(new DefaultTableCellRenderer());
		
		TableColumn inPoolcolorColumn;
		inPoolcolorColumn = this.inPoolTable.getColumn(CRYPTO_MODULE_COLUMN_HEADER);
		inPoolcolorColumn.setCellRenderer(new DefaultTableCellRenderer());
		
		// A single renderer instance serves the status column of both tables.
		TableCellRenderer statusRenderer = new LinkStatusCellRenderer();
		this.outOfPoolTable.getColumn(LINK_STATUS_COLUMN_HEADER).setCellRenderer(statusRenderer);
		this.inPoolTable.getColumn(LINK_STATUS_COLUMN_HEADER).setCellRenderer(statusRenderer);

		TableCellRenderer cryptoModuleRenderer = new CryptoModuleCellRenderer();
		this.outOfPoolTable.getColumn(CRYPTO_MODULE_COLUMN_HEADER).setCellRenderer(cryptoModuleRenderer);
		this.inPoolTable.getColumn(CRYPTO_MODULE_COLUMN_HEADER).setCellRenderer(cryptoModuleRenderer);
		
		TableColumn inPoolcolorColumn2;
		inPoolcolorColumn2 = this.inPoolTable.getColumn(UTILISATION_COLUMN_HEADER);
		// Utilisation cells hold strings such as " 87", with the leading space added by
		// updateUtilisations. The text is trimmed and parsed: " 94" is drawn blue and " 95" or
		// more red. Cells that are not strings, such as empty ones, are not recoloured.
		inPoolcolorColumn2.setCellRenderer(new DefaultTableCellRenderer() {
			public Component getTableCellRendererComponent(JTable table, Object value,
					boolean isSelected, boolean hasFocus,
					int row, int column) {
				Component cell = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				if (value instanceof String) {
					String valueStr = (String)value;
					valueStr = valueStr.trim();
					int iValue = Integer.parseInt(valueStr);
					Color col = (iValue < 95) ? Color.BLUE : Color.RED;
					cell.setForeground(col);
				}
				return cell;
			}
		});
		
		inPoolTable.getColumn(CRYPTO_MODULE_COLUMN_HEADER).setPreferredWidth(230);
		outOfPoolTable.getColumn(CRYPTO_MODULE_COLUMN_HEADER).setPreferredWidth(270);
		inPoolTable.getColumn(LINK_STATUS_COLUMN_HEADER).setPreferredWidth(50);
		outOfPoolTable.getColumn(LINK_STATUS_COLUMN_HEADER).setPreferredWidth(50);
		inPoolTable.getColumn(UTILISATION_COLUMN_HEADER).setPreferredWidth(40);
		
		// Paints the built window before connect is called.
		paintAll(this.getGraphics());
		
		//Now connect and start updater
		guiConnection.connect(0);
		// The poller thread loops until this frame is disposed.
		new UpdatePoller().start();
		
	}
	
	/**
	 * The status bar update and the clearing of the report run on a new thread, so the caller does
	 * not wait for them. After a disconnected message getLatestKeyCacheReport returns null.
	 */
	private void updateUsrMsg(String msg, boolean connected) {
		new Thread(){
			public void run(){
				statusBar.setConnectionStatus(msg, connected);
				if (!connected) {
					latestKeyCacheReport = null;
				}
			}
		}.start();
	}
	
	/**
	 * Empties both tables, then either reports why there is no session or reloads the tables from
	 * the init message and shows a connected message.
	 */
	void displayInit(InitMessage initMsg) {
	    
		try { 
			//remove existing rows
			int count = inPoolModel.getRowCount()+outOfPoolModel.getRowCount();
			// Removing at index i while i grows skips every other row, so the outer loop repeats
			// the pass count+1 times. With four rows A B C D, the first pass leaves B D, the
			// second leaves D and the third empties the model.
			for (int j = 0; j < count + 1; j++) {
				for (int i = 0; i < inPoolModel.getRowCount(); i++) {
					inPoolModel.removeRow(i);
				}
				for (int i = 0; i < outOfPoolModel.getRowCount(); i++) {
					outOfPoolModel.removeRow(i);
				}
			}
			inPoolTable.repaint();
			outOfPoolTable.repaint();

		} catch (Exception x) {
			log.warn("Error setting up table", x);
		}
		
		String host = guiConnection.getHost();
		int port = guiConnection.getPort();
		// A null message means the connection has no session: "lost" if it was connected before,
		// "Cannot connect" otherwise.
		if (initMsg == null) {
			//guiConnection has no session
			if (guiConnection.isHasBeenConnected()) {
				updateUsrMsg("Connection to SCI at host="+host+", port="+port+" lost", false);
			} else {
				updateUsrMsg("Cannot connect to SCI at host="+host+", port="+port, false);
			}
		} else {
			// Each ';'-separated entry is "name,status", for example "ModA,Active;ModB,Inactive".
			// An entry without a comma has no st[1] and throws here.
			StringTokenizer stringTokenizer = new StringTokenizer(initMsg.getAvailableStr(), ";");
			int rowCount = 0;
			while( stringTokenizer.hasMoreTokens() ) {
				String temp = stringTokenizer.nextToken().trim();
				String st[] = temp.split(",");
				addRow(this.outOfPoolModel, st);
				// Writes the status at the position rowCount, which matches only while every entry
				// was appended as a new row in order.
				outOfPoolTable.getModel().setValueAt(st[1], rowCount++, 1);
			}
			stringTokenizer = new StringTokenizer(initMsg.getConcentratorStr(), ";");
			rowCount = 0;
			while( stringTokenizer.hasMoreTokens() ) {
				String temp = stringTokenizer.nextToken().trim();
				String st[] = temp.split(",");
				addRow(this.inPoolModel, st);
				inPoolTable.getModel().setValueAt(st[1], rowCount++, 1);
			}
			String sciVersionStr = initMsg.getSciVersionStr();
			// A missing version gives plain "Connected to SCI".
			sciVersionStr = (sciVersionStr == null) ? "" : " version "+sciVersionStr;
			updateUsrMsg("Connected to SCI"+sciVersionStr+": host="+host+", port="+port, true);
		}
		try {
			inPoolTable.repaint();
			outOfPoolTable.repaint();
		} catch (Exception x) {
			log.warn("Error repainting table", x);
		}
		
	}
	
    /**
     * Builds the layout with the available table in grid column 0, the two buttons stacked in
     * column 1 and the concentrator table in column 2. The status bar sits below, and the File and
     * Help menus are added.
     */
    private void jbInit() throws Exception {
		JPanel mainPanel = new JPanel();
		JPanel buttonPanel = new JPanel();
		JPanel jpStatusPanel = new JPanel( new BorderLayout() );
		JScrollPane availableScrollPane = new JScrollPane();
		JScrollPane concentratorScrollPane = new JScrollPane();
		
		inPoolTable.getTableHeader().setReorderingAllowed(false); 
		outOfPoolTable.getTableHeader().setReorderingAllowed(false);
		inPoolTable.setCellSelectionEnabled(false); 
		outOfPoolTable.setCellSelectionEnabled(false);
	    // A white selection background keeps a selected row looking like the others.
	    inPoolTable.setSelectionBackground(Color.white);
		outOfPoolTable.setSelectionBackground(Color.white);
		
	    Border border5 = BorderFactory.createBevelBorder(BevelBorder.LOWERED,Color.white,Color.white,new Color(134, 134, 134),new Color(93, 93, 93));
	    TitledBorder titledBorder5 = new TitledBorder(border5,"Available Pool");
	    Border border6 = BorderFactory.createBevelBorder(BevelBorder.LOWERED,Color.white,Color.white,new Color(134, 134, 134),new Color(93, 93, 93));
	    TitledBorder titledBorder6 = new TitledBorder(border6,"Concentrator Pool");
	    
	    mainPanel.setLayout(new GridBagLayout());
	    buttonPanel.setLayout(new GridBagLayout());
	    this.setTitle("SCI Concentrator Console");
	    availableScrollPane.setBorder(titledBorder5);
	    concentratorScrollPane.setBorder(titledBorder6);
	    
	    addButton.setToolTipText("Add to pool");
	    addButton.addActionListener(new ActionListener() { 
			public void actionPerformed(ActionEvent e) {
				addButton_actionPerformed(e);
			}
		});

	    removeButton.setToolTipText("Remove from pool");
	    removeButton.addActionListener( new ActionListener() { 
			public void actionPerformed(ActionEvent e) {
				removeButton_actionPerformed(e);
			}
		});

	    getContentPane().add(mainPanel,BorderLayout.CENTER);
		getContentPane().add(jpStatusPanel, BorderLayout.SOUTH );
		jpStatusPanel.add( statusBar, BorderLayout.CENTER );
		// The button panel spans three grid rows with vertical weight 1, so it stays centred
		// between the two stretching scroll panes.
		mainPanel.add(buttonPanel, new GridBagConstraints(1, 0, 1, 3, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
	    buttonPanel.add(addButton, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
	    ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));
	    buttonPanel.add(removeButton, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
	    ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
	    mainPanel.add(availableScrollPane, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
	    ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
	    mainPanel.add(concentratorScrollPane, new GridBagConstraints(2, 0, 1, 1, 1.0, 1.0
	    ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
	    concentratorScrollPane.getViewport().add(inPoolTable, null);
	    availableScrollPane.getViewport().add(outOfPoolTable, null);
	    
	    JMenu fileMenu = new JMenu( "File" );
        JMenuItem connectToRemoteSci = new JMenuItem( "Connect to Remote SCI" );
	    fileMenu.add( connectToRemoteSci );
        fileMenu.addSeparator();
	    JMenuItem resetCounters = new JMenuItem( "Reset Counters" );
	    fileMenu.add( resetCounters );
        JMenuItem keyCachingSummary = new JMenuItem( "Key Caching Summary" );
	    fileMenu.add( keyCachingSummary );
	    fileMenu.addSeparator();
        JMenuItem exit = new JMenuItem( "Exit" );
        fileMenu.add( exit );

	    // If the dialog is confirmed, restart disposes this frame and builds a new one for the
	    // chosen host and port. A cancelled dialog changes nothing.
	    connectToRemoteSci.addActionListener( new ActionListener() {
	    	public void actionPerformed( ActionEvent e ) {
	    		ConnectToSCIDialog dialog = new ConnectToSCIDialog(SCIJMSConcUI.this);
	    		boolean success = dialog.run();
	    		if (success) {
	    			String host = dialog.getHostname();
	    			int port = dialog.getPort();
	    			restart(host, port);
	    		}
	    	}
	    });
	    
        resetCounters.addActionListener( new ActionListener() { 
	    	public void actionPerformed( ActionEvent e ) { 
	    		resetCounters();
	    	} 
	    } ); 

        keyCachingSummary.addActionListener( new ActionListener() { 
	    	public void actionPerformed( ActionEvent e ) { 
	    		keyCachingReportWindow.setVisible(true);
	    	} 
	    } ); 

        exit.addActionListener( new ActionListener() { 
            public void actionPerformed( ActionEvent ae ) { 
                closeExit();
            }
        });

        JMenu helpMenu = new JMenu( "Help" );
        JMenuItem about = new JMenuItem( "About" );
        helpMenu.add(about);

        about.addActionListener(new ActionListener() { 
            public void actionPerformed(ActionEvent ae) {
                // Modal dialog centred on the frame. For a frame at (100,100) of size 800x400, the
                // 225x80 dialog goes to ((800-225)/2+100, (400-80)/2+100) = (387, 260), using
                // integer division.
                JDialog jd= new JDialog(SCIJMSConcUI.this,"SCI Version",true);
                jd.getContentPane().setLayout(new BorderLayout());
                jd.setSize(225,80);
                jd.setResizable(false);
                jd.getContentPane().add(new JLabel("SCI Version : "+Version.getVersion(),JLabel.CENTER));
				Point parentlocn = SCIJMSConcUI.this.getLocation();
				Dimension d = SCIJMSConcUI.this.getSize();
				Dimension dc = jd.getSize(null);
				jd.setLocation((int)((d.width-dc.width)/2+parentlocn.getX()),(int)
								((d.height-dc.height)/2+parentlocn.getY()));
                jd.show();
            }
        });
        
        JMenuBar mbar = new JMenuBar();
        mbar.add( fileMenu );
        mbar.add( helpMenu );
        SCIJMSConcUI.this.setJMenuBar( mbar );

        
    }//end of jbinit

	/**
	 * The reply is not read, so the status bar shows new counts only when a later poll brings a
	 * counters part.
	 */
	private void resetCounters() {
		sendReceive("ResetCounters");
	}
	
	/**
	 * Used by code outside this class. Null means no key cache report is held.
	 */
	KeyCacheReport getLatestKeyCacheReport() {
		return latestKeyCacheReport;
	}
	
	/**
	 * Replaces the single frame. The old connection is shut down and the old frame is disposed,
	 * which ends its poller, before the new one is built. If construction fails, a dialog is shown
	 * and the process exits with status 1.
	 */
	private static void restart(String host, int port) {
		if (host == null) {
			log.info("Restarting GUI but not connecting to an SCI host yet");
		} else {
			log.info("Restarting GUI to connect to host="+host+", port="+port);
		}
		if (instance != null) {
			instance.guiConnection.shutDown(0);
			instance.dispose();
		}
		try {
			instance = new SCIJMSConcUI(host, port);
			instance.setVisible(true);
		} catch (Exception x) {
			log.fatal("Failed to start up SCI GUI", x);
			JOptionPane.showMessageDialog(null, "Failed to start GUI: "+x.getMessage());
			System.exit(1);
		}
	}

    /**
     * GUI Starts from here
     * @param args String[]
     */
    public static void main(String[] args) {
    	try {
			// If the system look and feel cannot be set, this is only logged and the default one
			// stays.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			log.warn("Error setting look and feel: "+e.getMessage());
		}
    	// With a null host, the -1 port is not used and the connection settings come from
    	// SciProperties.
    	restart(null, -1);
    } 
    
    /**
     * Ends the whole process, poller thread included, rather than only disposing the frame.
     */
    private void closeExit() {
        System.exit(0);
    }
    
    /**
     * The selected view row is used directly as a model row, since no sorter is installed. The row
     * moves to the available table before the request is sent, and a failure is only logged
     * without moving it back.
     */
    void removeButton_actionPerformed(ActionEvent e) {
    	int row = inPoolTable.getSelectedRow();
        if ( row == -1 ) return;
        String crypto = (String) inPoolModel.getValueAt(row, 0);
        String status = (String) inPoolModel.getValueAt(row, 1);
        updateTable (crypto, status, "Available");
        
        try {
        	this.sendReceive("Remove "+crypto);
        } catch (Exception x) {
            log.error("Failed to remove", x);
        }
    }

    /**
     * Mirrors removeButton_actionPerformed: the row moves into the concentrator table first, then
     * "Add <name>" is sent.
     */
    void addButton_actionPerformed(ActionEvent e) {
    	int row = outOfPoolTable.getSelectedRow();
        if ( row == -1 ) return;
        String crypto = (String) outOfPoolModel.getValueAt(row, 0);
        String status = (String) outOfPoolModel.getValueAt(row, 1);
        updateTable (crypto, status, "InUse");
    	
        try {
        	this.sendReceive("Add "+crypto);
        } catch (Exception x) {
            log.error("Failed to add", x);
        }
    }

	/**
	 * Sends one command string and returns the reply cast to String. The poller skips a null
	 * reply.
	 */
	public String sendReceive(String sendData) {
		ProcessingResponse resp = guiConnection.process(sendData, guiRefreshPeriod, 1, false, true);
		return (String)resp.getResponse();
	}
	
    /**
     * Sets column 1 of the first row named crypto in each table. A name found in neither table
     * changes nothing.
     */
    public void updateTable(String crypto, String status ) {
    	for(int i = 0 ; i < inPoolModel.getRowCount() ; i++) {
    		String tcrypto = (String)inPoolModel.getValueAt(i,0); 
    		if (tcrypto.equals(crypto)) {
    			inPoolModel.setValueAt(status, i, 1);
 				inPoolTable.getModel().setValueAt(status, i, 1);
    			break;
    		}
    	}
    	
		for(int i = 0 ; i < outOfPoolModel.getRowCount() ; i++) {
    		String tcrypto = (String)outOfPoolModel.getValueAt(i,0);
    		if(tcrypto.equals(crypto)) {
    			outOfPoolModel.setValueAt(status, i, 1);
 				outOfPoolTable.getModel().setValueAt(status, i, 1);
    			break;
    		}
    	}
		try {
			inPoolTable.repaint();
			outOfPoolTable.repaint();
		} catch (Exception x) {
			log.warn("Failed to repaint table following an updateTable", x);
		}
    }
    
    /**
     * Only the concentrator table has a utilisation column. A module not in that table is ignored.
     */
    public void updatePercentage(String cmName, String percentageStr) {
    	for(int i = 0 ; i < inPoolModel.getRowCount() ; i++) {
    		String tcrypto = (String)inPoolModel.getValueAt(i,0); 
    		if (tcrypto.equals(cmName)) {
    			inPoolModel.setValueAt(percentageStr, i, 2);
 				inPoolTable.getModel().setValueAt(percentageStr, i, 2);
    			break;
    		}
    	}
		try {
			inPoolTable.repaint();
		} catch (Exception x) {
			log.warn("Failed to repaint inPoolTable table following an updatePercentage", x);
		}
    }

    /**
     * "InUse" moves the module into the concentrator table, and any other value moves it to the
     * available table; the status is then set in whichever table holds it. For example
     * "ModA,Active,InUse" removes ModA from the available table and adds it to the concentrator
     * table as Active.
     */
    public void updateTable(String crypto, String status, String inUseStr) {
    	if (inUseStr.equals("InUse")) {
    		// Move it to the other table
    		removeRowIfPresent (outOfPoolModel, crypto);
    		addRowIfNotPresent (inPoolModel, crypto, status);
    	} else {
    		// Move it to the other table
    		removeRowIfPresent (inPoolModel, crypto);
    		addRowIfNotPresent (outOfPoolModel, crypto, status);
    	}
   		updateTable(crypto, status);
    }

    /**
     * Removes only the first row whose name matches.
     */
    private static void removeRowIfPresent(JMSAdapterTableModel tableModel, String crypto) {
    	int row = findRow(tableModel, crypto);
    	if (row >= 0) {
    		tableModel.removeRow(row);
    	}
    }

    /**
     * The new row has only name and status, so a row added to the concentrator table has no
     * utilisation until the next utilisation update.
     */
    private static void addRowIfNotPresent(JMSAdapterTableModel tableModel, String crypto, String status) {
    	int row = findRow(tableModel, crypto);
    	if (row < 0) {
    		String[] newdata = {crypto, status};
    		addRow (tableModel, newdata);
    	}
    }

    /**
     * Linear search on column 0 by exact, case-sensitive name. Returns -1 when nothing matches.
     */
    private static int findRow(JMSAdapterTableModel tableModel, String crypto) {
    	for (int r = 0; r < tableModel.getRowCount(); r++) {
    		String cryp = (String)tableModel.getValueAt(r, 0);
    		if (cryp.equals(crypto)) {
				return r;
    		}
    	}
    	return -1;
    }
    
    /**
     * Skips a row only when both name and status match an existing row. ["ModA","Active"] added
     * while ModA is Inactive is appended as a second ModA row.
     */
    private static void addRow(JMSAdapterTableModel model, String[] row) {
    	int rowCount = model.getRowCount();
    	for (int i = 0; i < rowCount; i++){
    		String s1 = (String)model.getValueAt(i, 0);
    		String s2 = (String)model.getValueAt(i, 1);
    		if (s1.equals(row[0]) && s2.equals(row[1])) {
    			return;
    		}
    	}
    	model.addRow(row);
    }
    
    /**
     * Polls every guiRefreshPeriod ms, sleeping before each request, while the frame is not
     * disposed. Any exception is logged and the loop carries on.
     */
    private class UpdatePoller extends Thread {
	    /**
	     * isDisplayable belongs to the enclosing frame. After restart disposes the frame, the loop
	     * ends once the current sleep and request finish.
	     */
	    public void run() {
	    	while (isDisplayable()) {
				try {
				    sleep(guiRefreshPeriod);
					//get current messages from output queue
					String updatesStr = sendReceive("NewUpdates");
					if (updatesStr != null) {
						// The models are changed on the event dispatch thread, which also paints them and
						// runs the button handlers; an exception there comes back and is logged below.
						SwingUtilities.invokeAndWait(() -> applyUpdates(updatesStr));
					}		
				} catch (Exception x) {
					log.error("Error on UpdatePoller", x);
				}
			}
		}

	    /**
	     * Reply layout: module updates, then '#' counters, '#' utilisations, '#' key cache. For
	     * example "ModA,Active,InUse#10,0,1,0,2#ModA,40" moves ModA into the pool, sets five
	     * counters, shows " 40" and clears the key cache. split drops trailing empty parts, so
	     * "x#" has length 1.
	     */
	    private void applyUpdates(String updatesStr) {
			String updatesParts [] = updatesStr.split("#");
			String updates = updatesParts [0];
			updates = updates.trim();
			if (updatesParts.length > 1 ) {
				String countersStr = updatesParts [1];
				updateCounters(countersStr);
			}
			// Counters, utilisations and the key cache are applied before the module moves in this
			// same reply.
			if (updatesParts.length > 2 ) {
				String utilisationStr = updatesParts[2];
				updateUtilisations(utilisationStr);
			}
			if (updatesParts.length > 3 ) {
				String keyCacheStr = updatesParts[3];
				updateKeyCache(keyCacheStr);
			} else {
				// A reply with fewer than four parts clears the key cache report and its status
				// bar display.
				updateNoKeyCache();
			}
			if (updates.length() > 0 ) {
				for (String update: updates.split(";")) {
					// Each ';'-separated update must have three fields (name, status, in-use
					// flag), or indexing throws and the exception is logged by run.
					String updateComponents [] = update.split(",");
					String cmName = updateComponents [0];
					String cmStatus = updateComponents [1];
					String inUseStr = updateComponents [2];
					updateTable(cmName, cmStatus, inUseStr);
				}
			}
	    }
	}
    
	/**
	 * Expects five comma-separated counts in this order: ok, ok with error, failed, timed out,
	 * waiting.
	 */
	private void updateCounters(String countersStr) {
		String [] counters = countersStr.split(",");
		String okCount = counters[0];
		String okWithErrorCount = counters[1];
		String failedCount = counters[2];
		String timedOutCount = counters[3];
		String waitingCount = counters[4];
		statusBar.setCounters(okCount, okWithErrorCount, failedCount, timedOutCount, waitingCount); 
	}
	
	/**
	 * Entries are "name,percent" separated by ';'. The leading space added here is trimmed again
	 * by the utilisation renderer.
	 */
	private void updateUtilisations (String utilisationStr) {
		utilisationStr = utilisationStr.trim();
		if (utilisationStr.length() > 0 ) {
			for (String str: utilisationStr.split(";")) {
				String [] parts = str.split(",");
				String cmName = parts [0];
				String percentageStr = parts [1];
				updatePercentage (cmName, " "+percentageStr);
			}
		}
 	}
	
	/**
	 * The raw part is parsed into a KeyCacheReport, which is kept for getLatestKeyCacheReport and
	 * shown in the status bar.
	 */
	private void updateKeyCache (String keyCacheStr) {
		latestKeyCacheReport = new KeyCacheReport(keyCacheStr);
		statusBar.setKeyCaching(latestKeyCacheReport);
	}
	
	private void updateNoKeyCache () {
		statusBar.setNoKeyCaching();
		latestKeyCacheReport = null;
	}
	
	private class LinkStatusCellRenderer extends DefaultTableCellRenderer {
		public Component getTableCellRendererComponent(JTable table, Object value,
				boolean isSelected, boolean hasFocus, int row, int column) {
			// setBackground keeps its colour for later cells, so each cell starts from the table's.
			setBackground(null);
			Component cell = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			if (value instanceof String) {
				String valuestr = (String)value;
				// Matching ignores case: Active is green, Inactive red, Unknown yellow. Any other
				// text keeps the background chosen by the superclass.
				if (valuestr.equalsIgnoreCase("Active")) {
					cell.setBackground(Color.green);
				} else if (valuestr.equalsIgnoreCase("Inactive")) {
					cell.setBackground(Color.red);
				} else if (valuestr.equalsIgnoreCase("Unknown")) {
					cell.setBackground(Color.yellow);
				}
			}
			return cell;
		}
	}

	private class CryptoModuleCellRenderer extends DefaultTableCellRenderer {
		public Component getTableCellRendererComponent(JTable table, Object value,
				boolean isSelected, boolean hasFocus, int row, int column) {
			Component cell = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			if (value instanceof String) {
				String valuestr = (String)value;
				// "KC" is checked first, so a name containing both "KC" and "Dummy" is drawn light
				// cyan rather than light red.
				if (valuestr.contains("KC")) {
					cell.setBackground(new Color(192, 255, 255));
				} else if (valuestr.contains("Dummy") || valuestr.contains("FKG")) {
					cell.setBackground(new Color(255, 192, 192));
				} else {
					cell.setBackground(Color.WHITE);
				}
			}
			return cell;
		}
	}

}

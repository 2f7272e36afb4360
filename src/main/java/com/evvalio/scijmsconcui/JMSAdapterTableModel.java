package com.evvalio.scijmsconcui;

import javax.swing.table.DefaultTableModel;

/**
 * The model of the console's pool tables, built from their column headers. The cells are shown only;
 * the console changes them itself.
 */
@SuppressWarnings("serial")
class JMSAdapterTableModel extends DefaultTableModel {

	JMSAdapterTableModel(String[] columnHeaders, int rowCount) {
		super(columnHeaders, rowCount);
	}

	@Override
	public boolean isCellEditable(int row, int column) {
		return false;
	}
}

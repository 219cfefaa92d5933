/*
 * Read-only Swing table model over an array of payment collection records. It has five String
 * columns whose headers come from the constructor. updateRecords swaps the array and fires a full
 * data change so that attached tables redraw.
 */
package ru.torteza.module.input.admin;

import java.text.SimpleDateFormat;

import javax.swing.table.AbstractTableModel;

public class PaymentsCollectionModel extends AbstractTableModel {

	private PaymentsCollectionRecord[] records;
	private String[] columns;
	private SimpleDateFormat sdf;

	public PaymentsCollectionModel(PaymentsCollectionRecord[] records, String number, String type, String id,
			String date, String sum) {
		super();
		this.records = records;
		columns = new String[5];
		columns[0] = number;
		columns[1] = type;
		columns[2] = id;
		columns[3] = date;
		columns[4] = sum;
		sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
	}

	public void updateRecords(PaymentsCollectionRecord[] records) {
		this.records = records;
		this.fireTableDataChanged();
	}


	@Override
	public int getRowCount() {
		// A null array shows as an empty table instead of failing.
		return records == null ? 0 : records.length;
	}

	@Override
	public int getColumnCount() {
		return 5;
	}



	public String getColumnName(int columnIndex) {
		return columns[columnIndex];
	}


	public Class<?> getColumnClass(int columnIndex) {
		return String.class;
	}


	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return false;
	}


	public Object getValueAt(int rowIndex, int columnIndex) {

		PaymentsCollectionRecord rec = records[rowIndex];
		if (columnIndex == 0) {
			// Column 0 is a 1-based row number, not a record field: row 0 shows 1.
			return rowIndex+1;
		}
		if (columnIndex == 1) {
			return rec.getType() == null ? "" : rec.getType();
		}
		if (columnIndex == 2) {
			return rec.getId() == null ? "" : rec.getId();
		}
		if (columnIndex == 3) {
			// A missing date or sum shows as a dash, and a missing type or id as an empty string.
			// Dates print as day.month.year with 24-hour time.
			return rec.getDate() == null ? "-" : sdf.format(rec.getDate());
		}
		if (columnIndex == 4) {
			return rec.getSum() == null ? "-" : rec.getSum();
		}
		return null;
	}

}

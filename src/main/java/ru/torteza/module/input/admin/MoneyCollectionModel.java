package ru.torteza.module.input.admin;

import java.text.SimpleDateFormat;

import javax.swing.table.AbstractTableModel;

import ru.torteza.hardware.device.cashin.MoneyCollection;

/**
 * Read-only three-column table of money collections: number, date and sum of each collection.
 */
public class MoneyCollectionModel extends AbstractTableModel {

	private static final long serialVersionUID = 1L;

	private final MoneyCollection[] moneyCollections;
	private final String[] columns;
	/**
	 * One formatter per model; SimpleDateFormat keeps mutable state, so format from one thread at
	 * a time.
	 */
	private final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

	public MoneyCollectionModel(MoneyCollection[] moneyCollections, String number, String date, String sum) {
		// A null array becomes an empty one, so the table shows no rows instead of failing in
		// getRowCount.
		this.moneyCollections = moneyCollections == null ? new MoneyCollection[0] : moneyCollections;
		// Header captions in column order; getValueAt uses the same indexes 0, 1 and 2.
		this.columns = new String[] { number, date, sum };
	}

	/** @return the collections in table row order */
	public MoneyCollection[] getMoneyCollections() {
		return moneyCollections;
	}

	@Override
	public int getRowCount() {
		return moneyCollections.length;
	}

	@Override
	public int getColumnCount() {
		return columns.length;
	}

	@Override
	public String getColumnName(int columnIndex) {
		return columns[columnIndex];
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		return String.class;
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return false;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		MoneyCollection mc = moneyCollections[rowIndex];
		switch (columnIndex) {
			case 0:
				return String.valueOf(mc.getId());
			case 1:
				// A collection without a date or keeper shows "-" instead of an empty cell.
				return mc.getDate() == null ? "-" : sdf.format(mc.getDate());
			case 2:
				return mc.getKeeper() == null ? "-" : String.valueOf(mc.getKeeper().getSum());
			default:
				return null;
		}
	}
}

/*
 * Supplies a read-only Swing table of the cash box, with one row per cash unit in the given array
 * and then a totals row. Counts and sums are read from the Keeper on every getValueAt call, so
 * nothing is cached. Listener registration does nothing, so the table is never told about changes
 * and shows fresh values only when it repaints.
 */
package ru.torteza.module.input.admin;

import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

import ru.torteza.cash.Keeper;
import ru.torteza.cash.unit.CashUnit;

/**
 * Экранная модель таблицы, отражающей текущее состояние кассы.
 */

public class CashBoxModel implements TableModel {
    //Массив номиналов
    private CashUnit[] units;
    //Кассир - источник данных
    private Keeper keeper;
    //Заголовки столбцов
    private String[] titles;

    /**
     * titles needs at least four entries: three column headers and, at index 3, the label of the
     * totals row.
     */
    public CashBoxModel(CashUnit[] units, Keeper keeper, String[] titles) {
        this.units = units;
        this.keeper = keeper;
        this.titles = titles;
    }

    @Override
    public int getRowCount() {
        // The extra row is the totals row. For example, with 3 units, rows 0 to 2 show the units
        // and row 3 shows the totals.
        return units.length+1;
    }

    @Override
    public int getColumnCount() {
        return 3;
    }

    @Override
    public String getColumnName(int columnIndex) {
        return titles[columnIndex];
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
        //значения единиц
        if (rowIndex< units.length) {
            //1я колонка - номинал
            if (columnIndex == 0) {
                return units[rowIndex].getNominal().toString();
            //2я колонка - количество
            } else if (columnIndex == 1) {
                // A unit that has no entry in the keeper's map is shown with count 0.
                return (keeper.getCashUnits().get(units[rowIndex]) == null) ? 0 : keeper.getCashUnits().get(units[rowIndex]);
            //3я колонка - итого
            } else {
                int count = (keeper.getCashUnits().get(units[rowIndex]) == null) ? 0 : keeper.getCashUnits().get(units[rowIndex]);
                // The row total is the nominal multiplied by the count.
                return units[rowIndex].getNominal().mul(count);
            }
        }
        //итоговая строка
        else {
            if (columnIndex == 0) {
                return titles[3];
            } else if (columnIndex == 1) {
                int count = 0;
                // Adds up the counts of every unit the keeper holds, including units that are not
                // in the units array.
                for (CashUnit cashUnit : keeper.getCashUnits().keySet()) {
                    count += keeper.getCashUnits().get(cashUnit);
                }
                return Integer.toString(count);
            } else if (columnIndex == 2) {
                // The total sum comes straight from the keeper instead of being added up from the
                // rows above.
                return keeper.getCashSum();
            }
        }
        // Reached only for a column index above 2 in the totals row.
        return "";
    }

    /**
     * Does nothing, which matches isCellEditable returning false for every cell.
     */
    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {

    }

    @Override
    public void addTableModelListener(TableModelListener l) {

    }

    @Override
    public void removeTableModelListener(TableModelListener l) {

    }
}

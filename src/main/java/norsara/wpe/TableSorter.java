package norsara.wpe;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

/**
 * Table model showing the rows of another model in a sorted order. View row i shows model row
 * getIndex(i). The order follows every change of the model at once: added rows go to the end,
 * deleted rows leave the view. A click on a column header sorts by that column (a second click
 * reverses it), and the order is made again when an edit in the table is finished.
 */
public class TableSorter extends AbstractTableModel implements TableModelListener {
	private static final long serialVersionUID = 1L;

	TableModel model;
	/** Model row of each view row. */
	Vector<Integer> indexes = new Vector<Integer>();
	int sortColumn = -1;
	boolean ascending = true;
	/** An edit has been finished since the order was last made. */
	boolean edited = false;

	public TableSorter(TableModel model) {
		this.model = model;
		model.addTableModelListener(this);
		for (int i = 0; i < model.getRowCount(); i++)
			indexes.add(i);
	}

	/** Model row shown in the given view row. */
	public int getIndex(int viewRow) {
		return indexes.get(viewRow);
	}

	/** View row showing the given model row, or -1. */
	public int findIndex(int modelRow) {
		return indexes.indexOf(modelRow);
	}

	public int getRowCount() {
		return indexes.size();
	}

	public int getColumnCount() {
		return model.getColumnCount();
	}

	public String getColumnName(int col) {
		return model.getColumnName(col);
	}

	public Class<?> getColumnClass(int col) {
		return model.getColumnClass(col);
	}

	public boolean isCellEditable(int row, int col) {
		return model.isCellEditable(getIndex(row), col);
	}

	public Object getValueAt(int row, int col) {
		return model.getValueAt(getIndex(row), col);
	}

	public void setValueAt(Object value, int row, int col) {
		model.setValueAt(value, getIndex(row), col);
		edited = true;
	}

	/** Keeps the mapping in step with the model, then tells the table. */
	public void tableChanged(TableModelEvent e) {
		int count = model.getRowCount();
		if (e.getType() == TableModelEvent.INSERT) {
			int n = e.getLastRow() - e.getFirstRow() + 1;
			for (int i = 0; i < indexes.size(); i++)
				if (indexes.get(i) >= e.getFirstRow())
					indexes.set(i, indexes.get(i) + n);
			for (int row = e.getFirstRow(); row <= e.getLastRow(); row++)
				indexes.add(row);
		} else if (e.getType() == TableModelEvent.DELETE) {
			int n = e.getLastRow() - e.getFirstRow() + 1;
			for (int i = indexes.size() - 1; i >= 0; i--) {
				int row = indexes.get(i);
				if (row > e.getLastRow())
					indexes.set(i, row - n);
				else if (row >= e.getFirstRow())
					indexes.remove(i);
			}
		}
		// Rows beyond the model are gone, and rows not yet shown are added at the end.
		for (int i = indexes.size() - 1; i >= 0; i--)
			if (indexes.get(i) >= count)
				indexes.remove(i);
		for (int row = 0; indexes.size() < count && row < count; row++)
			if (!indexes.contains(row))
				indexes.add(row);
		fireTableDataChanged();
	}

	/** Compares two cells by what they hold. */
	int compare(Object a, Object b) {
		if (a instanceof WptName)
			return ((WptName) a).compare(b);
		if (a instanceof CoordinatePosition && b instanceof CoordinatePosition)
			return Float.compare(((CoordinatePosition) a).degrees(), ((CoordinatePosition) b).degrees());
		return String.valueOf(a).compareTo(String.valueOf(b));
	}

	/** Sorts the rows by sortColumn, keeping the selection of the table. */
	void sort(JTable table) {
		edited = false;
		if (sortColumn < 0)
			return;
		Integer[] order = indexes.toArray(new Integer[0]);
		Arrays.sort(order, new Comparator<Integer>() {
			public int compare(Integer a, Integer b) {
				int result = TableSorter.this.compare(model.getValueAt(a, sortColumn), model.getValueAt(b, sortColumn));
				return ascending ? result : -result;
			}
		});
		if (indexes.equals(Arrays.asList(order)))
			return;
		int[] selected = table.getSelectedRows();
		for (int i = 0; i < selected.length; i++)
			selected[i] = getIndex(selected[i]);
		indexes = new Vector<Integer>(Arrays.asList(order));
		fireTableDataChanged();
		for (int row : selected)
			table.addRowSelectionInterval(findIndex(row), findIndex(row));
	}

	public void addMouseListenerToHeaderInTable(final JTable table) {
		table.getTableHeader().addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				int column = table.columnAtPoint(e.getPoint());
				if (column != -1) {
					column = table.convertColumnIndexToModel(column);
					// A second click on the same column reverses the order.
					ascending = column != sortColumn || !ascending;
					sortColumn = column;
					sort(table);
				}
			}
		});
	}

	public void addMouseListenerToTable(final JTable table) {
		table.addMouseListener(new MouseAdapter() {
			public void mouseReleased(MouseEvent e) {
				if (edited && !table.isEditing())
					sort(table);
			}
		});
	}

	public void addKeyListenerToTable(final JTable table) {
		table.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				if (edited && !table.isEditing())
					sort(table);
			}
		});
	}
}

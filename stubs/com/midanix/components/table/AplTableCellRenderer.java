// Stand-in for the maker's Midanix Swing components library (com.midanix.components), not served by any registry:
// table cell renderer with the framework's row colours (striped rows, or row groups by the given columns),
// per-column alignments and value formatting; it paints through an InertLabel.
package com.midanix.components.table;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Objects;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

import com.midanix.components.misc.Misc;

public class AplTableCellRenderer extends DefaultTableCellRenderer {

	private static final long serialVersionUID= 1L;

	public static final Color BASE= Color.WHITE;
	public static final Color SELECTED= new Color(184, 207, 229);
	public static final Color ERROR= new Color(255, 204, 204);
	public static final Color ERROR_SELECTED= new Color(235, 160, 160);

	/** Etiqueta del renderer: no se invalida ni repinta por su cuenta (como DefaultTableCellRenderer). */
	public static class InertLabel extends JLabel {

		private static final long serialVersionUID= 1L;

		public InertLabel() {
			setOpaque(true);
			setBorder(noFocusBorder);
		}

		@Override
		public void invalidate() {
		}

		@Override
		public void validate() {
		}

		@Override
		public void revalidate() {
		}

		@Override
		public void repaint(long tm, int x, int y, int width, int height) {
		}

		@Override
		protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
			if ("text".equals(propertyName) || "labelFor".equals(propertyName) || "displayedMnemonic".equals(propertyName)) {
				super.firePropertyChange(propertyName, oldValue, newValue);
			}
		}
	}

	/** Icono de casilla para los valores Boolean. */
	private static class CheckIcon implements Icon {

		private static final JCheckBox CAJA= new JCheckBox();
		private final boolean marcado;

		CheckIcon(boolean marcado) {
			this.marcado= marcado;
		}

		@Override
		public void paintIcon(Component c, Graphics g, int x, int y) {
			CAJA.setSelected(marcado);
			CAJA.setOpaque(false);
			CAJA.setSize(getIconWidth(), getIconHeight());
			Graphics g2= g.create(x, y, getIconWidth(), getIconHeight());
			CAJA.paint(g2);
			g2.dispose();
		}

		@Override
		public int getIconWidth() {
			return CAJA.getPreferredSize().width;
		}

		@Override
		public int getIconHeight() {
			return CAJA.getPreferredSize().height;
		}
	}

	private final InertLabel etiqueta= new InertLabel();
	private final int[] campos;
	private int[] alineaciones;

	public AplTableCellRenderer() {
		this(null);
	}

	/** campos: columnas cuyos valores agrupan filas (las filas de un mismo grupo van del mismo color). */
	public AplTableCellRenderer(int[] campos) {
		this.campos= campos == null ? new int[0] : campos;
	}

	/** Alineación (SwingConstants) de cada columna. */
	public void setAlineaciones(int[] alineaciones) {
		this.alineaciones= alineaciones;
	}

	/** Color algo más oscuro que el dado (filas alternas, selección). */
	public static final Color subColor(Color color) {
		return new Color(Math.max(0, color.getRed() - 18), Math.max(0, color.getGreen() - 18), Math.max(0, color.getBlue() - 18));
	}

	@Override
	public Component getTableCellRendererComponent(JTable tabla, Object valor, boolean seleccionada, boolean foco, int fila,
			int columna) {
		etiqueta.setFont(tabla.getFont());
		etiqueta.setIcon(null);
		etiqueta.setForeground(tabla.getForeground());
		etiqueta.setHorizontalAlignment(SwingConstants.LEFT);
		setValue(etiqueta, valor);
		int modelo= tabla.convertColumnIndexToModel(columna);
		if (alineaciones != null && modelo < alineaciones.length && alineaciones[modelo] >= 0) {
			etiqueta.setHorizontalAlignment(alineaciones[modelo]);
		}
		etiqueta.setBackground(campos.length > 0 ? getBackgroundGroupColor(tabla, seleccionada, fila, columna)
				: getBackgroundColor(seleccionada, fila, columna));
		etiqueta.setBorder(foco ? javax.swing.UIManager.getBorder("Table.focusCellHighlightBorder") : noFocusBorder);
		etiqueta.setToolTipText(null);
		return etiqueta;
	}

	/** Pone en la etiqueta el texto (o icono) del valor con su alineación. */
	protected void setValue(JComponent componente, Object valor) {
		InertLabel l= (InertLabel) componente;
		if (valor == null) {
			l.setText("");
		} else if (valor instanceof Boolean) {
			l.setText("");
			l.setIcon(new CheckIcon((Boolean) valor));
			l.setHorizontalAlignment(SwingConstants.CENTER);
		} else if (valor instanceof Icon) {
			l.setText("");
			l.setIcon((Icon) valor);
			l.setHorizontalAlignment(SwingConstants.CENTER);
		} else if (valor instanceof Date || valor instanceof java.time.temporal.TemporalAccessor) {
			l.setText(Misc.formatDate(valor));
			l.setHorizontalAlignment(SwingConstants.CENTER);
		} else if (valor instanceof BigDecimal || valor instanceof Double || valor instanceof Float) {
			NumberFormat formato= NumberFormat.getNumberInstance(Misc.getLocale());
			formato.setMinimumFractionDigits(valor instanceof BigDecimal ? ((BigDecimal) valor).scale() : 2);
			formato.setMaximumFractionDigits(valor instanceof BigDecimal ? ((BigDecimal) valor).scale() : 2);
			l.setText(formato.format(valor));
			l.setHorizontalAlignment(SwingConstants.RIGHT);
		} else if (valor instanceof Number) {
			l.setText(valor.toString());
			l.setHorizontalAlignment(SwingConstants.RIGHT);
		} else {
			l.setText(valor.toString());
		}
	}

	/** Fondo de la fila: SELECTED si está seleccionada; BASE y subColor(BASE) alternos. */
	protected Color getBackgroundColor(boolean seleccionada, int fila, int columna) {
		if (seleccionada) {
			return SELECTED;
		}
		return fila % 2 == 0 ? BASE : subColor(BASE);
	}

	/** Fondo por grupos: cambia de color cada vez que cambian los valores de las columnas de agrupación. */
	protected Color getBackgroundGroupColor(JTable tabla, boolean seleccionada, int fila, int columna) {
		if (seleccionada) {
			return SELECTED;
		}
		int grupo= 0;
		for (int f= 1; f <= fila && f < tabla.getRowCount(); f++) {
			for (int campo : campos) {
				if (!Objects.equals(tabla.getModel().getValueAt(f, campo), tabla.getModel().getValueAt(f - 1, campo))) {
					grupo++;
					break;
				}
			}
		}
		return grupo % 2 == 0 ? BASE : subColor(BASE);
	}
}

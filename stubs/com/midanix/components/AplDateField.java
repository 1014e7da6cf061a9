// Stand-in for the maker's Midanix Swing components library (com.midanix.components), not served by any registry:
// date field: a text field with the application's date mask plus a button that opens a month calendar.
package com.midanix.components;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;

import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;

public class AplDateField extends JPanel {

	private static final long serialVersionUID= 1L;

	private final AplTextField textField= new AplTextField();
	private final JButton btnCalendario= new JButton("...");

	public AplDateField() {
		super(new BorderLayout(2, 0));
		setOpaque(false);
		textField.setColumns(10);
		textField.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				Date fecha= getValue();
				if (fecha != null) {
					setValue(fecha);
				}
			}
		});
		btnCalendario.setMargin(new Insets(0, 4, 0, 4));
		btnCalendario.setFocusable(false);
		btnCalendario.setToolTipText(Misc.getComponentBundle("calendario"));
		btnCalendario.addActionListener(e -> mostrarCalendario());
		add(textField, BorderLayout.CENTER);
		add(btnCalendario, BorderLayout.EAST);
	}

	private SimpleDateFormat formato() {
		SimpleDateFormat formato= new SimpleDateFormat(MiscComponent.getDateMask(), Misc.getLocale());
		formato.setLenient(false);
		return formato;
	}

	public AplTextField getTextField() {
		return textField;
	}

	/** Fecha escrita; null si está vacía o no es válida. */
	public Date getValue() {
		if (isEmpty()) {
			return null;
		}
		try {
			return formato().parse(textField.getText().trim());
		} catch (ParseException e) {
			return null;
		}
	}

	public void setValue(Date fecha) {
		textField.setText(fecha == null ? "" : formato().format(fecha));
	}

	public boolean isEmpty() {
		return textField.isEmpty();
	}

	/** true si la fecha de este campo es posterior a la del otro. */
	public boolean isGreater(AplDateField otro) {
		Date a= getValue();
		Date b= otro.getValue();
		return a != null && b != null && a.after(b);
	}

	@Override
	public void setEnabled(boolean activo) {
		super.setEnabled(activo);
		textField.setEnabled(activo);
		btnCalendario.setEnabled(activo);
	}

	@Override
	public void requestFocus() {
		textField.requestFocus();
	}

	@Override
	public boolean requestFocusInWindow() {
		return textField.requestFocusInWindow();
	}

	@Override
	public void setToolTipText(String texto) {
		super.setToolTipText(texto);
		textField.setToolTipText(texto);
	}

	private void mostrarCalendario() {
		Calendar cal= Calendar.getInstance(Misc.getLocale());
		if (getValue() != null) {
			cal.setTime(getValue());
		}
		JPopupMenu popup= new JPopupMenu();
		JPanel mes= new JPanel(new BorderLayout());
		popup.add(mes);
		pintarMes(popup, mes, cal);
		popup.show(this, 0, getHeight());
	}

	private void pintarMes(JPopupMenu popup, JPanel panel, Calendar cal) {
		panel.removeAll();
		JPanel cabecera= new JPanel(new BorderLayout());
		JButton anterior= new JButton("<");
		JButton siguiente= new JButton(">");
		anterior.addActionListener(e -> {
			cal.add(Calendar.MONTH, -1);
			pintarMes(popup, panel, cal);
		});
		siguiente.addActionListener(e -> {
			cal.add(Calendar.MONTH, 1);
			pintarMes(popup, panel, cal);
		});
		cabecera.add(anterior, BorderLayout.WEST);
		cabecera.add(new JLabel(new SimpleDateFormat("MMMM yyyy", Misc.getLocale()).format(cal.getTime()), SwingConstants.CENTER),
				BorderLayout.CENTER);
		cabecera.add(siguiente, BorderLayout.EAST);
		JPanel dias= new JPanel(new GridLayout(0, 7, 1, 1));
		String[] nombres= DateFormatSymbols.getInstance(Misc.getLocale()).getShortWeekdays();
		int primero= cal.getFirstDayOfWeek();
		for (int i= 0; i < 7; i++) {
			dias.add(new JLabel(nombres[(primero - 1 + i) % 7 + 1], SwingConstants.CENTER));
		}
		Calendar dia= (Calendar) cal.clone();
		dia.set(Calendar.DAY_OF_MONTH, 1);
		int hueco= (dia.get(Calendar.DAY_OF_WEEK) - primero + 7) % 7;
		for (int i= 0; i < hueco; i++) {
			dias.add(new JLabel());
		}
		int ultimo= dia.getActualMaximum(Calendar.DAY_OF_MONTH);
		for (int d= 1; d <= ultimo; d++) {
			JButton boton= new JButton(String.valueOf(d));
			boton.setMargin(new Insets(1, 1, 1, 1));
			int numero= d;
			boton.addActionListener(e -> {
				Calendar elegido= (Calendar) cal.clone();
				elegido.set(Calendar.DAY_OF_MONTH, numero);
				setValue(elegido.getTime());
				popup.setVisible(false);
				textField.requestFocus();
			});
			dias.add(boton);
		}
		panel.add(cabecera, BorderLayout.NORTH);
		panel.add(dias, BorderLayout.CENTER);
		panel.revalidate();
		popup.pack();
	}
}

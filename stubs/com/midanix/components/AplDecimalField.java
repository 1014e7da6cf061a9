// Stand-in for the maker's Midanix Swing components library (com.midanix.components), not served by any registry:
// formatted decimal field (BigDecimal value, null when empty) with integer/decimal digits, mask and sign settings.
package com.midanix.components;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;

import javax.swing.JFormattedTextField;
import javax.swing.SwingConstants;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;

public class AplDecimalField extends JFormattedTextField {

	private static final long serialVersionUID= 1L;

	private int enteros= 9;
	private int decimales= 2;
	private boolean negativo;
	private String mascara= "#,##0";

	public AplDecimalField() {
		super();
		setHorizontalAlignment(SwingConstants.RIGHT);
		setFocusLostBehavior(COMMIT_OR_REVERT);
		aplicarFormato();
	}

	/** Cifras enteras, decimales, si admite negativos y máscara de la parte entera (p. ej. "#,##0"). */
	public void setFormat(int enteros, int decimales, boolean negativo, String mascara) {
		this.enteros= enteros;
		this.decimales= decimales;
		this.negativo= negativo;
		this.mascara= mascara == null || mascara.isEmpty() ? "#,##0" : mascara;
		aplicarFormato();
	}

	/** Formato de la propiedad del bean (@Digits o @Column precision/scale). */
	public void setFormat(Class<?> clase, String propiedad) {
		int e= MiscComponent.getIntegerLength(clase, propiedad);
		setFormat(e > 0 ? e : enteros, MiscComponent.getFractionLength(clase, propiedad), negativo, mascara);
	}

	public void setMask(String mascara) {
		setFormat(enteros, decimales, negativo, mascara);
	}

	public void setNegative(boolean negativo) {
		setFormat(enteros, decimales, negativo, mascara);
	}

	private void aplicarFormato() {
		Object valor= getValue();
		StringBuilder patron= new StringBuilder(mascara);
		if (decimales > 0) {
			patron.append('.');
			for (int i= 0; i < decimales; i++) {
				patron.append('0');
			}
		}
		DecimalFormat formato= new DecimalFormat(patron.toString(), DecimalFormatSymbols.getInstance(Misc.getLocale()));
		formato.setParseBigDecimal(true);
		NumberFormatter formatter= new NumberFormatter(formato) {
			private static final long serialVersionUID= 1L;

			@Override
			public Object stringToValue(String texto) throws ParseException {
				if (texto == null || texto.trim().isEmpty()) {
					return null;
				}
				BigDecimal numero= (BigDecimal) super.stringToValue(texto.trim());
				if (!negativo && numero.signum() < 0
						|| numero.setScale(0, java.math.RoundingMode.DOWN).abs().toPlainString().length() > enteros) {
					throw new ParseException(texto, 0);
				}
				return numero.setScale(decimales, java.math.RoundingMode.HALF_UP);
			}
		};
		formatter.setValueClass(BigDecimal.class);
		formatter.setAllowsInvalid(true);
		formatter.setCommitsOnValidEdit(false);
		setFormatterFactory(new DefaultFormatterFactory(formatter));
		setValue(valor instanceof Number ? new BigDecimal(valor.toString()) : null);
	}

	@Override
	public void setValue(Object valor) {
		super.setValue(valor instanceof Number && !(valor instanceof BigDecimal) ? new BigDecimal(valor.toString()) : valor);
	}

	/** Valor como BigDecimal (null si está vacío). */
	@Override
	public BigDecimal getValue() {
		return (BigDecimal) super.getValue();
	}

	/** true si el campo no tiene texto. */
	public boolean isEmpty() {
		return getText().trim().isEmpty();
	}
}

package app.exam3;

import lombok.Getter;
import lombok.Setter;

/**
 * Datos leídos de una hoja: tipo (modelo), identificación (DNI o código de barras), nombre y respuestas.
 */
@Getter
@Setter
public class ExamRecord extends ExExamen {

	private static final long serialVersionUID = 6154237089512304537L;

	private String barcode;

	public void setType(final int tipo) {
		setTipo(tipo);
	}

	public void setPassed(final boolean correcto) {
		setOk(correcto);
	}
}

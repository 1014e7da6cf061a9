// Stand-in for the maker's Midanix Swing components library (com.midanix.components), not served by any registry:
// text field that can be bound to a bean property (maximum length and "required" colour from its annotations),
// restricted to text or digits, with integer helpers.
package com.midanix.components;

import com.inet.jortho.SpellChecker;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.misc.NumericDocument;
import com.midanix.components.misc.TextDocument;

public class AplTextField extends AbstractAplField {

	private static final long serialVersionUID= 1L;

	/** Caracteres válidos de un campo solo de cifras. */
	public static final String NUMBERS= "0123456789";

	private DocumentType documentType= DocumentType.TEXT;
	private Class<?> clase;
	private String propiedad;
	private boolean obligatorio;

	public AplTextField() {
		super();
		if (AbstractAplDialog.isCorrector()) {
			SpellChecker.register(this);
		}
	}

	public AplTextField(int columnas) {
		this();
		setColumns(columnas);
	}

	/** Restringe el contenido a texto o cifras, sin límite de longitud. */
	public void setDocumentType(DocumentType tipo) {
		setDocumentType(null, null, tipo, null);
	}

	/** Restringe el contenido y lo enlaza a la propiedad del bean (longitud máxima y obligatoriedad). */
	public void setDocumentType(Class<?> clase, String propiedad, DocumentType tipo) {
		setDocumentType(clase, propiedad, tipo, null);
	}

	/** Como el anterior, admitiendo solo los caracteres dados (null = cualquiera). */
	public void setDocumentType(Class<?> clase, String propiedad, DocumentType tipo, String caracteresValidos) {
		this.clase= clase;
		this.propiedad= propiedad;
		this.documentType= tipo == null ? DocumentType.TEXT : tipo;
		int longitud= 0;
		obligatorio= false;
		if (clase != null && propiedad != null) {
			longitud= documentType == DocumentType.NUMERIC && MiscComponent.getIntegerLength(clase, propiedad) > 0
					? MiscComponent.getIntegerLength(clase, propiedad)
					: MiscComponent.getTextLength(clase, propiedad);
			obligatorio= MiscComponent.isNotNullable(clase, propiedad);
		}
		String texto= getText();
		if (documentType == DocumentType.NUMERIC) {
			setDocument(new NumericDocument(longitud));
		} else {
			setDocument(new TextDocument(longitud, caracteresValidos, this));
		}
		setText(texto);
		putClientProperty("obligatorio", obligatorio);
		if (obligatorio && MiscComponent.getNotNullableColor() != null) {
			setBackground(MiscComponent.getNotNullableColor());
		}
	}

	public Class<?> getClase() {
		return clase;
	}

	public String getPropiedad() {
		return propiedad;
	}

	/** Texto recortado (true) o tal cual (false). */
	public String getText(boolean recortar) {
		return recortar ? getText().trim() : getText();
	}

	/** Entero del texto; null si está vacío o no es un número. */
	public Integer getNumber() {
		try {
			return isEmpty() ? null : Integer.valueOf(getText().trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** Entero del texto; con ceroSiVacio devuelve 0 en vez de null. */
	public Integer getNumber(boolean ceroSiVacio) {
		Integer numero= getNumber();
		return numero == null && ceroSiVacio ? Integer.valueOf(0) : numero;
	}

	/** Pone el número como texto (null lo vacía). */
	public void setNumber(Number numero) {
		setText(numero == null ? "" : String.valueOf(numero.longValue()));
	}
}

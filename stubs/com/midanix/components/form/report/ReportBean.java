// Stand-in for the maker's Midanix Swing components library (com.midanix.components), not served by any registry:
// saved settings of a report dialog (output format and file), stored with Misc.saveBean by the subclasses.
package com.midanix.components.form.report;

import java.io.Serializable;

import com.midanix.components.misc.EnumData.FormatoListado;

public class ReportBean implements Serializable {

	private static final long serialVersionUID= 1L;

	private FormatoListado formato= FormatoListado.PDF;
	private String fichero;

	public ReportBean() {
	}

	public FormatoListado getFormato() {
		return formato;
	}

	public void setFormato(FormatoListado formato) {
		this.formato= formato;
	}

	public String getFichero() {
		return fichero;
	}

	public void setFichero(String fichero) {
		this.fichero= fichero;
	}
}

// Stand-in for the maker's Midanix Swing components library (com.midanix.components), not served by any registry:
// JasperReports data source over a list of beans (the report fields are the bean properties).
package com.midanix.components.form.report;

import java.util.List;

import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;

public class DataSource extends JRBeanCollectionDataSource {

	public DataSource(List<?> filas) {
		super(filas);
	}
}

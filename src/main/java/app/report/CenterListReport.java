/*
 * Builds a report dialog that prints every center centroRepository returns for the current user's
 * group, with only the inherited format combo and output-file field as inputs. The constructor
 * builds the window, sets the keyboard order and proposes an output file. generarInforme later
 * runs the query, fills the title, column-label and total parameters and fills
 * ListadoSimple.jasper. There are no filters, so comprobar always returns true, validar returns
 * null and the two parameter methods are empty.
 */
package app.report;

import com.midanix.components.AplOptionPane;
import com.midanix.components.form.AbstractAplReport;
import com.midanix.components.misc.EnumData;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.tcap.db.repository.CentroRepository;
import com.midanix.tcap.gui.main.TCap;

import app.exam2.ExamConfig;
import app.exam2.ExamUtils;

import java.awt.Window;
import java.io.File;
import java.util.List;
import java.util.Set;

import javax.validation.ConstraintViolation;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperPrint;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes Spring create a new dialog, with its own state, for each lookup of this
 * bean.
 */
@Component
@Scope("prototype")
public class CenterListReport extends AbstractAplReport {

	private static final long serialVersionUID = -1260824856298469983L;
	@Autowired
	private CentroRepository centroRepository;

	public CenterListReport(final Window padre) {
		super(padre, "jfd/ListadoCentros.jfd", "ListadoCentros", false, false, false, false, true, false);

		buildFields();

		// Orden de acceso por teclado
		setFocusTraversalPolicy(new java.awt.Component[] { cmbFormato, texFichero });

		// Ajustar los controles y proponer el fichero de salida
		ajustarControles();
		// This must run after ajustarControles so that cmbFormato already has a selected format to
		// read the extension from.
		cargarParametros();
	}

	@Override
	public void setFoco() {
		cmbFormato.requestFocus();
	}

	@Override
	protected void ajustarControles() {
		super.ajustarControles();
		setFoco();
	}

	protected void ayuda() {
		AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda"), Misc.getBundle("msg.informacion"), 1);
	}

	/**
	 * Proposes a path made of the user's default folder, the separator, the bundle's report name,
	 * a dot and the extension of the format picked in cmbFormato.
	 */
	protected void cargarParametros() {
		// Sustituir el contenido de Fichero
		texFichero.setText(Misc.buildString(Misc.getDefaultUserFolder(), File.separator, Misc.getBundle("ListadoCentros.listado"), ".", ((EnumData.FormatoListado) cmbFormato.getSelectedItem()).getExtension()));
	}

	protected boolean comprobar() {
		return true;
	}

	protected JasperPrint generarInforme() throws JRException {
		// When ExamConfig reports isValidUser, null goes in place of the group id; the three
		// remaining filter arguments are always null here.
		List datos = centroRepository.findCentrosByGrupoFiltros(ExamConfig.getInstance().isValidUser() ? null : ExamConfig.getInstance().getGroup().getId(), null, null, null);

		// Parameters are built only when there are rows, so the total always counts at least one
		// center.
		if (datos != null && !datos.isEmpty()) {
			fillReportParams(datos.size());

			return rellenarInforme("/jasper/ListadoSimple.jasper", parametros, datos);
		}
		else {

			return null;
		}
	}

	protected void guardarParametros() {
		// No hay datos que guardar
	}

	protected void setParametros() {
		// No hay parámetros en este listado
	}

	protected Set<ConstraintViolation<?>> validar(java.awt.Component component) {
		return null;
	}

	/* =========================================
	 * Construir todos los campos del formulario
	 * ========================================= */

	private void buildFields() {
		// Ocultar el botón Limpiar y definir el título de la ventana
		btnLimpiar.setVisible(false);
		setTitle(getTitulo());

		// Ajustar el tamaño de la ventana al tamaño de la ventana principal
		MiscComponent.setWindowSize(this, 0, TCap.getInstance().getGeneralPanel());
	}

	/**
	 * The count is passed as text to the totalCentros bundle entry, so 7 centers give it the
	 * argument "7".
	 */
	private void fillReportParams(int tamano) {
		parametros = ExamUtils.getReportParams();
		parametros.put("titulo", Misc.getBundle("ListadoCentros.title"));
		parametros.put("codigo", Misc.getBundle("lblSiglas.text"));
		parametros.put("nombre", Misc.getBundle("lblNombre.text"));
		parametros.put("total", Misc.getBundle("totalCentros", String.valueOf(tamano)));
	}
}

/*
 * Lists the merits of the one center given at construction, rendered with the shared simple
 * template. The constructor stores the center id, hides the clear button because there is no
 * filter field, puts focus on the format combo and fills in the default output file.
 * generarInforme then loads that center's merits, fills the title, column labels and total, and
 * builds the report.
 */
package app.report;

import app.exam.Merit;

import app.exam2.ExamUtils;

import com.midanix.components.AplOptionPane;
import com.midanix.components.form.AbstractAplReport;
import com.midanix.components.misc.EnumData;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.tcap.db.repository.MeritoRepository;
import com.midanix.tcap.gui.main.TCap;

import java.awt.Window;
import java.io.File;
import java.util.List;
import java.util.Set;

import javax.swing.JOptionPane;
import javax.validation.ConstraintViolation;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperPrint;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Ventana para la generación del listado de meritos de un centro.
 *
 */
@Component
@Scope("prototype")
public class MeritListReport extends AbstractAplReport {

	private static final long serialVersionUID = -5071457579452164783L;

	@Autowired
	private MeritoRepository meritoRepository;

	private final Long centroId; // para acotar los meritos

	public MeritListReport(final Window padre, final Long idCentro) {
		super(padre, "jfd/ListadoMeritos.jfd", "ListadoMeritos", false, false, false, false, true, false);
		// This is set before buildControls runs and is read later by generarInforme to limit the
		// query to this center.
		centroId = idCentro;
		buildControls();
		setFocusTraversalPolicy(new java.awt.Component[] { cmbFormato, texFichero });
		ajustarControles();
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

	@Override
	protected void ayuda() {
		AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda"), Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
	}

	@Override
	protected void cargarParametros() {
		// The default path is the user folder, the listing name from the bundle and the selected
		// format's extension.
		texFichero.setText(Misc.buildString(Misc.getDefaultUserFolder(), File.separator, Misc.getBundle("ListadoMeritos.listado"), ".", ((EnumData.FormatoListado) cmbFormato.getSelectedItem()).getExtension()));
	}

	@Override
	protected boolean comprobar() {
		return true;
	}

	@Override
	protected JasperPrint generarInforme() throws JRException {
		List<Merit> meritos = meritoRepository.findByCentro(centroId);
		if (meritos != null && !meritos.isEmpty()) {
			// The total is the list size, so every returned merit counts once, including any
			// repeats.
			fillReportParameters(meritos.size());
			return rellenarInforme("/jasper/ListadoSimple.jasper", parametros, meritos, Misc.getBundle("ListadoMeritos.listado"));
		}
		// A null or empty result builds no report.
		return null;
	}

	@Override
	protected void guardarParametros() {
	}

	@Override
	protected void setParametros() {
	}

	@Override
	protected Set<ConstraintViolation<?>> validar(final java.awt.Component component) {
		return null;
	}

	private void buildControls() {
        // There is no description field to clear here, so the clear button is hidden.
        btnLimpiar.setVisible(false);
		setTitle(getTitulo());
		MiscComponent.setWindowSize(this, 0, TCap.getInstance().getGeneralPanel());
	}

	private void fillReportParameters(final int total) {
		// The labels are set unconditionally because only the simple template is ever used here.
		parametros = ExamUtils.getReportParams();
		parametros.put("titulo", Misc.getBundle("ListadoMeritos.title"));
		parametros.put("codigo", Misc.getBundle("lblMerito.text"));
		parametros.put("nombre", Misc.getBundle("lblNombre.text"));
		parametros.put("total", Misc.getBundle("totalMeritos", String.valueOf(total)));
	}
}

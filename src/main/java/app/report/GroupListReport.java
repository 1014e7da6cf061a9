/*
 * Lists the groups whose name matches the description field, optionally with their users, and
 * renders them through a JasperReports template. The constructor builds the extra controls, sets
 * the focus order, adjusts the controls and fills in the default output file. The base report
 * later calls generarInforme, which queries the group repository, fills the parameters and picks a
 * template from the users checkbox. The clear button follows whether the description has text,
 * through ajustarControles, setValoresDefecto and the key handler.
 */
package app.report;

import app.dto.GroupDto;
import app.exam.CourseGroup;

import app.exam2.ExamUtils;

import com.midanix.components.AbstractAplField;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextField;
import com.midanix.components.form.AbstractAplReport;
import com.midanix.components.misc.EnumData;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.tcap.db.repository.GrupoRepository;
import com.midanix.tcap.gui.main.TCap;

import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.List;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.validation.ConstraintViolation;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperPrint;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Ventana para la generación del listado de grupos.
 *
 */
@Component
@Scope("prototype")
public class GroupListReport extends AbstractAplReport {

	private static final long serialVersionUID = -1328078872654492604L;

    /**
     * Spring injects this field after the constructor returns, so it is used only from
     * generarInforme and never from the constructor's calls.
     */
    @Autowired
    private GrupoRepository grupoRepository;

	private JCheckBox includeUsersCheckBox;

	public GroupListReport(final Window padre) {
		super(padre, "jfd/ListadoGrupos.jfd", "ListadoGrupos", false, false, true, false, true, false);
		// This must run before the focus policy below, because includeUsersCheckBox stays null
		// until buildControls assigns it.
		buildControls();
		setFocusTraversalPolicy(new java.awt.Component[] { texDescripcion, includeUsersCheckBox, cmbFormato, texFichero });
		ajustarControles();
		cargarParametros();
	}
	
	@Override
	public void setFoco() {
		texDescripcion.requestFocus();
	}

	@Override
	protected void ajustarControles() {
		super.ajustarControles();
		btnLimpiar.setEnabled(!texDescripcion.isEmpty());
		setFoco();
	}

	@Override
	protected void ayuda() {
		AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda"), Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
	}

	@Override
	protected void cargarParametros() {
		// The default path is the user folder, the listing name from the bundle and the selected
		// format's extension, as in folder/name.ext; a format must already be selected for the
		// cast to work.
		texFichero.setText(Misc.buildString(Misc.getDefaultUserFolder(), File.separator, Misc.getBundle("ListadoGrupos.listado"), ".", ((EnumData.FormatoListado) cmbFormato.getSelectedItem()).getExtension()));
	}

	@Override
	protected boolean comprobar() {
		return true;
	}

	@Override
	protected JasperPrint generarInforme() throws JRException {
		// Filters by the description text and the users checkbox; the two middle arguments are
		// passed as null.
		List<GroupDto> grupos = grupoRepository.findGruposByFiltro(texDescripcion.getText(), null, null, includeUsersCheckBox.isSelected());
		if (grupos != null && !grupos.isEmpty()) {
			// The total counts distinct group ids, not rows, so rows with ids 1, 1 and 2 give a
			// total of 2.
			fillReportParameters((int) grupos.stream().map(GroupDto::getId).distinct().count());
			return rellenarInforme("/jasper/" + (includeUsersCheckBox.isSelected() ? "ListadoGrupos.jasper" : "ListadoSimple.jasper"), parametros, grupos, Misc.getBundle("ListadoGrupos.listado"));
		}
		// A null or empty result builds no report, and null goes back to the caller.
		return null;
	}

	@Override
	protected ReportKeyHandler createKeyHandler() {
		return new GroupClearButtonKeyHandler();
	}

	@Override
	protected void guardarParametros() {
	}

	@Override
	protected void setParametros() {
	}

	@Override
	protected void setValoresDefecto() {
		// The button starts disabled; ajustarControles and the key handler enable it again once
		// the description has text.
		btnLimpiar.setEnabled(false);
	}

	@Override
	protected Set<ConstraintViolation<?>> validar(final java.awt.Component component) {
		return null;
	}

	private void buildControls() {
        pnlDescripcion = getPanel("pnlDescripcion", "lblGrupo.text");
        texDescripcion.setDocumentType(CourseGroup.class, "nombre", AbstractAplField.DocumentType.TEXT);
        includeUsersCheckBox = getCheckBox("chkUsuarios", "BuscarGrupos.chkUsuarios.text");
		setTitle(getTitulo());
		MiscComponent.setWindowSize(this, 0, TCap.getInstance().getGeneralPanel());
	}

	private void fillReportParameters(final int total) {
		parametros = ExamUtils.getReportParams();
		// The title and column labels are set only for the simple template, which is used when
		// users are not included.
		if (!includeUsersCheckBox.isSelected()) {
			parametros.put("titulo", Misc.getBundle("ListadoGrupos.title"));
			parametros.put("codigo", Misc.getBundle("lblGrupo.text"));
			parametros.put("nombre", Misc.getBundle("lblNombre.text"));
		}
		parametros.put("total", Misc.getBundle("totalGrupos", String.valueOf(total)));
	}

    private class GroupClearButtonKeyHandler extends ReportKeyHandler {
		private GroupClearButtonKeyHandler() {
			super(GroupListReport.this);
		}

		@Override
		public void keyReleased(final KeyEvent e) {
			// Only key releases in text fields update the clear button, which is enabled whenever
			// the description is non-empty.
			if (e.getComponent() instanceof AplTextField) {
				btnLimpiar.setEnabled(!texDescripcion.isEmpty());
			}
		}
	}
}

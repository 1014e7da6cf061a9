/*
 * Builds a report dialog that lists the records cursoRepository.buscarCursos returns for the
 * user's group, an optional center, an optional subject and the text in texDescripcion. Only the
 * center combo has a listener, SubjectFilterListener. Choosing a center clears the subject combo
 * and refills it through an AbstractAplSwingWorker, while the subject combo itself triggers
 * nothing. Index 0 of both combos is an "all" entry that selectedCenterId and selectedSubjectId
 * map to null. Center loading starts in init after Spring injection, and when a center reference
 * is passed to the constructor it is preselected and its subjects are loaded.
 */
package app.report;

import com.midanix.components.AbstractAplField;
import com.midanix.components.AplComboBox;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextField;
import com.midanix.components.form.AbstractAplReport;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.EnumData;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.tcap.db.repository.AsignaturaRepository;
import com.midanix.tcap.db.repository.CentroRepository;
import com.midanix.tcap.db.repository.CursoRepository;
import com.midanix.tcap.gui.main.TCap;

import app.dto.CenterRef;
import app.dto.SubjectRef;
import app.exam.Center;
import app.exam.Subject;
import app.exam2.ExamConfig;
import app.exam2.ExamUtils;

import java.awt.Window;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.List;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.validation.ConstraintViolation;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperPrint;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes Spring create a new dialog, with its own combo state, for each lookup of
 * this bean.
 */
@Component
@Scope("prototype")
public class SubjectListReport extends AbstractAplReport {

	private static final long serialVersionUID = 2404794096511226541L;

	@Autowired
	private AsignaturaRepository asignaturaRepository;
	@Autowired
	private CentroRepository centroRepository;
	@Autowired
	private CursoRepository cursoRepository;

	private AplComboBox<Object> centroComboBox;
	private AplComboBox<Object> asignaturaComboBox;

	/**
	 * This reference may be null; when it is set, showCenters selects it and loads its subjects.
	 */
	private final CenterRef centroDto;
	/**
	 * This flag is raised only while centers are being added, so SubjectFilterListener does not
	 * clear subjects or start a second load during that time.
	 */
	private boolean filling = false;

	public SubjectListReport(final Window padre, final CenterRef centroItemDto) {
		super(padre, "jfd/ListadoAsignaturas.jfd", "ListadoAsignaturas", false, false, true, false, true, false);

		this.centroDto = centroItemDto;

		setTextos(new String[] { "lblAsignatura.text", "lblNombre.text", "texNombre.toolTipText", null, null, null });

		// buildFields must come before the focus array and ajustarControles, both of which use the
		// combos it creates.
		buildFields();

		// Orden de acceso por teclado
		setFocusTraversalPolicy(new java.awt.Component[] { centroComboBox, asignaturaComboBox, texDescripcion, cmbFormato, texFichero });

		// Ajustar los controles y proponer el fichero de salida
		ajustarControles();
		cargarParametros();
	}

	@Override
	public void setFoco() {
		centroComboBox.requestFocus();
	}

	@Override
	protected void ajustarControles() {
		super.ajustarControles();
		setFoco();
	}

	protected void ayuda() {
		AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda"), Misc.getBundle("msg.informacion"), 1);
	}

	protected void cargarParametros() {
		// Sustituir el contenido de Fichero
		texFichero.setText(Misc.buildString(Misc.getDefaultUserFolder(), File.separator, Misc.getBundle("ListadoAsignaturas.listado"), ".", ((EnumData.FormatoListado) cmbFormato.getSelectedItem()).getExtension()));
	}

	protected boolean comprobar() {
		return true;
	}

	protected JasperPrint generarInforme() throws JRException {
		// The group is null when ExamConfig reports isValidUser, and an "all" entry in either
		// combo passes null for that filter.
		List datos = cursoRepository.buscarCursos(ExamConfig.getInstance().isValidUser() ? null : ExamConfig.getInstance().getGroup().getId(), selectedCenterId(), selectedSubjectId(), texDescripcion.getText());

		if (datos != null && !datos.isEmpty()) {
			fillReportParams(datos.size());

			return rellenarInforme("/jasper/ListadoAsignaturas.jasper", parametros, datos);
		}
		else {

			// An empty or null result returns null before any parameters are built.
			return null;
		}
	}

	@Override
	protected ReportKeyHandler createKeyHandler() {
		return new SubjectKeyHandler();
	}

	protected void guardarParametros() {
		// No hay datos que guardar
	}

	protected void setParametros() {
		// No hay parámetros en este listado
	}

	/**
	 * Resetting the center to "all" fires SubjectFilterListener only if the selection changes, and
	 * that also reduces the subject combo to its "all" entry.
	 */
	protected void setValoresDefecto() {
		centroComboBox.setSelectedIndex(0);
		asignaturaComboBox.setSelectedIndex(0);
	}

	protected Set<ConstraintViolation<?>> validar(java.awt.Component component) {
		return null;
	}

	private void updateClearButton() {
		// The button is enabled when a center is chosen or the name field has content; the subject
		// combo is not counted.
		btnLimpiar.setEnabled(centroComboBox.getSelectedIndex() != 0 || !texDescripcion.isEmpty());
	}

	/**
	 * Subjects for the selected center are appended after the combo's existing entries. No flag is
	 * needed here because the subject combo has no listener.
	 */
	private void loadSubjects() {
		new AbstractAplSwingWorker<List<SubjectRef>, Void>(CLASE + ".cargarAsignaturas") {

			public List<SubjectRef> querySubjects() {
				return asignaturaRepository.findItemsByCentro(selectedCenterId());
			}

			public void showSubjects(final List<SubjectRef> lista) {
				if (lista != null) {
					for (SubjectRef subject : lista) {
						asignaturaComboBox.addItem(subject);
					}
				}
			}

			public Object construct() throws Exception {
				return querySubjects();
			}

			public void finished(final List<SubjectRef> value) {
				showSubjects((List<SubjectRef>) value);
			}
		}.queue(getContentPane());
	}

	/**
	 * Centers are queried by the user's group id, or with null when isValidUser. The flag keeps
	 * the centroDto preselection from firing the listener, and loadSubjects is called explicitly
	 * in its place.
	 */
	private void loadCenters() {
		new AbstractAplSwingWorker<List<CenterRef>, Void>(CLASE + ".cargarCentros") {

			public List<CenterRef> queryCenters() {
				return centroRepository.findItemsByGrupo(ExamConfig.getInstance().isValidUser() ? null : ExamConfig.getInstance().getGroup().getId());
			}

			public void showCenters(final List<CenterRef> lista) {
				if (lista != null) {
					filling = true;
					for (CenterRef center : lista) {
						centroComboBox.addItem(center);
					}
					if (centroDto != null) {
						centroComboBox.setSelectedItem(centroDto);
						loadSubjects();
					}
					filling = false;
				}
				// The clear button starts enabled only if a preselected center was found in the
				// loaded list.
				btnLimpiar.setEnabled(centroComboBox.getSelectedIndex() > 0);
			}

			public Object construct() throws Exception {
				return queryCenters();
			}

			public void finished(final List<CenterRef> value) {
				showCenters((List<CenterRef>) value);
			}
		}.queue(getContentPane());
	}

	/* ============================================
	 * Métodos para obtener el contenido de los combo
	 * ============================================ */

	private Long selectedSubjectId() {
		// Index 0 is the "all" entry; on index 0 this returns null, and any other index returns
		// the selected subject's id.
		return asignaturaComboBox.getSelectedIndex() == 0 ? null : ((SubjectRef) asignaturaComboBox.getSelectedItem()).getId();
	}

	private Long selectedCenterId() {
		return centroComboBox.getSelectedIndex() == 0 ? null : ((CenterRef) centroComboBox.getSelectedItem()).getId();
	}

	/* =========================================
	 * Construir todos los campos del formulario
	 * ========================================= */

	private void buildFields() {
		// Centro
		getLabel("lblCentro", "lblCentro.text");
		// The "all" entry is added before the listener is attached, so that first selection fires
		// nothing and index 0 always means no center filter.
		centroComboBox = getComboBox("cmbCentro", "cmbCentro.toolTipText");
		centroComboBox.addItem(Misc.getBundle("todos"));
		centroComboBox.setPrototypeDisplayValue("XXXXXXXXXX");
		centroComboBox.addItemListener(new SubjectFilterListener());

		// Asignatura
		getLabel("lblAsignatura", "lblAsignatura.text");
		asignaturaComboBox = getComboBox("cmbAsignatura", "cmbAsignatura.toolTipText");
		asignaturaComboBox.addItem(Misc.getBundle("todas"));
		// The subject combo gets no listener, so a subject choice only matters when the report is
		// generated.
		asignaturaComboBox.setPrototypeDisplayValue("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");

		// Descripción
		pnlDescripcion = getPanel("pnlDescripcion", "lblAsignatura.text");
		texDescripcion.setDocumentType(Subject.class, "nombre", AbstractAplField.DocumentType.TEXT);

		// Definir el título de la ventana después de inicializar el panel del nombre
		setTitle(getTitulo());

		// Ajustar el tamaño de la ventana al tamaño de la ventana principal
		MiscComponent.setWindowSize(this, 0, TCap.getInstance().getGeneralPanel());
	}

	/**
	 * This runs after Spring's field injection, so centroRepository is available for loading; the
	 * constructor runs before injection.
	 */
	@PostConstruct
	private void init() {
		loadCenters();
		setVisible(true);
	}

	/**
	 * The count goes to the totalCursosGrupos bundle entry as text, so 12 rows give it "12". A
	 * logo is added only when a center is chosen and it has an image.
	 */
	private void fillReportParams(int tamano) {
		parametros = ExamUtils.getReportParams();
		parametros.put("total", Misc.getBundle("totalCursosGrupos", String.valueOf(tamano)));
		if (centroComboBox.getSelectedIndex() != 0) {
			Center center = centroRepository.findByIdConImagen(((CenterRef) centroComboBox.getSelectedItem()).getId()).orElse(null);
			if (center.getImage() != null) {
				parametros.put("logo", center.getImage().getImagenIcon().getImage());
			}
		}
	}

	/* =========================================================
	 * Clase para procesar el evento ItemStateChanged del combo "cmbCentro"
	 * ========================================================= */

	private class SubjectFilterListener implements ItemListener {

		@Override
		public void itemStateChanged(final ItemEvent e) {
			// Only a user's SELECTED change of center counts. The null check skips events fired
			// before the subject combo exists.
			if (e.getStateChange() == ItemEvent.SELECTED && !filling) {
				if (asignaturaComboBox != null) {
					asignaturaComboBox.removeAllItems();
					asignaturaComboBox.addItem(Misc.getBundle("todas"));
					updateClearButton();
					if (centroComboBox.getSelectedIndex() != 0) {
						loadSubjects();
					}
				}
			}
		}
	}

	private class SubjectKeyHandler extends ReportKeyHandler {

		private SubjectKeyHandler() {
			super(SubjectListReport.this);
		}

		@Override
		public void keyReleased(final KeyEvent e) {
			// Key releases in any text field recompute the clear button, since the name field is
			// one of its conditions.
			if (e.getComponent() instanceof AplTextField) {
				updateClearButton();
			}
		}
	}
}

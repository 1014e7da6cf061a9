/*
 * Shows one stored question in a stripped-down editor window, opened for viewing, with a switch to
 * editing only when allowed. The constructor fixes the permission, button-bar layout, title and
 * window size. Once the container has built the bean, the post-construct step sizes the layout
 * from the base language setting, loads the question by id and makes the window visible. Most
 * navigation, search and import or export controls of the inherited editor are hidden, and leaving
 * from view state simply disposes the window.
 */
package app.alumnos.importacion;

import app.enums.SheetLanguage;
import app.exam.Pregunta;
import app.exam2.ExamConfig;

import com.midanix.base.type.Permiso;
import com.midanix.components.AplOptionPane;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.tcap.gui.main.QuestionEditorForm;
import com.midanix.tcap.gui.main.TCap;

import java.awt.Window;

import javax.annotation.PostConstruct;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each lookup its own window bound to its own question id.
 */
@Component
@Scope(value = "prototype")
public class QuestionEditDialog extends QuestionEditorForm {

	private static final long serialVersionUID = 298743965406691303L;

	private final Long questionId;
	private final boolean editing;

	public QuestionEditDialog(final Window padre, final Long idPregunta, final boolean editar) {
		super(padre);
		this.questionId = idPregunta;
		this.editing = editar;
		guardarCriterios();
	}

	@Override
	public void salir() {
		if (getEstado() == CONSULTA) {
			dispose();
		} else {
			super.salir();
		}
	}

	@Override
	public void setFoco() {
		// On the first tab while editing, focus goes to the current answer instead of the
		// inherited default.
		if (getEstado() == EDICION && pestanas.getSelectedIndex() == 0) {
			enfocarRespuestaActual();
		} else {
			super.setFoco();
		}
	}

	@Override
	protected void ajustarControles() {
		// Runs after the inherited adjustment so these settings win; the edit button is usable
		// only when the dialog was created with editar true and is still in view state.
		super.ajustarControles();
		lblEstado.setText(""); //$NON-NLS-1$
		comboCentro.setEnabled(false);
		comboAsignatura.setEnabled(false);
		comboCurso.setEnabled(false);
		temas.setEnabled(false);
		btnPrimero.setVisible(false);
		btnAnterior.setVisible(false);
		btnSiguiente.setVisible(false);
		btnUltimo.setVisible(false);
		btnNuevo.setVisible(false);
		btnEditar.setEnabled(editing && getEstado() == CONSULTA);
		btnBorrar.setVisible(false);
		btnBuscar.setVisible(false);
		btnTraducir.setVisible(false);
		btnPrevisualizar.setVisible(false);
		btnHistorial.setVisible(false);
		btnImportar.setVisible(false);
		btnExportar.setVisible(false);
		btnHistorialPreguntas.setVisible(false);
		btnPreguntasPruebas.setVisible(false);
		btnBorrarPreguntas.setVisible(false);
	}

	@Override
	protected void cargarPreguntaPorCodigo(final Pregunta aux) {
		// Only the id of the argument is used; the translation lookup is skipped when no language
		// code is set or no question was found.
		pregunta = preguntas.findById(aux.getId()).orElse(null);
		traduccion = codigoIdioma == null || pregunta == null ? null : preguntasIdioma.findByPreguntaAndIdioma(pregunta.getId(), codigoIdioma).orElse(null);
		if (pregunta != null) {
			// With a language code but no translation, a warning is shown and the state is left
			// unchanged, yet the controls are still adjusted and the window still shown; the same
			// happens without the warning when no question is found.
			if (codigoIdioma != null && traduccion == null) {
				//No existe traducción para este idioma
				AplOptionPane.showDialog(getContentPane(), Misc.getBundle("Preguntas.msg.noIdioma"), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
			} else {
				setEstado(CONSULTA);
				mostrarDatos();
			}
		}
		ajustarControles();
		setVisible(true);
	}

	@Override
	protected Pregunta getPregunta() {
		return super.getPregunta();
	}

	private void guardarCriterios() {
		// Full control is granted first, then the button bar gets its column constraints, the
		// title and a size taken from the general panel.
		setPermiso(Permiso.CONTROL_TOTAL);
		((MigLayout) ((JPanel) btnEditar.getParent()).getLayout()).
				setColumnConstraints("[grow,fill]0[fill][fill][fill][fill]0[30,fill]0[fill][fill]0[fill]0[fill][fill][fill]0[30,fill]0[fill]0[fill]0[fill]0[fill]0[fill]0[fill][fill]0[fill]0[fill][fill]0[fill]0[fill][fill][fill]0[grow,fill]"); //$NON-NLS-1$
		setTitle(Misc.getBundle("Preguntas.title")); //$NON-NLS-1$
		MiscComponent.setWindowSize(this, 0, TCap.getInstance().getGeneralPanel());
	}

	/**
	 * Loading runs here rather than in the constructor so it follows both the constructor's window
	 * setup and the container's completion of the bean.
	 */
	@PostConstruct
	private void guardarTraduccion() {
		// The layout adjustment is passed true whenever a base language other than NINGUNO is
		// configured.
		ajustarLayout(ExamConfig.getInstance().getBaseLanguage() != SheetLanguage.NINGUNO);
		cargarPreguntaPorCodigo(Pregunta.builder()
				.id(questionId)
				.build());
	}
}

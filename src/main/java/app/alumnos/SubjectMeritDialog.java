/*
 * Edits the merit scale that belongs to one course, reusing the inherited merit form but hiding
 * its navigation, new, search and listing buttons. On opening, a background worker looks up the
 * course's merit: if one exists it is shown in consultation mode along with the count from
 * countMeritoAlumnos, otherwise the merits listed under the subject's area fill a combo and the
 * selected one is loaded in insertion mode. Once that count is non-zero, edit and delete stay
 * enabled only for a valid user, and esModificable asks whether to recalculate before a changed
 * scale is accepted.
 */
package app.alumnos;

import app.dto.CodeNamePair;
import app.enums.EvaluationType;
import app.exam.Course;
import app.exam.Merit;
import app.exam.MeritDetail;
import app.exam2.ExamConfig;

import com.midanix.base.tool.MiscBase;
import com.midanix.components.AplOptionPane;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.Misc;
import com.midanix.tcap.gui.main.MeritoForm;

import java.awt.Window;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.List;

import javax.swing.JOptionPane;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class SubjectMeritDialog extends MeritoForm {

	private static final long serialVersionUID = -4616876231921795867L;
	private final Course course;
	private List<CodeNamePair> subjects;
	/**
	 * Filled only when a merit already exists; otherwise it stays 0, which keeps editing enabled
	 * in ajustarControles.
	 */
	private int meritCount;
	/**
	 * True while buscarInicial fills the combo, so that SubjectSelectionListener does not start a
	 * load for each added item.
	 */
	private boolean loadingSubjects = false;

	public SubjectMeritDialog(final Window padre, final Course curso) {
		super(padre, null);
		this.course = curso;
		// The inherited constructor must already have built comboMeritos, since validarFilas
		// attaches a listener to it.
		validarFilas();
	}

	@Override
	protected void guardarFilas() {
		// Binds the merit to this dialog's course before the inherited save, so a merit picked
		// from the area list is stored against this course.
		merito.setCourse(course);
		super.guardarFilas();
	}

	@Override
	protected void ajustarControles() {
		super.ajustarControles();
		btnPrimero.setVisible(false);
		btnAnterior.setVisible(false);
		btnSiguiente.setVisible(false);
		btnUltimo.setVisible(false);
		btnNuevo.setVisible(false);
		btnBuscar.setVisible(false);
		btnListado.setVisible(false);
		// Example: a non-valid user viewing a merit with a count of 3 gets edit, key edit and
		// delete disabled; with a count of 0 they keep whatever the parent enabled.
		final boolean enabled = ExamConfig.getInstance().isValidUser() || meritCount == 0;
		btnEditar.setEnabled(btnEditar.isEnabled() && enabled);
		btnEditarClave.setEnabled(btnEditarClave.isEnabled() && enabled);
		btnBorrar.setEnabled(btnBorrar.isEnabled() && enabled);
		// The selection combo and its label appear only in ALTA and only when the combo has at
		// least one entry.
		if (comboMeritos != null) {
			labelSeleccionar.setVisible(getEstado() == ALTA
					&& comboMeritos.getItemCount() != 0);
			comboMeritos.setEnabled(getEstado() == ALTA
					&& comboMeritos.getItemCount() != 0);
			comboMeritos.setVisible(getEstado() == ALTA
					&& comboMeritos.getItemCount() != 0);
			pack();
		}
		if (getEstado() == ALTA) {
			comboMeritos.requestFocus();
		}
	}

	@Override
	protected void buscarInicial() {
		new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".buscarMerito") {

			@Override
			protected Boolean construct() {
				// Runs off the event thread; the results are left in fields that finished reads.
				merito = meritoRepository.findMeritByCourseId(course.getId()).orElse(null);
				if (merito == null) {
					subjects = meritoRepository.findEntriesByParent(course.getSubject()
							.getArea().getId());
				} else {
					meritCount = meritoRepository.countMeritoAlumnos(course.getId());
				}
				return true;
			}

			@Override
			protected void finished(final Boolean data) {
				if (data != null) {
					setEstado(merito == null ? ALTA : CONSULTA);
					if (merito != null) {
						setEstado(CONSULTA);
						mostrarDatos();
					} else if (subjects != null && !subjects.isEmpty()) {
						setEstado(ALTA);
						// Suppress the selection listener while the combo is filled
						loadingSubjects = true;
						for (final CodeNamePair item : subjects) {
							comboMeritos.addItem(item);
						}
						loadingSubjects = false;
						// The listener was muted during filling, so the current selection is
						// loaded explicitly here.
						insertarFila();
					} else {
						AplOptionPane.showDialog(
								getContentPane(),
								Misc.getBundle("MeritosAsignaturas.msg.noMeritos"),
								Misc.getBundle("msg.informacion"),
								JOptionPane.INFORMATION_MESSAGE);
					}
				}
				// Runs even when the worker returned no data, so the buttons always reflect the
				// final state.
				ajustarControles();
			}

		}.queue(getContentPane());
	}

	@Override
	protected boolean esModificable() {
		final int count = meritoRepository.countMeritoAlumnos(merito.getCourse().getId());
		// No counted students means the scale can change freely.
		if (count == 0) {
			return true;
		}
		// With as many table rows as details and no BAREMO value changed, no prompt is needed; a
		// row count mismatch or any changed value asks the user. The yes/no answer is also kept in
		// recalcularBaremos.
		if (merito.getDetails().size() == tablaMeritos.getRowCount()) {
			if (!validarSumas()) {
				return true;
			}
		}
		recalcularBaremos = AplOptionPane.showDialog(
				this,
				Misc.getBundle("Meritos.msg.recalcular",
						new String[] { String.valueOf(count) }),
				subirFila(), JOptionPane.QUESTION_MESSAGE,
				AplOptionPane.Opcion.YES_NO, 1) == JOptionPane.OK_OPTION;
		return recalcularBaremos;
	}

	@Override
	protected void mostrarRestriccion() {
		AplOptionPane
				.showDialog(
						getContentPane(),
						Misc.getBundle(
								"Meritos.errorAlumnos",
								new String[] { course.getSubject().getCode(),
										course.getSubject().getName(),
										course.getName() }),
						Misc.getBundle("msg.aviso"),
						JOptionPane.WARNING_MESSAGE);
	}

	@Override
	protected boolean existeCodigo() {
		// Code uniqueness is checked only within this course.
		return meritoRepository.existsByCodigoAndCourse(campoCodigo.getText(), course);
	}
	
	private void insertarFila() {
		new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".cargarMerito") {

			@Override
			protected Boolean construct() {
				// Requires a selected combo entry; an id with no stored merit leaves merito null.
				merito = meritoRepository.findById(((CodeNamePair) comboMeritos
						.getSelectedItem()).getId()).orElse(null);
				return true;
			}

			@Override
			protected void finished(final Boolean data) {
				if (data != null) {
					mostrarDatos();
				}
			}

		}.queue(getContentPane());
	}

	private String subirFila() {
		// Produces "code - name courseName", used in the title and as the recalculation prompt's
		// title.
		return Misc.buildString(new Object[] { course.getSubject().getCode(), " - ",
				course.getSubject().getName(), " ",
				course.getName() });
	}

	private void validarFilas() {
		comboMeritos.addItemListener(new SubjectSelectionListener());
		setTitle(Misc.getBundle("MeritosAsignaturas.title",
				subirFila()));
	}

	/**
	 * Returns true if any scale detail differs from the values shown in the table row at the same position.
	 */
	private boolean validarSumas() {
		// The index advances for every detail, BAREMO or not, so it stays aligned with the table
		// row; columns 2 and 4 to 7 hold the compared values.
		int index = 0;
		for (final MeritDetail p : merito.getSortedDetails()) {
			if (p.getType().equals(EvaluationType.BAREMO)) {
				if (!MiscBase.equals(p.getScore(),
						getValorDecimal(index, 2))
						|| !MiscBase.equals(p.getLowerBound(),
								getValorDecimal(index, 4))
						|| !MiscBase.equals(p.getUpperBound(),
								getValorDecimal(index, 5))
						|| !MiscBase.equals(p.getFactor(),
								getValorDecimal(index, 6))
						|| !MiscBase.equals(p.getMaxScore(),
								getValorDecimal(index, 7))) {
					return true;
				}
			}
			index++;
		}
		return false;
	}

	private class SubjectSelectionListener implements ItemListener {

		@Override
		public void itemStateChanged(final ItemEvent e) {
			// Deselection events and events fired while the combo is being filled are ignored.
			if (e.getStateChange() == ItemEvent.SELECTED
					&& !loadingSubjects) {
				insertarFila();
			}
		}
	}
}

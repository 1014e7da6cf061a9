/*
 * Loads the exam sessions of the course selected in a GradesForm, filtered by the question type
 * chosen there, and fills that form's exam combo with them. construct runs the repository query
 * and finished passes its list to mostrarExamenes, which works directly on the form's fields
 * (actualizando, examPendiente, primerCargaExamenes) and ends by calling ajustarControles.
 */
package app.answersheet;

import com.midanix.components.misc.AbstractAplSwingWorker;

import app.dto.ExamSession;

import app.enums.EstadoExamen;
import app.enums.TipoPregunta;

import app.exam2.ExamUtils;

import java.util.List;

class ExamenesWorker extends AbstractAplSwingWorker<List<ExamSession>, Void> 
{
	ExamenesWorker(GradesForm ventana, String clase)
	{
		super(clase);
		this.gradesForm = ventana;
	}

    public List<ExamSession> cargarExamenes()
    {
    	EstadoExamen[] estados;
    	// TEST keeps only CORREGIDO, DESARROLLO keeps both development states, and any other type,
    	// such as NINGUNO, asks for all three.
    	switch ((TipoPregunta) gradesForm.tipoCombo.getSelectedItem())
    	{
    	case TEST:
    		estados = new EstadoExamen[] {EstadoExamen.CORREGIDO};
    		break;
    	case DESARROLLO:
    		estados = new EstadoExamen[] {EstadoExamen.DESARROLLO_NUEVO, EstadoExamen.DESARROLLO_CORREGIDO};
    		break;
    	default:
    		estados = new EstadoExamen[] {EstadoExamen.CORREGIDO, EstadoExamen.DESARROLLO_NUEVO, EstadoExamen.DESARROLLO_CORREGIDO};
    		break;
    	}
    	return gradesForm.examRepository.findRecordsByCodes(
				gradesForm.getCursoSeleccionado().getId(), estados);
    }

	public void mostrarExamenes(final List<ExamSession> lista) 
	{
		if (lista != null)
		{
			// actualizando is true only while items are added and the selection is cleared; the
			// final selection below happens after it is reset.
			gradesForm.actualizando = true;
			for (ExamSession ex : lista)
				gradesForm.examCombo.addItem(ex);
			gradesForm.examCombo.setSelectedIndex(-1);
			gradesForm.actualizando = false;
			// Selection order: an empty combo shows the no-exams state; otherwise a pending exam
			// is reselected once; otherwise the first load uses selectClientItem; otherwise index
			// 0.
			if (gradesForm.examCombo.getItemCount() == 0)
				gradesForm.mostrarSinExamenes();
			else if (gradesForm.examPendiente != null)
			{
				gradesForm.examCombo.setSelectedItem(gradesForm.examPendiente);				
				gradesForm.examPendiente = null;
			}
			else  if (gradesForm.primerCargaExamenes)
			{
				ExamUtils.selectClientItem(gradesForm.examCombo);
				gradesForm.primerCargaExamenes = false;
			}
			else
				gradesForm.examCombo.setSelectedIndex(0);
		}
		gradesForm.ajustarControles();
	}

	@Override
	public Object construct() throws Exception
	{
		return cargarExamenes();
	}
	
	@Override
	public void finished(List<ExamSession> result) 
	{
		mostrarExamenes((List<ExamSession>) result);
	}
	
	final GradesForm gradesForm;
}

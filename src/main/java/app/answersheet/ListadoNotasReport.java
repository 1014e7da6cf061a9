/*
 * Shows a Swing report dialog that lists student grades for one course. The center, subject and
 * course combos fill in a chain of background workers: centers first, then the subjects of the
 * selected center, then the courses of the selected subject. On the first pass each combo selects
 * the saved id, and on later passes its first item. The shared `cargando` flag stops the item
 * listener from restarting the chain while a combo is being filled. The report uses the exam
 * sessions in the chosen date range and picks a portrait or landscape template by how many session
 * dates there are.
 */
package app.answersheet;

import com.midanix.components.AplComboBox;
import com.midanix.components.AplDateField;
import com.midanix.components.AplOptionPane;
import com.midanix.components.form.AbstractAplReport;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.EnumData;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.tcap.db.repository.AsignaturaRepository;
import com.midanix.tcap.db.repository.CentroRepository;
import com.midanix.tcap.db.repository.CursoRepository;
import com.midanix.tcap.db.repository.NotaRepository;
import com.midanix.tcap.gui.main.TCap;

import app.bean.GradeListingReport;
import app.dto.CenterRef;
import app.dto.CourseOption;
import app.dto.ExamSession;
import app.dto.SubjectRef;
import app.enums.SheetLanguage;
import app.enums.TipoPregunta;
import app.exam.Subject;
import app.exam2.ExamConfig;
import app.exam2.ExamUtils;

import java.awt.Window;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.nio.file.Paths;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.validation.ConstraintViolation;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperPrint;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each opened dialog its own instance, so combo state, `notas` and the load
 * flags never leak between dialogs.
 */
@Component
@Scope("prototype")
public class ListadoNotasReport extends AbstractAplReport 
{
	private static final long serialVersionUID = 9203739203373346766L;

	@Autowired
	private AsignaturaRepository asignaturaRepository;
	@Autowired
	private CentroRepository centroRepository;
	@Autowired
	private CursoRepository cursoRepository;
	@Autowired
	private NotaRepository notaRepository;
	private AplComboBox<CenterRef> comboCentro;	
	private AplComboBox<SubjectRef> comboAsignatura;	
	private AplComboBox<CourseOption> comboCurso;	
	private AplComboBox<TipoPregunta> comboTipo;	
	private AplComboBox<SheetLanguage> comboIdioma;	
	private AplDateField fechaDesde;
	private AplDateField fechaHasta;
	private JCheckBox ocultarDni;
    /**
     * Registered only on the center and subject combos; a change of course or type reloads
     * nothing.
     */
    private final ComboChangeListener cambioListener = new ComboChangeListener();
	/**
	 * Up to 6 dates use the portrait template, 7 to 12 use the landscape one, and more than 12
	 * produce no report.
	 */
	private static final int MAX_FECHAS_HORIZONTAL = 6;
	private static final int MAX_FECHAS = 12;
    /**
     * Set to the session count in generarInforme, recounted in setParametros and read by sinDatos
     * to choose the warning.
     */
    private int numFechas;
    /**
     * `cargando` is true while a worker adds items. `primeraCarga` stays true until the first
     * course load completes, so saved ids are only applied once.
     */
    private boolean cargando = false, primeraCarga = true;
    /**
     * Sessions found by the last generarInforme; setParametros turns each one into a date column
     * header.
     */
    private List<ExamSession> notas;

	public ListadoNotasReport(final Window padre) 
	{
		super(padre, "jfd/ListadoNotas.jfd", "ListadoNotas", true, false, false);
		initComponents();
    	setFocusTraversalPolicy(new java.awt.Component[]{comboCentro, comboAsignatura, comboCurso, comboTipo, 
    			fechaDesde.getTextField(), fechaHasta.getTextField(), ocultarDni, 
    			cmbFormato, comboIdioma, texFichero});
    	// At this point the course combo is still empty, so the report buttons start disabled
    	// until cargarCursos fills it.
    	ajustarControles();
    	cargarParametros();
	}
	
	@Override
	public void salir()
	{
		// Parameters are saved before dispose so the last checkbox, format and file values survive
		// to the next opening.
		guardarParametros();
		dispose();
		TCap.getInstance().showLogo();
	}

	@Override
	public void setFoco()
	{
    	comboCentro.requestFocus();
	}

	@Override
	protected void ajustarControles() 
	{
		super.ajustarControles();
		// In evaluation mode the format stays locked, and cargarParametros forces it to PDF.
		if (ExamConfig.getInstance().isModoEvaluacion())
			cmbFormato.setEnabled(false);
		btnExaminar.setEnabled(comboCurso.getItemCount() != 0);
		btnVer.setEnabled(comboCurso.getItemCount() != 0);
		btnImprimir.setEnabled(comboCurso.getItemCount() != 0);
		btnGuardar.setEnabled(comboCurso.getItemCount() != 0);
		setFoco();
	}

	protected void ayuda() 
	{
		AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda"), Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
    }

	protected void cargarParametros()
	{
    	// The saved ids are stored on the combos so the first load can select them through
    	// ExamUtils.selectClientItem.
    	comboCentro.putClientProperty("seleccionarId", ExamConfig.getInstance().getCenterId());
    	comboAsignatura.putClientProperty("seleccionarId", ExamConfig.getInstance().getSubjectId());
    	comboCurso.putClientProperty("seleccionarId", ExamConfig.getInstance().getCourseId());
    	GradeListingReport bean = (GradeListingReport) getBean(GradeListingReport.class);
    	ocultarDni.setSelected(bean.isHideDni());
    	cmbFormato.setSelectedItem(ExamConfig.getInstance().isModoEvaluacion()? EnumData.FormatoListado.PDF: bean.getFormato());
    	comboIdioma.setSelectedItem(ExamConfig.getInstance().getSheetLanguage());  
    	// With no saved file, a default path is built from the user folder, the bundle's listing
    	// name and the extension of the saved format, or of PDF when none is saved.
    	if (bean.getFichero() == null)
    		texFichero.setText(Paths.get(Misc.getDefaultUserFolder(), 
    				Misc.getBundle("ListadoNotas.listado") + '.' + 
    				(bean.getFormato() == null? EnumData.FormatoListado.PDF: bean.getFormato()).getExtension()).toString());
    	else
    		texFichero.setText(bean.getFichero());
	}

	@Override
	protected AbstractAplReport.ReportKeyHandler createKeyHandler()
	{
		return new TeclasInformeHandler();
	}

	protected boolean comprobar()
	{
		// A subject is required; this also stops the later casts of the selected subject and
		// course from seeing null.
		if (comboAsignatura.getSelectedIndex() == -1)
		{
			AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.requerido", 
					comboAsignatura.getToolTipText()), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
			comboAsignatura.requestFocus();
			return false;
		}
		// Dates are compared only when both are filled; an empty end leaves that side of the range
		// open.
		if (!fechaDesde.isEmpty() && !fechaHasta.isEmpty() && fechaDesde.isGreater(fechaHasta))
		{
			AplOptionPane.showDialog(getContentPane(), Misc.getBundle("ListadoNotas.msg.rangoFechas"), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
			fechaDesde.requestFocus();
			return false;
		}
		return true;
	}
	
	protected Set<ConstraintViolation<?>> validar(java.awt.Component component)
	{
		return null;
	}

	protected JasperPrint generarInforme() throws JRException
	{
		// This assumes a course is selected; the report buttons are enabled only while the course
		// combo has items.
		notas = notaRepository.findExamenesByFechas(
				((CourseOption) comboCurso.getSelectedItem()).getId(), (TipoPregunta) comboTipo.getSelectedItem(),
				fechaDesde.getValue(), fechaHasta.getValue());
		numFechas = notas.size();
		// Rows are filtered by the same course, type and dates, plus the hide-DNI option and the
		// sessions just found.
		List lista = notaRepository.findResultadosFiltrados(((CourseOption)comboCurso.getSelectedItem()).getId(), 
				(TipoPregunta) comboTipo.getSelectedItem(), fechaDesde.getValue(), fechaHasta.getValue(), ocultarDni.isSelected(), notas);
		// Null is returned both for no rows and for too many dates; sinDatos tells these cases
		// apart by numFechas.
		if (lista == null || lista.isEmpty())
			return null;
		setParametros();
		// With 4 dates this uses ListadoNotas.jasper, with 9 ListadoNotasHorizontal.jasper, and
		// with 13 it returns null.
		if (numFechas <= MAX_FECHAS)
			return rellenarInforme("/jasper/" + (numFechas > MAX_FECHAS_HORIZONTAL? "ListadoNotasHorizontal.jasper": "ListadoNotas.jasper"), 
					parametros, lista);
		return null;
	}	

	protected void guardarParametros() 
	{
		// Only the hide-DNI flag, the format and the file path are kept here; the selection ids
		// come from ExamConfig.
		GradeListingReport bean = new GradeListingReport();
		bean.setHideDni(ocultarDni.isSelected());
		bean.setFormato((EnumData.FormatoListado) cmbFormato.getSelectedItem());
		bean.setFichero(texFichero.getText());
		Misc.saveBean(ficheroBean, bean);
	}

	protected void setParametros() 
	{
		// A fresh map is built on each run, so keys from an earlier run with more dates do not
		// remain.
		parametros = ExamUtils.getReportParams();
		parametros.put("REPORT_LOCALE", new Locale(((SheetLanguage) comboIdioma.getSelectedItem()).getCode()));
		// The subject is loaded together with its center to fill the logo and the header texts.
		Subject asignatura = asignaturaRepository.findByIdWithCentro(getAsignaturaSeleccionada().getId()).orElse(null);
		if (asignatura.getCenter().getLogo() != null)
			parametros.put("logo", asignatura.getCenter().getLogo().getImagenIcon().getImage());
		parametros.put("textoCentro", asignatura.getCenter().getName() + " (" + asignatura.getCenter().getCode() + ")");
		parametros.put("textoAsignatura", asignatura.getName() + " (" + asignatura.getCode() + ")");
		parametros.put("curso", comboCurso.getSelectedItem());
		// The counter doubles as the key index: three sessions give fecha0, fecha1 and fecha2,
		// each formatted as dd/MM.
		numFechas = 0;
		for (ExamSession examen : notas)
			parametros.put("fecha" + (numFechas++), Misc.formatDate(ExamUtils.toLocalDate(examen.getDate()),
					Misc.getLocale(), "dd/MM"));
		// The flag is true only when TCap reports no edition.
		parametros.put("alumno", TCap.getInstance().getEdition() == null);
	}

	protected void sinDatos()
	{
		// Past MAX_FECHAS there may be data, but it does not fit either template, so the limit is
		// shown instead of the generic no-data message.
		if (numFechas <= MAX_FECHAS)
			super.sinDatos();
		else
			AplOptionPane.showDialog(getContentPane(), 
					Misc.getBundle("ListadoNotas.msg.maxFechas", String.valueOf(MAX_FECHAS)), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
	}

    private void cargarAsignaturas()
    {
    	// The combo is cleared before the query so subjects of the previous center never stay
    	// selectable.
    	comboAsignatura.removeAllItems();
    	new AbstractAplSwingWorker<List<SubjectRef>, Void>(CLASE + ".cargarAsignaturas")
		{
			protected List<SubjectRef> buscarAsignaturas() throws Exception 
			{
				return asignaturaRepository.findItemsByCentro(((CenterRef) comboCentro.getSelectedItem()).getId());
			}
			protected void mostrarAsignaturas(List<SubjectRef> lista) 
			{
				if (lista == null || lista.size() == 0)
					mostrarSinAsignaturas();
				else
				{
					// Filling the combo can raise selection events; the flag makes
					// ComboChangeListener ignore them so courses load only once.
					cargando = true;
					for (SubjectRef asignatura : lista)
						comboAsignatura.addItem(asignatura);
			    	// The saved subject is chosen only on the first load; after a center change
			    	// the first subject is taken.
			    	if (primeraCarga)
						// Primera carga: se selecciona la asignatura guardada
						ExamUtils.selectClientItem(comboAsignatura);
			    	else
			    		comboAsignatura.setSelectedIndex(0);
					cargando = false;
			    	// Courses must be loaded explicitly here because the listener was muted during
			    	// the fill.
			    	cargarCursos();
				}
			}
			@Override
			protected Object construct() throws Exception
			{
				return buscarAsignaturas();
			}
			@Override
			protected void finished(List<SubjectRef> result) 
			{
				mostrarAsignaturas((List<SubjectRef>) result);
			}
		}.queue(getContentPane());
    }    

    private void cargarCentros()
    {
    	new AbstractAplSwingWorker<List<CenterRef>, Void>(CLASE + ".cargarCentros")
		{
			public List<CenterRef> buscarCentros()
			{
				// A valid user sees all centers (null group); any other user sees only the centers
				// of their own group.
				return centroRepository.findItemsByGrupo(ExamConfig.getInstance().isValidUser()? null: ExamConfig.getInstance().getGroup().getId());
			}
			public void mostrarCentros(List<CenterRef> lista) 
			{
				if (lista == null || lista.size() == 0)
				{
					AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.noExistenCentros"), Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
					comboCentro.setSelectedIndex(-1);
				}
				else
				{
					cargando = true;
					for (CenterRef centro : lista)
						comboCentro.addItem(centro);					
					ExamUtils.selectClientItem(comboCentro);
					cargando = false;
					// This starts the next link of the chain for the center just selected.
					cargarAsignaturas();
				}
			}
			public Object construct() throws Exception
			{
				return buscarCentros();
			}
			public void finished(List<CenterRef> result)
			{
				mostrarCentros((List<CenterRef>) result);
			}
    	}.queue(getContentPane());
    }   
    
    private void cargarCursos() 
	{
    	// Cleared synchronously so a report cannot run against courses of the previous subject
    	// while the query is pending.
    	comboCurso.removeAllItems();
    	new AbstractAplSwingWorker<List<CourseOption>, Void>(CLASE + ".cargarCursos")
		{
			protected List<CourseOption> buscarCursos() throws Exception 
			{
				return cursoRepository.findCursoItemsByAsignatura(getAsignaturaSeleccionada().getId());
			}
			protected void mostrarCursos(List<CourseOption> lista) 
			{
				if (lista != null)
				{
					for (CourseOption curso : lista)
						comboCurso.addItem(curso);
	    			// An open popup is closed and reopened so it redraws with the new item list.
	    			if (comboCurso.isPopupVisible())
    				{
    					comboCurso.hidePopup();
    					comboCurso.showPopup();	    						
    				}					
			    	btnExaminar.setEnabled(comboCurso.getItemCount() != 0);
			    	btnVer.setEnabled(comboCurso.getItemCount() != 0);
			    	btnImprimir.setEnabled(comboCurso.getItemCount() != 0);
			    	btnGuardar.setEnabled(comboCurso.getItemCount() != 0);
			    	// `primeraCarga` is cleared only at the end of the chain; if a center has no
			    	// subjects, the saved course is still applied on a later successful load.
			    	if (primeraCarga)
			    	{
						ExamUtils.selectClientItem(comboCurso);
						primeraCarga = false;
					}
					else if (comboCurso.getItemCount() != 0)
						comboCurso.setSelectedIndex(0);
				}
			}
			@Override
			protected Object construct() throws Exception
			{
				return buscarCursos();
			}
			@Override
			protected void finished(List<CourseOption> result) 
			{
				mostrarCursos((List<CourseOption>) result);
			}
		}.queue(getContentPane());
	}    

	private SubjectRef getAsignaturaSeleccionada()
    {
	    return (SubjectRef) comboAsignatura.getSelectedItem();
    }
	
    private class ComboChangeListener implements ItemListener
    {
		@Override
        public void itemStateChanged(ItemEvent e)
        {
			// Deselection events are skipped, so each change reloads once, and fills in progress
			// are ignored through `cargando`.
			if (e.getStateChange() == ItemEvent.SELECTED && !cargando)
			{
            	if (e.getSource() == comboCentro)
            		cargarAsignaturas();
            	else if (e.getSource() == comboAsignatura)
            		cargarCursos();
			}
        }
    }

	private class TeclasInformeHandler extends ReportKeyHandler
	{
        private TeclasInformeHandler()
        {
	        super(ListadoNotasReport.this);
        }
        
        @Override
        public void keyPressed(KeyEvent e)
        {
        	// Application-wide shortcuts are handled first, then the report's own keys.
        	TCap.getInstance().handleKeyPressed(e);
        	super.keyPressed(e);
        }
	}

    private void initComponents()
    {
        getLabel("lblCentro", "lblCentro.text");
        comboCentro = getComboBox("cmbCentro", "cmbCentro.toolTipText");
        comboCentro.addItemListener(cambioListener);
        // Prototype values fix the combo widths so they do not resize as items load.
        comboCentro.setPrototypeDisplayValue(new CenterRef("XXXXXXXXXX"));
        getLabel("lblAsignatura", "lblAsignatura.text");
        comboAsignatura = getComboBox("cmbAsignatura", "cmbAsignatura.toolTipText"); 
        comboAsignatura.addItemListener(cambioListener);
        comboAsignatura.setPrototypeDisplayValue(new SubjectRef("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX"));
        getLabel("lblCurso", "lblCurso.text");
        comboCurso = getComboBox("cmbCurso", "cmbCurso.toolTipText");
        comboCurso.setPrototypeDisplayValue(new CourseOption("XXXXXXXXXXXXXXX"));
        getLabel("lblTipo", "lblTipo.text");
        comboTipo = getComboBox("cmbTipo", TipoPregunta.values(), "cmbTipoPregunta.toolTipText");
        fechaDesde = getDateField("texFechaDesde", getLabel("lblFechas"));
        fechaHasta = getDateField("texFechaHasta", null);
        ocultarDni = getCheckBox("chkOcultarDni", "chkOcultarDni.text");
        getPanel("pnlNotas");
        btnLimpiar = getButton("btnLimpiar", "btnLimpiarListado.toolTipText", 
        		"limpiar22", AbstractKeyHandler.getText(16));
        getLabel("lblIdioma", "lblIdioma.text");
        comboIdioma = getComboBox("cmbIdioma", SheetLanguage.values(), "cmbIdioma.toolTipText");
        // The row count is taken before NINGUNO is removed, so every remaining language fits
        // without scrolling.
        comboIdioma.setMaximumRowCount(comboIdioma.getItemCount());
        comboIdioma.removeItem(SheetLanguage.NINGUNO);
        MiscComponent.setToolTip(texFichero, Misc.getBundle("ListadoNotas.texFichero.toolTipText"));
        MiscComponent.setToolTip(btnVer, Misc.getBundle("ListadoNotas.btnVer.toolTipText", AbstractKeyHandler.getText(18)));
        MiscComponent.setToolTip(btnImprimir, Misc.getBundle("ListadoNotas.btnImprimir.toolTipText", AbstractKeyHandler.getText(17)));
        MiscComponent.setToolTip(btnGuardar, Misc.getBundle("ListadoNotas.btnGuardar.toolTipText", AbstractKeyHandler.getText(14)));
    }
    
    /**
     * This runs after Spring injects the repositories, which the constructor cannot use yet;
     * loading therefore starts here, not in the constructor.
     */
    @PostConstruct
    private void inicializarDatos()
    {
    	this.cargarCentros();
    	// The type filter starts at NINGUNO on every opening, because it is not restored from
    	// saved parameters.
    	comboTipo.setSelectedItem(TipoPregunta.NINGUNO);
    }
    
	private void mostrarSinAsignaturas()
	{
		// This clears the subject and courses and disables the report buttons, so nothing can run
		// for a center with no subjects.
		comboAsignatura.setSelectedIndex(-1);
		comboCurso.removeAllItems();
		btnExaminar.setEnabled(false);
		btnVer.setEnabled(false);
		btnImprimir.setEnabled(false);
		btnGuardar.setEnabled(false);
		AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.noExistenAsignaturas", ((CenterRef) comboCentro.getSelectedItem()).getName()), 
				Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
	}   
}

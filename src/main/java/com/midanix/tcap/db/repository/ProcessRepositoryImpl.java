package com.midanix.tcap.db.repository;

import app.alumnos.importacion.ProcessReport;
import app.alumnos.importacion.QuestionDto;
import app.attachment.Attachment;
import app.bean.HeaderTemplateBean;
import app.dto.CourseOption;
import app.dto.ExamSession;
import app.dto.ExamStatistics;
import app.dto.InterpretationDto;
import app.dto.StudentDto;
import app.dto.StudentGradeDto;
import app.enums.ExamSettings;
import app.enums.FileFormat;
import app.enums.IdentificationType;
import app.enums.SheetLanguage;
import app.enums.TipoPregunta;
import app.enums.BlankAnswerRule;
import app.enums.EstadoExamen;
import app.enums.ExamResponses;
import app.exam.Correction;
import app.exam.Exam;
import app.exam.ExamAnswer;
import app.exam.ExamModel;
import app.exam.ExamQuestion;
import app.exam.Formula;
import app.exam.Grade;
import app.exam.StudentCourse;
import app.exam.StudentCourseId;
import app.exam.Topic;
import app.exam2.ExamConfig;
import app.exam2.ExamUtils.SheetTemplate;
import app.exam3.ExamResult;
import app.exam3.ExamSheetReader;
import app.exam3.ProcessExamConfig;
import app.model.CorrectionImage;
import com.midanix.base.exception.NotImplementedException;
import com.midanix.base.exception.ProcessException;
import com.midanix.base.tool.ProcessListener;
import com.midanix.components.misc.Misc;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

/**
 * Motor de generación y corrección de exámenes: pendiente de las tareas que lo necesitan.
 * <p>
 * Existe para que Spring Data encuentre la implementación del fragmento y no intente derivar consultas de estos nombres;
 * cada método avisa de que no está implementado todavía.
 */
public class ProcessRepositoryImpl implements ProcessRepository {

  /** Gestor de persistencia. */
  @PersistenceContext
  private EntityManager entityManager;

  @Override
  public void saveProcessDetails(List<QuestionDto> processList, List<ExamSettings> excludedUserIds, boolean preserveOrder) {
    throw new NotImplementedException("método", "ProcessRepository.saveProcessDetails");
  }

  @Override
  public List<QuestionDto> filterProcesses(Long resourceId, TipoPregunta questionType, List<QuestionDto> questions, Set<Topic> topics, List<ExamSettings> excludedUserIds, int limit, Date startDate, boolean preserveOrder) throws ProcessException {
    throw new NotImplementedException("método", "ProcessRepository.filterProcesses");
  }

  @Override
  public List<QuestionDto> findProcesses(Long resourceId, TipoPregunta questionType, Set<Topic> topics, List<ExamSettings> excludedUserIds, int limit, Date startDate, boolean preserveOrder) {
    throw new NotImplementedException("método", "ProcessRepository.findProcesses");
  }

  @Override
  public Exam createProcess(Long resourceId, String autor, Formula formula, Date startDate, List<QuestionDto> processList, List<ExamSettings> excludedUserIds, Integer maxValue, final boolean preserveOrder) {
    throw new NotImplementedException("método", "ProcessRepository.createProcess");
  }

  @Override
  public List<ExamSession> findRecordsByCodes(Long examId, EstadoExamen... codes) {
    throw new NotImplementedException("método", "ProcessRepository.findRecordsByCodes");
  }

  @Override
  public List<ExamSession> findRecordsByCodesForOwner(Long examId, Long codigoCurso, EstadoExamen... codes) {
    throw new NotImplementedException("método", "ProcessRepository.findRecordsByCodesForOwner");
  }

  @Override
  public List<ExamSession> findRecordsByFilter(Long examId, Long codigoCurso, TipoPregunta questionType, EstadoExamen... codes) {
    throw new NotImplementedException("método", "ProcessRepository.findRecordsByFilter");
  }

  @Override
  public List<QuestionDto> buildProcessList(final Map<Long, QuestionDto> gradesMap, final ExamModel template, boolean excludeDeleted, boolean doSort, boolean includeFinalScore) {
    throw new NotImplementedException("método", "ProcessRepository.buildProcessList");
  }

  @Override
  public String[][] exportProcessTable(Exam process) {
    throw new NotImplementedException("método", "ProcessRepository.exportProcessTable");
  }

  @Override
  public Integer[] getStatusCodes(Long examId) {
    throw new NotImplementedException("método", "ProcessRepository.getStatusCodes");
  }

  @Override
  public Map<Long, QuestionDto> mapProcessesById(Long process, Exam templateProcess, TipoPregunta questionType, boolean doSort) {
    throw new NotImplementedException("método", "ProcessRepository.mapProcessesById");
  }

  @Override
  public List<String[]> buildRows(final Map<Long, QuestionDto> grades, final ExamModel template) {
    throw new NotImplementedException("método", "ProcessRepository.buildRows");
  }

  @Override
  public Object[][] normalizeRows(final Object[][] rows) {
    throw new NotImplementedException("método", "ProcessRepository.normalizeRows");
  }

  @Override
  public BigDecimal[] sumColumn(final Object[][] rows, final String columnName) {
    throw new NotImplementedException("método", "ProcessRepository.sumColumn");
  }

  @Override
  public List<String> listReportValues(IdentificationType dateType, SheetTemplate template, HeaderTemplateBean headerDTO, String reportTitle, FileFormat format, SheetLanguage language, String author, Long version, List<StudentDto> enabledUsers, final List<String[]> headers, Integer origin, Integer width, Integer height, Integer rotationAxis) {
    throw new NotImplementedException("método", "ProcessRepository.listReportValues");
  }

  @Override
  public List<String> listFilteredValues(String courseCode, HeaderTemplateBean headerDTO, String reportTitle, FileFormat format, SheetLanguage language, String author, List<String[]> columnFilter) {
    throw new NotImplementedException("método", "ProcessRepository.listFilteredValues");
  }

  @Override
  public Correction findProcessStep(Exam process, Long version, int stepIndex) {
    throw new NotImplementedException("método", "ProcessRepository.findProcessStep");
  }

  @Override
  public void runProcess(ProcessListener<String, ?> listener, Exam process) {
    throw new NotImplementedException("método", "ProcessRepository.runProcess");
  }

  @Override
  public ProcessReport executeProcess(ProcessListener<String, ?> listener, CourseOption option, Exam process, String reportTitle, IdentificationType dateType, SheetTemplate sheetTemplate, Integer origin, Integer width, Integer height, Integer rotationAxis, Formula statType, boolean withColumn, boolean column, boolean withExam, boolean exam) throws ProcessException {
    // reportTitle: carpeta de las hojas; origin, width, height, rotationAxis: preguntas, respuestas, columnas y preguntas
    // por columna (DINAMICA); withColumn: renombrar; column: borrar las notas anteriores; exam: corregir sin alumno
    final ProcessExamConfig lector = configurarLector(reportTitle, dateType, sheetTemplate, origin, width, height, rotationAxis);
    return leerHojas(listener, lector, option, process, dateType, statType, withColumn, column, exam);
  }

  /** Parámetros del lector óptico para la plantilla de la hoja y los umbrales de la configuración. */
  private static ProcessExamConfig configurarLector(final String carpeta, final IdentificationType tipo,
      final SheetTemplate plantilla, final Integer preguntas, final Integer respuestas, final Integer columnas,
      final Integer preguntasColumna) {
    final ProcessExamConfig lector = new ProcessExamConfig();
    final ExamConfig config = ExamConfig.getInstance();
    lector.setExamDir(carpeta);
    lector.setPs(tipo == IdentificationType.CODIGO_BARRAS);
    if (config.getLowerThresholdCorrect() != null) {
      lector.setAnswerMeans(config.getLowerThresholdCorrect());
    }
    if (config.getLowerThresholdVoid() != null) {
      lector.setBottomFromTop(config.getLowerThresholdVoid());
    }
    if (config.getLowerThresholdId() != null) {
      lector.setBottomFromBottomFromTop(config.getLowerThresholdId());
    }
    if (config.getStrength() != null) {
      lector.setSolidity(config.getStrength().toPlainString());
    }
    if (config.getMinColumnArea() != null) {
      lector.setAreaColMin(config.getMinColumnArea());
    }
    if (config.getPositionY() != null) {
      lector.setYTop(config.getPositionY());
    }
    if (plantilla == SheetTemplate.DINAMICA) {
      lector.setDyn(true);
      lector.setMaxQuestions(preguntas);
      lector.setNumAnswers(respuestas);
      lector.setAnswerLetters("ABCDE".substring(0, respuestas));
      lector.setMaxCols(columnas);
      lector.setNumAnswersPerCol(preguntasColumna);
    } else if (plantilla != null && plantilla.name().startsWith("HR_")) {
      // HR_<preguntas>x<respuestas>
      final int total = Integer.parseInt(plantilla.name().substring(3, plantilla.name().indexOf('x')));
      lector.setMaxQuestions(total);
      lector.setNumAnswers(plantilla.getLetters().length());
      lector.setAnswerLetters(plantilla.getLetters());
      lector.setNumAnswersPerCol((total + lector.getMaxCols() - 1) / lector.getMaxCols());
    }
    return lector;
  }

  /**
   * Lee con el lector óptico las hojas de la carpeta, corrige las leídas y devuelve el resultado con los avisos del
   * fichero de fallos.
   */
  private ProcessReport leerHojas(final ProcessListener<String, ?> informador, final ProcessExamConfig lector,
      final CourseOption curso, final Exam examen, final IdentificationType tipo, final Formula formula,
      final boolean renombrar, final boolean borrarNotas, final boolean sinAlumno) throws ProcessException {
    final Path fallos = Paths.get(ProcessExamConfig.failDir);
    try {
      Files.deleteIfExists(Paths.get(ProcessExamConfig.resultsCsv));
      Files.deleteIfExists(Paths.get(ProcessExamConfig.failDir + ".csv"));
      if (Files.isDirectory(fallos)) {
        try (Stream<Path> anteriores = Files.list(fallos)) {
          for (Path fichero : (Iterable<Path>) anteriores::iterator) {
            Files.delete(fichero);
          }
        }
      }
    } catch (IOException e) {
      throw new ProcessException(e.getLocalizedMessage());
    }
    informador.notifyChunck(Misc.getBundle("CorregirPrueba.msg.leyendo"));
    new ExamSheetReader().runCommand(lector);
    final List<ExamResult> hojas = ExamSheetReader.readCsvSheets(ProcessExamConfig.resultsCsv, lector.getExamDir(), false);
    final ProcessReport informe = new ProcessReport(false);
    informe.addCsvWarnings();
    int fallidas = 0;
    if (Files.isDirectory(fallos)) {
      try (Stream<Path> ficheros = Files.list(fallos)) {
        fallidas = (int) ficheros.count();
      } catch (IOException e) {
        throw new ProcessException(e.getLocalizedMessage());
      }
    }
    if (borrarNotas) {
      entityManager.createQuery("SELECT n FROM Nota n WHERE n.exam.examId = :idExamen", Grade.class)
          .setParameter("idExamen", examen.getExamId()).getResultList().forEach(entityManager::remove);
      entityManager.flush();
    }
    informador.notifyChunck(Misc.getBundle("CorregirPrueba.msg.corrigiendo", String.valueOf(hojas.size())));
    corregirHojas(informe, curso, examen, tipo, formula, renombrar, sinAlumno, hojas);
    informe.setProcessDate(new Date());
    informe.setSuccessCount(hojas.size());
    informe.setErrorCount(fallidas);
    informe.setFileCount(hojas.size() + fallidas);
    return informe;
  }

  @Override
  public ProcessReport executeProcessSimple(ProcessListener<String, ?> listener, CourseOption option, Exam process, String reportTitle, IdentificationType dateType, SheetTemplate sheetTemplate, Formula statType, boolean withColumn, boolean column, boolean withExam, boolean exam) throws ProcessException {
    // Hoja de secundaria: sin geometría propia, con las opciones por defecto del lector
    final ProcessExamConfig lector = configurarLector(reportTitle, dateType, sheetTemplate, null, null, null, null);
    return leerHojas(listener, lector, option, process, dateType, statType, withColumn, column, exam);
  }

  @Override
  public ProcessReport executeWithGroups(CourseOption option, Exam process, Formula formula, boolean withProject, boolean withMerit, List<ExamResult> groupList) throws ProcessException {
    // Corrección de hojas ya leídas (revisadas a mano): withProject = renombrar, withMerit = corregir sin alumno
    final ProcessReport informe = new ProcessReport(false);
    corregirHojas(informe, option, process, null, formula, withProject, withMerit, groupList);
    if (!informe.getErrorEntries().isEmpty()) {
      informe.addSummaryEntry(informe.getErrorEntries().get(0).getFileName(), informe.getErrorEntries().get(0).getMessage());
    }
    informe.setProcessDate(new Date());
    informe.setSuccessCount(groupList.size());
    informe.setErrorCount(0);
    informe.setFileCount(groupList.size());
    return informe;
  }

  /**
   * Corrige cada hoja leída: la asigna al alumno del curso (DNI, identificador o código de barras) y al modelo, la
   * califica con la fórmula de la prueba y guarda la nota y la corrección. Las hojas sin alumno o sin modelo quedan
   * como errores corregibles del informe. La prueba con alguna nota pasa a corregida.
   */
  private void corregirHojas(final ProcessReport informe, final CourseOption curso, final Exam proceso,
      final IdentificationType tipo, final Formula formula, final boolean renombrar, final boolean sinAlumno,
      final List<ExamResult> hojas) {
    final Exam examen = entityManager.find(Exam.class, proceso.getExamId());
    final List<StudentCourse> alumnos = entityManager.createQuery(
        "SELECT sc FROM AlumnoCurso sc JOIN FETCH sc.alumno WHERE sc.curso.id = :idCurso", StudentCourse.class)
        .setParameter("idCurso", curso.getId()).getResultList();
    final Map<Long, ExamQuestion> preguntas = new HashMap<>();
    examen.getQuestions().forEach(pregunta -> preguntas.put(pregunta.getId(), pregunta));
    boolean corregida = false;
    for (ExamResult hoja : hojas) {
      final String identificacion = tipo == IdentificationType.CODIGO_BARRAS && hoja.getExam().getBarcode() != null
          ? hoja.getExam().getBarcode() : hoja.getExam().getDni().getDni();
      final String fichero = Paths.get(hoja.getFileName()).getFileName().toString();
      ExamModel modelo = null;
      for (ExamModel m : examen.getModels()) {
        if (m.getCode() == hoja.getExam().getTipo() || hoja.getExam().getTipo() == 0 && examen.getModels().size() == 1) {
          modelo = m;
        }
      }
      if (modelo == null) {
        informe.addEntry(hoja, true, hoja.getFileName(),
            Misc.getBundle("CorregirPrueba.msg.sinModelo", fichero, String.valueOf(hoja.getExam().getTipo())));
        continue;
      }
      final Boolean[][] resultados = calificar(hoja, modelo.getConfiguration(), preguntas, formula != null ? formula : examen.getFormula());
      final StudentCourse alumno = buscarAlumno(alumnos, identificacion);
      if (alumno == null) {
        informe.addEntry(hoja, true, hoja.getFileName(), Misc.getBundle("CorregirPrueba.msg.sinAlumno", fichero,
            identificacion, hoja.getGrade().setScale(2, java.math.RoundingMode.HALF_UP).toPlainString()));
        continue;
      }
      guardarNota(examen, alumno, modelo.getCode(), hoja, resultados, tipo == IdentificationType.CODIGO_BARRAS ? identificacion : null);
      corregida = true;
      if (renombrar) {
        renombrarHoja(Paths.get(hoja.getFileName()), alumno);
      }
    }
    if (corregida && examen.getState() == EstadoExamen.NUEVO) {
      examen.setState(EstadoExamen.CORREGIDO);
    }
  }

  /** Alumno del curso cuyo DNI (sus cifras) o identificador coincide con lo leído en la hoja. */
  private static StudentCourse buscarAlumno(final List<StudentCourse> alumnos, final String leido) {
    final String cifras = leido == null ? "" : leido.replaceAll("\\D", "").replaceFirst("^0+(?!$)", "");
    if (cifras.isEmpty()) {
      return null;
    }
    for (StudentCourse alumno : alumnos) {
      final String dni = alumno.getStudent().getDni() == null ? "" : alumno.getStudent().getDni();
      if (cifras.equals(dni.replaceAll("\\D", "").replaceFirst("^0+(?!$)", ""))) {
        return alumno;
      }
    }
    for (StudentCourse alumno : alumnos) {
      final Integer identificador = alumno.getStudent().getIdentifier();
      if (identificador != null && identificador != 0 && cifras.equals(String.valueOf(identificador))) {
        return alumno;
      }
    }
    return null;
  }

  /**
   * Califica la hoja con la plantilla del modelo: pregunta acertada si las opciones marcadas son exactamente las
   * correctas, en blanco si no hay marcas y fallada en otro caso; las preguntas invalidadas siguen la regla de la
   * fórmula. Deja los recuentos y la nota en la hoja y devuelve la matriz de marcas (preguntas x opciones).
   */
  static Boolean[][] calificar(final ExamResult hoja, final ExamResponses plantilla,
      final Map<Long, ExamQuestion> preguntas, final Formula formula) {
    final Long[] ids = plantilla.getQuestionIds();
    final int[][] marcas = hoja.getExam().getTest().getTest();
    int opciones = 0;
    for (Long id : ids) {
      opciones = Math.max(opciones, plantilla.getAnswersByQuestion().get(id).length);
    }
    int aciertos = 0;
    int fallos = 0;
    int blancos = 0;
    int basicas = 0;
    for (int i = 0; i < ids.length; i++) {
      final ExamQuestion pregunta = preguntas.get(ids[i]);
      final Map<Long, ExamAnswer> respuestas = new HashMap<>();
      pregunta.getAnswers().forEach(respuesta -> respuestas.put(respuesta.getAnswerId(), respuesta));
      boolean marcada = false;
      boolean exacta = true;
      final Long[] orden = plantilla.getAnswersByQuestion().get(ids[i]);
      for (int j = 0; j < orden.length; j++) {
        final boolean marca = marcas[i][j] == 1;
        marcada |= marca;
        exacta &= marca == respuestas.get(orden[j]).isCorrect();
      }
      int estado = !marcada ? 2 : exacta ? 0 : 1;
      if (pregunta.isInvalid()) {
        final BlankAnswerRule regla = formula.getInvalidado();
        if (regla == BlankAnswerRule.ELIMINA) {
          continue;
        }
        estado = regla == BlankAnswerRule.SUMA_A_TODOS || marcada ? 0 : 2;
      }
      final int[][] destino = estado == 0 ? hoja.getCorrectAnswers() : estado == 1 ? hoja.getWrongAnswers() : hoja.getBlankAnswers();
      if (i < destino[0].length) {
        destino[0][i] = 1;
      }
      if (estado == 0) {
        aciertos++;
      } else if (estado == 1) {
        fallos++;
        basicas += pregunta.isBasic() ? 1 : 0;
      } else {
        blancos++;
      }
    }
    hoja.setTotalCorrect(aciertos);
    hoja.setTotalWrong(fallos);
    hoja.setTotalBlank(blancos);
    hoja.setGrade(formula.gradeFromCounts(opciones, aciertos, fallos, blancos, basicas));
    return Correction.buildResults(hoja.getExam().getTest(), new Integer[] { ids.length, opciones });
  }

  /** Guarda (o actualiza) la nota del alumno en la prueba con su corrección y la imagen de la hoja. */
  private void guardarNota(final Exam examen, final StudentCourse alumno, final int modelo, final ExamResult hoja,
      final Boolean[][] resultados, final String codigoBarras) {
    Grade nota = entityManager.createQuery(
        "SELECT n FROM Nota n WHERE n.exam.examId = :idExamen AND n.studentCourse = :alumno", Grade.class)
        .setParameter("idExamen", examen.getExamId()).setParameter("alumno", alumno).getResultList().stream()
        .findFirst().orElse(null);
    final boolean nueva = nota == null;
    if (nueva) {
      nota = Grade.builder().exam(examen).studentCourse(alumno).build();
    }
    nota.setScore(hoja.getGrade());
    nota.setBarcode(codigoBarras);
    Correction correccion = nota.getCorrection();
    if (correccion == null) {
      correccion = new Correction();
      nota.attachCorrection(correccion);
    }
    correccion.setResults(resultados);
    correccion.setHits(hoja.getTotalCorrect());
    correccion.setMisses(hoja.getTotalWrong());
    correccion.setBlanks(hoja.getTotalBlank());
    correccion.setModel(modelo);
    if (hoja.getImage() != null) {
      if (correccion.getImage() == null) {
        correccion.linkImage(new CorrectionImage(hoja.getImage()));
      } else {
        correccion.getImage().setImagen(new CorrectionImage(hoja.getImage()).getImagen());
      }
    }
    if (nueva) {
      entityManager.persist(nota);
    }
  }

  /** Renombra la hoja (y los ficheros con su mismo nombre) con el DNI y el nombre del alumno. */
  private static void renombrarHoja(final Path hoja, final StudentCourse alumno) {
    final String nombre = hoja.getFileName().toString();
    final String base = nombre.substring(0, Math.max(nombre.lastIndexOf('.'), 0));
    final String nuevo = (alumno.getStudent().getDni() + "_" + alumno.getStudent().getSurnames() + "_"
        + alumno.getStudent().getFirstName()).replaceAll("[\\\\/:*?\"<>|]", "");
    if (base.isEmpty() || base.equals(nuevo)) {
      return;
    }
    try (Stream<Path> ficheros = Files.list(hoja.getParent())) {
      for (Path fichero : (Iterable<Path>) ficheros::iterator) {
        final String otro = fichero.getFileName().toString();
        if (otro.startsWith(base + ".")) {
          final Path destino = fichero.resolveSibling(nuevo + otro.substring(base.length()));
          if (!Files.exists(destino)) {
            Files.move(fichero, destino);
          }
        }
      }
    } catch (IOException e) {
      throw new ProcessException(e.getLocalizedMessage());
    }
  }

  @Override
  public void linkRecord(StudentCourseId stepId, Long realVersionId) {
    throw new NotImplementedException("método", "ProcessRepository.linkRecord");
  }

  @Override
  public List<ExamStatistics> findStepsByProcess(Exam process) {
    throw new NotImplementedException("método", "ProcessRepository.findStepsByProcess");
  }

  @Override
  public List<ExamStatistics> findStepsById(Long stepId) {
    throw new NotImplementedException("método", "ProcessRepository.findStepsById");
  }

  @Override
  public List<Attachment> findAttachmentsByType(Formula formula) {
    throw new NotImplementedException("método", "ProcessRepository.findAttachmentsByType");
  }

  @Override
  public Correction findLatestStep(Long processId) {
    throw new NotImplementedException("método", "ProcessRepository.findLatestStep");
  }

  @Override
  public File generateReportFile(final Long id, final Exam exam, final Long customReportId, final BigDecimal weight, final int fileNumber, final boolean includePeso) {
    throw new NotImplementedException("método", "ProcessRepository.generateReportFile");
  }

  @Override
  public List<StudentGradeDto> processGroupItems(ProcessListener<String, ?> listener, Long userId, Exam process, List<StudentGradeDto> items, boolean shuffleOptions) {
    throw new NotImplementedException("método", "ProcessRepository.processGroupItems");
  }

  @Override
  public List<File> exportFiles(Exam process, List<Long> elements, boolean shuffleOptions) throws IOException {
    throw new NotImplementedException("método", "ProcessRepository.exportFiles");
  }

  @Override
  public void attachRecord(Exam process, EstadoExamen status) {
    throw new NotImplementedException("método", "ProcessRepository.attachRecord");
  }

  @Override
  public void updateStatus(CourseOption course, Exam detailedProcess, String filterParam, boolean filterByGroup) {
    throw new NotImplementedException("método", "ProcessRepository.updateStatus");
  }

  @Override
  public void saveGroupItems(Long associatedObjectId, String courseName, List<StudentGradeDto> grouppingList) {
    throw new NotImplementedException("método", "ProcessRepository.saveGroupItems");
  }

  @Override
  public List<InterpretationDto> findPagedEntries(int lengthLimit, int employeesPerTutor, String numberName, boolean resetCurrent, boolean hasAccess) {
    throw new NotImplementedException("método", "ProcessRepository.findPagedEntries");
  }

  @Override
  public boolean checkAccess(int lengthLimit, int employeesPerTutor, String numberName, String processName, IdentificationType language, boolean hasAccess, boolean isSubmission) {
    throw new NotImplementedException("método", "ProcessRepository.checkAccess");
  }

  @Override
  public void importRows(CourseOption currentCourse, Exam process, Formula formula, String[][] values, String sheetName, String sheetTemplate) throws Exception {
    throw new NotImplementedException("método", "ProcessRepository.importRows");
  }

  @Override
  public void deleteProcess(Long id) {
    throw new NotImplementedException("método", "ProcessRepository.deleteProcess");
  }

  @Override
  public void cancelProcess(Long id) {
    throw new NotImplementedException("método", "ProcessRepository.cancelProcess");
  }

  @Override
  public Exam createProcessWithDate(Long examId, String name, Date startDate, Integer duration, String description, Formula source) {
    throw new NotImplementedException("método", "ProcessRepository.createProcessWithDate");
  }
}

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
    // Por pregunta (en el orden del modelo 1): alumnos que la acertaron, la dejaron en blanco y la fallaron
    final List<ExamStatistics> estadisticas = new java.util.ArrayList<>();
    for (int[] fila : contarRespuestas(process.getExamId())) {
      estadisticas.add(new ExamStatistics((long) estadisticas.size() + 1, fila[0], fila[1], fila[2]));
    }
    return estadisticas;
  }

  /**
   * Recuentos de las notas de la prueba por pregunta, en el orden del primer modelo: aciertos, blancos, fallos y, a
   * continuación, las veces que se marcó cada opción (en el orden de las opciones del primer modelo).
   */
  private List<int[]> contarRespuestas(final Long idExamen) {
    final Exam examen = entityManager.find(Exam.class, idExamen);
    final List<int[]> recuentos = new java.util.ArrayList<>();
    final ExamModel primero = examen.getModels().stream().min(java.util.Comparator.comparingInt(ExamModel::getCode)).orElse(null);
    if (primero == null) {
      return recuentos;
    }
    final Map<Long, ExamQuestion> preguntas = new HashMap<>();
    examen.getQuestions().forEach(pregunta -> preguntas.put(pregunta.getId(), pregunta));
    final Long[] orden = primero.getConfiguration().getQuestionIds();
    final Map<Long, Integer> posicion = new HashMap<>();
    for (Long id : orden) {
      posicion.put(id, recuentos.size());
      recuentos.add(new int[3 + primero.getConfiguration().getAnswersByQuestion().get(id).length]);
    }
    for (Grade nota : entityManager.createQuery("SELECT n FROM Nota n JOIN FETCH n.correction WHERE n.exam.examId = :idExamen",
        Grade.class).setParameter("idExamen", idExamen).getResultList()) {
      final ExamModel modelo = examen.getModels().stream().filter(m -> m.getCode() == nota.getCorrection().getModel())
          .findFirst().orElse(null);
      final Boolean[][] marcas = nota.getCorrection().getResults();
      if (modelo == null || marcas == null) {
        continue;
      }
      final Long[] ids = modelo.getConfiguration().getQuestionIds();
      for (int i = 0; i < ids.length && i < marcas.length; i++) {
        final int[] fila = recuentos.get(posicion.get(ids[i]));
        final List<Long> opcionesPrimero = java.util.Arrays.asList(primero.getConfiguration().getAnswersByQuestion().get(ids[i]));
        final Long[] opciones = modelo.getConfiguration().getAnswersByQuestion().get(ids[i]);
        boolean marcada = false;
        boolean exacta = true;
        for (int j = 0; j < opciones.length && j < marcas[i].length; j++) {
          final boolean marca = Boolean.TRUE.equals(marcas[i][j]);
          final Long opcion = opciones[j];
          final boolean correcta = preguntas.get(ids[i]).getAnswers().stream()
              .anyMatch(r -> r.getAnswerId().equals(opcion) && r.isCorrect());
          marcada |= marca;
          exacta &= marca == correcta;
          if (marca) {
            fila[3 + opcionesPrimero.indexOf(opciones[j])]++;
          }
        }
        fila[!marcada ? 1 : exacta ? 0 : 2]++;
      }
    }
    return recuentos;
  }

  @Override
  public List<ExamStatistics> findStepsById(Long stepId) {
    // Totales por pregunta con las veces que se marcó cada opción (A, B, C... del modelo 1)
    final List<ExamStatistics> totales = new java.util.ArrayList<>();
    for (int[] fila : contarRespuestas(stepId)) {
      final Integer[] opciones = new Integer[fila.length - 3];
      for (int j = 0; j < opciones.length; j++) {
        opciones[j] = fila[3 + j];
      }
      totales.add(new ExamStatistics((long) totales.size() + 1, fila[0], fila[1], fila[2], opciones));
    }
    return totales;
  }

  @Override
  public List<Attachment> findAttachmentsByType(Formula formula) {
    // Los criterios de corrección no guardan adjuntos en este esquema (no hay tabla de adjuntos): sin página de resumen
    return new java.util.ArrayList<>();
  }

  @Override
  public Correction findLatestStep(Long processId) {
    throw new NotImplementedException("método", "ProcessRepository.findLatestStep");
  }

  @Override
  public File generateReportFile(final Long id, final Exam exam, final Long customReportId, final BigDecimal weight, final int fileNumber, final boolean includePeso) {
    // id: centro (su logo); customReportId: nota; weight: nota mostrada; fileNumber: modelo; includePeso: marcar
    // las respuestas acertadas y falladas
    final Grade nota = entityManager.find(Grade.class, customReportId);
    final Correction correccion = nota.getCorrection();
    final app.exam.Student alumno = nota.getStudentCourse().getStudent();
    final Exam examen = entityManager.find(Exam.class, exam.getExamId());
    final StringBuilder html = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
        + "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>").append(xml(examen.getDescription()))
        .append("</title><style>td, th { border: 1px solid #999; padding: 2px 6px; text-align: center; }"
            + " .acierto { background: #c8f0c8; } .fallo { background: #f4c0c0; }</style></head><body>");
    try {
      final Path carpeta = Files.createTempDirectory("tcap_notas");
      final app.exam.Center centro = id == null ? null : entityManager.find(app.exam.Center.class, id);
      if (centro != null && centro.getLogo() != null && centro.getLogo().getImagen() != null) {
        html.append("<p><img src=\"").append(imagen(carpeta, "logo.png", centro.getLogo().getImagen())).append("\" height=\"60\"/></p>");
      }
      html.append("<h2>").append(xml(examen.getDescription())).append(examen.getDate() == null ? "" : " (" + examen.getDate() + ")")
          .append("</h2><p>").append(xml(alumno.getSurnames() + ", " + alumno.getFirstName() + " (" + alumno.getDni() + ")"))
          .append("</p><p><b>").append(Misc.getBundle("Notas.nota")).append(": ")
          .append((weight == null ? nota.getScore() : weight).setScale(2, java.math.RoundingMode.HALF_UP).toPlainString())
          .append("</b> - ").append(Misc.getBundle("Notas.modelo")).append(' ').append(fileNumber);
      if (correccion != null) {
        html.append(" - ").append(Misc.getBundle("Notas.aciertos")).append(' ').append(correccion.getHits())
            .append(", ").append(Misc.getBundle("Notas.fallos")).append(' ').append(correccion.getMisses())
            .append(", ").append(Misc.getBundle("Notas.blancos")).append(' ').append(correccion.getBlanks()).append("</p>");
        html.append(tablaRespuestas(examen, fileNumber, correccion.getResults(), includePeso));
        if (correccion.getImage() != null && correccion.getImage().getImagen() != null) {
          html.append("<p><img src=\"").append(imagen(carpeta, "hoja.png", correccion.getImage().getImagen())).append("\"/></p>");
        }
      } else {
        html.append("</p>");
      }
      html.append("</body></html>");
      final File fichero = carpeta.resolve((examen.getDescription() + "_" + alumno.getDni()).replaceAll("[\\\\/:*?\"<>| ]", "_") + ".html").toFile();
      Files.writeString(fichero.toPath(), html, java.nio.charset.StandardCharsets.UTF_8);
      return fichero;
    } catch (IOException e) {
      throw new ProcessException(e.getLocalizedMessage(), e);
    }
  }

  /** Tabla de la hoja: por pregunta del modelo, las letras marcadas, las correctas y si acertó, falló o la dejó en blanco. */
  private static String tablaRespuestas(final Exam examen, final int modelo, final Boolean[][] marcas, final boolean marcar) {
    final ExamModel plantilla = examen.getModels().stream().filter(m -> m.getCode() == modelo).findFirst().orElse(null);
    if (plantilla == null || marcas == null) {
      return "";
    }
    final Map<Long, ExamAnswer> respuestas = new HashMap<>();
    examen.getQuestions().forEach(p -> p.getAnswers().forEach(r -> respuestas.put(r.getAnswerId(), r)));
    final StringBuilder tabla = new StringBuilder("<table><tr><th>#</th><th>").append(Misc.getBundle("Notas.marcadas"))
        .append("</th><th>").append(Misc.getBundle("Notas.correctas")).append("</th></tr>");
    final Long[] ids = plantilla.getConfiguration().getQuestionIds();
    for (int i = 0; i < ids.length && i < marcas.length; i++) {
      final Long[] orden = plantilla.getConfiguration().getAnswersByQuestion().get(ids[i]);
      final StringBuilder marcadas = new StringBuilder();
      final StringBuilder correctas = new StringBuilder();
      for (int j = 0; j < orden.length; j++) {
        if (j < marcas[i].length && Boolean.TRUE.equals(marcas[i][j])) {
          marcadas.append((char) ('A' + j));
        }
        if (respuestas.get(orden[j]).isCorrect()) {
          correctas.append((char) ('A' + j));
        }
      }
      final String clase = !marcar || marcadas.length() == 0 ? "" : marcadas.toString().equals(correctas.toString()) ? "acierto" : "fallo";
      tabla.append("<tr class=\"").append(clase).append("\"><td>").append(i + 1).append("</td><td>").append(marcadas)
          .append("</td><td>").append(correctas).append("</td></tr>");
    }
    return tabla.append("</table>").toString();
  }

  /** Escribe la imagen en la carpeta del fichero y devuelve su dirección. */
  private static String imagen(final Path carpeta, final String nombre, final byte[] bytes) throws IOException {
    return Files.write(carpeta.resolve(nombre), bytes).toUri().toString();
  }

  /** Texto escapado para XHTML. */
  private static String xml(final String texto) {
    return texto == null ? "" : texto.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }

  @Override
  public List<StudentGradeDto> processGroupItems(ProcessListener<String, ?> listener, Long userId, Exam process, List<StudentGradeDto> items, boolean shuffleOptions) {
    throw new NotImplementedException("método", "ProcessRepository.processGroupItems");
  }

  @Override
  public List<File> exportFiles(Exam process, List<Long> elements, boolean shuffleOptions) throws IOException {
    // elements: notas; shuffleOptions: marcar las respuestas
    final List<File> ficheros = new java.util.ArrayList<>();
    for (Long idNota : elements) {
      final Grade nota = entityManager.find(Grade.class, idNota);
      ficheros.add(generateReportFile(nota.getStudentCourse().getCourse().getSubject().getCenter().getId(), process, idNota,
          nota.getScore(), nota.getCorrection() == null ? 1 : nota.getCorrection().getModel(), shuffleOptions));
    }
    return ficheros;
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

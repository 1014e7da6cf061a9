package com.midanix.tcap.db.repository;

import app.alumnos.importacion.AnswerSheetHeaderDialog;
import app.alumnos.importacion.PdfSheetGenerator;
import app.alumnos.importacion.ProcessReport;
import app.alumnos.importacion.QuestionDto;
import app.answersheet.AnswerSheetLayout;
import app.attachment.Attachment;
import app.bean.HeaderTemplateBean;
import app.dto.CourseOption;
import app.dto.ExamSession;
import app.dto.ExamStatistics;
import app.dto.InterpretationDto;
import app.dto.StudentDto;
import app.dto.StudentGradeDto;
import app.enums.EstadoExamen;
import app.enums.ExamSettings;
import app.enums.FileFormat;
import app.enums.IdentificationType;
import app.enums.SheetLanguage;
import app.enums.TipoPregunta;
import app.exam.Correction;
import app.exam.Exam;
import app.exam.ExamModel;
import app.exam.Formula;
import app.exam.StudentCourseId;
import app.exam.Topic;
import app.exam2.ExamUtils;
import app.exam2.ExamUtils.SheetTemplate;
import app.exam3.ExamResult;
import com.midanix.base.exception.InfrastructureException;
import com.midanix.base.exception.NotImplementedException;
import com.midanix.base.exception.ProcessException;
import com.midanix.base.tool.FileMisc;
import com.midanix.base.tool.ProcessListener;
import com.midanix.tcap.gui.main.TCap;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * Motor de generación y corrección de exámenes: pendiente de las tareas que lo necesitan.
 * <p>
 * Existe para que Spring Data encuentre la implementación del fragmento y no intente derivar consultas de estos nombres;
 * cada método avisa de que no está implementado todavía.
 */
public class ProcessRepositoryImpl implements ProcessRepository {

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
    // Hoja dinámica: preguntas, respuestas, columnas y preguntas por columna del formulario; si no, las de la plantilla
    final boolean dinamica = origin != null && origin > 0 && width != null && width > 0 && height != null && height > 0
        && rotationAxis != null && rotationAxis > 0;
    final int preguntas = dinamica ? origin : template.getQuestions();
    final int respuestas = dinamica ? width : template.getLetters().length();
    final int preguntasColumna = dinamica ? rotationAxis : template.getQuestionsPerColumn();
    // Una hoja por código de barras, por alumno del curso (o los seleccionados) o una hoja en blanco
    final List<String[]> hojas = new ArrayList<>();
    if (headers != null) {
      headers.forEach(codigo -> hojas.add(new String[] { codigo[0], null }));
    } else if (version != null) {
      final List<StudentDto> alumnos = enabledUsers != null ? enabledUsers
          : TCap.springContext.getBean(AlumnoCursoRepository.class).findDtosByCurso(version);
      alumnos.stream().filter(StudentDto::isSelected).forEach(a -> hojas.add(new String[] { a.getDni(), a.getFullName() }));
    } else {
      hojas.add(new String[] { null, null });
    }
    try (PDDocument documento = new PDDocument()) {
      final AnswerSheetLayout hoja = new AnswerSheetLayout(documento, language, buildSheetHeader(headerDTO, reportTitle));
      for (final String[] h : hojas) {
        hoja.addSheet(dateType == IdentificationType.CODIGO_BARRAS ? h[0] : null, h[1], preguntas, respuestas, preguntasColumna,
            (dinamica ? SheetTemplate.DINAMICA : template) + " " + preguntas + " x " + "ABCDE".substring(0, respuestas) + " - "
            + (hojas.indexOf(h) + 1) + "/" + hojas.size());
      }
      documento.save(author);
    } catch (final IOException e) {
      throw new InfrastructureException(e);
    }
    return List.of(author);
  }

  /** Cabecera de las hojas: la imagen elegida, el banner de los textos y el logo, o la cabecera por defecto. */
  private static File buildSheetHeader(final HeaderTemplateBean cabecera, final String logo) throws IOException {
    if (cabecera.isSelected()) {
      return AnswerSheetHeaderDialog.buildHeaderFile(cabecera.getSelectedImage());
    }
    if (cabecera.getText1() == null && cabecera.getText2() == null && logo == null) {
      final File defecto = FileMisc.createSessionFile("header", "jpg");
      try (InputStream in = AnswerSheetHeaderDialog.class.getResourceAsStream("/img/plantillas/cabecera.jpg")) {
        Files.copy(in, defecto.toPath(), StandardCopyOption.REPLACE_EXISTING);
      }
      return defecto;
    }
    return new PdfSheetGenerator(FileMisc.createSessionFile("header", "jpg").getPath(), cabecera.getText1(), cabecera.getText2(),
        ExamUtils.createFont(cabecera.isBold1(), cabecera.isItalic1(), cabecera.getFont1(), cabecera.getSize1()),
        ExamUtils.createFont(cabecera.isBold2(), cabecera.isItalic2(), cabecera.getFont2(), cabecera.getSize2()),
        cabecera.isCentered1(), cabecera.isCentered2(), logo == null ? null : ImageIO.read(new File(logo))).writeBannerImage();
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
    throw new NotImplementedException("método", "ProcessRepository.executeProcess");
  }

  @Override
  public ProcessReport executeProcessSimple(ProcessListener<String, ?> listener, CourseOption option, Exam process, String reportTitle, IdentificationType dateType, SheetTemplate sheetTemplate, Formula statType, boolean withColumn, boolean column, boolean withExam, boolean exam) throws ProcessException {
    throw new NotImplementedException("método", "ProcessRepository.executeProcessSimple");
  }

  @Override
  public ProcessReport executeWithGroups(CourseOption option, Exam process, Formula formula, boolean withProject, boolean withMerit, List<ExamResult> groupList) throws ProcessException {
    throw new NotImplementedException("método", "ProcessRepository.executeWithGroups");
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

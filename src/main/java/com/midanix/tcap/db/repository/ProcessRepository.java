/*
 * Declares the data-access contract for exam processes: building, filtering and saving question
 * lists, querying exam sessions by state, turning grade maps into tables, rows and report files,
 * and running, linking and cancelling processes. Callers of the long-running operations pass a
 * ProcessListener. Transactions are read-only by default. Methods that change stored data carry
 * their own read-write annotation.
 */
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
import app.enums.EstadoExamen;
import app.enums.ExamSettings;
import app.enums.FileFormat;
import app.enums.IdentificationType;
import app.enums.SheetLanguage;
import app.enums.TipoPregunta;
import app.exam.Correction;
import app.exam.Exam;
import app.exam.Formula;
import app.exam.ExamModel;
import app.exam.StudentCourseId;
import app.exam.Topic;
import app.exam2.ExamUtils.SheetTemplate;
import app.exam3.ExamResult;
import com.midanix.base.exception.ProcessException;
import com.midanix.base.tool.ProcessListener;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.transaction.annotation.Transactional;

@Transactional(readOnly = true)
public interface ProcessRepository {
  
  /**
   * Annotated separately so the save runs read-write; without it the type-level read-only setting
   * would apply.
   */
  @Transactional
  void saveProcessDetails(List<QuestionDto> processList,
      List<ExamSettings> excludedUserIds, boolean preserveOrder);
  
  /**
   * Unlike findProcesses, this takes an existing questions list and declares the checked
   * ProcessException, which callers must catch or rethrow.
   */
  List<QuestionDto> filterProcesses(Long resourceId, TipoPregunta questionType,
      List<QuestionDto> questions, Set<Topic> topics, List<ExamSettings> excludedUserIds,
      int limit, Date startDate, boolean preserveOrder) throws ProcessException;
  
  List<QuestionDto> findProcesses(Long resourceId, TipoPregunta questionType,
      Set<Topic> topics, List<ExamSettings> excludedUserIds, int limit, Date startDate,
      boolean preserveOrder);
  
  /**
   * Returns the created Exam in a read-write transaction. The final on preserveOrder has no effect
   * on implementing classes, since parameter modifiers are not part of a method's signature.
   */
  @Transactional
  Exam createProcess(Long resourceId, String autor, Formula formula,
      Date startDate, List<QuestionDto> processList, List<ExamSettings> excludedUserIds,
      Integer maxValue, final boolean preserveOrder);
  
  /**
   *
   * <p>Retrieves the records whose state is one of the provided codes.
   */
  List<ExamSession> findRecordsByCodes(Long examId, EstadoExamen... codes);
  /**
   * Narrows findRecordsByCodes by codigoCurso. With varargs, a call with no codes passes an empty
   * array, not null.
   */
  List<ExamSession> findRecordsByCodesForOwner(Long examId, Long codigoCurso, EstadoExamen... codes);
  /**
   *
   * <p>Retrieves the records of the question type whose state is one of the provided codes.
   */
  List<ExamSession> findRecordsByFilter(Long examId, Long codigoCurso, TipoPregunta questionType, EstadoExamen... codes);
  
  List<QuestionDto> buildProcessList(final Map<Long, QuestionDto> gradesMap,
      final ExamModel template, boolean excludeDeleted, boolean doSort,
      boolean includeFinalScore);
  
  /**
   * Returns a two-dimensional String array, one inner array per row.
   */
  String[][] exportProcessTable(Exam process);
  
  /**
   * Boxed Integer elements, so any entry may be null.
   */
  Integer[] getStatusCodes(Long examId);
  
  Map<Long, QuestionDto> mapProcessesById(Long process, Exam templateProcess,
      TipoPregunta questionType, boolean doSort);
  
  List<String[]> buildRows(final Map<Long, QuestionDto> grades,
      final ExamModel template);
  
  Object[][] normalizeRows(final Object[][] rows);
  
  BigDecimal[] sumColumn(final Object[][] rows, final String columnName);
  
  List<String> listReportValues(IdentificationType dateType,
      SheetTemplate template, HeaderTemplateBean headerDTO, String reportTitle,
      FileFormat format, SheetLanguage language, String author, Long version,
      List<StudentDto> enabledUsers, final List<String[]> headers, Integer origin,
      Integer width, Integer height, Integer rotationAxis);
  List<String> listFilteredValues(String courseCode,
      HeaderTemplateBean headerDTO, String reportTitle, FileFormat format,
      SheetLanguage language, String author, List<String[]> columnFilter);
  
  /**
   * Runs read-write, unlike every other find method in this interface, which all inherit the
   * read-only default.
   */
  @Transactional
  Correction findProcessStep(Exam process, Long version, int stepIndex);
  
  /**
   * The listener's second type argument is a wildcard, so a listener of any second type is
   * accepted as long as its first is String.
   */
  @Transactional
  void runProcess(ProcessListener<String, ?> listener, Exam process);
  
  /**
   * Takes origin, width, height and rotationAxis, which executeProcessSimple leaves out; otherwise
   * the two share the same parameters and checked exception.
   */
  @Transactional
  ProcessReport executeProcess(ProcessListener<String, ?> listener, CourseOption option,
      Exam process, String reportTitle, IdentificationType dateType,
      SheetTemplate sheetTemplate, Integer origin, Integer width, Integer height,
      Integer rotationAxis, Formula statType, boolean withColumn, boolean column,
      boolean withExam, boolean exam) throws ProcessException;
  
  @Transactional
  ProcessReport executeProcessSimple(ProcessListener<String, ?> listener,
      CourseOption option, Exam process, String reportTitle, IdentificationType dateType,
      SheetTemplate sheetTemplate, Formula statType, boolean withColumn, boolean column,
      boolean withExam, boolean exam) throws ProcessException;
  
  /**
   * Read-write, and it declares ProcessException like the other execute methods.
   */
  @Transactional
  ProcessReport executeWithGroups(CourseOption option, Exam process, Formula formula,
      boolean withProject, boolean withMerit, List<ExamResult> groupList) throws ProcessException;
  
  @Transactional
  void linkRecord(StudentCourseId stepId, Long realVersionId);
  
  List<ExamStatistics> findStepsByProcess(Exam process);
  
  List<ExamStatistics> findStepsById(Long stepId);
  
  List<Attachment> findAttachmentsByType(Formula formula);
  
  /**
   *
   * <p>Retrieves the last step.
   */
  Correction findLatestStep(Long processId);
  
  File generateReportFile(final Long id, final Exam exam, final Long customReportId,
      final BigDecimal weight, final int fileNumber, final boolean includePeso);
  
  List<StudentGradeDto> processGroupItems(ProcessListener<String, ?> listener,
      Long userId, Exam process, List<StudentGradeDto> items, boolean shuffleOptions);
  
  /**
   * Declares IOException, so callers must handle file-writing failures.
   */
  List<File> exportFiles(Exam process, List<Long> elements, boolean shuffleOptions) throws IOException;
  
  @Transactional
  void attachRecord(Exam process, EstadoExamen status);
  
  /**
   * Has no annotation of its own, so it runs under the type-level read-only transaction.
   */
  void updateStatus(CourseOption course, Exam detailedProcess, String filterParam, boolean filterByGroup);
  /**
   * Read-write, unlike processGroupItems, which inherits the read-only default.
   */
  @Transactional
  void saveGroupItems(Long associatedObjectId, String courseName, List<StudentGradeDto> grouppingList);
  List<InterpretationDto> findPagedEntries(int lengthLimit, int employeesPerTutor, String numberName,
		  boolean resetCurrent, boolean hasAccess);
  boolean checkAccess(int lengthLimit, int employeesPerTutor, String numberName,
		  String processName, IdentificationType language, boolean hasAccess, boolean isSubmission);
  /**
   * Declares the broad Exception type, so callers must catch or declare Exception itself. Like
   * updateStatus, it runs under the read-only default.
   */
  void importRows(CourseOption currentCourse, Exam process, Formula formula,
		  String[][] values, String sheetName, String sheetTemplate) throws Exception;
  
  /**
   * Runs in its own read-write transaction, as does cancelProcess below.
   */
  @Transactional
  void deleteProcess(Long id);
  @Transactional
  void cancelProcess(Long id);
  /**
   * Read-write; duration is boxed, so callers may pass null.
   */
  @Transactional
  Exam createProcessWithDate(Long examId, String name, Date startDate, Integer duration, String description, Formula source);
}

/*
 * Mutable record of one student's exam result: the overall grade, answer counts, contact data and
 * up to twelve per-page grades. One constructor takes the barcode, model and counts and leaves the
 * student and exam ids null; the other takes those ids and zeroes the counts. setPageGrade fills
 * per-page grades and formatPageGrade reads them back. That formatting and getGradeRounded both
 * take the decimal count from the ExamConfig singleton. maxPage is static, so every instance
 * shares it.
 */
package app.dto;

import com.midanix.base.tool.MiscBase;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;

import app.exam2.ExamConfig;
import app.exam2.ExamUtils;
import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode
@AllArgsConstructor
public final class StudentGradeDto implements Serializable {

    private static final long serialVersionUID = 5298970647013344479L;

    /**
     * Size of every grades array; setPageGrade does not store pages at this index or above.
     */
    private static final int PAGE_COUNT = 12;

    /**
     * Starts at PAGE_COUNT and changes only in setPageGrade, which can only raise it.
     */
    private static int maxPage = PAGE_COUNT;

    private BigDecimal grade;
    private final Integer identifier;
    private final Long studentId;
    private final Long examId;
    private final Long gradeId;
    private String dni;
    private final String barcode;
    private boolean sendEmail;
    private Integer model;
    private Integer hits;
    private Integer blanks;
    private Integer faults;
    /**
     * With no setter, only setPageGrade writes this array, which stays null until its first call.
     */
    @Setter(AccessLevel.NONE)
    private BigDecimal[] grades;
    private String name;
    private String surnames;
    private String comparable;
    private String email;
    private String error;

    public StudentGradeDto(String dni, Integer identificador, String nombre, String apellidos, boolean enviarCorreo, String correo, Long idNota, BigDecimal nota,
                           String codigoBarras, Integer modelo, Integer aciertos, Integer blancos, Integer fallos) {
        super();
        this.dni = dni;
        this.identifier = identificador;
        this.name = nombre;
        this.surnames = apellidos;
        this.sendEmail = enviarCorreo;
        this.email = correo;
        this.gradeId = idNota;
        this.grade = nota;
        this.barcode = codigoBarras;
        this.model = modelo;
        this.hits = aciertos;
        this.blanks = blancos;
        this.faults = fallos;
        studentId = null;
        examId = null;
    }

    /**
     * The model and counts start at zero, sendEmail at false, and identifier, gradeId, barcode and
     * email at null.
     */
    public StudentGradeDto(Long idAlumno, String dni, String nombre, String apellidos, BigDecimal nota, Long idExamen) {
        super();
        this.studentId = idAlumno;
        this.dni = dni;
        this.name = nombre;
        this.surnames = apellidos;
        this.grade = nota;
        barcode = null;
        examId = idExamen;
        identifier = null;
        gradeId = null;
        email = null;
        sendEmail = false;
        model = 0;
        hits = 0;
        blanks = 0;
        faults = 0;
    }

    public String getFullName() {
        return ExamUtils.replaceNamePlaceholders(surnames, name);
    }

    // The address is only exposed when sending email is enabled.
    public String getEmail() {
        return sendEmail ? email : null;
    }

    /**
     * The 12-slot array is allocated on the first call. Page 3 goes into slot 3. Page 15 is not
     * stored, and with maxPage at 12 it raises maxPage to 15. A null page throws on unboxing, and
     * a negative page throws an index error.
     */
    public void setPageGrade(Integer page, BigDecimal nota) {
        if (grades == null) {
            grades = new BigDecimal[PAGE_COUNT];
        }
        if (page < PAGE_COUNT) {
            grades[page] = nota;
        } else if (page >= maxPage) {
            maxPage = page;
        }
    }

    /**
     * Returns null when no page grade was ever set, when page is null or when it is 12 or more; an
     * unset slot passes null to formatNumber.
     */
    public String formatPageGrade(Integer page) {
        if ((grades == null) || (page == null) || (page >= grades.length)) {
            return null;
        } else {
            return MiscBase.formatNumber(ExamConfig.getInstance().getGradeDecimals(), grades[page]);
        }
    }

    /**
     * Rounds half up, e.g. 6.845 gives 6.85 at 2 decimals and 6.8 at 1; a null grade stays null.
     */
    public BigDecimal getGradeRounded() {
        return grade == null ? null : grade.setScale(ExamConfig.getInstance().getGradeDecimals(), RoundingMode.HALF_UP);
    }

    /**
     * Reads the address through getEmail, so it prints as null whenever sendEmail is false.
     */
    @Override
    public String toString() {
        return "AlumnoNotaDto(nota=" + getGrade() + ", identificador=" + getIdentifier() + ", idAlumno=" + getStudentId() + ", idExamen=" + getExamId()
                + ", idNota=" + getGradeId() + ", dni=" + getDni() + ", codigoBarras=" + getBarcode() + ", enviarCorreo=" + isSendEmail() + ", modelo="
                + getModel() + ", aciertos=" + getHits() + ", blancos=" + getBlanks() + ", fallos=" + getFaults() + ", notas="
                + Arrays.deepToString(getGrades()) + ", nombre=" + getName() + ", apellidos=" + getSurnames() + ", comparable=" + getComparable()
                + ", correo=" + getEmail() + ", error=" + getError() + ")";
    }
}

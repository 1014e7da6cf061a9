package app.exam;

import com.midanix.base.tool.MiscBase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ForeignKey;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MapsId;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.envers.NotAudited;

/**
 * Clase que modela la asociacion entre la entidad Alumno y Curso incluyendo las notas conseguidas por cada alumno<br>
 * en los diferentes examenes de cada curso y las observaciones del alumno correspondientes al curso<br>
 * <br>
 * @see java.io.Serializable
 * @see javax.persistence.Entity
 * @see javax.persistence.Table
 * @see javax.persistence.EmbeddedId
 * @see javax.persistence.ManyToOne
 * @see javax.persistence.FetchType
 * @see javax.persistence.JoinColumn
 * @see javax.persistence.MapsId
 * @see javax.persistence.OneToMany
 * @see javax.persistence.CascadeType
 * @see lombok.Builder
 * @see lombok.Getter
 * @see lombok.NoArgsConstructor
 * @see lombok.Setter
 **/
@Entity(name = "AlumnoCurso")
@Table(name = "alumno_curso")
@org.hibernate.annotations.Table(
        appliesTo = "alumno_curso",
        comment = "Alumno/s que hay en el Sistema + Curso/s a los que pertenece cada uno"
)
@Getter
@Setter
@Builder(setterPrefix = "set")
@AllArgsConstructor
@NoArgsConstructor
public class StudentCourse implements Serializable {


    /**
     * Keep this value fixed so that serialized instances stay compatible across class changes.
     */
    private static final long serialVersionUID = 6817322916844408094L;


    /**
     * Identificador de la asociacion entre el alumno y el curso, incluye el id del alumno y el curso
     */
    @EmbeddedId
    private StudentCourseId id;


    /**
     * Alumno relacionado con el curso
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(
            name = "alumno_id",
            updatable = false,
            nullable = false,
            foreignKey = @ForeignKey(name = "aluc_fk_alumno")
    )
    @MapsId(value = "alumnoId")
    @NotNull
    private Student alumno;


    /**
     * Curso relacionado con el alumno
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(
            name = "curso_id",
            updatable = false,
            nullable = false,
            foreignKey = @ForeignKey(name = "aluc_fk_curso")
    )
    @MapsId(value = "cursoId")
    @NotNull
    private Course curso;


    /**
     * Conjunto de notas que tiene un alumno de un curso
     */
    @OneToMany(
            mappedBy = "studentCourse",
            cascade = {CascadeType.PERSIST, CascadeType.MERGE}
    )
    @NotAudited
    @Builder.Default
    @Setter(AccessLevel.NONE)
    private Set<Grade> notas = new HashSet<>();


    /**
     * Observaciones del alumno en referencia al curso
     */
    @Column(name = "observaciones", length = 512)
    @Size(max = 512)
    private String observaciones;


    /**
     * Constructor que crea un alumno/curso
     */
    public StudentCourse(final Student alumno, final Course curso) {

        // Both arguments must be non-null, because their ids are read immediately below.
        this.alumno = alumno;

        this.curso = curso;

        // @MapsId derives the key columns from alumno and curso. An entity that has not been
        // persisted yet gives a null part in this key.
        this.id = new StudentCourseId(alumno.getId(), curso.getId());

    }


    /**
     * The English-named accessors below read and write the same fields as the Lombok accessors
     * with Spanish names.
     */
    public Student getStudent() {
        return alumno;
    }

    public Course getCourse() {
        return curso;
    }

    public String getObservations() {
        return observaciones;
    }

    public void setObservations(final String observations) {
        this.observaciones = observations;
    }

    /**
     * Agregar una nota al alumno/curso
     * @param nota nueva nota del alumno
     */
    public void addGrade(final Grade nota) {

        // An empty set is replaced by a new HashSet just as a null one is.
        if ((this.notas == null) || this.notas.isEmpty()) {
            this.notas = new HashSet<>();
        }

        this.notas.add(nota);

        // Grade owns the relation (mappedBy = "studentCourse"), so only this back-reference is
        // stored.
        nota.setStudentCourse(this);

    }


    /**
     * Borrar una nota al alumno/Curso
     * @param nota nota del alumno
     */
    public void removeGrade(final Grade nota) {
        // Cascade covers only PERSIST and MERGE, with no orphanRemoval, so the grade is unlinked
        // but not deleted.
        this.notas.remove(nota);
        nota.setStudentCourse(null);
    }


    /**
     * Obtener las notas de los examenes que ha tenido el alumno en el curso ordenadas por examen y, a igualdad,
     * por el id de la nota<br>
     * @return sortedGrades ordenadas
     */
    public List<Grade> getSortedGrades() {
        // A new list is returned in every case, so callers can modify or sort it without touching
        // notas.
        if (this.notas.isEmpty()) {
            return new ArrayList<>();
        }
        ArrayList<Grade> sortedGrades = new ArrayList<>(this.notas);
        Collections.sort(
                sortedGrades,
                (first, second) -> {
                    if (first == second) {
                        return 0;
                    }
                    // When either exam is null, the order comes from MiscBase.compareObject, and
                    // getSortValue() is never called on the null exam.
                    if ((first.getExam() == null) || (second.getExam() == null)) {
                        return MiscBase.compareObject(first.getExam(), second.getExam());
                    }
                    int diff = MiscBase.compare(first.getExam().getSortValue(), second.getExam().getSortValue());
                    // Ties on the exam's sort value are broken by grade id. For example, sort
                    // values 2, 1, 1 with ids 5, 9, 3 give the order (1,3), (1,9), (2,5).
                    return diff == 0 ? MiscBase.compare(first.getId(), second.getId()) : diff;
                }
        );
        return sortedGrades;
    }


    /**
     * Mergear las notas de los examenes del alumno en el curso<br>
     * @param set nuevas notas
     */
    public void mergeGrades(final Set<Grade> set) {
        // Afterwards notas holds exactly the elements of set, and an instance already held is kept
        // over an equal one from set. For example, {a,b} merged with {b,c} becomes {a,b,c} and
        // then {b,c}. The back-references of added or dropped grades are left unchanged.
        if ((this.notas == null) || this.notas.isEmpty()) {
            this.notas = new HashSet<>(set);
            return;
        }
        this.notas.addAll(set);
        this.notas.retainAll(set);
    }


    /**
     * @see java.lang.Object#hashCode()
     * Redefinicion del metodo hashCode utilizando los campos del alumno y del curso
     */
    @Override
    public int hashCode() {
        // The hash uses the associations rather than id, so it stays the same before the key is
        // filled in. Do not reassign alumno or curso while the instance sits in a hashed set.
        return Objects.hash(this.alumno, this.curso);
    }


    /**
     * @see java.lang.Object#equals(java.lang.Object)
     * Redefinicion del metodo equals comprobando si los objetos son de la misma clase y comparando los campos del
     * alumno y el curso
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }

        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }

        StudentCourse that = (StudentCourse) o;

        // The other side is read through its getters, so a proxy argument answers with its loaded
        // values.
        if (!Objects.equals(this.alumno, that.getAlumno())) {
            return false;
        }

        return Objects.equals(this.curso, that.getCurso());
    }


    /**
     * Representacion textual con el id y las observaciones
     */
    @Override
    public String toString() {
        // The lazy alumno, curso and notas are left out, so printing does not load them.
        return "AlumnoCurso(id=" + this.getId() + ", observaciones=" + this.getObservaciones() + ")";
    }

    public static class StudentCourseBuilder {

        /**
         * These aliases forward to the set-prefixed setters generated by Lombok.
         */
        public StudentCourseBuilder setStudent(final Student student) {
            return setAlumno(student);
        }

        public StudentCourseBuilder setCourse(final Course course) {
            return setCurso(course);
        }

        @Override
        public String toString() {
            return "AlumnoCurso.AlumnoCursoBuilder(id=" + this.id + ", alumno=" + this.alumno + ", curso=" + this.curso
                    + ", notas$value=" + this.notas$value + ", observaciones=" + this.observaciones + ")";
        }
    }

}

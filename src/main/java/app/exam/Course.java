/*
 * Maps a course row that is unique per code and subject, with its term, an optional group, and two
 * one-to-many collections of exams and topics whose foreign keys sit on the child side. The add
 * and remove helpers change the collection and the child's back reference together, because only
 * the child's reference is written to the database. Hashing and equality use subject plus code,
 * the same pair as the unique constraint. English-named accessors and builder setters forward to
 * the Spanish-named fields, so both naming styles reach the same state.
 */
package app.exam;

import com.midanix.base.tool.MiscBase;

import app.enums.Group;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ForeignKey;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.Check;
import org.hibernate.annotations.ColumnDefault;
import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;
import org.hibernate.annotations.OptimisticLockType;
import org.hibernate.annotations.OptimisticLocking;
import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;
import org.hibernate.envers.NotAudited;

/**
 * Información del curso.
 */
@Builder(setterPrefix = "set")
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
@DynamicInsert
@DynamicUpdate
@Entity(name = "Curso")
@org.hibernate.annotations.Table(appliesTo = "curso",
        comment = "Información del curso")
@Check(constraints = "cuatrimestre IN ('0', '1', '2')")
@OptimisticLocking(type = OptimisticLockType.DIRTY)
@Table(name = "curso", indexes = @Index(name = "cur_idx_asignatura", columnList = "asignatura_id"),
        uniqueConstraints = @UniqueConstraint(name = "cur_unq_codigo_asignatura", columnNames = {"codigo", "asignatura_id"}))
public class Course implements Serializable, Cloneable {
    /** Número de serie. */
    private static final @Transient long serialVersionUID = -1556520611763127408L;

    /**
     * Obtiene el id.
     *
     * @return id.
     */
    @Id
    @Column(updatable = false, nullable = false)
    @SequenceGenerator(name = "cursoSequence", sequenceName = "cur_sequence", allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "cursoSequence")
    @ColumnDefault(value = "(next value for cur_sequence)")
    @Setter(AccessLevel.NONE)
    private Long id;

    /**
     * Obtiene el código del curso.
     *
     * @param codigo nuevo código del curso.
     * @return código del curso.
     */
    @NotNull()
    @Size(max = 30)
    @Column(name = "codigo", nullable = false, length = 30)
    private String codigo;

    /**
     * Obtiene el cuatrimestre.
     *
     * @param cuatrimestre nuevo cuatrimestre.
     * @return cuatrimestre.
     */
    @NotNull()
    @Type(type = "com.midanix.base.type.EnumType", parameters = {
            @Parameter(name = "enumClass", value = "app.enums.Group")})
    @ColumnDefault(value = "'0'")
    @Column(name = "cuatrimestre", nullable = false, length = 1)
    private @Builder.Default Group cuatrimestre = Group.ANUAL;

    /**
     * Obtiene los exámenes.
     *
     * @return exámenes.
     */
    @NotAudited()
    @OneToMany(mappedBy = "course", cascade = {CascadeType.PERSIST, CascadeType.MERGE})
    private final @Builder.Default Set<Exam> examenes = new HashSet<>();

    /**
     * Obtiene los temas.
     *
     * @return temas.
     */
    @NotAudited()
    @OneToMany(mappedBy = "curso", cascade = {CascadeType.PERSIST, CascadeType.MERGE},
            orphanRemoval = true)
    private final @Builder.Default Set<Topic> temas = new HashSet<>();

    /**
     * Obtiene la asignatura.
     *
     * @param asignatura nueva asignatura.
     * @return asignatura.
     */
    @NotAudited()
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "asignatura_id", referencedColumnName = "id", foreignKey =
            @ForeignKey(name = "cur_fk_asignatura"))
    private Subject asignatura;

    /**
     * Obtiene el grupo.
     *
     * @param grupo nuevo grupo.
     * @return grupo.
     */
    @NotAudited()
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "grupo_id", referencedColumnName = "id", foreignKey = @ForeignKey(name =
            "cur_fk_grupo"))
    private CourseGroup grupo;

    /** Añade un examen al curso, manteniendo la coherencia de la relación bidireccional. */
    public void addExam(final Exam examen) {
        // The set is the mappedBy side, so adding here only changes the in-memory view; the
        // setCourse call that follows is what gives the exam its foreign key on flush.
        this.examenes.add(examen);
        examen.setCourse(this);
    }

    /** Borra un examen del curso, manteniendo la coherencia de la relación bidireccional. */
    public void removeExam(final Exam examen) {
        // Exams have no orphan removal, so a removed exam is not deleted; clearing its course
        // leaves it unattached once the change is flushed.
        this.examenes.remove(examen);
        examen.setCourse(null);
    }

    /** Añade un tema al curso, manteniendo la coherencia de la relación bidireccional. */
    public void addTopic(final Topic tema) {
        // Same pairing as for exams: the topic's curso reference is the owning side that stores
        // the link.
        this.temas.add(tema);
        tema.setCurso(this);
    }

    /** Borra un tema del curso, manteniendo la coherencia de la relación bidireccional. */
    public void removeTopic(final Topic tema) {
        // Topics use orphan removal, so dropping one from the set makes the persistence provider
        // delete it on flush, not just unlink it.
        this.temas.remove(tema);
        tema.setCurso(null);
    }

    /** Ordena temas del curso por capítulos. */
    public List<Topic> sortedTopics() {
        // An empty course yields a fresh mutable list.
        if (temas.isEmpty()) {
            return new ArrayList<>();
        }

        // Sorting a copy leaves the entity's set untouched; because the sort is stable, topics
        // with equal chapters keep the order in which the hash set iterated them.
        List<Topic> temp = new ArrayList<>(temas);
        Collections.sort(temp, (o1, o2) -> MiscBase.compare(o1.getChapter(), o2.getChapter()));

        return temp;
    }

    @Override
    public int hashCode() {
        // Changing the subject or code while the course sits in a hash-based set or map leaves it
        // filed under its old hash.
        return Objects.hash(this.asignatura, this.codigo);
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null || this.getClass() != obj.getClass()) {
            return false;
        }

        Course other =
                (Course) obj;

        // Subject and code are each compared with null allowed; the exact class check above means
        // a subclass instance never equals a plain Course.
        return Objects.equals(this.asignatura, other.getAsignatura()) && Objects.equals(this.codigo, other.getCodigo());
    }

    @Override
    public String toString() {
        // Subject and group appear through their own string forms, and the exam and topic
        // collections are left out.
        return "Curso(id=" + this.getId() + ", codigo=" + this.getCodigo() + ", cuatrimestre=" + this.getCuatrimestre()
                + ", asignatura=" + this.getAsignatura() + ", grupo=" + this.getGrupo() + ")";
    }

    // Second getter over codigo alongside the generated getCodigo; getName returns the same value.
    public String getCode() {
        return codigo;
    }

    public void setCode(final String code) {
        this.codigo = code;
    }

    public Subject getSubject() {
        return asignatura;
    }

    public void setSubject(final Subject subject) {
        this.asignatura = subject;
    }

    // The term lives in cuatrimestre, which defaults to ANUAL, and its column check accepts only
    // the codes '0', '1' and '2'.
    public Group getTerm() {
        return cuatrimestre;
    }

    public void setTerm(final Group term) {
        this.cuatrimestre = term;
    }

    /** Nombre del curso (su código). */
    public String getName() {
        return codigo;
    }

    /** Métodos del constructor con los nombres que usan los formularios. */
    public static class CourseBuilder {
        /**
         * Lombok fills this class with the generated builder, so these aliases delegate to its
         * setCodigo and setAsignatura; fields left unset keep the builder defaults, such as ANUAL
         * and empty collections.
         */
        public CourseBuilder setCode(final String code) {
            return setCodigo(code);
        }

        public CourseBuilder setSubject(final Subject subject) {
            return setAsignatura(subject);
        }
    }
}

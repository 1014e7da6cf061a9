package app.exam;

import com.midanix.base.tool.MiscBase;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Objects;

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
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.validation.constraints.Digits;
import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.ColumnDefault;
import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;
import org.hibernate.annotations.OptimisticLockType;
import org.hibernate.annotations.OptimisticLocking;

/**
 * Entidad <code>Tema</code> con los temas de la asignatura de un curso
 */
@DynamicInsert
@DynamicUpdate
@Entity(name = "Tema")
@OptimisticLocking(type = OptimisticLockType.DIRTY)
@Table(name = "tema", indexes = {
        @Index(name = "tem_idx_curso", columnList = "curso_id")
})
@org.hibernate.annotations.Table(appliesTo = "tema", comment = "Temas de la asignatura")
@AllArgsConstructor
@Builder(setterPrefix = "set")
@Getter
@NoArgsConstructor
public class Topic implements Serializable,Cloneable {

    //Atributos estáticos
    private static final long serialVersionUID = -1556520611763127408L;

    /**Constante para representar el comparador de la entidad*/
    @Transient
    public static final Comparator<Topic> TOPIC_COMPARATOR = new TopicComparator();
    /**Identificador de la entidad*/
    @Id
    @Column(updatable = false,nullable = false)
    @SequenceGenerator(name="temaSequence",sequenceName="tem_sequence", allocationSize=1)
    @GeneratedValue(
            strategy = GenerationType.SEQUENCE,
            generator = "temaSequence")
    @ColumnDefault("(next value for tem_sequence)")
    private Long id;
    /**Capítulo del tema*/
    @NotNull
    @Min(1)
    @Max(999)
    @Digits(integer = 3,fraction = 0)
    @Column(name = "capitulo",nullable = false, precision = 3)
    @ColumnDefault("1")
    @Builder.Default
    @Setter
    private int capitulo = 1;
    /**Título del tema*/
    @NotNull
    @Size(max = 100)
    @Column(name = "titulo", nullable = false, length = 100)
    @Setter
    private String titulo;
    /**Curso al cual se relacionan los temas*/
    @NotNull
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "curso_id", referencedColumnName = "id", nullable = false,
            foreignKey = @ForeignKey(name = "tem_fk_curso"))
    @Setter
    private Course curso;

    // Returns the same field as the Lombok getter getCapitulo.
    public int getChapter() {
        return capitulo;
    }

    // No range check here; the 1 to 999 limits from @Min and @Max apply only when bean validation
    // runs.
    public void setChapter(final int chapter) {
        this.capitulo = chapter;
    }

    public String getTitle() {
        return titulo;
    }

    public void setTitle(final String title) {
        this.titulo = title;
    }

    public Course getCourse() {
        return curso;
    }

    //hashCode, equals y toString
    @Override
    public int hashCode() {
        // The hash follows id, curso and capitulo, so it changes when the sequence assigns id or
        // when the chapter or course is set. Keep a topic out of hash-based collections while
        // those fields may still change.
        return Objects.hash(id,curso,capitulo);
    }

    @Override
    public boolean equals(final Object o) {
        final boolean result;
        // Chequeo si es la misma instancia
        if(this == o){
            result = true;
        } else if (o == null || this.getClass() != o.getClass()) {
            // El parámetro es o nulo o un tipo distinto
            return false; // si es así, no es de la misma clase
        } else {
            // Si es de la misma clase, analizamos id, curso y capítulo
            final Topic other = (Topic) o;
            // The title is not compared, so two topics that differ only in title are equal.
            if(Objects.equals(id, other.getId())
                    && Objects.equals(curso, other.getCurso())
                    && Objects.equals(capitulo,other.getCapitulo())){
                result = true;
            } else {
                result = false;
            }
        }

        return result;
    }

    @Override
    public String toString() {
        return "Tema(id=" + getId() + ", capitulo=" + getCapitulo() + ", titulo=" + getTitulo() + ", curso="
                + getCurso() + ")";
    }

    /**
     * Constructor de <code>Topic</code>; el resto de métodos los genera Lombok.
     */
    public static class TopicBuilder {

        /**
         * English-named aliases for the generated setCapitulo and setTitulo; they return the
         * builder so calls can be chained.
         */
        public TopicBuilder setChapter(final int chapter) {
            return setCapitulo(chapter);
        }

        public TopicBuilder setTitle(final String title) {
            return setTitulo(title);
        }

        @Override
        public String toString() {
            // Lombok keeps a @Builder.Default value in capitulo$value. The default of 1 applies at
            // build() only when no chapter was set.
            return "Tema.TemaBuilder(id=" + id + ", capitulo$value=" + capitulo$value + ", titulo=" + titulo
                    + ", curso=" + curso + ")";
        }
    }

    //Clase anidada
    /**
     * Clase <code>Comparator</code> que ordena según <code>Curso</code> y
     * luego por capítulo.
     *
     * @see Serializable
     * @see Comparator
     */
    public static class TopicComparator implements Serializable, Comparator {

        //Atributos estáticos
        private static final long serialVersionUID = 3091442067010725669L;

        /**
         * Método para comparar dos temas
         * @param t1 Primer tema
         * @param t2 Segundo tema
         * @return El resultado de la comparación
         */
        public int compareTopics(final Topic t1, final Topic t2) {

            //Variables
            int result;

            // Área de la asignatura
            if ((result = MiscBase.compare(t1.getCurso().getSubject().getArea().getCode(),
                    t2.getCurso().getSubject().getArea().getCode())) != 0) {
                // Order is area code, then subject code, then course code, then chapter. A null
                // course, subject or area throws NullPointerException.
                return result;
            }

            // Código de la asignatura
            if (((result = MiscBase.compare(t1.getCurso().getSubject().getCode(),
                    t2.getCurso().getSubject().getCode())) == 0)) {

                //Valor de retorno
                final int cRet;

                //Código del curso
                if ((cRet = MiscBase.compare(t1.getCurso().getCode(),t2.getCurso().getCode())) == 0) {
                    // Id and title are not compared, so two topics in the same course and chapter
                    // compare as 0.
                    return MiscBase.compare(t1.getCapitulo(), t2.getCapitulo());
                } else {
                    return cRet;
                }

            } else {
                return result;
            }

        }

        @Override
        public int compare(Object first,Object second) {
            // Raw Comparator: anything that isn't a Topic throws ClassCastException at the cast.
            return compareTopics((Topic) first,(Topic) second);
        }
    }

}

package app.exam;

import com.midanix.base.tool.MiscBase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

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
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.PreUpdate;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.validation.constraints.Digits;
import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.annotations.Check;
import org.hibernate.annotations.ColumnDefault;
import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;
import org.hibernate.annotations.OptimisticLockType;
import org.hibernate.annotations.OptimisticLocking;
import org.hibernate.annotations.Type;
import org.hibernate.envers.Audited;
import org.hibernate.envers.NotAudited;

import app.enums.TipoPregunta;
import app.model.AnswerImage;
import app.model.QuestionImage;

/**
 * Entidad que encapsula una pregunta con su enunciado, imagen, respuestas, criterios, etiquetas y temas.
 */
@Audited
@Builder(setterPrefix = "set")
@DynamicInsert
@DynamicUpdate
@Getter
@Setter
@ToString(exclude = { "criterios", "imagen", "respuestas", "respuestaDesarrollo", "etiquetas", "temas" })
@Entity
@AllArgsConstructor
@NoArgsConstructor
@OptimisticLocking(type = OptimisticLockType.DIRTY)
@Table(name = "pregunta",
		indexes = { @Index(name = "pre_idx_dificultad", columnList = "dificultad") })
@org.hibernate.annotations.Table(appliesTo = "pregunta", comment = "Banco de datos de preguntas")
@Check(constraints = "es_barajar IN ('T', 'F') AND es_basica IN ('T', 'F') AND es_latex IN ('T', 'F') AND tipo IN ('', 'T', 'D')")
public class Pregunta implements Serializable, Cloneable, Comparable {

	private static final long serialVersionUID = -1556520611763127408L;

	/** Marca para indicar que solo interesa la imagen del enunciado. */
	@Transient
	public static final String onlyImage = "#onlyImage";

	/** Identificador, clave primaria. */
	@Id
	@SequenceGenerator(name = "preguntaSequence", sequenceName = "pre_sequence", allocationSize = 1)
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "preguntaSequence")
	@Column(updatable = false, nullable = false)
	@ColumnDefault("(next value for pre_sequence)")
	@Setter( AccessLevel.NONE )
	private Long id;

	/** Enunciado de la pregunta, máximo 5000 caracteres. */
	@Column(name = "cuestion", length = 5000, nullable = false)
	@Size(max = 5000)
	@NotNull
	private String cuestion;

	/** Código del idioma de la pregunta. */
	@Column(name = "idioma", length = 2)
	@Size(max = 2)
	private String idioma;

	/** Observaciones de la pregunta, máximo 512 caracteres. */
	@Column(name = "observaciones", length = 512)
	@Size(max = 512)
	private String observaciones;

	/** Fecha de modificación de la pregunta. */
	@Builder.Default
	private Date fechaModificacion = new Date();

	/** Indica si se baraja la dupla pregunta/respuestas. */
	@Builder.Default
	@Audited(withModifiedFlag = true, modifiedColumnName = "es_barajar_mod")
	@Column(name = "es_barajar", length = 1, nullable = false)
	@ColumnDefault("'T'")
	@NotNull
	@Type(type = "true_false")
	private boolean barajar = true;

	/** Indica que la pregunta es básica. */
	@Builder.Default
	@Audited(withModifiedFlag = true, modifiedColumnName = "es_basica_mod")
	@Column(name = "es_basica", length = 1, nullable = false)
	@ColumnDefault("'F'")
	@NotNull
	@Type(type = "true_false")
	private boolean basica = false;

	/** Indica que la pregunta contiene LaTeX. */
	@Builder.Default
	@Audited(withModifiedFlag = true, modifiedColumnName = "es_latex_mod")
	@Column(name = "es_latex", length = 1, nullable = false)
	@ColumnDefault("'F'")
	@NotNull
	@Type(type = "true_false")
	private boolean latex = false;

	/** Dificultad de la pregunta, de 0 a 9. */
	@Builder.Default
	@Column(name = "dificultad", precision = 1, nullable = false)
	@ColumnDefault("0")
	@NotNull
	@Digits(integer = 1, fraction = 0)
	@Max(9)
	@Min(0)
	private int dificultad = 0;

	/** Aciertos de la pregunta. */
	@Builder.Default
	@Audited(withModifiedFlag = true, modifiedColumnName = "est_acierto_mod")
	@Column(name = "est_acierto", precision = 3, nullable = false)
	@ColumnDefault("0")
	@NotNull
	@Digits(integer = 3, fraction = 0)
	@Max(999)
	@Min(0)
	private int estadisticaAcierto = 0;

	/** Veces que se ha planteado la pregunta. */
	@Builder.Default
	@Audited(withModifiedFlag = true, modifiedColumnName = "est_total_mod")
	@Column(name = "est_total", precision = 3, nullable = false)
	@ColumnDefault("0")
	@NotNull
	@Digits(integer = 3, fraction = 0)
	@Max(999)
	@Min(0)
	private int estadisticaTotal = 0;

	/** Indica el tipo de pregunta: test o desarrollo. */
	@Builder.Default
	@Column(name = "tipo", length = 1, nullable = false)
	@ColumnDefault("'T'")
	@NotNull
	@Type(type = "com.midanix.base.type.EnumType", parameters = @org.hibernate.annotations.Parameter(name = "enumClass", value = "app.enums.TipoPregunta"))
	private TipoPregunta tipo = TipoPregunta.TEST;

	/** Criterios de evaluación de la pregunta. */
	@Builder.Default
	@OneToMany(mappedBy = "question", cascade = { CascadeType.PERSIST, CascadeType.MERGE }, orphanRemoval = true)
	@NotAudited
	private Set<Criterion> criterios = new TreeSet<>( Criterion.COMPARATOR );

	/** Imagen del enunciado. */
	@OneToOne(mappedBy = "pregunta", cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
	@NotAudited
	private QuestionImage imagen;

	/** Respuestas de la pregunta. */
	@Builder.Default
	@OneToMany(mappedBy = "question", cascade = { CascadeType.PERSIST, CascadeType.MERGE }, orphanRemoval = true)
	private Set<Answer2> respuestas = new TreeSet<>( Answer2.ORDER_COMPARATOR );

	/** Respuesta modelo de la pregunta. */
	@OneToOne(mappedBy = "question", cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
	private DevelopmentAnswer respuestaDesarrollo;

	/** Etiquetas de la pregunta. */
	@Builder.Default
	@ManyToMany(cascade = { CascadeType.PERSIST, CascadeType.MERGE })
	@JoinTable(
			name = "pregunta_etiqueta",
			joinColumns = { @JoinColumn(name = "pregunta_id", referencedColumnName = "id",
					foreignKey = @ForeignKey(name = "pree_fk_pregunta")) },
			inverseJoinColumns = { @JoinColumn(name = "etiqueta_nombre", referencedColumnName = "nombre",
					foreignKey = @ForeignKey(name = "pree_fk_etiqueta")) }
	)
	@NotAudited
	private Set<Tag> etiquetas = new HashSet<>();

	/**
	 * Temas a los que pertenece la pregunta.
	 * IMPORTANTE No modificar la referencia sino remove + addAll
	 */
	@Builder.Default
	@OneToMany(mappedBy = "pregunta", cascade = { CascadeType.PERSIST, CascadeType.MERGE }, orphanRemoval = true)
	private final Set<PreguntaTema> temas = new HashSet<>();

	/** Esta variable es utilizada por la implementación de Comparable para ordenar las listas de preguntas */
	@Transient
	private String comparable;

	/**
	 * Añade un criterio y le asigna el parent.
	 * @param criterio El criterio a añadir
	 */
	public String getStatement() {
		return cuestion;
	}

	public void setStatement( final String statement ) {
		this.cuestion = statement;
	}

	public TipoPregunta getType() {
		return tipo;
	}

	public void setType( final TipoPregunta type ) {
		this.tipo = type;
	}

	public String getLanguage() {
		return idioma;
	}

	public void setLanguage( final String language ) {
		this.idioma = language;
	}

	public int getDifficulty() {
		return dificultad;
	}

	public void setDifficulty( final int difficulty ) {
		this.dificultad = difficulty;
	}

	public String getObservations() {
		return observaciones;
	}

	public void setObservations( final String observations ) {
		this.observaciones = observations;
	}

	public boolean isBasic() {
		return basica;
	}

	public boolean isShuffle() {
		return barajar;
	}

	public void setShuffle( final boolean shuffle ) {
		this.barajar = shuffle;
	}

	/** Métodos del constructor con los nombres que usan los formularios. */
	public static class PreguntaBuilder {
		public PreguntaBuilder id( final Long id ) {
			return setId( id );
		}
	}

	public void addCriterio( final Criterion criterio ) {

		criterios.add( criterio );
		criterio.setQuestion( this );
	}

	/**
	 * Elimina un criterio.
	 * @param criterio El criterio a eliminar
	 */
	public void removeCriterio( final Criterion criterio ) {

		criterios.remove( criterio );
		criterio.setQuestion( null );
	}

	/**
	 * Obtiene la lista de criterios ordenada por criterio.
	 */
	public Set<Criterion> getCriteriosSorted() {

		if ( criterios == null ) {
			return null;
		}
		Set<Criterion> criterios = new TreeSet<>( Criterion.COMPARATOR );
		criterios.addAll( this.criterios );
		return criterios;
	}

	/**
	 * Añade una imagen al enunciado y le asigna el parent.
	 * @param questionImage La imagen a añadir
	 */
	public void attachImagen( final QuestionImage questionImage ) {

		// Si ya hay imagen se copian los datos sobre la existente
		if ( this.imagen == null ) {
			this.imagen = questionImage;
		} else {
			this.imagen.setImagen( questionImage.getImagen() );
			this.imagen.setOriginal( questionImage.getOriginal() );
		}
		questionImage.setPregunta( this );
	}

	/**
	 * Elimina una imagen del enunciado.
	 * @param questionImage La imagen a eliminar
	 */
	public void detachImagen( final QuestionImage questionImage ) {

		this.imagen = null;
		if ( questionImage != null ) {
			questionImage.setPregunta( null );
		}
	}

	/**
	 * Añade una etiqueta y le asigna el parent.
	 * @param tag La etiqueta a añadir.
	 */
	public void addEtiqueta( final Tag tag ) {

		etiquetas.add( tag );
		tag.getQuestions().add( this );
	}

	/**
	 * Elimina una etiqueta.
	 * @param tag La etiqueta a eliminar
	 */
	public void removeEtiqueta( final Tag tag ) {

		etiquetas.remove( tag );
	}

	/**
	 * Añade un tema y le asigna el parent.
	 * @param topic El tema a añadir.
	 * @param orden El orden del tema para esta pregunta
	 */
	public void addTema( final Topic topic, final int orden ) {

		final PreguntaTema preguntaTema = new PreguntaTema( this, topic, orden );
		if ( temas.contains( preguntaTema ) ) {
			temas.remove( preguntaTema );
		}
		temas.add( preguntaTema );

		markUpdated();
	}

	/**
	 * Elimina un tema.
	 * @param topic El tema a eliminar
	 */
	public void removeTema( final Topic topic ) {

		for ( final PreguntaTema preguntaTema : temas ) {
			if ( preguntaTema.getTema().getId().equals( topic.getId() ) ) {
				temas.remove( preguntaTema );
				break;
			}
		}
	}

	/**
	 * Obtiene la lista de temas de la pregunta.
	 * @return La lista de temas ordenada
	 */
	public List<Topic> getTemaList() {

		if ( temas.isEmpty() ) {
			return new ArrayList<>();
		}
		final List<Topic> list = temas.stream().map( PreguntaTema::getTema ).collect( Collectors.toList() );
		Collections.sort( list, Topic.TOPIC_COMPARATOR );

		return list;
	}

	/**
	 * Obtiene el orden para un tema determinado
	 * @param idTema El id del tema
	 * @return El orden, 0 si no está
	 */
	public int getOrden( final Long idTema ) {

		final PreguntaTema preguntaTema = temas.stream().filter( pt -> pt.getTema().getId().equals( idTema ) ).findFirst().orElse( null );
		return preguntaTema == null ? 0 : preguntaTema.getOrden();
	}

	/**
	 * Añade una respuesta y le asigna el parent.
	 * @param answer2 La respuesta a añadir
	 */
	public void addRespuesta( final Answer2 answer2 ) {

		respuestas.add( answer2 );
		answer2.setQuestion( this );
	}

	/**
	 * Elimina una respuesta.
	 * @param answer2 La respuesta a eliminar
	 */
	public void removeRespuesta( final Answer2 answer2 ) {

		respuestas.remove( answer2 );
		answer2.setQuestion( null );
	}

	/**
	 * Limpia las respuestas
	 */
	public void clearRespuestas() {

		for ( final Answer2 respuesta : this.respuestas ) {
			respuesta.setQuestion( null );
		}
		this.respuestas.clear();
	}

	/**
	 * Obtiene el set de respuestas ordenadas por su posición.
	 * @return El set de respuestas
	 */
	public Set<Answer2> getRespuestasSorted() {

		if ( respuestas == null ) {
			return null;
		}
		final Set<Answer2> respuestas = new TreeSet<>( Answer2.ORDER_COMPARATOR );
		respuestas.addAll( this.respuestas );
		return respuestas;
	}

	/**
	 * Asigna el set de respuestas a la pregunta. Si ya hay respuestas no se sustituye el set, sino que se actualiza su
	 * contenido.
	 * @param respuestas El set de respuestas
	 */
	public void setRespuestas( final Set<Answer2> respuestas ) {

		if ( this.respuestas == null || this.respuestas.isEmpty() ) {
			// Sin set previo se crea uno nuevo ordenado por posición
			if ( this.respuestas == null ) {
				this.respuestas = new TreeSet<>( Answer2.ORDER_COMPARATOR );
			}
			this.respuestas.addAll( respuestas );
		} else {
			this.respuestas.addAll( respuestas );
			this.respuestas.retainAll( respuestas );
		}
	}

	/**
	 * Añade una respuesta de desarrollo y le asigna el parent.
	 * @param developmentAnswer La respuesta de desarrollo a añadir
	 */
	public void attachRespuestaDesarrollo( final DevelopmentAnswer developmentAnswer ) {

		this.respuestaDesarrollo = developmentAnswer;
		developmentAnswer.setQuestion( this );
	}

	/**
	 * Elimina una respuesta de desarrollo.
	 * @param developmentAnswer La respuesta de desarrollo a eliminar
	 */
	public void detachRespuestaDesarrollo( final DevelopmentAnswer developmentAnswer ) {

		this.respuestaDesarrollo = null;
		if ( developmentAnswer != null ) {
			developmentAnswer.setQuestion( null );
		}
	}

	/**
	 * Actualiza la fecha de modificación.
	 */
	@PreUpdate
	public void markUpdated() {

		this.fechaModificacion = new Date();
	}

	@Override
	public int hashCode() {

		return getClass().hashCode();
	}

	@Override
	public boolean equals( final Object obj ) {

		if ( this == obj ) {
			return true;
		}
		if ( obj == null || getClass() != obj.getClass() ) {
			return false;
		}
		final Pregunta other = ( Pregunta ) obj;
		if ( id != null && id.equals( other.getId() ) ) {
			return true;
		}
		return false;
	}

	/**
	 * Compara usando <em>comparable</em>, que debe haberse inicializado previamente.
	 */
	public int compareSortKey( final Pregunta other ) {

		return MiscBase.compare( comparable, other.comparable );
	}

	public String getComparable() {
		return comparable;
	}

	public Pregunta copy() {

		final Pregunta copy = new Pregunta();
		copy.setCuestion( getCuestion() );
		copy.setIdioma( getIdioma() );
		copy.setObservaciones( getObservaciones() );
		copy.setBarajar( isBarajar() );
		copy.setBasica( isBasica() );
		copy.setLatex( isLatex() );
		copy.setDificultad( getDificultad() );
		copy.setEstadisticaAcierto( getEstadisticaAcierto() );
		copy.setEstadisticaTotal( getEstadisticaTotal() );
		copy.setTipo( getTipo() );
		if ( getImagen() != null ) {
			copy.attachImagen( new QuestionImage( getImagen().getImagen(), getImagen().getOriginal() ) );
		}
		copy.setEtiquetas( new HashSet<>( getEtiquetas() ) );
		// Añadimos copias de las respuestas de la pregunta original, que siguen siendo suyas
		for ( final Answer2 respuesta : getRespuestas() ) {
			final Answer2 copia = Answer2.builder().text( respuesta.getText() ).correct( respuesta.isCorrect() )
					.latex( respuesta.isLatex() ).order( respuesta.getOrder() ).question( copy ).build();
			if ( respuesta.getImage() != null ) {
				copia.attachImage( new AnswerImage( respuesta.getImage().getImagen(), respuesta.getImage().getOriginal() ) );
			}
			copy.addRespuesta( copia );
		}

		return copy;
	}

	@Override
	public int compareTo( Object o ) {
		return compareSortKey( ( Pregunta )o );
	}

	@Override
	@SuppressWarnings( "CloneDoesntCallSuperClone" )
	public Object clone() throws CloneNotSupportedException {
		return copy();
	}
}

package app.exam;

import com.midanix.base.tool.MiscBase;

import java.io.Serializable;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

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
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Generated;
import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;

import org.hibernate.annotations.ColumnDefault;
import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;
import org.hibernate.annotations.OptimisticLockType;
import org.hibernate.annotations.OptimisticLocking;
import org.hibernate.envers.NotAudited;

@Getter
@Setter
@SuppressWarnings("rawtypes")
@AllArgsConstructor
@DynamicInsert
@DynamicUpdate
@Entity(name = "Merito")
@OptimisticLocking(type = OptimisticLockType.DIRTY)
@Table(name = "merito", uniqueConstraints = { @UniqueConstraint(name = "mer_unq_centro_codigo", columnNames = { "centro_id", "codigo" }),
	@UniqueConstraint(name = "mer_unq_curso_codigo", columnNames = { "curso_id", "codigo" }) },
		indexes = { @Index(name = "mer_idx_nombre", columnList = "nombre") })
@org.hibernate.annotations.Table(appliesTo = "merito", comment = "Méritos generales")
public class Merit implements Serializable, Cloneable, Comparable {

	private static final long serialVersionUID = 6287014036735191500L;

	@Column(updatable = false, nullable = false)
	@SequenceGenerator(name = "meritoSequence", sequenceName = "mer_sequence", allocationSize = 1)
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "meritoSequence")
	@ColumnDefault("(next value for mer_sequence)")
	@Id
	@Setter(AccessLevel.NONE)
	private Long id;

	@Column(name = "codigo", nullable = false, length = 30)
	@Size(max = 30)
	@NonNull
	private String codigo;

	@Column(name = "nombre", nullable = false, length = 90)
	@NotNull
	@Size(max = 90)
	private String name;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "centro_id", referencedColumnName = "id", foreignKey = @ForeignKey(name = "mer_fk_centro"))
	@NotAudited
	private Center center;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "curso_id", referencedColumnName = "id", foreignKey = @ForeignKey(name = "mer_fk_curso"))
	@NotAudited
	private Course course;

	@OneToMany(mappedBy = "merito", cascade = { CascadeType.PERSIST, CascadeType.MERGE }, orphanRemoval = true)
	@NotAudited
	private Set<MeritDetail> details;

	@Generated
	private static Set<MeritDetail> newDetailSet() {
		return new TreeSet<>(MeritDetail.comparator);
	}

	public Merit() {
		details = newDetailSet();
	}

	public String getCode() {
		return codigo;
	}

	public void setCode(final String code) {
		this.codigo = code;
	}

	public static MeritoBuilder builder() {
		return new MeritoBuilder();
	}

	/**
	 * Mantiene ambos lados de la relación con el detalle.
	 */
	public void addDetail(final MeritDetail detail) {
		details.add(detail);
		detail.setMerito(this);
	}

	public void removeDetail(final MeritDetail detail) {
		// por identidad: el hash de la línea (mérito, orden) cambia al subirla o bajarla y remove() no la encontraría
		details.removeIf(d -> d == detail);
		detail.setMerito(null);
	}

	public Set<MeritDetail> getSortedDetails() {
		if (details == null) {
			return null;
		}
		final Set<MeritDetail> sortedDetails = new TreeSet<>(MeritDetail.comparator);
		sortedDetails.addAll(details);
		return sortedDetails;
	}

	@Override
	public int hashCode() {
		return Objects.hash(codigo);
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		final Merit other = (Merit) o;
		return codigo != null && codigo.equals(other.getCodigo());
	}

	public int compareByCode(final Merit other) {
		return MiscBase.compare(codigo, other.getCodigo());
	}

	@Override
	public String toString() {
		return "Merito(id=" + getId() + ", codigo=" + getCodigo() + ", nombre=" + getName() + ", centro=" + getCenter()
				+ ", curso=" + getCourse() + ")";
	}

	@Override
	public int compareTo(final Object o) {
		return compareByCode((Merit) o);
	}

	public static class MeritoBuilder {
		public MeritoBuilder setCode(final String valor) {
			return setCodigo(valor);
		}

		private Long id;
		private String codigo;
		private String name;
		private Center center;
		private Course course;
		private Set<MeritDetail> details;
		private boolean detailsSet;

		MeritoBuilder() {
		}

		public MeritoBuilder setId(final Long id) {
			this.id = id;
			return this;
		}

		public MeritoBuilder setCodigo(@NonNull final String codigo) {
			this.codigo = codigo;
			return this;
		}

		public MeritoBuilder setName(final String name) {
			this.name = name;
			return this;
		}

		public MeritoBuilder setCenter(final Center center) {
			this.center = center;
			return this;
		}

		public MeritoBuilder setCourse(final Course course) {
			this.course = course;
			return this;
		}

		public MeritoBuilder setDetails(final Set<MeritDetail> details) {
			this.details = details;
			detailsSet = true;
			return this;
		}

		public Merit build() {
			Set<MeritDetail> details = this.details;
			if (!detailsSet) {
				details = newDetailSet();
			}
			return new Merit(id, codigo, name, center, course, details);
		}

		@Override
		public String toString() {
			return "Merito.MeritoBuilder(id=" + id + ", codigo=" + codigo + ", nombre=" + name + ", centro=" + center
					+ ", curso=" + course + ", detalles$value=" + details + ")";
		}
	}

}

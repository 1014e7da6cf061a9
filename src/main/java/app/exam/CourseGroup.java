package app.exam;

import com.midanix.base.tool.MiscBase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;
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
@Entity(name = "Grupo")
@OptimisticLocking(type = OptimisticLockType.DIRTY)
@Table(name = "grupo", uniqueConstraints = {
	@UniqueConstraint(name = "grp_unq_codigo", columnNames = { "codigo" }) }, indexes = {
		@Index(name = "grp_idx_nombre", columnList = "nombre") })
@org.hibernate.annotations.Table(appliesTo = "grupo", comment = "Grupos de los usuarios")
public class CourseGroup implements Serializable, Cloneable, Comparable {

	private static final long serialVersionUID = 6555855134876296430L;

	@Column(updatable = false, nullable = false)
	@SequenceGenerator(name = "grupoSequence", sequenceName = "grp_sequence", allocationSize = 1)
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "grupoSequence")
	@ColumnDefault("(next value for grp_sequence)")
	@Id
	@Setter(AccessLevel.NONE)
	private Long id;

	@Column(name = "codigo", nullable = false, length = 30)
	@NotNull
	@NonNull
	@Size(max = 30)
	private String codigo;

	@Column(name = "nombre", nullable = false, length = 60)
	@NotNull
	@Size(max = 60)
	private String nombre;

	@OneToMany(mappedBy = "grupo", cascade = { CascadeType.PERSIST, CascadeType.MERGE })
	@NotAudited
	private final Set<Course> cursos;

	@Generated
	private static Set<Course> newCourseSet() {
		return new HashSet<>();
	}

	@OneToMany(mappedBy = "grupo", cascade = { CascadeType.PERSIST, CascadeType.MERGE }, orphanRemoval = true)
	@NotAudited
	private final Set<UserGroup> usuarios;

	@Generated
	private static Set<UserGroup> newMembershipSet() {
		return new HashSet<>();
	}

	@Transient
	private Set<Long> removedCourseIds;

	@Generated
	private static Set<Long> newRemovedIdSet() {
		return new HashSet<>();
	}

	@Transient
	private Set<Long> addedCourseIds;

	@Generated
	private static Set<Long> newAddedIdSet() {
		return new HashSet<>();
	}

	public CourseGroup() {
		cursos = newCourseSet();
		usuarios = newMembershipSet();
		removedCourseIds = newRemovedIdSet();
		addedCourseIds = newAddedIdSet();
	}

	public static GrupoBuilder builder() {
		return new GrupoBuilder();
	}

	public String getCode() {
		return codigo;
	}

	public void setCode(final String code) {
		this.codigo = code;
	}

	public String getName() {
		return nombre;
	}

	public void setName(final String name) {
		this.nombre = name;
	}

	public Set<UserGroup> getMemberships() {
		return usuarios;
	}

	public void queueCourseAdd(final Long idCurso) {
		addedCourseIds.add(idCurso);
	}

	public void queueCourseRemove(final Long idCurso) {
		removedCourseIds.add(idCurso);
	}

	/**
	 * Sustituye la pertenencia existente del usuario, si la hay.
	 */
	public void enrollUser(final User user, final boolean coordinator) {
		final UserGroup membership = new UserGroup(user, this, coordinator);
		if (usuarios.contains(membership)) {
			usuarios.remove(membership);
		}
		usuarios.add(membership);
	}

	public void unenrollUser(final User user) {
		for (final UserGroup membership : usuarios) {
			if (membership.getUser().getId().equals(user.getId())) {
				usuarios.remove(membership);
				break;
			}
		}
	}

	public List<User> getUsers() {
		if (usuarios.isEmpty()) {
			return new ArrayList<>();
		}
		final List<User> users = usuarios.stream().map(membership -> {
			final User user = membership.getUser();
			user.setCoordinator(membership.getCoordinator());
			return user;
		}).collect(Collectors.toList());
		Collections.sort(users, (u1, u2) -> MiscBase.compare(u1.getCode(), u2.getCode()));
		return users;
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
		final CourseGroup other = (CourseGroup) o;
		return codigo != null && codigo.equals(other.getCodigo());
	}

	public int compareByCode(final CourseGroup other) {
		return MiscBase.compare(codigo, other.getCodigo());
	}

	@Override
	public String toString() {
		return "Grupo(id=" + getId() + ", codigo=" + getCodigo() + ", nombre=" + getNombre() + ", idsCursosRemove="
				+ getRemovedCourseIds() + ", idsCursosAdd=" + getAddedCourseIds() + ")";
	}

	@Override
	public int compareTo(final Object o) {
		return compareByCode((CourseGroup) o);
	}

	public static class GrupoBuilder {
		private Long id;
		private String codigo;
		private String nombre;
		private Set<Course> cursos;
		private boolean cursosSet;
		private Set<UserGroup> usuarios;
		private boolean usuariosSet;
		private Set<Long> removedCourseIds;
		private boolean removedCourseIdsSet;
		private Set<Long> addedCourseIds;
		private boolean addedCourseIdsSet;

		GrupoBuilder() {
		}

		public GrupoBuilder setId(final Long id) {
			this.id = id;
			return this;
		}

		public GrupoBuilder setCodigo(@NonNull final String codigo) {
			this.codigo = codigo;
			return this;
		}

		public GrupoBuilder setNombre(final String nombre) {
			this.nombre = nombre;
			return this;
		}

		public GrupoBuilder code(@NonNull final String codigo) {
			return setCodigo(codigo);
		}

		public GrupoBuilder name(final String nombre) {
			return setNombre(nombre);
		}

		public GrupoBuilder setCursos(final Set<Course> cursos) {
			this.cursos = cursos;
			cursosSet = true;
			return this;
		}

		public GrupoBuilder setUsuarios(final Set<UserGroup> usuarios) {
			this.usuarios = usuarios;
			usuariosSet = true;
			return this;
		}

		public GrupoBuilder setRemovedCourseIds(final Set<Long> removedCourseIds) {
			this.removedCourseIds = removedCourseIds;
			removedCourseIdsSet = true;
			return this;
		}

		public GrupoBuilder setAddedCourseIds(final Set<Long> addedCourseIds) {
			this.addedCourseIds = addedCourseIds;
			addedCourseIdsSet = true;
			return this;
		}

		public CourseGroup build() {
			Set<Course> cursos = this.cursos;
			if (!cursosSet) {
				cursos = newCourseSet();
			}
			Set<UserGroup> usuarios = this.usuarios;
			if (!usuariosSet) {
				usuarios = newMembershipSet();
			}
			Set<Long> removedCourseIds = this.removedCourseIds;
			if (!removedCourseIdsSet) {
				removedCourseIds = newRemovedIdSet();
			}
			Set<Long> addedCourseIds = this.addedCourseIds;
			if (!addedCourseIdsSet) {
				addedCourseIds = newAddedIdSet();
			}
			return new CourseGroup(id, codigo, nombre, cursos, usuarios, removedCourseIds, addedCourseIds);
		}

		@Override
		public String toString() {
			return "Grupo.GrupoBuilder(id=" + id + ", codigo=" + codigo + ", nombre=" + nombre + ", cursos$value="
					+ cursos + ", usuarios$value=" + usuarios + ", idsCursosRemove$value=" + removedCourseIds
					+ ", idsCursosAdd$value=" + addedCourseIds + ")";
		}
	}

}

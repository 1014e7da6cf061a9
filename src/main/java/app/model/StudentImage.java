/*
 * Keeps a student's image and optional original in a separate table, one row per student, as a JPA
 * entity. The row's primary key comes from the student through a one-to-one @MapsId association,
 * so the student must be set before saving. Every constructor hands its icons, byte arrays or file
 * paths straight to AbstractImagen. Equality and hashCode use only that key.
 */
package app.model;

import com.midanix.base.jpa.model.AbstractImagen;

import java.io.IOException;
import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.ForeignKey;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.MapsId;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.swing.ImageIcon;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;
import org.hibernate.annotations.OptimisticLockType;
import org.hibernate.annotations.OptimisticLocking;
import org.hibernate.envers.NotAudited;

import app.exam.Student;

@DynamicInsert
@DynamicUpdate
@Getter
@Entity
@OptimisticLocking(type = OptimisticLockType.DIRTY)
@Table(name = "alu_imagen")
@org.hibernate.annotations.Table(appliesTo = "alu_imagen", comment = "Imágenes de alumnos")
public class StudentImage extends AbstractImagen
									implements Serializable, Cloneable {
	
	private static final long serialVersionUID= 3167743874465562015L;

	/**
	 * Read-only from code: the key is filled from student on persist and the column is excluded
	 * from updates.
	 */
	@Column(updatable= false, nullable= false)
	@Id
	private Long studentId;
	@OneToOne
	@JoinColumn(name = "id", foreignKey = @ForeignKey(name = "aim_fk_alumno"))
	@MapsId
	@NotAudited
	@Setter private Student student;
	
	
	
	public StudentImage() {
		
		super();
	}

	public StudentImage(final ImageIcon imagen) {
		super(imagen);
	}

	public StudentImage(final ImageIcon imagen, final ImageIcon original) {
		super(imagen, original);
	}
	
	public StudentImage(final byte[] imagen) {
		super(imagen);
	}

	public StudentImage(final byte[] imagen, final byte[] original) {
		super(imagen, original);
	}
	
	/**
	 * Loads both image and original from one file path, throwing IOException if it cannot be read.
	 */
	public StudentImage(final String imagenPath) throws IOException {
		super(imagenPath, imagenPath);
	}
	
	public StudentImage(final String imagenPath, final String originalPath) throws IOException {
		super(imagenPath, originalPath);
	}
	
	
	
	@Override
	public int hashCode() {
		
		// For example, studentId 2 hashes to 24690. Without a key the hash is the constant 31.
		return studentId != null ? (int) (studentId * 12345) : 31;
	}
	
	@Override
	public boolean equals(final Object obj) {
		
		if (this == obj) return true;
		if (obj == null || getClass() != obj.getClass()) return false;
		
		StudentImage other= (StudentImage) obj;
		
		// Unsaved students' images, whose key is null, never compare equal unless they are the
		// same reference.
		if (studentId != null && studentId.equals(other.getStudentId())) return true;
		
		return false;
	}
	
	@Override
	public String toString() {
		
		return "AlumnoImagen(super=" + super.toString() + ", id=" + getStudentId() + ")";
	}
}

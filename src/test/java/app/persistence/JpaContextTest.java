/*
 * Starts a Spring context on a fresh test schema and checks the JPA mapping against it. The checks
 * cover rows created by the migration, enum columns stored as one-letter codes, image byte arrays,
 * the composite key of the student–course link, Envers revisions with the acting user, and copying
 * a saved question without emptying the original. Each test creates its own EntityManager from the
 * shared factory and closes it. A new one is opened before reading back, so values come from the
 * database rather than the previous persistence context.
 */
package app.persistence;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.hibernate.envers.AuditReaderFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import app.enums.EstadoExamen;
import app.enums.Group;
import app.enums.TipoPregunta;
import app.exam.Answer2;
import app.exam.Center;
import app.exam.Course;
import app.exam.CourseGroup;
import app.exam.Exam;
import app.exam.Pregunta;
import app.exam.Student;
import app.exam.StudentCourse;
import app.exam.StudentCourseId;
import app.exam.Subject;
import app.exam.User;
import app.exam2.ExamConfig;
import app.model.CenterImage;
import app.model.QuestionImage;

/** Esquema nuevo con Flyway + callback, contexto JpaConfig con hbm2ddl=validate y los tipos de mapeo de los que viven los trabajos. */
class JpaContextTest {

	/**
	 * The context and factory are shared by all tests and closed once in cerrar.
	 */
	private static AnnotationConfigApplicationContext contexto;
	private static EntityManagerFactory emf;

	@BeforeAll
	static void crearEsquema() throws Exception {
		contexto= TestSchema.contexto("tcap_test_jpa");
		emf= contexto.getBean(EntityManagerFactory.class);
	}

	@AfterAll
	static void cerrar() {
		contexto.close();
	}

	@Test
	void migracionCreaAdministradorGrupoYDbinfo() {
		final EntityManager em= emf.createEntityManager();
		// getSingleResult expects exactly one user row, so a second row would make the query
		// throw.
		final Object[] admin= (Object[]) em.createNativeQuery("select codigo, email, es_admin from usuario").getSingleResult();
		assertEquals(TestSchema.CODIGO_ADMIN, admin[0]);
		assertEquals(TestSchema.CORREO_ADMIN, admin[1]);
		// String.valueOf lets the check pass whether the column maps to a Character or to a
		// String.
		assertEquals("T", String.valueOf(admin[2]));
		assertEquals("GI", em.createNativeQuery("select g.codigo from grupo g join usuario_grupo ug on ug.grupo_id = g.id join usuario u on u.id = ug.usuario_id").getSingleResult());
		assertEquals(1, ((Number) em.createNativeQuery("select count(*) from dbinfo").getSingleResult()).intValue());
		// La entidad lee la fila insertada por SQL.
		assertEquals(TestSchema.CODIGO_ADMIN, em.find(User.class, 1L).getCodigo());
		em.close();
	}

	@Test
	void enumeradosImagenesAuditoriaYClaveCompuesta() {
		EntityManager em= emf.createEntityManager();
		// The current user is set on the shared ExamConfig before any change, because the last
		// check expects that user's code in revision_info.
		ExamConfig.getInstance().setUser(em.find(User.class, 1L));
		final byte[] logo= { 1, 2, 3, 4, 5 };
		final byte[] dibujo= { 9, 8, 7 };
		em.getTransaction().begin();
		final Center c= Center.builder().setCode("C1").setNombre("Centro uno").build();
		c.attachImage(new CenterImage(logo));
		em.persist(c);
		final Subject s= Subject.builder().setCode("S1").setNombre("Asignatura").setCenter(c).build();
		em.persist(s);
		final CourseGroup g= CourseGroup.builder().code("G1").name("Grupo").build();
		em.persist(g);
		final Course co= Course.builder().setCode("2026").setSubject(s).setGrupo(g).setCuatrimestre(Group.PRIMERO).build();
		em.persist(co);
		final Student st= Student.builder().setDni("12345678Z").setNombre("Ana").setApellidos("Pérez López").setIdentifier(12345678).build();
		em.persist(st);
		// The flush writes the student and the course before the link row that refers to them is
		// persisted.
		em.flush();
		em.persist(new StudentCourse(st, co));
		final Pregunta p= Pregunta.builder().setCuestion("¿Cuánto es 2+2?").setTipo(TipoPregunta.DESARROLLO).build();
		p.attachImagen(new QuestionImage(dibujo));
		em.persist(p);
		final Exam e= Exam.builder().setDescription("Parcial").setCourse(co).setState(EstadoExamen.CORREGIDO).build();
		em.persist(e);
		em.getTransaction().commit();
		em.close();

		em= emf.createEntityManager();
		// Enumerados guardados por su código de una letra (com.midanix.base.type.EnumType) y leídos de vuelta.
		assertEquals("O", String.valueOf(em.createNativeQuery("select estado from examen where id = ?1").setParameter(1, e.getExamId()).getSingleResult()));
		assertEquals("D", String.valueOf(em.createNativeQuery("select tipo from pregunta where id = ?1").setParameter(1, p.getId()).getSingleResult()));
		assertEquals(EstadoExamen.CORREGIDO, em.find(Exam.class, e.getExamId()).getState());
		assertEquals(TipoPregunta.DESARROLLO, em.find(Pregunta.class, p.getId()).getType());
		// Imagen de centro: bytes de vuelta.
		assertArrayEquals(logo, em.find(Center.class, c.getId()).getImage().getImagen());
		// Clave compuesta.
		final StudentCourse leido= em.find(StudentCourse.class, new StudentCourseId(st.getId(), co.getId()));
		assertNotNull(leido);
		assertEquals("12345678Z", leido.getStudent().getDni());
		assertEquals("2026", leido.getCourse().getCodigo());

		// Envers: una modificación da la segunda revisión; la imagen auditada queda en pre_imagen_audit.
		em.getTransaction().begin();
		// Changing the statement in a committed transaction creates the second revision; the first
		// one came from the insert.
		em.find(Pregunta.class, p.getId()).setStatement("¿Cuánto es 2+3?");
		em.getTransaction().commit();
		em.close();
		em= emf.createEntityManager();
		// Envers lists revisions in ascending order, so index 0 holds the original text and index
		// 1 the update.
		final List<Number> revisiones= AuditReaderFactory.get(em).getRevisions(Pregunta.class, p.getId());
		assertEquals(2, revisiones.size());
		assertEquals("¿Cuánto es 2+2?", AuditReaderFactory.get(em).find(Pregunta.class, p.getId(), revisiones.get(0)).getStatement());
		assertArrayEquals(dibujo, (byte[]) em.createNativeQuery("select imagen from pre_imagen_audit where id = ?1").setParameter(1, p.getId()).getSingleResult());
		assertEquals(TestSchema.CODIGO_ADMIN, em.createNativeQuery("select user_name from revision_info where id = ?1").setParameter(1, revisiones.get(1)).getSingleResult());
		em.close();
	}

	@Test
	void laCopiaDeUnaPreguntaGuardadaSeGuardaSinQuitarleNadaALaOriginal() {
		EntityManager em= emf.createEntityManager();
		ExamConfig.getInstance().setUser(em.find(User.class, 1L));
		em.getTransaction().begin();
		final Pregunta p= Pregunta.builder().setCuestion("¿Capital de Francia?").build();
		p.attachImagen(new QuestionImage(new byte[] { 1, 2 }));
		// Each answer is added to the list of p and also points back to it through question(p).
		p.addRespuesta(Answer2.builder().text("París").correct(true).order(1).question(p).build());
		p.addRespuesta(Answer2.builder().text("Roma").order(2).question(p).build());
		em.persist(p);
		// p is flushed before copy(), so the copy is made from a question already written to the
		// database.
		em.flush();
		final Pregunta copia= p.copy();
		em.persist(copia);
		em.getTransaction().commit();
		em.close();
		em= emf.createEntityManager();
		// Original and copy are checked alike: after reloading, each must still have both answers
		// and its image.
		for (final Pregunta q : List.of(p, copia)) {
			final Pregunta leida= em.find(Pregunta.class, q.getId());
			assertEquals(2, leida.getRespuestas().size(), "respuestas de " + q.getId());
			assertNotNull(leida.getImagen(), "imagen de " + q.getId());
		}
		em.close();
	}
}

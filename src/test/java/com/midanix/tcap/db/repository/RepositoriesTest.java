/*
 * Integration tests that run the application's Spring Data repositories against a fresh database
 * schema, using the context that TestSchema builds. One data set is seeded once in crearDatos and
 * kept in static fields, so each test can pass the generated ids to the repository methods it
 * checks. The ExamConfig singleton holds the logged-in user and the working group for the whole
 * class, and some queries filter by that group. Several tests add or delete rows in this shared
 * schema and never undo them.
 */
package com.midanix.tcap.db.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.AnnotatedBeanDefinition;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AssignableTypeFilter;
import org.springframework.data.repository.Repository;

import app.dto.CenterDto;
import app.dto.CourseOption;
import app.dto.ExamSession;
import app.dto.GroupDto;
import app.dto.QuestionDto;
import app.dto.StudentGradeDto;
import app.dto.UserDto;
import app.enums.EstadoExamen;
import app.enums.Group;
import app.enums.TipoPregunta;
import app.exam.Answer2;
import app.exam.Center;
import app.exam.Course;
import app.exam.CourseGroup;
import app.exam.Exam;
import app.exam.Grade;
import app.exam.Merit;
import app.exam.MeritDetail;
import app.exam.Pregunta;
import app.exam.PreguntaIdioma;
import app.exam.Student;
import app.exam.StudentCourse;
import app.exam.StudentMerit;
import app.exam.Subject;
import app.exam.Topic;
import app.exam.User;
import app.exam2.ExamConfig;
import app.persistence.TestSchema;
import app.report.SortOrder;

/**
 * Los repositorios que usan los formularios, desde el contexto creado como lo crea TCap, sobre un esquema nuevo.
 * Datos: centros C1, C2, C3; C2 tiene la asignatura S1 con los cursos 2025 y 2026 del grupo G1; el curso 2026 tiene
 * el tema 1 con una pregunta de dos respuestas, dos alumnos, un examen con una nota y los méritos M1, M2, M3 de C2.
 */
class RepositoriesTest {

	/**
	 * Spring context for the database "tcap_test_repos"; every repository is looked up from it,
	 * and cerrar closes it.
	 */
	private static AnnotationConfigApplicationContext contexto;
	/**
	 * Taken from the context so that enTransaccion can write seed rows directly, without going
	 * through the repositories under test.
	 */
	private static EntityManagerFactory emf;

	/**
	 * Seeded entities, detached once the seeding transaction commits; tests only read their
	 * generated ids and codes.
	 */
	private static CourseGroup grupo;
	private static Center c1, c2, c3;
	private static Subject asignatura;
	private static Course curso2025, curso2026;
	private static Topic tema;
	private static Pregunta pregunta;
	private static Student garcia, perez;
	private static Exam examen;
	private static Merit m1, m2, m3;

	@BeforeAll
	static void crearDatos() throws Exception {
		// The schema is new, so the only rows beforehand are the ones TestSchema creates: the
		// admin user and the group "GI" that usuariosYGrupos checks.
		contexto= TestSchema.contexto("tcap_test_repos");
		emf= contexto.getBean(EntityManagerFactory.class);
		// Como el inicio de sesión: el usuario y el grupo de trabajo
		final User admin= contexto.getBean(UsuarioRepository.class).findByCodigo(TestSchema.CODIGO_ADMIN).orElseThrow();
		// Set before any seeding, so the admin user is the ExamConfig user for everything
		// persisted in the class.
		ExamConfig.getInstance().setUser(admin);
		// All seed rows go in one transaction and become visible to the repositories only when it
		// commits.
		enTransaccion(em -> {
			grupo= CourseGroup.builder().code("G1").name("Grupo uno").build();
			em.persist(grupo);
			c1= Center.builder().setCode("C1").setNombre("Centro uno").build();
			c2= Center.builder().setCode("C2").setNombre("Centro dos").build();
			c3= Center.builder().setCode("C3").setNombre("Centro tres").build();
			// Persisted in the order C3, C1, C2, unlike their codes, so the code-ordered
			// navigation in centros cannot pass just by following insertion order.
			em.persist(c3);
			em.persist(c1);
			em.persist(c2);
			asignatura= Subject.builder().setCode("S1").setNombre("Asignatura").setCenter(c2).build();
			em.persist(asignatura);
			// The course 2026 is built and persisted before 2025, so findPrimerCurso returning
			// "2025" shows it orders by code.
			curso2026= Course.builder().setCode("2026").setSubject(asignatura).setGrupo(grupo).setCuatrimestre(Group.PRIMERO).build();
			curso2025= Course.builder().setCode("2025").setSubject(asignatura).setGrupo(grupo).setCuatrimestre(Group.PRIMERO).build();
			em.persist(curso2026);
			em.persist(curso2025);
			tema= Topic.builder().setChapter(1).setTitle("Tema 1").setCurso(curso2026).build();
			em.persist(tema);
			// The student with identifier 2 is persisted first, yet enrolment navigation expects
			// the one with identifier 1 first, going by last names.
			perez= Student.builder().setDni("22222222J").setNombre("Ana").setApellidos("Pérez López").setCorreo("ana@tcap.test").setIdentifier(2).build();
			garcia= Student.builder().setDni("11111111H").setNombre("Luis").setApellidos("García Ruiz").setCorreo("luis@tcap.test").setIdentifier(1).build();
			em.persist(perez);
			em.persist(garcia);
			// Flushed so the students are written before the enrolments that reference them are
			// persisted.
			em.flush();
			// Kept in a local variable so the grade created later can be attached to this
			// enrolment.
			final StudentCourse matriculaGarcia= new StudentCourse(garcia, curso2026);
			em.persist(matriculaGarcia);
			em.persist(new StudentCourse(perez, curso2026));
			// A TEST question with two answers, only the first marked correct;
			// preguntasYTraducciones expects exactly these two answers back.
			pregunta= Pregunta.builder().setCuestion("¿Cuánto es 2+2?").setTipo(TipoPregunta.TEST).build();
			em.persist(pregunta);
			pregunta.addRespuesta(Answer2.builder().setText("4").setCorrect(true).setOrder(1).setQuestion(pregunta).build());
			pregunta.addRespuesta(Answer2.builder().setText("5").setOrder(2).setQuestion(pregunta).build());
			pregunta.addTema(tema, 1);
			// State CORREGIDO; examenesYNotas changes it to CERRADO, so later reads of this exam
			// see the new state.
			examen= Exam.builder().setDescription("Parcial").setCourse(curso2026).setState(EstadoExamen.CORREGIDO).build();
			em.persist(examen);
			// Flushed so the exam has its id before the grade that points to it is built.
			em.flush();
			// The barcode "000101" falls inside the range "000100"–"000200" that codigosDeBarras
			// works on, and the score 7.50 is what the ranking test reads back.
			final Grade nota= Grade.builder().exam(examen).barcode("000101").score(new BigDecimal("7.50")).build();
			matriculaGarcia.addGrade(nota);
			em.persist(nota);
			// Persisted as M2, M1, M3, so the expected order M1, M2, M3 in meritos has to come
			// from the query.
			m2= Merit.builder().setCodigo("M2").setName("Mérito dos").setCenter(c2).build();
			m1= Merit.builder().setCodigo("M1").setName("Mérito uno").setCenter(c2).build();
			m3= Merit.builder().setCodigo("M3").setName("Mérito tres").setCenter(c2).build();
			em.persist(m2);
			em.persist(m1);
			em.persist(m3);
		});
		// Set after the commit, so the working group already has its id; the course and subject
		// queries that filter by the ExamConfig group use it.
		ExamConfig.getInstance().setGroup(grupo);
	}

	@AfterAll
	static void cerrar() {
		// Closing the context also shuts down the EntityManagerFactory bean it created.
		contexto.close();
	}

	/**
	 * Runs the work in a new EntityManager and its own transaction, then commits and closes it. If
	 * the work throws, the exception propagates before the commit, so none of its writes are
	 * saved. Entities persisted inside keep their generated ids after the close.
	 */
	private static void enTransaccion(final Consumer<EntityManager> trabajo) {
		final EntityManager em= emf.createEntityManager();
		em.getTransaction().begin();
		trabajo.accept(em);
		em.getTransaction().commit();
		em.close();
	}

	/**
	 * Typed bean lookup; getBean throws if the context has no bean of that type, or more than one.
	 */
	private static <T> T repo(final Class<T> tipo) {
		return contexto.getBean(tipo);
	}

	@Test
	void elContextoEntregaTodosLosRepositorios() throws Exception {
		// Passing false turns off the default component filters. The override accepts interfaces,
		// which Spring's default candidate check rejects, so repository interfaces can be found.
		final ClassPathScanningCandidateComponentProvider escaner= new ClassPathScanningCandidateComponentProvider(false) {
			@Override
			protected boolean isCandidateComponent(final AnnotatedBeanDefinition definicion) {
				return definicion.getMetadata().isInterface();
			}
		};
		// Keeps only the types that extend Spring Data's Repository.
		escaner.addIncludeFilter(new AssignableTypeFilter(Repository.class));
		final List<String> sinBean= new ArrayList<>();
		int repositorios= 0;
		for (final BeanDefinition definicion : escaner.findCandidateComponents("com.midanix.tcap.db.repository")) {
			final Class<?> tipo= Class.forName(definicion.getBeanClassName());
			if (!definicion.getBeanClassName().startsWith("com.midanix.tcap.db.repository.")
					|| tipo.isAnnotationPresent(org.springframework.data.repository.NoRepositoryBean.class)) {
				continue;
			}
			repositorios++;
			// Each failed lookup is recorded instead of thrown, so one run reports every
			// repository that has no bean.
			try {
				assertNotNull(contexto.getBean(tipo));
			} catch (final RuntimeException e) {
				sinBean.add(tipo.getSimpleName() + ": " + e.getMessage());
			}
		}
		// Guards against a scan that finds nothing, which would otherwise let the empty-list check
		// pass trivially.
		assertTrue(repositorios >= 20, "repositorios encontrados: " + repositorios);
		// Comparing with an empty list puts the names and messages of any missing beans in the
		// failure message.
		assertEquals(List.of(), sinBean);
	}

	@Test
	void centros() {
		final CentroRepository centros= repo(CentroRepository.class);
		// With the group G1 only C2 is returned, because only C2 has a subject whose courses
		// belong to G1.
		final List<CenterDto> delGrupo= centros.findCentrosByGrupoFiltros(grupo.getId(), null, null, null);
		assertEquals(List.of("C2"), delGrupo.stream().map(CenterDto::getCode).toList());
		assertEquals(3, centros.findCentrosByGrupoFiltros(null, null, null, null).size());
		// The fourth filter matches the name "Centro tres", so only C3 is left.
		assertEquals(List.of("C3"), centros.findCentrosByGrupoFiltros(null, null, null, "tres").stream().map(CenterDto::getCode).toList());
		// Navegación por código, sin grupo y con grupo
		assertEquals("C1", centros.findFirstByGrupo(null).orElseThrow().getCode());
		assertEquals("C3", centros.findNextByGrupoAndCodigo(null, "C2").orElseThrow().getCode());
		assertEquals("C1", centros.findPreviousByGrupoAndCodigo(null, "C2").orElseThrow().getCode());
		assertEquals(c1.getId().intValue(), repo(CentroRepository2.class).findPreviousIdByCodigo("C2"));
		// "C4" is not a stored code, yet the result is C3, the highest code below it. The method
		// returns an int id, hence intValue on the expected side.
		assertEquals(c3.getId().intValue(), repo(CentroRepository2.class).findPreviousIdByCodigo("C4"));
		assertEquals("C3", centros.findLastByGrupo(null).orElseThrow().getCode());
		assertFalse(centros.findNextByGrupoAndCodigo(null, "C3").isPresent());
		assertEquals("C2", centros.findFirstByGrupo(grupo.getId()).orElseThrow().getCode());
		// Within G1, C2 is the only center, so there is no next one.
		assertFalse(centros.findNextByGrupoAndCodigo(grupo.getId(), "C2").isPresent());
		assertTrue(centros.existsByCodigo("C2"));
		assertFalse(centros.existsByCodigo("C9"));
	}

	@Test
	void asignaturasYCursos() {
		final CursoRepository cursos= repo(CursoRepository.class);
		// The topics that have questions, for the subject and course code given; the first element
		// of each row holds the question id.
		final Map<Topic, List<Object[]>> temas= cursos.findTemasConPreguntas(asignatura.getId(), "2026");
		assertEquals(1, temas.size());
		assertEquals(pregunta.getId(), temas.values().iterator().next().get(0)[0]);
		// Navegación por asignatura y código de curso
		final Course primero= cursos.findPrimerCurso(grupo.getId(), c2.getId()).orElseThrow();
		assertEquals("2025", primero.getCode());
		assertEquals("2026", cursos.findCursoSiguiente(grupo.getId(), primero).orElseThrow().getCode());
		assertEquals("2026", cursos.findUltimoCurso(grupo.getId(), c2.getId()).orElseThrow().getCode());
		assertFalse(cursos.findPrimerCurso(grupo.getId(), c1.getId()).isPresent());
		// Consultas filtradas por el grupo de ExamConfig
		assertEquals(List.of("2025", "2026"), cursos.findCursoDtosByCentro(c2.getId()).stream().map(d -> d.getCode()).toList());
		// These two course queries return the codes in opposite orders: ascending by center,
		// descending by subject.
		assertEquals(List.of("2026", "2025"), cursos.findCursoItemsByAsignatura(asignatura.getId()).stream().map(CourseOption::getCode).toList());
		final AsignaturaRepository asignaturas= repo(AsignaturaRepository.class);
		assertEquals(List.of("S1"), asignaturas.findItemsByCentro(c2.getId()).stream().map(s -> s.getCode()).toList());
		assertEquals("C2", asignaturas.findByIdWithCentro(asignatura.getId()).orElseThrow().getCenter().getCode());
		assertEquals("S1", asignaturas.findById(asignatura.getId()).orElseThrow().getCode());
		// Un curso sin temas (el último de una asignatura nueva, como lo consulta AsignaturaForm al dar de alta) no tiene temas que copiar
		assertTrue(cursos.findTemasConPreguntas(asignatura.getId(), "2025").isEmpty());
	}

	@Test
	void alumnosYMatriculas() {
		final AlumnoCursoRepository matriculas= repo(AlumnoCursoRepository.class);
		// With the same course, last names put "García Ruiz" before "Pérez López", and nothing
		// follows the second.
		final StudentCourse primera= matriculas.findPrimerAlumnoCurso(curso2026.getId()).orElseThrow();
		assertEquals("García Ruiz", primera.getStudent().getLastNames());
		final StudentCourse segunda= matriculas.findNextAlumnoCurso(curso2026.getId(), primera.getStudent()).orElseThrow();
		assertEquals("Pérez López", segunda.getStudent().getLastNames());
		assertFalse(matriculas.findNextAlumnoCurso(curso2026.getId(), segunda.getStudent()).isPresent());
		final AlumnoRepository alumnos= repo(AlumnoRepository.class);
		final Student conCursos= alumnos.findConCursosByCorreo("ana@tcap.test").orElseThrow();
		assertEquals("2026", conCursos.getCursos().iterator().next().getCourse().getCode());
		// Borrar la matrícula con el alumno
		matriculas.deleteAlumnoCurso(segunda, true);
		assertEquals(1, matriculas.countByCurso(curso2026.getId()));
		assertFalse(alumnos.findConCursosByCorreo("ana@tcap.test").isPresent());
		assertFalse(alumnos.existsById(perez.getId()));
	}

	@Test
	void meritos() {
		final MeritoRepository meritos= repo(MeritoRepository.class);
		assertEquals(List.of("M1", "M2", "M3"), meritos.findByCentro(c2.getId()).stream().map(Merit::getCodigo).toList());
		assertTrue(meritos.findByCentro(c1.getId()).isEmpty());
		// On its own, findEntry gives the lowest code. The next asserts fix that the lookup by
		// code for M2 gives M1, the lookup by name for M2 gives M3, and the one for M3 gives
		// nothing.
		assertEquals("M1", meritos.findEntry(c2.getId()).orElseThrow().getCodigo());
		assertEquals("M1", meritos.findEntryByCode(c2.getId(), "M2").orElseThrow().getCodigo());
		assertEquals("M3", meritos.findEntryByName(c2.getId(), "M2").orElseThrow().getCodigo());
		assertFalse(meritos.findEntryByName(c2.getId(), "M3").isPresent());
		// Puntuaciones de un alumno: guardar, leer por su matrícula y borrar
		final StudentCourse matricula= repo(AlumnoCursoRepository.class).findPrimerAlumnoCurso(curso2026.getId()).orElseThrow();
		// Both maps are keyed by the merit id: the first holds an Integer pair, the second the
		// score. saveConfig returns an Optional.
		final StudentMerit guardado= meritos.saveConfig(StudentMerit.builder().alumnoCurso(matricula)
				.meritos(Map.of(m1.getId(), new Integer[] { 2, 1 })).puntuaciones(Map.of(m1.getId(), new BigDecimal("1.50"))).build()).orElseThrow();
		final StudentMerit leido= meritos.findConfigByKey(matricula).orElseThrow();
		assertEquals(guardado.getId(), leido.getId());
		// compareTo ignores scale, where BigDecimal.equals would not; all later grade checks use
		// it too.
		assertEquals(0, new BigDecimal("1.50").compareTo(leido.getPuntuaciones().get(m1.getId())));
		meritos.deleteMeritoAlumno(leido.getId());
		assertFalse(meritos.findConfigByKey(matricula).isPresent());
	}

	@Test
	void desgloseDeMeritosDelCurso() {
		// Mérito del curso 2025 con dos líneas; el alumno solo tiene puntuación en la primera
		final Merit merito= Merit.builder().setCodigo("MC").setName("Mérito del curso").setCourse(curso2025).build();
		final MeritDetail primera= new MeritDetail(), segunda= new MeritDetail();
		primera.setDescripcion("Primera");
		primera.setOrden(1);
		segunda.setDescripcion("Segunda");
		segunda.setOrden(2);
		merito.addDetail(primera);
		merito.addDetail(segunda);
		// A one-element array, because the lambda cannot assign to a local variable.
		final StudentCourse[] matricula= new StudentCourse[1];
		enTransaccion(em -> {
			em.persist(merito);
			// Looked up again in this EntityManager, because the static entities are detached.
			matricula[0]= new StudentCourse(em.find(Student.class, garcia.getId()), em.find(Course.class, curso2025.getId()));
			em.persist(matricula[0]);
		});
		final MeritoRepository meritos= repo(MeritoRepository.class);
		// Only the first detail gets a score, keyed by its id; the merit map is empty.
		meritos.saveConfig(StudentMerit.builder().alumnoCurso(matricula[0]).meritos(Map.of())
				.puntuaciones(Map.of(primera.getId(), new BigDecimal("2.00"))).build());
		// One row per detail is expected: 2.00 for the first and null for the second, which has no
		// score.
		final var filas= meritos.findRecordsForEntry(merito, SortOrder.DNI, false, true, false);
		assertEquals(2, filas.size());
		assertEquals(0, new BigDecimal("2.00").compareTo(filas.get(0).getObtainedScore()));
		assertNull(filas.get(1).getObtainedScore());
	}

	@Test
	void usuariosYGrupos() {
		final UsuarioRepository usuarios= repo(UsuarioRepository.class);
		final User admin= usuarios.findByCodigo(TestSchema.CODIGO_ADMIN).orElseThrow();
		assertTrue(admin.isAdmin());
		assertEquals(TestSchema.CORREO_ADMIN, admin.getEmail());
		assertFalse(usuarios.findByCodigo("nadie").isPresent());
		// The code range "A" to "z" includes the admin. Asking for groups fills in the group code
		// "GI", while the range "q" to "z" returns nobody.
		final List<UserDto> conGrupos= usuarios.findByNombreAndCodigoRango(null, "A", "z", true);
		assertEquals(1, conGrupos.size());
		assertEquals(TestSchema.CODIGO_ADMIN, conGrupos.get(0).getCode());
		assertEquals("GI", conGrupos.get(0).getGroupCode());
		assertTrue(usuarios.findByNombreAndCodigoRango(null, "q", "z", false).isEmpty());
		final GrupoRepository grupos= repo(GrupoRepository.class);
		// G1 is seeded here and GI comes from TestSchema; the name filter "uno" matches only
		// "Grupo uno".
		assertEquals(List.of("G1", "GI"), grupos.findGruposByFiltro(null, null, null, false).stream().map(GroupDto::getCode).toList());
		assertEquals(List.of("G1"), grupos.findGruposByFiltro("uno", null, null, false).stream().map(GroupDto::getCode).toList());
		// The range "GI" to "GI" with users included gives one row, carrying the admin's code.
		final List<GroupDto> inicialConUsuarios= grupos.findGruposByFiltro(null, "GI", "GI", true);
		assertEquals(1, inicialConUsuarios.size());
		assertEquals(TestSchema.CODIGO_ADMIN, inicialConUsuarios.get(0).getUserCode());
		assertTrue(grupos.existsGrupoByCodigo("GI"));
		assertFalse(grupos.existsGrupoByCodigo("GX"));
	}

	@Test
	void preguntasYTraducciones() {
		final PreguntaRepository preguntas= repo(PreguntaRepository.class);
		final Pregunta conDetalle= preguntas.findWithDetailsById(pregunta.getId()).orElseThrow();
		assertEquals(2, conDetalle.getRespuestas().size());
		assertEquals(pregunta.getId(), preguntas.findByTema(tema.getId()).orElseThrow().getId());
		assertEquals(1, preguntas.countByTema(tema.getId()));
		// Filtered by subject, the type TEST and the text "2+2"; the only question seeded matches
		// all three.
		final List<QuestionDto> filtradas= preguntas.findPreguntasFiltradas(null, asignatura.getId(), null, null,
				TipoPregunta.TEST, null, null, null, "2+2", null, null);
		assertEquals(1, filtradas.size());
		assertEquals(pregunta.getId(), filtradas.get(0).getQuestionId());
		final PreguntaIdiomaRepository traducciones= repo(PreguntaIdiomaRepository.class);
		// No English translation exists until savePreguntaIdioma adds one; after that the topic
		// counts 1, and French still has none.
		assertEquals(0, traducciones.countByTopicAndIdioma(tema.getId(), "en"));
		traducciones.savePreguntaIdioma(PreguntaIdioma.builder().setCuestion("What is 2+2?").setIdioma("en").setPregunta(pregunta).build());
		assertEquals("What is 2+2?", traducciones.findByPreguntaAndIdioma(pregunta.getId(), "en").orElseThrow().getCuestion());
		assertFalse(traducciones.findByPreguntaAndIdioma(pregunta.getId(), "fr").isPresent());
		assertEquals(1, traducciones.countByTopicAndIdioma(tema.getId(), "en"));
	}

	@Test
	void examenesYNotas() {
		final ExamenRepository examenes= repo(ExamenRepository.class);
		// updateEstado returns the number of rows it changed, here the one exam.
		assertEquals(1, examenes.updateEstado(examen.getExamId(), EstadoExamen.CERRADO));
		assertEquals(EstadoExamen.CERRADO, examenes.findById(examen.getExamId()).orElseThrow().getState());
		// Only the enrolment with identifier 1 has a grade in this exam, so the ranking holds a
		// single row with its DNI, score and barcode.
		final List<StudentGradeDto> ranking= repo(NotaRepository.class).findResultadosRanking(new CourseOption(curso2026),
				new ExamSession(examen.getExamId(), null), false, false, false);
		assertEquals(1, ranking.size());
		assertEquals("11111111H", ranking.get(0).getDni());
		assertEquals(0, new BigDecimal("7.50").compareTo(ranking.get(0).getGrade()));
		assertEquals("000101", ranking.get(0).getBarcode());
	}

	@Test
	void listadoDeNotasConAlumnosDelMismoNombre() {
		// Dos alumnos con el mismo nombre y apellidos, con nota en cuatro exámenes del curso 2025: 1, 3, 5, 7 y 2, 4, 6, 8
		ExamConfig.getInstance().setLocale(new Locale("es")); // el idioma de la sesión, que ordena el listado por nombre
		final List<ExamSession> sesiones= new ArrayList<>();
		enTransaccion(em -> {
			final Student una= Student.builder().setDni("33333333P").setNombre("Eva").setApellidos("Sanz Gil").setIdentifier(3).build();
			final Student otra= Student.builder().setDni("44444444A").setNombre("Eva").setApellidos("Sanz Gil").setIdentifier(4).build();
			em.persist(una);
			em.persist(otra);
			em.flush();
			final Course curso= em.find(Course.class, curso2025.getId());
			final List<StudentCourse> matriculas= List.of(new StudentCourse(una, curso), new StudentCourse(otra, curso));
			matriculas.forEach(em::persist);
			// The counter grows once per grade, with the exam as outer loop and the enrolment as
			// inner loop, so 33333333P gets 1, 3, 5, 7 and 44444444A gets 2, 4, 6, 8.
			int nota= 1;
			for (final String descripcion : List.of("Primero", "Segundo", "Tercero", "Cuarto")) {
				final Exam ex= Exam.builder().setDescription(descripcion).setCourse(curso).setState(EstadoExamen.CORREGIDO).build();
				em.persist(ex);
				// Flushed so the exam has an id before it is put in the session list and its
				// grades are built.
				em.flush();
				sesiones.add(new ExamSession(ex.getExamId(), null));
				for (final StudentCourse m : matriculas) {
					final Grade g= Grade.builder().exam(ex).score(new BigDecimal(nota++)).build();
					m.addGrade(g);
					em.persist(g);
				}
			}
		});
		// Both students have the same name and last names, yet two separate rows are expected,
		// each with its own four grades.
		final List<StudentGradeDto> filas= repo(NotaRepository.class).findResultadosFiltrados(curso2025.getId(), null, null, null, false, sesiones);
		assertEquals(2, filas.size());
		for (final StudentGradeDto fila : filas) {
			// The expected grade for exam i is first + 2i; for 44444444A and the fourth exam, i =
			// 3, that is 2 + 6 = 8.
			final int primera= fila.getDni().equals("33333333P") ? 1 : 2;
			for (int i= 0; i < 4; i++) {
				assertEquals(0, new BigDecimal(primera + 2 * i).compareTo(fila.getGrades()[i]), fila.toString());
			}
		}
		// El tipo elegido filtra las pruebas y sus notas: las cuatro son de test
		assertEquals(4, repo(NotaRepository.class).findExamenesByFechas(curso2025.getId(), TipoPregunta.TEST, null, null).size());
		assertTrue(repo(NotaRepository.class).findExamenesByFechas(curso2025.getId(), TipoPregunta.DESARROLLO, null, null).isEmpty());
		// With the type DESARROLLO and an empty session list, no rows come back.
		assertTrue(repo(NotaRepository.class).findResultadosFiltrados(curso2025.getId(), TipoPregunta.DESARROLLO, null, null, false, List.of()).isEmpty());
	}

	@Test
	void codigosDeBarras() {
		final CodigoBarrasRepository barras= repo(CodigoBarrasRepository.class);
		// After this call the exam has a single range whose second element is "000200".
		barras.deleteResultado(examen.getExamId(), "000100", "000200");
		Map<Long, List<String[]>> filas= barras.findFilasPorAlumno();
		assertEquals(1, filas.get(examen.getExamId()).size());
		assertEquals("000200", filas.get(examen.getExamId()).get(0)[1]);
		// El mismo código inicial con otro final amplía el último tramo
		barras.deleteResultado(examen.getExamId(), "000100", "000300");
		filas= barras.findFilasPorAlumno();
		assertEquals(1, filas.get(examen.getExamId()).size());
		assertEquals("000300", filas.get(examen.getExamId()).get(0)[1]);
		// Otro tramo se añade
		barras.deleteResultado(examen.getExamId(), "000400", "000500");
		assertEquals(2, barras.findFilasPorAlumno().get(examen.getExamId()).size());
		// Un tramo de otro examen que contiene el pedido se solapa con él
		final Exam otro= Exam.builder().setDescription("Otro").setCourse(curso2025).setState(EstadoExamen.NUEVO).build();
		enTransaccion(em -> em.persist(otro));
		barras.deleteResultado(otro.getExamId(), "000600", "000900");
		// The range 000700–000800, asked for the first exam, lies inside 000600–000900 of the
		// other exam, and findResultado returns the other exam's entry.
		assertEquals(otro.getExamId(), barras.findResultado(examen.getExamId(), "000700", "000800").getId());
	}
}

-- Base de datos Derby del programa anterior (GexCat), de prueba: las tablas y columnas que leen LicenseValidator,
-- DbUpdater (versión 4.1.10: /dbUpdate/GexCat-4.1.11.sql pendiente) y las exportaciones de DbMigrationCallback; dos centros con asignaturas, alumnos, preguntas, una prueba y notas.
CREATE TABLE dbinfo (db_version VARCHAR(60), data_version BIGINT, license_id VARCHAR(100), tipo_licencia VARCHAR(10), con_key BIGINT, last_conn_user VARCHAR(100), last_conn_time BIGINT, olc BIGINT, es_estadistica CHAR(1), centros INT, asignaturas INT, alumnos INT, examenes INT, preguntas INT, correcciones INT);
CREATE TABLE centro (id BIGINT PRIMARY KEY, codigo VARCHAR(10), nombre VARCHAR(90));
CREATE TABLE cen_imagen (centro_id BIGINT, imagen BLOB, original BLOB);
CREATE TABLE asignatura (id BIGINT PRIMARY KEY, codigo VARCHAR(20), nombre VARCHAR(90), centro_id BIGINT);
CREATE TABLE alumno (id BIGINT PRIMARY KEY, apellidos VARCHAR(90), correo VARCHAR(90), movil VARCHAR(20), niu VARCHAR(20), nombre VARCHAR(60), observaciones VARCHAR(500), sexo CHAR(1), identificador INT, codigo VARCHAR(20));
CREATE TABLE alu_imagen (alumno_id BIGINT, imagen BLOB, original BLOB);
CREATE TABLE asignatura_curso (id BIGINT PRIMARY KEY, codigo VARCHAR(20), cuatrimestre VARCHAR(10), asignatura_id BIGINT);
CREATE TABLE alumno_asignatura (id BIGINT PRIMARY KEY, alumno_id BIGINT, asignatura_curso_id BIGINT, observaciones VARCHAR(500));
CREATE TABLE tarea (id BIGINT PRIMARY KEY, descripcion VARCHAR(200), curso_id BIGINT);
CREATE TABLE examen (id BIGINT PRIMARY KEY, estado CHAR(1), fecha DATE, tarea_id BIGINT);
CREATE TABLE formula (id BIGINT PRIMARY KEY, version INT, tipo_criterio CHAR(1), formula VARCHAR(200), tipo_invalidado CHAR(1), min_respuestas INT, tipo_parametro CHAR(1), peso_blanco DOUBLE, peso_fallo DOUBLE, examen_id BIGINT, basicas INT, total_preguntas INT, nota_maxima DOUBLE, nota_maxima_suspenso DOUBLE, nota_minima DOUBLE, pen_blanco DOUBLE, pen_fallo DOUBLE);
CREATE TABLE nota (id BIGINT PRIMARY KEY, alumno_asignatura_id BIGINT, tarea_id BIGINT, codigo_barras VARCHAR(30), nota DOUBLE);
CREATE TABLE correccion (id BIGINT PRIMARY KEY, aciertos INT, blancos INT, fallos INT, codigo VARCHAR(30), nota_id BIGINT, resultados BLOB);
CREATE TABLE cor_imagen (correccion_id BIGINT, imagen BLOB, original BLOB);
CREATE TABLE error_correccion (id BIGINT PRIMARY KEY, examen_id BIGINT, es_corregir CHAR(1), tipo_identificacion CHAR(1));
CREATE TABLE resultado_corregir (id BIGINT PRIMARY KEY, error_id BIGINT, dni VARCHAR(20), nombre VARCHAR(60), apellidos VARCHAR(90), fichero VARCHAR(250), mensaje VARCHAR(250), nota DOUBLE, preguntas INT, respuestas VARCHAR(500), total_aciertos INT, total_blancos INT, total_fallos INT, es_corregir CHAR(1), es_ctotal CHAR(1), es_dni_modificado CHAR(1), es_dni_ok CHAR(1), es_examen_ok CHAR(1), es_multitest CHAR(1), es_nombre_modificado CHAR(1), es_nombre_ok CHAR(1), es_test_ok CHAR(1), tipo CHAR(1), test BLOB);
CREATE TABLE resultado_asignar (id BIGINT PRIMARY KEY, error_id BIGINT, dni VARCHAR(20), identificador INT, mensaje VARCHAR(250), alumno_id BIGINT, nota_id BIGINT);
CREATE TABLE modelo_examen (id BIGINT PRIMARY KEY, codigo VARCHAR(10), examen_id BIGINT, configuracion BLOB);
CREATE TABLE tema (id BIGINT PRIMARY KEY, capitulo INT, titulo VARCHAR(200), asignatura_id BIGINT);
CREATE TABLE pregunta (id BIGINT PRIMARY KEY, cuestion VARCHAR(2000), observaciones VARCHAR(500), es_barajar CHAR(1), es_basica CHAR(1), es_latex CHAR(1), dificultad INT, est_acierto INT, est_total INT, tipo CHAR(1));
CREATE TABLE pre_imagen (pregunta_id BIGINT, imagen BLOB, original BLOB);
CREATE TABLE tema_pregunta (pregunta_id BIGINT, tema_id BIGINT);
CREATE TABLE respuesta (id BIGINT PRIMARY KEY, pregunta_id BIGINT, es_correcta CHAR(1), orden INT, texto VARCHAR(1000), es_latex CHAR(1));
CREATE TABLE res_imagen (respuesta_id BIGINT, imagen BLOB, original BLOB);
CREATE TABLE pregunta_examen (id BIGINT PRIMARY KEY, cuestion VARCHAR(2000), observaciones VARCHAR(500), valor DOUBLE, es_basica CHAR(1), es_latex CHAR(1), tipo CHAR(1), examen_id BIGINT, pregunta_id BIGINT);
CREATE TABLE prx_imagen (pregunta_id BIGINT, imagen BLOB, original BLOB);
CREATE TABLE respuesta_examen (id BIGINT PRIMARY KEY, pregunta_examen_id BIGINT, es_correcta CHAR(1), texto VARCHAR(1000), es_latex CHAR(1), es_invalida CHAR(1));
CREATE TABLE rex_imagen (respuesta_id BIGINT, imagen BLOB, original BLOB);
CREATE TABLE etiqueta (nombre VARCHAR(60) PRIMARY KEY);
CREATE TABLE pregunta_etiqueta (etiqueta_id VARCHAR(60), pregunta_id BIGINT);

INSERT INTO dbinfo VALUES ('4.1.10', 1, '', 'E', 0, '', 0, 0, 'T', 10, 10, 500, 10, 1000, 100);
INSERT INTO centro VALUES (1, 'IESN', 'IES Norte'), (2, 'IESS', 'IES Sur');
INSERT INTO asignatura VALUES (11, 'MAT', 'Matemáticas', 1), (12, 'HIS', 'Historia', 2);
INSERT INTO asignatura_curso VALUES (21, '2024', '1', 11), (22, '2024', '2', 12);
INSERT INTO alumno VALUES (31, 'García López', 'ana@alumnos.test', '600000001', '1001', 'Ana', '', 'M', 1, 'A1'),
	(32, 'Pérez Ruiz', 'luis@alumnos.test', '600000002', '1002', 'Luis', 'Repetidor', 'H', 2, 'A2'),
	(33, 'Sanz Gil', 'eva@alumnos.test', '600000003', '1003', 'Eva', '', 'M', 3, 'A3');
INSERT INTO alumno_asignatura VALUES (41, 31, 21, ''), (42, 32, 21, ''), (43, 33, 22, '');
INSERT INTO tarea VALUES (51, 'Primer parcial', 21), (52, 'Examen final', 22);
INSERT INTO examen VALUES (61, 'C', '2024-11-15', 51), (62, 'N', '2024-12-20', 52);
INSERT INTO formula VALUES (71, 1, 'A', 'A-F/3', 'N', 0, 'N', 0, 0.33, 61, 0, 2, 10, 4.9, 0, 0, 0);
INSERT INTO nota VALUES (81, 41, 51, '0000041', 7.5), (82, 42, 51, '0000042', 4.25), (83, 43, 52, '0000043', 9);
INSERT INTO modelo_examen VALUES (91, '1', 61, NULL);
INSERT INTO tema VALUES (101, 1, 'Números', 11), (102, 1, 'Edad Media', 12);
INSERT INTO pregunta VALUES (111, '¿Cuánto es 2+2?', '', 'T', 'T', 'F', 1, 0, 0, 'T'),
	(112, '¿En qué año fue la batalla de las Navas de Tolosa?', '', 'F', 'F', 'F', 2, 0, 0, 'T');
INSERT INTO tema_pregunta VALUES (111, 101), (112, 102);
INSERT INTO respuesta VALUES (121, 111, 'T', 1, '4', 'F'), (122, 111, 'F', 2, '5', 'F'), (123, 112, 'T', 1, '1212', 'F'), (124, 112, 'F', 2, '1492', 'F');
INSERT INTO pregunta_examen VALUES (131, '¿Cuánto es 2+2?', '', 1, 'T', 'F', 'T', 61, 111);
INSERT INTO respuesta_examen VALUES (141, 131, 'T', '4', 'F', 'F'), (142, 131, 'F', '5', 'F', 'F');
INSERT INTO etiqueta VALUES ('Básicas'), ('Repaso');
INSERT INTO pregunta_etiqueta VALUES ('Básicas', 111), ('Repaso', 111), ('Repaso', 112);

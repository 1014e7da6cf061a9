-- TCap: esquema inicial de la base de datos MariaDB (10.3 o posterior, por las secuencias).
-- Crea las tablas que mapean las entidades de app.exam y app.model (Hibernate 5, nombres en snake_case),
-- las tablas de auditoría de Envers (sufijo _audit, marcas _mod por columna, revision_info),
-- las tablas de versionado que llenan los disparadores (*_audit_log) y la tabla dbinfo.
-- La fila de dbinfo, el usuario administrador y el grupo inicial los inserta el callback AFTER_MIGRATE
-- (app.migration.DbMigrationCallback).

-- ---------------------------------------------------------------------------------------------------
-- Secuencias (empiezan en 1: GroupSeeder inserta usuario_grupo (1, 1))
-- ---------------------------------------------------------------------------------------------------
create sequence alu_sequence start with 1 increment by 1;
create sequence ase_sequence start with 1 increment by 1;
create sequence asi_sequence start with 1 increment by 1;
create sequence cen_sequence start with 1 increment by 1;
create sequence cod_sequence start with 1 increment by 1;
create sequence coe_sequence start with 1 increment by 1;
create sequence cri_sequence start with 1 increment by 1;
create sequence crx_sequence start with 1 increment by 1;
create sequence cur_sequence start with 1 increment by 1;
create sequence exa_sequence start with 1 increment by 1;
create sequence grp_sequence start with 1 increment by 1;
create sequence hibernate_sequence start with 1 increment by 1;
create sequence mea_sequence start with 1 increment by 1;
create sequence med_sequence start with 1 increment by 1;
create sequence mer_sequence start with 1 increment by 1;
create sequence mod_sequence start with 1 increment by 1;
create sequence not_sequence start with 1 increment by 1;
create sequence pdx_sequence start with 1 increment by 1;
create sequence pid_sequence start with 1 increment by 1;
create sequence pre_sequence start with 1 increment by 1;
create sequence prex_sequence start with 1 increment by 1;
create sequence pxd_sequence start with 1 increment by 1;
create sequence red_sequence start with 1 increment by 1;
create sequence res_sequence start with 1 increment by 1;
create sequence rex_sequence start with 1 increment by 1;
create sequence rid_sequence start with 1 increment by 1;
create sequence rxd_sequence start with 1 increment by 1;
create sequence tem_sequence start with 1 increment by 1;
create sequence usu_sequence start with 1 increment by 1;

-- ---------------------------------------------------------------------------------------------------
-- Tablas de las entidades y de auditoría de Envers
-- ---------------------------------------------------------------------------------------------------

create table alu_imagen (
    id bigint not null,
    imagen longblob,
    original longblob,
    primary key (id)
) comment='Imágenes de alumnos' engine=InnoDB;


create table alumno (
    id bigint default (next value for alu_sequence) not null,
    apellidos varchar(100) not null,
    correo varchar(70),
    dni varchar(20) not null,
    es_enviar_correo char(1) default 'T' not null,
    identificador integer default 0 not null,
    movil varchar(14),
    niu varchar(15),
    nombre varchar(50) not null,
    observaciones varchar(512),
    sexo varchar(1) not null,
    primary key (id),
    check (es_enviar_correo IN ('T', 'F') AND sexo IN ('H', 'M', ''))
) comment='Información del alumno' engine=InnoDB;


create table alumno_curso (
    alumno_id bigint not null,
    curso_id bigint not null,
    observaciones varchar(512),
    primary key (alumno_id, curso_id)
) comment='Alumno/s que hay en el Sistema + Curso/s a los que pertenece cada uno' engine=InnoDB;


create table asignar_error (
    id bigint default (next value for ase_sequence) not null,
    dni varchar(20),
    identificador varchar(20),
    mensaje varchar(2048),
    alumno_id bigint,
    curso_id bigint,
    examen_id bigint not null,
    nota_id bigint,
    primary key (id)
) comment='Errores de asignar identidades' engine=InnoDB;


create table asignatura (
    id bigint default (next value for asi_sequence) not null,
    codigo varchar(10) not null,
    nombre varchar(60) not null,
    centro_id bigint,
    primary key (id)
) comment='Información de la/s asignatura/s que imparte un profesor' engine=InnoDB;


create table cen_imagen (
    id bigint not null,
    imagen longblob,
    original longblob,
    primary key (id)
) comment='Imágenes de centros' engine=InnoDB;


create table centro (
    id bigint default (next value for cen_sequence) not null,
    codigo varchar(10) not null,
    nombre varchar(90) not null,
    primary key (id)
) comment='Información del centro' engine=InnoDB;


create table codigo_de_barras (
    id bigint default (next value for cod_sequence) not null,
    final varchar(8) not null,
    inicial varchar(8) not null,
    examen_id bigint not null,
    primary key (id)
) comment='Códigos de barras generados para un examen' engine=InnoDB;


create table cor_imagen (
    id bigint not null,
    imagen longblob,
    original longblob,
    primary key (id)
) comment='Imágenes de correcciones' engine=InnoDB;


create table core_imagen (
    id bigint not null,
    imagen longblob,
    original longblob,
    primary key (id)
) comment='Imágenes de errores de correcciones' engine=InnoDB;


create table correccion (
    id bigint not null,
    blancos integer default 0 not null,
    aciertos integer default 0 not null,
    fallos integer default 0 not null,
    modelo integer default 1 not null,
    resultados longblob not null,
    primary key (id)
) comment='Información extendida sobre la corrección para exámenes de tipo test' engine=InnoDB;


create table corregir_error (
    id bigint default (next value for coe_sequence) not null,
    apellidos varchar(100),
    es_asignar char(1) default 'F' not null,
    es_corregir char(1) default 'F' not null,
    es_ctotal char(1) default 'F' not null,
    dni varchar(20),
    es_dni_modificado char(1) default 'F' not null,
    es_dni_ok char(1) default 'F' not null,
    es_examen_ok char(1) default 'F' not null,
    fichero varchar(1024),
    tipo_identificacion varchar(1),
    mensaje varchar(2048),
    es_multitest char(1) default 'F' not null,
    nombre varchar(50),
    es_nombre_modificado char(1) default 'F' not null,
    es_nombre_ok char(1) default 'F' not null,
    nota decimal(9,6),
    preguntas integer,
    respuestas integer,
    test longblob,
    es_test_ok char(1) default 'F' not null,
    tipo integer,
    total_aciertos integer,
    total_blancos integer,
    total_fallos integer,
    examen_id bigint not null,
    primary key (id),
    check (es_test_ok IN ('T', 'F') AND es_asignar IN ('T', 'F') AND es_corregir IN ('T', 'F') AND es_ctotal IN ('T', 'F') AND es_dni_modificado IN ('T', 'F') AND es_dni_ok IN ('T', 'F') AND es_examen_ok IN ('T', 'F') AND es_multitest IN ('T', 'F') AND es_nombre_modificado IN ('T', 'F') AND es_nombre_ok IN ('T', 'F'))
) comment='Hojas pendientes de corregir o asignar' engine=InnoDB;


create table criterio (
    id bigint default (next value for cri_sequence) not null,
    descripcion varchar(500) not null,
    orden integer default 0 not null,
    puntuacion decimal(6,3) default 0.000 not null,
    pregunta_id bigint not null,
    primary key (id)
) comment='Criterios de corrección para las preguntas de tipo desarrollo' engine=InnoDB;


create table criterio_en_examen (
    id bigint default (next value for crx_sequence) not null,
    descripcion varchar(500) not null,
    orden integer default 0 not null,
    puntuacion decimal(6,3) default 0.000 not null,
    pre_desarrollo_en_examen_id bigint not null,
    primary key (id)
) comment='Criterios de corrección para las preguntas de tipo desarrollo que han aparecido en exámenes' engine=InnoDB;


create table curso (
    id bigint default (next value for cur_sequence) not null,
    codigo varchar(30) not null,
    cuatrimestre varchar(1) default '0' not null,
    asignatura_id bigint,
    grupo_id bigint,
    primary key (id),
    check (cuatrimestre IN ('0', '1', '2'))
) comment='Información del curso' engine=InnoDB;


create table etiqueta (
    nombre varchar(60) not null,
    primary key (nombre)
) comment='Etiqueta/s de una pregunta' engine=InnoDB;


create table etiqueta_audit (
    nombre varchar(60) not null,
    revision_id bigint not null,
    revision_type tinyint,
    primary key (nombre, revision_id)
) engine=InnoDB;


create table examen (
    id bigint default (next value for exa_sequence) not null,
    fecha date,
    descripcion varchar(100) not null,
    estado varchar(1) default 'N' not null,
    curso_id bigint not null,
    primary key (id),
    check (estado IN ('N', 'O', 'C', 'S', 'D', 'R', 'E'))
) comment='Examen realizado' engine=InnoDB;


create table formula (
    id bigint not null,
    basicas integer default 0 not null,
    corte integer default 0 not null,
    tipo_criterio varchar(1) default 'E' not null,
    formula varchar(4000),
    tipo_invalidado varchar(1) default 'S' not null,
    min_respuestas integer default 0 not null,
    nota_maxima decimal(6,3) default 10 not null,
    nota_maxima_suspenso decimal(6,3) default 0 not null,
    nota_minima decimal(6,3) default 0 not null,
    tipo_parametro varchar(1) default '1' not null,
    pen_blanco decimal(6,3) default 0 not null,
    pen_fallo decimal(6,3) default 0 not null,
    es_porcentaje char(1) default 'F' not null,
    peso_blanco integer default 0 not null,
    peso_fallo integer default -1 not null,
    total_preguntas integer default 0 not null,
    primary key (id),
    check (es_porcentaje IN ('T', 'F'))
) comment='Criterio de corrección de un examen' engine=InnoDB;


create table grupo (
    id bigint default (next value for grp_sequence) not null,
    codigo varchar(30) not null,
    nombre varchar(60) not null,
    primary key (id)
) comment='Grupos de los usuarios' engine=InnoDB;


create table merito (
    id bigint default (next value for mer_sequence) not null,
    codigo varchar(30) not null,
    nombre varchar(90) not null,
    centro_id bigint,
    curso_id bigint,
    primary key (id)
) comment='Méritos generales' engine=InnoDB;


create table merito_alumno (
    id bigint default (next value for mea_sequence) not null,
    meritos json not null,
    puntuaciones json not null,
    alumno_id bigint not null,
    curso_id bigint not null,
    primary key (id)
) comment='Méritos por alumno y curso' engine=InnoDB;


create table merito_det (
    id bigint default (next value for med_sequence) not null,
    es_agrupar char(1) default 'F' not null,
    descripcion varchar(500) not null,
    orden integer default 0 not null,
    puntuacion decimal(5,2) default 0.00 not null,
    puntuacion_anual decimal(5,2) default 0.00 not null,
    puntuacion_diaria decimal(12,9) default 0.000000000 not null,
    puntuacion_hora decimal(7,4) default 0.0000 not null,
    puntuacion_maxima decimal(5,2) default 0.00 not null,
    puntuacion_minima decimal(5,2) default 0.00 not null,
    tipo varchar(1) default 'M' not null,
    es_valorar char(1) default 'F' not null,
    merito_id bigint not null,
    primary key (id),
    check (es_agrupar IN ('T', 'F') AND es_valorar IN ('T', 'F'))
) comment='Líneas de detalle del mérito' engine=InnoDB;


create table modelo_de_examen (
    id bigint default (next value for mod_sequence) not null,
    codigo integer default 1 not null,
    configuracion longblob not null,
    examen_id bigint not null,
    primary key (id)
) comment='Configuración de un examen' engine=InnoDB;


create table nota (
    id bigint default (next value for not_sequence) not null,
    codigo_barras varchar(13),
    nota decimal(9,6) default 0.000000 not null,
    examen_id bigint not null,
    alumno_id bigint not null,
    curso_id bigint not null,
    primary key (id)
) comment='Nota obtenida en un examen' engine=InnoDB;


create table pdex_imagen (
    id bigint not null,
    imagen longblob,
    original longblob,
    primary key (id)
) comment='Imágenes de las preguntas de desarollo en exámenes' engine=InnoDB;


create table pre_desarrollo_en_examen (
    id bigint default (next value for pdx_sequence) not null,
    es_basica char(1) default 'F' not null,
    cuestion varchar(5000) not null,
    es_latex char(1) default 'F' not null,
    observaciones varchar(512),
    orden integer default 1 not null,
    tipo varchar(1) default 'D' not null,
    valor decimal(6,3) default 0.000 not null,
    examen_id bigint not null,
    pregunta_id bigint,
    primary key (id),
    check (es_basica IN ('T', 'F') AND es_latex IN ('T', 'F') AND tipo IN ('', 'D'))
) comment='Preguntas de desarrollo que han aparecido en exámenes' engine=InnoDB;


create table pre_imagen (
    id bigint not null,
    imagen longblob,
    original longblob,
    primary key (id)
) comment='Imágenes de preguntas' engine=InnoDB;


create table pre_imagen_audit (
    id bigint not null,
    revision_id bigint not null,
    revision_type tinyint,
    imagen longblob,
    imagen_mod bit,
    original longblob,
    original_mod bit,
    primary key (id, revision_id)
) engine=InnoDB;


create table pre_imagen_idioma (
    id bigint not null,
    imagen longblob,
    original longblob,
    primary key (id)
) comment='Imágenes de preguntas por idiomas' engine=InnoDB;


create table pre_imagen_idioma_audit (
    id bigint not null,
    revision_id bigint not null,
    revision_type tinyint,
    imagen longblob,
    imagen_mod bit,
    original longblob,
    original_mod bit,
    primary key (id, revision_id)
) engine=InnoDB;


create table pregunta (
    id bigint default (next value for pre_sequence) not null,
    es_barajar char(1) default 'T' not null,
    es_basica char(1) default 'F' not null,
    cuestion varchar(5000) not null,
    dificultad integer default 0 not null,
    est_acierto integer default 0 not null,
    est_total integer default 0 not null,
    fecha_modificacion datetime(6),
    idioma varchar(2),
    es_latex char(1) default 'F' not null,
    observaciones varchar(512),
    tipo varchar(1) default 'T' not null,
    primary key (id),
    check (es_barajar IN ('T', 'F') AND es_basica IN ('T', 'F') AND es_latex IN ('T', 'F') AND tipo IN ('', 'T', 'D'))
) comment='Banco de datos de preguntas' engine=InnoDB;


create table pregunta_audit (
    id bigint not null,
    revision_id bigint not null,
    revision_type tinyint,
    es_barajar char(1),
    es_barajar_mod bit,
    es_basica char(1),
    es_basica_mod bit,
    cuestion varchar(5000),
    cuestion_mod bit,
    dificultad integer,
    dificultad_mod bit,
    est_acierto integer,
    est_acierto_mod bit,
    est_total integer,
    est_total_mod bit,
    fecha_modificacion datetime(6),
    fecha_modificacion_mod bit,
    idioma varchar(2),
    idioma_mod bit,
    es_latex char(1),
    es_latex_mod bit,
    observaciones varchar(512),
    observaciones_mod bit,
    tipo varchar(1),
    tipo_mod bit,
    respuestas_mod bit,
    temas_mod bit,
    respuesta_desarrollo_mod bit,
    primary key (id, revision_id)
) engine=InnoDB;


create table pregunta_en_examen (
    id bigint default (next value for prex_sequence) not null,
    es_basica char(1) default 'F' not null,
    es_invalida char(1) default 'F' not null,
    es_latex char(1) default 'F' not null,
    observaciones varchar(512),
    cuestion varchar(5000) not null,
    tipo varchar(1) default 'T' not null,
    valor decimal(6,3) default 0.000 not null,
    examen_id bigint not null,
    pregunta_id bigint,
    primary key (id),
    check (es_basica IN ('T', 'F') AND es_latex IN ('T', 'F') AND tipo IN ('', 'T', 'D'))
) comment='Preguntas que han aparecido en los exámenes' engine=InnoDB;


create table pregunta_en_examen_idioma (
    id bigint default (next value for pxd_sequence) not null,
    cuestion varchar(5000) not null,
    idioma varchar(2) not null,
    es_latex char(1) default 'F' not null,
    examen_id bigint not null,
    pregunta_en_examen_id bigint,
    primary key (id),
    check (es_latex IN ('T', 'F'))
) comment='Preguntas que han aparecido en los exámenes por idiomas' engine=InnoDB;


create table pregunta_etiqueta (
    pregunta_id bigint not null,
    etiqueta_nombre varchar(60) not null,
    primary key (pregunta_id, etiqueta_nombre)
) engine=InnoDB;


create table pregunta_idioma (
    id bigint default (next value for pid_sequence) not null,
    cuestion varchar(5000) not null,
    idioma varchar(2) not null,
    pregunta_id bigint,
    primary key (id)
) comment='Banco de datos de preguntas por idiomas' engine=InnoDB;


create table pregunta_tema (
    pregunta_id bigint not null,
    tema_id bigint not null,
    orden integer default 1 not null,
    primary key (pregunta_id, tema_id)
) comment='Preguntas y temas a los que pertenece' engine=InnoDB;


create table pregunta_tema_audit (
    pregunta_id bigint not null,
    tema_id bigint not null,
    revision_id bigint not null,
    revision_type tinyint,
    orden integer,
    orden_mod bit,
    pregunta_id_mod bit,
    tema_id_mod bit,
    primary key (pregunta_id, tema_id, revision_id)
) engine=InnoDB;


create table prex_imagen (
    id bigint not null,
    imagen longblob,
    original longblob,
    primary key (id)
) comment='Imágenes de preguntas en exámenes' engine=InnoDB;


create table prex_imagen_idioma (
    id bigint not null,
    imagen longblob,
    original longblob,
    primary key (id)
) comment='Imágenes de preguntas de exámenes por idiomas' engine=InnoDB;


create table red_imagen (
    id bigint not null,
    imagen longblob,
    original longblob,
    primary key (id)
) comment='Imágenes de las respuestas de desarrollo' engine=InnoDB;


create table red_imagen_audit (
    id bigint not null,
    revision_id bigint not null,
    revision_type tinyint,
    imagen longblob,
    imagen_mod bit,
    original longblob,
    original_mod bit,
    primary key (id, revision_id)
) engine=InnoDB;


create table res_desarrollo (
    id bigint default (next value for red_sequence) not null,
    es_latex char(1) default 'F' not null,
    texto varchar(5000) not null,
    pregunta_id bigint not null,
    primary key (id)
) comment='Respuestas de las preguntas de desarrollo' engine=InnoDB;


create table res_desarrollo_audit (
    id bigint not null,
    revision_id bigint not null,
    revision_type tinyint,
    es_latex char(1),
    es_latex_mod bit,
    texto varchar(5000),
    texto_mod bit,
    pregunta_id bigint,
    pregunta_id_mod bit,
    primary key (id, revision_id)
) engine=InnoDB;


create table res_imagen (
    id bigint not null,
    imagen longblob,
    original longblob,
    primary key (id)
) comment='Imágenes de respuestas' engine=InnoDB;


create table res_imagen_audit (
    id bigint not null,
    revision_id bigint not null,
    revision_type tinyint,
    imagen longblob,
    imagen_mod bit,
    original longblob,
    original_mod bit,
    primary key (id, revision_id)
) engine=InnoDB;


create table res_imagen_idioma (
    id bigint not null,
    imagen longblob,
    original longblob,
    primary key (id)
) comment='Imágenes de respuestas por idiomas' engine=InnoDB;


create table res_imagen_idioma_audit (
    id bigint not null,
    revision_id bigint not null,
    revision_type tinyint,
    imagen longblob,
    imagen_mod bit,
    original longblob,
    original_mod bit,
    primary key (id, revision_id)
) engine=InnoDB;


create table respuesta (
    id bigint default (next value for res_sequence) not null,
    es_correcta char(1) default 'F' not null,
    es_latex char(1) default 'F' not null,
    orden integer default 0 not null,
    texto varchar(2048) not null,
    pregunta_id bigint not null,
    primary key (id),
    check (es_correcta IN ('T', 'F') AND es_latex IN ('T', 'F'))
) comment='Posible respuesta de la pregunta planteada' engine=InnoDB;


create table respuesta_audit (
    id bigint not null,
    revision_id bigint not null,
    revision_type tinyint,
    es_correcta char(1),
    es_correcta_mod bit,
    es_latex char(1),
    es_latex_mod bit,
    orden integer,
    orden_mod bit,
    texto varchar(2048),
    texto_mod bit,
    pregunta_id bigint,
    pregunta_id_mod bit,
    primary key (id, revision_id)
) engine=InnoDB;


create table respuesta_en_examen (
    id bigint default (next value for rex_sequence) not null,
    es_correcta char(1) default 'F' not null,
    es_invalida char(1) default 'F' not null,
    es_latex char(1) default 'F' not null,
    texto varchar(2048) not null,
    pregunta_en_examen_id bigint not null,
    primary key (id),
    check (es_correcta IN ('T', 'F') AND es_invalida IN ('T', 'F') AND es_latex IN ('T', 'F'))
) comment='Posible respuesta de la pregunta planteada, que apareció en un examen' engine=InnoDB;


create table respuesta_en_examen_idioma (
    id bigint default (next value for rxd_sequence) not null,
    es_correcta char(1) default 'F' not null,
    es_latex char(1) default 'F' not null,
    texto varchar(2048) not null,
    pregunta_en_examen_idioma_id bigint not null,
    respuesta_en_examen_id bigint not null,
    primary key (id),
    check (es_correcta IN ('T', 'F') AND es_latex IN ('T', 'F'))
) comment='Respuestas de las preguntas por idiomas, que han aparecido en los exámenes' engine=InnoDB;


create table respuesta_idioma (
    id bigint default (next value for rid_sequence) not null,
    es_correcta char(1) default 'F' not null,
    es_latex char(1) default 'F' not null,
    orden integer default 0 not null,
    texto varchar(2048) not null,
    pregunta_idioma_id bigint not null,
    primary key (id),
    check (es_correcta IN ('T', 'F') AND es_latex IN ('T', 'F'))
) comment='Respuestas de las preguntas por idiomas' engine=InnoDB;


create table revision_info (
    id bigint not null,
    timestamp datetime(6),
    user_name varchar(30) not null,
    primary key (id)
) engine=InnoDB;


create table rex_imagen (
    id bigint not null,
    imagen longblob,
    original longblob,
    primary key (id)
) comment='Imágenes de respuestas en exámen' engine=InnoDB;


create table rex_imagen_idioma (
    id bigint not null,
    imagen longblob,
    original longblob,
    primary key (id)
) comment='Imágenes de respuestas de exámenes por idiomas' engine=InnoDB;


create table tema (
    id bigint default (next value for tem_sequence) not null,
    capitulo integer default 1 not null,
    titulo varchar(100) not null,
    curso_id bigint not null,
    primary key (id)
) comment='Temas de la asignatura' engine=InnoDB;


create table usuario (
    id bigint default (next value for usu_sequence) not null,
    es_admin char(1) default 'F' not null,
    codigo varchar(30) not null,
    creado_por varchar(128) not null,
    creado_fecha datetime(6) default current_timestamp(6) not null,
    email varchar(60),
    nombre varchar(100) not null,
    primary key (id),
    check (es_admin IN ('T', 'F'))
) comment='Usuarios con acceso a la aplicación' engine=InnoDB;


create table usuario_grupo (
    grupo_id bigint not null,
    usuario_id bigint not null,
    es_coordinador char(1) default 'F' not null,
    primary key (grupo_id, usuario_id)
) comment='Usuarios de la aplicación y grupos a los que pertenece' engine=InnoDB;


-- Tabla de valores de Blaze-Persistence (la registra su integración con Hibernate y la valida hbm2ddl).
create table values_entity (
    val varchar(255) not null,
    primary key (val)
) engine=InnoDB;


-- ---------------------------------------------------------------------------------------------------
-- Versionado por disparadores (QuestionAuditLog, PreguntaImagenAuditLog, UserAuditLog, UserGroupAuditLog,
-- CourseGroupAuditLog). El usuario sale de la variable de sesión @logged_user (SesionUsuarioRepositoryImpl).
-- ---------------------------------------------------------------------------------------------------

create table pregunta_audit_log (
    pregunta_id bigint not null,
    dml_type varchar(6) not null,
    dml_timestamp datetime(6) not null,
    old_row_data json,
    new_row_data json,
    dml_created_by varchar(128) not null,
    primary key (pregunta_id, dml_type, dml_timestamp),
    check (dml_type IN ('DELETE', 'INSERT', 'UPDATE'))
) comment='Versionado de preguntas' engine=InnoDB;

create table pre_imagen_audit_log (
    pre_imagen_id bigint not null,
    dml_type varchar(6) not null,
    dml_timestamp datetime(6) not null,
    old_row_data json,
    new_row_data json,
    dml_created_by varchar(128) not null,
    primary key (pre_imagen_id, dml_type, dml_timestamp),
    check (dml_type IN ('DELETE', 'INSERT', 'UPDATE'))
) comment='Versionado de imágenes de preguntas' engine=InnoDB;

create table usuario_audit_log (
    usuario_id bigint not null,
    dml_type varchar(6) not null,
    dml_timestamp datetime(6) not null,
    old_row_data json,
    new_row_data json,
    dml_created_by varchar(128) not null,
    primary key (usuario_id, dml_type, dml_timestamp),
    check (dml_type IN ('DELETE', 'INSERT', 'UPDATE'))
) comment='Versionado de usuarios' engine=InnoDB;

create table usuario_grupo_audit_log (
    usuario_grupo_id bigint not null,
    dml_type varchar(6) not null,
    dml_timestamp datetime(6) not null,
    old_row_data json,
    new_row_data json,
    dml_created_by varchar(128) not null,
    primary key (usuario_grupo_id, dml_type, dml_timestamp),
    check (dml_type IN ('DELETE', 'INSERT', 'UPDATE'))
) comment='Versionado de usuarios en grupos (usuario_grupo_id es el usuario)' engine=InnoDB;

create table grupo_audit_log (
    grupo_id bigint not null,
    dml_type varchar(6) not null,
    dml_timestamp datetime(6) not null,
    old_row_data json,
    new_row_data json,
    dml_created_by varchar(128) not null,
    primary key (grupo_id, dml_type, dml_timestamp),
    check (dml_type IN ('DELETE', 'INSERT', 'UPDATE'))
) comment='Versionado de grupos' engine=InnoDB;

-- ---------------------------------------------------------------------------------------------------
-- Información de la base de datos (una fila; LicenseValidator, DbInfoImporter, DatabaseAdmin, TCap)
-- ---------------------------------------------------------------------------------------------------

create table dbinfo (
    db_version varchar(20),
    db_version_ps varchar(60),
    data_version integer default 0,
    license_id varchar(255),
    license_type varchar(20),
    tipo_licencia varchar(20),
    con_key bigint,
    last_conn_user varchar(128),
    last_conn_time bigint,
    olc bigint default 0,
    is_statistics char(1) default 'T',
    centros integer,
    asignaturas integer,
    alumnos integer,
    examenes integer,
    preguntas integer,
    correcciones integer,
    is_locked char(1) default 'F' not null,
    check (is_statistics IN ('T', 'F') AND is_locked IN ('T', 'F'))
) comment='Versión, licencia y límites de la base de datos' engine=InnoDB;


-- ---------------------------------------------------------------------------------------------------
-- Índices, claves únicas y claves ajenas
-- ---------------------------------------------------------------------------------------------------
create index alu_idx_apellidos_nombre on alumno (apellidos, nombre);
alter table alumno add constraint alu_unq_dni unique (dni);
alter table alumno add constraint alu_unq_niu unique (niu);
alter table alumno add constraint alu_unq_correo unique (correo);
alter table alumno add constraint alu_unq_identificador unique (identificador);
create index asi_idx_nombre on asignatura (nombre);
alter table asignatura add constraint asi_unq_centro_codigo unique (centro_id, codigo);
create index cen_idx_nombre on centro (nombre);
alter table centro add constraint cen_unq_codigo unique (codigo);
create index cod_idx_examen on codigo_de_barras (examen_id);
alter table codigo_de_barras add constraint cod_unq_examen_inicial_final unique (examen_id, inicial, final);
create index coe_idx_examen on corregir_error (examen_id);
create index cri_idx_pregunta on criterio (pregunta_id);
create index crx_idx_pre_desarollo_en_examen on criterio_en_examen (pre_desarrollo_en_examen_id);
create index cur_idx_asignatura on curso (asignatura_id);
alter table curso add constraint cur_unq_codigo_asignatura unique (codigo, asignatura_id);
create index exa_idx_curso on examen (curso_id);
create index grp_idx_nombre on grupo (nombre);
alter table grupo add constraint grp_unq_codigo unique (codigo);
create index mer_idx_nombre on merito (nombre);
alter table merito add constraint mer_unq_centro_codigo unique (centro_id, codigo);
alter table merito add constraint mer_unq_curso_codigo unique (curso_id, codigo);
create index med_idx_merito on merito_det (merito_id);
create index mod_idx_examen on modelo_de_examen (examen_id);
alter table modelo_de_examen add constraint mod_unq_examen_codigo unique (examen_id, codigo);
alter table nota add constraint not_unq_ace unique (alumno_id, curso_id, examen_id);
create index pdx_idx_examen on pre_desarrollo_en_examen (examen_id);
create index pdx_idx_pregunta on pre_desarrollo_en_examen (pregunta_id);
create index pre_idx_dificultad on pregunta (dificultad);
create index prex_idx_examen on pregunta_en_examen (examen_id);
create index prex_idx_pregunta on pregunta_en_examen (pregunta_id);
create index pxd_idx_examen on pregunta_en_examen_idioma (examen_id);
create index pxd_idx_pregunta_en_examen on pregunta_en_examen_idioma (pregunta_en_examen_id);
create index pid_idx_pregunta on pregunta_idioma (pregunta_id);
alter table pregunta_idioma add constraint pid_unq_pregunta_idioma unique (pregunta_id, idioma);
create index red_idx_pregunta on res_desarrollo (pregunta_id);
alter table res_desarrollo add constraint red_unq_pregunta unique (pregunta_id);
create index res_idx_pregunta on respuesta (pregunta_id);
alter table respuesta add constraint res_unq_pregunta_orden unique (pregunta_id, orden);
create index rex_idx_pregunta_en_examen on respuesta_en_examen (pregunta_en_examen_id);
create index rxd_idx_pregunta_en_examen_idioma on respuesta_en_examen_idioma (pregunta_en_examen_idioma_id);
create index rxd_idx_respuesta_en_examen on respuesta_en_examen_idioma (respuesta_en_examen_id);
create index rid_idx_pregunta_idioma on respuesta_idioma (pregunta_idioma_id);
alter table respuesta_idioma add constraint rid_unq_pregunta_orden unique (pregunta_idioma_id, orden);
create index tem_idx_curso on tema (curso_id);
create index usu_idx_nombre on usuario (nombre);
alter table usuario add constraint usu_unq_codigo unique (codigo);
alter table usuario add constraint usu_unq_email unique (email);
alter table alu_imagen add constraint aim_fk_alumno foreign key (id) references alumno (id);
alter table alumno_curso add constraint aluc_fk_alumno foreign key (alumno_id) references alumno (id);
alter table alumno_curso add constraint aluc_fk_curso foreign key (curso_id) references curso (id);
alter table asignar_error add constraint ase_fk_alumno foreign key (alumno_id) references alumno (id);
alter table asignar_error add constraint ase_fk_curso foreign key (curso_id) references curso (id);
alter table asignar_error add constraint ase_fk_examen foreign key (examen_id) references examen (id);
alter table asignar_error add constraint ase_fk_nota foreign key (nota_id) references nota (id);
alter table asignatura add constraint asi_fk_centro foreign key (centro_id) references centro (id);
alter table cen_imagen add constraint ceni_fk_centro foreign key (id) references centro (id);
alter table codigo_de_barras add constraint cod_fk_examen foreign key (examen_id) references examen (id);
alter table cor_imagen add constraint cori_fk_correccion foreign key (id) references correccion (id);
alter table core_imagen add constraint corei_fk_correccion foreign key (id) references corregir_error (id);
alter table correccion add constraint cor_fk_nota foreign key (id) references nota (id);
alter table corregir_error add constraint coe_fk_examen foreign key (examen_id) references examen (id);
alter table criterio add constraint cri_fk_pregunta foreign key (pregunta_id) references pregunta (id);
alter table criterio_en_examen add constraint cri_fk_pre_desarrollo_en_examen foreign key (pre_desarrollo_en_examen_id) references pre_desarrollo_en_examen (id);
alter table curso add constraint cur_fk_asignatura foreign key (asignatura_id) references asignatura (id);
alter table curso add constraint cur_fk_grupo foreign key (grupo_id) references grupo (id);
alter table etiqueta_audit add constraint etiqueta_audit_fk_revision foreign key (revision_id) references revision_info (id);
alter table examen add constraint exa_fk_curso foreign key (curso_id) references curso (id);
alter table formula add constraint for_fk_examen foreign key (id) references examen (id);
alter table merito add constraint mer_fk_centro foreign key (centro_id) references centro (id);
alter table merito add constraint mer_fk_curso foreign key (curso_id) references curso (id);
alter table merito_alumno add constraint mea_fk_alumno_curso foreign key (alumno_id, curso_id) references alumno_curso (alumno_id, curso_id);
alter table merito_det add constraint med_fk_merito foreign key (merito_id) references merito (id);
alter table modelo_de_examen add constraint mod_fk_examen foreign key (examen_id) references examen (id);
alter table nota add constraint not_fk_examen foreign key (examen_id) references examen (id);
alter table nota add constraint not_fk_alumno_curso foreign key (alumno_id, curso_id) references alumno_curso (alumno_id, curso_id);
alter table pdex_imagen add constraint pdim_fk_pregunta_en_examen foreign key (id) references pre_desarrollo_en_examen (id);
alter table pre_desarrollo_en_examen add constraint pdx_fk_examen foreign key (examen_id) references examen (id);
alter table pre_desarrollo_en_examen add constraint pdx_fk_pregunta foreign key (pregunta_id) references pregunta (id);
alter table pre_imagen add constraint pim_fk_pregunta foreign key (id) references pregunta (id);
alter table pre_imagen_audit add constraint pre_imagen_audit_fk_revision foreign key (revision_id) references revision_info (id);
alter table pre_imagen_idioma add constraint pii_fk_pregunta_idioma foreign key (id) references pregunta_idioma (id);
alter table pre_imagen_idioma_audit add constraint pre_imagen_idioma_audit_fk_revision foreign key (revision_id) references revision_info (id);
alter table pregunta_audit add constraint pregunta_audit_fk_revision foreign key (revision_id) references revision_info (id);
alter table pregunta_en_examen add constraint prex_fk_examen foreign key (examen_id) references examen (id);
alter table pregunta_en_examen add constraint prex_fk_pregunta foreign key (pregunta_id) references pregunta (id);
alter table pregunta_en_examen_idioma add constraint pxd_fk_examen foreign key (examen_id) references examen (id);
alter table pregunta_en_examen_idioma add constraint pxd_fk_pregunta_en_examen foreign key (pregunta_en_examen_id) references pregunta_en_examen (id);
alter table pregunta_etiqueta add constraint pree_fk_etiqueta foreign key (etiqueta_nombre) references etiqueta (nombre);
alter table pregunta_etiqueta add constraint pree_fk_pregunta foreign key (pregunta_id) references pregunta (id);
alter table pregunta_idioma add constraint pid_fk_pregunta foreign key (pregunta_id) references pregunta (id);
alter table pregunta_tema add constraint pret_fk_pregunta foreign key (pregunta_id) references pregunta (id);
alter table pregunta_tema add constraint pret_fk_tema foreign key (tema_id) references tema (id);
alter table pregunta_tema_audit add constraint pregunta_tema_audit_fk_revision foreign key (revision_id) references revision_info (id);
alter table prex_imagen add constraint peim_fk_pregunta_en_examen foreign key (id) references pregunta_en_examen (id);
alter table prex_imagen_idioma add constraint pxo_fk_pregunta_en_examen_idioma foreign key (id) references pregunta_en_examen_idioma (id);
alter table red_imagen add constraint rdi_fk_respuesta foreign key (id) references res_desarrollo (id);
alter table red_imagen_audit add constraint red_imagen_audit_fk_revision foreign key (revision_id) references revision_info (id);
alter table res_desarrollo add constraint red_fk_pregunta foreign key (pregunta_id) references pregunta (id);
alter table res_desarrollo_audit add constraint res_desarrollo_audit_fk_revision foreign key (revision_id) references revision_info (id);
alter table res_imagen add constraint rim_fk_respuesta foreign key (id) references respuesta (id);
alter table res_imagen_audit add constraint res_imagen_audit_fk_revision foreign key (revision_id) references revision_info (id);
alter table res_imagen_idioma add constraint rii_fk_respuesta_idioma foreign key (id) references respuesta_idioma (id);
alter table res_imagen_idioma_audit add constraint res_imagen_idioma_audit_fk_revision foreign key (revision_id) references revision_info (id);
alter table respuesta add constraint res_fk_pregunta foreign key (pregunta_id) references pregunta (id);
alter table respuesta_audit add constraint respuesta_audit_fk_revision foreign key (revision_id) references revision_info (id);
alter table respuesta_en_examen add constraint rex_fk_pregunta foreign key (pregunta_en_examen_id) references pregunta_en_examen (id);
alter table respuesta_en_examen_idioma add constraint rxd_fk_pregunta_en_examen_idioma foreign key (pregunta_en_examen_idioma_id) references pregunta_en_examen_idioma (id);
alter table respuesta_en_examen_idioma add constraint rxd_fk_respuesta_en_examen foreign key (respuesta_en_examen_id) references respuesta_en_examen (id);
alter table respuesta_idioma add constraint rid_fk_pregunta_idioma foreign key (pregunta_idioma_id) references pregunta_idioma (id);
alter table rex_imagen add constraint reim_fk_respuesta foreign key (id) references respuesta_en_examen (id);
alter table rex_imagen_idioma add constraint rxo_fk_respuesta_en_examen_idioma foreign key (id) references respuesta_en_examen_idioma (id);
alter table tema add constraint tem_fk_curso foreign key (curso_id) references curso (id);
alter table usuario_grupo add constraint usug_fk_grupo foreign key (grupo_id) references grupo (id);
alter table usuario_grupo add constraint usug_fk_usuario foreign key (usuario_id) references usuario (id);


-- ---------------------------------------------------------------------------------------------------
-- Disparadores del versionado
-- ---------------------------------------------------------------------------------------------------

create trigger pregunta_audit_log_insert after insert on pregunta for each row
    insert into pregunta_audit_log (pregunta_id, dml_type, dml_timestamp, old_row_data, new_row_data, dml_created_by)
    values (new.id, 'INSERT', current_timestamp(6), null, json_object('id', new.id, 'cuestion', new.cuestion, 'idioma', new.idioma, 'observaciones', new.observaciones, 'es_barajar', new.es_barajar, 'es_basica', new.es_basica, 'es_latex', new.es_latex, 'dificultad', new.dificultad, 'est_acierto', new.est_acierto, 'est_total', new.est_total, 'tipo', new.tipo), coalesce(@logged_user, current_user()));

create trigger pregunta_audit_log_update after update on pregunta for each row
    insert into pregunta_audit_log (pregunta_id, dml_type, dml_timestamp, old_row_data, new_row_data, dml_created_by)
    values (new.id, 'UPDATE', current_timestamp(6), json_object('id', old.id, 'cuestion', old.cuestion, 'idioma', old.idioma, 'observaciones', old.observaciones, 'es_barajar', old.es_barajar, 'es_basica', old.es_basica, 'es_latex', old.es_latex, 'dificultad', old.dificultad, 'est_acierto', old.est_acierto, 'est_total', old.est_total, 'tipo', old.tipo), json_object('id', new.id, 'cuestion', new.cuestion, 'idioma', new.idioma, 'observaciones', new.observaciones, 'es_barajar', new.es_barajar, 'es_basica', new.es_basica, 'es_latex', new.es_latex, 'dificultad', new.dificultad, 'est_acierto', new.est_acierto, 'est_total', new.est_total, 'tipo', new.tipo), coalesce(@logged_user, current_user()));

create trigger pregunta_audit_log_delete after delete on pregunta for each row
    insert into pregunta_audit_log (pregunta_id, dml_type, dml_timestamp, old_row_data, new_row_data, dml_created_by)
    values (old.id, 'DELETE', current_timestamp(6), json_object('id', old.id, 'cuestion', old.cuestion, 'idioma', old.idioma, 'observaciones', old.observaciones, 'es_barajar', old.es_barajar, 'es_basica', old.es_basica, 'es_latex', old.es_latex, 'dificultad', old.dificultad, 'est_acierto', old.est_acierto, 'est_total', old.est_total, 'tipo', old.tipo), null, coalesce(@logged_user, current_user()));

create trigger pre_imagen_audit_log_insert after insert on pre_imagen for each row
    insert into pre_imagen_audit_log (pre_imagen_id, dml_type, dml_timestamp, old_row_data, new_row_data, dml_created_by)
    values (new.id, 'INSERT', current_timestamp(6), null, json_object('id', new.id, 'imagen', hex(new.imagen), 'original', hex(new.original)), coalesce(@logged_user, current_user()));

create trigger pre_imagen_audit_log_update after update on pre_imagen for each row
    insert into pre_imagen_audit_log (pre_imagen_id, dml_type, dml_timestamp, old_row_data, new_row_data, dml_created_by)
    values (new.id, 'UPDATE', current_timestamp(6), json_object('id', old.id, 'imagen', hex(old.imagen), 'original', hex(old.original)), json_object('id', new.id, 'imagen', hex(new.imagen), 'original', hex(new.original)), coalesce(@logged_user, current_user()));

create trigger pre_imagen_audit_log_delete after delete on pre_imagen for each row
    insert into pre_imagen_audit_log (pre_imagen_id, dml_type, dml_timestamp, old_row_data, new_row_data, dml_created_by)
    values (old.id, 'DELETE', current_timestamp(6), json_object('id', old.id, 'imagen', hex(old.imagen), 'original', hex(old.original)), null, coalesce(@logged_user, current_user()));

create trigger usuario_audit_log_insert after insert on usuario for each row
    insert into usuario_audit_log (usuario_id, dml_type, dml_timestamp, old_row_data, new_row_data, dml_created_by)
    values (new.id, 'INSERT', current_timestamp(6), null, json_object('id', new.id, 'codigo', new.codigo, 'email', new.email, 'nombre', new.nombre, 'es_admin', new.es_admin, 'creado_por', new.creado_por, 'creado_fecha', new.creado_fecha), coalesce(@logged_user, current_user()));

create trigger usuario_audit_log_update after update on usuario for each row
    insert into usuario_audit_log (usuario_id, dml_type, dml_timestamp, old_row_data, new_row_data, dml_created_by)
    values (new.id, 'UPDATE', current_timestamp(6), json_object('id', old.id, 'codigo', old.codigo, 'email', old.email, 'nombre', old.nombre, 'es_admin', old.es_admin, 'creado_por', old.creado_por, 'creado_fecha', old.creado_fecha), json_object('id', new.id, 'codigo', new.codigo, 'email', new.email, 'nombre', new.nombre, 'es_admin', new.es_admin, 'creado_por', new.creado_por, 'creado_fecha', new.creado_fecha), coalesce(@logged_user, current_user()));

create trigger usuario_audit_log_delete after delete on usuario for each row
    insert into usuario_audit_log (usuario_id, dml_type, dml_timestamp, old_row_data, new_row_data, dml_created_by)
    values (old.id, 'DELETE', current_timestamp(6), json_object('id', old.id, 'codigo', old.codigo, 'email', old.email, 'nombre', old.nombre, 'es_admin', old.es_admin, 'creado_por', old.creado_por, 'creado_fecha', old.creado_fecha), null, coalesce(@logged_user, current_user()));

create trigger usuario_grupo_audit_log_insert after insert on usuario_grupo for each row
    insert into usuario_grupo_audit_log (usuario_grupo_id, dml_type, dml_timestamp, old_row_data, new_row_data, dml_created_by)
    values (new.usuario_id, 'INSERT', current_timestamp(6), null, json_object('usuario_id', new.usuario_id, 'grupo_id', new.grupo_id, 'es_coordinador', new.es_coordinador), coalesce(@logged_user, current_user()));

create trigger usuario_grupo_audit_log_update after update on usuario_grupo for each row
    insert into usuario_grupo_audit_log (usuario_grupo_id, dml_type, dml_timestamp, old_row_data, new_row_data, dml_created_by)
    values (new.usuario_id, 'UPDATE', current_timestamp(6), json_object('usuario_id', old.usuario_id, 'grupo_id', old.grupo_id, 'es_coordinador', old.es_coordinador), json_object('usuario_id', new.usuario_id, 'grupo_id', new.grupo_id, 'es_coordinador', new.es_coordinador), coalesce(@logged_user, current_user()));

create trigger usuario_grupo_audit_log_delete after delete on usuario_grupo for each row
    insert into usuario_grupo_audit_log (usuario_grupo_id, dml_type, dml_timestamp, old_row_data, new_row_data, dml_created_by)
    values (old.usuario_id, 'DELETE', current_timestamp(6), json_object('usuario_id', old.usuario_id, 'grupo_id', old.grupo_id, 'es_coordinador', old.es_coordinador), null, coalesce(@logged_user, current_user()));

create trigger grupo_audit_log_insert after insert on grupo for each row
    insert into grupo_audit_log (grupo_id, dml_type, dml_timestamp, old_row_data, new_row_data, dml_created_by)
    values (new.id, 'INSERT', current_timestamp(6), null, json_object('id', new.id, 'codigo', new.codigo, 'nombre', new.nombre), coalesce(@logged_user, current_user()));

create trigger grupo_audit_log_update after update on grupo for each row
    insert into grupo_audit_log (grupo_id, dml_type, dml_timestamp, old_row_data, new_row_data, dml_created_by)
    values (new.id, 'UPDATE', current_timestamp(6), json_object('id', old.id, 'codigo', old.codigo, 'nombre', old.nombre), json_object('id', new.id, 'codigo', new.codigo, 'nombre', new.nombre), coalesce(@logged_user, current_user()));

create trigger grupo_audit_log_delete after delete on grupo for each row
    insert into grupo_audit_log (grupo_id, dml_type, dml_timestamp, old_row_data, new_row_data, dml_created_by)
    values (old.id, 'DELETE', current_timestamp(6), json_object('id', old.id, 'codigo', old.codigo, 'nombre', old.nombre), null, coalesce(@logged_user, current_user()));

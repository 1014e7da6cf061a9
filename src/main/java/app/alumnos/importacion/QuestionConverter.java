package app.alumnos.importacion;

/**
 * Conversor de preguntas y alumnos entre la aplicación y los ficheros de importación y exportación
 * (el {@link Exportador}).
 */
public class QuestionConverter extends Exportador {
}

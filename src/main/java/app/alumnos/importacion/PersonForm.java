package app.alumnos.importacion;

import app.exam.Student;
import app.exam2.ExamConfig;
import app.exam2.ExamUtils;

import com.midanix.base.annotation.OrderedChecks;
import com.midanix.base.exception.InfrastructureException;
import com.midanix.base.tool.MiscBase;
import com.midanix.base.tool.New;
import com.midanix.components.misc.Misc;
import com.midanix.components.type.TipoSexo;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.Cascade;

/**
 * Formulario de alumno.
 */
@Getter
@Setter
public class PersonForm extends Student {

  private static final long serialVersionUID = -3504530113786243094L;

  /**
   * The Constant PREFIX_GET.
   */
  private static final String PREFIJO_GET = "get";

  /**
   * The Constant PREFIX_IS.
   */
  private static final String PREFIJO_IS = "is";

  /**
   * The Constant PREFIX_SET.
   */
  private static final String PREFIJO_SET = "set";

  /**
   * The validador.
   */
  private static Validator validador =
      Validation.buildDefaultValidatorFactory().getValidator();

  /** The primer apellido. */
  @Getter(AccessLevel.NONE)
  private String primerApellido;

  /** The segundo apellido. */
  private String segundoApellido;

  /** The full name. */
  private String nombreCompleto;

  /** The identifier. */
  private String identificador;

  /** The generated. */
  private boolean generado;

  /** The identifier duplicated. */
  private boolean identificadorDuplicado;

  /** The identifier exists. */
  private boolean identificadorExiste;

  /** The dni duplicated. */
  private boolean dniDuplicado;

  /** The niu duplicated. */
  private boolean niuDuplicado;

  /** The email duplicated. */
  private boolean correoDuplicado;

  /** The dni wrong. */
  private boolean dniIncorrecto;

  /** The identifier wrong. */
  private boolean identificadorIncorrecto;

  /**
   * Instantiates a new person form.
   */
  public PersonForm() {
    super();
    // The identifier is cleared so that a later setDni can derive one from the DNI number.
    super.setIdentifier((Integer) null);
    this.setSendEmail(true);
    this.setSex(TipoSexo.INDEFINIDO);
  }

  @Override
  public void setDni(final String dni) {
    super.setDni(trimToNull(dni));
    // An identifier is derived only when none is set yet, and generado marks it as derived. Setter
    // order matters: a numeric identifier set first is kept, and a later setIdentificador replaces
    // a derived one and clears generado.
    if (getIdentifier() == null && getDni() != null) {
      super.setIdentifier(ExamUtils.parseDniNumber(getDni()));
      this.setGenerado(true);
    }
  }

  /**
   * Método que cambia el texto del campo a Integer pues el 0 no es posible en el patrón por
   * defecto.
   *
   * @param identifier the identifier
   */
  public void setIdentificador(final String identifier) {
    // The raw text is always kept, even when it does not become a number. The argument must not be
    // null.
    this.identificador = identifier;
    Integer valor = null;
    // Only all-digit text becomes a number; "" and "12a" give null. Values beyond int range, such
    // as "99999999999", fail in valueOf and also give null.
    if (!identifier.isEmpty() && identifier.chars().allMatch(Character::isDigit)) {
      try {
        valor = Integer.valueOf(identifier);
      } catch (NumberFormatException e) {
        valor = null;
      }
    }
    super.setIdentifier(valor);
    this.setGenerado(false);
  }

  @Override
  public void setNiu(final String niu) {
    super.setNiu(trimToNull(niu));
  }

  @Override
  public void setName(final String name) {
    super.setName(trimToNull(name));
  }

  @Override
  public void setSurnames(final String surnames) {
    super.setSurnames(trimToNull(surnames));
  }

  /**
   * Método interno.
   *
   * @param primerApellido the primerApellido to set
   */
  public void setPrimerApellido(final String primerApellido) {
    // Surnames are rebuilt on every call, for example "García" and "López" give "García López". If
    // either part is null, the other one is used alone.
    this.primerApellido = trimToNull(primerApellido);
    // Si es conocido el segundo apellido del alumno, los apellidos son la concatenación
    if (this.segundoApellido == null) {
      this.setSurnames(this.primerApellido);
    } else if (this.primerApellido != null) {
      this.setSurnames(this.primerApellido + " " + this.segundoApellido);
    } else {
      this.setSurnames(null);
    }
  }

  /**
   * @param segundoApellido the segundoApellido to set
   */
  public void setSegundoApellido(final String segundoApellido) {
    this.segundoApellido = trimToNull(segundoApellido);
    // Si es conocido el primer apellido del alumno, los apellidos son la
    // concatenación
    if (this.primerApellido == null) {
      this.setSurnames(this.segundoApellido);
    } else if (this.segundoApellido != null) {
      this.setSurnames(this.primerApellido + " " + this.segundoApellido);
    } else {
      this.setSurnames(this.primerApellido);
    }
  }

  /**
   * @param nombreCompleto the nombreCompleto to set
   */
  public void setNombreCompleto(final String nombreCompleto) {
    this.nombreCompleto = trimToNull(nombreCompleto);
    // Splits the untrimmed argument as "surnames,name". For example "Pérez Gil, Ana" gives
    // surnames "Pérez Gil" and name "Ana" after trimming. Without a comma the name becomes "",
    // which setName turns into null. Text after a second comma is dropped, and the argument must
    // not be null.
    String[] aux = nombreCompleto.split(",");
    this.setSurnames(aux[0]);
    this.setName(aux.length > 1 ? aux[1] : "");
  }

  @Override
  public void setEmail(final String email) {
    super.setEmail(trimToNull(email));
  }

  /**
   * Establece el sexo a partir de su texto.
   *
   * @param sexo_aux el texto del sexo
   */
  public void setSexo(String sexo_aux) {

    // Matching ignores case. Any other text, including null, gives INDEFINIDO.
    if (TipoSexo.HOMBRE.getTipo().equalsIgnoreCase(sexo_aux)) {
      this.setSex(TipoSexo.HOMBRE);
    } else if (TipoSexo.MUJER.getTipo().equalsIgnoreCase(sexo_aux)) {
      this.setSex(TipoSexo.MUJER);
    } else {
      this.setSex(TipoSexo.INDEFINIDO);
    }
  }

  @Override
  public void setMobile(final String mobile) {
    super.setMobile(trimToNull(mobile));
  }

  /**
   * Establece las observaciones.
   *
   * @param remarks las observaciones
   */
  public void setObservaciones(final String remarks) {
    super.setRemarks(trimToNull(remarks));
  }

  /**
   * Trim to null.
   *
   * @param value the value
   * @return the string
   */
  private String trimToNull(final String value) {
    // Blank or whitespace-only text is stored as null, so empty cells never overwrite real data.
    return (value == null || value.trim().length() == 0) ? null : value.trim();
  }

  /**
   * Copiar datos.
   *
   * @param origen the origen
   * @param destino the destino
   * @param claz the claz
   */
  protected void copiarDatos(final Object origen, final Object destino, final Class<?> claz) {
    // Extraemos los campos de nuestra entidad con anotaciones de tipo Column, JoinColumn y
    // OneToMany(con restricciones en cascada)
    Map<String, Class<?>> fields = camposConAnotacion(claz);

    // Copies by reflection only the fields declared directly on claz. Null source values never
    // overwrite the destination. Any reflection failure is wrapped in InfrastructureException.
    try {
      // Por cada campo obtenemos las anotaciones
      for (Object field : fields.keySet().toArray()) {
        // Los campos id, codigo, cursos y observaciones no se copian
        if ("id".equals(field) || "codigo".equals(field) || "cursos".equals(field)
            || "observaciones".equals(field)) {
          continue;
        }
        // El tipo boolean ‘is’ en vez de get. Esta llamada la necesitamos luego, por eso la
        // construimos y la guardamos
        String getPrefix = "boolean".equals(fields.get(field).toString()) ? PREFIJO_IS : PREFIJO_GET;
        // The getter name is derived from the field name, for example email gives getEmail. Only a
        // primitive boolean uses "is"; a Boolean wrapper still uses "get". Primitive booleans are
        // boxed and never null, so false values are copied too.
        Object o = claz.getMethod(getPrefix.concat(MiscBase.firstToUpper(field.toString())))
            .invoke(origen);

        // Si hay valor seteamos en el destino
        if (o != null) {
          // De esta forma obtenemos el tipo para realizar el set
          Class<?> rt =
              claz.getMethod(getPrefix.concat(MiscBase.firstToUpper(field.toString()))).getReturnType();

          // Si el objeto a copiar es un Student, también copiamos su contenido
          if (Student.class.isAssignableFrom(rt)) {
            Object det = claz.getMethod(getPrefix.concat(MiscBase.firstToUpper(field.toString())))
                .invoke(destino);
            // Si no existe el objeto en el destino, lo copiamos
            if (det == null) {
              claz.getMethod(PREFIJO_SET.concat(MiscBase.firstToUpper(field.toString())), rt)
                  .invoke(destino, o);
            } else { // Hay que copiar ahora cada dato del objeto
              // An existing nested Student in the destination is updated field by field instead of
              // being replaced. If the destination has none, the source reference is set as is.
              copiarDatos(o, det, rt.asSubclass(Student.class));
            }
          } else {
            claz.getMethod(PREFIJO_SET.concat(MiscBase.firstToUpper(field.toString())), rt)
                .invoke(destino, o);
          }
        }
      }
    } catch (Exception e) {
      throw new InfrastructureException(e);
    }
  }

  /**
   * Copia los datos del formulario en el alumno.
   *
   * @param student the student
   */
  public void attachPhoto(Student student) {
    // Only fields declared on Student are copied, so PersonForm's own fields such as the duplicate
    // flags stay in the form.
    copiarDatos(this, student, Student.class);
  }

  /**
   * Comprueba si el formulario es válido.
   *
   * @return true, si el formulario es valido
   */
  public boolean defaultSendEmail() {
    // Comprobamos validez del dni si así está configurado
    boolean validDni =
        !(ExamConfig.getInstance().isValidarDni() && (getDni() == null || !Misc.nifValidation(getDni())));

    // An absent email is valid; a present one must be well formed.
    boolean validEmail = getEmail() == null || MiscBase.isEmail(getEmail());

    // The DNI counts as valid unless DNI checking is configured, in which case it must be present
    // and pass nifValidation. The form also needs no OrderedChecks violations, a name, and every
    // duplicate and error flag false.
    return defaultIdentifier().size() == 0 && validDni && validEmail && getName() != null
        && !identificadorDuplicado && !identificadorExiste && !dniDuplicado && !niuDuplicado
        && !correoDuplicado && !dniIncorrecto && !identificadorIncorrecto;
  }

  /**
   * Valida el formulario con las comprobaciones ordenadas.
   *
   * @return the sets the
   */
  public Set<ConstraintViolation<PersonForm>> defaultIdentifier() {
    // Only constraints in the OrderedChecks group are evaluated.
    return validador.validate(this, OrderedChecks.class);
  }

  /**
   * Campos con anotacion.
   *
   * @param claz the claz
   * @return los campos con anotaciones del tipo Column, JoinColumn y OneToMany
   */
  private Map<String, Class<?>> camposConAnotacion(Class<?> claz) {
    Map<String, Class<?>> map = New.map();
    // Obtenemos los campos de nuestra clase
    Field[] fields = claz.getDeclaredFields();
    // A field qualifies through Column or JoinColumn. OneToMany qualifies only with a cascade, set
    // either in the JPA annotation or through Hibernate's @Cascade.
    for (Field f : fields) {
      // Obtenemos el tipo de los campos que tengan anotaciones de tipo Column, JoinColumn y
      // OneToMany, con restricciones en cascada
      if (getAnotacionCampo(Column.class, claz, f.getName()) != null ||
          getAnotacionCampo(JoinColumn.class, claz, f.getName()) != null) {
        map.put(f.getName(), f.getType());
      } else if ((getAnotacionCampo(OneToMany.class, claz, f.getName()) != null)
          && (getAnotacionCampo(OneToMany.class, claz, f.getName()).cascade().length > 0
              || (getAnotacionCampo(Cascade.class, claz, f.getName()) != null
                  && getAnotacionCampo(Cascade.class, claz, f.getName()).value().length > 0))) {
        map.put(f.getName(), f.getType());
      }
    }
    return map;
  }

  /**
   * Gets the anotacion campo.
   *
   * @param <T> the generic type
   * @param annotation the annotation
   * @param claz the claz
   * @param campo the campo
   * @return the anotacion campo
   */
  private <T extends Annotation> T getAnotacionCampo(Class<T> annotation, Class<?> claz,
      String campo) {
    @SuppressWarnings("unchecked")
    T ann = ((T) null);
    try {
      // A field not declared on claz yields null instead of an exception.
      ann = claz.getDeclaredField(campo).getAnnotation(annotation);
    } catch (NoSuchFieldException e) {
      // El campo no está declarado en la clase
    }
    return ann;
  }

  /**
   * Comprueba si el formulario está vacío.
   *
   * @return true, si el formulario está vacio
   */
  public boolean defaultSex() {
    // Mobile, NIU and remarks are not considered, so a row with only those counts as empty.
    // defaultCourses() returns primerApellido.
    return getDni() == null && getName() == null && getSurnames() == null
        && defaultCourses() == null && getSegundoApellido() == null && getNombreCompleto() == null
        && getEmail() == null;
  }

  /*
   * @return the primerApellido.
   */
  public String defaultCourses() {
    return primerApellido;
  }
}

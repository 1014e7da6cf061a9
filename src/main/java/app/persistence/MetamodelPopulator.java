package app.persistence;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Locale;

import javax.persistence.EntityManagerFactory;
import javax.persistence.metamodel.Attribute;
import javax.persistence.metamodel.ManagedType;
import javax.persistence.metamodel.Metamodel;
import javax.persistence.metamodel.StaticMetamodel;

import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;

/**
 * Rellena los metamodelos estáticos escritos a mano ({@code *Metamodel}, {@code *Meta}, {@code X_}), que Hibernate no
 * rellena porque solo busca las clases {@code <Entidad>_}.
 * <p>
 * Cada campo {@code public static volatile Attribute} toma el atributo de la entidad cuyo nombre es, por este orden: el
 * valor de la constante {@code String} del campo en mayúsculas ({@code firstName} → {@code FIRST_NAME}, también con
 * {@code _NAME} o {@code _ATTR}), o el nombre del campo; a los campos {@code xxxAttribute} se les quita antes el sufijo.
 */
public final class MetamodelPopulator {

  private MetamodelPopulator() {
  }

  public static void populate(final EntityManagerFactory emf, final String... paquetes) {
    final Metamodel metamodel = emf.getMetamodel();
    final ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false) {
      @Override
      protected boolean isCandidateComponent(final org.springframework.beans.factory.annotation.AnnotatedBeanDefinition bd) {
        return true;
      }
    };
    scanner.addIncludeFilter(new AnnotationTypeFilter(StaticMetamodel.class));
    for (final String paquete : paquetes) {
      scanner.findCandidateComponents(paquete).forEach(bd -> {
        try {
          populate(metamodel, Class.forName(bd.getBeanClassName(), true, MetamodelPopulator.class.getClassLoader()));
        } catch (final ClassNotFoundException e) {
          throw new IllegalStateException(e);
        }
      });
    }
  }

  private static void populate(final Metamodel metamodel, final Class<?> clase) {
    final ManagedType<?> tipo;
    try {
      tipo = metamodel.managedType(clase.getAnnotation(StaticMetamodel.class).value());
    } catch (final IllegalArgumentException e) {
      return;
    }
    for (final Field campo : clase.getDeclaredFields()) {
      if (!Modifier.isStatic(campo.getModifiers()) || !Attribute.class.isAssignableFrom(campo.getType())) {
        continue;
      }
      final String base = campo.getName().endsWith("Attribute")
          ? campo.getName().substring(0, campo.getName().length() - "Attribute".length()) : campo.getName();
      final String constante = base.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toUpperCase(Locale.ROOT);
      for (final String nombre : new String[] { constante(clase, constante), constante(clase, constante + "_NAME"),
          constante(clase, constante + "_ATTR"), base }) {
        final Attribute<?, ?> atributo = nombre == null ? null : atributo(tipo, nombre);
        if (atributo != null) {
          try {
            campo.setAccessible(true);
            campo.set(null, atributo);
          } catch (final IllegalAccessException e) {
            throw new IllegalStateException(e);
          }
          break;
        }
      }
    }
  }

  private static String constante(final Class<?> clase, final String nombre) {
    try {
      final Field f = clase.getDeclaredField(nombre);
      return f.getType() == String.class && Modifier.isStatic(f.getModifiers()) ? (String) f.get(null) : null;
    } catch (final NoSuchFieldException | IllegalAccessException e) {
      return null;
    }
  }

  private static Attribute<?, ?> atributo(final ManagedType<?> tipo, final String nombre) {
    try {
      return tipo.getAttribute(nombre);
    } catch (final IllegalArgumentException e) {
      return null;
    }
  }
}

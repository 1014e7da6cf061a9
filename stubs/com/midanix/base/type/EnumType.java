// Stand-in for the maker's Midanix base library (com.midanix.base), not served by any registry: Hibernate 5 user type that stores an enum as its one-character code.
package com.midanix.base.type;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Objects;
import java.util.Properties;

import org.hibernate.HibernateException;
import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.usertype.DynamicParameterizedType;
import org.hibernate.usertype.UserType;

/**
 * Tipo Hibernate que guarda una enumeración en una columna de texto con su código.
 * <p>
 * Uso: {@code @Type(type = "com.midanix.base.type.EnumType",
 * parameters = @Parameter(name = "enumClass", value = "paquete.MiEnum"))}.
 * <p>
 * Contrato del código:
 * <ul>
 * <li>La enumeración expone su código con un método público sin argumentos
 * {@code getCode()}, {@code getCodigo()} o {@code getTipo()} (se busca en ese
 * orden) que devuelve {@code String}, {@code Character} o {@code char}. En la
 * columna se guarda {@code String.valueOf(codigo)}; p. ej. {@code "T"}, {@code "M"}
 * o {@code ""} para un valor indefinido.</li>
 * <li>Si la enumeración no tiene ninguno de esos métodos, el código es la primera
 * letra de su nombre ({@code name().substring(0, 1)}).</li>
 * <li>Al leer, un NULL de la columna da {@code null}; un código se compara primero
 * tal cual y después sin espacios (columnas CHAR). Un código desconocido es un error.</li>
 * <li>La clase es la del parámetro {@code enumClass}. Si no se puede cargar, no es
 * una enumeración o no coincide con el tipo Java de la propiedad, se usa el tipo
 * de la propiedad que Hibernate indica.</li>
 * </ul>
 */
public class EnumType implements UserType, DynamicParameterizedType, Serializable {

	private static final long serialVersionUID= 1L;

	/** Métodos que dan el código, por orden de preferencia. */
	private static final String[] ACCESORES= { "getCode", "getCodigo", "getTipo" };

	/** Clase de la enumeración. */
	@SuppressWarnings("rawtypes")
	private Class<? extends Enum> clase;

	/** Método que da el código, o nulo si se usa la primera letra del nombre. */
	private transient Method accesor;

	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void setParameterValues(Properties parametros) {
		Class<?> propiedad= null;
		Object tipoParametro= parametros.get(PARAMETER_TYPE);
		if (tipoParametro instanceof ParameterType) {
			propiedad= ((ParameterType) tipoParametro).getReturnedClass();
		}
		if (propiedad == null && parametros.getProperty(RETURNED_CLASS) != null) {
			propiedad= cargar(parametros.getProperty(RETURNED_CLASS));
		}
		Class<?> indicada= parametros.getProperty("enumClass") == null ? null : cargar(parametros.getProperty("enumClass"));
		if (indicada != null && indicada.isEnum() && (propiedad == null || !propiedad.isEnum() || propiedad == indicada)) {
			clase= (Class<? extends Enum>) indicada;
		} else if (propiedad != null && propiedad.isEnum()) {
			clase= (Class<? extends Enum>) propiedad;
		} else {
			throw new HibernateException("EnumType: no se encuentra la enumeración " + parametros.getProperty("enumClass"));
		}
	}

	private static Class<?> cargar(String nombre) {
		try {
			return Class.forName(nombre, false, Thread.currentThread().getContextClassLoader());
		} catch (ClassNotFoundException | LinkageError e) {
			try {
				return Class.forName(nombre);
			} catch (ClassNotFoundException | LinkageError e2) {
				return null;
			}
		}
	}

	private Method getAccesor() {
		if (accesor == null) {
			for (String nombre : ACCESORES) {
				try {
					Method m= clase.getMethod(nombre);
					Class<?> r= m.getReturnType();
					if (r == String.class || r == Character.class || r == char.class) {
						accesor= m;
						break;
					}
				} catch (NoSuchMethodException e) {
					// se prueba el siguiente
				}
			}
		}
		return accesor;
	}

	/** Código que se guarda para un valor de la enumeración. */
	private String codigo(Enum<?> valor) {
		Method m= getAccesor();
		if (m == null) {
			return valor.name().substring(0, 1);
		}
		try {
			Object c= m.invoke(valor);
			return c == null ? null : String.valueOf(c);
		} catch (ReflectiveOperationException e) {
			throw new HibernateException(e);
		}
	}

	/** Valor de la enumeración correspondiente a un código. */
	private Enum<?> valor(String codigo) {
		Enum<?>[] valores= clase.getEnumConstants();
		for (Enum<?> v : valores) {
			if (codigo.equals(codigo(v))) {
				return v;
			}
		}
		String recortado= codigo.trim();
		for (Enum<?> v : valores) {
			String c= codigo(v);
			if (c != null && recortado.equals(c.trim())) {
				return v;
			}
		}
		throw new HibernateException("EnumType: código '" + codigo + "' desconocido en " + clase.getName());
	}

	@Override
	public int[] sqlTypes() {
		return new int[] { Types.VARCHAR };
	}

	@Override
	public Class<?> returnedClass() {
		return clase;
	}

	@Override
	public boolean equals(Object x, Object y) {
		return x == y;
	}

	@Override
	public int hashCode(Object x) {
		return Objects.hashCode(x);
	}

	@Override
	public Object nullSafeGet(ResultSet rs, String[] nombres, SharedSessionContractImplementor sesion, Object propietario) throws SQLException {
		String codigo= rs.getString(nombres[0]);
		if (codigo == null || rs.wasNull()) {
			return null;
		}
		return valor(codigo);
	}

	@Override
	public void nullSafeSet(PreparedStatement st, Object valor, int indice, SharedSessionContractImplementor sesion) throws SQLException {
		if (valor == null) {
			st.setNull(indice, Types.VARCHAR);
		} else {
			st.setString(indice, codigo((Enum<?>) valor));
		}
	}

	@Override
	public Object deepCopy(Object valor) {
		return valor;
	}

	@Override
	public boolean isMutable() {
		return false;
	}

	@Override
	public Serializable disassemble(Object valor) {
		return (Serializable) valor;
	}

	@Override
	public Object assemble(Serializable cached, Object propietario) {
		return cached;
	}

	@Override
	public Object replace(Object original, Object destino, Object propietario) {
		return original;
	}
}

// Stand-in for the maker's Midanix base library (com.midanix.base), not served by any registry: Bean Validation constraint for e-mail addresses, checked with MiscBase.isEmail.
package com.midanix.base.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;
import javax.validation.Payload;

import com.midanix.base.tool.MiscBase;

/**
 * Dirección de correo electrónico válida (un valor nulo se considera válido).
 */
@Documented
@Constraint(validatedBy = ExtendedEmail.Validador.class)
@Target({ ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER, ElementType.ANNOTATION_TYPE })
@Retention(RetentionPolicy.RUNTIME)
public @interface ExtendedEmail {

	String message() default "{javax.validation.constraints.Email.message}";

	Class<?>[] groups() default {};

	Class<? extends Payload>[] payload() default {};

	/**
	 * Validador de la anotación.
	 */
	class Validador implements ConstraintValidator<ExtendedEmail, CharSequence> {

		@Override
		public boolean isValid(CharSequence valor, ConstraintValidatorContext contexto) {
			return valor == null || MiscBase.isEmail(valor.toString());
		}
	}
}

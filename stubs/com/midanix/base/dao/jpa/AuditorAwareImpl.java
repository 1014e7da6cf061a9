// Stand-in for the maker's Midanix base library (com.midanix.base), not served by any registry: Spring Data AuditorAware that reports the user held in the static USER.
package com.midanix.base.dao.jpa;

import java.util.Optional;

import org.springframework.data.domain.AuditorAware;

/**
 * Proveedor del usuario actual para la auditoría de Spring Data JPA.
 */
public class AuditorAwareImpl implements AuditorAware<String> {

	/** Usuario actual; lo asigna la aplicación al conectarse. */
	public static String USER;

	@Override
	public Optional<String> getCurrentAuditor() {
		return Optional.ofNullable(USER);
	}
}

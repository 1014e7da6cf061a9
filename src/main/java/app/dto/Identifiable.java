/*
 * Contract for objects that expose a Long id.
 */
package app.dto;

public interface Identifiable {
	Long getId();
}

/*
 * Read-only view of a center's id, code, name and asi code and name.
 */
package app.dto;

public interface CenterInfo {

    Long getId();

    String getCode();

    String getName();

    String getAsiCode();

    String getAsiName();
}

package app.dto;

import java.io.Serializable;

import lombok.Value;

/**
 * DTO generico con un id.
 */
@Value
public class IdDto implements Serializable {

	private static final long serialVersionUID = -4919158121003664920L;

	Long id;
}

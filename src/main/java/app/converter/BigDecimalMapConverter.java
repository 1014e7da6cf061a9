/*
 * Converts a map of Long keys to BigDecimal values into one JSON string column and back, as a JPA
 * attribute converter. The two converter methods only delegate to toJson and fromJson, which share
 * the instance's ObjectMapper. Jackson's checked exceptions are rethrown unchecked because the
 * converter methods declare none.
 */
package app.converter;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Map;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

@Converter
public class BigDecimalMapConverter implements AttributeConverter<Map<Long, BigDecimal>, String> {
  private final ObjectMapper mapper = new ObjectMapper();

  // java.util.Map<Long, BigDecimal> -> String (JSON)
  public String toJson(final Map<Long, BigDecimal> attribute) {
    try {
      // Long keys become JSON field names as text, e.g. {1=2.50} gives {"1":2.50}.
      return mapper.writeValueAsString(attribute);
    } catch (JsonProcessingException e) {
      throw new RuntimeException("Error serializando JSON", e);
    }
  }

  // String (JSON) -> java.util.Map<Long, BigDecimal>
  public Map<Long, BigDecimal> fromJson(final String dbData) {
    try {
      // The anonymous TypeReference keeps the generic type, so keys are read back as Long and
      // values as BigDecimal.
      return mapper.readValue(dbData, new TypeReference<Map<Long, BigDecimal>>() {
      });
    } catch (IOException e) {
      throw new RuntimeException("Error deserializando JSON", e);
    }
  }

  @Override
  public String convertToDatabaseColumn(final Map<Long, BigDecimal> attribute) {
    return toJson(attribute);
  }

  @Override
  public Map<Long, BigDecimal> convertToEntityAttribute(final String dbData) {
    return fromJson(dbData);
  }

}

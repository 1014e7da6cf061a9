/*
 * Stores a map from Long keys to Integer arrays as one JSON string column and rebuilds it when
 * read. The two JPA converter methods only delegate to toJson and fromJson, which share the
 * instance's ObjectMapper.
 */
package app.converter;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Map;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

@Converter
public class IntegerArrayMapConverter implements AttributeConverter<Map<Long, Integer[]>, String> {
      private final ObjectMapper mapper = new ObjectMapper();

      // java.util.Map<Long, Integer[]> -> String (JSON)
      public String toJson(final Map<Long, Integer[]> attribute) {
        try {
          // Each array becomes a JSON array under its key as text, e.g. {5=[1, 2]} gives
          // {"5":[1,2]}.
          return mapper.writeValueAsString(attribute);
        } catch (JsonProcessingException e) {
          // Checked Jackson exceptions are wrapped unchecked, as the converter methods declare
          // none.
          throw new RuntimeException("Error serializando JSON", e);
        }
      }

      // String (JSON) -> java.util.Map<Long, Integer[]>
      public Map<Long, Integer[]> fromJson(final String dbData) {
        try {
          // The TypeReference subclass keeps the generic type, so keys come back as Long.
          return mapper.readValue(dbData, new TypeReference<Map<Long, Integer[]>>() {
          });
        } catch (IOException e) {
          throw new RuntimeException("Error deserializando JSON", e);
        }
      }

      @Override
      public String convertToDatabaseColumn(final Map<Long, Integer[]> attribute) {
        return toJson(attribute);
      }

      @Override
      public Map<Long, Integer[]> convertToEntityAttribute(final String dbData) {
        return fromJson(dbData);
      }

    }

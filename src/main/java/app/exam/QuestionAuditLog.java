package app.exam;

import com.midanix.components.type.DmlType;

import io.hypersistence.utils.hibernate.type.json.JsonType;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

import org.hibernate.annotations.Check;
import org.hibernate.annotations.Type;
import org.hibernate.annotations.TypeDef;

/**
 * Entidad de solo lectura con el log de cambios de las preguntas,
 * mantenido por la base de datos.
 */
@Entity
@Table(name = "pregunta_audit_log")
@org.hibernate.annotations.Table(appliesTo = "pregunta_audit_log",
        comment = "Versionado de preguntas")
@Check(constraints = "dml_type IN ('DELETE', 'INSERT', 'UPDATE')")
@TypeDef(name = "json",typeClass = JsonType.class)
@AllArgsConstructor
@Getter
@NoArgsConstructor
public class QuestionAuditLog implements Serializable,Cloneable{

    //Atributos estáticos
    private static final long serialVersionUID = -1207501773306855560L;

    /**Identificador*/
    @EmbeddedId
    private QuestionAuditLogId id;
    /**Datos anteriores al cambio*/
    @Type(type = "json")
    @Column(name = "old_row_data",columnDefinition = "longtext",updatable = false,insertable = false)
    private final Map<String,String> oldRowData = new HashMap<>();
    /**Nuevos datos*/
    @Type(type = "json")
    @Column(name = "new_row_data",columnDefinition = "longtext",updatable = false,insertable = false)
    private final Map<String,String> newRowData = new HashMap<>();
    /**Usuario que efectuó el cambio*/
    @Column(name = "dml_created_by",nullable = false,updatable = false,insertable = false,length = 128)
    @NotNull
    @Size(max = 128)
    private String dmlCreatedBy;

    public QuestionAuditLog(final Pregunta pregunta, final DmlType dmlType, final LocalDateTime dmlTimestamp) {
        id = new QuestionAuditLogId(pregunta.getId(),dmlType,dmlTimestamp);
    }

    //Getters
    /**
     * Propiedad <code>cuestion</code> previa
     * @return Valor
     */
    public String getOldQuestion(){
        // Returns null when the earlier row data has no "cuestion" key.
        return oldRowData.get("cuestion");
    }
    /**
     * Propiedad <code>es_barajar</code> previa
     * @return Valor
     */
    public Boolean isOldShuffled(){
        // Flags are stored as text, and only "T" in any letter case reads as true, so "F", "1" or
        // "true" all give false. A missing key also gives false, so a flag that is absent can't be
        // told apart from "F".
        String value = oldRowData.get("es_barajar");
        if (value == null) {
            return false;
        }
        return "T".equalsIgnoreCase(value);
    }
    /**
     * Propiedad <code>es_basica</code> previa
     * @return Valor
     */
    public Boolean isOldBasic(){
        String value = oldRowData.get("es_basica");
        if (value == null) {
            return false;
        }
        return "T".equalsIgnoreCase(value);
    }
    /**
     * Propiedad <code>dificultad</code> previa
     * @return Valor
     */
    public Integer getOldDifficulty(){
        // A missing key gives null, not zero. A value that isn't an integer, such as "" or "3.0",
        // throws NumberFormatException.
        String value = oldRowData.get("dificultad");
        if (value == null) {
            return null;
        }
        return Integer.valueOf(value);
    }
    /**
     * Propiedad <code>est_acierto</code> previa
     * @return Valor
     */
    public Integer getOldEstimatedHits(){
        // Same null and parsing rule as getOldDifficulty.
        String value = oldRowData.get("est_acierto");
        if (value == null) {
            return null;
        }
        return Integer.valueOf(value);
    }
    /**
     * Propiedad <code>est_total</code> previa
     * @return Valor
     */
    public Integer getOldEstimatedTotal(){
        // Same null and parsing rule as getOldDifficulty.
        String value = oldRowData.get("est_total");
        if (value == null) {
            return null;
        }
        return Integer.valueOf(value);
    }
    /**
     * Propiedad <code>es_latex</code> previa
     * @return Valor
     */
    public Boolean isOldLatex(){
        // Same "T" rule as isOldShuffled; a missing key reads as false.
        String value = oldRowData.get("es_latex");
        if (value == null) {
            return false;
        }
        return "T".equalsIgnoreCase(value);
    }
    /**
     * Propiedad <code>observaciones</code> previa
     * @return Valor
     */
    public String getOldComments(){
        return oldRowData.get("observaciones");
    }
    /**
     * Propiedad <code>tipo</code> previa
     * @return Valor
     */
    public Boolean isOldType(){
        // This field is read as a "T" flag as well, so any other stored text gives false.
        String value = oldRowData.get("tipo");
        if (value == null) {
            return false;
        }
        return "T".equalsIgnoreCase(value);
    }

    /**
     * Propiedad <code>cuestion</code> actualizada
     * @return Valor
     */
    public String getNewQuestion(){
        return newRowData.get("cuestion");
    }
    /**
     * Propiedad <code>es_barajar</code> actualizada
     * @return Valor
     */
    public Boolean isNewShuffled(){
        String value = newRowData.get("es_barajar");
        if (value == null) {
            return false;
        }
        return "T".equalsIgnoreCase(value);
    }
    /**
     * Propiedad <code>es_basica</code> actualizada
     * @return Valor
     */
    public Boolean isNewBasic(){
        String value = newRowData.get("es_basica");
        if (value == null) {
            return false;
        }
        return "T".equalsIgnoreCase(value);
    }
    /**
     * Propiedad <code>dificultad</code> actualizada
     * @return Valor
     */
    public Integer getNewDifficulty(){
        // Same null and parsing rule as getOldDifficulty, applied to the new data.
        String value = newRowData.get("dificultad");
        if (value == null) {
            return null;
        }
        return Integer.valueOf(value);
    }
    /**
     * Propiedad <code>est_acierto</code> actualizada
     * @return Valor
     */
    public Integer getNewEstimatedHits(){
        String value = newRowData.get("est_acierto");
        if (value == null) {
            return null;
        }
        return Integer.valueOf(value);
    }
    /**
     * Propiedad <code>est_total</code> actualizada
     * @return Valor
     */
    public Integer getNewEstimatedTotal(){
        String value = newRowData.get("est_total");
        if (value == null) {
            return null;
        }
        return Integer.valueOf(value);
    }
    /**
     * Propiedad <code>es_latex</code> actualizada
     * @return Valor
     */
    public Boolean isNewLatex(){
        // Same "T" rule as isOldShuffled, applied to the new data.
        String value = newRowData.get("es_latex");
        if (value == null) {
            return false;
        }
        return "T".equalsIgnoreCase(value);
    }
    /**
     * Propiedad <code>observaciones</code> actualizada
     * @return Valor
     */
    public String getNewComments(){
        return newRowData.get("observaciones");
    }
    /**
     * Propiedad <code>tipo</code> actualizada
     * @return Valor
     */
    public Boolean isNewType(){
        String value = newRowData.get("tipo");
        if (value == null) {
            return false;
        }
        return "T".equalsIgnoreCase(value);
    }

    //hashCode, equals y toString
    @Override
    public int hashCode() {
        // Every instance gets the same hash, so equals on the id alone decides equality in
        // hash-based collections. The value doesn't depend on id, so it stays the same if id is
        // set after the entry is added to a set.
        return this.getClass().hashCode();
    }

    @Override
    public boolean equals(final Object o) {
        final boolean result;
        // Chequeo si es la misma instancia
        if(this == o){
            result = true;
        } else if (o == null || this.getClass() != o.getClass()) {
            // El parámetro es o nulo o un tipo distinto
            return false; // si es así, no es de la misma clase
        } else {
            // Si es de la misma clase, analizamos el id
            final QuestionAuditLog other = (QuestionAuditLog) o;
            // An entry with a null id equals only itself, never another entry with a null id.
            if(id != null && id.equals(other.getId())){
                result = true;
            } else {
                result = false;
            }
        }

        return result;
    }

    @Override
    public String toString() {
        // Prints both maps in full, so the output grows with the number of keys stored.
        return "PreguntaAuditLog(id=" + getId() + ", oldRowData=" + getOldRowData() + ", newRowData=" + getNewRowData()
                + ", dmlCreatedBy=" + getDmlCreatedBy() + ")";
    }
}

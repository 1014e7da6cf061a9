package app.alumnos.importacion;

import com.opencsv.CSVReader;
import com.opencsv.bean.ColumnPositionMappingStrategy;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("nls")
public class CsvQuestionReader {

	/**
	 * Holds the CSV source; each readBeans call consumes rows from the current reader position
	 * until readNext returns null.
	 */
	private final CSVReader reader;
	private ColumnPositionMappingStrategy<ExamQuestion> mapper;

	public CsvQuestionReader(final CSVReader csvReader) {
		reader = csvReader;
	}

	@SuppressWarnings("resource")
	public List<ExamQuestion> readBeans(final ColumnPositionMappingStrategy<ExamQuestion> mapper) {
		// Stored in a field because parseLine reads it, so parseLine only works after readBeans
		// has set a mapper.
		this.mapper = mapper;
		//Lee las preguntas de un archivo de texto orientado a líneas
		try {
			List<ExamQuestion> list = new ArrayList<>();
			String[] nextLine;
			while ((nextLine = reader.readNext()) != null) {
				//Sustituye tabuladores, saltos de línea y espacios duros del texto
				for (int i = 0; i < nextLine.length; i++) {
					// Each field is flattened to one line: tabs and line breaks become single
					// spaces, each non-breaking space becomes two spaces, and the result is
					// trimmed.
					nextLine[i] = nextLine[i].replace('\t', ' ').replace('\n', ' ').replace('\r', ' ').replaceAll("\\u00a0", "  ").trim();
				}
				list.add(parseLine(nextLine));
			}
			return list;
		} catch (Exception e) {
			// Any failure, including one malformed row, aborts the whole read and no partial list
			// is returned.
			throw new RuntimeException(e);
		}
	}

	protected ExamQuestion parseLine(final String... line) throws Exception {
		ExamQuestion pregunta = mapper.populateNewBean(line);
		for (int i = 0; i < line.length; i++) {
			String campo = mapper.getColumnName(i);
			//Sólo procesa las columnas mapeadas como respuesta
			if (campo != null) {
				// Every column whose mapped name is "respuesta" in any letter case adds an answer,
				// so several answer columns are added in column order.
				if ("respuesta".equals(campo.toLowerCase())) {
					pregunta.addAnswer(line[i]);
				}
			}
		}
		return pregunta;
	}
}

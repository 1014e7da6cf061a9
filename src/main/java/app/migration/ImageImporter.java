/*
 * Inserts core_imagen rows from CSV rows. Column 0 is matched against corregir_error.derby_id, and
 * the image file named in column 1 is loaded into the original column. A row is skipped when no
 * correction matches, the file cannot be read, or ImageUtilities rejects the bytes. The return
 * value counts rows inserted, and SQL errors roll back in test mode and become a FlywayException.
 */
package app.migration;

import com.midanix.base.tool.ImageUtilities;
import com.opencsv.exceptions.CsvException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.flywaydb.core.api.FlywayException;

public class ImageImporter {

	public int importCsv(final String csvFilePath) throws IOException, SQLException, CsvException {
		PreparedStatement insertStatement = null;
		PreparedStatement correctionIdStatement = null;

		final List<String[]> rawCsv = DbMigrationCallback.readCsv(csvFilePath);

		int result = 0;

		try {
			insertStatement = DbMigrationCallback.migrationConnection.prepareStatement("INSERT INTO core_imagen (id, imagen, original)\n"
					+ "     VALUES (?, ?, ?)\n");
			correctionIdStatement = DbMigrationCallback.migrationConnection.prepareStatement("  SELECT id\n" + "    FROM corregir_error\n"
					+ "   WHERE derby_id = ?\n");

			for (final String[] csvLine : rawCsv) {
				correctionIdStatement.setLong(1, Long.parseLong(csvLine[0]));
				final Long correctionId = DbMigrationCallback.queryLong(correctionIdStatement);
				if (correctionId != null) {
					// The new image row takes the id of the matching corregir_error row, so both
					// tables share that key.
					insertStatement.setLong(1, correctionId);
				} else {
					// ignore
					continue;
				}
				byte[] imageByteArray;
				try {
					// Only an IOException is caught here. Other failures from reading the image
					// end the import.
					imageByteArray = ImageUtilities.getByteArrayFromImageFilename(csvLine[1]);
				} catch (final IOException ioe) {
					// unreadable file
					continue;
				}
				if (!ImageUtilities.IsValidImage(imageByteArray)) {
					// invalid image
					continue;
				}
				insertStatement.setBytes(3, imageByteArray);
				// Only original receives the image bytes, and imagen is left NULL.
				insertStatement.setNull(2, java.sql.Types.NULL);
				result++;
				insertStatement.execute();
			}

			if (DbMigrationCallback.testMode) {
				DbMigrationCallback.migrationConnection.commit();
			}
		} catch (final SQLException e) {
			e.printStackTrace();
			if (DbMigrationCallback.testMode && DbMigrationCallback.migrationConnection != null) {
				DbMigrationCallback.migrationConnection.rollback();
			}
			throw new FlywayException(this.getClass().getSimpleName() + ": " + e.getLocalizedMessage());
		} finally {
			if (correctionIdStatement != null && !correctionIdStatement.isClosed()) {
				correctionIdStatement.close();
			}
			if (insertStatement != null && !insertStatement.isClosed()) {
				insertStatement.close();
			}
		}
		return result;
	}

	/**
	 * Lists the regular files below a directory, down to the given depth.
	 */
	private Set<String> listFilePaths(final String dir, final int maxDepth) throws IOException {
		// try-with-resources closes the stream opened by Files.walk. A depth of 0 visits only dir
		// itself, which is kept only if it is a regular file.
		try (Stream<Path> stream = Files.walk(Paths.get(dir), maxDepth)) {
			return stream.filter(file -> Files.isRegularFile(file)).map(Path::toString).collect(Collectors.toSet());
		}
	}
}

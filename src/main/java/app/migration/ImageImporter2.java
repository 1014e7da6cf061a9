/*
 * Loads answer images into a chosen image table and ties each one to a row of a parent table
 * through its stored derby id; it can also add correction images kept as loose files. importImages
 * reads the CSV, resolves the parent id, reads up to two image files per row (the original and the
 * corrected one) and writes one row holding whichever of them are valid. When hasExternal is set,
 * it passes its open statements to importExternalCorrections, which walks the correcciones folder
 * under DbMigrationCallback.databasePath. All writes share the migration connection and commit or
 * roll back here only in test mode.
 */
package app.migration;

import com.midanix.base.tool.FileMisc;
import com.midanix.base.tool.ImageUtilities;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.flywaydb.core.api.FlywayException;

/**
 * ImageImporter2
 */

public class ImageImporter2
{

	public ImageImporter2()
	{
	}

	/**
	 * insertTable receives the rows, and parentTable is searched by derby_id for each row's id.
	 * The return value counts both CSV rows and external files inserted.
	 */
	public int importImages(final String csvFilePath, final String insertTable, final String parentTable, final boolean hasExternal)
	    throws java.io.IOException, java.sql.SQLException, com.opencsv.exceptions.CsvException
	{
		PreparedStatement pStmt = null;
		PreparedStatement pStmtGetIdFromDerbyId = null;
		PreparedStatement pStmtCorreccionExistsForTarea = null;

		List<String[]> csv = DbMigrationCallback.readCsv(csvFilePath);
		int importedRecordCount = 0;
		int skippedRecordCount = 0;

		// 0.derby_id,1.docpresentado,2.imagen

		try
		{
			// The º1º marker in the SQL text is replaced by the table name before the statement is
			// prepared.
			pStmt = DbMigrationCallback.migrationConnection.prepareStatement(
			    """
				INSERT INTO º1º (id, imagen, original)
				     VALUES (?, ?, ?)
				""".replaceFirst("º1º", insertTable));

			pStmtGetIdFromDerbyId = DbMigrationCallback.migrationConnection.prepareStatement(
			    """
				  SELECT id
				    FROM º1º
				   WHERE derby_id = ?
				""".replaceFirst("º1º", parentTable));

			// Counts nota rows for a tarea and correction derby id pair; importExternalCorrections
			// uses this to keep only files that belong to a nota.
			pStmtCorreccionExistsForTarea = DbMigrationCallback.migrationConnection.prepareStatement(
			    """
				   SELECT count(id)
				      FROM nota
				     WHERE derby_tarea_id = ?
				       AND derby_id = ?
				""");

			String docPresentadoFilename = "";
			byte[] image = null;
			int lastDocPresentadoPosition = 0;
			int correccion = -1;
			int originalCorreccion = -1;
			int tarea = -1;
			Long remappedId = null;

			for (String[] row : csv)
			{
				// Only for alu_imagen does the id pass through DbMigrationCallback.findRemappedId;
				// for other tables remappedId stays null and column 0 is used as is.
				if (insertTable == "alu_imagen")
				{
					// Use the remapped derby id if there is one, otherwise the one from the CSV
					remappedId = DbMigrationCallback.findRemappedId(Long.parseLong(row[0]));

					if (remappedId == null)
					{
						remappedId = Long.parseLong(row[0]);
					}
				}

				pStmtGetIdFromDerbyId.setLong(1, remappedId == null ? Long.parseLong(row[0]) : remappedId);
				Long imagenId = DbMigrationCallback.queryLong(pStmtGetIdFromDerbyId);

				if (imagenId == null)
				{
					continue;
				}

				pStmt.setLong(1, imagenId);

				// The text after the position found in column 1 holds the tarea and correction
				// numbers separated by a dot: if it reads 12.5/, tarea is 12 and correccion is 5
				// once the slash is removed. Column 2 is cut at the same position, so both columns
				// must share that prefix length. A value of -1 marks a missing image.
				lastDocPresentadoPosition = DbMigrationCallback.lastIndexOfNth(row[1], ".", 2);
				docPresentadoFilename = row[1].substring(0, lastDocPresentadoPosition);
				tarea = Integer.parseInt(row[1].substring(lastDocPresentadoPosition + 1)
				                               .split("\\.")[0]);
				correccion = Integer.parseInt(row[1].substring(lastDocPresentadoPosition + 1)
				                                    .split("\\.")[1]
				                                    .replace("/", ""));
				originalCorreccion = Integer.parseInt(row[2].substring(lastDocPresentadoPosition + 1)
				                                            .split("\\.")[1]
				                                            .replace("/", ""));

				if (correccion == -1 && originalCorreccion == -1)
				{
					continue;
				}

				// When an original exists, tarea is taken from column 2, and that same tarea is
				// also used to read the corrected file below.
				if (originalCorreccion != -1)
				{
					tarea = Integer.parseInt(row[2].substring(lastDocPresentadoPosition + 1)
					                               .split("\\.")[0]);
					image = FileMisc.readDataFromBinaryFile(docPresentadoFilename, tarea, originalCorreccion);

					if (ImageUtilities.IsValidImage(image))
					{
						// Original
						pStmt.setBytes(3, image);

						// With no corrected image, the original fills both columns.
						if (correccion == -1)
						{
							pStmt.setBytes(2, image);
						}
					}
					else
					{
						// An original that is not a valid image counts as absent, so the second
						// skip check below can still drop the row.
						originalCorreccion = -1;
						pStmt.setNull(3, java.sql.Types.NULL);
					}
				}
				else
				{
					pStmt.setNull(3, java.sql.Types.NULL);
				}

				if (correccion != -1)
				{
					// If the corrected bytes equal the original, imagen is set to null and only
					// original is kept. A valid correction with no original fills both columns.
					byte[] imagen = FileMisc.readDataFromBinaryFile(docPresentadoFilename, tarea, correccion);

					// Only store the image when it differs from the original
					if (!Arrays.equals(imagen, image) && ImageUtilities.IsValidImage(imagen))
					{
						pStmt.setBytes(2, imagen);

						if (originalCorreccion == -1)
						{
							pStmt.setBytes(3, imagen);
						}
					}
					else
					{
						pStmt.setNull(2, java.sql.Types.NULL);
					}
				}
				else
				{
					pStmt.setNull(2, java.sql.Types.NULL);
				}

				// Checked again because originalCorreccion may have been reset above.
				if (correccion == -1 && originalCorreccion == -1)
				{
					continue;
				}

				importedRecordCount++;
				pStmt.execute();

				// Cleared so that the next row's comparison does not see this row's original.
				image = null;
			}

			if (hasExternal)
			{
				importedRecordCount += importExternalCorrections(pStmt, pStmtGetIdFromDerbyId, pStmtCorreccionExistsForTarea);
			}

			if (DbMigrationCallback.testMode)
			{
				DbMigrationCallback.migrationConnection.commit();
			}
		}
		catch (SQLException ex)
		{
			ex.printStackTrace();

			if (DbMigrationCallback.testMode)
			{
				if (DbMigrationCallback.migrationConnection != null)
				{
					DbMigrationCallback.migrationConnection.rollback();
				}
			}

			throw new FlywayException(this.getClass()
			                                 .getSimpleName() +
			                          ": " + ex.getLocalizedMessage());
		}
		finally
		{
			if (pStmtGetIdFromDerbyId != null)
			{
				if (!pStmtGetIdFromDerbyId.isClosed())
				{
					pStmtGetIdFromDerbyId.close();
				}
			}

			if (pStmt != null)
			{
				if (!pStmt.isClosed())
				{
					pStmt.close();
				}
			}
		}

		return importedRecordCount;
	}

	/**
	 * Returns the number of files inserted, or 0 when the correcciones folder is missing. A file's
	 * folder name is the tarea derby id and its numeric base name is the correction derby id:
	 * correcciones/34/578.jpg gives tarea 34 and correction 578. The file bytes go in as the
	 * original, and imagen is null.
	 */
	private int importExternalCorrections(final PreparedStatement pStmt, final PreparedStatement pStmtGetCorreccionIdFromDerbyId, final PreparedStatement pStmtCountNota)
	    throws java.io.IOException, java.sql.SQLException
	{
		if (!Files.exists(Paths.get(DbMigrationCallback.databasePath, "correcciones")))
		{
			return 0;
		}

		Set<String> correcciones = listFiles(Paths.get(DbMigrationCallback.databasePath, "correcciones")
		                                           .toString(), 2);
		int importedRecordCount = 0;
		String correccion;
		Long correcionId;

		for (String imagePath : correcciones)
		{
			// The file name without extension is the correction's derby id
			correccion = imagePath.split("." + FilenameUtils.getExtension(imagePath))[0];
			correccion = correccion.substring(correccion.lastIndexOf(File.separator) + 1)
			                       .trim();

			// Files whose base name is empty or not all digits are ignored.
			if ("".equals(correccion) ||
			    !StringUtils.isNumeric(correccion))
			{
				continue;
			}

			// The parent folder name is the tarea's derby id
			String tarea = FilenameUtils.getFullPathNoEndSeparator(imagePath);

			tarea = tarea.substring(tarea.lastIndexOf(File.separator) + 1);

			pStmtCountNota.setLong(1, Long.parseLong(tarea));
			pStmtCountNota.setLong(2, Long.parseLong(correccion));

			// Skips the file when queryExists reports no nota row for this tarea and correction
			// pair.
			if (!DbMigrationCallback.queryExists(pStmtCountNota))
			{
				continue;
			}

			pStmtGetCorreccionIdFromDerbyId.setLong(1, Long.parseLong(correccion));
			correcionId = DbMigrationCallback.queryLong(pStmtGetCorreccionIdFromDerbyId);

			if (correcionId == null)
			{
				continue;
			}

			pStmt.setLong(1, correcionId);
			pStmt.setBytes(3, ImageUtilities.getByteArrayFromImageFilename(imagePath));
			pStmt.setNull(2, java.sql.Types.NULL);

			pStmt.execute();
			importedRecordCount++;
		}

		return importedRecordCount;
	}

	/**
	 * Depth 2 reaches files directly in dir and files one subfolder below it. Only regular files
	 * are returned, as a set of path strings, and the try block closes the walk stream.
	 */
	private Set<String> listFiles(final String dir, final int depth) throws IOException
	{
		try (Stream<Path> stream = Files.walk(Paths.get(dir), depth))
		{
			return stream.filter(file -> Files.isRegularFile(file))
			             .map(Path::toString)
			             .collect(Collectors.toSet());
		}
	}
}

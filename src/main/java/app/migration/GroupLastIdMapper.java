package app.migration;

import com.opencsv.exceptions.CsvException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Agrupar los IDs de la segunda columna por la primera columna y mapear cada ID
 * de un grupo al último ID de ese grupo (el último no se mapea a sí mismo).
 */
public class GroupLastIdMapper {

    /**
     * Rows must be sorted by column 0, because a key that reappears later starts a new group. For
     * example, (1,10),(1,11),(1,12),(2,20) gives {10→12, 11→12}. A group of one adds nothing. An
     * empty CSV gives an empty map.
     */
    public Map<Long, Long> buildLastIdMap(final String csvFilePath) throws IOException, CsvException {
        Map<Long, Long> result = new Hashtable<Long, Long>();
        List<String[]> csv = DbMigrationCallback.readCsv(csvFilePath);
        Integer last = null;
        List<Long> merges = new ArrayList<Long>();
        for (String[] vals : csv) {
            // The group key is parsed as an int, so keys outside the int range throw.
            if (last == null || !last.equals(Integer.parseInt(vals[0]))) {
                for (Long merge : merges) {
                    if (!merge.equals(merges.get(merges.size() - 1))) {
                        result.put(merge, merges.get(merges.size() - 1));
                    }
                }
                last = Integer.parseInt(vals[0]);
                merges = new ArrayList<Long>();
            }
            merges.add(Long.parseLong(vals[1]));
        }
        // Flushes the last group, which the loop never closes.
        for (Long merge : merges) {
            if (!merge.equals(merges.get(merges.size() - 1))) {
                result.put(merge, merges.get(merges.size() - 1));
            }
        }
        return result;
    }
}

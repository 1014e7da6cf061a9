/*
 * Looks up three fixed values for a given number of answers, one from each table.
 */
package app.enums;

public class ScoreTable {
    private static final int FIRST_TABLE = 0;
    private static final int SECOND_TABLE = 1;
    private static final int THIRD_TABLE = 2;

    /**
     * Each row is indexed by answer count, from 0 to 5.
     */
    private static final int[][] tables = new int[3][];
    static {
      tables[FIRST_TABLE] = new int[] {
        0, //   0 answers
        0, //   1 answer
        176, // 2 answers
        154, // 3 answers
        132, // 4 answers
        110, // 5 answers
      };
      tables[SECOND_TABLE] = new int[] {
        0, //   0 answers
        0, //   1 answer
        198, // 2 answers
        154, // 3 answers
        132, // 4 answers
        110, // 5 answers
      };
      tables[THIRD_TABLE] = new int[] {
        0, //   0 answers
        0, //   1 answer
        9, // 2 answers
        7, // 3 answers
        6, // 4 answers
        5, // 5 answers
      };
    }

    public static int[] scoreFor(final int respuestas) {
      // Counts of 6 or more return three zeros, since a new int array starts at zero.
      if (respuestas >= tables[FIRST_TABLE].length)
        return new int[tables.length];
      // E.g. scoreFor(3) returns {154, 154, 7}.
      return new int[] {
        tables[FIRST_TABLE][respuestas],
        tables[SECOND_TABLE][respuestas],
        tables[THIRD_TABLE][respuestas]
      };
    }

  }

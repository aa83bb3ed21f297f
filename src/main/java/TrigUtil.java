/**
 * Fixed-point trigonometry: sine values scaled by 2048, looked up in
 * half-degree steps from 0 to 90 degrees. Angles are given in tenths of a degree.
 */
public final class TrigUtil {
    /**
     * 181 entries; index i holds the sine of i/2 degrees, so index 180 is 90 degrees.
     */
    private static final int[] sineTable = new int[]{
        0, 18, 36, 54, 71, 89, 107, 125, 143, 161, 178, 196, 214, 232, 250, 267,
        285, 303, 320, 338, 356, 373, 391, 408, 426, 443, 461, 478, 495, 513,
        530, 547, 565, 582, 599, 616, 633, 650, 667, 684, 700, 717, 734, 751,
        767, 784, 800, 817, 833, 849, 866, 882, 898, 914, 930, 946, 961, 977,
        993, 1008, 1024, 1039, 1055, 1070, 1085, 1100, 1115, 1130, 1145, 1160,
        1175, 1189, 1204, 1218, 1233, 1247, 1261, 1275, 1289, 1303, 1316, 1330,
        1344, 1357, 1370, 1384, 1397, 1410, 1423, 1435, 1448, 1461, 1473, 1486,
        1498, 1510, 1522, 1534, 1546, 1557, 1569, 1580, 1592, 1603, 1614, 1625,
        1636, 1646, 1657, 1667, 1678, 1688, 1698, 1708, 1718, 1727, 1737, 1746,
        1755, 1765, 1774, 1782, 1791, 1800, 1808, 1817, 1825, 1833, 1841, 1848,
        1856, 1864, 1871, 1878, 1885, 1892, 1899, 1905, 1912, 1918, 1924, 1931,
        1936, 1942, 1948, 1953, 1959, 1964, 1969, 1974, 1978, 1983, 1987, 1991,
        1996, 1999, 2003, 2007, 2010, 2014, 2017, 2020, 2023, 2026, 2028, 2030,
        2033, 2035, 2037, 2039, 2040, 2042, 2043, 2044, 2045, 2046, 2047, 2047,
        2048, 2048, 2048
    };

    public static int sine(int angleTenthsDegree) {
        int offset = 0;
        // Brings any angle, negative included, into 0 to 3599: -900 becomes 2700.
        int in = (angleTenthsDegree % 3600 + 3600) % 3600;
        // Only an exact .5 degree picks the odd half-degree entry; other tenths are dropped by the
        // division, so 457 reads as 45 degrees.
        if (in % 10 == 5) {
            offset = 1;
        }

        in = in / 10;
        in %= 360;

        // Quadrant folding: 120 degrees gives 120 % 180 * 2 = 240, and mirroring to 360 - 240 =
        // 120 reads the 60-degree entry.
        int tableIndex = (in % 180) * 2 + offset;
        if (tableIndex > 180) {
            tableIndex = 360 - tableIndex;
        }
        // Angles from 180 to 359 degrees reuse the first half and negate it: 210 degrees reads
        // index 60 and returns its negation.
        if (in > 179) {
            return -sineTable[tableIndex];
        }
        return sineTable[tableIndex];
    }

    public static int cosine(int angleTenthsDegree) {
        // Shifts by 900 tenths (90 degrees), so cosine(0) reads the 90-degree entry.
        return sine(angleTenthsDegree + 900);
    }

    /**
     * Treats edges as half-open: rectangles that only touch, such as x 0 width 10 and x 10, give
     * left equal to right and do not overlap.
     */
    public static boolean rectsOverlap(int r0x, int r0y, int r0w, int r0h, int r1x, int r1y, int r1w, int r1h) {
        int left = Math.max(r0x, r1x);
        int right = Math.min(r0x + r0w, r1x + r1w);
        if (left >= right) {
            return false;
        }
        int top = Math.max(r0y, r1y);
        int bottom = Math.min(r0y + r0h, r1y + r1h);
        if (top >= bottom) {
            return false;
        }
        return true;
    }
}

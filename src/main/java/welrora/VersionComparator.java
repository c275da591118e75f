/*
 * Compares the built-in SDK version with another dotted version, ignoring anything after a plus
 * sign, and returns negative, zero or positive as the built-in one is lower, equal or higher.
 */
package welrora;

public final class VersionComparator {

    public static int compareWith(String otherVersion) {
        String fidoVersion = "1.1.4+Acme.9958ed9";
        // 只比較 "+" 之前的數字版本
        String[] requestVersion = fidoVersion.split("\\+")[0].split("\\.");
        String[] otherVersions = otherVersion.split("\\+")[0].split("\\.");
        int length = Math.max(requestVersion.length, otherVersions.length);
        int result = 0;
        for (int i = 0; i < length; i++) {
            // Missing parts count as 0, so 1.1 equals 1.1.0, and 1.1.4 against 1.2 is negative at
            // the second part; a non-numeric part throws NumberFormatException.
            Integer version1 = i < requestVersion.length ? Integer.valueOf(requestVersion[i]) : 0;
            Integer version2 = i < otherVersions.length ? Integer.valueOf(otherVersions[i]) : 0;
            int compare = version1.compareTo(version2);
            if (compare != 0) {
                result = compare;
                break;
            }
        }
        return result;
    }
}

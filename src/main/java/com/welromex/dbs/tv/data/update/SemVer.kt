package com.welromex.dbs.tv.data.update

/**
 * Minimal dotted-version comparison ("2.1.0" vs "2.10.0"). Missing or non-numeric
 * components compare as zero.
 */
object SemVer {

    /**
     * Takes the first digit run anywhere, so "v2.1-beta" parses as (2, 1, 0) and equals "2.1".
     */
    private val LEADING_VERSION = Regex("""(\d+)(?:\.(\d+))?(?:\.(\d+))?""")

    private fun parts(version: String): Triple<Int, Int, Int> {
        // With no digits at all the version is 0.0.0.
        val match = LEADING_VERSION.find(version) ?: return Triple(0, 0, 0)
        return Triple(
            match.groupValues.getOrNull(1)?.toIntOrNull() ?: 0,
            match.groupValues.getOrNull(2)?.toIntOrNull() ?: 0,
            match.groupValues.getOrNull(3)?.toIntOrNull() ?: 0,
        )
    }

    private fun compare(a: String, b: String): Int {
        val (aMajor, aMinor, aPatch) = parts(a)
        val (bMajor, bMinor, bPatch) = parts(b)
        return when {
            // Numeric comparison, so "2.10.0" is newer than "2.9.0".
            aMajor != bMajor -> aMajor.compareTo(bMajor)
            aMinor != bMinor -> aMinor.compareTo(bMinor)
            else -> aPatch.compareTo(bPatch)
        }
    }

    /** True when [candidate] is a strictly newer release than [current]. */
    fun isNewer(candidate: String, current: String): Boolean = compare(candidate, current) > 0

    /** True when [current] is older than [floor]. */
    fun isBelow(current: String, floor: String): Boolean = compare(current, floor) < 0
}

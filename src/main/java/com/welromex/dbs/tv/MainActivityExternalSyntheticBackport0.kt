/*
 * Declares an empty class named with backticks; it has no members or behavior.
 */
package com.welromex.dbs.tv

class `MainActivity$$ExternalSyntheticBackport0`

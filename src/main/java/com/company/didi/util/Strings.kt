package com.company.didi.util

/**
 * Counts the digits alone, so "+7 (912) 123-45-67" has 11.
 */
fun String.countDigits(): Int = count { it.isDigit() }

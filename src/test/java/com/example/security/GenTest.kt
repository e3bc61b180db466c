/*
 * Runs the default-package Gen program's main with standard output captured, turns each non-blank
 * "name: value" line into a BigInteger, and requires exactly p, g and l, with p a 2048-bit
 * probable prime and g strictly between 1 and p.
 */
package com.example.security

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.math.BigInteger

class GenTest {

    @Test
    fun printsFreshDhParameters() {
        val out = ByteArrayOutputStream()
        val stdout = System.out
        System.setOut(PrintStream(out, true))
        try {
            // Gen lives in the default package, which Kotlin code cannot import.
            Class.forName("Gen").getMethod("main", Array<String>::class.java).invoke(null, arrayOf<String>())
        } finally {
            System.setOut(stdout)
        }

        val values = out.toString().lines().filter { it.isNotBlank() }.associate {
            // A line with no colon makes the destructuring throw. Text after a second colon is
            // dropped. For a repeated name, associate keeps the last value.
            val (name, value) = it.split(":")
            name.trim() to BigInteger(value.trim())
        }
        assertEquals(setOf("p", "g", "l"), values.keys)
        val p = values.getValue("p")
        assertEquals(2048, p.bitLength())
        assertTrue(p.isProbablePrime(50))
        assertTrue(values.getValue("g") > BigInteger.ONE && values.getValue("g") < p)
    }
}

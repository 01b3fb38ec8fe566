/*
 * Plain JUnit tests of CopyLogic.parse with no Android runtime. Each case compares items flattened
 * to number=amount strings or to sorted numbers, checking amounts, R reverses, keyword expansions
 * and which lines count as invalid.
 */
package com.synerel.two_d_user

import com.synerel.two_d_user.utils.CopyLogic
import org.junit.Assert.assertEquals
import org.junit.Test

class CopyLogicTest {

    /**
     * Defaults to full R; isOn is passed as false throughout.
     */
    private fun numbers(text: String, isFullR: Boolean = true) =
        CopyLogic.parse(text, isOn = false, isFullR = isFullR).rawItems.map { "${it.number}=${it.amount}" }

    /**
     * Sorted, because keyword rules return numbers in their own order.
     */
    private fun set(text: String) = CopyLogic.parse(text, isOn = false, isFullR = true).rawItems.map { it.number }.sorted()

    @Test
    fun plainLinesGiveTheirNumbersTheLastDigitRunAsAmount() {
        // The blank line is skipped. 34-56=1000 gives two items sharing the amount 1000 and the
        // same originalText, so the total is 500 + 1000 + 1000 = 2500.
        val result = CopyLogic.parse("12 500\n\n34-56=1000", isOn = false, isFullR = true)
        assertEquals(listOf("12=500", "34=1000", "56=1000"), result.rawItems.map { "${it.number}=${it.amount}" })
        assertEquals(listOf("12 500", "34-56=1000"), result.successfulItems)
        assertEquals(listOf("12 500", "34-56=1000", "34-56=1000"), result.rawItems.map { it.originalText })
        assertEquals(2500, result.totalAmount)
    }

    @Test
    fun rMarkersAddReversesWithTheWholeOrHalfTheAmount() {
        for (marker in listOf("R", "r", "®", "(r)", "အာ", "@")) assertEquals(listOf("12=500", "21=500"), numbers("12$marker 500"))
        // With half R the 500 splits into 250 and 250 between 12 and 21, while the double 33 keeps
        // 500.
        assertEquals(listOf("12=250", "21=250", "33=500"), numbers("12 33 R 500", isFullR = false))
    }

    @Test
    fun keywordsExpandToTheirNumbers() {
        assertEquals((10..19).map { "$it" } + (30..39).map { "$it" }, set("ထိပ် 13 100"))
        assertEquals(listOf("07", "17", "27", "37", "47", "57", "67", "77", "87", "97"), set("7 နောက် 100"))
        // 19, because 5 as either digit gives 10 + 10 numbers with 55 counted once.
        assertEquals(19, set("အပါ 5 100").size)
        assertEquals(listOf("09", "18", "27", "36", "45", "54", "63", "72", "81", "90"), set("ဘရိတ် 9 100"))
        assertEquals(listOf("12", "13", "21", "23", "31", "32"), set("123 ခွေ 100"))
        assertEquals(listOf("11", "12", "21", "22"), set("12 ခွေပူး 100"))
        assertEquals((0..9).map { "$it$it" }, set("အပူး 100"))
        assertEquals(listOf("05", "16", "27", "38", "49", "50", "61", "72", "83", "94"), set("ပါဝါ 100"))
        assertEquals(listOf("07", "18", "24", "35", "42", "53", "69", "70", "81", "96"), set("နက္ခတ် 100"))
        assertEquals(listOf("01", "12", "23", "34", "45", "56", "67", "78", "89", "90"), set("ညီ 100"))
        assertEquals(listOf("09", "10", "21", "32", "43", "54", "65", "76", "87", "98"), set("ကို 100"))
        assertEquals(20, set("ညီကို 100").size)
        assertEquals(listOf("00", "02", "04", "06", "08", "20"), set("စုံစုံ 100").take(6))
        assertEquals(listOf("11", "13", "15", "17", "19", "31"), set("မမ 100").take(6))
        assertEquals(listOf("01", "03", "05", "07", "09", "21"), set("စုံမ 100").take(6))
        assertEquals(listOf("10", "12", "14", "16", "18", "30"), set("မစုံ 100").take(6))
    }

    @Test
    fun badLinesAreInvalidAndTheRestStillCounts() {
        // Each bad line fails a different rule: no digits, a three-digit run, a zero amount, no
        // number besides the amount, one digit where ခွေ needs two, and two unsupported words.
        val text = "12 500\nhello\n123 500\n12 0\n5 R\nခွေ 1 100\nအကပ် 100\nစုံရှေ့ကပ် 100\n45 100"
        val result = CopyLogic.parse(text, isOn = false, isFullR = true)
        assertEquals(listOf("hello", "123 500", "12 0", "5 R", "ခွေ 1 100", "အကပ် 100", "စုံရှေ့ကပ် 100"), result.invalidLines)
        assertEquals(listOf("12 500", "45 100"), result.successfulItems)
        assertEquals(600, result.totalAmount)
    }
}

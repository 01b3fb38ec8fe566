/*
 * Turns pasted bet text into numbered items. parse walks the non-blank lines, parseLine turns each
 * one into ParsedItems or null, and the lines end up as valid or invalid with a summed total. A
 * line either names a keyword, whose rule picks two-digit numbers from ALL, or lists two-digit
 * numbers, and an R marker adds their reverses.
 */
package com.synerel.two_d_user.utils

object CopyLogic {

    /**
     * Any of these, anywhere in a line without a keyword, makes parseLine add reverses.
     */
    private val R_MARKER = Regex("[Rr®]|\\(r\\)|အာ|@")

    // Words that name bets whose numbers this app can't work out: their lines are invalid
    private val UNSUPPORTED = listOf("စုံရှေ့ကပ်", "စုံနောက်ကပ်", "စုံရှေ့နောက်", "မရှေ့ကပ်", "မနောက်ကပ်", "မရှေ့နောက်", "အကပ်")

    private val ALL = (0..99).map { it.toString().padStart(2, '0') }
    private val NYI = "01 12 23 34 45 56 67 78 89 90".split(" ")
    private fun withReverses(numbers: List<String>) = numbers + numbers.map { it.reversed() }

    // Longer words first, so that ခွေပူး is not read as ခွေ, nor ညီကို as ညီ
    private val KEYWORDS: List<Pair<String, (List<Char>) -> List<String>>> = listOf(
        "ခွေပူး" to { d -> ALL.filter { it[0] in d && it[1] in d } },
        "ခွေ" to { d -> ALL.filter { it[0] in d && it[1] in d && it[0] != it[1] } },
        "ညီကို" to { _ -> withReverses(NYI) },
        "ညီ" to { _ -> NYI },
        "ကို" to { _ -> NYI.map { it.reversed() } },
        "စုံစုံ" to { _ -> ALL.filter { it[0].isEvenDigit() && it[1].isEvenDigit() } },
        "စုံမ" to { _ -> ALL.filter { it[0].isEvenDigit() && !it[1].isEvenDigit() } },
        "မစုံ" to { _ -> ALL.filter { !it[0].isEvenDigit() && it[1].isEvenDigit() } },
        "မမ" to { _ -> ALL.filter { !it[0].isEvenDigit() && !it[1].isEvenDigit() } },
        "ထိပ်" to { d -> ALL.filter { it[0] in d } },
        "နောက်" to { d -> ALL.filter { it[1] in d } },
        "အပါ" to { d -> ALL.filter { it[0] in d || it[1] in d } },
        "ဘရိတ်" to { d -> ALL.filter { ((it[0] - '0' + (it[1] - '0')) % 10).digitToChar() in d } },
        "အပူး" to { _ -> ALL.filter { it[0] == it[1] } },
        "ပါဝါ" to { _ -> withReverses(listOf("05", "16", "27", "38", "49")) },
        "နက္ခတ်" to { _ -> withReverses(listOf("07", "18", "24", "35", "69")) }
    )

    // Keywords that need digits, and how many different ones
    private val DIGITS_NEEDED = mapOf("ခွေပူး" to 2, "ခွေ" to 2, "ထိပ်" to 1, "နောက်" to 1, "အပါ" to 1, "ဘရိတ်" to 1)

    /**
     * '0' counts as even, so 00 and 20 fall in the even-even sets.
     */
    private fun Char.isEvenDigit() = (this - '0') % 2 == 0

    /** One bet line per non-blank line: its last run of digits is the amount. isOn has no rule of its own here. */
    fun parse(text: String, isOn: Boolean, isFullR: Boolean): ParseResult {
        val successful = mutableListOf<String>()
        val items = mutableListOf<ParsedItem>()
        val invalid = mutableListOf<String>()

        for (line in text.lines().filter { it.isNotBlank() }) {
            val lineItems = parseLine(line, isFullR)
            if (lineItems.isNullOrEmpty()) {
                invalid.add(line)
            } else {
                successful.add(line)
                items.addAll(lineItems)
            }
        }
        return ParseResult(successful, items, invalid, emptyList(), items.sumOf { it.amount })
    }

    private fun parseLine(line: String, isFullR: Boolean): List<ParsedItem>? {
        val runs = Regex("\\d+").findAll(line).map { it.value }.toList()
        // The last digit run is the amount. A line without digits, or with a last run too long for
        // an Int, is invalid.
        val amount = runs.lastOrNull()?.toIntOrNull() ?: return null
        // Unsupported words are checked before keywords, so a line with မနောက်ကပ် never reaches
        // the နောက် rule.
        if (amount <= 0 || UNSUPPORTED.any { line.contains(it) }) return null
        val others = runs.dropLast(1)

        val keyword = KEYWORDS.firstOrNull { line.contains(it.first) }
        if (keyword != null) {
            // Each rule gets the distinct digits of every run except the amount: 123 ခွေ 100 gives
            // 1, 2 and 3, and ဘရိတ် 9 keeps 27 because (2 + 7) % 10 is 9.
            val digits = others.joinToString("").toSet().toList()
            // A keyword missing from DIGITS_NEEDED needs no digits. 11 ခွေ 100 has one distinct
            // digit where two are needed, so it is invalid.
            if (digits.size < (DIGITS_NEEDED[keyword.first] ?: 0)) return null
            return keyword.second(digits).distinct().map { ParsedItem(it, amount, line) }
        }

        // Without a keyword, every other run must be exactly two digits: 5 R has no number besides
        // its amount, and 123 500 has a three-digit run.
        if (others.isEmpty() || others.any { it.length != 2 }) return null
        if (!line.contains(R_MARKER)) return others.map { ParsedItem(it, amount, line) }

        return others.flatMap { number ->
            val reverse = number.reversed()
            // A double like 33 keeps the whole amount once. Full R gives both sides the whole
            // amount; otherwise each side gets half by integer division, so 501 becomes 250 and
            // 250.
            when {
                reverse == number -> listOf(ParsedItem(number, amount, line))
                isFullR -> listOf(ParsedItem(number, amount, line), ParsedItem(reverse, amount, line))
                else -> listOf(ParsedItem(number, amount / 2, line), ParsedItem(reverse, amount / 2, line))
            }
        }
    }
}

/*
 * Carries parse output between screens as one Serializable intent extra; CopyLogic.parse always
 * leaves warnings empty.
 */
package com.synerel.two_d_user.utils

import java.io.Serializable

data class ParsedItem(
    val number: String,
    val amount: Int,
    val originalText: String
) : Serializable

data class ParseResult(
    val successfulItems: List<String>,
    val rawItems: List<ParsedItem>,
    val invalidLines: List<String>,
    val warnings: List<String>,
    val totalAmount: Int
) : Serializable

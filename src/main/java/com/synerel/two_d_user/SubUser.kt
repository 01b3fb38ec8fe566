/*
 * A sub-user row whose commission and net are derived: 150000 at 10% gives 15000 and 135000.
 */
package com.synerel.two_d_user

data class SubUser(
    val id: Int,
    val displayId: String,
    val username: String,
    val commissionRate: Double,
    val totalSales: Double,
    val parentUserId: Int
) {
    val commissionAmount: Double get() = totalSales * commissionRate / 100
    val netAmount: Double get() = totalSales - commissionAmount
}

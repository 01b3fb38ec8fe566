/*
 * Shows the bets handed over from clipboard entry. It reads a ParseResult and the sub-user, agent
 * and session extras from its intent and puts them all in one TextView.
 */
package com.synerel.two_d_user

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.synerel.two_d_user.utils.ParseResult
import java.text.DecimalFormat

class ClipboardConfirmationActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val result = intent.getSerializableExtra("parse_result") as ParseResult
        val subUserId = intent.getIntExtra("sub_user_id", 0)
        val subUserName = intent.getStringExtra("sub_user_name")
        val parentUserId = intent.getIntExtra("parent_user_id", 0)
        val sessionId = intent.getIntExtra("session_id", 0)
        val sessionName = intent.getStringExtra("session_name")
        // One line per item, so a pasted 34 R 200 shows as 34 = 200 and 43 = 200.
        val items = result.rawItems.joinToString("\n") { "${it.number} = ${it.amount}" }
        setContentView(TextView(this).apply {
            // The total is grouped by "#,###", so 1500 shows as 1,500.
            text = "$subUserName (ID $subUserId, agent $parentUserId)\n$sessionName (session $sessionId)\n\n" +
                "$items\n\nTotal: ${DecimalFormat("#,###").format(result.totalAmount)}"
        })
    }
}

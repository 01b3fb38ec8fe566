/*
 * Shows the sub-user id, the agent id and the base date from its intent. Without a base_date extra
 * it shows "today" instead.
 */
package com.synerel.two_d_user

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class RangeSummaryActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val subUserId = intent.getIntExtra("sub_user_id", 0)
        val userId = intent.getIntExtra("user_id", 0)
        val baseDate = intent.getStringExtra("base_date") ?: "today"
        setContentView(TextView(this).apply { text = "Sub-user $subUserId, agent $userId, from $baseDate" })
    }
}

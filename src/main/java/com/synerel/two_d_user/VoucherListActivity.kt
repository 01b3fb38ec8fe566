/*
 * Shows the sub-user name and id taken from its intent in one TextView; absent extras show as null
 * and 0.
 */
package com.synerel.two_d_user

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class VoucherListActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val subUserId = intent.getIntExtra("sub_user_id", 0)
        val subUserName = intent.getStringExtra("sub_user_name")
        setContentView(TextView(this).apply { text = "$subUserName (ID $subUserId)" })
    }
}

/*
 * Shows the sub-user, agent and session handed over by its intent as two lines of text. The ids
 * default to 0 and the names to null when an extra is absent.
 */
package com.synerel.two_d_user.keypad

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class KeypadActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val subUserId = intent.getIntExtra("sub_user_id", 0)
        val subUserName = intent.getStringExtra("sub_user_name")
        val parentUserId = intent.getIntExtra("parent_user_id", 0)
        val sessionId = intent.getIntExtra("session_id", 0)
        val sessionName = intent.getStringExtra("session_name")
        setContentView(TextView(this).apply {
            text = "$subUserName (ID $subUserId, agent $parentUserId)\n$sessionName (session $sessionId)"
        })
    }
}

/*
 * Lists sub-users in a RecyclerView through SubUserAdapter and hands the adapter callbacks to edit
 * or delete a row. The rows live only in the in-memory subUsers list. Each edit or delete changes
 * that list and then calls notifyDataSetChanged, so the adapter redraws from it.
 */
package com.synerel.two_d_user

import android.os.Bundle
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class MainActivity : AppCompatActivity() {

    private val subUsers = mutableListOf(
        SubUser(1, "1001", "Aung Aung", 10.0, 150000.0, 7),
        SubUser(2, "1002", "Su Su", 12.5, 82000.0, 7),
        SubUser(3, "1003", "Ko Ko", 15.0, 0.0, 7)
    )

    lateinit var adapter: SubUserAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The adapter starts on session 1, named "12:01 PM", with both flags true; the intents it
        // starts carry this session.
        adapter = SubUserAdapter(subUsers, ::editSubUser, ::deleteSubUser, 1, "12:01 PM", true, true)
        setContentView(RecyclerView(this).apply {
            layoutManager = LinearLayoutManager(this@MainActivity)
            // Inside apply, a bare adapter would mean the RecyclerView's own property, so the
            // activity's field needs the qualifier.
            adapter = this@MainActivity.adapter
        })
    }

    private fun editSubUser(subUser: SubUser) {
        val nameInput = EditText(this).apply { setText(subUser.username) }
        val rateInput = EditText(this).apply {
            setText(subUser.commissionRate.toString())
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        }
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(nameInput)
            addView(rateInput)
        }
        // On OK, a blank name keeps the old name and a rate that doesn't parse keeps the old rate;
        // "20" becomes 20.0. The copy replaces the row at the index of the equal element.
        AlertDialog.Builder(this)
            .setTitle("ပြင်ဆင်မည်")
            .setView(layout)
            .setPositiveButton("OK") { _, _ ->
                subUsers[subUsers.indexOf(subUser)] = subUser.copy(
                    username = nameInput.text.toString().trim().ifEmpty { subUser.username },
                    commissionRate = rateInput.text.toString().toDoubleOrNull() ?: subUser.commissionRate
                )
                adapter.notifyDataSetChanged()
            }
            .setNegativeButton("CANCEL", null)
            .show()
    }

    private fun deleteSubUser(subUser: SubUser) {
        subUsers.remove(subUser)
        adapter.notifyDataSetChanged()
    }
}

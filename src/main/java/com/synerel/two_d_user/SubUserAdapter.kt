/*
 * Shows one row per sub user, each with formatted totals and buttons that open other screens for
 * that user, and runs the clipboard import flow for a row. The clipboard button opens a dialog
 * built in code and, at the same moment, starts two background fetches that fill closed numbers
 * and brake limits into local variables of that dialog. PAST and the confirm button parse text
 * with CopyLogic. Confirm waits until both fetches have finished, removes closed numbers, applies
 * brake limits, and then passes the remaining items to ClipboardConfirmationActivity through
 * proceedToConfirmation. updateSession changes the session values that later clicks read.
 */
package com.synerel.two_d_user

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView

import com.synerel.two_d_user.keypad.KeypadActivity
import com.synerel.two_d_user.utils.CopyLogic
import com.synerel.two_d_user.utils.ParseResult
import com.synerel.two_d_user.utils.ParsedItem

import java.net.HttpURLConnection
import java.net.URL
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors

import org.json.JSONObject

/**
 * Reads subUserList by position and never changes it. Edit and delete are handed to the onEdit and
 * onDelete callbacks. The four session values are mutable and are read at click time, not at bind
 * time.
 */
class SubUserAdapter(
    private val subUserList: MutableList<SubUser>,
    private val onEdit: (SubUser) -> Unit,
    private val onDelete: (SubUser) -> Unit,
    private var sessionId: Int = 0,
    private var sessionName: String = "",
    private var isSessionActive: Boolean = true,
    private var isAccountActive: Boolean = true

) : RecyclerView.Adapter<SubUserAdapter.ViewHolder>() {

    /**
     * Only replaces the four fields and does not call notifyDataSetChanged. Listeners that are
     * already bound read these fields when they are clicked, so they pick up the new values
     * without a rebind.
     */
    fun updateSession(sessionId: Int, sessionName: String, isSessionActive: Boolean, isAccountActive: Boolean) {

        this.sessionId = sessionId
        this.sessionName = sessionName
        this.isSessionActive = isSessionActive
        this.isAccountActive = isAccountActive

    }

    /**
     * Looks up every row view once per inflated item_sub_user layout, so binding does no
     * findViewById work.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvName: TextView = view.findViewById(R.id.tvName)
        val tvCommissionRate: TextView = view.findViewById(R.id.tvCommissionRate)
        val tvTotal: TextView = view.findViewById(R.id.tvTotal)
        val tvCommissionAmt: TextView = view.findViewById(R.id.tvCommissionAmt)
        val tvNet: TextView = view.findViewById(R.id.tvNet)
        val tvId: TextView = view.findViewById(R.id.tvId)

        val btnEdit: ImageView = view.findViewById(R.id.btnEdit)
        val btnClipboard: ImageView = view.findViewById(R.id.btnClipboard)
        val btnAdd: ImageView = view.findViewById(R.id.btnAdd)
        val btnGanan: TextView = view.findViewById(R.id.btnGanan)
        val btnBaungcha: TextView = view.findViewById(R.id.btnBaungcha)
        val btnAkway: TextView = view.findViewById(R.id.btnAkway)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_sub_user, parent, false)
        return ViewHolder(view)
    }

    /**
     * Runs on every bind and replaces all listeners. Each listener captures this row's subUser and
     * position as they were at bind time.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val subUser = subUserList[position]
        // Groups thousands and drops decimals, so 1234567 is shown as "1,234,567".
        val df = DecimalFormat("#,###")

        holder.tvId.text = "ID NO: ${subUser.displayId}"
        holder.tvName.text = subUser.username
        holder.tvCommissionRate.text = "${subUser.commissionRate}%"
        holder.tvTotal.text = df.format(subUser.totalSales)
        holder.tvCommissionAmt.text = df.format(subUser.commissionAmount)
        holder.tvNet.text = df.format(subUser.netAmount)

        // The menu result is matched by item title. The strings passed to menu.add must stay
        // identical to the when branches, otherwise a tap falls through to false and nothing
        // happens.
        holder.btnEdit.setOnClickListener {
            val popup = PopupMenu(it.context, it)
            popup.menu.add("ပြင်ဆင်မည်")
            popup.menu.add("ဖျက်မည်")
            popup.setOnMenuItemClickListener { menuItem ->
                when (menuItem.title) {
                    "ပြင်ဆင်မည်" -> {
                        onEdit(subUser)
                        true
                    }
                    "ဖျက်မည်" -> {
                        onDelete(subUser)
                        true
                    }
                    else -> false
                }
            }
            popup.show()
        }

        // Clipboard button
        holder.btnClipboard.setOnClickListener {

            // The account check comes before the session check, so an inactive account shows its
            // own toast even when the session is also closed.
            if (!isAccountActive) {
                Toast
                    .makeText(it.context, "သင့်အကောင့်ကို ယာယီပိတ်ထားပါသည်", Toast.LENGTH_SHORT)
                    .show()
                return@setOnClickListener
            }

            if (!isSessionActive) {
                Toast.makeText(it.context, "ရောင်းချိန် ပိတ်ထားပါသည် စာရင်းတင်မရပါ", Toast.LENGTH_SHORT)
                    .show()
                return@setOnClickListener
            }

            // Passes the position rather than the SubUser. showClipboardPreview reads
            // subUserList[position] again when it opens.
            showClipboardPreview(it.context, position)
        }

        holder.btnAdd.setOnClickListener {

            if (!isAccountActive) {
                Toast
                    .makeText(it.context, "သင့်အကောင့်ကို ယာယီပိတ်ထားပါသည်", Toast.LENGTH_SHORT)
                    .show()
                return@setOnClickListener
            }

            if (!isSessionActive) {
                Toast.makeText(it.context, "ရောင်းချိန် ပိတ်ထားပါသည် စာရင်းတင်မရပါ", Toast.LENGTH_SHORT)
                    .show()
                return@setOnClickListener
            }

            // sessionId and sessionName come from the adapter fields at click time, so a session
            // set through updateSession after binding is still used here.
            val intent = Intent(it.context, KeypadActivity::class.java)
            intent.putExtra("sub_user_id", subUser.id)
            intent.putExtra("sub_user_name", subUser.username)
            intent.putExtra("parent_user_id", subUser.parentUserId)
            intent.putExtra("session_id", sessionId)
            intent.putExtra("session_name", sessionName)
            it.context.startActivity(intent)
        }

        // Ganan Button - CombinedNumbersActivity သို့သွားရန်
        holder.btnGanan.setOnClickListener {
            // Passes only the sub user's id and name. This button is not gated by account or
            // session state.
            val intent = Intent(it.context, CombinedNumbersActivity::class.java)
            intent.putExtra("sub_user_id", subUser.id)
            intent.putExtra("sub_user_name", subUser.username)
            it.context.startActivity(intent)
        }

        // Baungcha Button - VoucherListActivity သို့သွားရန်
        holder.btnBaungcha.setOnClickListener {
            // Takes the same two extras as the button above and is also ungated.
            val intent = Intent(it.context, VoucherListActivity::class.java)
            intent.putExtra("sub_user_id", subUser.id)
            intent.putExtra("sub_user_name", subUser.username)
            it.context.startActivity(intent)

        }
        // Akway Button - RangeSummaryActivity သို့သွားရန်
        holder.btnAkway.setOnClickListener {
            val ctx = it.context
            val intent = Intent(ctx, RangeSummaryActivity::class.java)
            
            // Pass sub_user_id and parent_user_id
            intent.putExtra("sub_user_id", subUser.id)
            // The parent user id is sent under the key "user_id", not "parent_user_id" as the
            // other screens use.
            intent.putExtra("user_id", subUser.parentUserId) // agent_id

            // Pass base_date when one is selected
            val sharedPref = ctx.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
            // base_date is attached only when a SELECTED_DATE string is saved in UserPrefs.
            // Otherwise the extra is absent.
            val selectedDate = sharedPref.getString("SELECTED_DATE", null)
            if (selectedDate != null) {
                intent.putExtra("base_date", selectedDate)
            }
            
            ctx.startActivity(intent)
        }


    }


    override fun getItemCount() = subUserList.size

    // Backend base address: setting BACKEND_URL in "UserPrefs", else the app server
    private fun backendUrl(context: Context) = context.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
        .getString("BACKEND_URL", null) ?: "https://app-server.example/backend/"

    /**
     * Builds the import dialog in code and keeps all of its state in local variables captured by
     * the button lambdas and the fetch callbacks. Both fetches start before the dialog is shown.
     * They run again each time the dialog opens, so values from a previous dialog are never
     * reused.
     */
    private fun showClipboardPreview(context: Context, position: Int) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Converts 16 dp to pixels. At density 2.0 this gives 32 px, and half of it (16 px) is
        // used for the smaller gaps.
        val padding = (16 * context.resources.displayMetrics.density).toInt()

        val layout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
        }

        // Title
        val titleView = TextView(context).apply {
            text = "Clipboard Preview"
            textSize = 18f
            setTypeface(null, Typeface.BOLD)
            setTextColor(Color.parseColor("#1976D2"))
            setPadding(0, 0, 0, padding / 2)
            // The title is added to the layout but stays GONE, so it takes no space.
            visibility = View.GONE
        }

        // Status TextView
        val statusView = TextView(context).apply {
            text = "PAST ကိုနှိပ်ပါ"
            textSize = 14f
            setTextColor(Color.BLUE)
            setPadding(0, 0, 0, padding / 2)
        }

        // Editable preview box
        var previewContent = EditText(context).apply {
            hint = "Clipboard text will appear here..."
            textSize = 14f
            setTextColor(Color.BLACK)
            setPadding(padding / 2, padding / 2, padding / 2, padding / 2)
            background = GradientDrawable().apply {
                setColor(Color.WHITE)
                setStroke(1, Color.GRAY)
                cornerRadius = 8f
            }
            gravity = Gravity.TOP or Gravity.START

            inputType =
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE

            minLines = 5

        }

        // ScrollView
        val scrollView = ScrollView(context).apply {
            isFillViewport = true
            addView(
                previewContent,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
            )
            // Fixes the scroll area at 400 dp tall, for example 800 px at density 2.0, whatever
            // the text length.
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (400 * context.resources.displayMetrics.density).toInt()
            )
        }

        // Buttons at bottom
        val buttonLayout = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.END
            // Three buttons, each with width 0 and weight 1, share the row equally because the
            // weights add up to this sum.
            weightSum = 3f
            setPadding(0, padding, 0, 0)
        }

        val cancelBtn = Button(context).apply {
            text = "CANCEL"
            layoutParams = LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f
            )
        }

        val pasteBtn = Button(context).apply {
            text = "PAST"
            layoutParams = LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f
            )
        }

        val confirmBtn = Button(context).apply {
            text = "ထည့်မယ်"
            layoutParams = LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f
            )
        }

        buttonLayout.addView(cancelBtn)
        buttonLayout.addView(pasteBtn)
        buttonLayout.addView(confirmBtn)

        // Add all views to main layout
        layout.addView(titleView)
        layout.addView(statusView)
        layout.addView(scrollView)
        layout.addView(buttonLayout)

        // Build dialog
        val dialog = AlertDialog.Builder(context)
            .setView(layout)
            .setCancelable(false)
            .create()

        // Variables
        var validItems = mutableListOf<ParsedItem>()
        // The state below is shared by the fetch callbacks and the button listeners. All of them
        // run on the main thread, because the callbacks are posted through a main-looper Handler.
        var closedNumbers = mutableListOf<String>()
        var frontNumbers = mutableListOf<String>()
        // A brake of 0 means no limit in checkBrakeLimitsAndProceed. These values stay in force
        // until the brake fetch replaces them.
        var globalBrake = 0
        var agentBrake = 0
        var isOnBrakeMode = true
        // If PAST is pressed before the brake fetch returns, parsing uses this default of true.
        var isFullR_System= true
        val totalAmounts = mutableMapOf<String, Int>()
        val userAmounts = mutableMapOf<String, Int>()

        // These flags are cleared only by the fetch callbacks. If a callback never runs, the flag
        // stays true and the confirm wait ends in its timeout toast.
        var isFetchingClosed = true
        var isFetchingBrake = true

        // Reads the row by position when the dialog opens. This SubUser is later passed to
        // proceedToConfirmation.
        val subUser = subUserList[position]

        // Fetch closed numbers
        fetchClosedNumbers(context, sessionId, closedNumbers, frontNumbers) {
            // Runs only after both the closed and the front lists have been parsed.
            isFetchingClosed = false
        }

        // Fetch brake limits
        fetchBrakeLimits(context, subUser.parentUserId, sessionId, subUser.id) { g, s, isOn, isFullR, totals, users ->
            globalBrake = g
            agentBrake = s
            isOnBrakeMode = isOn
            isFullR_System = isFullR

            // The maps are vals captured by other lambdas, so they are cleared and refilled in
            // place instead of being reassigned.
            totalAmounts.clear()
            totalAmounts.putAll(totals)
            userAmounts.clear()
            userAmounts.putAll(users)
            isFetchingBrake = false
        }

        // Cancel button
        cancelBtn.setOnClickListener {
            dialog.dismiss()
        }

        // PAST button - parse clipboard text
        pasteBtn.setOnClickListener {
            val clipData = clipboard.primaryClip
            // Takes the first clip item as text. When there is no clip or no item, this yields an
            // empty string.
            val clipText = clipData?.getItemAt(0)?.coerceToText(context)?.toString() ?: ""

            if (clipText.isNotEmpty()) {
                try {
                    // Clearing here means a second PAST replaces the earlier paste result instead
                    // of adding to it.
                    validItems.clear()
                    // isOn is always false here. Only the full-R setting comes from the server.
                    val result = CopyLogic.parse(clipText, isOn = false, isFullR = isFullR_System)

                    // There are three outcomes. If every line is valid, the items are stored and
                    // the box is cleared and hidden. If some lines are valid, those items are
                    // stored and only the invalid lines are left in the box. If no line is valid,
                    // the whole clip goes back into the box. rawItems is what gets stored, while
                    // the count shown comes from successfulItems.
                    if (result.invalidLines.isEmpty() && result.successfulItems.isNotEmpty()) {
                        validItems.addAll(result.rawItems)
                        statusView.text = "မှန်ကန်သော စာကြောင်းများကို သိမ်းဆည်းထားပါသည်။ 'ထည့်မယ်' ကိုနှိပ်၍ ရှေ့ဆက်ပါ။"
                        statusView.setTextColor(Color.parseColor("#4CAF50"))
                        previewContent.visibility = View.GONE
                        previewContent.setText("")
                    } else if (result.successfulItems.isNotEmpty() && result.invalidLines.isNotEmpty()) {
                        validItems.addAll(result.rawItems)
                        previewContent.setText(result.invalidLines.joinToString("\n"))
                        previewContent.visibility = View.VISIBLE
                        statusView.text = "မှန်ကန်သော စာကြောင်းများ(${result.successfulItems.size})ကို သိမ်းဆည်းထားပါသည်။ ကျန်ရှိသော မှားယွင်းစာကြောင်းများကို ပြင်ဆင်ပီးထည့်ပါ။"
                        statusView.setTextColor(Color.BLACK)
                    } else {
                        previewContent.setText(clipText)
                        previewContent.visibility = View.VISIBLE
                        statusView.text = "ပြင်ဆင်ပီးထည့်ပါ"
                        statusView.setTextColor(Color.BLACK)
                    }
                } catch (e: Exception) {
                    // On a parse exception, the full clip text is put back into the box so it can
                    // be edited.
                    statusView.text = "Error: ${e.message}"
                    previewContent.setText(clipText)
                    previewContent.visibility = View.VISIBLE
                }
            } else {
                statusView.text = "Clipboard မရှိပါ"
            }
        }

        // Confirm button - check and proceed
       confirmBtn.setOnClickListener {
            // Whatever is left in the box decides the path. Text means it is re-parsed. An empty
            // box means only the items stored by PAST are used.
            val editedText = previewContent.text.toString().trim()
            var finalValidItems = mutableListOf<ParsedItem>()

            // Scenario 1: User has typed text in the box
            if (editedText.isNotBlank()) {
                try {
                    // Uses the same parse flags as PAST, so a line accepted there is judged the
                    // same way here.
                    val result = CopyLogic.parse(editedText, isOn = false, isFullR = isFullR_System)
                    
                    // If there are still errors, show them and stop
                    if (result.invalidLines.isNotEmpty()) {
                        // For mixed text, the valid items are appended to validItems without
                        // clearing it, and only the invalid lines are left in the box. The handler
                        // returns, so another confirm press is needed once the rest is fixed.
                        if (result.successfulItems.isNotEmpty() && result.invalidLines.isNotEmpty()){
                            validItems.addAll(result.rawItems)
                            previewContent.setText(result.invalidLines.joinToString("\n"))
                            previewContent.visibility = View.VISIBLE
                            statusView.text = "မှန်ကန်သော စာကြောင်းများ(${result.successfulItems.size})ကို သိမ်းဆည်းထားပါသည်။ ကျန်ရှိသော မှားယွင်းစာကြောင်းများကို ပြင်ဆင်ပီးထည့်ပါ။"
                            statusView.setTextColor(Color.BLACK)
                            return@setOnClickListener
                        }

                        // ERROR! Show them
                        previewContent.setText(result.invalidLines.joinToString("\n"))
                        previewContent.visibility = View.VISIBLE
                        statusView.text = "မှားယွင်းသော စာကြောင်းများကို ပြင်ဆင်ပီးထည့်ပါ"
                        statusView.setTextColor(Color.RED)
                        return@setOnClickListener

                    }
                    
                    // Text is fully valid! Success.
                    finalValidItems.addAll(validItems) // Include previously "PAST" items
                    // Fully valid text is combined with everything stored earlier by PAST or by
                    // partial confirms. For example, 3 stored items and 2 new ones give 5.
                    finalValidItems.addAll(result.rawItems) // Include current items
                    
                } catch (e: Exception) {
                    statusView.text = "Error: ${e.message}"
                    return@setOnClickListener
                }
            } else {
                // Scenario 2: Box is empty, but "PAST" was clicked previously
                finalValidItems.addAll(validItems)
            }

            // Final check
            if (finalValidItems.isEmpty()) {
                // Stops here when neither the box nor earlier pastes produced any item.
                Toast.makeText(context, "စာရင်းမရှိပါ", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // Created once and then shown on every wait step. It is cancelled when the checks
            // start or when the wait times out.
            val loadingToast = Toast.makeText(context, "ဘရိတ် စစ်ဆေးနေပါသည်...", Toast.LENGTH_SHORT)

            // Closed-number check first, then brake limits; brake values are read when the callback runs
            fun proceedWithCheck() {
                // Reads closedNumbers, the brake values and the maps when it runs, not when it is
                // defined, so it sees whatever the fetches have stored. The closed check may open
                // its own dialog before the brake step runs.
                checkClosedNumbersAndProceed(context, finalValidItems, closedNumbers, frontNumbers) { closedCheckedItems ->
                    Log.d("SubUserAdapter", "Inside closed callback: globalBrake=$globalBrake, agentBrake=$agentBrake, items=${closedCheckedItems.size}")
                    // The parameter validItems shadows the outer list and holds the adjusted
                    // items, including scaled-down ones. invalidItems receives itemsWithoutWarned,
                    // meaning only numbers that raised no warning.
                    checkBrakeLimitsAndProceed(context, closedCheckedItems, globalBrake, agentBrake, isOnBrakeMode, totalAmounts, userAmounts) { validItems, invalidItems, warnings ->
                        Log.d("SubUserAdapter", "Inside brake callback: validItems=${validItems.size}, warnings=${warnings.size}")
                        // When any number hit its brake, a choice is offered. The first positive
                        // button opens a second dialog: its positive button continues with the
                        // adjusted items and its negative button continues with only the unwarned
                        // items. The first negative button continues straight away with the
                        // unwarned items.
                        if (warnings.isNotEmpty()) {
                            val warningMessage = warnings.joinToString("\n")

                            AlertDialog.Builder(context)
                                .setTitle("အဆုပ်ပြည့်နေပါပြီ")
                                .setMessage("ဘရိတ် ပြည့်သော နံပါတ်များ မသွင်းရသေးပါ\n\n$warningMessage")

                                // FIRST POSITIVE BUTTON: ကုတ်ပဲယူမယ်
                                .setPositiveButton("ကုတ်ပဲယူမယ်") { d1, _ ->
                                    d1.dismiss()

                                    // Ask one more time
                                    AlertDialog.Builder(context)
                                        .setTitle("အပြည့်ထဲက နံပါတ်များ သွင်းမည်လား?")
                                        .setMessage("မသွင်းရသေးသောဘရိတ်အပြည့်ရှိတဲ့ နံပါတ်များကို ကျန်ရှိဘရိတ်စာရင်းအတိုင်း ဝင်မည်")
                                        .setPositiveButton("ဝင်မည်") { d2, _ ->
                                            if (validItems.isNotEmpty()) {
                                                // Continues with the adjusted list, which may
                                                // include amounts reduced to fit the brake.
                                                proceedToConfirmation(context, validItems, subUser, dialog)
                                            } else {
                                                Toast.makeText(context, "စာရင်းမရှိပါ", Toast.LENGTH_SHORT).show()
                                            }
                                            d2.dismiss()
                                        }
                                        .setNegativeButton("မဝင်ပါ") { d2, _ ->
                                            if (invalidItems.isNotEmpty()) {
                                                // Continues with only the numbers that stayed within
                                                // their brake. Numbers that were reduced or blocked
                                                // are left out.
                                                proceedToConfirmation(context, invalidItems, subUser, dialog)
                                            } else {
                                                Toast.makeText(context, "ကျန်ရှိဘရိတ် မရှိပါ", Toast.LENGTH_SHORT).show()
                                            }
                                            d2.dismiss()
                                        }

                                        .setCancelable(false)
                                        .show()
                                }

                                // FIRST NEGATIVE BUTTON: ကျန်ရှိဘရိတ်
                                .setNegativeButton("ကျန်ရှိဘရိတ်") { d1, _ ->
                                    if (invalidItems.isNotEmpty()) {
                                        // Same as the inner negative button: only unwarned numbers
                                        // go on.
                                        proceedToConfirmation(context, invalidItems, subUser, dialog)
                                    } else {
                                        Toast.makeText(context, "ကျန်ရှိဘရိတ် မရှိပါ", Toast.LENGTH_SHORT).show()
                                    }
                                    d1.dismiss()
                                }

                                .setCancelable(false)
                                .show()
                        } else {
                            Log.d("SubUserAdapter", "No warnings - proceeding to confirmation with ${validItems.size} items")
                            // With no warnings, the adjusted list holds every item unchanged.
                            proceedToConfirmation(context, validItems, subUser, dialog)
                        }
                    }
                }
            }

            // Polls every 500 ms until both fetch flags are cleared. Calls with retryCount 0 to 9
            // schedule a new try, so the wait lasts about 5 seconds (10 × 500 ms) before the
            // timeout toast.
            fun waitAndProceed(retryCount: Int = 0) {
                if (!isFetchingClosed && !isFetchingBrake) {
                    loadingToast.cancel()
                    Log.d("SubUserAdapter", "Before check: globalBrake=$globalBrake, agentBrake=$agentBrake")
                    proceedWithCheck()
                } else if (retryCount < 10) {
                    loadingToast.show()
                    Handler(Looper.getMainLooper()).postDelayed({
                        waitAndProceed(retryCount + 1)
                    }, 500)
                } else {
                    loadingToast.cancel()
                    Toast.makeText(context, "Timeout - ဘရိတ် စစ်ဆေးမှု မအောင်မြင်ပါ", Toast.LENGTH_SHORT).show()
                }
            }
            waitAndProceed(0)
        }

        // All listeners are attached before the dialog is shown. The fetches may already have
        // finished by this point.
        dialog.show()
    }


    /**
     * Wraps the items in a ParseResult, with the items in the second slot and their amount total
     * in the last one. For example, amounts 100 and 250 give 350. It then closes the preview
     * dialog and opens the confirmation screen with the same user and session extras that
     * KeypadActivity gets.
     */
    fun proceedToConfirmation(context: Context, items: List<ParsedItem>, subUser: SubUser, dialog: AlertDialog) {
        val finalResult = ParseResult(
            mutableListOf(),
            ArrayList(items),
            emptyList(),
            emptyList(),
            items.sumOf { it.amount }
        )

        dialog.dismiss()

        val intent = Intent(context, ClipboardConfirmationActivity::class.java)
        intent.putExtra("parse_result", finalResult)
        intent.putExtra("sub_user_id", subUser.id)
        intent.putExtra("sub_user_name", subUser.username)
        intent.putExtra("parent_user_id", subUser.parentUserId)
        intent.putExtra("session_id", sessionId)
        intent.putExtra("session_name", sessionName)
        context.startActivity(intent)
    }


    /**
     * Runs one GET on a new single-thread executor and parses the reply on the main thread.
     * onComplete is called only when the response code is 200 and the JSON parses. On any other
     * outcome it is never called, and the caller's wait eventually times out.
     */
    private fun fetchBrakeLimits(
        context: Context,
        agentId: Int,
        sessionId: Int,
        subUserId: Int,
        onComplete: (globalBrake: Int, agentBrake: Int, isOnBrakeMode: Boolean, isFullR_System: Boolean, totalAmounts: Map<String, Int>, userAmounts: Map<String, Int>) -> Unit
    ) {
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        // Locale.US keeps the date digits ASCII whatever the device locale. The date is today's
        // date in the device time zone.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val todayDate = dateFormat.format(Date())

        executor.execute {
            try {
                // Every query value is an Int or a yyyy-MM-dd date, so none of them needs URL
                // encoding.
                val url = URL("${backendUrl(context)}get_brake_limits.php?date=$todayDate&session_id=$sessionId&agent_id=$agentId&sub_user_id=$subUserId")
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.connectTimeout = 10000

                if (connection.responseCode == 200) {
                    val response = connection.inputStream.bufferedReader().use { it.readText() }

                    // Parsing and the callback run on the main thread, so onComplete can write to
                    // state that the UI listeners read.
                    handler.post {
                        try {
                            val json = JSONObject(response)
                            val globalBrake = json.optInt("global_brake", 0)
                            // PRIORITY: use sub_user_brake when present, otherwise agent_brake.
                            val agentBrake = if (json.has("sub_user_brake")) {
                                json.getInt("sub_user_brake")
                            } else {
                                json.optInt("agent_brake", 0)
                            }
                            // Missing flags default to true, the same as the dialog's initial
                            // values.
                            val isOnBrakeMode = json.optBoolean("is_on_mode", true)
                            val isFullR_System = json.optBoolean("is_full_r", true)

                            val totalAmounts = mutableMapOf<String, Int>()
                            val userAmounts = mutableMapOf<String, Int>()

                            // Each map holds an amount per number key. If a value is not an int,
                            // reading stops at that key but keeps the entries already read, and
                            // the rest of the reply is still returned.
                            if (json.has("total_amounts")) {
                                try {
                                    val totalObj = json.getJSONObject("total_amounts")
                                    val totalKeys = totalObj.keys()
                                    while (totalKeys.hasNext()) {
                                        val key = totalKeys.next()
                                        totalAmounts[key] = totalObj.getInt(key)
                                    }
                                } catch (e: Exception) { }
                            }

                            if (json.has("user_amounts")) {
                                try {
                                    val userObj = json.getJSONObject("user_amounts")
                                    val userKeys = userObj.keys()
                                    while (userKeys.hasNext()) {
                                        val key = userKeys.next()
                                        userAmounts[key] = userObj.getInt(key)
                                    }
                                } catch (e: Exception) { }
                            }

                            onComplete(globalBrake, agentBrake, isOnBrakeMode, isFullR_System, totalAmounts, userAmounts)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
                connection.disconnect()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // shutdown does not cancel the submitted task. It only lets the thread end once the task
        // is done.
        executor.shutdown()
    }


    /**
     * Runs synchronously and calls onProceed exactly once. It returns two item lists and a list of
     * warning lines, built per number from the summed pending amount.
     */
    fun checkBrakeLimitsAndProceed(
        context: Context,
        items: List<ParsedItem>,
        globalBrake: Int,
        agentBrake: Int,
        isOnBrakeMode: Boolean,
        totalAmounts: Map<String, Int>,
        userAmounts: Map<String, Int>,
        onProceed: (adjustedItems: List<ParsedItem>, itemsWithoutWarned: List<ParsedItem>, warnings: List<String>) -> Unit
    ) {
        Log.d("BrakeCheck", "checkBrakeLimitsAndProceed called - globalBrake=$globalBrake, agentBrake=$agentBrake, items=${items.size}")

        val adjustedItems = mutableListOf<ParsedItem>()  // items within the brake, over-limit numbers scaled down
        val itemsWithoutWarned = mutableListOf<ParsedItem>()  // only numbers that raised no warning
        val warnings = mutableListOf<String>()
        val warnedNumbers = mutableSetOf<String>()

        // Sums the pending amounts per number. For example, "12" at 100 and again at 200 is
        // checked as 300.
        val groupedItems = mutableMapOf<String, Int>()
        items.forEach { item ->
            groupedItems[item.number] = (groupedItems[item.number] ?: 0) + item.amount
        }

        // agentBrake takes precedence over globalBrake when set
        val effectiveBrake = if (agentBrake > 0) agentBrake else globalBrake
        Log.d("BrakeCheck", "effectiveBrake=$effectiveBrake (agentBrake=$agentBrake, globalBrake=$globalBrake)")

        // effectiveBrake takes agentBrake when it is above 0, otherwise globalBrake. For example,
        // agentBrake 0 and globalBrake 500 give 500. Numbers are visited in order of first
        // appearance, because mutableMapOf keeps insertion order.
        for ((number, pendingAmount) in groupedItems) {
            // Existing amounts for this number (this user / everyone)
            val userSpecificAmount = userAmounts[number] ?: 0
            val globalAmount = totalAmounts[number] ?: 0

            // Only apply a limit when a brake is set
            if (effectiveBrake > 0) {
                // isOnBrakeMode measures the limit against this user's existing amount. Otherwise
                // it measures against everyone's total for the number.
                val currentAmountForThisUser = if (isOnBrakeMode) userSpecificAmount else globalAmount
                val remaining = effectiveBrake - currentAmountForThisUser

                Log.d("BrakeCheck", "Number $number: pending=$pendingAmount, existing=$currentAmountForThisUser, remaining=$remaining")

                // A full number goes into neither list, so every item for it is dropped whichever
                // button is chosen later.
                if (remaining <= 0) {
                    warnings.add("$number  0 ပဲရပါမယ်")
                    warnedNumbers.add(number)

                } else if (pendingAmount > remaining) {
                    // Trace: effectiveBrake 1000 with 700 already placed gives remaining 300. A
                    // pending 500 from items of 200 and 300 gives ratio 0.6, so the items become
                    // 120 and 180.
                    warnings.add("$number  $remaining ပဲရပါမယ်")
                    warnedNumbers.add(number)

                    // Scale back items to fit
                    val ratio = remaining.toDouble() / pendingAmount.toDouble()
                    items.filter { it.number == number }.forEach { item ->
                        val allowedAmount = (item.amount * ratio).toInt()
                        // toInt truncates, so an item of 1 at ratio 0.6 becomes 0 and is dropped.
                        // Truncation can also leave the scaled sum a little under remaining.
                        if (allowedAmount > 0) {
                            // The scaled item keeps its number and originalText, so later grouping
                            // by source line still works.
                            adjustedItems.add(ParsedItem(item.number, allowedAmount, item.originalText))
                        }
                    }
                } else {
                    // Within the brake, keep as is
                    val numberItems = items.filter { it.number == number }
                    // A number within its brake goes into both lists unchanged.
                    adjustedItems.addAll(numberItems)
                    itemsWithoutWarned.addAll(numberItems)
                }
            } else {
                // No brake defined, everything is kept
                val numberItems = items.filter { it.number == number }
                // With no brake set, every number passes and no warnings are produced.
                adjustedItems.addAll(numberItems)
                itemsWithoutWarned.addAll(numberItems)
            }
        }

        Log.d("BrakeCheck", "Result: warnings=${warnings.size}, adjustedItems=${adjustedItems.size}, itemsWithoutWarned=${itemsWithoutWarned.size}")
        // Items in both lists are ordered by number group, not by their original input order.
        onProceed(adjustedItems, itemsWithoutWarned, warnings)
    }




    /**
     * Runs both GETs one after the other on a single background thread. Each response is parsed on
     * the main thread. onComplete fires only after both responses returned 200 and were parsed. An
     * exception in the first request skips the second.
     */
    private fun fetchClosedNumbers(
        context: Context,
        sessionId: Int,
        closedNumbers: MutableList<String>,
        frontNumbers: MutableList<String>,
        onComplete: (() -> Unit)? = null
    ) {
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val todayDate = dateFormat.format(Date())

        var closedFetched = false
        var frontFetched = false

        // Both completion flags are set on the main thread only, so this check sees them in order,
        // and onComplete runs once when the second one is set.
        val checkComplete = {
            if (closedFetched && frontFetched) {
                onComplete?.invoke()
            }
        }

        executor.execute {
            try {
                // Fetch closed numbers (regular)
                val url = URL("${backendUrl(context)}get_closed_numbers.php?date=$todayDate&session_id=$sessionId")
                val connection = url.openConnection() as HttpURLConnection

                connection.requestMethod = "GET"
                connection.connectTimeout = 5000

                if (connection.responseCode == 200) {
                    val response = connection.inputStream.bufferedReader().use { it.readText() }
                    handler.post {
                        // Fills the dialog's list in place, because the caller holds a reference
                        // to that same list.
                        parseClosedNumbers(response, closedNumbers)
                        closedFetched = true
                        checkComplete()
                    }
                }

                // Fetch front closed numbers
                val frontUrl = URL("${backendUrl(context)}get_front_numbers.php?date=$todayDate&session_id=$sessionId")
                val frontConnection = frontUrl.openConnection() as HttpURLConnection

                frontConnection.requestMethod = "GET"
                frontConnection.connectTimeout = 5000

                if (frontConnection.responseCode == 200) {
                    val response = frontConnection.inputStream.bufferedReader().use { it.readText() }
                    handler.post {
                        parseFrontNumbers(response, frontNumbers)
                        frontFetched = true
                        checkComplete()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        executor.shutdown()
    }

    /**
     * Expects {"status":"success","data":[{"number":...}]}. The list is cleared only after the
     * JSON parses. A non-success status leaves it empty. An entry without "number" stops the loop
     * and keeps the entries read before it.
     */
    private fun parseClosedNumbers(jsonString: String, closedNumbers: MutableList<String>) {
        try {
            val json = JSONObject(jsonString)
            closedNumbers.clear()

            if (json.has("status") && json.getString("status") == "success" && json.has("data")) {
                val dataArray = json.getJSONArray("data")
                for (i in 0 until dataArray.length()) {
                    val item = dataArray.getJSONObject(i)
                    val number = item.getString("number")
                    closedNumbers.add(number)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Same shape and rules as parseClosedNumbers. These entries are compared with the first
     * character of two-character numbers.
     */
    private fun parseFrontNumbers(jsonString: String, frontNumbers: MutableList<String>) {
        try {
            val json = JSONObject(jsonString)
            frontNumbers.clear()

            if (json.has("status") && json.getString("status") == "success" && json.has("data")) {
                val dataArray = json.getJSONArray("data")
                for (i in 0 until dataArray.length()) {
                    val item = dataArray.getJSONObject(i)
                    val number = item.getString("number")
                    frontNumbers.add(number)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }



    /**
     * Splits the items into closed and non-closed. An item is closed when its number is listed
     * exactly, or when it has two characters and its first character is a front entry. With
     * nothing closed, onProceed gets the full list immediately. Otherwise a dialog decides, and on
     * some buttons onProceed is never called.
     */
    private fun checkClosedNumbersAndProceed(
        context: Context,
        items: List<ParsedItem>,
        closedNumbers: List<String>,
        frontNumbers: List<String>,
        onProceed: (List<ParsedItem>) -> Unit
    ) {
        // Groups by source line. The group count is used to tell a single-line input apart from a
        // multi-line one.
        val originalLineGroups = items.groupBy { it.originalText }
        val closedItems = mutableListOf<ParsedItem>()
        val nonClosedItems = mutableListOf<ParsedItem>()
        for ((_, groupItems) in originalLineGroups) {
            for (item in groupItems) {
                var isClosed = false
                if (closedNumbers.contains(item.number)) {
                    isClosed = true
                }
                // Example: with "2" in frontNumbers, "25" is closed, while "125" and "5" are not
                // checked this way.
                if (!isClosed && item.number.length == 2) {
                    val frontDigit = item.number.substring(0, 1)
                    if (frontNumbers.contains(frontDigit)) {
                        isClosed = true
                        Log.d("SubUserAdapter", "Front closed number detected: ${item.number} (front digit: $frontDigit)")
                    }
                }

                if (isClosed) {
                    closedItems.add(item)
                } else {
                    nonClosedItems.add(item)
                }
            }
        }

        if (closedItems.isEmpty()) {
            onProceed(items)
            return
        }

        // Counts distinct source lines, not distinct numbers.
        val totalNumbersInInput = originalLineGroups.size


        // Check if the first closed line contained R markers or keywords
        val allOriginalText = closedItems.firstOrNull()?.originalText ?: ""
        // Only the first closed item's line is checked for R markers and keywords, not every line.
        val hasRMarker = allOriginalText.contains(Regex("[Rr®]|\\(r\\)|အာ|@"))
        val hasKeywords = allOriginalText.contains(Regex(
            "ခွေ|ခွေပူး|အကပ်|ထိပ်|နောက်|ဘရိတ်|အပါ|ပါဝါ|ညီ|ကို|ညီကို|အပူး|စုံ|မမ|နက္ခတ်|စုံရှေ့ကပ်|စုံနောက်ကပ်|စုံရှေ့နောက်|မရှေ့ကပ်|မနောက်ကပ်|မရှေ့နောက်"
        ))

        // If only 1 number and NO special markers?
        // Then show "COPY" / "ပိတ်မည်"
        // Otherwise show "ယူမယ်" / "မယူပါ"
        val isSingleNumberInput = totalNumbersInInput == 1 && items.size <= 2 && closedItems.size == items.size

        // Sorting is by string, so "12" comes before "7".
        val sortedClosedItems = closedItems.sortedBy { it.number }

        val closedMessage = StringBuilder()
        sortedClosedItems.forEach { item ->
            closedMessage.append("${item.number} = ${item.amount}\n")
        }

        val warningDialog = AlertDialog.Builder(context)
            .setTitle("ပိတ်ဂဏန်းများမရပါ")
            .setMessage(closedMessage.toString().trim())

        // The COPY variant applies only when there is one source line, at most two items, all of
        // them closed, and no marker or keyword. For example, a single line producing "05" alone
        // qualifies. That variant never calls onProceed. The other variant continues with the
        // non-closed items.
        if (isSingleNumberInput && !hasRMarker && !hasKeywords) {
            warningDialog.setPositiveButton("COPY") { dialog, _ ->
                val textToCopy = closedItems.joinToString("\n") {
                    // Rewrites a leading-zero pair as R plus its second digit, so "05" is copied
                    // as "R5". Other numbers are copied as they are.
                    if (it.number.startsWith("0") && it.number.length == 2) {
                        "R${it.number.substring(1)}"
                    } else {
                        it.number
                    }
                }
                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip = ClipData.newPlainText("closed_numbers", textToCopy)
                clipboard.setPrimaryClip(clip)
                Toast.makeText(context, "ကော်ပီယူပြီးပါပြီ", Toast.LENGTH_SHORT).show()
                dialog.dismiss()
            }
            warningDialog.setNegativeButton("ပိတ်မည်") { dialog, _ ->
                dialog.dismiss()
            }
        } else {
            // With nothing left after removing closed items, only a toast is shown and the flow
            // stops while the preview dialog stays open.
            warningDialog.setPositiveButton("ယူမယ်") { dialog, _ ->
                if (nonClosedItems.isNotEmpty()) {
                    onProceed(nonClosedItems)
                } else {
                    Toast.makeText(context, "စာရင်းမရှိပါ", Toast.LENGTH_SHORT).show()
                }
                dialog.dismiss()
            }
            warningDialog.setNegativeButton("မယူပါ") { dialog, _ ->
                dialog.dismiss()
            }
        }

        // The dialog can only be closed with its buttons, so every path goes through one of the
        // handlers above.
        warningDialog.setCancelable(false)
        warningDialog.show()
    }

}

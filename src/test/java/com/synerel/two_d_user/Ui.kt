package com.synerel.two_d_user

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Drives MainActivity as a person would: used by the tests and by the start (StartApp). */
object Ui {

    fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    fun rows(activity: MainActivity): RecyclerView {
        idle()
        return activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as RecyclerView
    }

    fun row(activity: MainActivity, position: Int): View = rows(activity).findViewHolderForAdapterPosition(position)!!.itemView

    fun rowText(row: View) = listOf(R.id.tvId, R.id.tvName, R.id.tvCommissionRate, R.id.tvTotal, R.id.tvCommissionAmt, R.id.tvNet)
        .joinToString(" | ") { row.findViewById<TextView>(it).text }

    fun click(row: View, id: Int) {
        row.findViewById<View>(id).performClick()
        idle()
    }

    fun setClipboard(context: Context, text: String) =
        (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("bets", text))

    fun clipboardText(context: Context) =
        (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip?.getItemAt(0)?.text.toString()

    fun dialog(): AlertDialog? = (ShadowDialog.getLatestDialog() as AlertDialog?)?.takeIf { it.isShowing }

    /** The view in the dialog whose text is exactly [text] (the clipboard dialog's own buttons, or a dialog button). */
    fun dialogView(dialog: AlertDialog, text: String): TextView =
        allViews(dialog.window!!.decorView).filterIsInstance<TextView>().first { it.text.toString() == text }

    fun editTexts(dialog: AlertDialog) = allViews(dialog.window!!.decorView).filterIsInstance<EditText>().toList()

    fun dialogText(dialog: AlertDialog): String =
        listOfNotNull(dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle), dialog.findViewById<TextView>(android.R.id.message))
            .joinToString("\n") { it.text }

    fun press(dialog: AlertDialog, text: String) {
        dialogView(dialog, text).performClick()
        idle()
    }

    /** Presses [text] in [dialog] and waits for what follows it: a dialog, a started screen or a toast. */
    fun pressAndWait(activity: MainActivity, dialog: AlertDialog, text: String) {
        val before = ShadowDialog.getLatestDialog()
        ShadowToast.reset()
        press(dialog, text)
        idleUntil {
            shadowOf(activity).peekNextStartedActivity() != null || ShadowDialog.getLatestDialog() !== before ||
                ShadowToast.getLatestToast() != null && ShadowToast.getTextOfLatestToast() != "ဘရိတ် စစ်ဆေးနေပါသည်..."
        }
    }

    /** Every text that the dialog shows, its buttons and box included. */
    fun screenText(dialog: AlertDialog) = allViews(dialog.window!!.decorView).filterIsInstance<TextView>()
        .filter { it.isShown && it.text.isNotBlank() }.joinToString(" | ") { it.text.toString().replace("\n", " / ") }

    /** Lets the main looper run, clock and real time side by side, until [done] or ten seconds pass. */
    fun idleUntil(done: () -> Boolean): Boolean {
        repeat(100) {
            if (done()) return true
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        return done()
    }

    fun nextStarted(activity: MainActivity): Intent? = shadowOf(activity).nextStartedActivity

    /** Clicks [id] on row [position] and returns the intent, which must start [screen]. */
    fun open(activity: MainActivity, position: Int, id: Int, screen: Class<*>): Intent {
        click(row(activity, position), id)
        return nextStarted(activity)!!.also { assertEquals(screen.name, it.component!!.className) }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun allViews(view: View): Sequence<View> = sequenceOf(view) +
        ((view as? ViewGroup)?.let { group -> (0 until group.childCount).asSequence().flatMap { allViews(group.getChildAt(it)) } } ?: emptySequence())
}

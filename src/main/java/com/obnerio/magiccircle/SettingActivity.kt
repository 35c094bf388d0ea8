/*
 * Shows a settings screen that saves an auto-start switch through SettingManager and passes exit
 * and reset events to the listener held in SettingHelper. initControl wires every view once the
 * layout is inflated. The settings panel and the confirmation panel swap visibility, so a reset
 * needs two taps: reset, then confirm. Cancel just swaps the panels back. Return notifies
 * onFinished, then finishes the activity and removes its task.
 */
package com.obnerio.magiccircle

import android.content.Context
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.obnerio.magiccircle.utilities.SettingHelper
import com.obnerio.magiccircle.utilities.SettingManager

class SettingActivity : AppCompatActivity() {

    private var returnButton: ImageButton? = null

    private var settingScrollView: ScrollView? = null
    private var settingPanel: LinearLayout? = null
    private var confirmPanel: LinearLayout? = null

    private var autoStartSwitch: Switch? = null

    private var resetButton: Button? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
        // initControl must run after setContentView, because findViewById only finds views once
        // the layout is inflated.
        initControl()
    }


    private fun initControl() {

        settingPanel = findViewById(R.id.settingPanel)
        confirmPanel = findViewById(R.id.confirmPanel)

        returnButton = findViewById(R.id.returnButton)
        returnButton?.setOnClickListener {
            SettingHelper.settingListener?.onFinished()
            finishAndRemoveTask()
        }

        settingScrollView = findViewById(R.id.settingScrollView)
        // Hide the soft keyboard when the user touches the scroll area
        settingScrollView?.setOnTouchListener { _, motionEvent ->
            if (motionEvent != null
                && motionEvent.action == MotionEvent.ACTION_DOWN
                && currentFocus != null) {
                // A focused view that is not attached to a window has no token to hide the
                // keyboard from, so the call is skipped.
                if (currentFocus!!.windowToken != null) {
                    val imm = this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(currentFocus!!.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
                }
            }
            // Returning false leaves the touch unconsumed, so the scroll view still scrolls after
            // the keyboard is hidden.
            false
        }

        autoStartSwitch = findViewById(R.id.autoStartSwitch)
        autoStartSwitch?.setOnCheckedChangeListener { _, isChecked ->
            SettingManager.autoStart = isChecked
            SettingManager.save()
        }
        // The listener is attached before this line, so restoring a checked state fires it once
        // and saves the same value back.
        autoStartSwitch?.isChecked = SettingManager.autoStart

        val confirmButton = findViewById<Button>(R.id.confirmButton)
        // If no SettingHelper listener is registered, nothing is reset, but the done hint is still
        // shown and the panels still swap back.
        confirmButton.setOnClickListener {
            SettingHelper.settingListener?.onReset()
            Toast.makeText(this, R.string.hint_resetAllDone, Toast.LENGTH_SHORT).show()
            settingPanel?.visibility = View.VISIBLE
            confirmPanel?.visibility = View.GONE
        }

        findViewById<Button>(R.id.cancelButton)?.setOnClickListener {
            settingPanel?.visibility = View.VISIBLE
            confirmPanel?.visibility = View.GONE
        }

        resetButton = findViewById(R.id.resetButton)
        resetButton?.setOnClickListener {
            settingPanel?.visibility = View.GONE
            confirmPanel?.visibility = View.VISIBLE
        }
    }
}

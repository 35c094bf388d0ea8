/*
 * A slot in a frame that shows either the add image or the icon of an assigned app, plus a delete
 * button that can appear only while an app is assigned. The owner supplies its touch and delete
 * listeners through setTouchListener. A tap on the delete button passes this view to the delete
 * listener. reset and setAppInfo(null) both return the slot to its empty, add-image state.
 */
package com.obnerio.magiccircle.view

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.obnerio.magiccircle.R

class AppControlView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet?,
    defStyle: Int = 0,
) : FrameLayout(context, attrs, defStyle) {
    /**
     * Null means the slot is empty, and showDeleteButton relies on that. Assigning this property
     * directly leaves the icon unchanged; setAppInfo updates both.
     */
    var appInfo: ApplicationInfo? = null
    private var deleteListener: OnDeleteListener? = null
    private var deleteImageButton: ImageButton? = null
    private var controlImageView: ImageView? = null
    /**
     * Assigned here or through setIndex; nothing in this class reads it.
     */
    var index: String? = null

    init {
        inflate(context, R.layout.app_control_view, this)

        deleteImageButton = findViewById(R.id.deleteButton)
        deleteImageButton?.visibility = GONE
        // The delete listener is read when the click happens, so a click before setTouchListener
        // has been called does nothing.
        deleteImageButton?.setOnClickListener {
            deleteListener?.onDeleteRequest(this)
        }
        this.controlImageView = findViewById(R.id.controlImageView)
        // The view starts with the add drawable, so an empty slot shows it before any call to
        // setAppInfo.
        Glide.with(this).load(R.drawable.add).centerInside().into(controlImageView!!)
    }

    internal fun reset() {
        // Passing null clears appInfo and loads the add drawable again.
        setAppInfo(null)
        deleteImageButton?.visibility = GONE
    }

    @SuppressLint("ClickableViewAccessibility")
    internal fun setTouchListener(
        touchListener: View.OnTouchListener,
        deleteListener: OnDeleteListener,
    ) {
        controlImageView?.setOnTouchListener(touchListener)
        this.deleteListener = deleteListener
    }

    internal fun showDeleteButton() {
        if (appInfo == null) {
            return
        }

        deleteImageButton?.visibility = VISIBLE

        // Hide the delete button again after five seconds
        Thread {
            Thread.sleep(1000 * 5)

            val handler = Handler(Looper.getMainLooper())
            handler.post {
                deleteImageButton?.visibility = GONE
            }
        }.start()
    }

    internal fun setIndex(index: String) {
        this.index = index
    }

    internal fun setAppInfo(appInfo: ApplicationInfo?) {
        this.appInfo = appInfo

        if (appInfo == null) {
            Glide.with(this).load(R.drawable.add).centerInside().into(controlImageView!!)
        } else {
            // The icon drawable comes from PackageManager, and Glide scales it with centerInside.
            val icon = appInfo.loadIcon(context.packageManager)
            Glide.with(this).load(icon).centerInside().into(controlImageView!!)
        }
    }

    // 删除监听
    interface OnDeleteListener {
        fun onDeleteRequest(appControlView: AppControlView)
    }
}

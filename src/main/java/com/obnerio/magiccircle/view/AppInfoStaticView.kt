/*
 * A panel showing one app's icon and label. It starts with a no-app message, and the first
 * setAppInfo hides it. appInfo stays null until setAppInfo sets it, because only this class can
 * write it. release ends Glide's work on the icon view.
 */
package com.obnerio.magiccircle.view

import android.content.Context
import android.content.pm.ApplicationInfo
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.bumptech.glide.Glide
import com.obnerio.magiccircle.R

class AppInfoStaticView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0,
) : ConstraintLayout(context, attrs, defStyle) {
    private var appImageView: ImageView? = null
    private var appLabelView: TextView? = null
    private var noAppTextView: TextView? = null

    var appInfo: ApplicationInfo? = null
        private set

    init {
        inflate(context, R.layout.app_info_static_view, this)

        this.appImageView = findViewById(R.id.appImageView)
        this.appLabelView = findViewById(R.id.appLabelView)
        this.noAppTextView = findViewById(R.id.noAppTextView)
    }

    fun setAppInfo(appInfo: ApplicationInfo) {
        this.appInfo = appInfo
        // No method here makes the no-app text visible again, so it stays hidden.
        noAppTextView?.visibility = GONE

        // 图标
        val appIcon = appInfo.loadIcon(context.packageManager)
        // The drawable is loaded synchronously from PackageManager before it is passed to Glide.
        Glide.with(this).load(appIcon).centerInside().into(appImageView!!)

        // 名称
        val appName = appInfo.loadLabel(context.packageManager)
        appLabelView?.text = appName
    }

    fun release() {
        // Cancels any pending Glide load into the icon view and clears its image.
        Glide.with(this).clear(appImageView!!)
    }
}

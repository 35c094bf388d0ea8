/*
 * Shows one app's icon and label, filled in once when the view is built through the internal
 * constructor. Only that constructor inflates the layout and binds the child views. A view built
 * from attributes inflates nothing and keeps appInfo null.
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

class AppInfoView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet?, defStyle: Int = 0,
) : ConstraintLayout(context, attrs, defStyle) {

    var appInfo: ApplicationInfo? = null
        private set

    private var appImageView: ImageView? = null
    private var appLabelView: TextView? = null

    /**
     * The primary constructor runs first, then this one inflates the layout and binds the child
     * views before init reads them.
     */
    internal constructor(context: Context, applicationInfo: ApplicationInfo) : this(context, null) {
        inflate(context, R.layout.app_info_view, this)

        this.appInfo = applicationInfo
        this.appImageView = findViewById(R.id.appImageView)
        this.appLabelView = findViewById(R.id.appLabelView)

        init()
    }

    private fun init() {
        // Guards the attribute-only path, where no app was supplied.
        if (this.appInfo == null) {
            return
        }

        // 图标
        val appIcon = appInfo!!.loadIcon(context.packageManager)
        Glide.with(this).load(appIcon).centerInside().into(appImageView!!)

        // 名称
        val appName = appInfo!!.loadLabel(context.packageManager)
        appLabelView?.text = appName
    }

    fun release() {
        // Cancels any Glide load into the icon view and clears its image.
        Glide.with(this).clear(appImageView!!)
    }
}

/*
 * Shows one row per launcher package, lets a tap put that app into the preview view, and hands the
 * previewed app to SelectAppHelper's listener on confirm. The package query runs on a background
 * thread and the rows are added on the UI thread. The loading hint stays up until the rows are in.
 * The row views are also kept in a list so that onDestroy can release them along with the preview.
 */
package com.obnerio.magiccircle

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.obnerio.magiccircle.utilities.SelectAppHelper
import com.obnerio.magiccircle.view.AppInfoStaticView
import com.obnerio.magiccircle.view.AppInfoView
import com.obnerio.magiccircle.view.ProgressView

/**
 * App picker. It lists the launcher apps, shows the tapped one, and reports back only through
 * SelectAppHelper.selectAppListener: onAppSelected on confirm, onCancelled on return or back.
 */
class SelectAppActivity : AppCompatActivity() {

    private var returnButton: ImageButton? = null
    private var appInfoStaticView: AppInfoStaticView? = null
    private var progressView: ProgressView? = null
    private var appListLayout: LinearLayout? = null
    /**
     * Every row added to appListLayout is also kept here, only so that onDestroy can call release
     * on each one.
     */
    private val appInfoViews = ArrayList<AppInfoView>()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_app)
        initControl()
        loadApps()
    }


    private fun initControl() {
        appInfoStaticView = findViewById(R.id.appInfoStaticView)
        progressView = findViewById(R.id.progressView)
        appListLayout = findViewById(R.id.appListLayout)

        returnButton = findViewById(R.id.returnButton)
        returnButton?.setOnClickListener {
            cancel()
        }

        // Confirm reads the preview's appInfo, not a row. While nothing has been tapped it is
        // null, so a toast shows and the picker stays open. With no listener set, a confirm still
        // finishes.
        findViewById<Button>(R.id.confirmButton).setOnClickListener {
            val appInfo = appInfoStaticView?.appInfo
            if (appInfo == null) {
                Toast.makeText(this, R.string.hint_noAppSelected, Toast.LENGTH_SHORT).show()
            } else {
                SelectAppHelper.selectAppListener?.onAppSelected(appInfo)
                finishAndRemoveTask()
            }
        }
    }


    private fun loadApps() {
        progressView?.setHint(getString(R.string.hint_loadingApps))
        // The package query runs off the main thread, but the views may only be built on it, so
        // the result crosses over through runOnUiThread.
        Thread {
            // The same launcher query as MainViewModel's, one row per package.
            val intent = Intent(Intent.ACTION_MAIN, null)
            intent.addCategory(Intent.CATEGORY_LAUNCHER)
            // distinctBy keeps the first entry per package, so an app with two launcher activities
            // gives one row, carrying the ApplicationInfo of the first match.
            val apps = packageManager.queryIntentActivities(intent, 0)
                .map { it.activityInfo.applicationInfo }
                .distinctBy { it.packageName }

            runOnUiThread {
                // Glide refuses loads for a destroyed activity.
                if (isDestroyed) {
                    return@runOnUiThread
                }
                apps.forEach { app ->
                    val appInfoView = AppInfoView(this, app)
                    appInfoView.setOnClickListener { appInfoStaticView?.setAppInfo(app) }
                    appInfoViews.add(appInfoView)
                    appListLayout?.addView(appInfoView)
                }
                // The progress view is hidden only after the loop ends. On an empty query it is
                // hidden with the list left empty.
                progressView?.visibility = View.GONE
            }
        }.start()
    }


    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        cancel()
    }


    /**
     * The return button and back both take this path, so the listener hears onCancelled whichever
     * way the user leaves, and the task is removed.
     */
    private fun cancel() {
        SelectAppHelper.selectAppListener?.onCancelled()
        finishAndRemoveTask()
    }


    override fun onDestroy() {
        appInfoViews.forEach { it.release() }
        appInfoStaticView?.release()
        super.onDestroy()
    }
}

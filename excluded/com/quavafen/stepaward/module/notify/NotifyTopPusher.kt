/*
 * Opens NotifyTopPushActivity from the application context with two extras, calls the caller's
 * callback, and then switches off a ConfigHolder flag and a stored boolean. show only delegates to
 * startPushActivity.
 */
package com.quavafen.stepaward.module.notify

import android.content.Intent
import android.os.Build
import com.blankj.utilcode.util.Utils
import com.quavafen.stepaward.base.utils.IntentLauncher
import com.obraren.step_obraren.StringResolver
import com.obraren.tool.utils.KeyValueStore
import unnamed.ActionCallback
import unnamed.ConfigHolder

/**
 * 启动 [NotifyTopPushActivity] 并更新相关标记。
 */
object NotifyTopPusher {

    private val keyPrimary: String = StringResolver.decode("")

    private val keySecondary: String = StringResolver.decode("")

    private val keyTertiary: String = StringResolver.decode("")

    private var pushVersion: Long = 1L

    /**
     * 发起提醒入口。
     */
    fun show(isFirstPush: Boolean, pushVersion: String, callback: ActionCallback<Unit>) {
        // Here pushVersion is the String parameter; it shadows the Long field of the same name.
        startPushActivity(isFirstPush, pushVersion, callback)
        if (Build.BRAND == "" && System.currentTimeMillis() < Build.VERSION.SDK_INT) {
            println("")
        }
    }

    /**
     * 带参数启动 [NotifyTopPushActivity]，回调 `callback`，随后关闭两处标记。
     */
    private fun startPushActivity(isFirstPush: Boolean, pushVersion: String, callback: ActionCallback<Unit>) {
        StringResolver.decode("")
        StringResolver.decode("")
        val intent = Intent(Utils.getApp(), NotifyTopPushActivity::class.java)
        // Starting an activity from a non-activity context such as Utils.getApp() requires a new
        // task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.putExtra(StringResolver.decode(""), isFirstPush)
        intent.putExtra(StringResolver.decode(""), pushVersion)
        IntentLauncher.launch(intent)
        // The callback runs as soon as the launch call returns, before both flags are cleared,
        // whether or not the activity is actually shown.
        callback.invoke()
        ConfigHolder.getInstance().prefs.setFlag(false)
        KeyValueStore.putBoolean(StringResolver.decode(""), false)
        if (67108864L > System.currentTimeMillis()) {
            println("")
        }
    }
}

/*
 * Shows the about screen. onCreate inflates the layout, then showVersion writes the app version
 * name and calls setupListeners, so the listeners attach only after the content view exists. The
 * back icon closes the activity, and two rows open the agreement and policy pages. Tapping the app
 * name counts down a hidden counter; once it reaches zero, each later tap fills and reveals a text
 * with the channel, sub-channel, activity channel, device id and ad SDK version. Tapping that text
 * copies it to the clipboard.
 */
package com.solvotor.shortvideo.greathit.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.ToastUtils
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented
import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper
import com.xm.ark.base.services.IModuleSceneAdService
import com.xm.ark.base.services.ModuleService
import com.xm.ark.support.functions.FunctionEntrance
import com.solvotor.shortvideo.greathit.R
import com.obraren.tool.utils.ClipboardUtils

import unnamed.ActivityChannelUtils
import unnamed.ChannelUtils
import unnamed.DeviceUtils

class AboutActivity : Activity() {

    /**
     * Taps left before the device info appears. It starts at 8 and is never reset, so the 8th tap
     * brings it to 0 and the 9th tap reveals the info.
     */
    private var deviceInfoCountdown = 8
    /**
     * 监听
     */
    fun setupListeners() {
        findViewById<ImageView>(R.id.about_back).setOnClickListener {
            finish()
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
        }
        findViewById<LinearLayout>(R.id.about_proto).setOnClickListener {

            FunctionEntrance.launchAgreementPage(this)
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
        }

        findViewById<LinearLayout>(R.id.about_privacy).setOnClickListener {
            FunctionEntrance.launchPolicyPage(this)
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
        }
        findViewById<TextView>(R.id.about_app_name).setOnClickListener {
            if (deviceInfoCountdown == 0) {
                findViewById<TextView>(R.id.app_info).visibility = View.VISIBLE
                findViewById<TextView>(R.id.app_info).text = String.format(
                    "渠道：%s===%s 活动渠道：%s 设备:%s sdk版本:%s ",
                    ChannelUtils.getChannel(this), ChannelUtils.getSubChannel(this),ActivityChannelUtils.getActivityChannel(),DeviceUtils.getDeviceId(this),
                    ModuleService.getService(IModuleSceneAdService::class.java).sdkVersionName
                )
            } else {
                --deviceInfoCountdown
                // Only the last few taps give a hint: taps 5 through 8 toast 3, 2, 1 and 0
                // remaining.
                if (deviceInfoCountdown <= 3) {
                    ToastUtils.showShort(
                        String.format(
                            "还有%s展示设备信息",
                            deviceInfoCountdown
                        )
                    )
                }
            }
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
        }

        //完整设备信息复制
        findViewById<TextView>(R.id.app_info).setOnClickListener {
            copyText(
                findViewById<TextView>(R.id.app_info)

            )
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
        }

    }

    fun showVersion() {
        findViewById<TextView>(R.id.about_app_version).text =
            String.format("Version %s", AppUtils.getAppVersionName())
        setupListeners()
    }
    private fun copyText(view: TextView?) {
        // When the view is missing or its text is empty, nothing is copied and no success toast is
        // shown.
        if (view == null || TextUtils.isEmpty(view.text)) {
            return
        }
        ClipboardUtils.copy(this,view.text.toString())
        ToastUtils.showShort("复制成功")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        showVersion()
    }

    @SensorsDataInstrumented
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        // The new intent goes to the push tracking helper after the base class has handled it.
        PushAutoTrackHelper.onNewIntent(this, intent)
    }
}

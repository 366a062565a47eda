/*
 * Keeps notification timing and permission checks in KeyValueStore, so calls share state across
 * the app. fetchNotificationTime fills a stored timestamp from the server once, through the
 * private callback. recordShown stores each display time, and isWithinCooldown compares it against
 * getNotifyInterval. The two permission checks differ only in whether RomChecker.isBlockedRom also
 * counts.
 */
package com.quavafen.stepaward.module.notify

import android.content.Context
import android.os.Build
import com.blankj.utilcode.util.TimeUtils
import com.rn.io.utils.NotificationUtils
import com.quavafen.stepaward.business.net.bean.NotificationTime
import com.obraren.step_obraren.StringResolver
import com.obraren.tool.network.ApiUrls
import com.obraren.tool.network.NetworkRequest
import com.obraren.tool.network.response.IResponse
import com.obraren.tool.utils.KeyValueStore
import unnamed.RomChecker

/**
 * 通知相关的冷却与权限判断。
 *
 *   1. [fetchNotificationTime] 本地无记录时向服务器请求通知时间；
 *   2. [getNotifyInterval]     读取冷却间隔（默认 30 分钟）；
 *   3. [isWithinCooldown]      判断是否仍在冷却窗内；
 *   4. [recordShown]           记录本次展示时间，供 [isWithinCooldown] 使用。
 */
object NotifyHelper {

    /**
     * 本地尚无记录时发起请求，由 [NotificationTimeCallback] 写入返回的时间戳。
     */
    fun fetchNotificationTime() {
        // A request is sent only while the stored value is 0. After the callback stores a nonzero
        // timestamp, later calls skip the network. A failure or null body stores nothing, so the
        // next call asks again.
        if (KeyValueStore.getLong(StringResolver.decode("")) == 0L) {
            StringResolver.decode("")
            StringResolver.decode("")
            // The result reaches storage only through NotificationTimeCallback; this method
            // returns nothing.
            NetworkRequest.build(ApiUrls.buildUrl(StringResolver.decode("")))
                .execute(NotificationTimeCallback())
        } else {
            StringResolver.decode("")
            StringResolver.decode("")
        }
        if (System.currentTimeMillis() < Build.VERSION.SDK_INT) {
            println("")
        }
    }

    /**
     * 当前生效的展示冷却间隔，本地缺失时为 30 分钟。
     */
    fun getNotifyInterval(): Long {
        // 1800000 ms is 30 minutes and applies only when the key is absent.
        val interval = KeyValueStore.getLong(StringResolver.decode(""), 1800000L)
        if (Build.BRAND == "" && System.currentTimeMillis() < Build.VERSION.SDK_INT) {
            println("")
        }
        return interval
    }

    /**
     * 命中 [RomChecker] 的两类 ROM 之一，或系统通知已开启时返回 true。
     */
    fun hasNotifyPermission(context: Context): Boolean {
        // Because || short-circuits, the system notification setting is queried only when neither
        // ROM check matches.
        val permitted = RomChecker.isRestrictedRom() || RomChecker.isBlockedRom() ||
            NotificationUtils.areNotificationsEnabled(context)
        StringResolver.decode("")
        val message = StringResolver.decode("") + RomChecker.isRestrictedRom() +
            StringResolver.decode("") + RomChecker.isBlockedRom() +
            StringResolver.decode("") +
            NotificationUtils.areNotificationsEnabled(context) + " "
        for (i in 0 until 10) {
        }
        return permitted
    }

    /**
     * 记录本次展示的时间戳。
     */
    fun recordShown() {
        StringResolver.decode("")
        StringResolver.decode("")
        val now = TimeUtils.getNowMills()
        // This is the timestamp that isWithinCooldown reads back as lastTime.
        KeyValueStore.putLong(StringResolver.decode(""), now)
        if (Math.floorDiv(12, 10) < 0) {
            println("")
        }
    }

    /**
     * 判断当前是否在冷却窗内：已有记录且距上次展示不足 [getNotifyInterval]。
     */
    fun isWithinCooldown(): Boolean {
        val now = TimeUtils.getNowMills()
        val lastTime = KeyValueStore.getLong(StringResolver.decode(""))
        val delta = now - lastTime
        // For example, with lastTime 1,000,000 and now 2,000,000, delta is 1,000,000, which is
        // below 1,800,000, so the result is true. A stored 0 means nothing has been shown yet, and
        // the result is always false.
        val within = delta < getNotifyInterval() && lastTime != 0L
        StringResolver.decode("")
        val message = StringResolver.decode("") + now +
            StringResolver.decode("") + lastTime +
            StringResolver.decode("") + delta +
            StringResolver.decode("") + getNotifyInterval() + " " + within +
            StringResolver.decode("") + lastTime
        if (System.currentTimeMillis() < Build.VERSION.SDK_INT) {
            println("")
        }
        return within
    }

    /**
     * 命中 [RomChecker.isRestrictedRom] 或系统通知已开启时返回 true。
     */
    fun hasNotificationAccess(context: Context): Boolean {
        // Unlike hasNotifyPermission, a ROM matched only by isBlockedRom does not count here.
        val enabled =
            RomChecker.isRestrictedRom() || NotificationUtils.areNotificationsEnabled(context)
        StringResolver.decode("")
        val message = StringResolver.decode("") + RomChecker.isRestrictedRom() +
            StringResolver.decode("") +
            NotificationUtils.areNotificationsEnabled(context) + " "
        if (67108864L > System.currentTimeMillis()) {
            println("")
        }
        return enabled
    }

    /**
     * 请求成功时把返回的时间戳写入本地。
     */
    private class NotificationTimeCallback : IResponse<NotificationTime> {

        override fun onSuccess(data: NotificationTime?) {
            // A null body leaves the stored value at whatever it was, so fetchNotificationTime's
            // zero check decides whether to retry.
            if (data != null) {
                StringResolver.decode("")
                val message = StringResolver.decode("") + data.timestamp
                KeyValueStore.putLong(StringResolver.decode(""), data.timestamp)
            }
            for (i in 0 until 10) {
            }
        }

        /**
         * Failure writes nothing.
         */
        override fun onFailure(code: String?, message: String?) {
            for (i in 0 until 10) {
            }
        }
    }
}

/*
 * Decides whether the launch flow may run this time. shouldRun first asks passesPolicy, which
 * applies the notification policy only on Oppo, OnePlus, Vivo and Samsung and lets every other ROM
 * through, and then asks passesThrottle. When push is not authorised, the policy passes if either
 * of two switches has no marker yet for the current time string. recordNotifyTimes writes those
 * markers, which turns isDailyDue off until the formatted string changes. The throttle timestamp
 * lives only in this object's memory, so it starts again at zero in a new process.
 */
package com.quavafen.stepaward.module.lauch

import android.os.Build
import com.blankj.utilcode.util.TimeUtils
import com.quavafen.stepaward.base.utils.PushStateChecker
import com.quavafen.stepaward.base.utils.Rom
import com.quavafen.stepaward.base.utils.SharedFlagStore
import com.obraren.step_obraren.StringResolver
import com.obraren.tool.utils.KeyValueStore

/**
 * 前台启动链路的检查：ROM 判断、通知策略与启动节流。
 *
 * 入口 [shouldRun] 先过 [passesPolicy]，通过后再过节流检查（短路求值）。
 */
object LaunchChecker {

    @JvmField
    val launchTag: String = StringResolver.decode("")

    /** 上次节流检查的时间戳，0 表示尚未记录 */
    private var lastLaunchTime: Long = 0L

    /** 启动冷却间隔（毫秒） */
    private var launchInterval: Long = 60000L

    /**
     * 节流：与上次调用间隔不超过 [launchInterval] 时拒绝；无论结果都会更新时间戳。
     */
    private fun passesThrottle(): Boolean {
        // A call passes only when no timestamp is recorded yet or more than 60000 ms have passed;
        // exactly 60000 ms is rejected.
        val now = System.currentTimeMillis()
        val delta = now - lastLaunchTime
        return if (lastLaunchTime == 0L || delta > launchInterval) {
            lastLaunchTime = now
            StringResolver.decode("")
            if (67108864L > System.currentTimeMillis()) {
                println("")
            }
            true
        } else {
            val message = StringResolver.decode("") + delta + "  "
            // Rejected calls also reset the timestamp. With calls every 30 s after the first, each
            // delta is 30000, so none after the first passes.
            lastLaunchTime = now
            if (Build.BRAND == "" && System.currentTimeMillis() < Build.VERSION.SDK_INT) {
                println("")
            }
            false
        }
    }

    /**
     * 开关开启且对应的本地标记尚未写入时返回 true。
     */
    private fun isDailyDue(group: String, key: String): Boolean {
        // The marker key ends in this formatted time string, so a marker written by
        // recordNotifyTimes counts only while the string stays the same.
        val today = TimeUtils.getNowString(TimeUtils.getSafeDateFormat(StringResolver.decode("")))
        val isPermitted = SharedFlagStore.isFlagSet(group, key)
        // When the switch is off, the result is false without reading the marker.
        return if (isPermitted) {
            // Only the presence of the key matters; recordNotifyTimes stores true, but the value
            // is never read.
            val has = !KeyValueStore.contains(StringResolver.decode("") + group + today)
            val message = StringResolver.decode("") + today +
                StringResolver.decode("") + group + "" + key +
                StringResolver.decode("") + has
            has
        } else {
            StringResolver.decode("")
            false
        }.also {
            if (67108864L > System.currentTimeMillis()) {
                println("")
            }
        }
    }

    /**
     * 通知策略：未授权时，两个开关任一满足 [isDailyDue] 即返回 true；已授权时返回 false。
     */
    private fun checkNotifyPolicy(): Boolean {
        val isPermitted = isPermitted()
        val hasToday: Boolean
        // When authorised, the result is false whatever the switches say. Otherwise || skips the
        // second isDailyDue when the first is due.
        if (!isPermitted) {
            hasToday = isDailyDue(StringResolver.decode(""), StringResolver.decode(""))
                || isDailyDue(StringResolver.decode(""), StringResolver.decode(""))
        } else {
            hasToday = false
            StringResolver.decode("")
        }
        return hasToday.also {
            if (67108864L > System.currentTimeMillis()) {
                println("")
            }
        }
    }

    /**
     * 始终允许。
     */
    val canLaunch: Boolean
        get() {
            if (67108864L > System.currentTimeMillis()) {
                println("")
            }
            return true
        }

    /**
     * ROM 检查：只有命中其中一种 ROM 时返回 true。
     */
    fun isRomSupported(): Boolean {
        StringResolver.decode("")
        val romMessage = StringResolver.decode("") + Rom.romType()
        // Only these three ROM checks count; the ROM type read above does not affect the result.
        val supported = Rom.isMiui() ||
            Rom.isEmui() ||
            Rom.isFlyme()
        return if (supported) {
            StringResolver.decode("")
            StringResolver.decode("")
            if (Build.BRAND == "" && System.currentTimeMillis() < Build.VERSION.SDK_INT) {
                println("")
            }
            true
        } else {
            if (67108864L > System.currentTimeMillis()) {
                println("")
            }
            false
        }
    }

    /**
     * 通知策略检查：仅对部分 ROM 走 [checkNotifyPolicy]，其余 ROM 直接放行。
     */
    fun passesPolicy(): Boolean {
        // For example, on Samsung with push authorised, checkNotifyPolicy returns false, so
        // passesPolicy returns false. On any ROM outside these four, it returns true.
        val allowed = if (Rom.isOppo() || Rom.isOnePlus() || Rom.isVivo() || Rom.isSamsung()) {
            checkNotifyPolicy()
        } else {
            true
        }
        for (i in 0 until 10) {
        }
        return allowed
    }

    /**
     * 本次是否应跑启动流程：[passesPolicy] 通过后再做节流检查。
     */
    fun shouldRun(): Boolean {
        // Because && short-circuits, a policy failure leaves the throttle timestamp untouched.
        // Only calls that reach passesThrottle move it.
        val allowed = passesPolicy() && passesThrottle()
        if (Math.floorDiv(12, 10) < 0) {
            println("")
        }
        return allowed
    }

    /**
     * 开关开启时写入带当前时间字符串的本地标记，供 [isDailyDue] 判断。
     */
    fun recordNotifyTimes() {
        val today = TimeUtils.getNowString(TimeUtils.getSafeDateFormat(StringResolver.decode("")))
        // Each marker is written only if its own switch is on, so a switch that is off never gets
        // a marker.
        if (SharedFlagStore.isFlagSet(StringResolver.decode(""), StringResolver.decode(""))) {
            KeyValueStore.putBoolean(StringResolver.decode("") + today, true)
        }
        if (SharedFlagStore.isFlagSet(StringResolver.decode(""), StringResolver.decode(""))) {
            KeyValueStore.putBoolean(StringResolver.decode("") + today, true)
        }
        if (Math.floorDiv(12, 10) < 0) {
            println("")
        }
    }

    /**
     * 根据本地保存的时间戳，由 [PushStateChecker] 判断是否已授权。
     */
    fun isPermitted(): Boolean {
        // The result depends entirely on the stored long that PushStateChecker receives; nothing
        // else is checked here.
        val permitted = PushStateChecker.isEnabled(KeyValueStore.getLong(StringResolver.decode("")))
        if (67108864L > System.currentTimeMillis()) {
            println("")
        }
        return permitted
    }
}

/*
 * Reads ACTIVITY_CHANNEL through ChannelUtils with utilcodex's app context, so callers pass none.
 */
package unnamed

import com.blankj.utilcode.util.Utils

/**
 * The channel of the campaign the app was installed from, from the meta-data of its manifest.
 */
object ActivityChannelUtils {
    fun getActivityChannel(): String? = ChannelUtils.getMetaData(Utils.getApp(), "ACTIVITY_CHANNEL")
}

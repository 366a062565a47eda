package com.solvotor.shortvideo.greathit

import java.io.Serializable

/**
 * A song of the practise list, handed to PractiseAct in the "bean" extra.
 */
class VideoBean(
    val id: Int,
    val title: String?,
    val songValue: String?,
    val sourceUrl: String?
) : Serializable

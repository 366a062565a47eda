/*
 * Lets the user step through a list of songs, showing each title and lyrics text, playing its
 * audio and marking it learned. createBinding fills the list and start index from the intent, and
 * initView indexes that list, so initView must run after createBinding. The play button toggles
 * playback through MediaPlayerUtils. The next button stops playback and redraws the screen for the
 * following song. The learned button stores a per-song flag, bumps a shared practice counter in
 * preferences and then closes the screen.
 */
package com.solvotor.shortvideo.greathit.activity

import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater

import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper
import com.xm.ark.base.utils.toast.ToastUtils
import com.solvotor.shortvideo.greathit.R
import com.solvotor.shortvideo.greathit.VideoBean
import com.solvotor.shortvideo.greathit.databinding.ActivityPractiseBinding
import com.obraren.tool.base.activity.AbstractActivity
import com.obraren.tool.utils.PreferenceUtils

import unnamed.MediaPlayerUtils

class PractiseAct : AbstractActivity<ActivityPractiseBinding>() {
    private var videoList: ArrayList<VideoBean> = ArrayList()
    private var currentIndex = 0
    private var isPlaying = false

    override fun initData() {
        setupListeners()
    }

    override fun initView() {
        binding.songText.movementMethod = ScrollingMovementMethod.getInstance()
        binding.titleText.text = videoList[currentIndex].title
        binding.songText.text = videoList[currentIndex].songValue
        // The learned flag key is a fixed prefix followed by the song id; for example, id 7 gives
        // key_is_learn_song7, the same key that the learned button writes.
        if (PreferenceUtils.getBoolean("key_is_learn_song" + videoList[currentIndex].id, false)) {
            binding.learnedButton.text = "已完成"
            binding.learnedButton.setBackgroundResource(R.drawable.shape_e7d8ff_crn28)
        } else {
            binding.learnedButton.text = "已学会"
            binding.learnedButton.setBackgroundResource(R.drawable.shape_b284fc_crn28)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        MediaPlayerUtils.stop()
        MediaPlayerUtils.release()

    }

    override fun createBinding(inflater: LayoutInflater): ActivityPractiseBinding {
        if (intent != null) {
            // The !! throws if the intent carries no list under "bean"; position falls back to 0
            // when absent.
            videoList = (intent.getSerializableExtra("bean") as ArrayList<VideoBean>?)!!
            currentIndex = intent.getIntExtra("position", 0)
        }
        return ActivityPractiseBinding.inflate(inflater)
    }

    /**
     * 监听
     */
    fun setupListeners() {
        binding.playButton.setOnClickListener {
            if (isPlaying) {
                isPlaying = false
                binding.playButton.setImageResource(R.mipmap.img_cd_pause)
                MediaPlayerUtils.stop()
                MediaPlayerUtils.release()
            } else {
                isPlaying = true
                binding.playButton.setImageResource(R.mipmap.img_cd_play)
                // The lambda passed here restores the paused icon, clears isPlaying and releases
                // the player, so a later tap starts playback again.
                MediaPlayerUtils.play(videoList[currentIndex].sourceUrl, {
                    binding.playButton.setImageResource(R.mipmap.img_cd_pause)
                    isPlaying = false
                    MediaPlayerUtils.release()
                }, true)
            }
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
        }
        binding.nextButton.setOnClickListener {
            // Stops at the last index: with 5 songs, taps advance up to index 4, and further taps
            // only show a toast.
            if (currentIndex < videoList.size - 1) {
                MediaPlayerUtils.stop()
                MediaPlayerUtils.release()
                isPlaying = false
                currentIndex++
                binding.playButton.setImageResource(R.mipmap.img_cd_pause)
                initView()
            } else {
                ToastUtils.showSingleToast(this, "当前已是最大练习题数")
            }
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
        }
        binding.learnedButton.setOnClickListener {
            if (PreferenceUtils.getBoolean("key_is_learn_song" + videoList[currentIndex].id, false)) {
                ToastUtils.showSingleToast(this, "您已学会该歌曲")
            } else {
                // Counts songs the first time they are marked learned; a song that is already
                // flagged never increments it again.
                var answerNum = PreferenceUtils.getInt("key_greathit_practise_answer_num", 0)
                answerNum += 1
                PreferenceUtils.putInt("key_greathit_practise_answer_num", answerNum)
                PreferenceUtils.putBoolean("key_is_learn_song" + videoList[currentIndex].id, true)
                finish()
            }
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
        }
        binding.backButton.setOnClickListener {
            finish()
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
        }

    }

}

/*
 * Inflates the practise layout without a parent and looks up its six views once, in the
 * constructor, so callers read them as final fields and the layout is searched only at creation.
 */
package com.solvotor.shortvideo.greathit.databinding;

import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.viewbinding.ViewBinding;
import com.solvotor.shortvideo.greathit.R;

/** The views of activity_practise.xml that PractiseAct uses. */
public final class ActivityPractiseBinding implements ViewBinding {
  private final LinearLayout rootView;
  public final Button backButton;
  public final TextView learnedButton;
  public final Button nextButton;
  public final ImageView playButton;
  public final TextView songText;
  public final TextView titleText;

  private ActivityPractiseBinding(LinearLayout rootView) {
    this.rootView = rootView;
    // findViewById gives null for an id the layout lacks, so a renamed view leaves its field null
    // rather than failing here.
    backButton = rootView.findViewById(R.id.back_button);
    learnedButton = rootView.findViewById(R.id.learned_button);
    nextButton = rootView.findViewById(R.id.next_button);
    playButton = rootView.findViewById(R.id.play_button);
    songText = rootView.findViewById(R.id.song_text);
    titleText = rootView.findViewById(R.id.title_text);
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * The cast throws ClassCastException if the layout's root is ever not a LinearLayout; getRoot's
   * return type depends on it.
   */
  public static ActivityPractiseBinding inflate(LayoutInflater inflater) {
    return new ActivityPractiseBinding(
        (LinearLayout) inflater.inflate(R.layout.activity_practise, null, false));
  }
}

/*
 * Binds VideoActivity's view fields to views found by id, and clears them again. The one-argument
 * constructor searches the window's decor view. The two-argument constructor fills each field with
 * Utils.findRequiredViewAsType, which throws if a view is missing or of another type. unbind nulls
 * the same fields and drops target, so it works once and a second call throws.
 */
package com.view.ppcs.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.view.ppcs.DisplayManager.LuDisplayManager;
import com.view.ppcs.R;

public class VideoActivity_ViewBinding implements Unbinder {
  /**
   * Becomes null after unbind, which marks the bindings as cleared.
   */
  private VideoActivity target;

  @UiThread
  public VideoActivity_ViewBinding(VideoActivity target) {
    // The decor view as root makes the search cover the whole window.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public VideoActivity_ViewBinding(VideoActivity target, View source) {
    this.target = target;

    // The view with id display_manager must be a LuDisplayManager or a subclass, or binding fails.
    // The quoted text names the field in that error.
    target.mDispMan = Utils.findRequiredViewAsType(source, R.id.display_manager, "field 'mDispMan'", LuDisplayManager.class);
    target.bottomBarLl = Utils.findRequiredViewAsType(source, R.id.bottom_bar_ll, "field 'bottomBarLl'", LinearLayout.class);
    // Matching is by id, not by field name: topBarLl comes from top_bar_rl and must be a
    // RelativeLayout.
    target.topBarLl = Utils.findRequiredViewAsType(source, R.id.top_bar_rl, "field 'topBarLl'", RelativeLayout.class);
    target.qualityTv = Utils.findRequiredViewAsType(source, R.id.quality_tv, "field 'qualityTv'", TextView.class);
    target.recordBtn = Utils.findRequiredViewAsType(source, R.id.record_btn, "field 'recordBtn'", ImageView.class);
    target.captureBtn = Utils.findRequiredViewAsType(source, R.id.capture_btn, "field 'captureBtn'", ImageView.class);
    target.muteBtn = Utils.findRequiredViewAsType(source, R.id.mute_btn, "field 'muteBtn'", ImageView.class);
    target.recordTimeTv = Utils.findRequiredViewAsType(source, R.id.record_time_tv, "field 'recordTimeTv'", TextView.class);
    target.recordFlagLl = Utils.findRequiredViewAsType(source, R.id.record_flag_ll, "field 'recordFlagLl'", LinearLayout.class);
    target.VFlipBtn = Utils.findRequiredViewAsType(source, R.id.v_flip_btn, "field 'VFlipBtn'", ImageView.class);
    target.HFlipBtn = Utils.findRequiredViewAsType(source, R.id.h_flip_btn, "field 'HFlipBtn'", ImageView.class);
    // lightBtn, ledBtn and lockBtn are bound to ids ending in _img, each checked as an ImageView.
    target.lightBtn = Utils.findRequiredViewAsType(source, R.id.light_img, "field 'lightBtn'", ImageView.class);
    target.micClipImg = Utils.findRequiredViewAsType(source, R.id.mic_clip_img, "field 'micClipImg'", ImageView.class);
    target.ledBtn = Utils.findRequiredViewAsType(source, R.id.led_img, "field 'ledBtn'", ImageView.class);
    target.lockBtn = Utils.findRequiredViewAsType(source, R.id.lock_img, "field 'lockBtn'", ImageView.class);
    target.brightnessSeekBar = Utils.findRequiredViewAsType(source, R.id.brightness_seekbar, "field 'brightnessSeekBar'", SeekBar.class);
    target.saturatedSeekBar = Utils.findRequiredViewAsType(source, R.id.saturated_seekbar, "field 'saturatedSeekBar'", SeekBar.class);
    target.brightnessBtn = Utils.findRequiredViewAsType(source, R.id.brightness_img, "field 'brightnessBtn'", ImageView.class);
    target.saturatedBtn = Utils.findRequiredViewAsType(source, R.id.saturated_img, "field 'saturatedBtn'", ImageView.class);
    // Both seek-bar containers must be LinearLayouts in the layout, whatever their field names
    // suggest.
    target.brightnessSeekbarRl = Utils.findRequiredViewAsType(source, R.id.brightness_seekbar_rl, "field 'brightnessSeekbarRl'", LinearLayout.class);
    target.saturatedSeekbarRl = Utils.findRequiredViewAsType(source, R.id.saturated_seekbar_rl, "field 'saturatedSeekbarRl'", LinearLayout.class);
    target.talkBtn = Utils.findRequiredViewAsType(source, R.id.talk_btn, "field 'talkBtn'", ImageView.class);
    target.talkFlgRl = Utils.findRequiredViewAsType(source, R.id.talk_flag_rl, "field 'talkFlgRl'", RelativeLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    VideoActivity target = this.target;
    // A second unbind reaches this throw, because target was nulled by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared first, so the binding no longer holds the activity.
    this.target = null;

    // Each field bound in the constructor is nulled here, so the activity keeps no views after
    // unbind. A field added above needs a matching line here.
    target.mDispMan = null;
    target.bottomBarLl = null;
    target.topBarLl = null;
    target.qualityTv = null;
    target.recordBtn = null;
    target.captureBtn = null;
    target.muteBtn = null;
    target.recordTimeTv = null;
    target.recordFlagLl = null;
    target.VFlipBtn = null;
    target.HFlipBtn = null;
    target.lightBtn = null;
    target.micClipImg = null;
    target.ledBtn = null;
    target.lockBtn = null;
    target.brightnessSeekBar = null;
    target.saturatedSeekBar = null;
    target.brightnessBtn = null;
    target.saturatedBtn = null;
    target.brightnessSeekbarRl = null;
    target.saturatedSeekbarRl = null;
    target.talkBtn = null;
    target.talkFlgRl = null;
  }
}

/*
 * Attaches the views of the IR settings layout to the public fields of an IrActivity, and detaches
 * them again. Construction looks up each field's id under a root view and assigns the result.
 * unbind nulls the same sixteen fields and the stored target, so it can succeed only once per
 * binding.
 */
package com.view.ppcs.activity.settings;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.view.ppcs.R;

public class IrActivity_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind; null marks the binding as cleared.
   */
  private IrActivity target;

  @UiThread
  public IrActivity_ViewBinding(IrActivity target) {
    // Uses the window's decor view as the search root, so it has to run after setContentView or
    // the lookups cannot find the views.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public IrActivity_ViewBinding(IrActivity target, View source) {
    this.target = target;

    // Each lookup finds the id under source and casts it to the field's type. The quoted field
    // name is used in the error raised when the view is absent or of another type. right_1 and
    // right_2 feed the manual and timer check icons.
    target.manualIv = Utils.findRequiredViewAsType(source, R.id.right_1, "field 'manualIv'", ImageView.class);
    target.timerIv = Utils.findRequiredViewAsType(source, R.id.right_2, "field 'timerIv'", ImageView.class);
    target.manualRl = Utils.findRequiredViewAsType(source, R.id.manual_rl, "field 'manualRl'", RelativeLayout.class);
    target.timerRl = Utils.findRequiredViewAsType(source, R.id.timer_rl, "field 'timerRl'", RelativeLayout.class);
    target.timerLl = Utils.findRequiredViewAsType(source, R.id.timer_ll, "field 'timerLl'", LinearLayout.class);
    target.startTimeRl = Utils.findRequiredViewAsType(source, R.id.start_time_rl, "field 'startTimeRl'", RelativeLayout.class);
    target.endTimeRl = Utils.findRequiredViewAsType(source, R.id.end_time_rl, "field 'endTimeRl'", RelativeLayout.class);
    target.startTimeTv = Utils.findRequiredViewAsType(source, R.id.start_time_tv, "field 'startTimeTv'", TextView.class);
    target.endTimeTv = Utils.findRequiredViewAsType(source, R.id.end_time_tv, "field 'endTimeTv'", TextView.class);
    target.timer2Ll = Utils.findRequiredViewAsType(source, R.id.timer2_ll, "field 'timer2Ll'", LinearLayout.class);
    target.startTime2Rl = Utils.findRequiredViewAsType(source, R.id.start_time2_rl, "field 'startTime2Rl'", RelativeLayout.class);
    target.endTime2Rl = Utils.findRequiredViewAsType(source, R.id.end_time2_rl, "field 'endTime2Rl'", RelativeLayout.class);
    target.startTime2Tv = Utils.findRequiredViewAsType(source, R.id.start_time2_tv, "field 'startTime2Tv'", TextView.class);
    target.endTime2Tv = Utils.findRequiredViewAsType(source, R.id.end_time2_tv, "field 'endTime2Tv'", TextView.class);
    target.okBtn = Utils.findRequiredViewAsType(source, R.id.ok_btn, "field 'okBtn'", Button.class);
    target.cancelBtn = Utils.findRequiredViewAsType(source, R.id.cancel_btn, "field 'cancelBtn'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    IrActivity target = this.target;
    // A second unbind finds target already null and throws instead of passing silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Drops the activity's references to its views; IrActivity code that touches these fields
    // afterwards gets null.
    target.manualIv = null;
    target.timerIv = null;
    target.manualRl = null;
    target.timerRl = null;
    target.timerLl = null;
    target.startTimeRl = null;
    target.endTimeRl = null;
    target.startTimeTv = null;
    target.endTimeTv = null;
    target.timer2Ll = null;
    target.startTime2Rl = null;
    target.endTime2Rl = null;
    target.startTime2Tv = null;
    target.endTime2Tv = null;
    target.okBtn = null;
    target.cancelBtn = null;
  }
}

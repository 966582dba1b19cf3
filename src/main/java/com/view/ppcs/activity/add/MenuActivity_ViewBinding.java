/*
 * ButterKnife binding for MenuActivity. The constructor looks up seven views inside the given
 * view: the animation image, the menu and tip panels, the OK button and the three option rows. It
 * then assigns them to the activity's public fields. The one-argument form uses the window's decor
 * view. unbind nulls each field and the stored target, so a second unbind throws
 * IllegalStateException.
 */
package com.view.ppcs.activity.add;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.view.ppcs.R;

public class MenuActivity_ViewBinding implements Unbinder {
  private MenuActivity target;

  @UiThread
  public MenuActivity_ViewBinding(MenuActivity target) {
    // The decor view contains the whole content layout, so every id below is searched across the
    // screen.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MenuActivity_ViewBinding(MenuActivity target, View source) {
    this.target = target;

    // A missing id or a view of the wrong class throws here, before the activity's initView casts
    // animImg's background.
    target.animImg = Utils.findRequiredViewAsType(source, R.id.anim_img, "field 'animImg'", ImageView.class);
    target.menuLl = Utils.findRequiredViewAsType(source, R.id.menu_ll, "field 'menuLl'", LinearLayout.class);
    target.tipLl = Utils.findRequiredViewAsType(source, R.id.tip_ll, "field 'tipLl'", LinearLayout.class);
    target.okBtn = Utils.findRequiredViewAsType(source, R.id.ok_btn, "field 'okBtn'", Button.class);
    target.wifiBtn = Utils.findRequiredViewAsType(source, R.id.add_wifi_btn, "field 'wifiBtn'", RelativeLayout.class);
    target.onlineBtn = Utils.findRequiredViewAsType(source, R.id.add_online_btn, "field 'onlineBtn'", RelativeLayout.class);
    target.apBtn = Utils.findRequiredViewAsType(source, R.id.add_ap_btn, "field 'apBtn'", RelativeLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MenuActivity target = this.target;
    // Reading the target into a local and then clearing it makes unbind usable once only.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
   this.target = null;

    target.animImg = null;
    target.menuLl = null;
    target.tipLl = null;
    target.okBtn = null;
    target.wifiBtn = null;
    target.onlineBtn = null;
    target.apBtn = null;
  }
}

/*
 * Common base for activities: onCreate applies the status bar style, signals push app start, binds
 * annotated view fields and registers the activity with ActivityManager. The helper methods then
 * fill in a shared top bar by view id. Subclasses must call setContentView before super.onCreate,
 * because binding searches the views already set. The top-bar helpers assume the layout contains
 * those ids, since findViewById returns null otherwise.
 */
package com.view.ppcs.activity.base;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.umeng.message.PushAgent;
import com.view.ppcs.R;
import com.view.ppcs.util.ActivityManager;
import com.view.ppcs.util.StatusBarUtil;
import com.view.ppcs.util.UiUtil;

public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtil.setStatusBarLayoutStyle(this);
        PushAgent.getInstance(getBaseContext()).onAppStart();
        // Binds the fields of the runtime subclass, so an AccPwdActivity gets its EditText and
        // Button fields set here.
        ButterKnife.bind(this);
        ActivityManager.getInstance().addActivity(this);
    }


    @SuppressLint("ResourceType")
    public void setTopBarLine() {
        ImageView topBarLine = findViewById(R.id.top_bar_line);
        topBarLine.setBackgroundColor(getResources().getColor(com.view.ppcs.R.color.line_color));
    }

    /**
     * The signature fits an android:onClick attribute in a layout; it just closes the activity.
     */
    public void back(View v) {
        finish();
    }

    public void setRightTitle(String title) {
        TextView rightTv = findViewById(R.id.right_tv);
        rightTv.setVisibility(View.VISIBLE);
        rightTv.setText(title);
    }

    /**
     * This overloads rather than overrides Activity.setTitle(CharSequence), so only calls with a
     * String argument reach this version, which also colors the top bar line.
     */
    public void setTitle(String title) {
        setTopBarLine();
        TextView titleTv = findViewById(R.id.title);
        titleTv.setText(title);
    }

    public void showRightIcon(int imageResId, View.OnClickListener listener) {
        ImageView rightIv = findViewById(R.id.right_image);
        rightIv.setVisibility(View.VISIBLE);
        rightIv.setOnClickListener(listener);
        UiUtil.setSelectorDrawable(rightIv, getResources().getColor(R.color.line_color), getResources().getColor(R.color.title_blue));
        rightIv.setImageResource(imageResId);
    }


    public void showMsg(Context c, String msg) {
        Toast.makeText(c, msg, Toast.LENGTH_LONG).show();
    }

}

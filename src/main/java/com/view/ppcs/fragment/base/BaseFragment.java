/*
 * Helpers for fragments that share one top-bar layout: they set the title, show or hide the left
 * back icon and label and the right icon and label, and show toasts. Each helper looks up its
 * widget by id inside the view passed in. That view must therefore contain the matching ids
 * (title, back, left_tv, right_image, right_tv, top_bar_line), or findViewById returns null and
 * the call throws. No state is held here: text, visibility and listeners stay on the widgets
 * themselves.
 */
package com.view.ppcs.fragment.base;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.view.ppcs.R;
import com.view.ppcs.util.UiUtil;

public class BaseFragment extends Fragment {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }


    @SuppressLint("ResourceType")
    public void setTopBarLine(View view){
        ImageView topBarLine = view.findViewById(R.id.top_bar_line);
        topBarLine.setBackgroundColor(getResources().getColor(R.color.line_color));
    }

    public void back(View view){
        // Closes the whole hosting activity, not just this fragment.
        getActivity().finish();
    }

    public void setTitle(String title, View view){
        TextView title_tv = view.findViewById(R.id.title);
        title_tv.setText(title);
        setTopBarLine(view);
    }


    public void showLeftIcon(View view){
        ImageView back = view.findViewById(R.id.back);
        back.setVisibility(View.VISIBLE);
    }


    public void hiddenLeftIcon(View view){
        ImageView back = view.findViewById(R.id.back);
        back.setVisibility(View.GONE);
    }

    public void showLeftTitle(View view){
        TextView left_tv = view.findViewById(R.id.left_tv);
        left_tv.setVisibility(View.VISIBLE);
    }

    public void hiddenLeftTitle(View view){
        TextView left_tv = view.findViewById(R.id.left_tv);
        left_tv.setVisibility(View.GONE);
    }

    public void  showRightIcon(View view){
        ImageView image = view.findViewById(R.id.right_image);
        image.setVisibility(View.VISIBLE);
    }

    /**
     * Besides showing the icon, this attaches the click listener and passes line_color and
     * pressColor to UiUtil.setSelectorDrawable before setting the image resource.
     */
    public void  showRightIcon(View view, int resourse, View.OnClickListener onClickListener, int pressColor){
        ImageView image = view.findViewById(R.id.right_image);
        image.setVisibility(View.VISIBLE);
        image.setOnClickListener(onClickListener);
        UiUtil.setSelectorDrawable(image, getResources().getColor(R.color.line_color), pressColor);
        image.setImageResource(resourse);
    }


    /**
     * color is passed straight to setTextColor, so it must be a resolved ARGB value, not a color
     * resource id.
     */
    public void showLeftTitle(View view, String content, View.OnClickListener onClickListener, int color){
        TextView left_tv = view.findViewById(R.id.left_tv);
        left_tv.setVisibility(View.VISIBLE);
        left_tv.setOnClickListener(onClickListener);
        left_tv.setText(content);
        left_tv.setTextColor(color);
    }

    public void  hiddenRightIcon(View view){
        ImageView image = view.findViewById(R.id.right_image);
        image.setVisibility(View.GONE);
    }


    public void  showRightTitle(View view, String title, View.OnClickListener onClickListener, int color){
        TextView right_tv = view.findViewById(R.id.right_tv);
        right_tv.setVisibility(View.VISIBLE);
        right_tv.setOnClickListener(onClickListener);
        right_tv.setText(title);
        right_tv.setTextColor(color);
    }

    public void  hiddenRightTitle(View view){
        TextView right_tv = view.findViewById(R.id.right_tv);
        right_tv.setVisibility(View.GONE);
    }

    public void showMsg(Context context, String str){
        // Uses the given context rather than the fragment's, so it can be called before the
        // fragment is attached.
        Toast toast = Toast.makeText(context, str, Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Changes only the text; if the label is GONE it stays hidden, so call showRightTitle first.
     */
    public void setRightTitle(String content, View view){
        TextView tv = view.findViewById(R.id.right_tv);
        tv.setText(content);
    }

    public void setLeftTitle(String content, View view){
        // Same as setRightTitle: only the text changes, visibility is left as it is.
        TextView tv = view.findViewById(R.id.left_tv);
        tv.setText(content);
    }
}

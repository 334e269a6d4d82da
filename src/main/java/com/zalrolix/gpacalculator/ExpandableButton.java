/*
 * Implements a flat, left-aligned button that toggles the visibility of one attached view. It
 * swaps its label between an expand text prefixed with an open circle and a collapse text prefixed
 * with a filled circle. The attached view must be set with setChildView before the first click,
 * resetState or state restore, because each of them touches it. Label texts can come from custom
 * XML attributes, from setTextStates or from saved instance state, and buttonState alone decides
 * which one is shown.
 */
package com.zalrolix.gpacalculator;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

public class ExpandableButton extends AppCompatButton {
    public String expand = "Click here to expand";
    public String collapse = "Click here to collapse";
    public boolean buttonState;
    private View view;

    public ExpandableButton(Context context) {
        this(context, null);
    }

    public ExpandableButton(final Context context, AttributeSet attrs) {
        super(context, attrs);

        int padding = (int) getResources().getDimension(R.dimen.padding_large);
        setPadding(padding, 0, padding, 0);
        setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        setBackgroundResource(R.drawable.button_material_flat);
        setText("○ " + expand);

        // setAllCaps exists only from API 14, so older versions skip the call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            setAllCaps(false);

        setOnClickListener(new onClickListener());

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ExpandableButton);

        String expandText = ta.getString(R.styleable.ExpandableButton_expand_text);
        String collapseText = ta.getString(R.styleable.ExpandableButton_collapse_text);

        ta.recycle();

        // Each override re-runs setTextStates so the visible label shows the XML text at once;
        // when both attributes are given, the second call refreshes with both values.
        if (expandText != null) {
            expand = expandText;
            setTextStates(expand, collapse);
        }

        if (collapseText != null) {
            collapse = collapseText;
            setTextStates(expand, collapse);
        }
    }

    public void setChildView(View view) {
        this.view = view;

        int margin = (int) getResources().getDimension(R.dimen.padding_large);
        // The cast needs the child to already carry LinearLayout.LayoutParams; any other params
        // type makes it throw ClassCastException.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view.getLayoutParams();
        lp.leftMargin = margin;
        lp.rightMargin = margin;
        view.setLayoutParams(lp);
    }

    public void setTextStates(String text) {
        expand = text;
        collapse = text;
        if (buttonState)
            setText("● " + collapse);
        else
            setText("○ " + expand);
    }

    public void setTextStates(String expand, String collapse) {
        this.expand = expand;
        this.collapse = collapse;
        if (buttonState)
            setText("● " + collapse);
        else
            setText("○ " + expand);
    }

    /**
     * Collapses through performClick so the flag, the label and the child visibility change
     * together, then forces the child hidden in either case.
     */
    public void resetState() {
        if (isExpanded())
            this.performClick();
        setVisibility(VISIBLE);
        view.setVisibility(GONE);
    }

    private void toggleViewVisibility(View v) {
        if (v.getVisibility() == GONE)
            v.setVisibility(VISIBLE);
        else
            v.setVisibility(GONE);
    }

    public boolean isExpanded() {
        return buttonState;
    }

    private class onClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            if (!buttonState)
                setText("● " + collapse);
            else
                setText("○ " + expand);
            // The flag flips after the label is picked, so testing the old state selects the text
            // for the new one.
            buttonState = !buttonState;
            toggleViewVisibility(view);
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        Parcelable superState = super.onSaveInstanceState();
        bundle.putParcelable("superState", superState);
        bundle.putBoolean("isExpanded", buttonState);
        bundle.putString("expand", expand);
        bundle.putString("collapse", collapse);

        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // A saved expanded state is replayed with one click, which expands from the freshly built
        // collapsed state and shows the child. The saved labels are applied afterwards so the
        // label matches the restored flag.
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            if (bundle.getBoolean("isExpanded"))
                performClick();
            setTextStates(bundle.getString("expand"), bundle.getString("collapse"));
            // Only the unwrapped super state reaches the parent class, which reads its own format
            // rather than this Bundle.
            state = bundle.getParcelable("superState");
        }

        super.onRestoreInstanceState(state);
    }
}

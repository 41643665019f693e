/*
 * Shows a checkbox preference whose title may wrap onto several lines instead of being cut to one.
 * The title view is looked up after the normal binding and changed in place.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Whale;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {
    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }


    /**
     * Declared final, so subclasses cannot replace the title handling.
     */
    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        TextView titleView = (TextView) holder.findViewById(android.R.id.title);
        // The title view is looked up by the framework id and may be absent from a custom layout,
        // so it is only changed when found.
        if (titleView != null) {

            titleView.setSingleLine(false);
        }
    }
}

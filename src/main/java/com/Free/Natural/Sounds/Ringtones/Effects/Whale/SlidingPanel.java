/*
 * A LinearLayout that, when told to hide while shown, plays a fade animation loaded from resources
 * and hides only once that animation ends. The constructor reads the fade length from the layout
 * attributes and attaches a listener that calls back into setVisibility. The animating flag lets
 * that second call skip the fade and go straight to the real hide.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Whale;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    
private boolean animating;
    
private Animation fadeAnimation;
    
private int animationDuration;
    
Animation.AnimationListener animationListener;
    static class SavedState extends BaseSavedState {
        int savedValue;

        private SavedState(Parcel parcel) {
            super(parcel);
            // Fields are read back in the order writeToParcel wrote them: the superclass state
            // first, then this int.
            this.savedValue = parcel.readInt();
        }

        SavedState(Parcel parcel, byte ignored) {
            this(parcel);
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            super.writeToParcel(parcel, flags);
            parcel.writeInt(this.savedValue);
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator() {

			@Override
			public Object createFromParcel(Parcel parcel) {
				// Goes through the byte-tagged constructor, which only forwards to the private
				// one.
				return new SavedState(parcel, (byte) 0);
			}

			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
        };

		}

    public SlidingPanel(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.animating = false;
        this.fadeAnimation = null;
        this.animationDuration = 300;
        this.animationListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                SlidingPanel.this.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        };

        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.SlidingPanel, 0, 0);
        // Falls back to 300, the same as the field default. The array is recycled straight after
        // and must not be read again.
        this.animationDuration = typedArray.getInt(R.styleable.SlidingPanel_fadeDuration, 300);
        typedArray.recycle();
        // The resource animation's own duration is replaced by the attribute value. The listener
        // is attached so the end of the fade triggers the hide.
        this.fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
        this.fadeAnimation.setDuration(this.animationDuration);
        this.fadeAnimation.setAnimationListener(this.animationListener);
    }

    /**
     * Hiding a shown panel fades it out first; the listener then hides it for real.
     */
    @Override
    public void setVisibility(int visibility) {
        // Example: a visible panel gets setVisibility(GONE), which sets animating and starts the
        // fade. When the fade ends, the listener's second GONE call fails this test because
        // animating is true, so it falls through to the real hide.
        if (visibility == View.GONE && getVisibility() == View.VISIBLE && !this.animating) {
            this.animating = true;
            startAnimation(this.fadeAnimation);
            return;
        }
        // Every call that does not start a fade clears the flag, the listener's included, so the
        // next hide of a shown panel fades again.
        this.animating = false;
        super.setVisibility(visibility);
    }
}

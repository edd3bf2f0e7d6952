/*
 * An ImageView that tints its image from a ColorStateList. The list comes from a styleable
 * attribute or from setColorFilter, and on each drawable state change the color matching the
 * view's current state is applied.
 */
package utils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.modsforminecraft.mcpeaddons.R;

public class TintableImageView extends AppCompatImageView {
    private ColorStateList tintList;

    /**
     * Reads no attributes, so tintList stays null until setColorFilter supplies one.
     */
    public TintableImageView(Context context) {
        super(context);
    }

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadAttributes(context, attrs, defStyle);
    }

    private void loadAttributes(Context context, AttributeSet attrs, int defStyle) {
        // Index 0 of R.styleable.TintableImageView is read as the tint list. It is null when the
        // attribute is absent.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TintableImageView,
                defStyle, 0);
        tintList = a.getColorStateList(0);
        a.recycle();
    }

    private void applyTint() {
        // A state not covered by the list falls back to color 0.
        setColorFilter(tintList.getColorForState(getDrawableState(),0));
    }

    @Override
    public void drawableStateChanged() {
        super.drawableStateChanged();

        // Lists that are not stateful are not reapplied, since their color does not change with
        // state.
        if (tintList != null && tintList.isStateful())
            applyTint();
    }

    /**
     * Stores the list for later state changes and applies the color for the current state right
     * away.
     */
    public void setColorFilter(ColorStateList color) {
        this.tintList = color;
        super.setColorFilter(tintList.getColorForState(getDrawableState(),0));
    }
}

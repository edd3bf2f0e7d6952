/*
 * A TextView whose links respond to taps while other touches are left unconsumed for its parent.
 * LinkTouchMovementMethod maps a touch to a character offset, selects a link on ACTION_DOWN, fires
 * its ClickableSpan on ACTION_UP and sets the view's linkClicked flag. onTouchEvent then returns
 * that flag whenever consumeTouch is on. setTextViewHTML loads HTML as spanned text.
 */
package utils;

import android.content.Context;
import android.text.Html;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.method.Touch;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

public class TextViewFixTouchConsume extends AppCompatTextView {
    boolean consumeTouch = true;//consume onTouch to listen on links otherwise work as a normal text on touch

    public TextViewFixTouchConsume(Context context) {
        super(context);
    }

    public TextViewFixTouchConsume(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextViewFixTouchConsume(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Reports no focusable content, even when the text holds links.
     */
    @Override
    public boolean hasFocusable() {
        return false;
    }

    /**
     * linkClicked is cleared on every event, then super passes the touch to the movement method.
     * While consumeTouch is true, only a touch on a link is consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        linkClicked = false;
        boolean handled = super.onTouchEvent(event);
        if (consumeTouch) {
            return linkClicked;
        } else {
            return handled;
        }
    }

    /**
     * Written only by LinkTouchMovementMethod, so it stays false unless that is the view's
     * movement method.
     */
    boolean linkClicked;

    public static class LinkTouchMovementMethod extends LinkMovementMethod {
        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer,
                                    MotionEvent event) {
            int action = event.getAction();

            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
                int x = (int) event.getX();
                int y = (int) event.getY();

                // Turns view coordinates into layout coordinates by removing padding and adding
                // scroll. For example, a tap at x 50 with left padding 10 and scrollX 0 lands at
                // 40.
                x -= widget.getTotalPaddingLeft();
                y -= widget.getTotalPaddingTop();

                x += widget.getScrollX();
                y += widget.getScrollY();

                Layout layout = widget.getLayout();
                int line = layout.getLineForVertical(y);
                int off = layout.getOffsetForHorizontal(line, x);

                // The zero-width range picks the spans covering the tapped offset, and only the
                // first of them is used.
                ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);

                if (link.length != 0) {
                    if (action == MotionEvent.ACTION_UP) {
                        link[0].onClick(widget);
                    } else if (action == MotionEvent.ACTION_DOWN) {
                        Selection.setSelection(buffer, buffer.getSpanStart(link[0]), buffer.getSpanEnd(link[0]));
                    }
                    if (widget instanceof TextViewFixTouchConsume) {
                        ((TextViewFixTouchConsume) widget).linkClicked = true;
                    }
                    return true;
                } else {
                    // A tap off any link clears the selection and hands the event to Touch, but
                    // returns false so the touch is not claimed.
                    Selection.removeSelection(buffer);
                    Touch.onTouchEvent(widget, buffer, event);
                    return false;
                }
            }
            // Actions other than down and up, such as moves, go straight to Touch.
            return Touch.onTouchEvent(widget, buffer, event);
        }

        static LinkTouchMovementMethod instance;

        /**
         * A single shared instance, created on the first call.
         */
        public static LinkTouchMovementMethod getInstance() {
            if (instance == null) {
                instance = new LinkTouchMovementMethod();
            }

            return instance;
        }
    }

    /**
     * Wraps the parsed HTML in a SpannableStringBuilder, so the text that is set is a mutable
     * Spannable carrying the HTML's spans.
     */
    public void setTextViewHTML(String html) {
        CharSequence sequence = Html.fromHtml(html);
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
        setText(strBuilder);
    }
}

/*
 * Builds the view's text from a list of pieces appended in order. A ClickSpanModel piece gets a
 * ClickableSpan over exactly its characters, and a tap on it calls the SpanClickListener with that
 * piece's list index; other pieces stay plain text. Taps only reach the spans because of the
 * LinkMovementMethod set after building.
 */
package com.android.jsbcmasterapp.view;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.android.jsbcmasterapp.Res;

import java.util.List;

/**
 * TextView whose text is built from pieces: plain ones and clickable ones. A tap on a clickable
 * piece reports that piece's index in the list.
 */
public class SpanTextView extends TextView {

    public SpanTextView(Context context) {
        super(context);
    }

    public SpanTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SpanTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public static class BaseSpanModel {
        private String content;

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }
    }

    public static class TextSpanModel extends BaseSpanModel {
    }

    public static class ClickSpanModel extends BaseSpanModel {
    }

    public interface SpanClickListener {
        void OnClickListener(int index);
    }

    /**
     * Replaces the text with the pieces of list; clickable pieces are drawn in the link colour.
     */
    public void setText(List<BaseSpanModel> list, final SpanClickListener listener) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        // Looked up once per call and captured by every span built in this call.
        final int linkColor = Res.getColor("dialogs_red");
        for (int i = 0; i < list.size(); i++) {
            BaseSpanModel model = list.get(i);
            // The builder's length before appending is where this piece starts, so the span covers
            // only its characters; e.g. pieces "ab" and "cd" put the second piece's span at 2..4.
            int start = builder.length();
            // A null content appends nothing, so the following pieces' offsets are unaffected.
            builder.append(model.getContent() == null ? "" : model.getContent());
            if (model instanceof ClickSpanModel) {
                // A per-iteration copy for the anonymous class. The index counts plain pieces too,
                // so it is the position in the whole list, not among clickable pieces.
                final int index = i;
                builder.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        if (listener != null) {
                            listener.OnClickListener(index);
                        }
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        ds.setColor(linkColor);
                        ds.setUnderlineText(false);
                    }
                }, start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        // Without this movement method, taps on a ClickableSpan are never dispatched to onClick.
        setMovementMethod(LinkMovementMethod.getInstance());
        // A transparent highlight hides the tint that would otherwise cover a tapped span.
        setHighlightColor(Color.TRANSPARENT);
        setText(builder);
    }
}

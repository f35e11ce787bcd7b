/*
 * Truncates its text to getMaxLines() lines with a trailing "...", removing whole words at spaces.
 * onTextChanged saves each externally set text as fullText and marks the view dirty, and
 * setMaxLines marks it too; onDraw then runs ellipsizeText before drawing. ellipsizeText wraps the
 * full text with a StaticLayout at the content width and shortens it if it is too long. It writes
 * the result back with updatingText set, so its own setText is not taken for new text.
 */
package com.cydalin.geo.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class EllipsisTextView extends AppCompatTextView {

    private final List listeners = new ArrayList();
    /**
     * True only while ellipsizeText calls setText, so fullText keeps the untruncated original.
     */
    private boolean updatingText;
    private String fullText;
    /**
     * Line limit returned by getMaxLines; 2 unless setMaxLines sets it.
     */
    private int lineLimit;
    private float spacingMultiplier;
    private float spacingAdd;
    /**
     * Set when the text or the limit changes; onDraw clears it by re-truncating.
     */
    private boolean pendingEllipsize;
    private boolean ellipsized;

    public EllipsisTextView(Context context) {
        super(context);
        spacingMultiplier = 1.0F;
        spacingAdd = 0.0F;
        // The zero check keeps any limit that setMaxLines stored while the superclass constructor
        // ran.
        if (lineLimit == 0) {
            lineLimit = 2;
        }
    }

    public EllipsisTextView(Context context, AttributeSet atts) {
        super(context, atts);
        spacingMultiplier = 1.0F;
        spacingAdd = 0.0F;
        if (lineLimit == 0) {
            lineLimit = 2;
        }
    }

    public EllipsisTextView(Context context, AttributeSet atts, int defStyle) {
        super(context, atts, defStyle);
        spacingMultiplier = 1.0F;
        spacingAdd = 0.0F;
        if (lineLimit == 0) {
            lineLimit = 2;
        }
    }

    /**
     * Wraps the text as the view would, at its current content width with the same paint and
     * spacing, so line counts match what is drawn.
     */
    private Layout buildLayout(String text) {
        return new StaticLayout(text, getPaint(), getWidth() - getPaddingLeft() - getPaddingRight(), android.text.Layout.Alignment.ALIGN_NORMAL, spacingMultiplier, spacingAdd, false);
    }

    private void ellipsizeText() {
        int lineLimit = getMaxLines();
        boolean textChanged = false;
        String newFullText = null;
        newFullText = fullText;

        Layout layout;
        StringBuilder shortenedTextBuilder;
        int end;
        // A limit of -1 skips truncation.
        if (lineLimit != -1 && (layout = buildLayout(newFullText)).getLineCount() > lineLimit) {
            // Offset just past the last allowed line: with a limit of 2, this is the end of the
            // second line.
            end = layout.getLineEnd(lineLimit - 1);
            String shortenedText = fullText.substring(0, end).trim();

                // 逐个去掉末尾的单词，直到加上省略号后不超过行数限制
                for (layout = buildLayout(shortenedText + "..."); layout.getLineCount() > lineLimit; layout = buildLayout(shortenedText + "...")) {
                    // Each pass drops the last word. When no space is left, the remaining text is
                    // kept as it is.
                    end = shortenedText.lastIndexOf(' ');
                    if (end == -1) {
                        break;
                    }

                    shortenedText = shortenedText.substring(0, end);
                }
            shortenedTextBuilder = new StringBuilder(shortenedText);
            shortenedTextBuilder.append("...");

            textChanged = true;
            newFullText = shortenedTextBuilder.toString();
        }

        // updatingText is reset in finally, so an exception from setText cannot leave
        // onTextChanged ignoring later text.
        if (!newFullText.equals(getText())) {
            updatingText = true;

            try {
                setText(newFullText);
            } finally {
                updatingText = false;
            }
        }

        // ellipsized records whether the shown text is truncated.
        boolean differentEllipsis = textChanged != ellipsized;
        pendingEllipsize = false;
        if (differentEllipsis) {
            ellipsized = textChanged;
        }

        if (differentEllipsis) {
            Iterator iterator = listeners.iterator();
            if (iterator.hasNext()) {
                iterator.next();
                throw new NullPointerException();
            }
        }

    }

    @Override
    public int getMaxLines() {
        // Returns the cached value, so ellipsizeText uses the limit given to setMaxLines.
        return this.lineLimit;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (pendingEllipsize) {
            // Turns off platform ellipsizing through super, because this class's setEllipsize
            // ignores calls; only ellipsizeText shortens the text.
            super.setEllipsize(null);
            this.ellipsizeText();
        }

        super.onDraw(canvas);
    }

    @Override
    protected void onTextChanged(CharSequence s, int start, int before, int after) {
        super.onTextChanged(s, start, before, after);
        if (!updatingText) {
            this.fullText = s.toString();
            pendingEllipsize = true;
        }

    }

    @Override
    public void setEllipsize(TextUtils.TruncateAt where) {
    }

    @Override
    public void setLineSpacing(float add, float mult) {
        // Stored so buildLayout measures with the same spacing the view draws with.
        spacingAdd = add;
        spacingMultiplier = mult;
        super.setLineSpacing(add, mult);
    }

    @Override
    public void setMaxLines(int maxLines) {
        super.setMaxLines(maxLines);
        this.lineLimit = maxLines;
        // Truncation is redone at the next draw.
        pendingEllipsize = true;
    }
}

/*
 * Shows text cut to a maximum number of lines, ending in "..." at a word boundary, and tells
 * listeners when the cut state flips. Text changes and setMaxLines only mark the view as needing
 * work; the trimming itself runs in onDraw. It measures candidate strings with a StaticLayout
 * built from the current paint, the content width and the stored line spacing, then writes the
 * result back through setText while fullText keeps the untrimmed string.
 */
package com.sellalin.common.widget;

import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class EllipsizingTextView extends TextView {

    public static interface EllipsizeListener {
        public void onEllipsizeChanged(boolean isEllipsized);
    }

    private List<EllipsizeListener> listeners = new ArrayList<EllipsizeListener>();
    private boolean updatingText;

    private String fullText;
    private boolean needsEllipsize;
    private boolean ellipsized;

    /**
     * -1 means no limit, so applyEllipsis leaves the text whole.
     */
    private int maxLines = -1;

    private float lineSpacingMultiplier;
    private float lineSpacingExtra;

    @Override
    public void setMaxLines(int maxLines) {
        super.setMaxLines(maxLines);

        this.maxLines = maxLines;
        needsEllipsize = true;
    }

    @Override
    public int getMaxLines() {
        return maxLines;
    }

    @Override
    public void setLineSpacing(float add, float mult) {
        // Stored because buildLayout must measure with the same spacing the view draws with.
        this.lineSpacingMultiplier = mult;
        this.lineSpacingExtra = add;

        super.setLineSpacing(add, mult);
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start, final int before, final int after) {
        super.onTextChanged(text, start, before, after);

        // Skipped while applyEllipsis sets the shortened text, so fullText keeps the original.
        if (!updatingText) {
            fullText = text.toString();
            needsEllipsize = true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (needsEllipsize) {
            // Calls the superclass directly because this class's own setEllipsize ignores every
            // call.
            super.setEllipsize(null);
            applyEllipsis();
        }

        super.onDraw(canvas);
    }

    private void applyEllipsis() {
        int maxLines = getMaxLines();
        String newText = fullText;
        boolean textChanged = false;

        if (maxLines != -1) {
            Layout layout = buildLayout(newText);

            if (layout.getLineCount() > maxLines) {
                textChanged = true;

                String trimmedText = fullText.substring(0, layout.getLineEnd(maxLines - 1)).trim();
                while (buildLayout(trimmedText + "...").getLineCount() > maxLines) {
                    int lastSpace = trimmedText.lastIndexOf(' ');
                    if (lastSpace == -1) {
                        break;
                    }
                    trimmedText = trimmedText.substring(0, lastSpace);
                }
                newText = trimmedText + "...";
            }
        }

        if (!newText.equals(getText())) {
            updatingText = true;
            try {
                setText(newText);
            } finally {
                updatingText = false;
            }
        }

        needsEllipsize = false;

        // Listeners hear only a change of state, not every redraw.
        if (textChanged != ellipsized) {
            ellipsized = textChanged;

            for (EllipsizeListener listener : listeners) {
                listener.onEllipsizeChanged(textChanged);
            }
        }
    }

    @Override
    public void setEllipsize(TextUtils.TruncateAt where) {
        // Ellipsize settings are not respected
    }

    private Layout buildLayout(String text) {
        return new StaticLayout(text, getPaint(), getWidth() - getPaddingLeft() - getPaddingRight(), Layout.Alignment.ALIGN_NORMAL,
                lineSpacingMultiplier, lineSpacingExtra, false);
    }

    protected EllipsizingTextView() {
        super(null);
    }

}

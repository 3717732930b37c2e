/*
 * Draws text as wrapped lines with a horizontal rule along the top and bottom edges, using one
 * static Paint shared by every instance. setFontSize builds that Paint and the shared line
 * metrics, so it has to run before any instance is measured or drawn. setText splits the string at
 * its first CRLF into a header and a body and drops the cached lines. onMeasure then rebuilds the
 * cache by wrapping each part to the available width, and onDraw paints the cached lines.
 */
package lib3c.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import java.util.ArrayList;

public class lib3c_log_view extends AppCompatImageView {
    /**
     * Pixel pitch of one text line, shared by all instances. It sets both the drawn line spacing
     * and the measured height.
     */
    public static float textHeight;
    /**
     * Distance from the top of a line to its baseline. FontMetrics.top is negative, so it is
     * negated here.
     */
    private static float textBaseline;
    private static Paint painter;
    private int color = 0;

    private String headerText = null;
    private String innerText = null;

    /**
     * Cached wrapped lines, header first and body after. Null means onMeasure must rebuild them,
     * and onDraw reads them without a null check.
     */
    private String[] splitText = null;

    public lib3c_log_view(Context context) {
        super(context);

    }

    public static void setFontSize(Context context, float size) {
        Context ctx = context.getApplicationContext();
        if (ctx == null) return;
        float density = ctx.getResources().getDisplayMetrics().density;
        painter = new Paint();
        painter.setTextSize(density * size);
        painter.setColor(0xFFCCCCCC);
        painter.setAntiAlias(true);
        Paint.FontMetrics metrics = new Paint.FontMetrics();
        painter.getFontMetrics(metrics);
        // For example, top -20, bottom 5 and leading 0 give a 25 px line with its baseline 20 px
        // down.
        textHeight = metrics.leading + metrics.bottom - metrics.top;
        textBaseline = -metrics.top;
    }

    public void setTextSize(float v) {
    }

    /**
     * Rejoins the two parts with the same CRLF that setText split on. With no body it returns the
     * header alone, which is null before any setText.
     */
    public String getText() {
        if (innerText != null)
            return headerText + "\r\n" + innerText;
        else
            return headerText;
    }

    /**
     * Splits at the first CRLF only, so "a\r\nb\r\nc" gives header "a" and body "b\r\nc". The
     * remaining CRLF stays inside the body text. v must not be null.
     */
    public void setText(String v) {
        int crlf = v.indexOf("\r\n");
        if (crlf != -1) {
            headerText = v.substring(0, crlf);
            innerText = v.substring(crlf + 2);
        } else {
            headerText = v;
            innerText = null;
        }
        // Clearing the cache makes the next onMeasure wrap the new text.
        splitText = null;
        requestLayout();
    }

    public void setTextColor(int color) {
        this.color = color;
    }

    public int getTextColor() {
        return color;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // The Paint is shared, so a custom color is put back afterwards to keep other instances
        // gray. A color of 0 means the default gray.
        int oldColor = painter.getColor();
        if (color != 0) {
            painter.setColor(color);
        }
        for (int pos = 0; pos < splitText.length; pos++) {
            // Line n sits at y = n * textHeight + textBaseline.
            canvas.drawText(splitText[pos], 0, textHeight*pos + textBaseline , painter);
        }
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        // The rules use the same color as the text.
        canvas.drawLine(0, 0, w, 0, painter);
        canvas.drawLine(0, h, w, h, painter);
        if (color != 0) {
            painter.setColor(oldColor);
        }
    }

    /**
     * Returns an empty list for null text and a single entry when the text fits. Otherwise
     * breakText repeatedly takes the longest prefix that fits in maxw.
     */
    private ArrayList<String> splitter(String text, int maxw) {
        ArrayList<String> list = new ArrayList<>();
        if (text != null) {
            int w = (int) painter.measureText(text);
            if (w > maxw) {
                int start = 0;
                while (start < text.length()) {
                    // fit as many characters as possible into the width
                    int count = painter.breakText(text, start, text.length(), true, maxw, null);
                    list.add(text.substring(start, start + count));
                    // When not even one character fits, breakText returns 0. An empty line is then
                    // added and that character is skipped, so the loop still ends.
                    start += (count != 0 ? count : 1);
                }
            } else {
                list.add(text);
            }
        }
        return list;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxw = MeasureSpec.getSize(widthMeasureSpec);
        int maxh = MeasureSpec.getSize(heightMeasureSpec);
        // The cache is reused across measure passes and is rebuilt only after setText clears it.
        if (splitText == null) {
            ArrayList<String> list = splitter(headerText, maxw);
            if (innerText != null)
                list.addAll(splitter(innerText, maxw));
            splitText = list.toArray(new String[0]);
        }
        int specmodeh = MeasureSpec.getMode(heightMeasureSpec);

        //Decide height
        int height;
        switch (specmodeh) {
            case MeasureSpec.UNSPECIFIED:
            case MeasureSpec.AT_MOST:
                // The wrapped content height ignores any AT_MOST limit, e.g. 3 lines at 25 px give
                // 75.
                height = (int) (splitText.length * textHeight);
                break;
            case MeasureSpec.EXACTLY:
            default:
                height = maxh;
                break;
        }
        // The width is always the full size from the spec.
        setMeasuredDimension(maxw, height);
    }
}

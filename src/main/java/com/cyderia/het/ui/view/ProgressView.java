/*
 * Draws a round progress indicator in layers: a disc in the ring colour, then a pie wedge in the
 * progress colour sweeping clockwise from the top. A smaller centre disc then covers all but a
 * band ringWidth pixels wide, and centred text goes on top. Colours, ring width and text size come
 * from XML attributes with defaults. setProgress stores the value and text, then invalidates so
 * draw repaints.
 */
package com.cyderia.het.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.cyderia.het.R;

public class ProgressView extends View {
    /**
     * progress is read against this maximum: 50 gives a sweep of 360 * 50 / 100 = 180 degrees.
     */
    private static final int MAX_PROGRESS = 100;

    private int progress = 0;
    private String text = "";

    private Paint ringPaint;
    private Paint ringProgressPaint;
    private Paint centerPaint;
    private Paint textPaint;

    private int ringWidth;
    private int ringColor;
    private int ringProgressColor;
    private int centerColor;
    private int textColor;
    private int textSize;


    public ProgressView(Context context) {
        this(context, null);
    }

    public ProgressView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ProgressView);
        // The fallbacks are raw pixels, not dp: without the attributes the ring is 10 px wide and
        // the text 12 px.
        ringWidth = typedArray.getDimensionPixelSize(R.styleable.ProgressView_ringWidth, 10);
        ringColor = typedArray.getColor(R.styleable.ProgressView_ringColor, ContextCompat.getColor(getContext(), R.color.colorPrimary));
        ringProgressColor = typedArray.getColor(R.styleable.ProgressView_ringProgressColor, ContextCompat.getColor(getContext(), R.color.colorBackground));
        centerColor = typedArray.getColor(R.styleable.ProgressView_centerColor, ContextCompat.getColor(getContext(), R.color.colorBackground));
        textColor = typedArray.getColor(R.styleable.ProgressView_textColor, ContextCompat.getColor(getContext(), R.color.colorPrimary));
        textSize = typedArray.getDimensionPixelSize(R.styleable.ProgressView_textSize, 12);
        // Every value is copied into a field before recycling, because the TypedArray must not be
        // read afterwards.
        typedArray.recycle();

        // Paints are built once from these colours, so changing a colour field later would not
        // change what is drawn.
        initPaint();
    }


    private void initPaint() {
        ringPaint = new Paint();
        ringPaint.setColor(ringColor);
        ringPaint.setAntiAlias(true);
        ringPaint.setStyle(Paint.Style.FILL);

        ringProgressPaint = new Paint();
        ringProgressPaint.setColor(ringProgressColor);
        ringProgressPaint.setAntiAlias(true);
        ringProgressPaint.setStyle(Paint.Style.FILL);

        centerPaint = new Paint();
        centerPaint.setColor(centerColor);
        centerPaint.setAntiAlias(true);
        centerPaint.setStyle(Paint.Style.FILL);

        textPaint = new Paint();
        textPaint.setColor(textColor);
        textPaint.setTextSize(textSize);
        textPaint.setAntiAlias(true);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        int width = getWidth(), height = getHeight();

        // 绘制圆环
        int ring = width >= height ? height : width;
        // The smaller side is the diameter and the circle sits at the top-left: in a 200x100 view
        // the ring is 100 and the disc is centred at (50,50).
        canvas.drawCircle(ring / 2, ring / 2, ring / 2, ringPaint);

        // 绘制进度
        RectF rectF = new RectF(0, 0, ring, ring);
        int startAngle = 270;
        // Integer arithmetic truncates: progress 33 gives 360 * 33 / 100 = 118 degrees.
        int sweepAngle = 360 * progress / MAX_PROGRESS;
        // Angle 270 is the top, because angles run clockwise from three o'clock. useCenter true
        // draws a filled wedge whose inner part the centre disc then hides, leaving an arc band.
        canvas.drawArc(rectF, startAngle, sweepAngle, true, ringProgressPaint);

        // It must be drawn after the wedge so it covers the wedge's inner part; the visible band
        // is ringWidth pixels wide.
        canvas.drawCircle(ring / 2, ring / 2, ring / 2 - ringWidth, centerPaint);


        // 绘制文字
        Rect rect = new Rect(0, 0, ring, ring);
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        float top = fontMetrics.top;//为基线到字体上边框的距离
        float bottom = fontMetrics.bottom;//为基线到字体下边框的距离
        // top is negative and bottom positive, so subtracting their average moves the baseline to
        // centre the text box: top -12 and bottom 3 give centerY + 6 - 1.5.
        int baseLineY = (int) (rect.centerY() - top/2 - bottom/2);//基线中间点的y轴计算公式
        canvas.drawText(text, rect.centerX(), baseLineY, textPaint);
    }

    /**
     * 设置进度
     */
    public void setProgress(int progress, String text){
        this.progress = progress;
        this.text = text;

        invalidate();
    }

    /**
     * 设置进度
     */
    public void setProgress(int progress){
        this.progress = progress;
        // Progress 42 shows as "42 %".
        this.text = progress + " %";

        invalidate();
    }
}

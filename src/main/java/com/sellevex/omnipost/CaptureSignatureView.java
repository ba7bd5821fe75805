/*
 * A touch-drawing view for signatures or marks on an optional background image. While a finger
 * moves, a stroke builds in _Path and onDraw draws it live. On lift, the stroke is drawn onto an
 * offscreen bitmap, which is either blank or a scaled copy of the background. HasInit switches
 * onDraw from showing only the background to white paper plus the bitmap plus the live stroke, and
 * ClearCanvas resets both. getBytes and getBitmap capture the parent view, not just this one, as
 * an image.
 */
package com.sellevex.omnipost;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;

public class CaptureSignatureView extends View {
    private Bitmap _Bitmap;
    /**
     * When set, strokes are red and the offscreen bitmap is a stretched copy of this image.
     */
    private Bitmap _BackGround;
    private Canvas _Canvas;
    private Path _Path;
    private Paint _BitmapPaint;
    private Paint _paint;
    /**
     * A finger move smaller than 4 px on both axes is ignored, which smooths out jitter.
     */
    private float TouchTolerance = 4;
    private float LineThickness = 8;
    /**
     * The last accepted point, used as the control point for the next curve segment.
     */
    private float _mX, _mY;
    /**
     * Becomes true on the first touch and stays true until ClearCanvas.
     */
    private Boolean HasDrawing = false;
    /**
     * False until the first touch; until then onDraw shows only the background.
     */
    private Boolean HasInit = false;

    public CaptureSignatureView(Context context, AttributeSet attrs, Bitmap bg) {
        super(context, attrs);

        _BackGround = bg;

        _Path = new Path();
        _BitmapPaint = new Paint(Paint.DITHER_FLAG);

        _paint = new Paint();
        _paint.setAntiAlias(true);

        _paint.setDither(true);
        // Red ink on a background image, black on blank paper; setColor can override this later.
        if (bg != null) {
            _paint.setColor(Color.RED);
        } else {
            _paint.setColor(Color.BLACK);
        }
        _paint.setStyle(Paint.Style.STROKE);
        _paint.setStrokeJoin(Paint.Join.ROUND);
        _paint.setStrokeCap(Paint.Cap.ROUND);
        _paint.setStrokeWidth(LineThickness);
    }

    public void setBG(Bitmap bg) {
        _BackGround = bg;
    }

    public void setColor(int value) {
        _paint.setColor(value);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (_BackGround == null) {
            int calchLoc = h;
            // The view may not have a height yet, so the parent's height is used instead; for
            // example, h=0 in a 600 px parent gives a w×600 bitmap.
            if (h <= 0) {
                View pv = (View) getParent();
                calchLoc = pv.getHeight();
            }
            _Bitmap = Bitmap.createBitmap(w, calchLoc, Bitmap.Config.ARGB_8888);
            _Canvas = new Canvas(_Bitmap);
        } else {
            // Stretches the background to exactly w×h, so its aspect ratio is not kept.
            _Bitmap = Bitmap.createScaledBitmap(_BackGround, w, h, false);
            _Canvas = new Canvas(_Bitmap);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (HasInit) {
            // White goes first because the blank ARGB bitmap is transparent, so strokes appear on
            // white paper.
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(_Bitmap, 0, 0, _BitmapPaint);
            canvas.drawPath(_Path, _paint);
        } else {
            if (_BackGround != null) {
                canvas.drawBitmap(_Bitmap, 0, 0, _BitmapPaint);
            }
        }
    }

    private void TouchStart(float x, float y) {
        if (!HasInit) {
            HasInit = true;
            invalidate();
        }
        HasDrawing = true;
        _Path.reset();
        _Path.moveTo(x, y);
        _mX = x;
        _mY = y;
    }

    private void TouchMove(float x, float y) {
        float dx = Math.abs(x - _mX);
        float dy = Math.abs(y - _mY);
        if (dx >= TouchTolerance || dy >= TouchTolerance) {
            // Curves toward the midpoint for a smooth line: from (10,10) to (20,14), dx=10 passes
            // the tolerance, and the segment uses control point (10,10) and ends at (15,12).
            _Path.quadTo(_mX, _mY, (x + _mX) / 2, (y + _mY) / 2);
            _mX = x;
            _mY = y;
        }
    }

    private void TouchUp() {
        // A tap with no accepted move leaves only moveTo in the path, which counts as empty, so a
        // dot is drawn instead.
        if (!_Path.isEmpty()) {
            _Path.lineTo(_mX, _mY);
            // Moves the finished stroke into the bitmap; the reset below keeps onDraw from drawing
            // it a second time.
            _Canvas.drawPath(_Path, _paint);
        } else {
            _Canvas.drawPoint(_mX, _mY, _paint);
        }
        _Path.reset();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                TouchStart(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                TouchMove(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                TouchUp();
                invalidate();
                break;
        }
        // Returning true keeps move and up events coming after ACTION_DOWN.
        return true;
    }

    /**
     * Before onSizeChanged has created the canvas, this only clears HasDrawing. Otherwise the
     * bitmap is replaced, and onDraw goes back to showing only the background.
     */
    public void ClearCanvas() {
        HasDrawing = false;
        if (_Canvas != null) {
            HasInit = false;
            invalidate();
            if (_BackGround != null) {
                // Scales the background to the view's current size, which may differ from the size
                // used in onSizeChanged.
                _Bitmap = Bitmap.createScaledBitmap(_BackGround, getWidth(), getHeight(), false);
                _Canvas = new Canvas(_Bitmap);
                invalidate();
            } else {
                _Canvas.drawColor(Color.WHITE);
                // The new blank bitmap keeps the old bitmap's size.
                _Bitmap = Bitmap.createBitmap(_Bitmap.getWidth(), _Bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                _Canvas = new Canvas(_Bitmap);
                invalidate();
            }
        }
    }

    public Boolean getHasDrawing() {
        return HasDrawing;
    }

    public byte[] getBytes() {
        Bitmap bitmap = getBitmap();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

    public Bitmap getBitmap() {
        View pv = (View) getParent();
        // Captures the whole parent, including any sibling views, in RGB_565, which has no alpha.
        // The parent must already be laid out, because a zero width or height makes createBitmap
        // throw.
        Bitmap returnedBitmap = Bitmap.createBitmap(pv.getWidth(), pv.getHeight(), Bitmap.Config.RGB_565);
        Canvas c = new Canvas(returnedBitmap);
        pv.layout(pv.getLeft(), pv.getTop(), pv.getRight(), pv.getBottom());
        pv.draw(c);
        return returnedBitmap;
    }
}

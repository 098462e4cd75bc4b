/*
 * Collects a signature drawn with a finger. The stroke in progress lives in path and is painted
 * over the bitmap in onDraw. On ACTION_UP it is stamped into the bitmap through canvasBitmap and
 * path is reset. onSizeChanged allocates a new blank bitmap at each size change, which drops
 * earlier strokes. vazio records whether a move happened since the last clear or resize.
 */
package br.com.tallevel.makawtecnico.SignatureView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Area where the finger draws the signature. Each finished stroke is drawn into a bitmap of the
 * view's size, which getSignatureBitmap returns.
 */
public class SignatureView extends View {
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Path path = new Path();
    /**
     * Null until the first layout, so getSignatureBitmap returns null before the view has a size.
     */
    private Bitmap bitmap;
    private Canvas canvasBitmap;

    private float penSize = 5.0f;
    // When false, the stroke width follows the finger's pressure.
    private boolean tamanhoFixo = true;
    private boolean enableSignature = true;
    /**
     * Set false only on ACTION_MOVE, so a tap with no movement leaves it true even though a dot is
     * drawn.
     */
    private boolean vazio = true;

    public SignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);

        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(penSize);
    }

    public void setPenColor(int color) {
        paint.setColor(color);
    }

    /**
     * The new width takes effect for the next stroke and for the path drawn in onDraw.
     */
    public void setPenSize(float penSize) {
        this.penSize = penSize;
        paint.setStrokeWidth(penSize);
    }

    public void setTamanhoFixo(boolean tamanhoFixo) {
        this.tamanhoFixo = tamanhoFixo;
    }

    public void setEnableSignature(boolean enableSignature) {
        this.enableSignature = enableSignature;
    }

    public boolean isBitmapEmpty() {
        return vazio;
    }

    public Bitmap getSignatureBitmap() {
        return bitmap;
    }

    public void clearCanvas() {
        path.reset();
        if (bitmap != null) {
            bitmap.eraseColor(Color.TRANSPARENT);
        }
        vazio = true;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Bitmap.createBitmap rejects a zero width or height.
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        canvasBitmap = new Canvas(bitmap);
        vazio = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (bitmap != null) {
            canvas.drawBitmap(bitmap, 0, 0, null);
        }
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!enableSignature) {
            return false;
        }

        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // With pressure sizing, penSize 5 and pressure 0.6 give a stroke width of 3.0; the
                // width is fixed for the whole stroke at touch down.
                paint.setStrokeWidth(tamanhoFixo ? penSize : penSize * event.getPressure());
                path.moveTo(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                path.lineTo(x, y);
                vazio = false;
                break;
            case MotionEvent.ACTION_UP:
                path.lineTo(x, y);
                // Stamps the finished stroke into the bitmap; without this it would vanish at
                // path.reset().
                canvasBitmap.drawPath(path, paint);
                path.reset();
                break;
            default:
                // Any other action is not consumed and leaves path as it is.
                return false;
        }

        invalidate();
        return true;
    }
}

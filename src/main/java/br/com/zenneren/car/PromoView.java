/*
 * Draws a fixed advertising card: a dark background, two decorative circles, a centred headline
 * and a QR image decoded from the cadastro-qr.png asset. Content is laid out in a 540x480 design
 * space centred on the view and scaled uniformly to fit. If the asset cannot be decoded, the QR
 * area stays empty.
 */
package br.com.zenneren.car;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

import java.io.InputStream;

public final class PromoView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private Bitmap qrBitmap;

    public PromoView(Context context) {
        super(context);
        // The asset is decoded once; a failure leaves qrBitmap null.
        try (InputStream in = context.getAssets().open("cadastro-qr.png")) { qrBitmap = BitmapFactory.decodeStream(in); }
        catch (Exception e) {}
    }

    /**
     * Resets colour, size, typeface and alignment on every call because the paint is shared; y is
     * the text baseline.
     */
    private void line(Canvas canvas, String text, float x, float y, float size, int color, boolean bold) {
        paint.setColor(color); paint.setTextSize(size); paint.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
        paint.setTextAlign(Paint.Align.CENTER); canvas.drawText(text, x, y, paint);
    }

    @Override protected void onDraw(Canvas canvas) {
        // For example, a 1080x720 view gives scale = min(2, 1.5) = 1.5.
        float width = getWidth(), height = getHeight(), scale = Math.min(width / 540f, height / 480f);
        // These circles are placed in view pixels before the transform, so they follow the real
        // view size rather than the design space.
        canvas.drawColor(0xFF0C293D); paint.setColor(0xFF123F58); canvas.drawCircle(width, height * .1f, width * .6f, paint); paint.setColor(0xFF175369); canvas.drawCircle(0, height, width * .38f, paint);
        canvas.save(); canvas.translate(width / 2f, height / 2f); canvas.scale(scale, scale);
        line(canvas, "Assim como você está vendo este anúncio,", 0, -166, 20, 0xFFDCF0F4, false); line(canvas, "outros passageiros também veem.", 0, -137, 20, 0xFFDCF0F4, false);
        line(canvas, "ANUNCIE SEU", 0, -85, 40, 0xFFFFFFFF, true); line(canvas, "COMÉRCIO AQUI", 0, -39, 40, 0xFFBEED73, true);
        // Draws the QR as a 172-unit square with filtering off so modules stay sharp, then turns
        // filtering back on for later drawing.
        if (qrBitmap != null) { paint.setFilterBitmap(false); canvas.drawBitmap(qrBitmap, null, new RectF(-86, -13, 86, 159), paint); paint.setFilterBitmap(true); }
        line(canvas, "Aponte a câmera e cadastre sua marca", 0, 188, 18, 0xFFE0EFF2, false);
        canvas.restore();
    }
}

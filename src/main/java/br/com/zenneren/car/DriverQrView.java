/*
 * Shows a QR code for the link that ReferralLink.create builds from the two codes, with a caption
 * below it. The constructor encodes the QR once into a bitmap with one pixel per module. onDraw
 * then only scales that bitmap into a centred square. If there is no link or encoding fails,
 * bitmap stays null and the view paints plain white.
 */
package br.com.zenneren.car;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.EnumMap;
import java.util.Map;

final class DriverQrView extends View {
    private final Paint paint = new Paint();
    private Bitmap bitmap;

    DriverQrView(Context context, String referralCode, String code) {
        super(context);
        setContentDescription("Anuncie aqui: cadastro com indicação do motorista");
        try {
            String value = link(referralCode, code);
            if (value == null) return;
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            // Keeps a quiet zone four modules wide around the code.
            hints.put(EncodeHintType.MARGIN, 4);
            // A requested size of 0x0 yields the minimum matrix, so each module maps to one pixel
            // and all scaling happens in onDraw.
            BitMatrix source = new QRCodeWriter().encode(value, BarcodeFormat.QR_CODE, 0, 0, hints);
            bitmap = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
            for (int y = 0; y < source.getHeight(); y++)
                for (int x = 0; x < source.getWidth(); x++)
                    bitmap.setPixel(x, y, source.get(x, y) ? Color.BLACK : Color.WHITE);
        } catch (Exception ignored) {}
    }

    static String link(String referralCode, String code) {
        return ReferralLink.create(referralCode, code);
    }

    @Override protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.WHITE);
        if (bitmap == null) return;
        float width = getWidth();
        float height = getHeight();
        // The caption is 15% of the width, capped at 18 scaled pixels.
        float textSize = Math.min(width * 0.15f, 18 * getResources().getDisplayMetrics().scaledDensity);
        // For example, a 200x260 view with an 18 px caption gives side = min(196, 230) = 196.
        float side = Math.min(width - 4f, height - textSize - 12f);
        // A view too small for any square draws neither the QR nor the caption.
        if (side <= 0) return;
        float left = (width - side) / 2f;
        // Centres the square and the caption as a single block vertically.
        float top = (height - side - textSize - 6f) / 2f;
        // Without filtering, scaled modules keep hard edges instead of blurring.
        paint.setFilterBitmap(false);
        canvas.drawBitmap(bitmap, null, new RectF(left, top, left + side, top + side), paint);
        paint.setColor(0xFF12364A);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);
        // The baseline sits one text height below the square.
        canvas.drawText("Anuncie aqui", width / 2f, top + side + textSize, paint);
    }
}

/*
 * Draws the image as a circle cut from its centre. A BitmapShader fills a circle whose radius is
 * half the view's shorter side.
 */
package org.lanremex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆形头像: the image centre-cropped into a circle.
 */
public class RoundImageView extends ImageView {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public RoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable d = getDrawable();
		int w = getWidth(), h = getHeight();
		// Nothing is drawn without an image or before the view has a size.
		if (d == null || w == 0 || h == 0)
			return;
		Bitmap bmp;
		if (d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null) {
			bmp = ((BitmapDrawable) d).getBitmap();
		} else {
			// A drawable that is not a bitmap is drawn into a new bitmap at its own size. If it
			// reports no size, the view's width or height is used instead.
			int bw = d.getIntrinsicWidth() > 0 ? d.getIntrinsicWidth() : w;
			int bh = d.getIntrinsicHeight() > 0 ? d.getIntrinsicHeight() : h;
			bmp = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(bmp);
			d.setBounds(0, 0, bw, bh);
			d.draw(c);
		}
		float cx = w / 2f, cy = h / 2f;
		float radius = Math.min(w, h) / 2f;
		// Taking the larger scale covers the whole circle, like a centre crop. In a 200×100 view
		// the radius is 50. A 400×200 bitmap gives max(0.25, 0.5) = 0.5, so it becomes 200×100 and
		// is shifted to the centre.
		float scale = Math.max(2 * radius / bmp.getWidth(), 2 * radius / bmp.getHeight());
		Matrix m = new Matrix();
		m.setScale(scale, scale);
		m.postTranslate(cx - bmp.getWidth() * scale / 2, cy - bmp.getHeight() * scale / 2);
		BitmapShader shader = new BitmapShader(bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		shader.setLocalMatrix(m);
		paint.setShader(shader);
		canvas.drawCircle(cx, cy, radius, paint);
	}
}

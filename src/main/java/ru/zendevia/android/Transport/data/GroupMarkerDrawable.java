/*
 * Draws a group marker for an osmdroid map. It draws a dashed outline rectangle of the given size,
 * centred in the drawable's bounds, and a filled, outlined box around a text label at that same
 * centre. The geographic centre is kept only for getCenter; drawing uses getBounds(). The text
 * size is measured once on the first draw. Each draw sets the shared Paint's style, colour and
 * path effect again before every shape, because the steps change them in turn.
 */
package ru.zendevia.android.Transport.data;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;

public class GroupMarkerDrawable extends Drawable {
	
	private static final int BORDER_COLOR = Color.argb(190, 0, 0, 0);
	private static final int FILL_COLOR = Color.argb(90, 0, 128, 0);
	private static final PathEffect PATH_EFFECT = new DashPathEffect(new float[] {2, 8}, 5);
	/**
	 * Pixel padding between the measured text and the edges of its box.
	 */
	private static final int DELTA_BOX = 4;
	
	private IGeoPoint m_center;
	private String m_text;
	private final Paint m_paint;
	/**
	 * The intrinsic size is truncated to int, while drawing uses the float halves. For example, dX
	 * = 41.6 gives a width of 41 and a half of 20.8.
	 */
	private int m_dX;
	private int m_dY;
	private Rect m_bounds;
	private float m_dX2;
	private float m_dY2;
	

	public GroupMarkerDrawable(GeoPoint center, String text, float dX, float dY) {
		m_center = center;
		m_text = text;
		m_paint = new Paint();
		m_dX = (int)dX;
		m_dY = (int)dY;
		m_dX2 = dX / 2f;
		m_dY2 = dY / 2f;
		
		m_paint.setAntiAlias(true);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.OPAQUE;
	}

	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
	}

	@Override
	public int getIntrinsicHeight()
	{
		return m_dY;
	}

	@Override
	public int getIntrinsicWidth()
	{
		return m_dX;
	}
	
	@Override
	public void draw(Canvas canvas) {
		
		
		m_paint.setColor(BORDER_COLOR);
		m_paint.setStrokeWidth(2);
        m_paint.setStyle(Paint.Style.STROKE);
        m_paint.setTextAlign(Paint.Align.CENTER);
        
        // The label never changes after construction, so one measurement is reused on later draws.
        if (m_bounds == null) {
			m_bounds = new Rect();
			m_paint.getTextBounds(m_text, 0, m_text.length(), m_bounds);
        }
        
        int centerX = getBounds().centerX();
        int centerY = getBounds().centerY();
        int boxWidth2 = m_bounds.width() / 2;
        int boxHeight2 = m_bounds.height() / 2;
        
        // The box reaches boxWidth2 + 4 past the centre on each side horizontally and boxHeight2 +
        // 4 vertically. For text 30 by 10 centred at (50, 50), it spans x 31 to 69 and y 41 to 59.
        Rect textBound = new Rect(
        		centerX - boxWidth2 - DELTA_BOX,
        		centerY + boxHeight2 + DELTA_BOX,
        		centerX + boxWidth2 + DELTA_BOX,
        		centerY - boxHeight2 - DELTA_BOX);
        // Dashes of 2 pixels on and 8 off, with phase 5, apply only to the outer outline.
        m_paint.setPathEffect(PATH_EFFECT);
        canvas.drawRect(centerX - m_dX2, centerY + m_dY2, centerX + m_dX2, centerY - m_dY2, m_paint);
        
        // The path effect is cleared so the text box fill and border are solid.
        m_paint.setPathEffect(null);
        m_paint.setStyle(Paint.Style.FILL);
        m_paint.setColor(FILL_COLOR);
        canvas.drawRect(textBound, m_paint);
        m_paint.setStyle(Paint.Style.STROKE);
        m_paint.setColor(BORDER_COLOR);
        canvas.drawRect(textBound, m_paint);
        // With centre alignment, the baseline sits half the text height below the centre, which
        // centres the label roughly in the box.
        canvas.drawText(m_text, centerX, centerY + boxHeight2, m_paint);
	}

	public IGeoPoint getCenter() {
		return m_center;
	}


}

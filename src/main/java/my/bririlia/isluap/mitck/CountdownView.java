/*
 * Draws a half-ring progress bar anchored at the bottom centre of the view. A grey half ring sits
 * underneath, and a coloured half ring starts at angle and sweeps 180 degrees, so the coloured
 * part shrinks as angle grows from 0 to 180 while the rest falls below the bottom edge. setAngle
 * redraws at once; setColor only takes effect on the next draw.
 */
package my.bririlia.isluap.mitck;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CountdownView extends View {
	private Paint paint = new Paint();
	private float angle = 0;
	private int color;

	public float getAngle() {
		return angle;
	}

	public CountdownView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setAntiAlias(true);
		color = 0xffa6228e;
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		// Integer division, so a 305 px wide view gets a 30 px bar and a radius of (305 - 90) / 2
		// = 107.5.
		float barWidth = (width / 10);
		float radius = (width - 3f * barWidth) / 2f;
		
		RectF oval = new RectF(-radius, -radius, radius, radius);

		canvas.translate(width/2,height);
		canvas.rotate(-180);

		canvas.drawColor(Color.TRANSPARENT);
		paint.setStyle(Style.STROKE);
		paint.setStrokeWidth(barWidth);

		// draw background bar
		paint.setColor(0xff666666);
		canvas.drawArc(oval, 0, 180, false, paint);

		// draw foreground
		paint.setColor(color);
		canvas.drawArc(oval, angle, 180, false, paint);
	}
	
	public void setAngle(float angle) {
		this.angle = angle;
		invalidate();
	}	
	
	public void setColor(boolean registered) {
		if(registered) color = 0xffa6228e;
		else color = 0xffffcc33;
	}
}

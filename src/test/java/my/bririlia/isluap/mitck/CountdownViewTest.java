/*
 * Renders a CountdownView onto a bitmap-backed canvas and checks, through the legacy canvas
 * shadow's arc history, that exactly two arcs are drawn: a fixed half circle behind, then an arc
 * whose start follows setAngle and whose paint colour follows setColor.
 */
package my.bririlia.isluap.mitck;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas.ArcPaintHistoryEvent;
import org.robolectric.shadows.ShadowLegacyCanvas;

@RunWith(RobolectricTestRunner.class)
public class CountdownViewTest {
	@Test
	public void drawsTheBackgroundHalfCircleAndTheArcForItsAngleAndColour() {
		CountdownView view = new CountdownView(RuntimeEnvironment.getApplication(), null);
		// The view needs a layout before draw, because the oval edge of 72.5 asserted below is
		// only expected for these 205 by 100 bounds.
		view.layout(0, 0, 205, 100);
		view.setAngle(45);
		view.setColor(false);
		Canvas canvas = new Canvas(Bitmap.createBitmap(205, 100, Bitmap.Config.ARGB_8888));
		view.draw(canvas);

		ShadowLegacyCanvas shadow = (ShadowLegacyCanvas) shadowOf(canvas);
		// Arcs are looked up by drawing order, so index 0 must be the background half circle and
		// index 1 the angle arc.
		assertEquals(2, shadow.getArcPaintHistoryCount());
		ArcPaintHistoryEvent background = shadow.getDrawnArc(0);
		assertEquals(0f, background.startAngle, 0f);
		assertEquals(180f, background.sweepAngle, 0f);
		assertEquals(72.5f, background.oval.right, 0f);
		assertEquals(20f, background.paint.getStrokeWidth(), 0f);
		ArcPaintHistoryEvent arc = shadow.getDrawnArc(1);
		assertEquals(45f, arc.startAngle, 0f);
		assertEquals(180f, arc.sweepAngle, 0f);
		assertEquals(0xffffcc33, arc.paint.getColor());
	}
}

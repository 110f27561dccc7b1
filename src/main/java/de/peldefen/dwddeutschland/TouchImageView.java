package de.peldefen.dwddeutschland;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * ImageView, deren Bild zuerst in die Ansicht passt, mit zwei Fingern gezoomt und durch Ziehen
 * verschoben wird. Beides geschieht über die Bild-Matrix.
 */
public class TouchImageView extends ImageView {
	private Matrix matrix = new Matrix();
	private PointF letzter = new PointF();
	private float abstand;

	public TouchImageView(Context context) {
		super(context);
		setScaleType(ScaleType.MATRIX);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		Drawable d = getDrawable();
		if (d == null) return;
		// Bild in die Ansicht einpassen
		matrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
				new RectF(0, 0, w, h), Matrix.ScaleToFit.CENTER);
		setImageMatrix(matrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			letzter.set(e.getX(), e.getY());
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			abstand = abstand(e);
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// weiter ziehen mit dem Finger, der liegen bleibt
			int i = e.getActionIndex() == 0 ? 1 : 0;
			letzter.set(e.getX(i), e.getY(i));
			break;
		case MotionEvent.ACTION_MOVE:
			if (e.getPointerCount() > 1) {
				// zoomen um die Mitte zwischen den beiden Fingern
				float neu = abstand(e);
				matrix.postScale(neu / abstand, neu / abstand,
						(e.getX(0) + e.getX(1)) / 2, (e.getY(0) + e.getY(1)) / 2);
				abstand = neu;
			} else {
				matrix.postTranslate(e.getX() - letzter.x, e.getY() - letzter.y);
				letzter.set(e.getX(), e.getY());
			}
			setImageMatrix(matrix);
			break;
		}
		return true;
	}

	private float abstand(MotionEvent e) {
		return (float) Math.hypot(e.getX(0) - e.getX(1), e.getY(0) - e.getY(1));
	}
}

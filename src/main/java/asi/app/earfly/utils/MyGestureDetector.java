package asi.app.earfly.utils;

import android.view.GestureDetector;
import android.view.MotionEvent;

import asi.app.earfly.EarFlyTabActivity;

/**
 * Banner gesture listener: a fling shows the tab given at construction.
 */
public class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
	private int m_tab;

	public MyGestureDetector(int tab) {
		m_tab = tab;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// The touch stream is kept only when the down event is taken.
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		EarFlyTabActivity.setTab(m_tab);
		return true;
	}
}

/*
 * Interface of core view callbacks for drawing, scrolling, layout, visibility, touch dispatch,
 * configuration changes and teardown, taking the same parameters as the Android View methods of
 * similar names.
 */
package sdk.stat;

import android.content.res.Configuration;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

public interface ViewCoreCallbacks {


    public void coreDraw(Canvas canvas);

    public void coreComputeScroll();

    public void coreOnVisibilityChanged(View changedView, int visibility);

    public void coreRequestLayout();

    public void coreDestroy();

    public void coreSetVisibility(int visibility);

    public boolean coreDispatchTouchEvent(MotionEvent ev);

    /**
     * Arguments keep the order of View.overScrollBy: deltas, current scroll, ranges, maximum
     * over-scroll and the touch flag.
     */
    public boolean coreOverScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent);

    public void coreOnScrollChanged(int l, int t, int oldl, int oldt);

    public void coreOnConfigurationChanged(Configuration newConfig);
}

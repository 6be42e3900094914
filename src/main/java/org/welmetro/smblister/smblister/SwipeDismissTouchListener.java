package org.welmetro.smblister.smblister;

import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Touch listener that lets the user swipe a view sideways to dismiss it. A swipe further than half
 * the view width, or a fast mostly horizontal fling, dismisses it when the callbacks allow it;
 * otherwise the view slides back into place.
 */
public class SwipeDismissTouchListener implements View.OnTouchListener {

    /**
     * Decides whether and how the view is dismissed.
     */
    public interface DismissCallbacks {
        /** True if the view with this token may be dismissed. */
        boolean canDismiss(Object token);

        /** Called once the view has been swiped away. */
        void onDismiss(View view, Object token);
    }

    private static final long ANIMATION_MS = 150;

    private final View view;
    private final Object token;
    private final DismissCallbacks callbacks;
    private final int slop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;

    private float downX;
    private float downY;
    private boolean swiping;
    private VelocityTracker velocityTracker;

    public SwipeDismissTouchListener(View view, Object token, DismissCallbacks callbacks) {
        this.view = view;
        this.token = token;
        this.callbacks = callbacks;
        final ViewConfiguration vc = ViewConfiguration.get(view.getContext());
        this.slop = vc.getScaledTouchSlop();
        this.minFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        this.maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Raw coordinates, because the view itself moves while it is swiped.
        final MotionEvent rawEvent = MotionEvent.obtain(event);
        rawEvent.setLocation(event.getRawX(), event.getRawY());
        try {
            return handle(rawEvent);
        } finally {
            rawEvent.recycle();
        }
    }

    private boolean handle(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                swiping = false;
                if (velocityTracker != null) velocityTracker.recycle();
                velocityTracker = VelocityTracker.obtain();
                velocityTracker.addMovement(event);
                // Consumed, so the rest of the gesture is delivered here; the view's children
                // have already had their chance at this event.
                return true;

            case MotionEvent.ACTION_MOVE: {
                if (velocityTracker == null) return false;
                velocityTracker.addMovement(event);
                final float deltaX = event.getX() - downX;
                final float deltaY = event.getY() - downY;
                if (!swiping && Math.abs(deltaX) > slop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
                    swiping = true;
                    if (view.getParent() != null) {
                        view.getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                if (swiping) {
                    view.setTranslationX(deltaX);
                    view.setAlpha(Math.max(0f, 1f - 2f * Math.abs(deltaX) / Math.max(1, view.getWidth())));
                    return true;
                }
                return false;
            }

            case MotionEvent.ACTION_UP: {
                if (velocityTracker == null) return false;
                velocityTracker.addMovement(event);
                velocityTracker.computeCurrentVelocity(1000);
                final float deltaX = event.getX() - downX;
                final float velocityX = velocityTracker.getXVelocity();
                final float absVelocityX = Math.abs(velocityX);
                final float absVelocityY = Math.abs(velocityTracker.getYVelocity());
                final boolean fling = absVelocityX >= minFlingVelocity && absVelocityX <= maxFlingVelocity
                        && absVelocityY < absVelocityX && (velocityX < 0) == (deltaX < 0);
                final boolean dismiss = swiping && (Math.abs(deltaX) > view.getWidth() / 2f || fling);
                final boolean wasSwiping = swiping;
                reset();
                if (dismiss && callbacks.canDismiss(token)) {
                    final float toX = deltaX < 0 ? -view.getWidth() : view.getWidth();
                    view.animate().translationX(toX).alpha(0f).setDuration(ANIMATION_MS).withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            callbacks.onDismiss(view, token);
                            // Put the view back, in case it is shown again.
                            view.setTranslationX(0f);
                            view.setAlpha(1f);
                        }
                    });
                } else if (wasSwiping) {
                    view.animate().translationX(0f).alpha(1f).setDuration(ANIMATION_MS);
                }
                return wasSwiping;
            }

            case MotionEvent.ACTION_CANCEL:
                if (velocityTracker == null) return false;
                if (swiping) {
                    view.animate().translationX(0f).alpha(1f).setDuration(ANIMATION_MS);
                }
                reset();
                return false;

            default:
                return false;
        }
    }

    private void reset() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
        swiping = false;
    }
}

// Stand-in for the PhotoEditor library fork (see ViewType): the touch handler of an added view (or of a picture):
// one finger drags it, two fingers scale it when pinch zoom is on, a tap or long press goes to the gesture control,
// and letting go over the delete view asks for the view's removal. The editor's listener hears when a view starts and
// stops changing.
package ja.burhanrashid52.photoeditor;

import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class MultiTouchListener implements View.OnTouchListener {
    private static final float MIN_SCALE = 0.5f;
    private static final float MAX_SCALE = 10.0f;

    public interface OnMultiTouchListener {
        void onRemoveViewListener(View removedView);
    }

    public interface OnGestureControl {
        void onClick();

        void onLongClick();
    }

    public OnMultiTouchListener onMultiTouchListener;
    public OnGestureControl mOnGestureControl;

    private final View deleteView;
    private final RelativeLayout parentView;
    private final ImageView photoEditImageView;
    private final boolean mIsTextPinchZoomable;
    private final OnPhotoEditorListener mOnPhotoEditorListener;
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleGestureDetector;
    private View touchedView;
    private float prevRawX;
    private float prevRawY;

    public MultiTouchListener(ImageView photoEditImageView) {
        this(null, null, photoEditImageView, true, null);
    }

    public MultiTouchListener(View deleteView, RelativeLayout parentView, ImageView photoEditImageView,
                              boolean isTextPinchZoomable, OnPhotoEditorListener onPhotoEditorListener) {
        this.deleteView = deleteView;
        this.parentView = parentView;
        this.photoEditImageView = photoEditImageView;
        this.mIsTextPinchZoomable = isTextPinchZoomable;
        this.mOnPhotoEditorListener = onPhotoEditorListener;
        this.gestureDetector = new GestureDetector(photoEditImageView.getContext(),
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onSingleTapUp(MotionEvent e) {
                        if (mOnGestureControl != null) {
                            mOnGestureControl.onClick();
                        }
                        return true;
                    }

                    @Override
                    public void onLongPress(MotionEvent e) {
                        if (mOnGestureControl != null) {
                            mOnGestureControl.onLongClick();
                        }
                    }
                });
        this.scaleGestureDetector = new ScaleGestureDetector(photoEditImageView.getContext(),
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        if (touchedView == null) {
                            return false;
                        }
                        float scale = touchedView.getScaleX() * detector.getScaleFactor();
                        scale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale));
                        touchedView.setScaleX(scale);
                        touchedView.setScaleY(scale);
                        return true;
                    }
                });
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        touchedView = view;
        if (mIsTextPinchZoomable) {
            scaleGestureDetector.onTouchEvent(event);
        }
        gestureDetector.onTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                prevRawX = event.getRawX();
                prevRawY = event.getRawY();
                view.bringToFront();
                fireChange(view, true);
                break;
            case MotionEvent.ACTION_MOVE:
                // One finger drags; while two are down the scale detector has the gesture.
                if (event.getPointerCount() == 1 && !scaleGestureDetector.isInProgress()) {
                    view.setTranslationX(view.getTranslationX() + event.getRawX() - prevRawX);
                    view.setTranslationY(view.getTranslationY() + event.getRawY() - prevRawY);
                }
                prevRawX = event.getRawX();
                prevRawY = event.getRawY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                prevRawX = event.getRawX();
                prevRawY = event.getRawY();
                break;
            case MotionEvent.ACTION_UP:
                if (deleteView != null && isInBounds(deleteView, event.getRawX(), event.getRawY())) {
                    if (onMultiTouchListener != null) {
                        onMultiTouchListener.onRemoveViewListener(view);
                    }
                }
                fireChange(view, false);
                break;
            case MotionEvent.ACTION_CANCEL:
                fireChange(view, false);
                break;
            default:
                break;
        }
        return true;
    }

    private void fireChange(View view, boolean start) {
        Object tag = view.getTag();
        if (mOnPhotoEditorListener != null && tag instanceof ViewType) {
            if (start) {
                mOnPhotoEditorListener.onStartViewChangeListener((ViewType) tag);
            } else {
                mOnPhotoEditorListener.onStopViewChangeListener((ViewType) tag);
            }
        }
    }

    private static boolean isInBounds(View view, float rawX, float rawY) {
        Rect bounds = new Rect();
        return view.getVisibility() == View.VISIBLE && view.getGlobalVisibleRect(bounds)
                && bounds.contains((int) rawX, (int) rawY);
    }
}

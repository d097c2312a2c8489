package com.fenveno.dpframes;

import android.view.MotionEvent;

/**
 * Tracks up to count pointers by pointer index. startPoints holds each pointer's current position and
 * lastPoints its previous one. A null start marks a free slot.
 */
public class MultiTouchTracker {
    private final Vector2[] startPoints;
    private final Vector2[] lastPoints;
    private final int pointerCount;
    public MultiTouchTracker(int count) {
        pointerCount = count;
        startPoints = new Vector2[count];
        lastPoints = new Vector2[count];
    }
    /** Returns true if index pointer is currently being tracked */
    public boolean isPointerActive(int pointerIndex) {
        // Indexes at or beyond the capacity are never tracked.
        return pointerIndex < this.pointerCount && startPoints[pointerIndex] != null;
    }
    /**
     * Get a vector pointing from the last frame to the current frame
     */
    public Vector2 getPointerVector(int index) {
        // For a movement vector to exist:
        // 1. The pointer must be active
        // 2. This must not be the first frame this pointer has been tracked
        //  (If it was, return a zero vector instead of its vector from 0,0)
        if(isPointerActive(index)) {
            // On a pointer's first frame, last is null, so start is used and the result is (0,0).
            Vector2 last = (lastPoints[index] == null)? startPoints[index] : lastPoints[index];
            // Current minus previous: last (10,10) and current (14,13) give (4,3).
            return Vector2.subtract(startPoints[index], last);
        } else
            return new Vector2();
    }
    /**
     * Returns the total number of actively tracked pointers.
     */
    public int countActivePointers() {
        int count = 0;
        for(Vector2 v : startPoints)
            if(v != null)
                count++;
        return count;
    }

    private static Vector2 differenceOf(Vector2 a, Vector2 b) {
        if(a == null || b == null) {
            throw new RuntimeException("can't do this on nulls");
        }
        // Returns b - a, the vector from a to b.
        return Vector2.subtract(b, a);
    }

    public Vector2 getStartVector(int a, int b) {
        return differenceOf(startPoints[a], startPoints[b]);
    }
    public Vector2 getCurrentVector(int a, int b) {
        // Uses the start points until both pointers have a previous position.
        if(lastPoints[a] != null && lastPoints[b] != null) {
            return differenceOf(lastPoints[a], lastPoints[b]);
        } else
            return differenceOf(startPoints[a], startPoints[b]);
    }
    public void onTouchEvent(MotionEvent e) {
        final int action = e.getAction() & MotionEvent.ACTION_MASK;
        // Remove stopped pointers
        if(action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_UP) {
            // On up events, the pointer index is in the action bits above the low byte; the shift
            // by 8 extracts it. The pointers after it move down one index, so their slots are
            // freed too and start again on the next event.
            int index = e.getAction() >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
            for(int i = index; i < pointerCount; i++) {
                startPoints[i] = null;
                lastPoints[i] = null;
            }
        } else {
            // Slots at or past getPointerCount are cleared, so lifted pointers drop out even
            // without an up event.
            for(int i = 0; i < pointerCount; i++) {
                if(i < e.getPointerCount()){
                    int id = i;
                    Vector2 cVec = new Vector2(e.getX(i), e.getY(i));
                    if(id < pointerCount) {
                        // Start tracking a new pointer
                        if(startPoints[id] == null)
                            startPoints[id] = cVec;
                        else {
                            // Continue tracking a pointer:
                            // Move the current position to the previous position
                            if(lastPoints[id] != null) {
                                // Before each update, the previous position takes the current one.
                                // A move of 64 px or more in one event is ignored, so a stray
                                // sample cannot cause a large jump. For example, (0,0) to (40,50)
                                // has length about 64.03 and is rejected.
                                lastPoints[id].copyFrom(startPoints[id]);
                            } else
                                lastPoints[id] = new Vector2(startPoints[id]);
                            // Update the current position
                            if(Vector2.subtract(startPoints[id], cVec).length() < 64f)
                                startPoints[id].copyFrom(cVec);
                        }
                    }
                } else {
                    // This pointer has been lifted, clean it up
                    startPoints[i] = lastPoints[i] = null;
                }
            }
        }
    }
}

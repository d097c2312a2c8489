package com.fenveno.dpframes;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.crashlytics.android.Crashlytics;

/**
 * Draws the bitmap under a transform the user changes by touch: one finger drags it, two fingers
 * scale and rotate it.
 */
@SuppressLint("ViewConstructor")
public class BitmapTransformView extends View implements View.OnTouchListener {

	/**
	 * The bitmap is static, so all instances and setBitmap share one image. The width and height
	 * are fixed from the constructor argument and are 0 when it was null.
	 */
	public  static  Bitmap bitmap;
	private Matrix matrix = new Matrix(); //the main transformation matrix.
	private Vector2 position = new Vector2(); //the position of the image
	private float scale = 1f; //the scaling factor
	private float rotation = 0.0f; //the rotation factor, in radians
	private MultiTouchTracker gestureTracker = new MultiTouchTracker(2); //the touch tracker
	private boolean initialized = false; //the initialization flag

	//Here we store the image width and height
	private final int bitmapWidth, bitmapHeight;

	public BitmapTransformView(Context context, Bitmap bmp) {
		super(context); //Call base constructor

		bitmap = bmp; // Store the bitmap

		if (bmp != null) {
			bitmapWidth = bmp.getWidth();
			bitmapHeight = bmp.getHeight();
		} else {
			bitmapWidth = 0;
			bitmapHeight = 0;
		}

		this.setOnTouchListener(this); // Set the touch listener to this
	}

    //This conversion is necessary since degrees to rotate are required by Matrix
	private static float radiansToDegrees(float rads) {
		// For example, PI/2 radians gives 90 degrees.
		return (float) (180.0 * rads / Math.PI);
	}

    public static void setBitmap(Bitmap bitmap) {
        BitmapTransformView.bitmap = bitmap;
    }

    /**
     * The transforms apply in order: center the bitmap on the origin, rotate, scale, then move it
     * to position. This makes rotation and scaling pivot on the image center; in another order
     * they would pivot on its top-left corner.
     */
    @Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (!initialized) //If not initialized
		{
			//Get the control width and height
			int controlWidth = this.getWidth();
			int controlHeight = this.getHeight();

			// For example, a 1080x1920 view starts the image at (540, 960).
			if (controlWidth > 0 && controlHeight > 0) //If they are greater than zero  (here we have actual values)
				position.set(controlWidth / 2, controlHeight / 2); //Initialize the position (screen center)
			else position.set(controlWidth, controlHeight); //Temporary position (top-left corner), waiting for size change
			initialized = true; //Anyway set the init flag to true (for next calls of this method)
		}

        //Create a new paint object
		Paint paint = new Paint();

		//Reset the matrix
		matrix.reset();
		//Translate back to origin center
		matrix.postTranslate(-bitmapWidth / 2.0f, -bitmapHeight / 2.0f);
		//Rotate around origin (0,0)
		matrix.postRotate(radiansToDegrees(rotation));
		//Scale it according to the scale factor
		matrix.postScale(scale, scale);
		//Translate the original center accoding to the final position
		matrix.postTranslate(position.getX(), position.getY());

        //Finally draw the bitmap according to the matrix
        canvas.drawBitmap(bitmap, matrix, paint);

    }

    @Override
	public boolean onTouch(View v, MotionEvent event) {
	    //Here we pass the touch event to the tracker
        try {
            gestureTracker.onTouchEvent(event);

            if (gestureTracker.countActivePointers() == 1) //If we have only one active pointer (single touch)
                //Perform a simple translation
                position.add(gestureTracker.getPointerVector(0));
            else if (gestureTracker.countActivePointers() == 2) //If we have 2 active pointers (multi touch)
            {
                //Get the 2 pointer lines
                Vector2 startLine = gestureTracker.getStartVector(0, 1);
                Vector2 currentLine = gestureTracker.getCurrentVector(0, 1);

                //Calculate the scale factor between the 2 lines (their difference in length)
                float startLength = startLine.length();
                float currentLength = currentLine.length();
                // Skipped when both pointers are on one point, which would divide by zero. For
                // example, a startLength of 200 and a currentLength of 100 multiply scale by 2.
                if (currentLength != 0)
                    scale *= (startLength / currentLength);

                //Calculate the rotation angle (in radians) between the 2 lines)
                rotation -= Vector2.angleBetween(startLine, currentLine);
            }

            //onDraw() will be called later by the system.
            invalidate();
        }catch(Exception e) {
            Crashlytics.logException(e);
        }
		// Always consumes the event so the view keeps getting the rest of the gesture. Errors are
		// logged to Crashlytics instead of being thrown.
		return true;
	}
	
}

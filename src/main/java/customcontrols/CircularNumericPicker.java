package customcontrols;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import tracking.solutions.framework.R;

/**
 * Circular picker that shows a numeric value in the center, with a decrease button on the left
 * half and an increase button on the right half.
 */
@SuppressLint({"DrawAllocation", "ClickableViewAccessibility"}) final class CircularNumericPicker extends View {

  /**
   * Inset from the view edges, in pixels
   */
  private static final int INSETS = 6;

  /**
   * Formatter for the value displayed
   */
  private Formatter mFormatter;

  // Called after the value has increased, with this view as the argument.
  private View.OnClickListener incrementListener;

  // Called after the value has decreased, but not when the decrease is clamped at 0.
  private View.OnClickListener decrementListener;

  /**
   * The width of the view
   */
  private int mWidth;

  /**
   * The height of the view
   */
  private int mHeight;

  /**
   * The width of the view divided by 2
   */
  private int mCenterX;

  /**
   * The height of the view divided by 2
   */
  private int mCenterY;

  /**
   * The diameter of the circle user interface. Calculated to fit
   */
  private int mDiameter;

  /**
   * Angular offset added to the start angle of the ring
   */
  private int mStepThumbTickness = 2;

  /**
   * Coordinates of the outer circle
   */
  private RectF mOuterCircle;

  /**
   * Coordinates of the inner circle
   */
  private RectF mInnerCircle;

  /**
   * Coordinates of the button circle
   */
  private RectF mButtonCircle;

  /**
   * {@link Path} used to draw the arcs
   */
  private final Path mPath = new Path();

  /**
   * Paint for the Empty Slices
   */
  private Paint mEmptyCircleColor = new Paint();

  /**
   * Paint for the thumb
   */
  private Paint mThumbColor = new Paint();

  /**
   * Paint for the Selected Slices
   */
  private Paint mSelectedCircleColor = new Paint();

  /**
   * Paint for the value text
   */
  private TextPaint mTextStyle = new TextPaint();

  /**
   * Paint for the Pushed button
   */
  private Paint mButtonPushedColor = new Paint();

  /**
   * Starting Angle
   */
  private int mStartAngle = 270;

  /**
   * Angle increment in degrees
   */
  private int mAngleIncrement = 10;

  /**
   * Currently selected value
   */
  private int mSelectedValue = 0;
  /**
   * Number of steps in a full circle
   */
  private int mTotalSteps = 360 / mAngleIncrement;
  // Only ever set to 0 here.
  private int mRoundTrips = 0;

  /**
   * Whether the decrease button is pushed
   */
  private boolean mIsDecreasePushed;
  /**
   * Whether the increase button is pushed
   */
  private boolean mIsIncreasePushed;

  private String TAG = CircularNumericPicker.class.getName();

  private int maximunLimit = 99;
  private boolean touchFlag = false;

  public CircularNumericPicker(Context context, AttributeSet attrs) {
    super(context, attrs);
    try {
      mEmptyCircleColor.setColor(0xFF00FF00);
      mEmptyCircleColor.setAntiAlias(true);
      mSelectedCircleColor.setColor(0xFFFF0000);
      mSelectedCircleColor.setAntiAlias(true);
      mThumbColor.setColor(0xFFFFFFFF);
      mThumbColor.setAntiAlias(true);
      mTextStyle.setSubpixelText(true);
      mTextStyle.setAntiAlias(true);
      mTextStyle.setColor(Color.BLACK);
      mTextStyle.setTextAlign(Paint.Align.CENTER);
      mButtonPushedColor.setColor(Color.argb(102, 115, 115, 115));
      mButtonPushedColor.setAntiAlias(true);
      // maximunLimit defaults to 99 when the attribute is absent.
      final TypedArray values = context.obtainStyledAttributes(attrs, R.styleable.numberpicker);
      maximunLimit = values.getInt(R.styleable.numberpicker_maximunLimit,99);
      values.recycle();

    } catch(Exception e)    {
      // If this fails, the paints and limit set before the failure are kept.
      Log.e("Error - onDraw - CircularNumericPicker", e.getMessage());
    }
  }

  @Override protected void onDraw(Canvas canvas) {
    try{
      super.onDraw(canvas);
      // Geometry is rebuilt only when the size changes. mWidth starts at 0, so the first draw at a
      // non-zero size builds it.
      if (getWidth() != mWidth || getHeight() != mHeight) {
        mWidth = getWidth();
        mHeight = getHeight();

        mCenterX = mWidth / 2;
        mCenterY = mHeight / 2;
        // Example: 300x210 gives 210 - 12 = 198. rounding is then 13, so the inner circle is inset
        // by 13 and the button circle by 26.
        mDiameter = Math.min(mWidth, mHeight) - INSETS * 2;
        final int rounding = mDiameter / 15;
        final int left = (mWidth - mDiameter) / 2;
        final int top = (mHeight - mDiameter) / 2;
        final int bottom = top + mDiameter;
        final int right = left + mDiameter;

        mOuterCircle = new RectF(left, top, right, bottom);
        mInnerCircle = new RectF(left + rounding, top + rounding, left + rounding + mDiameter - 2 * rounding,
            top + rounding + mDiameter - 2 * rounding);
        mButtonCircle = new RectF(left + rounding * 2,
            top + rounding * 2, left + rounding * 2 + mDiameter - 4 * rounding,
            top + rounding * 2 + mDiameter - 4 * rounding);

        // The text size is 10% of the diameter.
        mTextStyle.setTextSize(mDiameter * 0.1F);
      }
      drawCircularSeekBar(canvas);
      drawTextAndButtons(canvas);
    }
    catch(Exception e) {
      Log.e("Error - onDraw - CircularNumericPicker", e.getMessage());
    }
  }

  @Override public boolean onTouchEvent(MotionEvent event) {
    boolean returnValue = false;
    int touchRadius, touchX, touchY, distanceX, distanceY;
    float maxTouchRadius;
    try {
      touchX = (int) event.getX();
      touchY = (int) event.getY();

      mIsDecreasePushed = false;
      mIsIncreasePushed = false;

      distanceX = mCenterX - touchX;
      distanceY = mCenterY - touchY;

      // This is the squared distance from the center, compared against the squared limit below so
      // no square root is needed.
      touchRadius = (distanceX * distanceX) + (distanceY * distanceY);

      // The touch area reaches 80% of the radius. For a diameter of 198 this is 79.2, so touches
      // count when the squared distance is under about 6272.
      maxTouchRadius = (mDiameter * 0.8F / 2F);

      // Right half increases, left half decreases
      boolean increasePush = (touchX > mCenterX);

      // touchFlag is set here and cleared again on every path through this block, including the
      // early return.
      if(!touchFlag) {
        touchFlag = true;
        Log.d(TAG, "onTouchEvent() called");
        // The geometry is only built in onDraw, so touches that arrive before the first sized draw
        // are consumed and change nothing.
        if(mOuterCircle == null) {
          touchFlag = false;
          return true;
        }
        if (touchRadius < maxTouchRadius * maxTouchRadius) {
          // Only ACTION_DOWN changes the value. Both pushed flags are cleared at the top of every
          // event, so ACTION_UP inside the circle just redraws without the highlight.
          if( event.getAction() == MotionEvent.ACTION_DOWN) {
            if (increasePush) {
              mIsIncreasePushed = true;
              increaseStep(1);
            } else // Else pushed the left button
            {
              mIsDecreasePushed = true;
              decreaseStep(1);
            }
          }
          postInvalidate();
          touchFlag = false;
          returnValue = true;
        } else {
          touchFlag = false;
          returnValue = false;
        }
      }
      // ACTION_MOVE marks whichever half is under the finger, without checking the radius.
      if(event.getAction() == MotionEvent.ACTION_MOVE) {
        if (increasePush) {
          mIsIncreasePushed = true;
        } else {
          mIsDecreasePushed = true;
        }
        postInvalidate();

      }
    } catch(Exception e) {
      Log.e("Error - onTouchEvent - CircularNumericPicker", e.getMessage());
    }
    return returnValue;
  }

  public void setOnIncrementListener(View.OnClickListener listener) {
    this.incrementListener = listener;
  }

  public void setOnDecrementListener(View.OnClickListener listener) {
    this.decrementListener = listener;
  }

  @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    Log.d(TAG, "onMeasure() called");
    int newWidth,newHeight;
    try {
      /*
       * Overridden so that the application knows how big
       * to make the view.
       */

      // The important thing is to keep the aspect ratio
      // An unspecified spec (as in a scroll view) leaves the size to the caps below.
      newWidth = (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) ? Integer.MAX_VALUE : MeasureSpec.getSize(widthMeasureSpec);
      newHeight = (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) ? Integer.MAX_VALUE : MeasureSpec.getSize(heightMeasureSpec);

      DisplayMetrics metrics = new DisplayMetrics();
      WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
      wm.getDefaultDisplay().getMetrics(metrics);
      float widthInches = 2.3F;

      // The width is capped at 2.3 inches for the display density, and the height at 70% of that
      // width. At 320 dpi the caps are 736 and 515 px.
      newWidth = Math.min(newWidth, (int) (metrics.densityDpi * widthInches));
      // The height is never more than 0.7 of the width, so circles drawn with radius mCenterY stay
      // inside the view horizontally.
      newHeight = Math.min(newHeight, (int) (newWidth * 0.7F));

      setMeasuredDimension(newWidth, newHeight);
    } catch(Exception e) {
      Log.e("Error - onMeasure - CircularNumericPicker", e.getMessage());
    }
  }

  /**
   * Set the color of a slice that is in the completely empty state
   *
   * @param color HEX value representing the color
   */
  public void setEmptyCircleColor(int color) {
    try{
      mEmptyCircleColor.setColor(color);
    } catch(Exception e) {
      Log.e("Error - setEmptyCircleColor - CircularNumericPicker", e.getMessage());
    }
  }

  /**
   * Set the color of a slice that is in the selected state
   *
   * @param color HEX value representing the color
   */
  public void setSelectedCircleColor(int color) {
    try{
      mSelectedCircleColor.setColor(color);
    } catch(Exception e) {
      Log.e("Error - setSelectedCircleColor - CircularNumericPicker", e.getMessage());
    }
  }

  /**
   * Set the color of the little thumb
   *
   * @param color HEX value representing the color
   */
  public void setSeekBarThumsColor(int color) {
    try{
    mThumbColor.setColor(color);
    } catch(Exception e) {
      Log.e("Error - setSeekBarThumsColor - CircularNumericPicker", e.getMessage());
    }
  }

  /**
   * Set the color of a pushed button
   *
   * @param color HEX value representing the color
   */
  public void setButtonPushedColor(int color) {
    try{
      mButtonPushedColor.setColor(color);
    } catch(Exception e) {
      Log.e("Error - setButtonPushedColor - CircularNumericPicker", e.getMessage());
    }
  }


  /**
   * Draw the Circular seek bar
   *
   * @param canvas View's canvas
   */
  private void drawCircularSeekBar(Canvas canvas) {
    try {
      int activeAngle = mStartAngle;
      // The gradient and the background circle both use half the height as their radius, not
      // mDiameter.
      RadialGradient grad = new RadialGradient(mCenterX, mCenterY, mCenterY,
          0xF4F4F4F2, 0xD7D7D7D7, Shader.TileMode.REPEAT);
      Paint bufferPainCircle = new Paint();
      bufferPainCircle.setDither(true);
      bufferPainCircle.setShader(grad);
      bufferPainCircle.setAntiAlias(true);
      drawCircle(canvas, bufferPainCircle);

      // The ring starts mStepThumbTickness degrees past mStartAngle, here 272, and sweeps a full
      // 360.
      activeAngle += mStepThumbTickness;
      drawArc(canvas, activeAngle, 360, mEmptyCircleColor);
    } catch(Exception e) {
      Log.e("Error - drawCircularSeekBar - CircularNumericPicker", e.getMessage());
    }
  }

  private String formatValue(int value) {
    // Without a formatter the value is shown as a plain decimal.
    return (mFormatter != null) ? mFormatter.format(value) : String.valueOf(value);
  }

  /**
   * Draw the value text and the increase/decrease buttons
   *
   * @param canvas View's canvas
   */
  private void drawTextAndButtons(final Canvas canvas) {
    Log.d(TAG, "drawClockTextAndButtons() called");
    Paint arrowPaint;
    try {
      if (mIsIncreasePushed) {
        // Canvas angles run clockwise from 3 o'clock. 270 with a 180 sweep fills the right half,
        // and 90 with a 180 sweep fills the left half.
        canvas.drawArc(mButtonCircle, 270F, 180F, true, mButtonPushedColor);
      }
      if (mIsDecreasePushed) {
        canvas.drawArc(mButtonCircle, 90F, 180F, true, mButtonPushedColor);
      }

      String mText = formatValue(mSelectedValue);
      StaticLayout layout = new StaticLayout(mText, mTextStyle, 450, Layout.Alignment.ALIGN_NORMAL, 1,
          0, true);
      canvas.save();

      // This is the top of the text layout, 0.3 of the diameter above the center.
      float textHeight = mCenterY - mDiameter * 0.3F;
      canvas.translate(mCenterX, textHeight);
      layout.draw(canvas);
      canvas.restore();
      // The left button is a single horizontal bar, a minus sign. It takes the thumb color while
      // pushed.
      arrowPaint = mIsDecreasePushed ? mThumbColor : mEmptyCircleColor;
      // left Arrow Button
      canvas.drawRect(mCenterX - mDiameter * 0.32F, mCenterY - mDiameter * 0.01F,
          mCenterX - mDiameter * 0.22F, mCenterY + mDiameter * 0.01F, arrowPaint);
      arrowPaint = mIsIncreasePushed ? mThumbColor : mEmptyCircleColor;
      // Right Arrow Button
      canvas.drawRect(mCenterX + mDiameter * 0.22F, mCenterY - mDiameter * 0.01F,
          (mCenterX + mDiameter * 0.32F),
          (mCenterY + mDiameter * 0.01F), arrowPaint);
      // This vertical bar, 0.02 of the diameter wide and 0.1 tall, turns the right bar into a plus
      // sign.
      canvas.drawRect(mCenterX + mDiameter * 0.26F, mCenterY - mDiameter * 0.05F,
          (mCenterX + mDiameter * 0.28F),
          (mCenterY + mDiameter * 0.05F), arrowPaint);
    } catch(Exception e) {
      Log.e("Error - drawTextAndButtons - CircularNumericPicker", e.getMessage());
    }
  }

  /**
   * Draw a ring segment between the outer and inner circles
   *
   * @param canvas View's canvas
   * @param start angle to start the arc
   * @param sweep sweep of the arc in degrees
   * @param paint paint used to draw slices
   */
  private void drawArc(Canvas canvas, int start, int sweep, Paint paint) {
    Log.d(TAG, "drawArc() called");
    // A zero or negative sweep draws nothing.
    if (sweep > 0) {
      try {
        mPath.reset();
        mPath.arcTo(mOuterCircle, start, sweep);
        // This runs back along the inner circle in the opposite direction, so closing the path
        // gives a ring segment.
        mPath.arcTo(mInnerCircle, start + sweep, -sweep);
        mPath.close();
        canvas.drawPath(mPath, paint);
      } catch (Exception e) {
        Log.e("Error - drawArc - CircularNumericPicker", e.getMessage());
      }
    }
  }

  /**
   * Draw a circle that is to fill the background of the view
   *
   * @param canvas View's canvas
   */
  private void drawCircle(Canvas canvas, Paint canvasPaint) {
    try {
      mPath.reset();
      mPath.addCircle(mCenterX, mCenterY, mCenterY, Path.Direction.CCW);
      mPath.close();
      canvas.drawPath(mPath, canvasPaint);
    } catch(Exception e) {
      Log.e("Error - drawCircle - CircularNumericPicker", e.getMessage());
    }
  }

  public int getSweepAngleForStep(int step) {
    // Steps wrap at mTotalSteps (36). For example, step 40 becomes 4, which gives 40 degrees. A
    // negative step gives a negative sweep.
    int shortenedStep = step % mTotalSteps;
    return mAngleIncrement * shortenedStep;
  }

  public int getStepForSweepAngle(int sweepAngle) {
    // Integer division truncates, so 95 degrees gives step 9.
    return sweepAngle / mAngleIncrement;
  }

  public int getRoundTrips() {
    return mRoundTrips;
  }

  // The array argument is ignored. Only the value and the round trips are reset.
  public void setValueArray(double[] values) {
    try {
      mSelectedValue = 0;
      mRoundTrips = 0;
      postInvalidate();
    } catch(Exception e) {
      Log.e("Error - setValueArray - CircularNumericPicker", e.getMessage());
    }
  }

  /**
   * Sets the selected value and redraws the view
   * @param value The selected value
   */
  public void setSelectedValue(int value) {
    mSelectedValue = value;
    postInvalidate();
  }

  public int getSelectedValue() {
    return mSelectedValue;
  }

  public void setButtonChangeInterval(int ms) {

  }

  /**
   * Formats the value shown in the center of the circle
   */
  public interface Formatter {
    String format(final int value);
  }


  /**
   * This allows you to specify a custom formatter for the text shown in the center of the circle.
   *
   * @param formatter Formatter
   */
  public void setFormatter(final Formatter formatter) {
    // Formatters are compared by reference, so setting the same instance again does not redraw.
    if (formatter != mFormatter) {
      mFormatter = formatter;
      postInvalidate();
    }
  }

  public void increaseStep(int steps) {
    // Negative step counts are ignored.
    if (steps >= 0) {
      try {
        int newValue = steps + mSelectedValue;
        // The limit is inclusive. A value that would pass it is rejected, not clamped: at 98 with
        // limit 99, a step of 2 leaves 98 and fires no listener, though the view still redraws.
        if(newValue <= maximunLimit) {
          mSelectedValue = newValue;
          if (incrementListener != null) {
            incrementListener.onClick(this);
          }
        }
        postInvalidate();
      }
      catch(Exception e) {
        Log.e("Error - increaseStep - CircularNumericPicker", e.getMessage());
      }
    }
  }

  public void decreaseStep(int steps) {
    try {
      int newValue = mSelectedValue - steps;
      // Results below 0 are clamped to 0 and the decrement listener is not called. At 1, a step of
      // 3 gives 0 silently.
      if(newValue < 0) {
        newValue = 0;
      }
      else {
        // The listener sees the new value, as in increaseStep.
        mSelectedValue = newValue;
        if (decrementListener != null) {
          decrementListener.onClick(this);
        }
      }
      mSelectedValue = newValue;
      postInvalidate();
    }
    catch(Exception e) {
      Log.e("Error - decreaseStep - CircularNumericPicker", e.getMessage());
    }
  }


  /**
   * Convert the given angle to the appropriate angle around the seekbar circle,
   * relative to the start angle and rounded to the nearest 10 degrees.
   *
   * @param angle to convert into the touch event angle
   * @return a sweep angle in degrees
   */
  public int convertToSweepAngle(int angle) {
    int convertedSweepAngle  = 0;
    // Adding 360 makes angles down to -360 non-negative. With start 270: angle 0 gives 90, and -90
    // gives 0.
    int shiftedAngle = angle + 360; // shift into the positive range
    try {
      convertedSweepAngle = shiftedAngle - mStartAngle;
      convertedSweepAngle = roundToNearest(convertedSweepAngle);
      // Only one 360 is taken off, so angle 400 gives 490 - 360 = 130.
      if (convertedSweepAngle > 360) {
        convertedSweepAngle -= 360;
      }
      Log.d(TAG, "Converting from angle: " + angle + " to sweepAngle: " + convertedSweepAngle);
    }
    catch(Exception e) {
      Log.e("Error - convertToSweepAngle - CircularNumericPicker", e.getMessage());
      convertedSweepAngle = 0;
    }
    return convertedSweepAngle;
  }

  /**
   * Rounds the input value to the nearest multiple of 10
   * @param originalAngle to be rounded
   */
  private int roundToNearest(int originalAngle) {
    // Integer division truncates toward zero, so halves round up only for non-negative input: 94
    // gives 90, 95 gives 100, and -7 gives 0.
    return (((originalAngle + 5) / 10) * 10);

  }

}

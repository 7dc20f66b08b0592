/*
 * A semi-transparent horizontal overlay that starts hidden and, when shown, spins its wheel image
 * and displays a message. The message comes from the layout's styled attribute at construction, or
 * from the show overloads, which set it before making the view visible. hide only sets the overlay
 * to GONE.
 */
package com.zalralix.telephony.uc.uielements;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalralix.telephony.uc.R;

public class SpinnerOverlay extends LinearLayout {

  @SuppressWarnings("unused")
  private static final String LOG_TAG = SpinnerOverlay.class.getSimpleName();

  private Handler mHandler;
  private ImageView mWheelImageView;
  private TextView mMessageTextView;
  private Animation mSpinAnimation;

  public SpinnerOverlay(Context context, AttributeSet attrs) {
    super(context, attrs);

    TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SpinnerOverlay, 0, 0);

    String text = null;

    try
    {
      // Index 0 of the SpinnerOverlay styleable is read as the initial message; when it is null,
      // the text from spinner_overlay is kept.
      text = a.getString(0);
    }
    finally
    {
      // release the TypedArray so that it can be reused
      a.recycle();
    }

    // Initialise the layouts
    LayoutInflater inflater = LayoutInflater.from(context);
    inflater.inflate(R.layout.spinner_overlay, this, true);

    setOrientation(HORIZONTAL);
    // The colour is ARGB: alpha 0x99 (153 of 255, about 60 % opaque) over black, so the content
    // underneath stays dimly visible.
    setBackgroundColor(0x99000000);
    // GONE rather than INVISIBLE, so the overlay takes no layout space until show is called.
    setVisibility(GONE);

    mWheelImageView = (ImageView) findViewById(R.id.connecting_spinner);
    mMessageTextView = (TextView) findViewById(R.id.connecting_text);

    if (text != null) {
      mMessageTextView.setText(text);
    }

    mHandler =  new Handler(Looper.getMainLooper());
    mSpinAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.spin);
  }

  public boolean isVisible() {
    // Returns false for both INVISIBLE and GONE.
    return getVisibility() == VISIBLE;
  }

  public void show() {
    setVisibility(VISIBLE);

    // The animation is started again on every show call, so the spin restarts even if the overlay
    // was already visible.
    mWheelImageView.startAnimation(mSpinAnimation);
  }

  public void show(int id) {
    mMessageTextView.setText(id);
    show();
  }

  public void show(String text) {
    mMessageTextView.setText(text);
    show();
  }

  public void hide() {
    setVisibility(GONE);
  }

}

/*
 * A RelativeLayout that inflates ptt_layout into itself only on the first call to initViews, which
 * then returns true; every later call leaves the children as they are and returns false.
 */
package com.zalralix.telephony.uc.uielements;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.zalralix.telephony.uc.R;

public class PushToTalkLayout extends RelativeLayout {

  private boolean mIsInitialised = false;

  public PushToTalkLayout(Context context) {
    super(context);
  }

  public PushToTalkLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public boolean initViews() {

    boolean didInit = false;

    if (!mIsInitialised) {
      LayoutInflater.from(getContext()).inflate(R.layout.ptt_layout, this, true);

      // Setting the flag and the result together keeps a second call from inflating a duplicate
      // set of child views.
      didInit = mIsInitialised = true;
    }

    return didInit;

  }

}

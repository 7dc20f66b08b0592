/*
 * A compound field that shows committed text in a read-only TextView, with a source label beside
 * it, and switches to an EditText when tapped. Taps swap the views, focus the EditText and attach
 * a fresh TextWatcher that reports each edit to the listener as it is typed. When focus leaves the
 * EditText, any changed text is committed through setText, the source is set to the application
 * label, the listener is told, and the read-only views return. mText holds the committed text, and
 * displayText decides whether it or the hint is shown.
 */
package com.zalralix.telephony.uc.uielements;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zalralix.telephony.uc.R;

public class SourcedEditText extends FrameLayout {

  /**
   * Interface for a listener to content changes in this view.
   */
  public interface SourcedEditTextListener {
    void onTextChanged(String text);
  }

  private static final String LOG_TAG = SourcedEditText.class.getSimpleName();
  
  private TextView mSourceView;
  private TextView mTextView;
  private EditText mEditText;
  private View mTextViewsLayout;
  private String mHint;
  private SourcedEditTextListener mListener;
  private String mText;
  private TextWatcher mTextWatcher;
  private static String APPLICATION_SOURCE;
  
  public SourcedEditText(Context context, AttributeSet attrs) {
    super(context, attrs);
    
    TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SourcedEditText, 0, 0);
    
    String hint = null;
    
    try
    {
      // Index 0 of the SourcedEditText styleable is read as the hint; a missing attribute gives
      // null, which leaves no hint.
      hint = a.getString(0);
    }
    finally
    {
      // release the TypedArray so that it can be reused
      a.recycle();
    }
    
    // Initialise the layouts
    LayoutInflater inflater = LayoutInflater.from(getContext());
    inflater.inflate(R.layout.sourced_edit_text, this, true);
    
    mTextView = (TextView)findViewById(R.id.textview_text);
    mSourceView = (TextView)findViewById(R.id.textview_source);
    mEditText = (EditText)findViewById(R.id.edittext_text);
    mTextViewsLayout = findViewById(R.id.layout_textviews);
    
    // Now that we have the objects, set the hint
    setHint(hint);

    int stringId = context.getApplicationInfo().labelRes;
    // APPLICATION_SOURCE is static, so each new instance overwrites it and all instances use the
    // label from the last context constructed.
    APPLICATION_SOURCE = context.getString(stringId);
    
    // Catch the click and show our editable version
    setOnClickListener(new OnClickListener() {
      
      @Override
      public void onClick(View arg0) {
        
        // Hide the textviews
        mTextViewsLayout.setVisibility(View.GONE);
        mEditText.setVisibility(View.VISIBLE);
        mEditText.requestFocus();
        
        // setOnFocusChangeListener replaces any earlier listener, so repeated taps do not stack
        // focus handlers.
        mEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
          
          @Override
          public void onFocusChange(View v, boolean hasFocus) {
            // switch back to the textviews when we lose focus
            if (!hasFocus) {
                
              // update the textview with our new text
              String newString = mEditText.getText().toString();
              
              // mText starts as null, so the first focus loss always commits: with mText null and
              // an empty field, "".equals(null) is false and "" is committed and reported.
              if (!newString.equals(mText)) {
                setText(mEditText.getText().toString());
                // A committed user edit is marked as coming from the application, replacing
                // whatever source was set before.
                setSource(APPLICATION_SOURCE);
                
                if (mListener != null) {
                  mListener.onTextChanged(newString);
                }              
              }
              
              // Show the textviews
              mTextViewsLayout.setVisibility(View.VISIBLE);
              mEditText.setVisibility(View.GONE);
            }
          }
        });
        
        if (mTextWatcher != null) {
          // Without removing the previous watcher, each tap would add another one and the listener
          // would get one extra call per keystroke.
          mEditText.removeTextChangedListener(mTextWatcher);
        }
        mTextWatcher = new TextWatcher() {
          
          @Override
          public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            // NO-OP
          }
          
          @Override
          public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            // NO-OP
          }
          
          @Override
          public void afterTextChanged(Editable text) {
            
            // These calls carry the in-progress text; mText and getText change only when focus is
            // lost.
            if (mListener != null && text != null) {
              mListener.onTextChanged(text.toString());
            }
          }
        };
        mEditText.addTextChangedListener(mTextWatcher);
      }
    });
  }
  
  /**
   * Add the given listener to be notified when the edittext's content changes
   *
   * @param listener
   */
  public void setOnContentChangeListener(SourcedEditTextListener listener) {
    // Only one listener is kept; a later call replaces it, and null stops all notifications.
    mListener = listener;
  }
  
  public String getText() {
    // Returns the committed text, not what is in the EditText during editing; null until setText
    // is called or a first commit happens.
    return mText;
  }
  
  public void setText(String text) {
    mText = text;
    // Keeps the EditText in step so the next tap starts editing from the committed value.
    mEditText.setText(text);
    displayText();
  }
  
  public void setSource(String source) {
    mSourceView.setText(source);
  }
  
  public void setHint(String hint) {
    mHint = hint;
    mEditText.setHint(hint);
    displayText();
  }
  
  public void setEditTextEnabled(boolean enabled) {
    mEditText.setEnabled(enabled);
  }
  
  public void setHint(int id) {
    // Resolves the string resource and goes through the String overload, so the display refreshes
    // the same way.
    setHint(getContext().getString(id));
  }

  /**
   * Displays either the text or the hint depending on whether there is any text
   */
  private void displayText() {        
    // A null or empty value shows the hint in the body colour; any other text is shown in the
    // highlight colour.
    if (mText == null || mText.length() == 0) {
      mTextView.setText(mHint);
      mTextView.setTextColor(getContext().getResources().getColor(R.color.text_color_body));
    } else {
      mTextView.setText(mText);
      mTextView.setTextColor(getContext().getResources().getColor(R.color.text_color_highlight));
    }    
  }
}

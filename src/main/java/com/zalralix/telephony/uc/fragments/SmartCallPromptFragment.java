/*
 * Dialog that hosts a SmartCallFragment as a child and closes through it. The okay button first
 * asks the child to verify its settings, and it runs the Runnable passed to setOkayButtonListener
 * only when the child reports exit. If the user stays on the page, the Runnable does not run.
 */
package com.zalralix.telephony.uc.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.zalralix.telephony.uc.R;

public class SmartCallPromptFragment extends DialogFragment {
    private SmartCallFragment mScFrag;
    private Button mOkayButton;
    private Runnable mOkayButtonListener;
    private View mRoot;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        mRoot = inflater.inflate(R.layout.smartcall_prompt, container, false);
        mOkayButton = (Button) mRoot.findViewById(R.id.smartcall_prompt_button_okay);

        mOkayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mOkayButtonListener is read only at click time, so it may be set after the view
                // is created but must be set before the first click.
                mScFrag.verifySettingsAndExit(new SmartCallFragment.OnExitCallback() {
                    @Override
                    public void onExit() {
                        mOkayButtonListener.run();
                    }
                });
            }
        });

        // Created after the click listener is set, but before any click can reach it.
        // On recreation the child fragment is not added again, so no second copy is stacked in the
        // anchor.
        if (savedInstanceState != null) {
            mScFrag = (SmartCallFragment) getChildFragmentManager()
                    .findFragmentById(R.id.smartcall_prompt_fragment_anchor);
        } else {
            mScFrag = new SmartCallFragment();
            getChildFragmentManager().beginTransaction()
                    .add(R.id.smartcall_prompt_fragment_anchor, mScFrag).commit();
        }

        return mRoot;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog from super only gets its title set here. Its content comes from onCreateView.
        Dialog d = super.onCreateDialog(savedInstanceState);
        d.setTitle(R.string.smartcall_prompttext);
        return d;
    }

    /**
     * Supplies the action run after a successful exit check. This is typically the host's way of
     * closing or moving on.
     */
    public void setOkayButtonListener(Runnable r) {
        mOkayButtonListener = r;
    }

}

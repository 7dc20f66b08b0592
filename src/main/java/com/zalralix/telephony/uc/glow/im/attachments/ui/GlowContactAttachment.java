/*
 * Renders a contact card carried in a message, taken either from the attachment's
 * "merged-contacts" metadata or from a local "contact:" URI whose path names a JSON file. Both
 * addAttachment paths first pad the layout and inflate the circled user view, then pass the JSON
 * to setFromJson, which adds a name label, sets the photo and ring style on that view and wires
 * the click handler. File contents read from local URIs are cached as strings in a static map
 * shared by all instances. A click opens the contact edit screen with one contact's JSON.
 */
package com.zalralix.telephony.uc.glow.im.attachments.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalralix.telephony.tools.managers.application.ApplicationManager;
import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.branding.ActivityTransitionManager;
import com.zalralix.telephony.uc.branding.Branding;
import com.zalralix.telephony.uc.glow.im.GlowPathUtils;
import com.zalralix.telephony.uc.glow.im.Message;
import com.zalralix.telephony.uc.logging.Log;
import com.zalralix.telephony.uc.ucapi.contactsv2.ContactsV2;
import com.zalralix.telephony.uc.uielements.CircledUserLayout;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Display (incoming or outgoing) contact that is embedded into the message.
 * Contact is shown as merged-contacts attachment.
 */
public class GlowContactAttachment extends GlowAttachmentLayout {
    public static final String LOG_TAG = "GlowContactAttachment";

    /* Contact json by local uri */
    private static HashMap<Uri, String> sCachedContacts = new HashMap<Uri, String>();
    /**
     * Set by setFromJson and read by onAttachmentClick; stays null when nothing was shown, which
     * the click handler checks.
     */
    private JSONObject mContactJson;
    /**
     * Inflated anew by initLayout on each addAttachment call; setFromJson writes the photo and
     * ring style to it, so it must exist first.
     */
    private CircledUserLayout mView;

    public GlowContactAttachment(Context context) {
        super(context);
    }

    @Override
    public void addAttachment(Message.Attachment attachment) {
        // initLayout must run before setFromJson, because setFromJson writes to mView.
        adjustLayout();
        initLayout();

        // The metadata must already be a parsed JSONObject; a string or a missing value takes the
        // error branch and the card stays empty.
        Object value = attachment.getContentMetaValue("merged-contacts");
        if (value != null && value instanceof JSONObject) {
            try {
                JSONObject json = (JSONObject) value;

                Log.d(LOG_TAG, "Showing contact attachment "
                        + json.toString());
                setFromJson(json, true);
            } catch (JSONException e) {
                Log.e(LOG_TAG, "Cannot show contact attachment: " + e);
            }
        } else {
            Log.e(LOG_TAG, "Cannot show contact attachment, it isn't a JSONObject: " + value);
        }
    }

    @Override
    public void addAttachment(Uri uri) {
        adjustLayout();
        initLayout();

        // Only the "contact" scheme is accepted, and getContent reads the URI's path as a file.
        if ("contact".equals(uri.getScheme())) {
            JSONObject json;
            try {
                // On a miss the file is read from disk and only a non-null result is cached, so
                // later views of the same URI skip the read.
                if (sCachedContacts.containsKey(uri)) {
                    Log.d(LOG_TAG, "Loaded info from cache " + uri);
                    json = new JSONObject(sCachedContacts.get(uri));
                } else {
                    Log.d(LOG_TAG, "Reading file " + uri);
                    json = getContent(uri);
                    if (json != null) {
                        sCachedContacts.put(uri, json.toString());
                    }
                }

                Log.d(LOG_TAG, "Showing contact attachment "
                        + json);
                setFromJson(json, true);
            } catch (Exception e) {
                Log.e(LOG_TAG, "Cannot show local contact attachment because " + e);
            }
        } else {
            Log.e(LOG_TAG, "Cannot show local contact attachment, wrong uri scheme: " + uri);
        }
    }

    private void adjustLayout() {
        int padding = getResources().getDimensionPixelSize(R.dimen.padding_medium);
        setPadding(padding, padding, padding, padding);
    }

    /**
     * Each top-level key maps to one contact object and adds its own name label, but photo and
     * ring style go to the single mView, so with several keys the last key's values win.
     */
    @SuppressWarnings("unchecked")
    private void setFromJson(JSONObject json, boolean saveOnClick) throws JSONException {
        if (json != null) {
            mContactJson = json;

            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject value = json.getJSONObject(key);

                // show the name of the contact
                String name = "";
                // The surname is appended after a space, so given "Ann" with surname "Lee" yields
                // "Ann Lee".
                if (value.has("n")) {
                    JSONObject param_n = value.getJSONObject("n");
                    if (param_n.has("given")) {
                        name += param_n.getString("given");
                    }
                    if (param_n.has("surname")) {
                        name = name + " " + param_n.getString("surname");
                    }
                }
                // fall back to the formatted name when no structured name is given
                if (name.length() == 0 && value.has("fn")) {
                    name = value.getString("fn");
                }

                TextView textView = new TextView(getLayoutContext());
                textView.setText(name);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.CENTER;
                textView.setLayoutParams(params);
                addView(textView);

                if (value.has("photo")) {
                    // decodeJsonField yields a list of entries, each a list of name/value pairs;
                    // only the first photo entry is used, and its "text" pair is the image source.
                    List<List<BasicNameValuePair>> values = ContactsV2.decodeJsonField(value, "photo");
                    if (values.size() > 0) {
                        for (BasicNameValuePair p : values.get(0)) {
                            if ("text".equals(p.getName())) {
                                String src = p.getValue();
                                // A Glow URL that contains "/content/" after its first character
                                // loads with "/thumb" appended, e.g. ".../content/abc" becomes
                                // ".../content/abc/thumb"; any other source is used as is.
                                if (GlowPathUtils.isGlowUrl(Uri.parse(src))
                                        && src.indexOf("/content/") > 0) {
                                    mView.setImageUri(src + "/thumb");
                                } else {
                                    mView.setImageUri(src);
                                }
                            }
                        }
                    }
                }

                // Without a "tel" field the ring style is left as the layout has it.
                if (value.has("tel")) {
                    // One number carrying both a "ucUser" pair and a network pair equal to
                    // Branding.NETWORK_CODE gives APP_AND_NETWORK and stops the scan; else any
                    // "ucUser" gives APP, else any matching network gives NETWORK, else BLANK. For
                    // example, {ucUser} and {network=code} on two separate numbers give APP.
                    boolean hasSmartmonsterNumber = false;
                    boolean hasAnyMobileNumber = false;
                    boolean hasOnlySmartmonsterNumber = false;
                    List<List<BasicNameValuePair>> values = ContactsV2.decodeJsonField(value, "tel");

                    for (List<BasicNameValuePair> number : values) {
                        boolean checkNumber = false;
                        boolean checkNetwork = false;
                        for (BasicNameValuePair p : number) {
                            if ("ucUser".equals(p.getName())) {
                                hasAnyMobileNumber = true;
                                checkNumber = true;
                            } else if ("network".equals(p.getName())
                                    && Branding.NETWORK_CODE.equals(p.getValue())) {
                                hasSmartmonsterNumber = true;
                                checkNetwork = true;
                            }
                        }
                        if (checkNetwork && checkNumber) {
                            hasOnlySmartmonsterNumber = true;
                            break;
                        }
                    }

                    if (hasOnlySmartmonsterNumber) {
                        mView.setRingStyle(CircledUserLayout.RingStyle.APP_AND_NETWORK);
                    } else if (hasAnyMobileNumber) {
                        mView.setRingStyle(CircledUserLayout.RingStyle.APP);
                    } else if (hasSmartmonsterNumber) {
                        mView.setRingStyle(CircledUserLayout.RingStyle.NETWORK);
                    } else {
                        mView.setRingStyle(CircledUserLayout.RingStyle.BLANK);
                    }
                }

                // When a touch proxy exists it receives the click; otherwise the layout itself
                // becomes clickable and long-clickable.
                if (saveOnClick) {
                    View.OnClickListener onClick = new View.OnClickListener() {
                        public void onClick(View view) {
                            onAttachmentClick();
                        }
                    };
                    
                    if (mTouchProxy != null) {
                        mTouchProxy.setOnClickListener(onClick);
                    } else {
                        setOnClickListener(onClick);
                        setLongClickable(true);
                    }
                }
            }
        }
    }

    private void initLayout () {
        LayoutInflater inflater = LayoutInflater.from(getLayoutContext());
        // Inflated without a parent, so explicit LayoutParams are set below.
        mView = (CircledUserLayout) inflater.inflate(R.layout.circled_user, null);
        addView(mView);

        // 72dp converted to pixels for the screen density, e.g. 144 px at density 2.0; the view is
        // square and gets a right margin.
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 72, getResources()
                .getDisplayMetrics());
        int spacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                getResources().getDimension(R.dimen.default_spacing), getResources()
                        .getDisplayMetrics());

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        params.setMargins(0, 0, spacing, 0);
        params.gravity = Gravity.CENTER;
        mView.setLayoutParams(params);
    }

    @Override
    public void recycle() {
    }

    @Override
    public void onAttachmentClick() {
        Log.d(LOG_TAG, "Add contact " + mContactJson);
        if (mContactJson == null) {
            Log.d(LOG_TAG, "No data to add.");
        } else {
            Bundle extra = new Bundle();
            // The value is passed as its string form under the extra key the edit screen reads;
            // JSONObject key order decides which contact that is, and a null value still sends the
            // intent with an empty bundle.
            Iterator<String> keys = mContactJson.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = mContactJson.opt(key);

                if (value != null) {
                    extra.putString("com.zalralix.telephony.uc.activity.EditContactActivity.contact_json", value.toString());
                }

                // only add the first one we find
                break;
            }
            
            // The transition manager builds the intent for the edit screen, and the application
            // manager dispatches it.
            Intent intent = ActivityTransitionManager.getInstance().makeTransition(getLayoutContext(), "SCREEN_EDIT_CONTACT", null, extra);
            ApplicationManager.getInstance().triggerIntent(intent, true);
        }
    }

    /**
     * Reads the whole file at the URI's path as text in 2048-char chunks using the platform
     * default charset and parses it as one JSON object; I/O and parse exceptions go to the caller.
     */
    static public JSONObject getContent(Uri contentUri) throws IOException,
            FileNotFoundException, JSONException {
        FileInputStream fis = new FileInputStream(new File(contentUri.getPath()));
        BufferedReader in = new BufferedReader(new InputStreamReader(fis));
        // Only the initial capacity; the buffer grows as chunks are appended.
        int bufferSize = 2000;
        StringBuffer data = new StringBuffer(bufferSize);
        char[] b = new char[2048];
        int n;
        while ((n = in.read(b)) != -1) {
            data.append(b, 0, n);
        }
        in.close();

        return new JSONObject(data.toString());
    }
}

/*
 * Receives files shared from other apps, previews them and lets the user pick a contact or group
 * chat to send them to. onUCCreate requires stored login credentials; handleIntent then gathers
 * stream URIs from a single or multiple send intent and passes each through checkUri and
 * verifyUris. If no URIs survive, the activity finishes. The surviving URIs go into mUris, the
 * gallery and an embedded search fragment. When the user submits an entry, onSearchSubmit builds
 * the matching chat intent and sendMedia attaches mUris to it; dismissing the search fragment
 * finishes the activity.
 */
package com.zalralix.telephony.uc.activity;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.view.Window;
import android.widget.Gallery;

import com.zalralix.telephony.tools.managers.application.ApplicationManager;
import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.activity.base.ActivityCommonUtils;
import com.zalralix.telephony.uc.activity.base.UCFragmentActivity;
import com.zalralix.telephony.uc.adapters.ImageAdapter;
import com.zalralix.telephony.uc.contacts.PhoneNumber;
import com.zalralix.telephony.uc.contacts.UnifiedContact;
import com.zalralix.telephony.uc.core.LoginManager;
import com.zalralix.telephony.uc.core.UCApplication;
import com.zalralix.telephony.uc.fragments.SearchFragment;
import com.zalralix.telephony.uc.logging.Log;
import com.zalralix.telephony.uc.util.StringUtilities;
import com.zalralix.telephony.uc.util.UserActionUtilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ExternalMediaActivity extends UCFragmentActivity implements
        SearchFragment.SearchFragmentListener {
    private static final String LOG_TAG = "ExternalMediaActivity";

    private static final String SCHEME_CONTENT = "content";
    private static final String SCHEME_FILE = "file";
    
    /**
     * Set only in handleIntent; onSearchSubmit later sends exactly this list, so the list shown in
     * the gallery is the list delivered.
     */
    private ArrayList<Uri> mUris;
    private Gallery mGallery;

    @Override
    protected void onUCCreate(Bundle savedInstanceState) {
        // Below API level 11 the title bar is removed explicitly; this must come before
        // setContentView, as Android requires.
        if (Build.VERSION.SDK_INT < 11) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        setContentView(R.layout.activity_external_media);
        mGallery = (Gallery) findViewById(R.id.activity_external_media_gallery);
        if (!LoginManager.getInstance().hasLoginCredentials()) {
            Log.e(LOG_TAG, "No login credentials.");
            finish();
        } else {
            try {
                // Any exception while reading the intent or checking the URIs ends the activity
                // rather than leaving an empty screen.
                if (!handleIntent(getIntent())) {
                    finish();
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "Cannot parse intent: " + e);
                finish();
            }
        }
    }

    // Gmail attachments are copied into the cache directory and replaced by a file uri
    private Uri checkUri(Uri uri) {
    	// Returns the URI to use, a file URI for a cached copy, or null when the URI must be
    	// dropped.
    	String cs = uri.toString();
    	// A file URI is dropped when its canonical path is the app's data directory or lies inside
    	// it. Canonical paths resolve ".." first, so with a data directory of /data/data/pkg, a
    	// path of /sdcard/../data/data/pkg/f still counts as inside and returns null.
    	if (SCHEME_FILE.equals(uri.getScheme())) {
    		try {
    			String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
    			String path = new File(uri.getPath()).getCanonicalPath();
    			if (path.equals(dataDir) || path.startsWith(dataDir + File.separator)) {
    				Log.e(LOG_TAG, "Rejected private file uri " + uri);
    				return null;
    			}
    		} catch (Exception e) {
    			// If either path cannot be resolved, the URI is dropped as well.
    			return null;
    		}
    	}
    	// Only URIs starting with this prefix are copied; all others pass through unchanged.
    	if (cs.startsWith("content://gmail-ls")) {
    		try{
	    		InputStream attachment = getContentResolver().openInputStream(uri);
    		    if (attachment==null) {
    		      return null;
    		    } else {
	    		    String attachmentFileName=null;
	    		    String tmpFilename="";
	    		    Cursor returnCursor=null;
	    		    try{
		    		    // The name comes from the provider's DISPLAY_NAME column; if that column
		    		    // is absent, the name stays null and the original URI is returned.
		    		    returnCursor = getContentResolver().query(uri, new String[]{ OpenableColumns.DISPLAY_NAME }, null, null, null);
		    		    returnCursor.moveToFirst();
		    		    int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
		    		    if (nameIndex>=0)
		    		    	attachmentFileName = returnCursor.getString(nameIndex);
	    		    } finally {
	    		    	if (returnCursor!=null)
	    		    		returnCursor.close();
	    		    }
	    		    if (attachmentFileName!=null) {
	    		    	// Only the last path element of the display name is kept, e.g.
	    		    	// "a/../b.pdf" becomes "b.pdf".
	    		    	attachmentFileName = new File(attachmentFileName).getName();
	    		    	File cacheDir = getCacheDir().getCanonicalFile();
	    		    	File tmpFile = new File(cacheDir, attachmentFileName).getCanonicalFile();
	    		    	// An empty name, or one such as ".." that resolves outside the cache
	    		    	// directory, fails this check, and the original URI is used without
	    		    	// copying.
	    		    	if (attachmentFileName.length() == 0 || !cacheDir.equals(tmpFile.getParentFile())) {
	    		    		attachment.close();
	    		    		return uri;
	    		    	}
	    		    	// The copy overwrites any existing cache file with the same name.
	    		    	tmpFilename = getCacheDir().getPath()+'/'+attachmentFileName;
						FileOutputStream tmp = new FileOutputStream(tmpFilename);
	    		    	byte[] buffer = new byte[1024];
	    		    	int read;
	    		    	// Copies in 1024-byte chunks until read stops returning a positive count.
	    		    	while ((read = attachment.read(buffer)) > 0)
	    		    		tmp.write(buffer, 0, read);
	    		    	tmp.close();
	    		    	attachment.close();
	    		    	// From here on, callers work with the file URI of the cached copy.
	    		    	return Uri.fromFile(new File(tmpFilename));
	    		    }
    		    }
    		} catch (Exception e) { }
    	}
    	// Any exception in the copy path is swallowed, and execution falls through to return the
    	// original URI.
    	return uri;
    }
    
    private boolean handleIntent(Intent intent) {
        boolean result = false;
        if (intent != null) {
            String action = intent.getAction();
            String type = intent.getType();
            // Both an action and a MIME type are required, so a send intent without a type is
            // refused.
            if (action == null || type == null) {
                return false;
            }
            if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action)) {
                final List<Uri> uris = new ArrayList<Uri>();
                if (Intent.ACTION_SEND.equals(action)) {
                    // A single send carries one Parcelable in EXTRA_STREAM; anything that is not a
                    // Uri is ignored.
                    Parcelable p = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                    if (p != null && p instanceof Uri) {
                    	p = checkUri((Uri) p);
                    	if (p!=null) uris.add((Uri) p);
                    }
                } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
                    // A multiple send carries a list that may be null; non-Uri items and URIs
                    // dropped by checkUri are skipped.
                    final ArrayList<Parcelable> l = intent
                            .getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                    if (l != null) {
                        for (Parcelable p : l) {
                            if (p instanceof Uri) {
                                final Uri uri = checkUri((Uri) p);
                                if (uri != null) {
                                    uris.add(uri);
                                }
                            }
                        }
                    }
                }

                // If every URI is dropped, the list is empty, handleIntent returns false and the
                // activity finishes.
                mUris = verifyUris(uris);
                if (mUris.size() != 0) {
                    loadGallery(mUris);
                    loadShareList();
                    result = true;
                }
            } else {
                Log.w(LOG_TAG, "Unknown intent action: " + action);
            }
        }
        return result;
    }

    private ArrayList<Uri> verifyUris(List<Uri> uris) {
        ArrayList<Uri> verifiedUris = new ArrayList<Uri>(); 
        for (Uri uri : uris) {
            try {
                // Only content and file schemes are kept; URIs with any other scheme are silently
                // dropped.
                if (SCHEME_CONTENT.equals(uri.getScheme())
                        || SCHEME_FILE.equals(uri.getScheme())) {
                    String type = getContentResolver().getType(uri);
                    if (TextUtils.isEmpty(type)) {
                        Log.e(LOG_TAG, "URI " + uri + " is missing a type.");
                        // An untyped content URI is dropped; an untyped file URI is kept only if
                        // its extension maps to a MIME type.
                        if (!SCHEME_FILE.equals(uri.getScheme()) || StringUtilities.getMimetypeFromFileExtension(uri.getPath()) == null) {
                            continue;
                        }
                        Log.i(LOG_TAG, "But we can infer the type from the file extension.");
                    }
                    // Opening and closing a stream proves the URI can be read now; the stream
                    // itself is not kept.
                    InputStream stream = getContentResolver().openInputStream(uri);
                    if (stream == null) {
                        Log.e(LOG_TAG, "Cannot get input stream for uri " + uri);
                        continue;
                    }
                    stream.close();
                    Log.d(LOG_TAG, "Verified uri " + uri);
                    verifiedUris.add(uri);
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "Cannot verify " + uri + " because " + e);
            }
        }
        return verifiedUris;
    }

    private void loadShareList() {
        List<SearchFragment.Searchable> searchables = new ArrayList<SearchFragment.Searchable>();
        // Contacts and group chat topics are both searchable, so the user can pick either a person
        // or a room.
        searchables.add(new SearchFragment.ContactSearchable(true));
        searchables.add(new SearchFragment.GroupChatTopicSearchable());
        SearchFragment searchFragment = SearchFragment.newInstance(
                searchables, false);
        // The fragment is embedded at the layout anchor instead of being shown as a dialog.
        searchFragment.setShowsDialog(false);
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.activity_external_media_fragment_anchor,
                        searchFragment).commit();
    }
    
    private void loadGallery(List<Uri> uris) {
        ImageAdapter imageAdapter = new ImageAdapter(getApplicationContext());
        for (Uri u : uris) {
            imageAdapter.add(u);
        }
        mGallery.setAdapter(imageAdapter);
    }

    private void sendMedia(Intent chatIntent, ArrayList<Uri> uris) {
        // The URIs travel as a parcelable list extra under this key on the chat intent, which
        // ApplicationManager then triggers.
        chatIntent.putParcelableArrayListExtra("external_media_attachment_uris",
                uris);
        ApplicationManager.getInstance().triggerIntent(chatIntent, true);
    }

    @Override
    protected void onUCResume() {
    }

    @Override
    protected void onUCPause() {
    }

    @Override
    public boolean onSearchSubmit(SearchFragment.SearchableEntry entry) {
        Log.e(LOG_TAG, "Submitted " + entry.getHeading());
        // Returns true for room entries and false for contacts, whose chat opens only after
        // resolveContactToSingleNumber has picked a number.
        boolean consumed = true;
        final UnifiedContact uc = entry.getContact();
        if (uc != null) {
            // Fetches the stored unified contact by its id before number resolution.
            UnifiedContact unified = UCApplication.getUCStore().getUnifiedContact(uc.getContactId());
            ActivityCommonUtils.resolveContactToSingleNumber(this,
                    unified, true,
                        new ActivityCommonUtils.MultipleNumberResolution() {
                        @Override
                        public void onNumberPicked(UnifiedContact contact, PhoneNumber number) {
                            Log.d(LOG_TAG, "Sending external media to " + number);
                            // The chat is addressed by the picked number's UCID and titled with
                            // the contact's full name.
                            Intent chatIntent = UserActionUtilities.goToChatScreen(ExternalMediaActivity.this, 
                                    null, new String[] {number.getUcid()}, contact.getFullName(), null);
                            sendMedia(chatIntent, mUris);
                        }
            });
            consumed = false;
        } else {
            // Entries without a contact are treated as rooms and opened by their id and heading.
            String roomId = entry.getId();
            String name = entry.getHeading();
            Log.e(LOG_TAG, "Preparing to show chat (via external media) for "
                    + roomId + " (" + name + ")");
            Intent chatIntent = UserActionUtilities.goToChatScreen(
                    getApplicationContext(), roomId, null, name, null);
            sendMedia(chatIntent, mUris);
        }
        return consumed;
    }

    @Override
    public void onDismissed() {
        // Closing the search view ends the share flow.
        finish();
    }
}

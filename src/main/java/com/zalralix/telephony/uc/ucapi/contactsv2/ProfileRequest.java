/*
 * Reads and updates the signed-in user's name, cover image and profile image through the UC API
 * "/userInfo" endpoint, uploading local images to the Glow server first. getAccountInfo sends a
 * GET, and sendRequest sends a POST of whichever name and image URLs are set.
 * uploadPicturesAndSendRequest decides per image whether an upload is needed. While an upload
 * runs, mCover or mProfilePicture holds URL_PENDING. Each completed upload swaps that marker for
 * the real URL and checks whether the POST can go out. Every public request method replaces
 * mListener, and all callbacks report to the listener stored at the time they fire.
 */
package com.zalralix.telephony.uc.ucapi.contactsv2;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import com.zalralix.telephony.tools.media.UriUtils;
import com.zalralix.telephony.uc.core.LoginManager;
import com.zalralix.telephony.uc.glow.im.GlowPathUtils;
import com.zalralix.telephony.uc.glow.im.attachments.PartialUploader;
import com.zalralix.telephony.uc.logging.Log;
import com.zalralix.telephony.uc.ucapi.BasicUCApiRequest;
import com.zalralix.telephony.uc.ucapi.UCApiException;
import com.zalralix.telephony.uc.util.ResourceUtilities;
import com.dorranor.glowclient.GlowServer;
import com.dorranor.glowclient.request.Request;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ProfileRequest {
    public static final String LOG_TAG = "ProfileRequest";


    /**
     * Shared by the GET, POST and upload callbacks, so a later call on the same object redirects
     * any in-flight results to the new listener.
     */
    private ProfileRequestListener mListener;
    private String mUserId;
    private Context mContext;
    private String mToken;
    private GlowServer mServer;
    /**
     * Either null (not being changed), URL_PENDING while an upload is running, or a URL;
     * sendRequest only posts it when non-empty.
     */
    private String mCover;
    /**
     * Same three states as mCover, for the profile image.
     */
    private String mProfilePicture;
    private String mName;

    /**
     * Passed to ResourceUtilities.resolveBitmapFromUri when decoding an image before it is
     * JPEG-encoded for upload.
     */
    public static final int MAX_PICTURE_SIZE_PX = 256;
    /**
     * Marker that a field is waiting for its upload; the POST is held back while either image
     * field equals it.
     */
    public static final String URL_PENDING = "_pending";

    public ProfileRequest(Context ctx, GlowServer server, String ucid, String accessToken) {
        mUserId = ucid;
        mToken = accessToken;
        mContext = ctx;
        mServer = server;
        // The message lists server, UCID and context but leaves out the token value.
        if (mServer == null || mUserId == null || mToken == null || mContext == null) throw new NullPointerException("Null constructor args: Server:" + mServer + " UCID:" + mUserId + " Ctx:" + mContext);
    }

    /**
     * Sets no GlowServer, so mServer stays null; getAccountInfo and sendRequest do not use it, but
     * upload passes mServer to PartialUploader.
     */
    public ProfileRequest(Context ctx, String ucid, String token) {
        mUserId = ucid;
        mToken = token;
        mContext = ctx;
    }

    public void getAccountInfo(ProfileRequestListener listener) {
        mListener = listener;
        final BasicUCApiRequest req = new BasicUCApiRequest(
                LoginManager.getInstance().getUcapiEndpoint() + "/userInfo",
                BasicUCApiRequest.UCApiRequestType.GET,
                new BasicUCApiRequest.BasicUCApiRequestListener() {
                    @Override
                    public void onResponse(JSONObject profileJson) {
                        Log.d(LOG_TAG, "onResponse " + profileJson);
                        if (mListener != null) {
                            // The name is checked explicitly for a missing key or JSON null and
                            // becomes "" in those cases, while the two image URLs fall back to
                            // null.
                            String name = "";
                            if (profileJson.has("name") &&
                                    !profileJson.isNull("name")) {
                                name = profileJson.optString("name");
                            }
                            mListener.onResponse(profileJson,
                                    profileJson.optString("coverImageUrl", null),
                                    profileJson.optString("profileImageUrl", null), name);
                        }
                    }

                    @Override
                    public void onException(UCApiException exception) {
                        Log.e(LOG_TAG, "onException " + exception);
                        if (mListener != null) {
                            mListener.onException(exception);
                        }
                    }
                });

        // A null or empty token is reported at once as a 403 to the listener argument, and no
        // request is made.
        if (TextUtils.isEmpty(mToken)) {
            listener.onException(new UCApiException(403, "No access token supplied."));
        } else {
            List<NameValuePair> pairs = new ArrayList<>();
            pairs.add(new BasicNameValuePair("access_token", mToken));
            req.setPairs(pairs);
            req.runAsync();
        }
    }

    /**
     * Example: a local cover plus an https avatar sets mCover to URL_PENDING and starts the
     * upload, stores the avatar URL as is, and skips sending because the cover is pending. The
     * cover's onUploadComplete then sends the POST. The reset to null below discards any URLs set
     * earlier through the setters, and only mName carries over.
     */
    public void uploadPicturesAndSendRequest(Uri cover, Uri avatar, ProfileRequestListener listener) {
        mListener = listener;
        mCover = null;
        mProfilePicture = null;
        if (cover == null && avatar == null) {
            // With no images to change, the POST goes out at once and carries only the name, if
            // one was set.
            sendRequest(mListener);
        } else {
            if (cover != null) {
                mCover = URL_PENDING;
                // If the image cannot be decoded, upload reports an error and returns, and mCover
                // stays URL_PENDING, so no POST follows.
                upload(cover, true);
            }
            if (avatar != null) {
                // Remote avatars are sent as the URL itself, and only content without an http or
                // https scheme is uploaded.
                if ("http".equals(avatar.getScheme()) || "https".equals(avatar.getScheme())) {
                    Log.d(LOG_TAG, "No need to upload " + avatar);
                    mProfilePicture = avatar.toString();
                    // Wait for a pending cover upload to finish before sending
                    if (!URL_PENDING.equals(mCover)) {
                        onUploadedPictures();
                    }
                } else {
                    mProfilePicture = URL_PENDING;
                    upload(avatar, false);
                }
            }
        }
    }

    /**
     * Posts the non-empty cover URL, name and profile URL together with the access token.
     */
    public void sendRequest(ProfileRequestListener listener) {
        mListener = listener;
        final BasicUCApiRequest req = new BasicUCApiRequest(
                LoginManager.getInstance().getUcapiEndpoint() + "/userInfo",
                BasicUCApiRequest.UCApiRequestType.POST,
                new BasicUCApiRequest.BasicUCApiRequestListener() {
                    @Override
                    public void onResponse(JSONObject profileJson) {
                        Log.d(LOG_TAG, "onResponse " + profileJson);
                        if (mListener != null) {
                            // The listener gets back the values this object sent, not fields
                            // parsed from the server's reply.
                            mListener.onResponse(profileJson, mCover, mProfilePicture, mName);
                        }
                    }

                    @Override
                    public void onException(UCApiException exception) {
                        Log.e(LOG_TAG, "onException " + exception);
                        if (mListener != null) {
                            mListener.onException(exception);
                        }
                    }
                });
        List<NameValuePair> pairs = new ArrayList<>();
        if (!TextUtils.isEmpty(getCoverUrl())) {
            pairs.add(new BasicNameValuePair("coverImageUrl", getCoverUrl()));
        }
        if (!TextUtils.isEmpty(getName())) {
            pairs.add(new BasicNameValuePair("name", getName()));
        }

        if (!TextUtils.isEmpty(getProfilePictureUrl())){
            pairs.add(new BasicNameValuePair("profileImageUrl", getProfilePictureUrl()));
        }
        // As in getAccountInfo, a missing token fails synchronously with 403 through the listener
        // argument, after the pairs are built.
        if (TextUtils.isEmpty(mToken)) {
            listener.onException(new UCApiException(403, "No access token supplied."));
        } else {
            pairs.add(new BasicNameValuePair("access_token", mToken));
            req.setPairs(pairs);
            req.runAsync();
        }
    }

    public String getProfilePictureUrl() {
        return (mProfilePicture);
    }

    public void setProfilePictureUrl(String url){
        mProfilePicture = url;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public String getCoverUrl() {
        return mCover;
    }

    public void setCoverUrl(String cover) {
        mCover = cover;
    }

    /**
     * The single hand-off from finished uploads to the POST.
     */
    private void onUploadedPictures() {
        sendRequest(mListener);
    }

    /**
     * Takes the destination path from GlowPathUtils, using -1L and the cover/avatar flag. It
     * decodes the image scaled by MAX_PICTURE_SIZE_PX and re-encodes it as JPEG at quality 75 in
     * memory. The mimetype is still the one read from the source URI.
     */
    private void upload(Uri uri, final boolean isCover) {
        final String url = GlowPathUtils.getUserinfoImageUrl(mUserId, -1L, isCover);
        final String mimetype = UriUtils.getMimetypeFromUri(mContext, uri);
        Bitmap bitmap = ResourceUtilities.resolveBitmapFromUri(mContext, uri, MAX_PICTURE_SIZE_PX);
        if (bitmap == null) {
            Log.e(LOG_TAG, "Upload failed: couldn't resolve bitmap from " + uri);
            // Uses code 0, the same code as a failed upload, so the listener cannot tell the two
            // apart.
            mListener.onException(new UCApiException(0, "Upload Failed"));
            return;
        }
        final ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 75, outStream);
        // The encoded bytes now live in outStream, so the decoded bitmap is released before the
        // upload starts.
        bitmap.recycle();

        PartialUploader uploader = new PartialUploader(mServer) {
            @Override
            public String getRelativePath() {
                return url;
            }

            @Override
            public String getMimetype() {
                return mimetype;
            }

            @Override
            public InputStream getContent() {
                // Returns a fresh stream over the same bytes on each call, so every read starts
                // from the beginning.
                return new ByteArrayInputStream(outStream.toByteArray());
            }
        };
        uploader.setListener(new PartialUploader.OnPartialUploaderListener() {
            // Belongs to this one upload's listener, so concurrent cover and avatar uploads keep
            // separate timestamps.
            private long mProgressTimestamp = 0;

            @Override
            public void onUploadFailed(boolean isFatal) {
                Log.e(LOG_TAG, "Upload failed: " + url + " fatal:" + isFatal);
                mListener.onException(new UCApiException(0, "Upload Failed"));

            }

            @Override
            public void onUploadComplete() {
                Log.i(LOG_TAG, "Completed upload: " + url);
                if (isCover) {
                    // Replaces the URL_PENDING marker with the absolute form of the uploaded path.
                    mCover = GlowPathUtils.absoluteUrl(url);
                } else {
                    mProfilePicture = GlowPathUtils.absoluteUrl(url);
                }

                // With two uploads, whichever finishes second passes this check and sends the
                // POST. A field that is null or already a URL does not block it.
                if (!URL_PENDING.equals(mCover) && !URL_PENDING.equals(mProfilePicture)) {
                    onUploadedPictures();
                }
            }

            @Override
            public void onProgressUpdate(Request req, int partsUploaded) {
                long time = new Date().getTime();
                // Only updates that arrive at least 33 ms after the last accepted one move the
                // timestamp forward.
                if (time >= mProgressTimestamp + 33) {
                    mProgressTimestamp = time;
                }
            }
        });
        uploader.upload();
    }

    /**
     * onResponse carries the JSON plus cover URL, profile URL and name. For the GET these are
     * parsed from the reply, and for the POST they are the values that were sent.
     */
    public interface ProfileRequestListener {
        void onResponse(JSONObject json, String coverUrl, String profilePictureUrl, String name);
        void onException(UCApiException exception);
    }
}

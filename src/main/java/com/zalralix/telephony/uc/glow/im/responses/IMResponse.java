package com.zalralix.telephony.uc.glow.im.responses;

import android.content.Context;

import com.zalralix.telephony.uc.core.UCContext;
import com.zalralix.telephony.uc.glow.im.GlowPathUtils;
import com.zalralix.telephony.uc.logging.Log;

import org.json.JSONException;

/**
 * Base class for a response from Glow IM.
 */
public abstract class IMResponse {
    private static final String LOG_TAG = "IMResponse";

    private final GlowResponse mResponse;

    /**
     * Create a new IMResponse
     *
     * @param response the glow response from which to build this response.
     */
    public IMResponse(GlowResponse response) {
        mResponse = response;
    }

    public GlowResponse getResponse() {
        return mResponse;
    }

    /**
     * Creates the appropriate {@link IMResponse}
     *
     * @param response      the glow response from which to build this response.
     * @param userId        The current logged in user's UCID.
     * @param userMsisdn    The current logged in user's MSISDN.
     * @return the created response object.
     * @throws IllegalArgumentException if things like the path type or version are incorrect.
     */
    public static IMResponse createResponse(GlowResponse response, String userId, String userMsisdn) throws IllegalArgumentException, JSONException {
        // Parses the path once, then delegates. Callers that already hold a parsed path can use
        // the overload directly.
        GlowPathUtils.GlowPath glowPath = GlowPathUtils.analyseGlowPath(response.getResponse().getPath());

        return createResponse(glowPath, response, userId, userMsisdn);
    }

    /**
     * Creates the appropriate {@link IMResponse}
     * @param glowPath a pre-parsed glow path.  @see GlowPathUtils.analyseGlowPath
     * @param response the glow response from which to build this response.
     * @param userId The current logged in user's UCID.
     *  @param userMsisdn The current logged in user's MSISDN.
     * @return the created response object.
     * @throws IllegalArgumentException if things like the path type or version are incorrect.
     */
    public static IMResponse createResponse(GlowPathUtils.GlowPath glowPath, GlowResponse response, String userId, String userMsisdn) throws IllegalArgumentException, JSONException {
        // In the log, [OLD] marks historical responses and [SENDRES] marks responses that should
        // send replies.
        Log.d(LOG_TAG, "createResponse " + (response.isHistorical() ? "[OLD] " : "") + (response.shouldSendResponses() ? "[SENDRES] " : "") + glowPath.mType.name() + " : v" + response.getResponse().getVersion() + " " + response.getResponse().getPath());

        // Stays null for INITIAL_SYNC and SUBSCRIPTION, so callers must handle a null return.
        IMResponse imResponse = null;
        switch (glowPath.mType) {
            case MESSAGE_WITH_BODY:
                // Constructors may throw IllegalArgumentException or JSONException, and both
                // propagate to the caller unchanged.
                imResponse = new IMMessageResponse(response, glowPath, userId);
                break;

            case DELIVERY_RECEIPT:
            case READ_RECEIPT:
                imResponse = new IMReceiptResponse(response, glowPath, userId);
                break;

            case TYPING_NOTIFICATION:
                imResponse = new IMTypingNotificationResponse(response, glowPath, userId, userMsisdn);
                break;

            case PRESENCE:
                imResponse = new IMPresenceResponse(response, glowPath);
                break;

            case ROOM_METADATA_USERS:
                imResponse = new IMRoomMetadataUsersResponse(response, glowPath, userId);
                break;

            case NEW_ROOM:
                imResponse = new IMRoomNotificationResponse(response, glowPath, userId, userMsisdn);
                break;

            case CLEAR_SINGLE_MESSAGE:
            case CLEAR_MESSAGES:
                imResponse = new IMClearMessageResponse(response, glowPath);
                break;

            case ROOM_METADATA_TOPIC:
                imResponse = new IMRoomMetadataTopicResponse(response, glowPath);
                break;

            case ROOM_METADATA_GROUP_ICON:
                imResponse = new IMRoomMetadataGroupIconResponse(response, glowPath);
                break;

            case CONTACT_GROUP:
                imResponse = new IMContactGroupResponse(response, glowPath);
                break;

           case ROOM_PAGINATION_VERSION:
                imResponse = new IMRoomPaginationVersion(response, glowPath);
                break;

            case PRESENCE_PRIVACY_MODE_SETTING:
                imResponse = new IMPresenceSettingsResponse(response, glowPath);
                break;

            case HIDE_ROOM:
                imResponse = new IMHideRoomResponse(response, glowPath);
                break;

            case INITIAL_SYNC:
            case SUBSCRIPTION:
                // Do nothing for initial sync/subscription responses.
                break;

            // A path type with no case here always throws. Adding a GlowPathType therefore needs a
            // case here before such responses can be built.
            default:
                Log.w(LOG_TAG, "Unhandled glow path type: "+glowPath.mType.name());
                throw new IllegalArgumentException("Unable to form IMResponse to "+glowPath.mType+" with path: "+
                        response.getResponse().getPath());
        }

        return imResponse;
    }

    /**
     * Process this response and return whether it was successfully parsed.
     * @param ucContext the uc context
     * @param androidContext the android context
     * @return true if successfully processed.
     */
    public abstract boolean process(UCContext ucContext, Context androidContext);
}

/*
 * Feeds sample server paths to GlowPathUtils.analyseGlowPath and checks the parsed type and field
 * list, or checks that a malformed path is refused with IllegalArgumentException. Every positive
 * case goes through check, which compares both results and passes the path as the assertion
 * message, so a failure names the path that broke.
 */
package com.zalralix.telephony.uc.glow.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.zalralix.telephony.uc.glow.im.GlowPathUtils.GlowPath;
import com.zalralix.telephony.uc.glow.im.GlowPathUtils.GlowPath.GlowPathType;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** How paths that arrive from the Glow server are told apart: every received change goes through this. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class GlowPathUtilsTest {

    @Test
    public void roomPathsGiveTheirTypeAndFields() {
        // The room id can span two path segments ("u1/5-9a1" or "OneToOne/u1:u2"), and it comes
        // back as one field with its slash kept.
        check("/uc/rooms/v2/u1/5-9a1/metadata/users/joined/u2", GlowPathType.ROOM_METADATA_USERS, "u1/5-9a1", "joined", "u2");
        check("/uc/rooms/v2/OneToOne/u1:u2/metadata/users/invited/u2", GlowPathType.ROOM_METADATA_USERS, "OneToOne/u1:u2", "invited", "u2");
        // The fields are the room, the sender segment and the message id; the trailing "body" only
        // picks the type and is not returned as a field.
        check("/uc/rooms/v2/OneToOne/u1:u2/messages/u1/7-9a3/body", GlowPathType.MESSAGE_WITH_BODY, "OneToOne/u1:u2", "u1", "7-9a3");
        // The two segments after the message id come back as fields in path order, and the final
        // "read" selects READ_RECEIPT.
        check("/uc/rooms/v2/OneToOne/u1:u2/feedback/u1/7-9a3/u2/d2/read", GlowPathType.READ_RECEIPT, "OneToOne/u1:u2", "u1", "7-9a3", "u2", "d2");
        check("/uc/rooms/v2/OneToOne/u1:u2/typing/u2", GlowPathType.TYPING_NOTIFICATION, "OneToOne/u1:u2", "u2");
        // The room id is read from the user's own room-list path, and its percent escape is
        // returned as it stands, not decoded.
        check("/uc/users/u2/rooms/v2/OneToOne/sms-%2B447700900201:u2", GlowPathType.NEW_ROOM, "OneToOne/sms-%2B447700900201:u2");
    }

    @Test
    public void malformedPathsAreRefused() {
        // Each path breaks one rule: the user segment is missing, the last segment is "seen"
        // rather than "read", the version is v1, or the prefix is not /uc.
        for (String path : new String[] {"/uc/rooms/v2/OneToOne/u1:u2/metadata/users/joined",
                "/uc/rooms/v2/OneToOne/u1:u2/feedback/u1/7-9a3/u2/d2/seen", "/uc/rooms/v1/OneToOne/u1:u2/typing/u2",
                "/other/rooms/v2/OneToOne/u1:u2/typing/u2"}) {
            try {
                GlowPathUtils.analyseGlowPath(path);
                // fail throws AssertionError, which is not an IllegalArgumentException, so it
                // escapes the catch and the test fails when a path is accepted.
                fail(path);
            } catch (IllegalArgumentException expected) {
                // refused
            }
        }
    }

    private static void check(String path, GlowPathType type, String... fields) {
        GlowPath parsed = GlowPathUtils.analyseGlowPath(path);
        assertEquals(path, type, parsed.mType);
        // The fields are compared as an ordered list, so both their order and their count matter.
        assertEquals(path, Arrays.asList(fields), parsed.mFields);
    }
}

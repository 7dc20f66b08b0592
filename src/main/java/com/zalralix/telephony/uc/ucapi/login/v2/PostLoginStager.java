/*
 * Post-login step numbers, 0 for authenticating through 2 for profile setup and 99 for finished,
 * plus a callback told which step's screen to show.
 */
package com.zalralix.telephony.uc.ucapi.login.v2;

public class PostLoginStager {

    public static final int LOGIN_STEP_AUTHENTICATING = 0;
    public static final int LOGIN_STEP_SOCIAL_NETWORKS = 1;
    public static final int LOGIN_STEP_PROFILE_SETUP = 2;
    public static final int LOGIN_STEP_FINISHED_POST_LOGIN_PROCESS = 99;

    public interface OnPostLoginListener {

        public void displayPostLoginScreen(int loginStep);
    }

}

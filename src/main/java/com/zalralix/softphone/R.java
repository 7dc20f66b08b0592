package com.zalralix.softphone;

public final class R
{
    public static final class string
    {
        public static final int addUser = 2131558471;
        public static final int disableVideo = 2131558473;
        public static final int enableVideo = 2131558472;
    }

    public static final class layout
    {
        public static final int basic_call = 2130903075;
        public static final int call = 2130903078;
        public static final int call_fragment = 2130903079;
        public static final int call_fragment_activity = 2130903080;
        public static final int call_video_fragment = 2130903085;
    }

    public static final class id
    {
        public static final int addUser = 2131165343;
        public static final int basic_call_accept = 2131165311;
        public static final int basic_call_add_user = 2131165315;
        public static final int basic_call_end = 2131165313;
        public static final int basic_call_mute = 2131165317;
        public static final int basic_call_reject = 2131165312;
        public static final int basic_call_speaker = 2131165316;
        public static final int basic_call_type_change = 2131165314;
        public static final int basic_call_video_fragment_container = 2131165310;
        public static final int bottom_middle_overlay = 2131165341;
        public static final int call_bottom_btn_accept = 2131165355;
        public static final int call_bottom_btn_call_back = 2131165354;
        public static final int call_bottom_btn_end_call = 2131165353;
        public static final int call_bottom_btn_left = 2131165347;
        public static final int call_bottom_btn_reject = 2131165352;
        public static final int call_bottom_btn_return = 2131165356;
        public static final int call_bottom_btn_right = 2131165348;
        public static final int call_bottom_btn_single = 2131165349;
        public static final int call_bottom_overlay = 2131165346;
        public static final int call_camerapreview = 2131165331;
        public static final int call_middle_overlay = 2131165337;
        public static final int call_mute_btn = 2131165339;
        public static final int call_name_text = 2131165335;
        public static final int call_remotevideoview = 2131165329;
        public static final int call_speaker_btn = 2131165340;
        public static final int call_status_text = 2131165336;
        public static final int call_top_overlay = 2131165334;
        public static final int call_touchlockoverlay = 2131165350;
        public static final int call_video_fragment_container = 2131165351;
        public static final int fragment_container = 2131165357;
        public static final int toggleVideo = 2131165342;
        public static final int top_middle_overlay = 2131165338;
    }
}

/*
 * Contract for a stream that can be paused, resumed, and handed a response to inject.
 */
package com.zalralix.telephony.uc.glow.im;

import com.zalralix.telephony.uc.glow.im.responses.GlowResponse;

public interface GlowStream {

	void resumeStream();

	void pauseStream();

	void injectMessage(GlowResponse responseForPath);

}

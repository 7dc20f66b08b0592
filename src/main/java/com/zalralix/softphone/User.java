/*
 * Holds a username, display name and optional address of record (AOR). When no AOR is set, the
 * effective AOR is built from the username and the SDK domain that the PhoneManager singleton
 * stored at its last login. Ordering and the short hash both use the effective AOR. Parcelling
 * writes three strings and reads them back in the same order.
 */
package com.zalralix.softphone;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalralix.softphone.internal.NativeCommunicatorCall;

public class User implements Comparable<User>, Parcelable {
	private final String mName;
	private final String mAor;
	private final String mUsername;
	
	private UserConfState state; 
	
	public User(String username, String name) {
		this(username, name, null);
	}
	
	public User(String username, String name, String altAor) {
		this.mUsername = username;
		this.mName = name;
		this.mAor = altAor;
	}
	
	/**
	 * The whole identifier is kept as the AOR, and the part before the first '@' becomes the
	 * username, so "bob@host" gives username "bob".
	 */
	public static User getUserFromAor(String identifier, String name) {
		if (identifier.indexOf('@') == -1) {
			// Without an '@', the identifier itself is the username.
			return new User(identifier, name, identifier);
		} else {
			// If it's an AOR, however, user is the AOR's user
			return new User(identifier.substring(0, identifier.indexOf('@')), name, identifier);
		}
	}
	
	public String getUsername() {
		return mUsername;
	}
	
	public String getName() {
		return mName;
	}

	public String getAor() {
		return mAor;
	}
	
	/**
	 * Gets the user's AOR.
	 * 
	 * @return The user's AOR, or the SDK-generated AOR if none was set.
	 */
	public String getEffectiveAor() {
		return this.mAor != null ? this.mAor : "sip:" + this.mUsername + "@" + PhoneManager.getInstance().getSdkDomain().toString();
	}

	public UserConfState getState() {
		return state;
	}

	/**
	 * Maps the native conference state to this class's enum by name; any other value leaves the
	 * previous state as it was.
	 */
	public void setState(NativeCommunicatorCall.UserConfState state) {
		switch (state) {
			case USER_CONFSTATE_CONNECTED:
				this.state = UserConfState.USER_CONFSTATE_CONNECTED;
				break;
			case USER_CONFSTATE_DIALLING_OUT:
				this.state = UserConfState.USER_CONFSTATE_DIALLING_OUT;
				break;
			case USER_CONFSTATE_DISCONNECTED:
				this.state = UserConfState.USER_CONFSTATE_DISCONNECTED;
				break;
			case USER_CONFSTATE_UNDEFINED:
				this.state = UserConfState.USER_CONFSTATE_UNDEFINED;
				break;
			default:
				break;
		}
	}

	@Override
	public int compareTo(User another) {
		return this.getEffectiveAor().compareTo(another.getEffectiveAor());
	}
	
	public String getDescription() {
		if (this.mAor == null) {
			return "<SDK User: " + this.getName() + " (" + this.getUsername() + ")>";
		} else {
			 return "<Generic SIP User: " + this.getName() + " (" + this.getEffectiveAor() + ")>";
		}
	}
	
	/**
	 * Calculates a short XOR hash of the effective AOR.
	 * 
	 * @return The hash generated.
	 */
	public String getSimpleHash() {
		String aor = this.getEffectiveAor();
		
		int mod = 4;
		char[] hash = new char[mod];
		
		// Each character is XORed into slot i % 4; for "abcde", slot 0 gets 'a'^'e' = 0x04, and
		// the output is "04626364".
		for (int i = 0; i < aor.length(); i++) {
			hash[i % mod] ^= aor.charAt(i);
		}
		
		StringBuilder formattedOutput = new StringBuilder();
		
		for (int i = 0; i < hash.length; i++) {
			// Writes each slot as at least two hex digits, so ASCII input gives eight characters.
			formattedOutput.append(String.format("%02X", (int)hash[i]));
		}
		
		return formattedOutput.toString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(this.getUsername());
		out.writeString(this.getName());
		out.writeString(this.getAor());
	}
	
	public static final Parcelable.Creator<User> CREATOR
			= new Parcelable.Creator<User>() {
		
		@Override
		public User createFromParcel(Parcel in) {
			return new User(in);
		}

		@Override
		public User[] newArray(int size) {
			return new User[size];
		}
	};
	
	/**
	 * Must read the fields in the same order that writeToParcel writes them (username, name, AOR),
	 * or they come back swapped.
	 */
	private User(Parcel in) {
		this.mUsername = in.readString();
		this.mName = in.readString();
		this.mAor = in.readString();
	}
	
	public enum UserConfState {
		USER_CONFSTATE_UNDEFINED,
		USER_CONFSTATE_CONNECTED,
		USER_CONFSTATE_DIALLING_OUT,
		USER_CONFSTATE_DISCONNECTED
	}
}

// Stand-in for the Apple Music sign-in SDK: builds the sign-in intent and reads its result.
package com.apple.android.sdk.authentication;

import android.content.Intent;

/**
 * Builds a sign-in intent that carries the developer token, then reads the user token from the
 * result intent's extra.
 */
public final class AuthenticationManager {
    static final String SIGN_IN = "com.apple.android.music.SIGN_IN";
    static final String DEVELOPER_TOKEN = "developerToken";
    static final String USER_TOKEN = "musicUserToken";

    public IntentBuilder createIntentBuilder(String developerToken) {
        return new IntentBuilder(developerToken);
    }

    public TokenResult handleTokenResult(Intent result) {
        return new TokenResult(result.getStringExtra(USER_TOKEN));
    }

    public static final class IntentBuilder {
        private final String developerToken;

        IntentBuilder(String developerToken) {
            this.developerToken = developerToken;
        }

        public Intent build() {
            return new Intent(SIGN_IN).putExtra(DEVELOPER_TOKEN, developerToken);
        }
    }

    public static final class TokenResult {
        private final String musicUserToken;

        TokenResult(String musicUserToken) {
            this.musicUserToken = musicUserToken;
        }

        public String getMusicUserToken() {
            return musicUserToken;
        }
    }
}

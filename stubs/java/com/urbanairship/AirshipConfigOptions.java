// Stand-in for Urban Airship's SDK (a push messaging service that no registry serves): the config
// options that WallabyApplication builds. Keys come from assets/airshipconfig.properties, if any.
package com.urbanairship;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class AirshipConfigOptions {
    public final String appKey;
    public final String appSecret;

    private AirshipConfigOptions(Builder builder) {
        appKey = builder._appKey;
        appSecret = builder._appSecret;
    }

    /**
     * @throws IllegalArgumentException when the app key or secret is missing
     */
    public void validate() {
        if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(appSecret)) {
            throw new IllegalArgumentException("Airship app key and secret are required");
        }
    }

    public static class Builder {
        private String _appKey;
        private String _appSecret;

        /**
         * Reads appKey and appSecret from assets/airshipconfig.properties; a missing file leaves them unset.
         */
        public Builder applyDefaultProperties(Context context) {
            Properties properties = new Properties();
            try (InputStream in = context.getAssets().open("airshipconfig.properties")) {
                properties.load(in);
            } catch (IOException e) {
                return this;
            }
            _appKey = properties.getProperty("appKey");
            _appSecret = properties.getProperty("appSecret");
            return this;
        }

        public AirshipConfigOptions build() {
            return new AirshipConfigOptions(this);
        }
    }
}

package com.draverel.ugi1config;

import android.net.Uri;

/**
 * Receives the results of the Configurations dialogs (see Configurations.delegate).
 */
interface ConfigurationCallbackInterface {
    void onFileSaved(ConfigurationCallbackErrors error, String fileName);

    void onFileLoaded(ConfigurationCallbackErrors error, String fileName, byte[] fileContent);

    void onSendEmail(ConfigurationCallbackErrors error, String fileName, Uri fileUri);
}

package com.draverel.ugi1config;

/**
 * Outcome of a configuration file save, load or email, as reported to the delegate.
 */
enum ConfigurationCallbackErrors {
    Success,
    Cancelled,
    ReadFailure,
    WriteFailure
}

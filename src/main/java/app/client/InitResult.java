/*
 * Mutable out-parameter that ClientInitializer.init fills with its success flag and device id.
 */
package app.client;

public class InitResult {
    public boolean success;
    public String deviceId;
}

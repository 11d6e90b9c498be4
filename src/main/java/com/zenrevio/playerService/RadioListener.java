package com.zenrevio.playerService;

/**
 * Receives the player's state changes and the stream's metadata. Calls may come from any thread.
 */
public interface RadioListener {

    void onRadioLoading();

    void onRadioConnected();

    void onRadioStarted();

    void onRadioStopped();

    void onMetaDataReceived(String key, String value);

    void onError();
}

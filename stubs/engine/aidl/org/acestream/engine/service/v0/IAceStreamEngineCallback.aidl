// The engine app's callback interface, served by no registry: the methods EngineClient implements.
// Compiled by the build with Debian's aidl.
package org.acestream.engine.service.v0;

interface IAceStreamEngineCallback {
    void onUnpacking();
    void onStarting();
    void onReady(int listenPort);
    void onWaitForNetworkConnection();
    void onPlaylistUpdated();
    void onEPGUpdated();
    void onRestartPlayer();
    void onStopped();
}

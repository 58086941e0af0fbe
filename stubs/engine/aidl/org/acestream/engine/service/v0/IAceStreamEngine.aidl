// The engine app's bound service interface, served by no registry: only the methods EngineClient
// calls. Compiled by the build with Debian's aidl.
package org.acestream.engine.service.v0;

import org.acestream.engine.service.v0.IAceStreamEngineCallback;

interface IAceStreamEngine {
    void registerCallback(IAceStreamEngineCallback callback);
    void startEngine();
    int getHttpApiPort();
}

/*
 * Defines distinct integer codes, 1 to 8, for client registration, unregistration, a start request
 * and the engine states unpacking, starting, ready, stopped and waiting for a connection.
 */
package com.torvedex.sportstv;

public final class AceStreamEngineMessages {

    public final static int MSG_REGISTER_CLIENT=1;
    public final static int MSG_UNREGISTER_CLIENT=2;
    public final static int MSG_START=3;
    public final static int MSG_ENGINE_UNPACKING=4;
    public final static int MSG_ENGINE_STARTING=5;
    public final static int MSG_ENGINE_READY=6;
    public final static int MSG_ENGINE_STOPPED=7;
    public final static int MSG_ENGINE_WAIT_CONNECTION=8;

}

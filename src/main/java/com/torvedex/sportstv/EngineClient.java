/*
 * Binds to the engine's AIDL service and relays its lifecycle callbacks to a handler as
 * AceStreamEngineMessages codes. bindEngineService finds the engine package, binds with
 * BIND_AUTO_CREATE and records in bound whether the bind was accepted. When the connection
 * arrives, onServiceConnected wraps the binder, registers engineCallback and starts the engine.
 * The callback then posts unpacking, starting, ready, waiting and stopped codes to the handler
 * from getHandler; the ready message carries the listen port in arg1 and the HTTP API port in
 * arg2. A disconnect clears engineService and bound.
 */
package com.torvedex.sportstv;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import org.acestream.engine.service.v0.IAceStreamEngine;
import org.acestream.engine.service.v0.IAceStreamEngineCallback;

/**
 * Binds to the engine service over AIDL and forwards its callbacks to the handler as the
 * AceStreamEngineMessages engine codes, which PlayerActivity's handler turns into status text.
 */
public class EngineClient extends ServiceClientBase {

	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected; onReady reads it to ask for
	 * the HTTP API port.
	 */
	private IAceStreamEngine engineService = null;
	/**
	 * True from an accepted bindService call until onServiceDisconnected. PlayerActivity reads it
	 * to tell whether the engine was bound before the activity started.
	 */
	public boolean bound = false;

	EngineClient(Context context) {
		super(context);

	}

	/**
	 * Remote AIDL callbacks run on binder threads, so each relaying method posts a message instead
	 * of touching views.
	 */
	private IAceStreamEngineCallback engineCallback = new IAceStreamEngineCallback.Stub() {

		@Override
		public void onUnpacking() {
			Handler handler = getHandler();
			handler.sendMessage(handler.obtainMessage(AceStreamEngineMessages.MSG_ENGINE_UNPACKING));
			Log.d("AIDLClient", "onUnpacking");
		}

		@Override
		public void onStarting() {
			Handler handler = getHandler();
			handler.sendMessage(handler.obtainMessage(AceStreamEngineMessages.MSG_ENGINE_STARTING));
			Log.d("AIDLClient", "onStarting");
		}

		@Override
		public void onReady(int listenPort) {
			Handler handler = getHandler();
			// Stays 0 when the service is gone or the remote call fails; the receiving handler
			// treats 0 as "use the default port".
			int httpApiPort = 0;

			if (engineService != null) {
				try {
					httpApiPort = engineService.getHttpApiPort();
				} catch (RemoteException e) {
					Log.e("AIDLClient", "Failed to get HTTP API port", e);
				}
			}
			// For example, listen port 8621 and HTTP API port 6878 arrive as arg1 = 8621 and arg2
			// = 6878.
			handler.sendMessage(handler.obtainMessage(AceStreamEngineMessages.MSG_ENGINE_READY,
					listenPort, httpApiPort));
			Log.d("AIDLClient",
					"onReady, listenPort = " + listenPort + ", httpApiPort = "
							+ httpApiPort);
		}

		@Override
		public void onWaitForNetworkConnection() {
			Handler handler = getHandler();
			handler.sendMessage(handler.obtainMessage(AceStreamEngineMessages.MSG_ENGINE_WAIT_CONNECTION));
			Log.d("AIDLClient", "onWaitForNetworkConnection");
		}

		// Playlist, EPG and restart events are only logged; no message is posted for them.
		@Override
		public void onPlaylistUpdated() {
			Log.d("AIDLClient", "onPlaylistUpdated");
		}

		@Override
		public void onEPGUpdated() {
			Log.d("AIDLClient", "onEPGUpdated");
		}

		@Override
		public void onRestartPlayer() {
			Log.d("AIDLClient", "onRestartPlayer");
		}

		@Override
		public void onStopped() {
			Handler handler = getHandler();
			handler.sendMessage(handler.obtainMessage(AceStreamEngineMessages.MSG_ENGINE_STOPPED));
			Log.d("AIDLClient", "onStopped");
		}
	};

	public void bindEngineService() {

		// A second call while bound shows a toast and does not bind again.
		if (bound) {
			Toast.makeText(getContext(), "Already bound", Toast.LENGTH_SHORT).show();
		} else {
			String pkg = getEnginePackage(getContext());
			if (pkg == null) {
				Toast.makeText(getContext(), "Ace Stream is not installed",
						Toast.LENGTH_SHORT).show();
			} else {
				// The action is the AIDL interface name. Android rejects implicit service intents,
				// so the package is set explicitly.
				Intent intent = new Intent(IAceStreamEngine.class.getName());
				intent.setPackage(pkg);
				bound = getContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				if (!bound) {
					Toast.makeText(getContext(), "Failed to bind", Toast.LENGTH_SHORT)
							.show();
				}
			}
		}
	}

	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.d("AIDLClient", "onServiceDisconnected: package="
					+ name.getPackageName());

			// Clearing bound lets a later bindEngineService call bind again.
			engineService = null;
			bound = false;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.d("AIDLClient",
					"onServiceConnected: package=" + name.getPackageName());

			engineService = IAceStreamEngine.Stub.asInterface(service);
			try {
				// The callback is registered before startEngine so that it can receive the events
				// that follow the start.
				engineService.registerCallback(engineCallback);
				engineService.startEngine();
			} catch (RemoteException e) {
				Log.e("AIDLClient", "error", e);
			}
		}
	};
}

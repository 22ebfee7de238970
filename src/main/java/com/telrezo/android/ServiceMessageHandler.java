/*
 * Dispatches client requests to the service by message code, covering client registration, status
 * refresh, login, logoff, network connect and forget, and reset. All messages are dropped once the
 * service is stopping. Messages that carry data must hold a Bundle in obj.
 */
package com.telrezo.android;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

final class ServiceMessageHandler extends Handler {
	final TelrezoService service;

	ServiceMessageHandler(TelrezoService service) {
		this.service = service;
	}

	@Override
	public final void handleMessage(Message msg) {

		if (service.stopping) {
			return;
		}

		switch (msg.what) {

		case TelrezoService.CLIENT_CONNECT: // register client
			// A new client is answered right away with a status refresh, so it does not wait for
			// the next change.
			service.clients.add(msg.replyTo);
			service.refreshStatus();
			break;

		case 2: // unregister client
			// The client is removed by its replyTo messenger, which must be the same one used when
			// it registered.
			service.clients.remove(msg.replyTo);
			break;

		case 3: // refresh status
			service.refreshStatus();
			break;

		case 5: // login

			// The Bundle must carry the "username" and "password" keys, and they are passed to
			// login() as they are.
			Bundle credentials = (Bundle) msg.obj;

			TelrezoService.login(service, 
					credentials.getString("username"), 
					credentials.getString("password"));

			break;

		case 7: // connect network
			// The network is identified by both its SSID and its BSSID from the Bundle.
			Bundle network = (Bundle) msg.obj;
			TelrezoService.connectToNetwork(service, network.getString("ssid"), network.getString("bssid"));
			break;

		case 8: // disconnect network
			Bundle forgotten = (Bundle) msg.obj;
			TelrezoService.forgetNetwork(service, forgotten.getString("ssid"), forgotten.getString("bssid"));
			break;

		case 6: // logoff
			TelrezoService.logoff(service);
			break;

		case 9: // reset service
			service.resetService();
			break;

		default:
			super.handleMessage(msg);
		}
	}

}

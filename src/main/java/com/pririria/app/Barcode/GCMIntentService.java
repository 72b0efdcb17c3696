/*
 * Handles incoming Firebase data messages. A non-blank "reg" value is stored as the auth code and
 * nothing else is done. Otherwise a non-blank "text" is shown, as a shop message when "shop_id" is
 * also non-blank; blank text shows nothing.
 */
package com.pririria.app.Barcode;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.pririria.app.ZeroCard.TaskLogin.DeviceInfo;
import com.pririria.app.ZeroCard.api.TaskPrefs;

public class GCMIntentService extends FirebaseMessagingService {
	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		String reg = remoteMessage.getData().get("reg");
		if (reg != null && !reg.trim().equals("")) {
			TaskPrefs.setAuthCode(this, reg);
		} else {
			String text = remoteMessage.getData().get("text");
			String shopId = remoteMessage.getData().get("shop_id");
			if (text != null && !text.trim().equals("")) {
				if (shopId != null && !shopId.trim().equals("")) {
					DeviceInfo.showShopMessage(this, text, shopId);
				} else {
					DeviceInfo.showMessage(this, text);
				}
			}
		}
	}
}

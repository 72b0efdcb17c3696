package com.pririria.app.ZeroCard.api;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;

/**
 * A Facebook share of a task: a link with a text, or a picture with a text at a place. The
 * activity hands its onActivityResult to callbackManager, which reports the post to the callback.
 */
public class ShareDialog {
	/**
	 * One per share. The activity must pass its onActivityResult here, or the callback is never
	 * called.
	 */
	public CallbackManager callbackManager = CallbackManager.Factory.create();
	private final com.facebook.share.widget.ShareDialog dialog;
	private final ShareContent content;

	public ShareDialog(Activity activity, FacebookCallback<Sharer.Result> callback, String text, String link, String placeName) {
		this(activity, callback, new ShareLinkContent.Builder()
				.setContentUrl(Uri.parse(link == null ? "" : link))
				.setQuote(placeName == null ? text : text + " @" + placeName)
				.build());
	}

	public ShareDialog(Activity activity, FacebookCallback<Sharer.Result> callback, String text, Bitmap image, String placeName) {
		this(activity, callback, new SharePhotoContent.Builder()
				.addPhoto(new SharePhoto.Builder().setBitmap(image)
						.setCaption(placeName == null ? text : text + " @" + placeName).build())
				.build());
	}

	private ShareDialog(Activity activity, FacebookCallback<Sharer.Result> callback, ShareContent content) {
		this.dialog = new com.facebook.share.widget.ShareDialog(activity);
		// Registered before show(), so the result of this dialog reaches the callback.
		this.dialog.registerCallback(callbackManager, callback);
		this.content = content;
	}

	public void show() {
		// The content is built once in the constructor, so showing again shares the same post.
		dialog.show(content);
	}
}

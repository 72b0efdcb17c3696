package com.pririria.app.ZeroCard.Api;

/**
 * A list value whose image arrives later: CardListAdapter calls load with a result bound to the
 * row's view, and the loader hands the image to setImage when it has it.
 */
public interface ImageCallback {
	/**
	 * This is called on every bind of the row, so a recycled row starts a new load each time.
	 */
	void load(ImageResult result);

	/**
	 * Takes a Bitmap or a drawable resource id (Integer).
	 */
	interface ImageResult {
		void setImage(Object image);
	}
}

package com.lorlaro.atopedia.activity.play.speed;

/**
 * Events from the view
 */
public interface SpotListener {
	/**
	 * called from the spot view when a spot is totally erased
	 *
	 * @param spot the sender
	 */
	public void onSpotErased(SpotView spot);

	/**
	 * called from the spot view when a spot has run out of time
	 *
	 * @param spot the sender
	 */
	public void onSpotDead(SpotView spot);
}

package util;

import java.awt.geom.Rectangle2D;

/**
 * 
 * Interface used to respond to when the Bounds of a Plot change
 * 
 *
 */
public interface BoundsChangedListener {
	
	/**
	 * Notifies the user of a Plot that the bounds have been changed
	 * 
	 * @param bounds
	 * @param leftMargin
	 */
	public void boundsChanged(Rectangle2D.Double bounds, int leftMargin);
}

package util;

import java.awt.geom.Rectangle2D;

/**
 * 
 * Interface used to respond to when the Bounds of a PlotView change
 * 
 *
 */
public interface BoundsChangedListener {
	
	/**
	 * Notifies the user of PlotView that the bounds have been changed
	 * 
	 * @param bounds
	 * @param mode
	 */
	public void boundsChanged(Rectangle2D.Double bounds, int mode);
}

package util;

/**
 *
 * A Function abstraction used by the {@link LevenbergMarquardt} class.
 */
public interface LMFunction {
	
	/**
	 * 
	 * @param x			-- a data vector
	 * @param params	-- vector of parameters used in the fit
	 * @return			-- the respective Y value from the curve-fit
	 */
	public double getValue(double[] x, double[] params);

}

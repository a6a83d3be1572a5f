package util;

import static java.lang.Math.abs;
import static java.lang.Math.exp;
import static java.lang.Math.log;
import static java.lang.Math.sqrt;

import ij.measure.ResultsTable;
import ij.process.ImageProcessor;

import java.awt.Point;
import java.awt.Rectangle;

/**
 *
 * A class used to fit two gaussians to a grayscale image
 * 
 */
public class Fit2Gaussians {
	
	/**
	 * Equals about 2.3548, the factor that turns a Gaussian sigma into its full width at half
	 * maximum.
	 */
	public static final double SIGMA_TO_FWHM = 2.0 * sqrt(2.0 * log(2.0));
	
	private double params[] = new double[11];
	private double errors[] = new double[11];
	/**
	 * The table is static, so rejected fits from every instance pile up in one shared table.
	 */
	private static ResultsTable table = new ResultsTable();
	
	
	/**
	 * @param ip		-- The Image Processor that gets analyzed
	 * @param roi		--The selected ROI that gets cropped from the image processor
	 * @param center1	-- Starting center1 estimate
	 * @param center2	-- Starting center2 estimate
	 */
	public Fit2Gaussians(ImageProcessor ip, Rectangle roi, Point center1, Point center2) {
		double[][] xs = new double[roi.width * roi.height][2];
		double[] ys = new double[roi.width * roi.height];
		int i=0;
		// Seeded from pixel (0,0), not from the ROI, so the baseline guess can come from outside
		// the fitted region.
		double min=ip.getf(0, 0); 
		
		// get x,y,values for each pixel in ROI
		for (int y=roi.y; y<roi.y+roi.height; y++) {
			for (int x=roi.x; x<roi.x+roi.width; x++) {
				double pixel = ip.getf(x, y);
				xs[i][0] = x;
				xs[i][1] = y;
				ys[i] = pixel;
				i++;
				if(pixel<min)
					min=pixel;
			}
		}
		
		
		LevenbergMarquardt lm = new LevenbergMarquardt() {

			// The Jacobian is estimated by central differences with a step of 1e-6. Each parameter
			// is restored after the two evaluations, so params is left unchanged.
			public double getValue(double[] x, double[] params, double[] dyda) {
				double delta = 1.0e-6;
				
				// get Jacobian approximation
				for (int i=0; i<params.length; i++) {
					params[i] += delta;
					dyda[i] = sumOfGaussians(x, params);
					params[i] -= 2.0*delta;
					dyda[i] -= sumOfGaussians(x, params);
					params[i] += delta;
					dyda[i] /= 2.0 * delta;
				}
				
				return sumOfGaussians(x, params);								
			}
			
		};
		
		
		// do non-linear fit:
		//   initial guess: baseline = minimum
		//                  height   = peak - baseline
		//                  x        = x-center
		//                  y        = y-center
		//                  sigma    = 1.0
		params[0] = min;
		// Parameter layout: 0 is the shared baseline, 1 to 5 are height, x, y, sigma_x and sigma_y
		// of the first peak, and 6 to 10 are the same for the second.
		params[1] = ip.getf(center1.x, center1.y) - min;
		params[2] = center1.x;
		params[3] = center1.y;
		params[4] = 1.0;
		params[5] = params[4];
		
		params[6] = ip.getf(center2.x, center2.y)-min;
		params[7] = center2.x;
		params[8] = center2.y;
		params[9] = 1.0;
		params[10] = params[9];
		
		
		// fit multivariable function
		lm.solve(xs, ys, null, xs.length, params, null, errors, 0.001);
	}
	
	/**
	 * @param x
	 * @param params
	 * @return The sum of the two gaussian functions, used to determine the Levenberg-Marquardt fit
	 */
	public double sumOfGaussians(double[] x, double[] params){
		double dx1 = x[0] - params[2];
		double dy1 = x[1] - params[3];
		
		double dx2 = x[0] - params[7];
		double dy2 = x[1] - params[8];
		
		return params[0] + params[1]*exp(-(dx1*dx1/(2.0*params[4]*params[4]) + dy1*dy1/(2.0*params[5]*params[5]))) +
				params[6]*exp(-(dx2*dx2/(2.0*params[9]*params[9]) + dy2*dy2/(2.0*params[10]*params[10])));
	}
	
	public double[] fit_results(){
		return params;
	}
	
	/**
	 * @param maxValue		-- The maximum allowed value of each parameter
	 * @param maxError		-- The maximum standard error of each parameter
	 * @return 				-- A boolean indicating whether the fit is good enough; rejected fits are recorded in a ResultsTable
	 */
	public boolean fitable(double[] maxValue,double[] maxError){
		
		// Only rejected fits are written out, as two rows that share the baseline and its error,
		// and the table is then shown.
		if (fitableT(maxValue,maxError))
			return true;
		
		table.incrementCounter();
		table.addValue("baseline", params[0]);
		
		table.addValue("height", params[1]);
		
		table.addValue("x", params[2]);
		table.addValue("y", params[3]);
		
		table.addValue("sigma_x", params[4]);
		table.addValue("sigma_y", params[5]);
		
		table.addValue("fwhm_x", params[4]*SIGMA_TO_FWHM);
		table.addValue("fwhm_y", params[5]*SIGMA_TO_FWHM);
		
		table.addValue("error_baseline", errors[0]);
		
		table.addValue("error_height", errors[1]);
		
		table.addValue("error_x", errors[2]);
		table.addValue("error_y", errors[3]);
		
		table.addValue("error_sigma_x", errors[4]);
		table.addValue("error_sigma_y", errors[5]);
		
		table.addValue("error_fwhm_x", errors[4]*SIGMA_TO_FWHM);
		table.addValue("error_fwhm_y", errors[5]*SIGMA_TO_FWHM);
		
		table.incrementCounter();
		table.addValue("baseline", params[0]);
		
		table.addValue("height", params[6]);
		
		table.addValue("x", params[7]);
		table.addValue("y", params[8]);
		
		table.addValue("sigma_x", params[9]);
		table.addValue("sigma_y", params[10]);
		
		table.addValue("fwhm_x", params[9]*SIGMA_TO_FWHM);
		table.addValue("fwhm_y", params[10]*SIGMA_TO_FWHM);
		
		table.addValue("error_baseline", errors[0]);
		
		table.addValue("error_height", errors[6]);
		
		table.addValue("error_x", errors[7]);
		table.addValue("error_y", errors[8]);
		
		table.addValue("error_sigma_x", errors[9]);
		table.addValue("error_sigma_y", errors[10]);
		
		table.addValue("error_fwhm_x", errors[9]*SIGMA_TO_FWHM);
		table.addValue("error_fwhm_y", errors[10]*SIGMA_TO_FWHM);
		
		table.show("Results");
		
		return false;
	}
	
	/**
	 * @param maxValue		-- The maximum allowed value of each parameter
	 * @param maxError		-- The maximum standard error of each parameter
	 * @return				-- A boolean indicating whether the fit is good enough
	 */
	public boolean fitableT(double[] maxValue,double[] maxError){
				
		// The baseline error is checked on its own because its single slot is shared by both
		// peaks.
		if(Double.isNaN(errors[0]) || abs(errors[0])>maxError[0])
			return false;

		// Error index i of the first peak and i+5 of the second share the limit maxError[i]. So
		// maxError needs about six entries, since a longer array would read past errors[10].
		for (int i=1;i<maxError.length;i++){
			
			if(Double.isNaN(errors[i]) || abs(errors[i]) > maxError[i]){
				return false;
			}
			
			if(Double.isNaN(errors[i+5]) || abs(errors[i+5]) > maxError[i]){
				return false;
			}	
		}
		
		// Values are checked against maxValue[0..3], which covers baseline, height, sigma_x and
		// sigma_y. Peak centres are not bounded.
		if(params[0]<0 || params[0] > maxValue[0])
			return false;
		if(params[1]<0 || params[1] > maxValue[1])
			return false;
		if(params[4]<0 || params[4] > maxValue[2])
			return false;
		if(params[5]<0 || params[5] > maxValue[3])
			return false;
		
		if(params[6]<0 || params[6] > maxValue[1])
			return false;
		if(params[9]<0 || params[9] > maxValue[2])
			return false;
		if(params[10]<0 || params[10] > maxValue[3])
			return false;
		
		return true;
	}
	

}

/*
 * Fits a constant background plus a circular Gaussian peak to 81 pixel intensities on a 9 × 9
 * grid, with x from 236 to 244 and y from 113 to 121, using an anonymous LevenbergMarquardt
 * subclass. Its getValue returns the model at one point and fills the partial derivatives for all
 * five parameters; solve updates p in place, and the fitted values, the iteration count and
 * chi-square are printed afterwards.
 */
package test;

import util.LevenbergMarquardt;

/**
 * Example program for the LevenbergMarquardt class.
 */
public class LMTest2 {
    /**
     * main method
     * 
     * @param args not used
     */
    public static void main(String[] args) {
	double[][] x = new double[][] { 
            {236, 113}, {237, 113}, {238, 113}, {239, 113}, {240, 113}, 
            {241, 113}, {242, 113}, {243, 113}, {244, 113},
 
            {236, 114}, {237, 114}, {238, 114}, {239, 114}, {240, 114}, 
            {241, 114}, {242, 114}, {243, 114}, {244, 114},
 
            {236, 115}, {237, 115}, {238, 115}, {239, 115}, {240, 115}, 
            {241, 115}, {242, 115}, {243, 115}, {244, 115},
 
            {236, 116}, {237, 116}, {238, 116}, {239, 116}, {240, 116}, 
            {241, 116}, {242, 116}, {243, 116}, {244, 116},
 
            {236, 117}, {237, 117}, {238, 117}, {239, 117}, {240, 117}, 
            {241, 117}, {242, 117}, {243, 117}, {244, 117},
 
            {236, 118}, {237, 118}, {238, 118}, {239, 118}, {240, 118}, 
            {241, 118}, {242, 118}, {243, 118}, {244, 118},
 
            {236, 119}, {237, 119}, {238, 119}, {239, 119}, {240, 119}, 
            {241, 119}, {242, 119}, {243, 119}, {244, 119},
 
            {236, 120}, {237, 120}, {238, 120}, {239, 120}, {240, 120}, 
            {241, 120}, {242, 120}, {243, 120}, {244, 120},
 
            {236, 121}, {237, 121}, {238, 121}, {239, 121}, {240, 121}, 
            {241, 121}, {242, 121}, {243, 121}, {244, 121}
	};

	// Listed row by row in the same order as x, nine values per grid row; the largest, 32339, is
	// the 41st value, at (240, 117).
	double[] y = new double[] { 7189, 7966, 7400, 6222, 7572,
		4989, 6239, 7314, 7915, 7481, 7645, 7808, 6694,
		10733, 6484, 7061, 6585, 8422, 7217, 10757, 9399,
		13127, 12379, 9350, 7339, 5375, 6827, 6738, 8480,
		14399, 19660, 22985, 16110, 10466, 6730, 7708, 7870,
		12850, 15965, 27351, 32339, 27228, 15742, 5472, 4817,
		5732, 9021, 14324, 23716, 27282, 21645, 12656, 8879,
		7853, 6521, 7200, 12124, 14350, 19742, 15440, 9409,
		7663, 8424, 7649, 8691, 5594, 8069, 9041, 5091, 8080,
		6041, 6045, 8476, 7810, 8900, 7190, 7158, 5052, 7740,
		7159, 7502 };

	LevenbergMarquardt lm = new LevenbergMarquardt() {
	    @Override
	    public double getValue(double[] x, double[] p, double[] dyda) {
		// p[0] is the background, p[1] the peak height, p[2] and p[3] the centre and p[4] the
		// width; every derivative reuses the exponential term held in dyda[1].
		double dx = x[0] - p[2];
		double dy = x[1] - p[3];
		dyda[0] = 1.0;
		dyda[1] = Math.exp(-((dx * dx + dy * dy) / (2 * p[4] * p[4])));
		dyda[2] = p[1] * dyda[1] * dx / (p[4] * p[4]);
		dyda[3] = p[1] * dyda[1] * dy / (p[4] * p[4]);
		// Derivative with respect to the width: the exponent's derivative by σ is r²/σ³, where r²
		// = dx² + dy².
		dyda[4] = p[1] * dyda[1] * (dx * dx + dy * dy) / (p[4] * p[4] * p[4]);
		return p[0] + p[1] * Math.exp(-((dx * dx + dy * dy) / (2 * p[4] * p[4])));
	    }
	};
	// The starting centre matches the brightest pixel, with a starting width of 1.
	double[] p = new double[] { 1000, 10000, 240, 117, 1 };
	double[] e = new double[5];
	double lambda = lm.solve(x, y, null, x.length, p, null, e, 1.0e-3);
	System.out.println("lambda : " + lambda);
	System.out.println("iterations : " + lm.iterations);
	System.out.println("chi^2: " + lm.chiSq);
	System.out.print("p: ");
	for (double d : p)
	    System.out.printf("%f, ", d);
	System.out.println();
	System.out.print("e: ");
	for (double d : e)
	    System.out.printf("%f, ", d);
    }
}

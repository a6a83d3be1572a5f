/*
 * Simulates 2000 trajectories of 2000 steps each as a three-state chain and shows them in one
 * table, one row per step. State 0 holds the position at 0, and states 1 and 2 move it by -40 and
 * -80 per 0.5 time step. Pos_w_error adds Gaussian noise with standard deviation 80.
 */
package util;

import ij.measure.ResultsTable;
import ij.plugin.PlugIn;

import java.util.Random;

import table.ResultsTableUtil;

/**
 * This generates a random set of trajectories
 */
public class Data_simulator implements PlugIn{

	private ResultsTable table=new ResultsTable();
	private Random ran=new Random();
	 

	public void run(String arg) {
		int trajectory=0;
		
		for(int j=0;j<2000;j++){
		double position=0;
		int state=0;
		for(int i=0;i<2000;i++){
			table.incrementCounter();
			if (state==0){
				position=0;
				table.addValue("slope", 0);
				//switch state with probability
				if(ran.nextDouble()<0.01){
					if(ran.nextDouble()<0.5)
						state=1;
					else
						state=2;
				}
			}
			else if (state==1){
				// Slope is the step divided by the 0.5 time step: -40/0.5 = -80.
				position-=40;
				table.addValue("slope", -80);
				//switch state with probability
				if(ran.nextDouble()<0.02){
					if(ran.nextDouble()<0.5)
						state=0;
					else
						state=2;
				}
			}
			else if (state==2){
				position-=80;
				table.addValue("slope", -160);
				//switch state with probability
				if(ran.nextDouble()<0.1){
					if(ran.nextDouble()<0.5)
						state=0;
					else
						state=1;
				}
					
			}
			table.addValue("Time", i*0.5);
			table.addValue("Pos", position);
			table.addValue("Pos_w_error", position+ran.nextGaussian()*80);
			table.addValue("trajectory", trajectory);

		}
		trajectory++;
		}
		
		ResultsTableUtil.show(table, "Results");
	}
	
}

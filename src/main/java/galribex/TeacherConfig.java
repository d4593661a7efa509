/*
 * Holds the iteration, error, gradient and step goals and decides when training stops. The
 * ontogenic loop raises the iteration goal between rounds.
 */
package galribex;

public class TeacherConfig {
	private int goalIteration;
	private double goalTrainError;
	private double goalTestError;
	private double goalGradient;
	private double goalStep;

	public TeacherConfig() {
		this.goalIteration = 10000;
		this.goalTrainError = 0.0;
		this.goalTestError = 0.0;
		this.goalGradient = 0.0;
		this.goalStep = 0.0;
	}

	public TeacherConfig(int goalIteration, double goalTrainError,
			double goalTestError, double goalGradient, double goalStep) {
		this.goalIteration = goalIteration;
		this.goalTrainError = goalTrainError;
		this.goalTestError = goalTestError;
		this.goalGradient = goalGradient;
		this.goalStep = goalStep;
	}

	public int getGoalIteration() {
		return goalIteration;
	}

	public void setGoalIteration(int iteration) {
		this.goalIteration = iteration;
	}

	public void setGoalTrainError(double error) {
		this.goalTrainError = error;
	}
	
	public void setGoalTestError(double error) {
		this.goalTestError = error;
	}

	public void setGoalGradient(double gradient) {
		this.goalGradient = gradient;
	}

	public void setGoalStep(double step) {
		this.goalStep = step;
	}

	protected boolean checkStopCondition(TrainingResults results) {
		// Stops only once the iteration count is strictly above the goal.
		if(goalIteration < results.getCurrentIteration()) {
			return true;
		} else if((results.getTestErrorList().size() > 0) && (results.getTestError() < goalTestError)) {
			return true;
		} else if(results.getTrainError() < goalTrainError) {
			return true;
		} else if(Math.abs(results.getCurrentGradient()) < goalGradient) {
			return true;
		} else if(Math.abs(results.getCurrentStep()) < goalStep) {
			return true;
		} 
		
		return false;
	}
}

/*
 * Defines how training is fed data, started asynchronously, observed through listeners and
 * stopped.
 */
package galribex;

public interface Teacher {
	
	public void setData(MLPNetwork net, double[][] x, double[][] d,
			TeacherConfig ct);
	public void setDataWithTestSet(MLPNetwork net, double[][] xTrain,
			double[][] dTrain, double[][] xTest, double[][] dTest,
			TeacherConfig ct);
	/**
	 * testPart is the fraction of rows drawn at random into the test set.
	 */
	public void setDataWithTestSet(MLPNetwork net, double[][] x, double[][] d,
			double testPart, TeacherConfig ct);
	public void startTraining();
	public void startOntogenicTraining();
	public void addListener(TeacherListener listener);
	public void removeListener(TeacherListener listener);
	public TrainingResults getResults();
	public double countMSError(double[][] x, double[][] d);
	public void forceStopTraining();
	
}

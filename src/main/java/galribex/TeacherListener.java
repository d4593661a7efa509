/*
 * Receives the shared results after each iteration and when training ends.
 */
package galribex;

public interface TeacherListener {

	public void iterationFinished(TrainingResults results);
	public void trainingFinished(TrainingResults results);
	
}

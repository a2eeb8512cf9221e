// Stand-in for the host platform: a join being set up.
package kd.bos.algo;

public interface JoinDataSet {
	JoinDataSet on(String leftField, String rightField);

	JoinDataSet hint(JoinHint hint);

	JoinDataSet select(String[] leftFields, String[] rightFields);

	DataSet finish();
}

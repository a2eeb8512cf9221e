// Stand-in for the host platform: a data set of rows, computed in memory.
package kd.bos.algo;

public interface DataSet extends Iterable<Row>, AutoCloseable {
	DataSet copy();

	JoinDataSet join(DataSet other, JoinType type);

	DataSet select(String[] fields);

	DataSet union(DataSet other);

	DataSet orderBy(String[] fields);

	@Override
	void close();
}

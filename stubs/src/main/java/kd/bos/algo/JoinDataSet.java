// Stand-in for the host platform (kd.bos): a join of two DataSets, finished into a new DataSet.
package kd.bos.algo;

public interface JoinDataSet {
    JoinDataSet on(String leftField, String rightField);

    JoinDataSet select(String[] leftFields, String[] rightFields);

    DataSet finish();
}

// Stand-in for the host platform (kd.bos): a grouping of a DataSet by some fields.
package kd.bos.algo;

public interface GroupbyDataSet {
    DataSet finish();
}

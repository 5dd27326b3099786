// Stand-in for the host platform (kd.bos): kinds of DataSet join.
package kd.bos.algo;

public enum JoinType {
    LEFT, INNER
}

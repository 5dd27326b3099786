// Stand-in for the host platform (kd.bos): a common filter field over base data.
package kd.bos.filter;

public class CommonBaseDataFilterColumn extends CommonFilterColumn {
}

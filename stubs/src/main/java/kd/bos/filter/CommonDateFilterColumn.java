// Stand-in for the host platform (kd.bos): a common filter field over dates.
package kd.bos.filter;

public class CommonDateFilterColumn extends CommonFilterColumn {
}

// Stand-in for the host platform (kd.bos): kinds of scheduled job.
package kd.bos.schedule.api;

public enum JobType {
    REALTIME, BIZ
}

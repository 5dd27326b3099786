// Stand-in for the host platform (kd.bos): the scheduler; a dispatched job's task runs at once, in this process, with the job's parameters.
package kd.bos.servicehelper.schedule;

import kd.bos.context.RequestContext;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.executor.AbstractTask;

public class ScheduleServiceHelper {
    private static int tasks;

    public static synchronized String dispatch(JobInfo job) {
        String taskId = "task" + (++tasks);
        host.Host.say("job " + job.getNumber() + " runs " + job.getTaskClassname() + " as " + taskId);
        try {
            AbstractTask task = (AbstractTask) Class.forName(job.getTaskClassname()).getDeclaredConstructor().newInstance();
            task.setTaskId(taskId);
            task.execute(RequestContext.get(), job.getParams());
            host.Host.say("job " + taskId + " finished");
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("no task class " + job.getTaskClassname(), e);
        } catch (RuntimeException e) {
            host.Host.say("job " + taskId + " failed: " + e.getMessage());
        }
        return taskId;
    }
}

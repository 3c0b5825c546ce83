// Stand-in for the platform's JobDao: reads jobs.
package kd.bos.schedule.api;

public interface JobDao {
    JobInfo get(String jobId);
}

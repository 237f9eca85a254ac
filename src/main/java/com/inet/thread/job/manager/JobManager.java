package com.inet.thread.job.manager;

/**
 * The manager of the background jobs of the server.
 */
public class JobManager
{
    /**
     * Stop the jobs at the shutdown of the server. The program runs no jobs through this manager, so there is nothing to
     * end.
     */
    public static void stop()
    {
        // no job is started anywhere, see the class description
    }
}

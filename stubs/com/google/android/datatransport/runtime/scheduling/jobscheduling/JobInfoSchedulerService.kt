// Stand-in for outside code: Firebase data transport's job service (com.google.android.datatransport.runtime.scheduling.jobscheduling).
package com.google.android.datatransport.runtime.scheduling.jobscheduling

import android.app.job.JobParameters
import android.app.job.JobService

/** A job service whose jobs go on after onStartJob and end through [a]. */
class JobInfoSchedulerService : JobService() {
    /**
     * Starts no work, so a job ends only through a.
     */
    override fun onStartJob(params: JobParameters) = true

    override fun onStopJob(params: JobParameters) = false

    companion object {
        @JvmStatic fun a(service: JobInfoSchedulerService, params: JobParameters) = service.jobFinished(params, false)
    }
}

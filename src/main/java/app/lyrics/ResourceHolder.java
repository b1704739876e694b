/*
 * Holds up to two coroutine Jobs and an optional Integer code, all nullable and set through
 * setters. release cancels whichever Jobs are present.
 */
package app.lyrics;

import java.util.concurrent.CancellationException;

import kotlinx.coroutines.Job;

public final class ResourceHolder {
    private Job primaryHandle;
    private Integer code;
    private Job secondaryHandle;

    public ResourceHolder() {
    }

    /**
     * Each handle is null-checked on its own, so a missing primary Job still lets the secondary be
     * cancelled. The null argument means default cancellation. The fields are not cleared and code
     * is left as it is.
     */
    public final void release() {
        Job job = this.primaryHandle;
        if (job != null) {
            job.cancel((CancellationException) null);
        }
        Job job2 = this.secondaryHandle;
        if (job2 != null) {
            job2.cancel((CancellationException) null);
        }
    }

    public final Job getSecondaryHandle() {
        return this.secondaryHandle;
    }

    public final Job getPrimaryHandle() {
        return this.primaryHandle;
    }

    public final Integer getCode() {
        return this.code;
    }

    public final void setSecondaryHandle(Job job) {
        this.secondaryHandle = job;
    }

    public final void setPrimaryHandle(Job job) {
        this.primaryHandle = job;
    }

    public final void setCode(Integer num) {
        this.code = num;
    }
}

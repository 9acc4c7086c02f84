// Stand-in for the maker's common library (tenx.common.job.ICheckIdempotent).
package tenx.common.job;

import tenx.common.json.JobJson;

public interface ICheckIdempotent {

	boolean canExecute(JobJson job) throws Exception;

	void markAsProcessed(JobJson job) throws Exception;
}

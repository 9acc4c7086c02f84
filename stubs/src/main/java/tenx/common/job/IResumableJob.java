// Stand-in for the maker's common library (tenx.common.job.IResumableJob): what a job host calls.
package tenx.common.job;

public interface IResumableJob {

	String getId() throws Exception;

	String getGroupId() throws Exception;

	void execute() throws Exception;

	void pause();

	void resume();

	boolean isPaused();
}

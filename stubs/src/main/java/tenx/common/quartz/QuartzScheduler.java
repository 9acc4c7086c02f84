// Stand-in for the maker's common library (tenx.common.quartz.QuartzScheduler): Quartz with its JDBC
// job store on the audit database, set up by the org.quartz.* settings.
package tenx.common.quartz;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.quartz.CronScheduleBuilder;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.matchers.GroupMatcher;

import tenx.common.json.JobJson;
import tenx.common.ring.client.RingClientUtils;
import tenx.common.ring.common.RingProperty;
import tenx.common.utils.config.AppConfig;

public class QuartzScheduler {

	private static final String JOB_TEXT = "job-json";
	private static final String APP_NAME = "app-name";
	private static Scheduler _scheduler;

	private QuartzScheduler() {}

	private static synchronized Scheduler getScheduler() throws Exception {
		if (_scheduler == null || _scheduler.isShutdown()) {
			Properties p = new Properties();
			for (String k : AppConfig.getProperties().stringPropertyNames())
				if (k.startsWith("org.quartz."))
					p.setProperty(k, AppConfig.getString(k));
			_scheduler = new StdSchedulerFactory(p).getScheduler();
		}
		return _scheduler;
	}

	public static synchronized void StartScheduler() throws Exception {
		getScheduler().start();
	}

	/** One cron trigger per expression of the job's schedule info; replaces a job of the same key. */
	public static synchronized void ScheduleJob(JobJson job, Map<String, String> ringInfo) throws Exception {
		JobDataMap data = new JobDataMap(ringInfo);
		data.put(JOB_TEXT, job.asText());
		data.put(APP_NAME, AppConfig.getApplicationName());
		JobKey key = new JobKey(job.getJobId(), job.getGroupId());
		JobDetail detail = JobBuilder.newJob(RingSubmitJob.class).withIdentity(key).usingJobData(data).build();
		Set<Trigger> triggers = new HashSet<Trigger>();
		String[] crons = job.getScheduleInfo().getCronExpressions();
		for (int i = 0; i < crons.length; i++)
			triggers.add(TriggerBuilder.newTrigger().withIdentity(key.getName() + "-" + i, key.getGroup())
					.withSchedule(CronScheduleBuilder.cronSchedule(crons[i])).forJob(key).build());
		getScheduler().scheduleJob(detail, triggers, true);
	}

	public static synchronized void deleteJobs(String groupId) throws Exception {
		Scheduler s = getScheduler();
		s.deleteJobs(new ArrayList<JobKey>(s.getJobKeys(GroupMatcher.jobGroupEquals(groupId))));
	}

	public static synchronized void shutDownScheduler() throws Exception {
		if (_scheduler != null && !_scheduler.isShutdown())
			_scheduler.shutdown(true);
		_scheduler = null;
	}

	/** Fired by Quartz: submits the stored job, under a new instance id, to the ring. */
	public static class RingSubmitJob implements Job {
		@Override
		public void execute(JobExecutionContext context) throws JobExecutionException {
			JobDataMap data = context.getMergedJobDataMap();
			try {
				String appName = data.getString(APP_NAME);
				JobJson job = new JobJson(data.getString(JOB_TEXT), appName);
				job.setInstanceId();
				RingClientUtils.submitJob(job, data.getString(RingProperty.COMMON_RING_ID),
						data.getString(RingProperty.COMMON_RING_MASTER_BACKLOG_WRITER), appName);
			} catch (Exception e) {
				throw new JobExecutionException(e);
			}
		}
	}
}

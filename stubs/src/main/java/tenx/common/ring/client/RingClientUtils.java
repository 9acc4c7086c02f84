// Stand-in for the maker's job ring client (tenx.common.ring.client.RingClientUtils). The ring, a
// cluster that runs jobs on other machines, is not rebuilt: a submitted job is written as JSON into
// the backlog folder of the setting common.ring.backlog.folder, one file per instance id, in a
// folder per ring id.
package tenx.common.ring.client;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import tenx.common.json.JobJson;
import tenx.common.utils.Snippets;
import tenx.common.utils.config.AppConfig;

public class RingClientUtils {

	private RingClientUtils() {}

	public static void submitJob(JobJson job, String ringId, String backlogWriterType, String appName) throws Exception {
		Snippets.ThrowIfNullOrEmptyString(ringId, "ringId cannot be null or empty !");
		Snippets.ThrowIfNullOrEmptyString(job.getInstanceId(), "job has no instance id !");
		Path dir = Files.createDirectories(Path.of(AppConfig.getString("common.ring.backlog.folder"), ringId));
		Files.writeString(dir.resolve(job.getInstanceId() + ".json"), job.asText(), StandardCharsets.UTF_8);
	}
}

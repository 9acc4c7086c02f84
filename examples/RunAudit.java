// Does the job host's part for one audit: reads the audit job JSON named by the first argument,
// creates the runner and executes it.
import java.nio.file.Files;
import java.nio.file.Path;

import tenx.common.utils.config.AppConfig;
import tenx.fnseek.audit.BasicAuditRunner;

public class RunAudit {

	public static void main(String[] args) throws Exception {
		String jobJson = Files.readString(Path.of(args[0]));
		new BasicAuditRunner(jobJson, AppConfig.getApplicationName()).execute();
		System.exit(0);
	}
}

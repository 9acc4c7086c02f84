/*
 * Runs a basic audit as a resumable job. The constructor parses the job JSON, and the id and group
 * id come from it. execute checks the report settings and logs them, then builds the audit through
 * AuditFactory from the JSON text and starts it. pause stops the audit that execute created, so it
 * needs execute to have run first.
 */
package tenx.fnseek.audit;

import tenx.common.job.IResumableJob;
import tenx.common.utils.Snippets;
import tenx.common.utils.logs.Tracer;

public class BasicAuditRunner  implements IResumableJob
{

	private static final String CLASS_NAME = "AuditRunner";
	private AuditJson _auditJson;
	private IAudit _audit;
	private Tracer _t;
	private final String _appName;
	
	public BasicAuditRunner(String jobJson,String appName) throws Exception
	{
		Snippets.ThrowIfNullOrEmptyString(jobJson, "jobJson cannot be null or empty !");
		Snippets.ThrowIfNullOrEmptyString(jobJson, "jobJson cannot be null or empty !");
		_appName = appName;
		_auditJson = new AuditJson(jobJson,_appName);
		_t = new Tracer(_appName,CLASS_NAME);
		
		
	}
	
	@Override
	public String getId() throws Exception
	{
		return _auditJson.getJobId();
	}


	@Override
	public String getGroupId() throws Exception
	{
		return _auditJson.getGroupId();
	}

	@Override
	public void execute() throws Exception
	{
		final String my_name = "execute";
		try
		{
			
			if (this.isPaused())
				this.resume();
			
			
			
			String reportTemplatePath = _auditJson.getReportJobTemplatePath();
			Snippets.ThrowIfNotValidFilePath(reportTemplatePath);
			
			String ringId  = _auditJson.getRingId();
			// The getter already throws if ring-id was never stored; this check also rejects an
			// empty string.
			Snippets.ThrowIfNullOrEmptyString(ringId, "ringId cannot be null or empty ! ");
			
			String backlogWriterType  = _auditJson.getBacklogWriterType();
			Snippets.ThrowIfNullOrEmptyString(backlogWriterType, "backlogWriterType cannot be null or empty ! "); 
			
			// Parsed from the stored value; it is only logged here and not passed on.
			int expiryTime =  _auditJson.getCrawlExpiryInterval();
			
			
			_t.debug(my_name,"Starting the Audit : " + this.getId());
			_t.debug(my_name,"--------------------------------------------------");
			_t.debug(my_name,"Audit-id :" + this.getId());
			_t.debug(my_name,"Group-id :" + this.getGroupId());
			_t.debug(my_name,"Report job template path :" + reportTemplatePath);
			_t.debug(my_name,"Ring-id:" + ringId);
			_t.debug(my_name,"Crawl expiry time :" +  expiryTime);
			_t.debug(my_name,"--------------------------------------------------");
			
			
			// The factory receives the job's JSON text, not this parsed object.
			_audit = AuditFactory.getAudit(AuditConstants.BASIC_AUDIT, _auditJson.asText(), _appName);
			_audit.start();
			
			
			
		}
		catch(Exception e)
		{
			_t.error(my_name, e);
			throw e;
		}
		
	}

	@Override
	public void pause()
	{
		final String my_name = "pause";
		try
		{
			// The catch can rethrow without a throws clause because stop() declares no checked
			// exceptions.
			this._audit.stop();
		}
		catch(Exception e)
		{
			_t.error(my_name, e);
			throw e;
		}
		
	}

	@Override
	public void resume()
	{
		
	}

	@Override
	public boolean isPaused()
	{
		return true;
	}

}

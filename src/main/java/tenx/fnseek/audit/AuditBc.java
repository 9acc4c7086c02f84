/*
 * Turns audit and crawl lifecycle events into tracer records, with one public method per event
 * kind. The constructor checks and stores the component and application names, builds one Tracer
 * from them and the constructing thread's id, and looks up the host's IPv4 address once. Every
 * method then reads this shared state without changing it. Each event method checks its required
 * arguments, copies the event's values into a new BcData built with the application name, and
 * hands it to the tracer's bcInfo or bcError together with the audit id, the component and a fixed
 * event-type string. Most methods catch any exception, log it through the tracer's error call
 * under their own name, and rethrow it; markAsReportJobSubmitted has no such wrapper of its own.
 */
package tenx.fnseek.audit;

import tenx.common.utils.Snippets;
import tenx.common.utils.TenxUtilities;
import tenx.common.utils.logs.BcData;
import tenx.common.utils.logs.Tracer;

/**
 * None of the methods that wrap their body in try/catch declares a checked exception, yet each
 * rethrows the caught Exception. Java allows this only while their try blocks can throw nothing
 * but unchecked exceptions, so a checked throws clause added to a called helper would stop this
 * class compiling.
 */
public class AuditBc {
    
    /**
     * Fixed class label passed to the Tracer constructor and read nowhere else in this class.
     */
    private String _className = "AuditBc";
    private String _appName;
    private String _component;
    /**
     * Used by every event method for both the event records and the error log, and protected so
     * subclasses can post through the same tracer. Its thread label is the id of the thread that
     * ran the constructor, not of later callers.
     */
    protected Tracer _t;
    /**
     * Resolved once at construction, so every record keeps the address found then. Only the pool,
     * crawl-state, directive, duplicate, ignore and status methods add it, under the key host.
     */
    private String _ip;

    /**
     * The checks run on component first, then appName. Unlike the event methods, the constructor
     * declares throws Exception, so callers must handle a checked exception.
     */
    public AuditBc(String component, String appName) throws Exception {

	Snippets.ThrowIfNullOrEmptyString(component,"component cannot be null or empty !");
 	_component=component;
	
	Snippets.ThrowIfNullOrEmptyString(appName,"appName cannot be null or empty !");
	_appName=appName;
	_t=new Tracer(_appName,_className,String.valueOf(Thread.currentThread().getId()));
	// Runs after both name checks and the tracer build, so an invalid name fails before any
	// address lookup.
	_ip = TenxUtilities.getIPv4Address();
    }

	// 
	// posts a new audit request
	//
    public void newAuditRequest(String auditId, 
		    String seedUrl, 
		    String userEmail, 
		    String visitorIP, 
		    String auditGroupId, 
		    String auditJson) {

		// Method name handed to the tracer's error call, so the log shows which event method
		// failed.
		String my_name="newAuditRequest";
		try {
			String bcType="new_audit_request";

			// auditId is checked but not put into the data, since it travels as bcInfo's first
			// argument. auditGroupId is the one argument left unchecked and is stored as given.
			Snippets.ThrowIfNullOrEmptyString(auditId,"auditId cannot be null or empty !");
			Snippets.ThrowIfNullOrEmptyString(seedUrl,"seedUrl cannot be null or empty !");
			Snippets.ThrowIfNullOrEmptyString(userEmail,"userEmail cannot be null or empty !");
			Snippets.ThrowIfNullOrEmptyString(visitorIP,"visitorIP cannot be null or empty !");
			Snippets.ThrowIfNullOrEmptyString(auditJson,"auditJson cannot be null or empty !");

			BcData d=new BcData(_appName);
			d.putString("seedUrl",seedUrl);
			d.putString("userEmail",userEmail);
			d.putString("visitorIP",visitorIP);
			d.putString("auditGroupId",auditGroupId);
			d.putString("auditJson",auditJson);
			// Info-level post. newAuditRequestFailed sends the same five fields through bcError
			// instead.
			_t.bcInfo(auditId,_component,bcType,d);
		} catch (Exception e) {
			// Logs the exception and then rethrows the same object, so the caller still sees the
			// original failure and stack trace, and an argument rejected above is recorded in the
			// tracer's error log as well as thrown.
			_t.error(my_name,e);
			throw e;
		}
    }

	// 
	// posts a new start crawl request
	//
    public void startCrawlRequest(String auditId, String crawlId, String crawlUrl) {
		// Same checks and fields as completeCrawlRequest; the two differ only in event type,
		// new_crawl_request here versus crawl_complete_request.
		String my_name="startCrawlRequest";
		try {
			String bcType="new_crawl_request";

			Snippets.ThrowIfNullOrEmptyString(auditId,"auditId cannot be null or empty !");
			Snippets.ThrowIfNullOrEmptyString(crawlId,"crawlId cannot be null or empty !");
			Snippets.ThrowIfNullOrEmptyString(crawlUrl,"crawlUrl cannot be null or empty !");

			BcData d=new BcData(_appName);
			d.putString("crawlUrl",crawlUrl);
			d.putString("crawlId",crawlId);
			_t.bcInfo(auditId,_component,bcType,d);
		} catch (Exception e) {
			_t.error(my_name,e);
			throw e;
		}
    }

	// 
	// posts a new complete crawl request
	//
    public void completeCrawlRequest(String auditId, String crawlId, String crawlUrl) {
		String my_name="completeCrawlRequest";
		try {
			String bcType="crawl_complete_request";

			Snippets.ThrowIfNullOrEmptyString(auditId,"auditId cannot be null or empty !");
			Snippets.ThrowIfNullOrEmptyString(crawlId,"crawlId cannot be null or empty !");
			Snippets.ThrowIfNullOrEmptyString(crawlUrl,"crawlUrl cannot be null or empty !");

			BcData d=new BcData(_appName);
			d.putString("crawlUrl",crawlUrl);
			d.putString("crawlId",crawlId);
			_t.bcInfo(auditId,_component,bcType,d);
		} catch (Exception e) {
			_t.error(my_name,e);
			throw e;
		}
    }

	// 
	// logs that the html parser job was launched
	//
    public void htmlParserJobLaunched(String auditId, String crawlId, String jobInstanceId, String jobId) {
		// auditId is put into the data as well as passed as the tracer's first argument.
		// networkDataParserJobLaunched builds the identical record under its own type.
		String my_name="htmlParserJobLaunched";
		try {
			String bcType="html_parser_job_launched";

			Snippets.ThrowIfNullOrEmptyString(auditId,"auditId cannot be null or empty !");
			Snippets.ThrowIfNullOrEmptyString(crawlId,"crawlId cannot be null or empty !");
			Snippets.ThrowIfNullOrEmptyString(jobInstanceId,"jobInstanceId cannot be null or empty !");
			Snippets.ThrowIfNullOrEmptyString(jobId,"jobId cannot be null or empty !");

			BcData d=new BcData(_appName);
			d.putString("auditId",auditId);
			d.putString("jobInstanceId",jobInstanceId);
			d.putString("jobId",jobId);
			d.putString("crawlId",crawlId);
			_t.bcInfo(auditId,_component,bcType,d);
		} catch (Exception e) {
			_t.error(my_name,e);
			throw e;
		}
    }

	// 
	// logs that the network data parser job was launched
	//
    public void networkDataParserJobLaunched(String auditId, String crawlId, String jobInstanceId, String jobId) {
		String my_name="networkDataParserJobLaunched";
		try {
			String bcType="networkData_parser_job_launched";

			Snippets.ThrowIfNullOrEmptyString(auditId,"auditId cannot be null or empty !");
			Snippets.ThrowIfNullOrEmptyString(crawlId,"crawlId cannot be null or empty !");
			Snippets.ThrowIfNullOrEmptyString(jobInstanceId,"jobInstanceId cannot be null or empty !");
			Snippets.ThrowIfNullOrEmptyString(jobId,"jobId cannot be null or empty !");

			BcData d=new BcData(_appName);
			d.putString("auditId",auditId);
			d.putString("jobInstanceId",jobInstanceId);
			d.putString("jobId",jobId);
			d.putString("crawlId",crawlId);
			_t.bcInfo(auditId,_component,bcType,d);
		} catch (Exception e) {
			_t.error(my_name,e);
			throw e;
		}
    }

    /**
     * Mirrors newAuditRequest field for field, including the unchecked auditGroupId, but posts
     * through bcError under new_audit_request_failed.
     */
    public void newAuditRequestFailed(String auditId, String  seedUrl, String  userEmail,  String  visitorIP, String  auditGroupId, String  auditJson) {
		String my_name="newAuditRequestFailed";
		try {
			String bcType="new_audit_request_failed";

			Snippets.ThrowIfNullOrEmptyString(auditId,"auditId cannot be null or empty !");
			Snippets.ThrowIfNullOrEmptyString(seedUrl,"seedUrl cannot be null or empty !");
			Snippets.ThrowIfNullOrEmptyString(userEmail,"userEmail cannot be null or empty !");
			Snippets.ThrowIfNullOrEmptyString(visitorIP,"visitorIP cannot be null or empty !");
			Snippets.ThrowIfNullOrEmptyString(auditJson,"auditJson cannot be null or empty !");

			BcData d=new BcData(_appName);
			d.putString("seedUrl",seedUrl);
			d.putString("userEmail",userEmail);
			d.putString("visitorIP",visitorIP);
			d.putString("auditGroupId",auditGroupId);
			d.putString("auditJson",auditJson);
			_t.bcError(auditId,_component,bcType,d);
		} catch (Exception e) {
			_t.error(my_name,e);
			throw e;
		}
    }

    /**
     * ex is not checked, so a null ex makes ex.toString() throw NullPointerException, which the
     * catch block logs and rethrows. The record carries crawlId and the error text and is posted
     * through bcInfo.
     */
    public void startCrawlEndpointFailed(String auditId, String crawlId, Exception  ex) {
		String my_name="startCrawlEndpointFailed";
		try {
			String bcType="start_crawl_endpoint_failed";

			Snippets.ThrowIfNullOrEmptyString(auditId,"auditId cannot be null or empty !");
			Snippets.ThrowIfNullOrEmptyString(crawlId,"crawlId cannot be null or empty !");
			BcData d=new BcData(_appName);
			d.putString("crawlId",crawlId);
			d.putString("error",ex.toString());
			_t.bcInfo(auditId,_component,bcType,d);
		} catch (Exception e) {
			_t.error(my_name,e);
			throw e;
		}
    }

    /**
     * Same record shape as startCrawlEndpointFailed, posted through bcError. The error text is
     * ex.toString(), which holds the exception class and message but no stack trace.
     */
    public void completeCrawlEndpointFailed(String auditId, String crawlId, Exception  ex) {
		String my_name="completeCrawlEndpointFailed";
		try {
			String bcType="complete_crawl_endpoint_failed";

			Snippets.ThrowIfNullOrEmptyString(auditId,"auditId cannot be null or empty !");
			Snippets.ThrowIfNullOrEmptyString(crawlId,"crawlId cannot be null or empty !");
			BcData d=new BcData(_appName);
			d.putString("crawlId",crawlId);
			d.putString("error",ex.toString());
			_t.bcError(auditId,_component,bcType,d);
		} catch (Exception e) {
			_t.error(my_name,e);
			throw e;
		}
    }

    /**
     * Same shape and bcError post as completeCrawlEndpointFailed; only the type
     * html_endpoint_failed differs.
     */
    public void htmlEndpointFailed(String auditId, String crawlId, Exception  ex) {
		String my_name="htmlEndpointFailed";
		try {
			String bcType="html_endpoint_failed";

			Snippets.ThrowIfNullOrEmptyString(auditId,"auditId cannot be null or empty !");
			Snippets.ThrowIfNullOrEmptyString(crawlId,"crawlId cannot be null or empty !");
			BcData d=new BcData(_appName);
			d.putString("crawlId",crawlId);
			d.putString("error",ex.toString());
			_t.bcError(auditId,_component,bcType,d);
		} catch (Exception e) {
			_t.error(my_name,e);
			throw e;
		}
    }

    /**
     * Same shape and bcError post as completeCrawlEndpointFailed; only the type
     * network_endpoint_failed differs.
     */
    public void networkEndpointFailed(String auditId, String crawlId, Exception  ex) {
		String my_name="networkEndpointFailed";
		try {
			String bcType="network_endpoint_failed";

			Snippets.ThrowIfNullOrEmptyString(auditId,"auditId cannot be null or empty !");
			Snippets.ThrowIfNullOrEmptyString(crawlId,"crawlId cannot be null or empty !");
			BcData d=new BcData(_appName);
			d.putString("crawlId",crawlId);
			d.putString("error",ex.toString());
			_t.bcError(auditId,_component,bcType,d);
		} catch (Exception e) {
			_t.error(my_name,e);
			throw e;
		}
    }

	// 
	// posts a new error crawl request
	//
    public void errorCrawlRequest(String auditId, String crawlId, String crawlUrl, String errorJson) {
		// Requires all four arguments. errorJson is stored as given under errorJson, not parsed,
		// and the record goes through bcInfo.
		String my_name="errorCrawlRequest";
		try {
			String bcType="crawl_error_request";

			Snippets.ThrowIfNullOrEmptyString(auditId,"auditId cannot be null or empty !");
			Snippets.ThrowIfNullOrEmptyString(crawlId,"crawlId cannot be null or empty !");
			Snippets.ThrowIfNullOrEmptyString(crawlUrl,"crawlUrl cannot be null or empty !");
			Snippets.ThrowIfNullOrEmptyString(errorJson,"errorJson cannot be null or empty !");

			BcData d=new BcData(_appName);
			d.putString("crawlUrl",crawlUrl);
			d.putString("crawlId",crawlId);
			d.putString("errorJson",errorJson);
			_t.bcInfo(auditId,_component,bcType,d);
		} catch (Exception e) {
			_t.error(my_name,e);
			throw e;
		}
    }

    /**
     * Same shape as the other endpoint-failure methods, with the error text from ex.toString(),
     * posted through bcError.
     */
    public void erroredCrawlEndpointFailed(String auditId, String crawlId, Exception  ex) {
        String my_name="erroredCrawlEndpointFailed";
        try {
        	String bcType="errored_crawl_endpoint_failed";

			Snippets.ThrowIfNullOrEmptyString(auditId,"auditId cannot be null or empty !");
			Snippets.ThrowIfNullOrEmptyString(crawlId,"crawlId cannot be null or empty !");
			BcData d=new BcData(_appName);
			d.putString("crawlId",crawlId);
			d.putString("error",ex.toString());
			_t.bcError(auditId,_component,bcType,d);
		} catch (Exception e) {
			_t.error(my_name,e);
			throw e;
		}
    }


    /**
     * Checks auditId and url but not crawlId, which is stored as given. host adds the address
     * resolved at construction.
     */
    public void addedToActivePool(String auditId, String crawlId, String url) {
		String my_name="addedToActivePool";
		try {
			String bcType = "added_to_activePool";
			Snippets.ThrowIfNullOrEmptyString(auditId, "auditId cannot be null or mepty !");
			Snippets.ThrowIfNullOrEmptyString(url, "url cannot be null or mepty !");
			BcData d=new BcData(_appName);
			d.putString("host",_ip);
			d.putString("crawlId",crawlId);
			d.putString("url",url);
			_t.bcInfo(auditId,_component,bcType,d);
		} catch (Exception e) {
			_t.error(my_name,e);
			throw e;
		}
    }

    /**
     * Requires both auditId and crawlId, then posts host and crawlId under
     * removed_from_activePool.
     */
    public void removedFromActivePool(String auditId, String crawlId) {
		String my_name="removedFromActivePool";
		try {
			String bcType = "removed_from_activePool";
			Snippets.ThrowIfNullOrEmptyString(auditId, "auditId cannot be null or mepty !");
			Snippets.ThrowIfNullOrEmptyString(crawlId, "backlogId cannot be null or mepty !");
			BcData d=new BcData(_appName);
			d.putString("host",_ip);
			d.putString("crawlId",crawlId);
			_t.bcInfo(auditId,_component,bcType,d);
		} catch (Exception e) {
			_t.error(my_name,e);
			throw e;
		}
    }

	/**
	 * Only auditId is checked; crawlId is stored as given, so a reset can be recorded without a
	 * crawl id.
	 */
	public void resetActiveCrawl(String auditId, String crawlId) {
		String my_name="resetActiveCrawl";
		try {
			String bcType = "reset_active_crawl";
			Snippets.ThrowIfNullOrEmptyString(auditId, "auditId cannot be null or mepty !");
			BcData d=new BcData(_appName);
			d.putString("host",_ip);
			d.putString("crawlId",crawlId);
			_t.bcInfo(auditId,_component,bcType,d);
		} catch (Exception e) {
			_t.error(my_name,e);
			throw e;
		}
	}


    /**
     * Requires auditId and crawlId and posts host and crawlId under crawling_started.
     */
    public void markAsCrawlingStarted(String auditId, String crawlId) {
		String my_name="markAsCrawlingStarted";
		try {
			String bcType = "crawling_started";
			Snippets.ThrowIfNullOrEmptyString(auditId, "auditId cannot be null or mepty !");
			Snippets.ThrowIfNullOrEmptyString(crawlId, "backlogId cannot be null or mepty !");
			BcData d=new BcData(_appName);
			d.putString("host",_ip);
			d.putString("crawlId",crawlId);
			_t.bcInfo(auditId,_component,bcType,d);
		} catch (Exception e) {
			_t.error(my_name,e);
			throw e;
		}
    }

    /**
     * Posted through bcInfo like the other crawl-state events. Only auditId is checked, and
     * crawlId is stored as given.
     */
    public void markCrawlAsFailed(String auditId, String crawlId) {
		String my_name="markCrawlAsFailed";
		try {
			String bcType = "crawl_failed";
			Snippets.ThrowIfNullOrEmptyString(auditId, "auditId cannot be null or mepty !");
			BcData d=new BcData(_appName);
			d.putString("host",_ip);
			d.putString("crawlId",crawlId);
			_t.bcInfo(auditId,_component,bcType,d);
		} catch (Exception e) {
			_t.error(my_name,e);
			throw e;
		}
    }

    /**
     * The crawl id goes under the key cralId, not crawlId, and auditId is repeated in the data, so
     * anything reading these records must use that exact key.
     */
    public void markAsCrawlingFinished(String auditId, String crawlId) {
		String my_name="markAsCrawlingFinished";
		try {
			String bcType = "crawling_finished";
			Snippets.ThrowIfNullOrEmptyString(auditId, "auditId cannot be null or mepty !");
			Snippets.ThrowIfNullOrEmptyString(crawlId, "crawlId cannot be null or mepty !");
			BcData d=new BcData(_appName);
			d.putString("host",_ip);
			d.putString("cralId",crawlId);
			d.putString("auditId",auditId);			
			_t.bcInfo(auditId,_component,bcType,d);
		} catch (Exception e) {
			_t.error(my_name,e);
			throw e;
		}
    }

    /**
     * Requires all three arguments. The crawl id is stored under the key crwalId, the same key
     * markAsIgnoredCrawl uses.
     */
    public void markAsInvalidCrawl(String auditId, String crawlId, String url) {
		String my_name="markAsInvalidCrawl";
		try {
			String bcType = "invalid-crawl";
			Snippets.ThrowIfNullOrEmptyString(auditId, "auditId cannot be null or mepty !");
			Snippets.ThrowIfNullOrEmptyString(crawlId, "crawlId cannot be null or mepty !");
			Snippets.ThrowIfNullOrEmptyString(url, "url cannot be null or mepty !");
			BcData d=new BcData(_appName);
			d.putString("host",_ip);
			d.putString("auditId",auditId);
			d.putString("crwalId",crawlId);
			d.putString("url",url);
			_t.bcInfo(auditId,_component,bcType,d);
		} catch (Exception e) {
			_t.error(my_name,e);
			throw e;
		}
    }

	/**
	 * Only auditId is checked. line and error are stored as given, and the record goes out through
	 * bcError under directive-parse-error.
	 */
	public void writeDirectivePraseError(String auditId, String line, String error) {
		String my_name="writeDirectivePraseError";
		try {
			String bcType = "directive-parse-error";
			Snippets.ThrowIfNullOrEmptyString(auditId, "auditId cannot be null or mepty !");
			BcData d=new BcData(_appName);
			d.putString("host",_ip);
			d.putString("auditId",auditId);
			d.putString("line",line);
			d.putString("error",error);
			_t.bcError(auditId,_component,bcType,d);
		} catch (Exception e) {
			_t.error(my_name,e);
			throw e;
		}
	}

	/**
	 * Takes no crawl id. All three arguments are required, and the hash is stored under the key
	 * url-hash.
	 */
	public void markAsDuplicateCrawl(String auditId, String url, String urlHash) {
		String my_name="markAsDuplicateCrawl";
		try {
			String bcType = "duplicate-crawl";
			Snippets.ThrowIfNullOrEmptyString(auditId, "auditId cannot be null or mepty !");
			Snippets.ThrowIfNullOrEmptyString(url, "url cannot be null or mepty !");
			Snippets.ThrowIfNullOrEmptyString(urlHash, "urlHash cannot be null or mepty !");
			BcData d=new BcData(_appName);
			d.putString("host",_ip);
			d.putString("auditId",auditId);
			d.putString("url",url);
			d.putString("url-hash",urlHash);
			_t.bcInfo(auditId,_component,bcType,d);
		} catch (Exception e) {
			_t.error(my_name,e);
			throw e;
		}
	}

    /**
     * Requires auditId and msg but not crawlId, which is stored as given under crwalId, with msg
     * under message.
     */
    public void markAsIgnoredCrawl(String auditId, String crawlId, String msg) {
		String my_name="markAsIgnoredCrawl";
		try {
			String bcType = "ignore-crawl";
			Snippets.ThrowIfNullOrEmptyString(auditId, "auditId cannot be null or mepty !");
			Snippets.ThrowIfNullOrEmptyString(msg, "msg cannot be null or mepty !");
			BcData d=new BcData(_appName);
			d.putString("host",_ip);
			d.putString("auditId",auditId);
			d.putString("crwalId",crawlId);
			d.putString("message",msg);
			_t.bcInfo(auditId,_component,bcType,d);
		} catch (Exception e) {
			_t.error(my_name,e);
			throw e;
		}
    }


    /**
     * Shared by every status wrapper below. The integer goes into the data through putInteger
     * under status, with host and auditId alongside, all under the single type status_changed, so
     * only the code tells one status from another. For example, markAsCrawling("a1") posts
     * status_changed with status 10 and auditId a1. Being private, it is reached only through
     * those wrappers.
     */
    private void updateAuditStatus(String auditId, int status) {
		String my_name="updateAuditStatus";
		try {
			String bcType = "status_changed";
			Snippets.ThrowIfNullOrEmptyString(auditId, "backlogId cannot be null or mepty !");

			BcData d=new BcData(_appName);
			d.putString("host",_ip);
			d.putInteger("status",status);
			d.putString("auditId",auditId);
			_t.bcInfo(auditId,_component,bcType,d);
		} catch (Exception e) {
			_t.error(my_name,e);
			throw e;
		}
    }

    /**
     * Each wrapper passes a fixed code and does no checking of its own. An empty auditId is
     * therefore checked inside updateAuditStatus and logged there under that method's name.
     */
    public void markAsNew(String auditId) {
        updateAuditStatus(auditId, 0);
    }

    public void markAsCrawling(String auditId) {
        updateAuditStatus(auditId, 10);
    }

    public void markAsDataUploaded(String auditId) {
        updateAuditStatus(auditId, 85);
    }

    public void markAsDataUploadFailed(String auditId) {
        updateAuditStatus(auditId, 63);
    }

    /**
     * Sends 95, the same code markAsReportJobSubmitted sends, so the two cannot be told apart by
     * status alone.
     */
    public void markAsDataProcessing(String auditId) {
        updateAuditStatus(auditId, 95);
    }

    public void markAsReortPreparing(String auditId) {
        updateAuditStatus(auditId, 96);
    }

    public void markAsPostponed(String auditId) {
        updateAuditStatus(auditId, 34);
    }

    public void markAsFailed(String auditId) {
        updateAuditStatus(auditId, 66);
    }

    public void markAsDataUploading(String auditId) {
        updateAuditStatus(auditId, 80);
    }

    // this function does upadte status and logs the info
    public void markAsReportJobSubmitted(String auditId, String jobInstanceId, String jobId) {

        // All three ids are checked before anything is posted, so a bad jobId leaves no status
        // record. These checks sit outside any try block, so their failures reach the caller
        // without going through this method's own error logging.
        Snippets.ThrowIfNullOrEmptyString(auditId,"auditId cannot be null or empty !");
        Snippets.ThrowIfNullOrEmptyString(jobInstanceId,"jobInstanceId cannot be null or empty !");
        Snippets.ThrowIfNullOrEmptyString(jobId,"jobId cannot be null or empty !");

        // The status record is posted first; if that call throws, the job record below is never
        // posted.
        updateAuditStatus(auditId, 95);
        // The second record, under audit_report_job_submitted. The instance id goes under the
        // hyphenated key job-instance-id, while jobId keeps camel case.
        String type = "audit_report_job_submitted";
        BcData d=new BcData(_appName);
        d.putString("host",_ip);
        d.putString("job-instance-id", jobInstanceId);
        d.putString("jobId",jobId);
        d.putString("auditId",auditId);
        _t.bcInfo(auditId,_component,type,d);


    }

    public void markAsCompleted(String auditId) {
        updateAuditStatus(auditId, 99);
    }

    /**
     * Like every wrapper, the record carries only the code, host and auditId, with no detail about
     * why the status was set.
     */
    public void markAsIdempotentExit(String auditId) {
        updateAuditStatus(auditId, 33);
    }
}

/*
 * Parses an audit job description into typed settings on top of JobJson. parseJson runs the
 * inherited parse, then reads keys under auditInfo, its nested audit-report block and a few
 * top-level keys, storing each value in the inherited _keyVals map. The getters read that map
 * back, so they give data only after parseJson has run. Each required key goes through a Snippets
 * ThrowIf check with its own message, while the three numeric limits may be left out.
 * setMaxCrawlsLimit writes to both the map and the parsed tree.
 */
package tenx.fnseek.audit;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.joda.time.Period;

import tenx.common.json.JobJson;
import tenx.common.utils.Snippets;
import tenx.common.utils.datetime.DateTimeUtilities;
import tenx.common.webcrawl.robot.directives.DirectiveInfoJson;

public class AuditJson  extends JobJson
{
	
	/**
	 * Adds nothing to the JobJson constructor; the audit keys below are read only by parseJson.
	 */
	public AuditJson(String json, String appName) throws Exception
	{
		super(json,appName);
	}
	
	@Override
	public void parseJson() throws Exception
	{
		
		// The inherited parse runs before the audit-specific keys, which are read from the
		// inherited _root tree and stored in the inherited _keyVals map.
		super.parseJson();
		
		JsonNode auditInfoNode = _root.path(AuditConstants.AUDIT_INFO);
		// Jackson's path() returns a missing node rather than null, and that missing node is what
		// this check tests for.
		Snippets.ThrowIfMissingNode(auditInfoNode, "auditInfo node not found !");
		
		// max_crawls
		JsonNode maxCrawlNode = auditInfoNode.path(AuditConstants.MAX_CRAWLS);
		// Optional: when max-crawls is absent nothing is stored and getMaxCrawlsLimit returns
		// null; when present it must be numeric.
		if (!maxCrawlNode.isMissingNode())
		{
			Snippets.ThrowIfNotNumericValueNode(maxCrawlNode, "REQUIRED element max-crawls was not found or was set to a non-numerical value!");
			// asInt drops any fraction, as for the other numeric keys, so the getter can parse it.
			_keyVals.put(AuditConstants.MAX_CRAWLS, maxCrawlNode.asInt());
		}
		
		// Same optional pattern for the parallel crawl limit, read back by getParallelCrawlsLimit.
		JsonNode parCrawlNode = auditInfoNode.path(AuditConstants.PARALLEL_CRAWLS_LIMIT);
		if (!parCrawlNode.isMissingNode())
		{
			Snippets.ThrowIfNotNumericValueNode(parCrawlNode, "REQUIRED element parallel-crawls-limit was not found or was set to a non-numerical value!");
			_keyVals.put(AuditConstants.PARALLEL_CRAWLS_LIMIT, parCrawlNode.asInt());
		}

		// Same optional pattern, read back by getAggregatorJobInterval.
		JsonNode aggJobIntervalNode = auditInfoNode.path(AuditConstants.AGGREGATOR_JOB_INTERVAL_IN_MINS);
		if (!aggJobIntervalNode.isMissingNode())
		{
			Snippets.ThrowIfNotNumericValueNode(aggJobIntervalNode, "REQUIRED element aggregator-job-interval-in-mins was not found or was set to a non-numerical value!");
			_keyVals.put(AuditConstants.AGGREGATOR_JOB_INTERVAL_IN_MINS, aggJobIntervalNode.asInt());
		}
		
		
		
		
		
		// aggregator job path
		JsonNode aggregatorJobPathNode = auditInfoNode.path(AuditConstants.AGGREGATOR_JOB_PATH);	
		// Unlike the limits above, this key is checked whether or not it is present, so a missing
		// aggregator-job-path still reaches the textual check.
		Snippets.ThrowIfNotTextualValueNode(aggregatorJobPathNode, "REQUIRED element aggregator-job-path was not found or was set to a non-textual value!");
		_keyVals.put(AuditConstants.AGGREGATOR_JOB_PATH, aggregatorJobPathNode.asText());
		
		// root url
		JsonNode baseUrlNode = auditInfoNode.path(AuditConstants.BASE_URL);		
		Snippets.ThrowIfNotTextualValueNode(baseUrlNode, "REQUIRED element base-url was not found or was set to a non-textual value!");
		_keyVals.put(AuditConstants.BASE_URL,baseUrlNode.asText());
		
		// seed url
		JsonNode seedUrlNode = auditInfoNode.path(AuditConstants.SEED_URL);
		Snippets.ThrowIfNotTextualValueNode(seedUrlNode, "REQUIRED element seed-url was not found or was set to a non-textual value!");
		_keyVals.put(AuditConstants.SEED_URL,seedUrlNode.asText());
		
		//default postpone period
		JsonNode postponePeriodNode = auditInfoNode.path(AuditConstants.DEFAULT_POSTPONE_PERIOD);
		Snippets.ThrowIfNotTextualValueNode(postponePeriodNode, "REQUIRED element default-postpone-period was not found or was set to a non-textual value!");
		// The text becomes a Joda Period here, so getDefaultPostponePeriod can cast the stored
		// value straight back.
		Period postponePeriod = DateTimeUtilities.GetPeriodFromString(postponePeriodNode.asText());
		_keyVals.put(AuditConstants.DEFAULT_POSTPONE_PERIOD,postponePeriod);
		
		//crawl node expiry 
		JsonNode crawlExpiryTimeNode = auditInfoNode.path(AuditConstants.CRAWL_EXPIRY_INTERVAL_IN_SECS);
		// Required numeric value, later read by getCrawlExpiryInterval through Integer.parseInt of
		// its string form.
		Snippets.ThrowIfNotNumericValueNode(crawlExpiryTimeNode, "REQUIRED element crawl-expiry-interval-in-secs was not found or was set to a non-numerical value!");
		_keyVals.put(AuditConstants.CRAWL_EXPIRY_INTERVAL_IN_SECS, crawlExpiryTimeNode.asInt());
		
		//audit report config
		JsonNode auditReportNode = auditInfoNode.path(AuditConstants.AUDIT_REPORT);
		// audit-report is a nested block inside auditInfo holding the three report settings read
		// below.
		Snippets.ThrowIfMissingNode(auditReportNode, "audit-report is missing !");
		
		//report template path
		JsonNode rtpNode = auditReportNode.path(AuditConstants.REPORT_JOB_TEMPLATE_PATH);
		Snippets.ThrowIfNotTextualValueNode(rtpNode, "report-job-template-pathis missing or not textual !");
		_keyVals.put(AuditConstants.REPORT_JOB_TEMPLATE_PATH, rtpNode.asText());
		
		// ring-id
		JsonNode riNode = auditReportNode.path(AuditConstants.RING_ID);
		Snippets.ThrowIfNotTextualValueNode(riNode, "ring-idis missing or not textual !");
		_keyVals.put(AuditConstants.RING_ID, riNode.asText());
		
		// backlog writer type
		JsonNode bwtNode = auditReportNode.path(AuditConstants.BACKLOG_WRITER_TYPE);
		Snippets.ThrowIfNotTextualValueNode(bwtNode, "backlog-writer-typeis missing or not textual !");
		_keyVals.put(AuditConstants.BACKLOG_WRITER_TYPE, bwtNode.asText());
		
		//directive config
		JsonNode directiveConfigNode = _root.path(AuditConstants.DIRECTIVE_CONFIG);
		Snippets.ThrowIfNotTextualValueNode(directiveConfigNode, "directive-configis not found or textual !");
		_keyVals.put(AuditConstants.DIRECTIVE_CONFIG,directiveConfigNode.asText());
	
		// user agent
		JsonNode uaNode = _root.path(AuditConstants.USER_AGENT);
		Snippets.ThrowIfNotTextualValueNode(uaNode, "user-agentis not found or textual !");
		_keyVals.put(AuditConstants.USER_AGENT,uaNode.asText());
		
		// project
		JsonNode projNode = _root.path("project");
		Snippets.ThrowIfNotTextualValueNode(projNode, "projectis not found or textual !");
		_keyVals.put("project",projNode.asText());
		
		// client
		JsonNode clientNode = _root.path("client");
		Snippets.ThrowIfNotTextualValueNode(clientNode, "clientis not found or textual !");
		_keyVals.put("client",clientNode.asText());	
	}

	/**
	 * The cast holds because parseJson stores a Period under this key; it returns null if the key
	 * was never stored.
	 */
	public Period getDefaultPostponePeriod() {
		return (Period) _keyVals.get(AuditConstants.DEFAULT_POSTPONE_PERIOD);
	}
	/**
	 * Returns null when max-crawls was absent; otherwise it rebuilds the Integer from the stored
	 * value's string form, so a stored 25 gives "25" and then 25.
	 */
	public Integer getMaxCrawlsLimit()
	{
		if (_keyVals.containsKey(AuditConstants.MAX_CRAWLS))
		{
		  return new Integer( _keyVals.get(AuditConstants.MAX_CRAWLS).toString() );
		}
		else
			return null;
	}
	
	

	public Integer getParallelCrawlsLimit()
	{
		if (_keyVals.containsKey(AuditConstants.PARALLEL_CRAWLS_LIMIT))
		{
		  return new Integer(_keyVals.get(AuditConstants.PARALLEL_CRAWLS_LIMIT).toString() );
		}
		else
			return null;
	}
	
	public Integer getAggregatorJobInterval()
	{
		if (_keyVals.containsKey(AuditConstants.AGGREGATOR_JOB_INTERVAL_IN_MINS))
		{
		  return new Integer( _keyVals.get(AuditConstants.AGGREGATOR_JOB_INTERVAL_IN_MINS).toString() );
		}
		else
			return null;
	}
	
	/**
	 * Like the other String getters below, it assumes parseJson stored the key; a missing entry
	 * makes toString throw NullPointerException.
	 */
	public String getAggregatorJobPath()
	{
		
		  return _keyVals.get(AuditConstants.AGGREGATOR_JOB_PATH).toString();
		  
	}
	
		
	/**
	 * Writes the new limit both to _keyVals and to the auditInfo object in _root, so the map and
	 * the tree stay in step; the cast assumes auditInfo is a JSON object.
	 */
	public void setMaxCrawlsLimit(int  maxCrawls) {
		_keyVals.put(AuditConstants.MAX_CRAWLS,maxCrawls);
		JsonNode n = _root.path(AuditConstants.AUDIT_INFO);
		((ObjectNode) n).put(AuditConstants.MAX_CRAWLS,maxCrawls);
			
		((ObjectNode) _root).set(AuditConstants.AUDIT_INFO,n);
		
		
	}

	public String getDirectiveConfig()
	{
		return _keyVals.get(AuditConstants.DIRECTIVE_CONFIG).toString();
	}
	
	
	public String getUserAgent()
	{
		return _keyVals.get(AuditConstants.USER_AGENT).toString();
	}
	
	public String getBaseUrl()
	{
		return _keyVals.get(AuditConstants.BASE_URL).toString();
	}
	
	public String getSeedUrl()
	{
		return _keyVals.get(AuditConstants.SEED_URL).toString();
	}
	
	/**
	 * Parses the stored value's string form: the int stored by parseJson, say 600, round-trips as
	 * "600" back to 600.
	 */
	public int getCrawlExpiryInterval()
	{
		return Integer.parseInt( _keyVals.get(AuditConstants.CRAWL_EXPIRY_INTERVAL_IN_SECS).toString());
	}
	
	public String getProject()
	{
		return _keyVals.get("project").toString();
	}

	public String getClient()
	{
		return _keyVals.get("client").toString();
	}

	public String getRingId()
	{
		return _keyVals.get(AuditConstants.RING_ID).toString();
	}
	
	public String getReportJobTemplatePath()
	{
		return _keyVals.get(AuditConstants.REPORT_JOB_TEMPLATE_PATH).toString();
	}

	public String getBacklogWriterType()
	{
		return _keyVals.get(AuditConstants.BACKLOG_WRITER_TYPE).toString();
	}



		
	/**
	 * Optional top-level directiveInfo block: returns null when it is absent, otherwise it
	 * re-serialises that subtree and parses it into a new DirectiveInfoJson for the same app on
	 * each call.
	 */
	public DirectiveInfoJson getDirectiveInfoJson() throws Exception
	{
		

		JsonNode n = _root.path("directiveInfo");
		if (n.isMissingNode())
			return null;
		
	    return new DirectiveInfoJson(n.toString(), _appName);
	}
	
      	
	
}

package tenx.fnseek.audit;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.joda.time.Period;

import tenx.common.json.JobJson;
import tenx.common.utils.Snippets;
import tenx.common.utils.datetime.DateTimeUtilities;
import tenx.common.webcrawl.robot.directives.DirectiveInfoJson;

/**
 * Job settings for an audit, read from the "auditInfo" object plus a few top-level keys and cached
 * in _keyVals so the getters read the map, not the tree.
 */
public class AuditJson  extends JobJson
{
	
	public AuditJson(String json, String appName) throws Exception
	{
		super(json,appName);
	}
	
	@Override
	public void parseJson() throws Exception
	{
		
		super.parseJson();
		
		JsonNode auditInfoNode = _root.path("auditInfo");
		Snippets.ThrowIfMissingNode(auditInfoNode, "auditInfo node not found !");
		
		// max_crawls
		JsonNode maxCrawlNode = auditInfoNode.path("max-crawls");
		// max-crawls, parallel-crawls-limit and aggregator-job-interval-in-mins are optional; when
		// present they must be numeric, and their getters return null when absent.
		if (!maxCrawlNode.isMissingNode())
		{
			Snippets.ThrowIfNotNumericValueNode(maxCrawlNode, "REQUIRED element max-crawls was not found or was set to a non-numerical value!");
			// asInt drops any fraction, as for the other numeric keys, so the getter can parse it.
			_keyVals.put("max-crawls", maxCrawlNode.asInt());
		}
		
		JsonNode parCrawlNode = auditInfoNode.path("parallel-crawls-limit");
		if (!parCrawlNode.isMissingNode())
		{
			Snippets.ThrowIfNotNumericValueNode(parCrawlNode, "REQUIRED element parallel-crawls-limit was not found or was set to a non-numerical value!");
			// asInt drops any fraction, so 4.9 is stored as 4.
			_keyVals.put("parallel-crawls-limit", parCrawlNode.asInt());
		}

		JsonNode aggJobIntervalNode = auditInfoNode.path("aggregator-job-interval-in-mins");
		if (!aggJobIntervalNode.isMissingNode())
		{
			Snippets.ThrowIfNotNumericValueNode(aggJobIntervalNode, "REQUIRED element aggregator-job-interval-in-mins was not found or was set to a non-numerical value!");
			_keyVals.put("aggregator-job-interval-in-mins", aggJobIntervalNode.asInt());
		}
		
		
		
		
		
		// aggregator job path
		JsonNode AgPathNode = auditInfoNode.path("aggregator-job-path");	
		Snippets.ThrowIfNotTextualValueNode(AgPathNode, "REQUIRED element aggregator-job-path was not found or was set to a non-textual value!");
		_keyVals.put("aggregator-job-path", AgPathNode.asText());
		
		// root url
		JsonNode baseUrlNode = auditInfoNode.path("base-url");		
		Snippets.ThrowIfNotTextualValueNode(baseUrlNode, "REQUIRED element base-url was not found or was set to a non-textual value!");
		_keyVals.put("base-url",baseUrlNode.asText());
		
		// seed url
		JsonNode seedUrlNode = auditInfoNode.path("seed-url");
		Snippets.ThrowIfNotTextualValueNode(seedUrlNode, "REQUIRED element seed-url was not found or was set to a non-textual value!");
		_keyVals.put("seed-url",seedUrlNode.asText());
		
		//default postpone period
		JsonNode PNode = auditInfoNode.path("default-postpone-period");
		Snippets.ThrowIfNotTextualValueNode(PNode, "REQUIRED element default-postpone-period was not found or was set to a non-textual value!");
		// Parsed once here so the getter only casts; a string the utility cannot parse fails the
		// whole job JSON at load.
		Period pe = DateTimeUtilities.GetPeriodFromString(PNode.asText());
		_keyVals.put("default-postpone-period",pe);
		
		//crawl node expiry 
		JsonNode crwalExpiryTimeNode = auditInfoNode.path("crawl-expiry-interval-in-secs");
		Snippets.ThrowIfNotNumericValueNode(crwalExpiryTimeNode, "REQUIRED element crawl-expiry-interval-in-secs was not found or was set to a non-numerical value!");
		_keyVals.put("crawl-expiry-interval-in-secs", crwalExpiryTimeNode.asInt());
		
		//audit report config
		JsonNode auditReportNode = auditInfoNode.path("audit-report");
		// audit-report is a nested object inside auditInfo holding the three report keys below.
		Snippets.ThrowIfMissingNode(auditReportNode, "audit-report is missing !");
		
		//report template path
		JsonNode rtpNode = auditReportNode.path("report-job-template-path");
		Snippets.ThrowIfNotTextualValueNode(rtpNode, "report-job-template-pathis missing or not textual !");
		_keyVals.put("report-job-template-path", rtpNode.asText());
		
		// ring-id
		JsonNode riNode = auditReportNode.path("ring-id");
		Snippets.ThrowIfNotTextualValueNode(riNode, "ring-idis missing or not textual !");
		_keyVals.put("ring-id", riNode.asText());
		
		// backlog writer type
		JsonNode bwtNode = auditReportNode.path("backlog-writer-type");
		Snippets.ThrowIfNotTextualValueNode(bwtNode, "backlog-writer-typeis missing or not textual !");
		_keyVals.put("backlog-writer-type", bwtNode.asText());
		
		//directive config
		JsonNode mn = _root.path("directive-config");
		Snippets.ThrowIfNotTextualValueNode(mn, "directive-configis not found or textual !");
		_keyVals.put("directive-config",mn.asText());
	
		// user agent
		JsonNode uaNode = _root.path("user-agent");
		Snippets.ThrowIfNotTextualValueNode(uaNode, "user-agentis not found or textual !");
		_keyVals.put("user-agent",uaNode.asText());
		
		// project
		JsonNode projNode = _root.path("project");
		Snippets.ThrowIfNotTextualValueNode(projNode, "projectis not found or textual !");
		_keyVals.put("project",projNode.asText());
		
		// client
		JsonNode clientNode = _root.path("client");
		Snippets.ThrowIfNotTextualValueNode(clientNode, "clientis not found or textual !");
		_keyVals.put("client",clientNode.asText());	
	}

	public Period getDefaultPostponePeriod() {
		return (Period) _keyVals.get("default-postpone-period");
	}
	/**
	 * Returns null when the key was absent; otherwise parses the stored text.
	 */
	public Integer getMaxCrawlsLimit()
	{
		if (_keyVals.containsKey("max-crawls"))
		{
		  return new Integer( _keyVals.get("max-crawls").toString() );
		}
		else
			return null;
	}
	
	

	public Integer getParallelCrawlsLimit()
	{
		if (_keyVals.containsKey("parallel-crawls-limit"))
		{
		  return new Integer(_keyVals.get("parallel-crawls-limit").toString() );
		}
		else
			return null;
	}
	
	public Integer getAggregatorJobInterval()
	{
		if (_keyVals.containsKey("aggregator-job-interval-in-mins"))
		{
		  return new Integer( _keyVals.get("aggregator-job-interval-in-mins").toString() );
		}
		else
			return null;
	}
	
	public String getAggregatorJobPath()
	{
		
		  return _keyVals.get("aggregator-job-path").toString();
		  
	}
	
		
	/**
	 * Keeps the key map and the auditInfo node of the tree in step; the cast throws
	 * ClassCastException if auditInfo is missing or not an object.
	 */
	public void setMaxCrawlsLimit(int  maxCrawls) {
		_keyVals.put("max-crawls",maxCrawls);
		JsonNode n = _root.path("auditInfo");
		((ObjectNode) n).put("max-crawls",maxCrawls);
			
		((ObjectNode) _root).set("auditInfo",n);
		
		
	}

	public String getDirectiveConfig()
	{
		return _keyVals.get("directive-config").toString();
	}
	
	
	public String getUserAgent()
	{
		return _keyVals.get("user-agent").toString();
	}
	
	public String getBaseUrl()
	{
		return _keyVals.get("base-url").toString();
	}
	
	public String getSeedUrl()
	{
		return _keyVals.get("seed-url").toString();
	}
	
	public int getCrawlExpiryInterval()
	{
		// Seconds as given in the JSON.
		return Integer.parseInt( _keyVals.get("crawl-expiry-interval-in-secs").toString());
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
		return _keyVals.get("ring-id").toString();
	}
	
	public String getReportJobTemplatePath()
	{
		return _keyVals.get("report-job-template-path").toString();
	}

	public String getBacklogWriterType()
	{
		return _keyVals.get("backlog-writer-type").toString();
	}



		
	/**
	 * Optional; returns null when directiveInfo is absent, otherwise builds a new object from that
	 * subtree on every call.
	 */
	public DirectiveInfoJson getDirectiveInfoJson() throws Exception
	{
		

		JsonNode n = _root.path("directiveInfo");
		if (n.isMissingNode())
			return null;
		
		DirectiveInfoJson dj = new DirectiveInfoJson(n.toString(), _appName);
		
	    return dj;
	}
	
      	
	
}

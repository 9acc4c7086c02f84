/*
 * Shared base for audits. The constructor validates its inputs, parses the job JSON into an
 * AuditJson and caches the audit id, base URL and seed URL from it. Subclasses supply bootup and
 * get the registered, stopped and completed flags as protected fields, with throwIfnotRegistered
 * guarding calls that need registration first. The static comparator sorts crawl node names by
 * their numeric suffix.
 */
package tenx.fnseek.audit;

import java.util.Comparator;

import tenx.common.utils.Snippets;

public abstract class BaseAudit  implements IAudit{

	
		  protected String _auditId = "";
		  protected AuditJson _auditJson;
		  protected String _baseUrl = "";
		  protected String _seedUrl = "";
		  protected boolean  _registered = false;
		  protected boolean  _stopped = false;
		  protected boolean _completed = false;
		  protected String _appName;
		  	
		public BaseAudit(String json,String appName) throws Exception
		{
			Snippets.ThrowIfNullOrEmptyString(json, "json cannot be null or empty !");
			Snippets.ThrowIfNullOrEmptyString(appName, "appName cannot be null or empty !");
			_appName = appName;
			
			_auditJson = new AuditJson(json ,appName);
			_auditId =  _auditJson.getJobId();
			_baseUrl = _auditJson.getBaseUrl();
			_seedUrl = _auditJson.getSeedUrl();
			
			
		}
        
        protected abstract void bootup() throws Exception;
       
        
        protected void  throwIfnotRegistered()
		{
			if (!_registered)
				throw new  IllegalStateException("Audit is not registered, call register() before starting..");
		}
        
        


		 @Override
		public IAudit stop() {
			_stopped = true;
			return this;
		}

		 
		  // orders crawl node names by the number after their last underscore; empty names come first
		  public static Comparator<String> CRAWL_NODE_COMPARATOR =  (node1,node2) ->
		  {
			if (Snippets.IsStringNullOrEmpty(node1) && Snippets.IsStringNullOrEmpty(node2))
			    return 0;
			else if (Snippets.IsStringNullOrEmpty(node1) && !Snippets.IsStringNullOrEmpty(node2))
			    return -1;
			else if (!Snippets.IsStringNullOrEmpty(node1) && Snippets.IsStringNullOrEmpty(node2))
			    return 1;
			
			else
			{
			int node1_seqNo = BaseAudit.getSequentialNumber(node1);
			int node2_seqNo = BaseAudit.getSequentialNumber(node2);
			
			return Integer.compare(node1_seqNo, node2_seqNo);
			}
		    
		};
		
		
		/**
		 * Takes the text after the last underscore: "crawl_12" gives 12 and "crawl_3" gives 3, so
		 * crawl_3 sorts first, unlike in plain string order. A name without underscores is parsed
		 * whole, and a non-numeric suffix throws NumberFormatException.
		 */
		private static int getSequentialNumber(String nodeName)
		{
		    String[] splits = nodeName.split("_");
		    String num  = splits[splits.length - 1];
		    return Integer.parseInt(num);
		}
		 
		
		  
		
		
}

/*
 * Tracks one crawl slot as a ZooKeeper node under the audit's crawl-slots path and tells
 * subscribed ICrawlWatcher objects when that node disappears or a wait period passes. Once the
 * audit id is set and watchers are subscribed, registerForCrawling creates the node, or
 * recoveryMode picks up an existing one. In both cases a node watch and a fixed-rate timer are
 * armed. Deletion is noticed by the watch in process() or by the timer's existence check, and each
 * tick that still finds the node counts one attempt.
 */
package tenx.fnseek.audit;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;

import tenx.common.utils.Snippets;
import tenx.common.utils.logs.Tracer;
import tenx.common.zookeeper.GeneralLockGate;

public class Crawl implements Watcher{

	private static String CLASS_NAME = "Crawl";
	private String _id;
	private String _url;
	private String _urlHash;
	private String _auditId;
	private String _directiveInfoJson;
	private GeneralLockGate _zk;
	private String _crawlNode = "";
	/**
	 * Counts timer ticks that found the node still present; crawlAttempts() returns it.
	 */
	private int _timerElapsedCount = 0;
	private List<ICrawlWatcher> _watchers;
    private Timer _timer;
    private boolean _disposed = false;
    private long   _waitTime = (1000 * 60 * 5); //default 5 mins
    private Tracer _t;
    private String _appName = "";
    
    
    
	public Crawl(GeneralLockGate zk,String crawlId, String appName) throws Exception
	{
		Snippets.ThrowIfNull(zk, "zk cannot be null !!");
		Snippets.ThrowIfNullOrEmptyString(crawlId, "crawlId cannot be null or empty!!");
		Snippets.ThrowIfNullOrEmptyString(appName, "appName cannot be null or empty!!");
		_id = crawlId;
		_zk = zk;
		_watchers = new  ArrayList<ICrawlWatcher>();
		// A java.util.Timer starts its background thread when created; once dispose() cancels it,
		// it cannot be scheduled again.
		_timer = new Timer();
		_appName = appName;
		_t = new Tracer(_appName,CLASS_NAME);
		
		
		
		
	}
	
	public void subscribe(ICrawlWatcher watcher)
	{
		final String my_name = "subscribe";
		
		try
		{
		
		Snippets.ThrowIfNull(watcher, "watcher cannot be null !!");
		_watchers.add(watcher);
		}
		catch(Exception e)
		{
			_t.error(my_name, e);
			throw e;
		}
	}
	
	public void recoveryMode() throws Exception
	{
		
		final String my_name = "recoveryMode";
		try
		{
			  this.generateCrawlNodePath();
			  
			  // If the node is already gone, watchers get onComplete at once and neither a watch
			  // nor a timer is set.
			  if (!_zk.exists(_crawlNode))
			  {
				for (ICrawlWatcher w : _watchers)
					w.onComplete(this);	  
			  }
			  else
			  {
		        _zk.watchNode(_crawlNode, this);
		      // Schedule the timer
		        _timer.scheduleAtFixedRate(new CrawlTimer(), _waitTime,_waitTime);
			  }
		      
		}
		catch(Exception e)
		{
			_t.error(my_name, e);
			throw e;
		}
		
	}
	
	public synchronized void dispose() throws Exception
	{
		final String my_name = "dispose";
		try
		{
		// Raised first, under the monitor that process() and the timer ticks hold, so that the
		// NodeDeleted event caused by the removal below, and any later timer tick, report nothing.
		_disposed = true;
		_timer.cancel();
		_zk.remove(_crawlNode);
		
		_t.debug(my_name,"Crawl : " + _id + "disposed !!!");
		_t.debug(my_name,"--- Crawl Info ---");
		_t.debug(my_name,"AuditId :" + _auditId);
		
		_t.debug(my_name,"URL :" + _url);
		
        }
		catch(Exception e)
        {
            _t.error(my_name, e);
            throw e;
        }
	}
	
	/**
	 * Builds /tenx/4nseek/audits/<auditId>/<crawl-slots node>/<crawl id> from _auditId and _id, so
	 * both must be set first.
	 */
	private void generateCrawlNodePath()
	{
	     final String my_name = "generateCrawlNodePath";	 
	     try
	     {
		  String auditsNode = "/tenx/4nseek/audits";
          String auditNodePath = auditsNode + "/" + _auditId;
          String crawlSlotsNodePath = auditNodePath + "/" + AuditConstants.ZK_CRAWL_SLOTS_NODE;
          _crawlNode = crawlSlotsNodePath + "/" + _id;
	     }
	     catch(Exception e)
	     {
	    	 _t.debug(my_name,"");
	    	 throw e;
	    	 
	     }
	}
	
	public void registerForCrawling() throws Exception
	{
		   final String my_name = "registerForCrawling";
		   
		   try
		   {
			  
	      Snippets.ThrowIfNullOrEmptyString(_auditId, "Auidt id is not set !!!");
	      
	      this.generateCrawlNodePath();
       
          // The removal of this slot node is what the object later reports as completion.
          _zk.createPersistentNode(_crawlNode, false);
          
          _zk.watchNode(_crawlNode, this);
          
          
          //schedule the timer
          
          _timer.scheduleAtFixedRate(new CrawlTimer(), _waitTime,_waitTime);
		   }
		   catch(Exception  e)
		   {
			  _t.error(my_name, e);
			  throw e;
		   }
          
	}

	public String getId() {
		return _id;
	}


	public void setId(String id) 
	{
		Snippets.ThrowIfNullOrEmptyString(id, "id cannot be null or empty !!");
		this._id = id;
	}
	
	 /**
	  * Takes milliseconds and only affects schedules made after it, so it must be called before
	  * registerForCrawling or recoveryMode.
	  */
	 public void setCrawlExpiryTime( long time )
     {
          this._waitTime = time;
     }


	public String getUrl() {
		return _url;
	}


	public void setUrl(String url) 
	{
		Snippets.ThrowIfNullOrEmptyString(url, "url cannot be null or empty !!");
		this._url = url;
	}


	public String getUrlHash() {
		return _urlHash;
	}


	public void setUrlHash(String urlHash) 
	{
		Snippets.ThrowIfNullOrEmptyString(urlHash, "urlHash cannot be null or empty !!");
		this._urlHash = urlHash;
	}


	public String getAuditId() {
		return _auditId;
	}


	public void setAuditId(String auditId)
	{
		Snippets.ThrowIfNullOrEmptyString(auditId, "auditId cannot be null or empty !!");
		this._auditId = auditId;
	}


	public String getDirectiveInfoJson() {
		return _directiveInfoJson;
	}
	
	public int crawlAttempts()
	{
		return _timerElapsedCount;
	}


	public void setDirectiveInfoJson(String directiveInfoJson) 
	{
		Snippets.ThrowIfNullOrEmptyString(directiveInfoJson, "directiveInfoJson cannot be null or empty !!");
		this._directiveInfoJson = directiveInfoJson;
	}


	@Override
	public void process(WatchedEvent event)
	{
		String my_name = "process";
		
		synchronized(this)
		{
			if (!_disposed)
			{
			// NodeDeleted means the slot is finished, so every subscriber gets onComplete; the
			// timer may report the same completion again until dispose() runs.
			if (event.getType() == Event.EventType.NodeDeleted)
			{
				for (ICrawlWatcher w : _watchers)
					w.onComplete(this);
			}
			else 
			{
				 
				try
				{
					// ZooKeeper watches fire once, so any other event re-arms the watch; failures
					// are only logged because process() cannot throw checked exceptions.
					_zk.watchNode(_crawlNode, this);	
				 
				}
				catch(Exception e)
				{
					_t.error(my_name,  e);
				}
			}
			}
		}
	}
	
	
	/**
	 * Runs every _waitTime ms on the Timer thread, holding the Crawl monitor so it never overlaps
	 * process() or dispose().
	 */
	private class CrawlTimer extends TimerTask
	{

		@Override
		public void run() 
		{
		  String my_name  = "run";
		  synchronized(Crawl.this)
		  {
		  if (!_disposed)
		  {
			try
			{
			  // A missing node is reported as completion and the tick is not counted; if exists()
			  // throws, the error is logged and the tick still counts as an attempt.
			  if (!_zk.exists(_crawlNode))
			  {
				for (ICrawlWatcher w : _watchers)
					w.onComplete(Crawl.this);
				return;
			  }
				
				
			}
			catch(Exception e)
			{
			  _t.error(my_name, e);
			}
			
			_timerElapsedCount++;
			for (ICrawlWatcher w : _watchers)
					w.onTimeElapse(Crawl.this);
			
		  }
		  }
			
		  
		}
		
		
		
	}
		
}

package tenx.fnseek.audit;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.IOException;

import tenx.common.utils.Snippets;
import tenx.common.utils.logs.BcData;
import tenx.common.utils.logs.Tracer;
import tenx.common.webcrawl.robot.directives.DirectiveInfoJson;

/**
 * represents the data relevant to an execution of the audit.
 * maintains the current crawl id and other relevant data.
 * defaults : curCrawlId = "" , robots-txt = "", robots-txt-code = 0, curCrawlAttempts = 0, directiveInfo = ""
 */
public class AuditData {
	
	private static final String CLASS_NAME = "AuditData";
	private BcData _data;
	private String _appName;
	private Tracer _t;
	
	/**
	 * Restores from stored text. No defaults are applied here, so only keys present in json can be
	 * read back.
	 */
	public AuditData(String json,String appName) throws JsonProcessingException, IOException
	{
		Snippets.ThrowIfNullOrEmptyString(json, "json cannot be null or empty!");
		Snippets.ThrowIfNullOrEmptyString(appName, "appName cannot be null or empty !");
		_appName = appName;
		_data = new BcData(json,_appName);
		_t = new Tracer(_appName,CLASS_NAME);
	}	
	
	/**
	 * Fresh instance. The defaults below let the crawl id, attempts, robots text, code and
	 * directive info getters work before any setter runs. MAX_CRAWLS is not seeded.
	 */
	public AuditData(String appName)
	{
		Snippets.ThrowIfNullOrEmptyString(appName, "appName cannot be null or empty !");
		_appName = appName;
		
		_data = new BcData(_appName);		
		_t = new Tracer(_appName,CLASS_NAME);
		
		//initialize defaults.
		_data.putString(AuditConstants.CURRENT_CRAWL_ID, "");
		_data.putString(AuditConstants.DIRECTIVE_CONFIG_ROBOTS_TXT, "");
		// The setter and getter build this same "robots-txt-code" key and must stay in step with
		// it.
		_data.putInteger(AuditConstants.DIRECTIVE_CONFIG_ROBOTS_TXT + "-code",0);
		_data.putInteger(AuditConstants.CURRENT_CRAWL_ATTEMPTS, 0);
		// This literal key is not in AuditConstants and is repeated in the directive info getter
		// and setter.
		_data.putString("directiveInfo", "");	
	}
	
	/**
	 * set the current crawl
	 */
	public void setCurrentCrawl(String crawlId) {
		String my_name = "setCurrentCrawl";
		try
		{
			_data.putString(AuditConstants.CURRENT_CRAWL_ID, crawlId,true);
		}
		catch(Exception e){
			// Every accessor logs, then rethrows, so callers still see the failure.
			_t.error(my_name, e);
			throw e;
		}
	}
	
	/**
	 * sets the desired audit depth
	 */
	public void setMaxCrawlsCount(int count)
	{
		String my_name="setMaxCrawlCount";
		try
		{
			_data.putInteger(AuditConstants.MAX_CRAWLS, count,true);
		}
		catch(Exception e){
			_t.error(my_name, e);
			throw e;
		}		
	}
	
	/**
	 * gets the desired audit depth
	 * 
	 */
	public int getMaxCrawlsCount()
	{
		String my_name="getMaxCrawlsCount";
		try
		{
			return _data.getInt(AuditConstants.MAX_CRAWLS);
		}
		catch(Exception e){
			_t.error(my_name, e);
			throw e;
		}
	}
	
	/**
	 * gets the current crawl
	 */
	public String getCurrentCrawl() {
		String my_name="getCurrentCrawl";
		try
		{
			return _data.getString(AuditConstants.CURRENT_CRAWL_ID);
		}
		catch(Exception e){
			_t.error(my_name, e);
			throw e;
		}
	}
	
	
	/**
	 * set the attempts made to crawl the current url
	 */
	public void setCurrentCrawlAttempts(int attempts) {
		String my_name="setCurrentCrawlAttempts";
		try
		{
			_data.putInteger(AuditConstants.CURRENT_CRAWL_ATTEMPTS, attempts,true);
		}
		catch(Exception e){
			_t.error(my_name, e);
			throw e;
		}		
	}	
	
	
	/**
	 * gets the attempts made to crawl the current url
	 */
	public int getCurrentCrawlAttempts() {
		String my_name="getCurrentCrawlAttempts";
		try
		{
			return _data.getInt(AuditConstants.CURRENT_CRAWL_ATTEMPTS);
		}
		catch(Exception e){
			_t.error(my_name, e);
			throw e;
		}
	}	
	
	
	
	/**
	 * return the auditable robots text
	 */
	public String getRobotsText()
	{
		String my_name="getRobotsText";
		try
		{
			return _data.getString(AuditConstants.DIRECTIVE_CONFIG_ROBOTS_TXT);
		}
		catch(Exception e){
			_t.error(my_name, e);
			throw e;
		}
	}	
	
	
	/**
	 * sets the auditable robots text
	 */
	public void setRobotsText(String text)
	{
		String my_name="setRobotsText";
		try
		{
			_data.putString(AuditConstants.DIRECTIVE_CONFIG_ROBOTS_TXT, text,true);
		}
		catch(Exception e){
			_t.error(my_name, e);
			throw e;
		}		
	}
	
	/**
	 * sets the auditable robots text response code
	 */
	public void setRobotsTextResponseCode(int code)
	{
		String my_name="setRobotsTextResponseCode";
		try
		{
			_data.putInteger(AuditConstants.DIRECTIVE_CONFIG_ROBOTS_TXT+"-code", code,true);
		}
		catch(Exception e){
			_t.error(my_name, e);
			throw e;
		}		
	}
		
	
	/**
	 * gets the auditable robots text response code
	 */
	public int getRobotsTextResponseCode()
	{
		String my_name="getRobotsTextResponseCode";
		try
		{
			return _data.getInt(AuditConstants.DIRECTIVE_CONFIG_ROBOTS_TXT+"-code");
		}
		catch(Exception e){
			_t.error(my_name, e);
			throw e;
		}		
	}
	
	
	/**
	 * gets the directive info that is yet to be processed.
	 */
	public DirectiveInfoJson getDirectiveInfoJson() throws Exception
	{
		String my_name="getDirectiveInfoJson";
		try
		{
			// A fresh instance holds an empty string here until setDirectiveInfoJson runs.
			String directiveInfo = _data.getString("directiveInfo");
			return new DirectiveInfoJson(directiveInfo,_appName);
		}
		catch(Exception e)
		{
			_t.error(my_name, e);
			throw e;
		}
	}
	
	
	/**
	 * sets the directive info that is yet to be processed.
	 */
	public void setDirectiveInfoJson(DirectiveInfoJson json)
	{
		String my_name = "setDirectiveInfoJson";
		try
		{
			// A null json throws NullPointerException here; it is logged and rethrown.
			_data.putString("directiveInfo", json.asText(), true);
		}
		catch(Exception e){
			_t.error(my_name, e);
			throw e;
		}		
	}
	

	/**
	 * returns the text version of this object.
	 */
	public String asText()
	{
		return _data.toString();
	}		
}

/*
 * Static helpers for audit records. updateAuditStatus validates its arguments and hands off to the
 * handler for the given audit type. addCrawl inserts one crawl row for a URL through an audit
 * database pipe that it opens and closes in a finally block.
 */
package tenx.fnseek.audit;

import java.util.UUID;

import tenx.common.expressions.XpnCommonMaps;
import tenx.common.plumblets.BaseDBDataPipe;
import tenx.common.utils.Snippets;
import tenx.common.utils.TenxUtilities;
import tenx.common.utils.advanced.string.StringRealizer;

public class AuditUtils {

    
    /**
     * A private constructor keeps the class a holder for static methods only.
     */
    private AuditUtils(){}
    
    public static void updateAuditStatus(String auditType,String auditId, AuditStatus status,String appName) throws Exception
    {
        Snippets.ThrowIfNullOrEmptyString(auditType, "auditType cannot be null or empty!");
        Snippets.ThrowIfNullOrEmptyString(auditId, "auditId cannot be null or empty!");
        Snippets.ThrowIfNull(status, "status cannot be null !");
        Snippets.ThrowIfNullOrEmptyString(appName, "appName cannot be null or empty!");
        
        // The checks above run first because a switch on a null String throws
        // NullPointerException; only BASIC_AUDIT is handled, and any other type throws
        // IllegalArgumentException.
        switch(auditType)
        {
            case AuditConstants.BASIC_AUDIT:
                BasicAudit.updateAuditStatus(auditId, status, appName);
                break;
            default:throw new IllegalArgumentException("Unsupported auidt type : " + auditType);
        }
    }
    
    public static void addCrawl(String auditId, String url, String appName) throws Exception
    {
        BaseDBDataPipe pipe = null;
        try
        {
        	Snippets.ThrowIfNullOrEmptyString(auditId, "auditId cannot be null or empty !");
        	Snippets.ThrowIfNullOrEmptyString(url, "url cannot be null or empty !");
        	Snippets.ThrowIfNullOrEmptyString(appName, "appName cannot be null or empty !");
        	pipe = AuditDbUtils.getAuditDatabasePipe(true);
        	
            // Hashes the URL with TenxUtilities.generateMD5; the hash is bound alongside the raw
            // URL in the insert.
            String hash = TenxUtilities.generateMD5(url);
            StringRealizer realizeString = new StringRealizer(appName);
            // Only the ###auditId### placeholder is filled in the query text; the id, hash, URL
            // and count are passed separately to executeQuery below.
            String query = realizeString.newString()
            .putAdditionalInfo("###auditId###", auditId)
            .setUnrealizedString(AuditConstants.QUERY_ADD_CRAWL)
            .setFunctionMap(XpnCommonMaps.COMMON_DEFAULT_XFN_MAP)
            .setOperatorMap(XpnCommonMaps.COMMON_DEFAULT_XOP_MAP)
            .realize()
            .getRealizedString();
            
            
            
             //crawl_id
            //audit_id
            //url_hash
            //url
            //count
            
            AuditDbUtils.executeQuery(pipe,query,UUID.randomUUID().toString(),auditId,hash,url,1);
        }
        catch(Exception e)
        {
            throw e;
        }
        finally
        {
            // Closes the pipe even when the query fails; it stays null if validation or opening
            // failed, and then nothing is closed.
            if(pipe != null)
                pipe.closeAll();
        }
            
        
    }
}

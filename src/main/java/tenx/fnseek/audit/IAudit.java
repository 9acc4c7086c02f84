/*
 * Audit lifecycle contract; all methods but dispose return IAudit for chaining.
 */
package tenx.fnseek.audit;

public  interface IAudit {

	  IAudit register() throws Exception;
	  IAudit start() throws Exception;
	  IAudit stop();
	  IAudit postpone() throws Exception;
      void dispose() throws Exception;
	  
}

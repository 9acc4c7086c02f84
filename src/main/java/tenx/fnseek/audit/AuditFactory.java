package tenx.fnseek.audit;

/**
 *Factory for different types of audits.
 *
 */
public class AuditFactory {
	
	//disabled constructor
	private AuditFactory(){}
	
	/**
	 * creates a valid type of audit based on the input argument.
	 */
	public static IAudit getAudit(String type,String json,String appName) throws Exception 
	{			
		// A null type throws NullPointerException. An unknown type throws
		// IllegalArgumentException.
		switch (type) {

		case AuditConstants.BASIC_AUDIT:
			return new BasicAudit(json,appName);
		default:
			throw new IllegalArgumentException(
					"Unsipported auidt type : " + type + " !!");
		}
	}
}

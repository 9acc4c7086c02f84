/*
 * Lists the audit lifecycle states, each paired with a lower-case hyphenated name that toString
 * returns.
 */
package tenx.fnseek.audit;

public enum AuditStatus {
	NEW("new"),
	CRAWLING("crawling"),
	POSTPONED("postponed"),
	DATA_UPLOADING("data-uploading"),
	DATA_UPLOADED("data-uploaded"),
	DATA_UPLOAD_FAILED("data-upload-failed"),
	DATA_PROCESSING("data-processing"),
	PREPARING_REPORT("preparing-report"),
	REPORT_SENT ("report-sent"),
	REPORT_SEND_FAILED("report-send-failed");
	
	   private String name;
	    
	    private AuditStatus (String status)
	    {
	        this.name = status;
	    }
	    
	    @Override
	    public String toString()
	    {
	        return name;
	    }

	    /**
	     * Reverses toString: " data-uploaded " is trimmed, upper-cased and its hyphens become
	     * underscores, giving DATA_UPLOADED; an unknown name makes valueOf throw
	     * IllegalArgumentException.
	     */
	    public static AuditStatus getEnumFromString(String status)
	    {
	       return Enum.valueOf(AuditStatus.class,status.trim().toUpperCase().replace('-', '_'));
	    }

}

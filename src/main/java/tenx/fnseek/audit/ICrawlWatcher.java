/*
 * Callback contract receiving a Crawl when it completes or its time elapses.
 */
package tenx.fnseek.audit;

public interface ICrawlWatcher {
    void onComplete(Crawl crawl);

    void onTimeElapse(Crawl crawl);
}

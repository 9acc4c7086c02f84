// Stand-in for the maker's common library (tenx.common.webcrawl.robot.RobotsText): a site's
// robots.txt with the HTTP status it was served with.
package tenx.common.webcrawl.robot;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

public class RobotsText {

	private final String _content;
	private final int _code;

	public RobotsText(String content, int code) {
		_content = content;
		_code = code;
	}

	public static RobotsText download(String baseUrl) throws Exception {
		String url = baseUrl.replaceAll("/+$", "") + "/robots.txt";
		HttpClient client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL)
				.connectTimeout(Duration.ofSeconds(30)).build();
		HttpResponse<String> r = client.send(HttpRequest.newBuilder(URI.create(url)).GET().build(),
				HttpResponse.BodyHandlers.ofString());
		return new RobotsText(r.body(), r.statusCode());
	}

	public String getContent() {
		return _content;
	}

	public int getResponseCode() {
		return _code;
	}
}

/*
 * Holds the server base URL, which the scorecenter.baseUrl system property can override.
 */
package jp.maru.scorecenter;

public interface ApiEndpoints {
	static final String BASE_URL = System.getProperty("scorecenter.baseUrl", "https://" + "game-service.example");
}

package jp.maru.scorecenter;

public interface ApiEndpoints {
	static final String BASE_URL = "https://" + "game-service.example";
}

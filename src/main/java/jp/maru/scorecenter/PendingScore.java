/*
 * Keeps score submissions for one board and queues them in two private preference files, one
 * holding each board's lowest score and one its highest, keyed by board id. submit posts one
 * board's pair. If the post fails, it stores the pair, keeping a lower min and a higher max than
 * any already saved. submitPending later sends all saved entries in one request and clears those
 * the server did not report as failed. postScores does the actual request: it encrypts the token,
 * the package name and "id/min/max" entries, and reads the failed ids from the reply.
 */
package jp.maru.scorecenter;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

final class PendingScore {

	private String scoreBoardId;
	private String minScore;
	private String maxScore;
	private Context context;

	PendingScore(Context context) {
		this.context = context;
	}

	final void setScoreBoardId(String scoreBoardId) {
		this.scoreBoardId = scoreBoardId;
	}

	final void setMinScore(String score) {
		this.minScore = score;
	}

	final void setMaxScore(String score) {
		this.maxScore = score;
	}

	/**
	 * Only compares against the saved min and writes nothing. With saved "10" and new "7" it
	 * returns "7". With nothing saved, or an unparsable value, it returns newScore.
	 */
	final String pickMinScore(String newScore) {

		SharedPreferences sp = this.context
				.getSharedPreferences("jp.maru.scorecenter.score.min",
						Context.MODE_PRIVATE);
		String savedScore = sp.getString(this.scoreBoardId, "");
		if (!"".equals(savedScore)) {
			try {
				double sScore = Double.parseDouble(savedScore);
				double nScore = Double.parseDouble(newScore);

				if (sScore > nScore) {
					savedScore = newScore;
				}
			} catch (NumberFormatException e) {
				savedScore = newScore;
			}
		} else {
			savedScore = newScore;
		}
		return savedScore;
	}

	/**
	 * Mirrors pickMinScore but keeps the larger value. With saved "10" and new "7" it returns
	 * "10".
	 */
	final String pickMaxScore(String newScore) {

		SharedPreferences sp = this.context
				.getSharedPreferences("jp.maru.scorecenter.score.max",
						Context.MODE_PRIVATE);
		String savedScore = sp.getString(this.scoreBoardId, "");
		if (!"".equals(savedScore)) {
			try {
				double sScore = Double.parseDouble(savedScore);
				double nScore = Double.parseDouble(newScore);
				if (nScore > sScore) {
					savedScore = newScore;
				}
			} catch (NumberFormatException e) {
				savedScore = newScore;
			}
		} else {
			savedScore = newScore;
		}
		return savedScore;
	}

	/**
	 * scoreBoardId, minScore and maxScore must be set first.
	 */
	final void submit(String token) {

		List failed = null;
		try {
			// Validation failures such as an empty token are treated the same as a failed post of
			// this board.
			failed = postScores(context, token, new String[] {scoreBoardId}, new String[]{minScore}, new String[]{maxScore});
		} catch (Exception e) {
			failed = new ArrayList(1);
			failed.add(scoreBoardId);
		}
		// An empty list means the server named no failed board, so any queued entry for this board
		// is dropped.
		if (failed.isEmpty()) {
			Logger.log(Log.INFO, "success: posted min score = " + minScore
					+ " / max score = " + maxScore + " / scoreBoardId = "
					+ this.scoreBoardId);
			clearMinScore();
			clearMaxScore();
		} else {
			Logger.log(Log.INFO, "failed: posted min score = " + minScore
					+ " / max score = " + maxScore + " / scoreBoardId = "
					+ this.scoreBoardId);
			// The stored min is replaced only when the new one is lower or the stored one won't
			// parse. With saved "5", a failed "3" stores "3" but a failed "8" keeps "5".
			SharedPreferences minSp = this.context
					.getSharedPreferences("jp.maru.scorecenter.score.min",
							Context.MODE_PRIVATE);
			String savedScore = minSp.getString(scoreBoardId, "");
			if ("".equals(savedScore)) {
				saveScore("jp.maru.scorecenter.score.min", minScore);
			} else {
				try {
					double sScore = Double.parseDouble(savedScore);
					double nScore = Double.parseDouble(minScore);
					if (sScore > nScore) {
						saveScore("jp.maru.scorecenter.score.min", minScore);
					}
				} catch (NumberFormatException e) {
					saveScore("jp.maru.scorecenter.score.min", minScore);
				}

			}
			// Symmetric for max: with saved "5", a failed "8" stores "8" but "3" keeps "5".
			SharedPreferences maxSp = this.context
					.getSharedPreferences("jp.maru.scorecenter.score.max",
							Context.MODE_PRIVATE);
			savedScore = maxSp.getString(scoreBoardId, "");
			if ("".equals(savedScore)) {
				saveScore("jp.maru.scorecenter.score.max", maxScore);
			} else {
				try {
					double sScore = Double.parseDouble(savedScore);
					double nScore = Double.parseDouble(maxScore);
					if (nScore > sScore) {
						saveScore("jp.maru.scorecenter.score.max", maxScore);
					}
				} catch (NumberFormatException e) {
					saveScore("jp.maru.scorecenter.score.max", maxScore);
				}
			}
		}

	}

	/**
	 * Writes under this board's id in the given preference file. commit writes synchronously, and
	 * its boolean result is not checked.
	 */
	private void saveScore(String prefName, String score) {
		SharedPreferences prefs = this.context.getSharedPreferences(prefName,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor _ed = prefs.edit();
		_ed.putString(scoreBoardId, score);
		_ed.commit();
		Logger.log(Log.INFO, " score saved: score = " + score
				+ " / scoreBoardId = " + this.scoreBoardId);
	}

	/**
	 * Removes only this board's entry, leaving other queued boards untouched.
	 */
	private void clearMinScore() {
		SharedPreferences minSp = this.context
				.getSharedPreferences("jp.maru.scorecenter.score.min",
						Context.MODE_PRIVATE);
		SharedPreferences.Editor _ed = minSp.edit();
		_ed.remove(scoreBoardId).commit();
	}

	private void clearMaxScore() {
		SharedPreferences maxSp = this.context
				.getSharedPreferences("jp.maru.scorecenter.score.max",
						Context.MODE_PRIVATE);
		SharedPreferences.Editor _ed = maxSp.edit();
		_ed.remove(scoreBoardId).commit();
	}

	/**
	 * Synchronized on the class, so only one batch is sent at a time. All validation throws before
	 * any network work, so the caller sees those exceptions directly.
	 */
	static synchronized List postScores(Context context, String token,
			String[] scoreBoardIds, String[] minScores, String[] maxScores) throws ScoreCenterException {

		if (token == null || "".equals(token)) {
			throw new ScoreCenterException();
		}

		if (scoreBoardIds == null || scoreBoardIds.length == 0) {
			throw new ScoreCenterException();
		}

		if (minScores == null || minScores.length == 0) {
			throw new ScoreCenterException();
		}

		if (maxScores == null || maxScores.length == 0) {
			throw new ScoreCenterException();
		}

		if (scoreBoardIds.length != minScores.length) {
			throw new ScoreCenterException();
		}
		if (scoreBoardIds.length != maxScores.length) {
			throw new ScoreCenterException();
		}

		// Layout is the token, the package name, then one entry per board. For example, ids
		// ["b1"], min ["3"] and max ["9"] give [token, package, "b1/3/9"].
		List params = new ArrayList(scoreBoardIds.length + 2);
		List failed = null;
		params.add(token);
		params.add(context.getPackageName());

		for (int i = 0, len = scoreBoardIds.length; i < len; i++) {
			try {
				params.add(scoreBoardIds[i]
						.concat("/")
						.concat(minScores[i])
						.concat("/")
						.concat(maxScores[i])
				);
			} catch (ArrayIndexOutOfBoundsException e) {
				// noop
			}
		}
		// The whole list becomes one opaque hex value. It may be null if encryption failed.
		String encrypted = ParamEncryptor.encryptParams(params);

		params = new ArrayList(1);
		params.add(new BasicNameValuePair("params", encrypted));
		failed = new ArrayList();
		try {
			HttpPost post = RequestFactory.createPost();
			HttpResponse response;
			int statusCode;
			try {
				// RequestFactory supplies only the headers, so the endpoint is set here.
				post.setURI(new URI(ApiEndpoints.BASE_URL.concat(
						"/user/score/insert")));
				post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
				HttpClient httpClient = new DefaultHttpClient();
				response = httpClient.execute(post,
						HttpContextFactory.createHttpContext());

				statusCode = response.getStatusLine().getStatusCode();
			} catch (Exception e) {
				// any failure while sending is reported as a ScoreCenterException
				throw new ScoreCenterException();
			}
			// A non-200 status reaches the outer catch, which marks every board as failed.
			if (HttpURLConnection.HTTP_OK != statusCode) {
				throw new ScoreCenterException();
			}
			String res = EntityUtils.toString(response.getEntity(), "UTF-8");
			// The body is a comma-separated list of failed board ids. An empty body leaves failed
			// empty, meaning every board succeeded; for example, "b2" marks only b2 as failed.
			if (!"".equals(res)) {
				failed = Arrays.asList(res.split(",", -1));
			}
		} catch (Exception e) {
			Logger.log(Log.ERROR, e.getMessage());
			// Any error after validation reports all submitted ids as failed, so callers keep them
			// queued.
			failed = Arrays.asList(scoreBoardIds);
		}
		return failed;
	}

	static void submitPending(Context context, String token) {
		SharedPreferences minSp = context
				.getSharedPreferences("jp.maru.scorecenter.score.min",
						Context.MODE_PRIVATE);
		SharedPreferences maxSp = context
				.getSharedPreferences("jp.maru.scorecenter.score.max",
						Context.MODE_PRIVATE);

		Map minScores = minSp.getAll();
		Map maxScores = maxSp.getAll();
		List<PendingScore> listPendingScore = new ArrayList(minScores.size());
		String savedMinScore;
		String savedMaxScore;
		// Only boards with a stored min are batched. The max for each is looked up by the same id.
		final Set keys = minScores.keySet();
		for (Iterator it = keys.iterator(); it.hasNext();) {
			final String scoreBoardId = (String) it.next();
			savedMinScore = (String) minScores.get(scoreBoardId);
			savedMaxScore = (String) maxScores.get(scoreBoardId);

			PendingScore p = new PendingScore(context);
			p.setScoreBoardId(scoreBoardId);
			p.setMinScore(savedMinScore);
			p.setMaxScore(savedMaxScore);
			listPendingScore.add(p);
		}

		if (!listPendingScore.isEmpty()) {
			final String[] scoreBoardIds = new String[listPendingScore.size()];
			final String[] minScores_ = new String[listPendingScore.size()];
			final String[] maxScores_ = new String[listPendingScore.size()];
			for (int i = 0, size = listPendingScore.size(); i < size; i++) {
				PendingScore p = listPendingScore.get(i);
				scoreBoardIds[i] = p.scoreBoardId;
				minScores_[i] = p.minScore;
				maxScores_[i] = p.maxScore;
			}
			List failed;
			try {
				// Every queued board goes in a single request instead of one per board.
				failed = postScores(context, token, scoreBoardIds,
						minScores_, maxScores_);
			} catch (Exception e) {
				failed = Arrays.asList(scoreBoardIds);
			}

			for (int i = 0, size = listPendingScore.size(); i < size; i++) {
				PendingScore p = listPendingScore.get(i);
				String scoreBoardId = p.scoreBoardId;

				// Ids are matched by string equality against the failed list. Failed boards keep
				// their stored scores for the next call.
				if (!failed.contains(scoreBoardId)) {
					p.clearMinScore();
					p.clearMaxScore();
					Logger.log(Log.INFO, "success: posted min score = "
							+ p.minScore + " / max score = " + p.maxScore
							+ " / scoreBoardId = " + scoreBoardId);
				} else {
					Logger.log(Log.INFO, "failed: posted min score = "
							+ p.minScore + " / max score = " + p.maxScore
							+ " / scoreBoardId = " + scoreBoardId);
				}
			}
		}
	}

}

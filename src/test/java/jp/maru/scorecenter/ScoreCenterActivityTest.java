package jp.maru.scorecenter;

import static org.junit.Assert.assertEquals;

import android.os.Build;

import java.util.Arrays;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScoreCenterActivityTest {
    @Before
    public void setUp() throws Exception {
        SdkHost.start();
        SdkHost.storeToken("tok");
    }

    private static String posted(String boardId) {
        RecordingWebView web = SdkHost.web(SdkHost.open(boardId).get().webView);
        return web.postedUrl + " " + new String(web.postedData);
    }

    private static String expected(String path, String board) {
        return ApiEndpoints.BASE_URL + path + " params=" + ParamEncryptor.encryptParams(Arrays.asList(
                "jp.maru.scorecenter", board, Locale.getDefault().toString(),
                String.valueOf(Build.VERSION.SDK_INT), "tok"));
    }

    @Test
    public void opensTheBoardsRankingOrWithoutABoardTheModePage() {
        assertEquals(expected("/user/game/ranking", "stage1"), posted("stage1"));
        assertEquals(expected("/user/game/mode", ""), posted(null));
    }
}

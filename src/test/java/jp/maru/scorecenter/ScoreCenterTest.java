package jp.maru.scorecenter;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import scoreserver.ScoreServer;

@RunWith(RobolectricTestRunner.class)
public class ScoreCenterTest {
    private final ScoreServer server = SdkHost.server;
    private ScoreCenter center;

    @Before
    public void setUp() throws Exception {
        center = SdkHost.start();
    }

    private String sentScores() {
        ScoreServer.Request insert = server.last("/user/score/insert");
        return insert == null ? null : insert.fields.get("params");
    }

    private static String encrypted(String... params) {
        return ParamEncryptor.encryptParams(Arrays.asList(params));
    }

    @Test
    public void postScoreSendsTheBoardWithItsMinAndMax() {
        SdkHost.storeToken("tok");
        center.postScore("1200", "stage1");
        SdkHost.idle();

        assertEquals(encrypted("tok", "jp.maru.scorecenter", "stage1/1200/1200"), sentScores());
    }
}

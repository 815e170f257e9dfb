/*
 * Host-app callbacks; onError receives codes 1 to 4 from ScoreWebViewClient.
 */
package jp.maru.scorecenter;

interface ScoreCenterListener {
    void onError(int errorCode);
    void onRunAction(String packageName);
    void onUpdate();
    void onLogout();
    void onReturnToApp();
}

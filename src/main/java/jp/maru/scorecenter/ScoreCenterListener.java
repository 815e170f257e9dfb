package jp.maru.scorecenter;

interface ScoreCenterListener {
    void onError(int errorCode);
    void onRunAction(String scoreBoardId);
    void onUpdate();
    void onLogout();
    void onReturnToApp();
}

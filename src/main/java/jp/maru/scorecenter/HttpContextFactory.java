/*
 * Builds a fresh Apache HttpClient context on each call, with HTTP/1.1, no expect-continue
 * handshake and a UTF-8 content charset; TokenStore.requestToken passes it with its request.
 */
package jp.maru.scorecenter;

import org.apache.http.HttpVersion;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * APIとの通信に使用するHttpContextを生成・設定するファクトリ.
 * HTTP/1.1、Expect: 100-Continue 無効、UTF-8 の設定で構築する
 */
final class HttpContextFactory {
    /**
     * 引数無しで，コンテキスト作成.
     *
     * @return 設定済みの HttpContext
     */
    static HttpContext createHttpContext() {
        final HttpContext context = new BasicHttpContext();
        context.setAttribute("http.protocol.version", HttpVersion.HTTP_1_1);
        // With expect-continue off, a request body is sent at once rather than after an interim
        // 100 response.
        context.setAttribute("http.protocol.expect-continue", false);
        context.setAttribute("http.protocol.content-charset", "UTF-8");
        return context;
    }
}

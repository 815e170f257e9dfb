/*
 * Background task that downloads the dialog user's current icon and shows it unless an icon is
 * already displayed. doInBackground runs loadIcon off the UI thread. loadIcon posts the dialog's
 * token, encrypted, as a single "params" form field to the get-icon endpoint and decodes the reply
 * into a bitmap. onPostExecute then runs on the UI thread, and every failure yields null, which
 * leaves the view untouched.
 */
package jp.maru.scorecenter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

final class IconLoadTask extends AsyncTask {
    final ProfileEditDialog dialog;

    IconLoadTask(final ProfileEditDialog dlg) {
        this.dialog = dlg;
    }

    /**
     * ユーザのアイコン画像をポストされたユーザのトークンをもとにサーバからダウンロードする.
     *
     * @return サーバからダウンロードされユーザ自身のアイコンに設定された画像データ
     */
    private Bitmap loadIcon() {
        Bitmap cloned = null;
        InputStream istream = null;
        try {
            HttpPost post = RequestFactory.createPost();
            post.setURI(new URI(ApiEndpoints.BASE_URL.concat("/user/account/get-icon")));
            final ArrayList<NameValuePair> values = new ArrayList<NameValuePair>(1);

            // The token is wrapped in a one-element list, so the encrypted payload carries just
            // that value.
            String params = ParamEncryptor.encryptParams(Arrays.asList(dialog.token));
            values.add(new BasicNameValuePair("params", params));
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(values, "UTF-8");
            post.setEntity(entity);
            HttpClient client = new DefaultHttpClient();
            final HttpResponse response = client.execute(post);
            final int status = response.getStatusLine().getStatusCode();

            // Statuses of 401 and above end with null; any other status goes on to decode the
            // body.
            if (status > 400) {
                return null;
            }
            istream = response.getEntity().getContent();
            // A body that cannot be decoded gives a null bitmap, so the copy below throws and the
            // catch returns null.
            Bitmap origin = BitmapFactory.decodeStream(istream);
            // The decoded image is copied to a mutable RGB_565 bitmap, two bytes per pixel, and
            // the decoded bitmap is recycled right away.
            cloned = origin.copy(Bitmap.Config.RGB_565, true);
            origin.recycle();
        } catch (final Exception e) {
            return null;
        } finally {
            try {
                if (istream != null) {
                    istream.close();
                }
            } catch (final Exception e) {
                // クローズの失敗は無視する
            }
        }
        return cloned;
    }

    protected final Object doInBackground(final Object... params) {
        return this.loadIcon();
    }

    @Override
    protected final void onPostExecute(final Object result) {
        super.onPostExecute(result);
        if (result != null) {
            final Drawable image = this.dialog.iconView.getDrawable();
            // setImageBitmap wraps a bitmap in a BitmapDrawable, so an icon the user cropped
            // before the download finished is kept instead of this one.
            if (image == null || !(image instanceof BitmapDrawable)) {
                this.dialog.iconView.setImageBitmap((Bitmap) result);
            }
        }
    }
}

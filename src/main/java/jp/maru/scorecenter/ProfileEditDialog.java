/*
 * Full-screen translucent dialog, built in code in onCreate, where the user edits a nickname and
 * an icon. Its helper listeners and task reach into its package fields. NameTextWatcher and
 * SaveClickListener use the name field and save button, and IconLoadTask fills iconView from the
 * server using token. ImagePickClickListener starts a pick whose result reaches handleImagePicked
 * only when the hosting activity passes it on. Fields set up in onCreate, such as nameEdit,
 * iconView, saveButton and progressDialog, stay null until the dialog is first created, and the
 * icon bitmap is recycled when the window detaches.
 */
package jp.maru.scorecenter;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class ProfileEditDialog extends Dialog {
    /**
     * These static layout params are shared by every instance, so a change to one, as onCreate
     * makes to gravity, applies everywhere it is used.
     */
    static final FrameLayout.LayoutParams matchParams
            = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
    );
    static final FrameLayout.LayoutParams fillWidthParams
            = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
    );
    static final FrameLayout.LayoutParams fillHeightParams
            = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.MATCH_PARENT
    );
    /**
     * One static gradient drawable serves as the panel background for every instance.
     */
    static final GradientDrawable backgroundGradient = new GradientDrawable(
            GradientDrawable.Orientation.LEFT_RIGHT,
            new int[]{0xff111111, 0xff444444, 0xff111111}
    );

    /**
     * このダイアログを管理しているアクティビティのコンテキスト.
     */
    final ScoreCenterActivity activity;
    /**
     * ダイアログ動作のコールバック.
     */
    final DialogCallback listener;
    /**
     * このダイアログで選択されたアイコンの画像.
     */
    Bitmap iconBitmap;
    /**
     * 編集中のユーザ名.
     */
    String editName;
    /**
     * このダイアログが編集対象としているユーザのトークン.
     */
    String token;
    /**
     * 現在のアイコンの画像に対し変更があったかを表す.
     */
    boolean iconChanged;
    /**
     * ユーザ名を編集するEditText.
     */
    EditText nameEdit;
    /**
     * ユーザーアイコンを表示するImageView.
     */
    ImageView iconView;
    /**
     * 編集内容を保存するボタン.
     */
    Button saveButton;
    /**
     * 通信中の状態を表示するダイアログ.
     */
    private ProgressDialog progressDialog;
    /**
     * このダイアログの内容を載せる基本となるレイアウト.
     */
    private FrameLayout rootLayout;

    /**
     * このダイアログが編集対象としているユーザのユーザ名を編集するフォームを構築する.
     *
     * @param context     このダイアログを管理する親アクティビティ
     * @param token       編集対象とするユーザのトークン
     * @param defaultName 編集対象とするユーザのユーザ名の初期値
     * @param callback    このダイアログに対するコールバック
     */
    ProfileEditDialog(final ScoreCenterActivity context
            , final String token
            , final String defaultName
            , final DialogCallback callback) {
        // The translucent no-title theme lets the activity show through around the centered panel.
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        this.token = token;
        this.editName = defaultName;
        this.activity = context;
        // The activity holds a reference to this dialog from construction on, before onCreate
        // runs.
        this.activity.dialog = this;
        this.listener = callback;
        // ADJUST_RESIZE makes the soft keyboard resize the window instead of covering it.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /**
     * 実行中アニメーションを表示する.
     */
    final void showProgress() {
        // progressDialog is made in onCreate, so showProgress and hideProgress must not be called
        // before the dialog has been created.
        this.progressDialog.show();
    }

    /**
     * 画像ピックアップ後の復帰処理.
     * @param requestCode アクティビティからのリクエスト種別
     * @param resultCode 画像の取得結果
     * @param intent アクティビティから戻りのデータ
     */
    final void handleImagePicked(final int requestCode, final int resultCode, final Intent intent) {
        // Cancelled or empty results leave everything unchanged, whatever the request code.
        if (intent == null || resultCode != Activity.RESULT_OK) {
            return;
        }

        // Code 0 comes from ImagePickClickListener's pick and code 1 from the crop started below;
        // other codes match no case and do nothing.
        switch (requestCode) {
            case 0:
                // ImagePickClickListenerで開始したACTION_PICKから戻った
                final Intent cropIntent = new Intent("com.android.camera.action.CROP");
                cropIntent.setData(intent.getData());

                // Asks the crop activity for a square 240 by 240 image, scaled to fit and returned
                // in the result extras under "data".
                cropIntent.putExtra("outputX", 240);
                cropIntent.putExtra("outputY", 240);

                cropIntent.putExtra("aspectX", 1);
                cropIntent.putExtra("aspectY", 1);

                cropIntent.putExtra("scale", true);

                cropIntent.putExtra("return-data", true);
                this.activity.startActivityForResult(cropIntent, 1);
                break;
            case 1:
                // ACTION_CROPから戻った
                final Bundle extras = intent.getExtras();
                final Bitmap cropped = extras == null ? null : extras.<Bitmap>getParcelable("data");
                if (cropped == null) {
                    // 画像が返らなければアイコンはそのまま
                    break;
                }
                // The previous crop is recycled before it is replaced, so a bitmap handed out
                // earlier through ProfileData stops being usable after a new crop.
                if (this.iconBitmap != null && !this.iconBitmap.isRecycled()) {
                    this.iconBitmap.recycle();
                }

                // The returned image is copied into a mutable RGB_565 bitmap owned by this dialog;
                // a 240 by 240 crop takes 240*240*2 = 115200 bytes.
                this.iconBitmap = cropped.copy(Bitmap.Config.RGB_565, true);
                cropped.recycle();

                this.iconView.setImageBitmap(this.iconBitmap);

                // iconChanged makes SaveClickListener include this bitmap in the saved data.
                this.iconChanged = true;
                this.saveButton.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * 直接のユーザ入力受付待ちの状態にする.
     */
    final void hideProgress() {
        this.progressDialog.dismiss();
    }

    /**
     * アイコンが未設定ならサーバから読み込む.
     */
    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // iconView is null until onCreate, so attaching before creation starts no download.
        if (this.iconView == null) {
            return;
        }
        final Drawable img = this.iconView.getDrawable();
        // A BitmapDrawable means an icon is already shown, so only an empty or non-bitmap view
        // triggers a download.
        if (img == null || !(img instanceof BitmapDrawable)) {
            final IconLoadTask iconLoadTask = new IconLoadTask(this);
            // The single null argument is ignored by IconLoadTask.doInBackground.
            iconLoadTask.execute((Void) null);
        }
    }

    /**
     * このダイアログの画面を構築する.
     */
    @Override
    protected final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        this.rootLayout = new FrameLayout(this.getContext());

        this.progressDialog = new ProgressDialog(this.getContext());
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setMessage("通信中...");

        // A cancelable spinner lets the user back out while the request runs.
        progressDialog.setCancelable(true);
        final WindowManager wm = (WindowManager) this.getContext().getSystemService(Context.WINDOW_SERVICE);
        final Display disp = wm.getDefaultDisplay();
        final LinearLayout outerLayout = new LinearLayout(this.getContext());
        outerLayout.setGravity(Gravity.CENTER_VERTICAL);

        // Padding is one twentieth of the display width: a 720-pixel-wide display gives 720 / 10 /
        // 2 = 36 pixels, applied to both the outer and the panel layouts.
        final int padding = disp.getWidth() / 10 / 2;
        final LinearLayout panelLayout = new LinearLayout(this.getContext());
        panelLayout.setVerticalScrollBarEnabled(false);
        panelLayout.setHorizontalScrollBarEnabled(false);
        panelLayout.setLayoutParams(ProfileEditDialog.fillWidthParams);
        ((FrameLayout.LayoutParams) panelLayout.getLayoutParams()).gravity =
                Gravity.CENTER_VERTICAL;

        panelLayout.setGravity(Gravity.CENTER_VERTICAL);
        panelLayout.setVisibility(View.VISIBLE);
        panelLayout.setBackgroundDrawable(ProfileEditDialog.backgroundGradient);
        panelLayout.setOrientation(LinearLayout.VERTICAL);
        panelLayout.setPadding(padding, padding, padding, padding);

        final LinearLayout form = new LinearLayout(this.getContext());
        form.setOrientation(LinearLayout.VERTICAL);
        panelLayout.addView(form);

        final TextView nameLabel = new TextView(this.getContext());
        nameLabel.setText(
                "ニックネーム"
        );
        form.addView(nameLabel);

        this.nameEdit = new EditText(this.getContext());
        this.nameEdit.setText(this.editName);
        // The length filter caps the name at 50 characters, typed or pasted.
        this.nameEdit.setFilters(
                new InputFilter[]{
                        new InputFilter.LengthFilter(50)
                }
        );
        this.nameEdit.setSingleLine();
        this.nameEdit.setHint("入力してください。");
        final LinearLayout.LayoutParams nameLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        this.nameEdit.setLayoutParams(nameLayoutParams);
        form.addView(this.nameEdit);

        final TextView iconLabel = new TextView(this.getContext());
        iconLabel.setText("アイコン");
        form.addView(iconLabel);
        this.iconView = new ImageView(this.getContext());
        this.iconView.setBackgroundColor(Color.GRAY);

        final WindowManager wManager = (WindowManager) this.activity.getSystemService(
                Context.WINDOW_SERVICE
        );
        final Display display = wManager.getDefaultDisplay();
        final int imageDimension;
        // The icon side is a quarter of the screen's short side, the width in portrait and the
        // height in landscape, so a 720 by 1280 portrait screen gives 180 pixels; an undefined
        // orientation falls back to 100.
        switch (this.activity.getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                imageDimension = (int) (display.getWidth() * 0.25f);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                imageDimension = (int) (display.getHeight() * 0.25f);
                break;
            default:
                imageDimension = 100;
                break;

        }
        final LinearLayout.LayoutParams imgLayoutParams = new LinearLayout.LayoutParams(
                imageDimension,
                imageDimension
        );

        this.iconView.setLayoutParams(imgLayoutParams);
        final Button imageButton = new Button(this.getContext());
        imageButton.setText("ギャラリーから選択");

        final LinearLayout iconRow = new LinearLayout(this.getContext());
        iconRow.addView(this.iconView);
        iconRow.addView(imageButton);
        form.addView(iconRow);

        imageButton.setOnClickListener(new ImagePickClickListener(this));

        this.saveButton = new Button(this.getContext());
        this.saveButton.setText("登録");
        this.saveButton.setOnClickListener(new SaveClickListener(this));
        this.saveButton.setVisibility(View.VISIBLE);

        final Button cancelButton = new Button(this.getContext());
        cancelButton.setText("キャンセル");
        cancelButton.setOnClickListener(new CancelClickListener(this));
        cancelButton.setVisibility(View.VISIBLE);

        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        params.gravity = Gravity.BOTTOM;
        // The gap above the buttons is a fifth of the icon size, 36 pixels for a 180-pixel icon.
        params.setMargins(0, imageDimension / 5, 0, 0);
        final LinearLayout buttonRow = new LinearLayout(this.getContext());
        buttonRow.setGravity(Gravity.BOTTOM);
        buttonRow.setOrientation(LinearLayout.HORIZONTAL);
        buttonRow.setLayoutParams(params);

        buttonRow.addView(this.saveButton);
        buttonRow.addView(cancelButton);
        panelLayout.addView(buttonRow);

        final LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        buttonLayoutParams.gravity = Gravity.BOTTOM;
        buttonLayoutParams.weight = 1.0f;
        // Both buttons share one params object with weight 1, so they split the row width equally.
        this.saveButton.setLayoutParams(buttonLayoutParams);
        cancelButton.setLayoutParams(buttonLayoutParams);

        CharSequence name = this.nameEdit.getText();
        // Only an exactly empty initial name disables save here; from the first edit on,
        // NameTextWatcher sets the state from the trimmed text.
        if (name != null && "".equals(name.toString())) {
            this.saveButton.setEnabled(false);
        }
        // The watcher is added after setText, so the initial text does not trigger it.
        this.nameEdit.addTextChangedListener(new NameTextWatcher(this));

        form.setLayoutParams(
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT
                )
        );
        // Tapping the form area hides the keyboard.
        form.setOnClickListener(new HideKeyboardClickListener(this));
        final LinearLayout.LayoutParams formFrameParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );

        form.setLayoutParams(formFrameParams);
        final LinearLayout.LayoutParams saveButtonParams = (LinearLayout.LayoutParams)
                this.saveButton.getLayoutParams();
        saveButtonParams.gravity = Gravity.BOTTOM;

        outerLayout.setPadding(padding, padding, padding, padding);

        outerLayout.setLayoutParams(ProfileEditDialog.matchParams);
        ((FrameLayout.LayoutParams) outerLayout.getLayoutParams()).gravity
                = Gravity.CENTER_VERTICAL;
        outerLayout.addView(panelLayout);
        this.rootLayout.addView(outerLayout);
        // The root layout fills the whole window, and the panel inside it is centered vertically.
        this.addContentView(
                this.rootLayout,
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                )
        );
    }

    /**
     * このダイアログのリソースを開放する.
     */
    @Override
    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Recycling here makes any bitmap passed out in ProfileData.icon unusable, so callbacks
        // must finish with it before the dialog detaches.
        if (this.iconBitmap != null && !this.iconBitmap.isRecycled()) {
            this.iconBitmap.recycle();
        }
        // Clearing the reference means a later crop will not try to recycle this bitmap again.
        this.iconBitmap = null;
        // progressDialog is null if the dialog was never created; dismissing it also closes a
        // spinner left open.
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
        }
    }

}

/*
 * Runs the user-center screen: it lists the user's profile values from Constant, opens an editor
 * for each one, uploads a new head image and logs the user out. onCreate binds the views in
 * createControl before createEvent wires the click handlers, because each handler uses those bound
 * fields. onResume refills the text from Constant each time the screen returns. Picking a head
 * image runs openPhoto, then onActivityResult, then modifyHead, which makes two chained server
 * posts. The static activity field lets the handlers here, and the password screen, reach this
 * instance.
 */
package com.norbetia.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norbetia.nnxy.R;
import com.norbetia.system.Android;
import com.norbetia.system.Constant;
import com.norbetia.view.RectangleButton;

import java.io.File;
import java.io.FileNotFoundException;

import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

public class UserMyActivity extends ActionBarActivity {

    /**
     * Assigned in createControl. UserPasswordActivity calls UserMyActivity.activity.finish() after
     * a password change, so this field has to point at the live instance.
     */
    public static Activity activity;

    private Toolbar mToolbar;
    private RelativeLayout passwordRelativeLayout, visibilityRelativeLayout, phoneRelativeLayout, emailRelativeLayout, cityRelativeLayout, provinceRelativeLayout, profileRelativeLayout, nicknameRelativeLayout, headRelativeLayout, moreRelativeLayout;
    private ImageView headImageView;
    private TextView nicknameTextView, provinceTextView, cityTextView, emailTextView, phoneTextView, profileTextView, visibilityTextView, nightTextView;
    private RectangleButton exitButton;

    private void createControl() {

        activity = this;

        mToolbar = (Toolbar) findViewById(R.id.userMyToolbar);
        mToolbar.setTitle(Constant.resources.getString(R.string.normal_user_center));
        mToolbar.setNavigationIcon(R.drawable.ic_action_return);
        setSupportActionBar(mToolbar);

        headImageView = (ImageView) findViewById(R.id.userMyHeadImageView);
        nicknameTextView = (TextView) findViewById(R.id.userMyNicknameTextView);
        provinceTextView = (TextView) findViewById(R.id.userMyProvinceTextView);
        cityTextView = (TextView) findViewById(R.id.userMyCityTextView);
        emailTextView = (TextView) findViewById(R.id.userMyEmailTextView);
        phoneTextView = (TextView) findViewById(R.id.userMyPhoneTextView);
        profileTextView = (TextView) findViewById(R.id.userMyProfileTextView);
        visibilityTextView = (TextView) findViewById(R.id.userMyVisibilityTextView);
        exitButton = (RectangleButton) findViewById(R.id.userMyExitButton);
        nightTextView = (TextView) findViewById(R.id.userMyNightTextView);

        moreRelativeLayout = (RelativeLayout) findViewById(R.id.userMyMoreRelativeLayout);
        headRelativeLayout = (RelativeLayout) findViewById(R.id.userMyHeadRelativeLayout);
        nicknameRelativeLayout = (RelativeLayout) findViewById(R.id.userMyNicknameRelativeLayout);
        profileRelativeLayout = (RelativeLayout) findViewById(R.id.userMyProfileRelativeLayout);
        provinceRelativeLayout = (RelativeLayout) findViewById(R.id.userMyProvinceRelativeLayout);
        cityRelativeLayout = (RelativeLayout) findViewById(R.id.userMyCityRelativeLayout);
        emailRelativeLayout = (RelativeLayout) findViewById(R.id.userMyEmailRelativeLayout);
        phoneRelativeLayout = (RelativeLayout) findViewById(R.id.userMyPhoneRelativeLayout);
        visibilityRelativeLayout = (RelativeLayout) findViewById(R.id.userMyVisibilityRelativeLayout);
        passwordRelativeLayout = (RelativeLayout) findViewById(R.id.userMyPasswordRelativeLayout);

        // The head image is loaded only here, not in onResume. After an upload, modifyHead sets
        // the new bitmap on headImageView directly.
        Constant.imageLoader.displayImage(Constant.sUserHead, headImageView, false);

    }

    private void createEvent() {

        // The password and visibility rows open their own screens with no extras. The remaining
        // editable rows below all reuse UserModifyActivity.
        passwordRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Android.startActivity(activity, new Intent(activity, UserPasswordActivity.class));
            }
        });

        visibilityRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Android.startActivity(activity, new Intent(activity, UserVisibilityActivity.class));
            }
        });

        phoneRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // UserModifyActivity learns which field to edit from three extras. Name is the
                // localized label to show, Title is the field key (here "phone") and Value is the
                // current text from Constant. The email, city, province, profile and nickname rows
                // follow the same pattern with their own key and value.
                Intent mIntent = new Intent(activity, UserModifyActivity.class);
                mIntent.putExtra("Name", Constant.resources.getString(R.string.normal_phone));
                mIntent.putExtra("Title", "phone");
                mIntent.putExtra("Value", Constant.sUserPhone);
                Android.startActivity(activity, mIntent);
            }
        });

        emailRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mIntent = new Intent(activity, UserModifyActivity.class);
                mIntent.putExtra("Name", Constant.resources.getString(R.string.normal_email));
                mIntent.putExtra("Title", "email");
                mIntent.putExtra("Value", Constant.sUserEmail);
                Android.startActivity(activity, mIntent);
            }
        });

        cityRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mIntent = new Intent(activity, UserModifyActivity.class);
                mIntent.putExtra("Name", Constant.resources.getString(R.string.normal_city));
                mIntent.putExtra("Title", "city");
                mIntent.putExtra("Value", Constant.sUserCity);
                Android.startActivity(activity, mIntent);
            }
        });

        provinceRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mIntent = new Intent(activity, UserModifyActivity.class);
                mIntent.putExtra("Name", Constant.resources.getString(R.string.normal_province));
                mIntent.putExtra("Title", "province");
                mIntent.putExtra("Value", Constant.sUserProvince);
                Android.startActivity(activity, mIntent);
            }
        });

        profileRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mIntent = new Intent(activity, UserModifyActivity.class);
                mIntent.putExtra("Name", Constant.resources.getString(R.string.normal_profile));
                mIntent.putExtra("Title", "profile");
                mIntent.putExtra("Value", Constant.sUserProfile);
                Android.startActivity(activity, mIntent);
            }
        });

        nicknameRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mIntent = new Intent(activity, UserModifyActivity.class);
                mIntent.putExtra("Name", Constant.resources.getString(R.string.normal_nickname));
                mIntent.putExtra("Title", "nickname");
                mIntent.putExtra("Value", Constant.sUserNickname);
                Android.startActivity(activity, mIntent);
            }
        });

        headRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The network is checked before the picker opens because a chosen image is
                // uploaded at once in modifyHead. With no connection only a toast is shown.
                if (Android.isNetworkConnected(activity)) {
                    Android.openPhoto(activity);
                } else {
                    Android.showToastNet(activity);
                }
            }
        });

        moreRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Android.writeLog("\u6210\u529f - \u67e5\u770b\u4e2a\u4eba\u8be6\u7ec6\u4fe1\u606f");
                Android.startActivity(activity, new Intent(activity, UserMoreActivity.class));
            }
        });

        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no network the confirmation dialog is never shown; only the network toast
                // appears.
                if (Android.isNetworkConnected(activity)) {
                    Android.showDialogQuery(activity, Constant.resources.getString(R.string.sentence_confirm_choose), Constant.resources.getString(R.string.sentence_confirm_exit), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // On confirm the steps run in this order: log out, finish the main
                            // screen held in MainActivity.activity, wipe all stored preferences
                            // (commit writes them synchronously), close the confirmation dialog,
                            // then start LoadActivity before finishing this screen so the app
                            // still has a screen to show.
                            Android.loginOut(activity);
                            MainActivity.activity.finish();
                            Constant.sharedPreferencesEditor.clear().commit();
                            Constant.dialog.cancel();
                            Android.startActivity(activity, new Intent(activity, LoadActivity.class));
                            activity.finish();
                        }
                    });
                } else {
                    Android.showToastNet(activity);
                }
            }
        });

        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Android.finishActivity(activity);
            }
        });

    }

    /**
     * Uploads the image at filePath as the new head in two steps. It shrinks the image with
     * compressBitmap, saves it as upload.png and posts that file to LINK_API_IMAGE. The text of
     * the first response then becomes the value of a user_modify_info request with title "head" to
     * LINK_API_USER. The view updates only when both posts succeed, and every ending cancels
     * Constant.dialog.
     */
    private void modifyHead(final String filePath) {

        Android.showDialogProgress(activity);

        String sSavePath = Android.saveBitmap(Android.compressBitmap(filePath), "upload.png");

        try {

            // sSavePath is the path saveBitmap returned. The callbacks capture this same File so
            // each ending can delete it.
            final File file = new File(sSavePath);

            AjaxParams mAjaxParams = new AjaxParams();
            mAjaxParams.put("submit", "image_upload_head");
            // AjaxParams.put with a File throws FileNotFoundException when the file cannot be
            // opened, which lands in the catch below before any request is sent.
            mAjaxParams.put("file", file);

            Constant.finalHttp.post(Constant.LINK_API_IMAGE, mAjaxParams, new AjaxCallBack<Object>() {
                @Override
                public void onSuccess(Object o) {
                    super.onSuccess(o);

                    AjaxParams mModifyAjaxParams = new AjaxParams();
                    mModifyAjaxParams.put("submit", "user_modify_info");
                    mModifyAjaxParams.put("title", "head");
                    // The second request depends on the first: the body returned by the image
                    // upload is passed on unchanged as the new head value.
                    mModifyAjaxParams.put("value", o.toString());

                    Constant.finalHttp.post(Constant.LINK_API_USER, mModifyAjaxParams, new AjaxCallBack<Object>() {
                        @Override
                        public void onSuccess(Object o) {
                            super.onSuccess(o);

                            // The temporary file is removed first. The shown image is then rebuilt
                            // from the original filePath as a 300 by 300 thumbnail, not from the
                            // compressed copy, and the server's reply text is shown as the toast.
                            file.delete();
                            Constant.dialog.cancel();

                            Android.showToast(activity, o.toString());
                            headImageView.setImageBitmap(Android.getImageThumbnail(filePath, 300, 300));
                        }

                        @Override
                        public void onFailure(Throwable t, int errorNo, String strMsg) {
                            super.onFailure(t, errorNo, strMsg);
                            file.delete();
                            Constant.dialog.cancel();
                            Android.showToastUnknown(activity);
                        }
                    });
                }

                // A failed image upload never reaches the second request, so this cleanup matches
                // the inner failure handler: delete the file, close the progress dialog and show
                // the unknown-error toast.
                @Override
                public void onFailure(Throwable t, int errorNo, String strMsg) {
                    super.onFailure(t, errorNo, strMsg);
                    file.delete();
                    Constant.dialog.cancel();
                    Android.showToastUnknown(activity);
                }
            });

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // Cancelling here stops the progress dialog opened at the start from staying up when
            // no request was sent.
            Constant.dialog.cancel();
        }

    }

    @Override
    protected void onActivityResult(int iRequestCode, int iResultCode, Intent mIntent) {
        // Only results with request code 1 and RESULT_OK are handled. A cancelled picker or any
        // other request returns without uploading.
        if (iResultCode == RESULT_OK && iRequestCode == 1) {
            Uri mUri = mIntent.getData();
            String[] projection = {MediaStore.Images.Media.DATA};
            Cursor cursor = managedQuery(mUri, projection, null, null, null);
            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            cursor.getString(columnIndex);
            // The path handed to modifyHead comes from Android.getPath on the picked Uri.
            String filePath = Android.getPath(activity, mUri);
            modifyHead(filePath);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Read on every resume, so a value changed by UserModifyActivity or UserVisibilityActivity shows on return.
        nicknameTextView.setText(Constant.sUserNickname);
        provinceTextView.setText(Constant.sUserProvince);
        cityTextView.setText(Constant.sUserCity);
        emailTextView.setText(Constant.sUserEmail);
        phoneTextView.setText(Constant.sUserPhone);
        // Long profiles are cut for the row. Over 16 characters shows the first 12 plus "...", so
        // a 20-character profile becomes 15 characters. Profiles of 13 to 16 characters are shown
        // whole.
        if (Constant.sUserProfile.length() > 16) {
            profileTextView.setText(Constant.sUserProfile.substring(0, 12) + "...");
        } else {
            profileTextView.setText(Constant.sUserProfile);
        }
        visibilityTextView.setText(Constant.sUserVisibility);

        // Rechecked on each resume so a night-mode change made on another screen applies on
        // return.
        if (Constant.bSettingNight) {
            nightTextView.setVisibility(View.VISIBLE);
        } else {
            nightTextView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onKeyDown(int iKeyCode, KeyEvent mKeyEvent) {
        // Only the first back-key event closes the screen through Android.finishActivity.
        // Auto-repeats from a held key are ignored.
        if (iKeyCode == KeyEvent.KEYCODE_BACK && mKeyEvent.getRepeatCount() == 0) {
            Android.finishActivity(activity);
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_my);
        // createControl has to run before createEvent, since the listeners are attached to views
        // it looks up.
        createControl();
        createEvent();
    }

}

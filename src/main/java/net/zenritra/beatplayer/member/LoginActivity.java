/*
 * Login screen for the selected site. It checks that the id and password are non-blank, refuses an
 * id that differs from the one a URL launch requested for this site, and hands the credentials to
 * LoginManager. On success it clears the cached course and lecture lists, returns
 * RESPONSE_CODE_LOGIN_SUCCESS to the caller and finishes; stopping without success resets the URL
 * parser. initUI runs after view injection and again on configuration changes. It points
 * LoginManager at this activity, prefills the last id used on the site and sizes the site image.
 */
package net.zenritra.beatplayer.member;

import android.animation.LayoutTransition;
import android.content.res.Configuration;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.androidquery.AQuery;
import com.selvevel.lib.data.KKeyValueStore;
import com.selvevel.lib.log.KLog;

import java.io.File;

import net.zenritra.beatplayer.BeatDBHelper;
import net.zenritra.beatplayer.R;
import net.zenritra.beatplayer.common.CustomActionBarActivity;
import net.zenritra.beatplayer.common.FileManager;
import net.zenritra.beatplayer.common.URLParser;
import net.zenritra.beatplayer.site.SiteManager;
import net.zenritra.beatplayer.site.model.Site;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_login)
public class LoginActivity extends CustomActionBarActivity {
    /**
     * Callers start this screen with REQUEST_CODE and look for RESPONSE_CODE_LOGIN_SUCCESS. Every
     * other exit leaves the default result.
     */
    public static final int REQUEST_CODE = 200;
    public static final int RESPONSE_CODE_LOGIN_SUCCESS = 201;
    @ViewById(R.id.user_id)
    EditText mUserIdEditText;
    @ViewById(R.id.user_password)
    EditText mUserPasswordEditText;
    @ViewById(R.id.scroll_container)
    ScrollView mScrollView;
    @ViewById(R.id.container)
    LinearLayout mContainer;
    @ViewById(R.id.site_image)
    ImageView mSiteImageView;
    /**
     * Set from the login callback before the result is posted to the UI thread. onStop reads it to
     * decide whether to reset the URL parser.
     */
    private boolean mSuccess = false;
    private boolean mImageRecycleRequired = false;

    @Click(R.id.login_button)
    public void requestLogin() {
        // A null, empty or whitespace-only id is rejected. For example, "  " passes the length
        // check but is empty after trim.
        if (mUserIdEditText.getText() == null ||
                mUserIdEditText.getText().length() == 0 ||
                mUserIdEditText.getText().toString().trim().isEmpty()) {
            showWarningAlert(getString(R.string.error_empty_id));
            return;
        }

        if (mUserPasswordEditText.getText() == null ||
                mUserPasswordEditText.getText().length() == 0 ||
                mUserPasswordEditText.getText().toString().trim().isEmpty()) {
            showWarningAlert(getString(R.string.error_empty_password));
            return;
        }

        // Both values are trimmed, so leading or trailing spaces in the password are dropped as
        // well.
        String id = mUserIdEditText.getText().toString().trim();
        String password = mUserPasswordEditText.getText().toString().trim();

        // Applies only when a URL launch targeted the current site and named a user. If the query
        // named "userA" for this site and "userB" is typed, the login is refused; with no query
        // id, any id is allowed.
        if (URLParser.getInstance().lastQuerySiteId != null &&
                URLParser.getInstance().lastQuerySiteId.equals(SiteManager.currentSiteId()) &&
                URLParser.getInstance().lastQueryUserId != null &&
                !URLParser.getInstance().lastQueryUserId.equals(id)) {
            showWarningAlert(getString(R.string.error_requested_id_not_match));
            return;
        }

        // Failures need no handling here: the public login is non-silent, and LoginManager shows
        // its own messages, except when parameter validation fails, which fails quietly.
        LoginManager.getInstance().login(this, id, password, new LoginManager.LoginResultCallback() {
            @Override
            public void onSuccess() {
                mSuccess = true;
                // Both caches are cleared so that course and lecture lists are loaded again for
                // the new account.
                BeatDBHelper.getInstance().resetCourseCache();
                BeatDBHelper.getInstance().resetLectureCache();
                // setResult and finish run on the UI thread, whatever thread calls onSuccess.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setResult(RESPONSE_CODE_LOGIN_SUCCESS);
                        finish();
                    }
                });
            }

            @Override
            public void onFail() {
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-running initUI recomputes the site image height for the new display size and
        // re-registers the listeners.
        initUI();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Any stop without a successful login resets the URL parser, including the app going to
        // the background.
        if (!mSuccess)
            URLParser.getInstance().reset();
    }

    @AfterViews
    public void initUI() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mScrollView.setLayoutTransition(new LayoutTransition());
        } else {
            mScrollView.setLayoutTransition(null);
        }
        // LoginManager resolves its error strings through this field, so it must point at a live
        // activity before login is called. Each initUI run sets it again.
        LoginManager.getInstance().mContext = this;
        setTitle(getString(R.string.login));
        setBackButtonVisible(true);
        setSearchButtonVisible(false);
        setSettingButtonVisible(false);
        setCloseButtonVisible(false);

        // The back button finishes without setResult, so the caller sees the default result.
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        AQuery aQuery = new AQuery(this);
        // The stored site icon is used when its file exists, otherwise the bundled sample logo.
        // The flag records which of the two was loaded.
        File imageFile = FileManager.getCurrentSiteIconFile();
        if (imageFile.exists()) {
            aQuery.id(mSiteImageView).image(imageFile, 1000);
            mImageRecycleRequired = true;
        } else {
            mImageRecycleRequired = false;
            aQuery.id(mSiteImageView).image(R.mipmap.sample_logo);
        }

        Site site = SiteManager.getInstance().getSelectedSite();
        if (site != null) {
            // Prefills the id that LoginManager saves under "last_uid_" plus the site id after a
            // successful online login on this site.
            String lastLoginId = KKeyValueStore.getString("last_uid_" + site.getSiteId());
            if (lastLoginId != null && !lastLoginId.isEmpty()) {
                mUserIdEditText.setText(lastLoginId);
            }
        }

        mUserIdEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter moves focus to the password field. Returning true consumes both the
                // key-down and key-up events.
                if ((keyCode == KeyEvent.KEYCODE_ENTER)) {
                    mUserPasswordEditText.requestFocus();
                    return true;
                }
                return false;
            }
        });

        mUserPasswordEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_ENTER)) {
                    // One login per press: on the key's release.
                    if (event.getAction() == KeyEvent.ACTION_UP) requestLogin();
                    return true;
                }
                return false;
            }
        });

        try {
            // Worked example: on a 1080x1920 portrait display, width is 1080 and height is 0.3 x
            // 1920 = 576, so the ratio is about 0.533 and the image is 576 pixels tall. Rotated to
            // 1920x1080, the same ratio gives 1920 x 0.533 = 1024. The ratio depends only on the
            // short and long sides, so the height follows the current width.
            int width = Math.min(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
            double height;
            double ratio;

            height = Math.max(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels) * 0.3; //%30 portion in landscape
            ratio = height / width; //landscapeImageRatio

            height = getResources().getDisplayMetrics().widthPixels * ratio;

            mSiteImageView.getLayoutParams().height = (int) height;
            mSiteImageView.requestLayout();
            mContainer.requestLayout();
        } catch (Exception e) {
            // A failure while sizing is only logged, and the image keeps its layout height.
            KLog.e(e);
        }
    }
}

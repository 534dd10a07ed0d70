/*
 * Settings screen that shows the selected site, login id, app version and storage space, lets the
 * user toggle cellular use, and logs out. AndroidAnnotations binds the annotated views and calls
 * initUI once they are injected. initUI applies theme colors, fills the texts and wires a cellular
 * control whose widget type depends on the API level. Every click stores the cellular choice under
 * "enableCellular", which defaults to true. A successful logout sets RESPONSE_CODE_LOGOUT as the
 * result and closes the screen.
 */
package net.zenritra.beatplayer.setting;

import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.selvevel.lib.data.KKeyValueStore;
import com.selvevel.lib.file.KFileManager;
import com.selvevel.lib.log.KLog;

import net.zenritra.beatplayer.R;
import net.zenritra.beatplayer.common.CustomActionBarActivity;
import net.zenritra.beatplayer.member.LoginManager;
import net.zenritra.beatplayer.site.SiteManager;
import net.zenritra.beatplayer.theme.ThemeManager;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_setting)
public class SettingActivity extends CustomActionBarActivity {
    static public final int REQUEST_CODE = 100;
    /**
     * The only result code this screen sets, after a successful logout.
     */
    static public final int RESPONSE_CODE_LOGOUT = 101;

    @ViewById(R.id.setting_main_container)
    ScrollView mMainContainer;

    @ViewById(R.id.etc_title)
    TextView mEtcTitleTextView;

    @ViewById(R.id.version)
    TextView mVersionTextView;

    @ViewById(R.id.storage_info_title)
    TextView mStorageInfoTitleTextView;

    @ViewById(R.id.storage_info)
    TextView mStorageInfoTextView;

    @ViewById(R.id.login_section)
    LinearLayout mLoginSection;

    @ViewById(R.id.login_section_title)
    TextView mLoginSectionTitleTextView;

    @ViewById(R.id.player_setting_title)
    TextView mPlayerSettingTitleTextView;

    @ViewById(R.id.site_name)
    TextView mSiteNameTextView;

    @ViewById(R.id.login_id_title)
    TextView mLoginIdTitleTextView;

    @ViewById(R.id.login_id)
    TextView mLoginIdTextView;

    @ViewById(R.id.use_cell_title)
    TextView mUseCellularTitleTextView;

    @ViewById(R.id.logout_button)
    TextView mLogoutTextView;

    /**
     * Holds a ToggleButton or a Switch depending on API level; each click listener casts it back
     * to the type it was given.
     */
    private View mCellularToggleButton;

    @Click(R.id.logout_button)
    public void logout() {
        LoginManager.getInstance().logout(this, new LoginManager.LoginResultCallback() {
            @Override
            public void onSuccess() {
                // runOnUiThread puts setResult and finish on the main thread, whichever thread
                // calls onSuccess.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setResult(RESPONSE_CODE_LOGOUT);
                        finish();
                    }
                });
            }

            @Override
            public void onFail() {

            }
        });

    }

    @AfterViews
    public void initUI() {
        setTitle(getString(R.string.setting));
        setTitlePadding(40.0f, 0);
        setBackButtonVisible(false);
        setCloseButtonVisible(true);

        try {
            mMainContainer.setBackgroundColor(ThemeManager.getBackgroundColor());
            // Without a theme accent, the version text is black and the logout text red.
            if (ThemeManager.hasAccentColor()) {
                mVersionTextView.setTextColor(ThemeManager.getAccentColor());
                mLogoutTextView.setTextColor(ThemeManager.getAccentColor());
            }
            else {
                mVersionTextView.setTextColor(Color.BLACK);
                mLogoutTextView.setTextColor(Color.RED);
            }

            // Without a theme text color, section titles are gray and the other labels black.
            if (ThemeManager.hasTextColor()) {
                mLoginSectionTitleTextView.setTextColor(ThemeManager.getTextColor());
                mPlayerSettingTitleTextView.setTextColor(ThemeManager.getTextColor());
                mEtcTitleTextView.setTextColor(ThemeManager.getTextColor());
                mSiteNameTextView.setTextColor(ThemeManager.getTextColor());
                mLoginIdTitleTextView.setTextColor(ThemeManager.getTextColor());
                mLoginIdTextView.setTextColor(ThemeManager.getTextColor());
                mUseCellularTitleTextView.setTextColor(ThemeManager.getTextColor());
                mStorageInfoTitleTextView.setTextColor(ThemeManager.getTextColor());
                mStorageInfoTextView.setTextColor(ThemeManager.getTextColor());
            }
            else {
                mLoginSectionTitleTextView.setTextColor(Color.GRAY);
                mPlayerSettingTitleTextView.setTextColor(Color.GRAY);
                mEtcTitleTextView.setTextColor(Color.GRAY);
                mSiteNameTextView.setTextColor(Color.BLACK);
                mLoginIdTitleTextView.setTextColor(Color.BLACK);
                mLoginIdTextView.setTextColor(Color.BLACK);
                mUseCellularTitleTextView.setTextColor(Color.BLACK);
                mStorageInfoTitleTextView.setTextColor(Color.BLACK);
                mStorageInfoTextView.setTextColor(Color.BLACK);
            }

            mSiteNameTextView.setText(SiteManager.getInstance().getSelectedSite().getSiteName());
            mLoginIdTextView.setText(LoginManager.getInstance().getUserId());
            
            // getPackageInfo can throw. Like any failure in this block, the catch then keeps the
            // colors already applied but sets the version text to a fixed label with no number and
            // the storage text to the unknown string.
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = info.versionName;
            mVersionTextView.setText("\ube44\ud2b8\ud50c\ub808\uc774\uc5b4 " + version);
            // Free space over total space, each formatted by fileSizeString.
            mStorageInfoTextView.setText(KFileManager.fileSizeString(KFileManager.freeStorageSize()) + " / " + KFileManager.fileSizeString(KFileManager.totalStorageSize()));

            // Switch exists from API 14 (ICE_CREAM_SANDWICH), so older devices use the layout's
            // ToggleButton instead. Both read and write the same key.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                ToggleButton btn = (ToggleButton) findViewById(R.id.toggle_useCell);
                btn.setChecked(KKeyValueStore.getBoolean("enableCellular", true));
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads the field at click time. It is assigned a few lines below, before
                        // the UI thread can deliver a click.
                        KKeyValueStore.putBoolean("enableCellular", ((ToggleButton) mCellularToggleButton).isChecked());
                    }
                });
                mCellularToggleButton = btn;
            }
            else {
                Switch btn = (Switch) findViewById(R.id.cell_switch);
                btn.setChecked(KKeyValueStore.getBoolean("enableCellular", true));
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        KKeyValueStore.putBoolean("enableCellular", ((Switch) mCellularToggleButton).isChecked());
                    }
                });
                mCellularToggleButton = btn;

                // getThumbDrawable needs API 16 (JELLY_BEAN), hence the second version check
                // inside the Switch branch.
                if (ThemeManager.hasThemeColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    btn.getThumbDrawable().setColorFilter(ThemeManager.getThemeColor(), PorterDuff.Mode.SRC_IN);
                    btn.setTextColor(ThemeManager.getTextColor());
                }
            }

            // Hidden unless the user has permission for the current site.
            mLoginSection.setVisibility(LoginManager.getInstance().hasCurrentSitePermission() ? View.VISIBLE : View.GONE);
        }
        catch (Exception e) {
            KLog.e(e);

            mVersionTextView.setText("\ube44\ud2b8\ud50c\ub808\uc774\uc5b4");
            mStorageInfoTextView.setText(R.string.unknown);
        }
    }
}

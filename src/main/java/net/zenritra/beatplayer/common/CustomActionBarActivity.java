/*
 * Serves as a base activity that replaces the support action bar with an inflated custom bar: a
 * title, back, search, setting and close controls, plus a search row that takes the place of the
 * default row while searching. Search input goes to whichever CommonSectionFragment was last
 * passed to setCurrentFragment. The back button pops the fragment back stack and records in
 * mSuppressResetCache whether it did. Theme broadcasts recolour the bar for the activity's whole
 * life, while error and warning broadcasts are received only between resume and pause and are
 * shown through one shared alert dialog. onCreate builds the bar before anything else touches its
 * views, and the setters skip their view work if the bar was never built.
 */
package net.zenritra.beatplayer.common;

import android.animation.LayoutTransition;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.selvevel.lib.KApp;
import com.selvevel.lib.util.KUnit;

import net.zenritra.beatplayer.R;
import net.zenritra.beatplayer.player.PlaybackManager;
import net.zenritra.beatplayer.setting.SettingActivity;
import net.zenritra.beatplayer.setting.SettingActivity_;
import net.zenritra.beatplayer.theme.ThemeManager;

public class CustomActionBarActivity extends CommonActivity {

    /**
     * This is the target of search callbacks; when it is null, the search key, the search button
     * and endSearchMode change only the bar and call no fragment.
     */
    protected CommonSectionFragment mCurrentFragment;

    public void resetCurrentFragment() {
        mCurrentFragment = null;
    }

    public void setCurrentFragment(CommonSectionFragment fragment) {
        mCurrentFragment = fragment;
    }

    private FrameLayout mContainer;
    private TextView mTitleTextView;
    protected ImageButton mBackButton;
    private ImageButton mSearchButton;
    private ImageButton mSettingButton;
    private TextView mCloseButton;

    protected LinearLayout mDefaultContainer;
    protected LinearLayout mSearchContainer;
    protected EditText mSearchKeyword;
    protected InputMethodManager mInput;

    /**
     * Becomes true when the back button actually pops a back-stack entry or when
     * setBackButtonVisible(true) is called, and false otherwise; whichever of those two writes
     * last wins.
     */
    protected boolean mSuppressResetCache = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mInput = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        setupCustomActionBar();

        // These two receivers stay registered from creation until onDestroy, so theme updates
        // reach the bar even while the activity is paused.
        BeatBroadcastManager.register(this, "THEME_UPDATE_INTENT", mThemeReceiver);
        BeatBroadcastManager.register(this, "ExternalLinkDidReceiveIntent", mParsingReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Points the shared playback manager at the activity now in front. onDestroy hands it back
        // to the application context only if it still points here, so a newer activity's claim is
        // not undone.
        PlaybackManager.getInstance().mContext = this;
        // The error receiver is registered only while resumed and removed in onPause, so alerts
        // appear only in the activity the user is looking at.
        BeatBroadcastManager.register(this, new String[]{ Constants.BEAT_PLAYER_ERROR_INTENT, Constants.BEAT_PLAYER_WARNING_INTENT }, mErrorReceiver);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        BeatBroadcastManager.register(this, new String[]{ Constants.BEAT_PLAYER_ERROR_INTENT, Constants.BEAT_PLAYER_WARNING_INTENT }, mErrorReceiver);
    }

    @Override
    protected void onPause() {
        super.onPause();
        BeatBroadcastManager.unregister(this, mErrorReceiver);
    }

    /**
     * A single dialog slot is shared by error and warning alerts; while it is showing, further
     * alerts of either kind are dropped rather than queued.
     */
    private SweetAlertDialog mDialog;

    private BroadcastReceiver mErrorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            // The check and the alert run through runOnUiThread so the dialog is touched on the UI
            // thread. A missing "msg" extra falls back to R.string.error_common, and any action
            // other than the warning name gets the error style.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mDialog == null || !mDialog.isShowing()) {
                        String msg = intent.getStringExtra("msg");
                        if (msg == null) {
                            msg = getString(R.string.error_common);
                        }

                        if (intent.getAction().equals(Constants.BEAT_PLAYER_WARNING_INTENT)) {
                            showWarningAlert(msg);
                        } else {
                            showErrorAlert(msg);
                        }
                    }
                }
            });
        }
    };

    /**
     * Builds an error-type alert with the error title and the given text, no cancel button, and a
     * confirm button that only dismisses it; nothing happens if mDialog is already showing.
     */
    protected void showErrorAlert(final String msg) {
        if (mDialog == null || !mDialog.isShowing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mDialog = new SweetAlertDialog(CustomActionBarActivity.this, SweetAlertDialog.ERROR_TYPE)
                            .setTitleText(getString(R.string.alert_title_error))
                            .setContentText(msg)
                            .showCancelButton(false)
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    sweetAlertDialog.dismiss();
                                }
                            });
                    mDialog.show();
                }
            });
        }
    }

    /**
     * Follows the same flow as showErrorAlert, but with the warning type and the notification
     * title.
     */
    protected void showWarningAlert(final String msg) {
        if (mDialog == null || !mDialog.isShowing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mDialog = new SweetAlertDialog(CustomActionBarActivity.this, SweetAlertDialog.WARNING_TYPE)
                            .setTitleText(getString(R.string.alert_title_notification))
                            .setContentText(msg)
                            .showCancelButton(false)
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    sweetAlertDialog.dismiss();
                                }
                            });
                    mDialog.show();
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BeatBroadcastManager.unregister(this, new BroadcastReceiver[]{ mThemeReceiver, mParsingReceiver });
        // A dialog still showing when the activity is destroyed would leak its window, so it is
        // dismissed here.
        if (mDialog != null && mDialog.isShowing()) mDialog.dismiss();
        // The player's manager goes back to the application context instead of keeping this one.
        if (PlaybackManager.getInstance().mContext == this) PlaybackManager.getInstance().mContext = KApp.getAppContext();
    }

    private BroadcastReceiver mParsingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }
    };

    private BroadcastReceiver mThemeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateTheme();
                }
            });
        }
    };

    /**
     * Recolours the bar from ThemeManager: the background takes the theme colour, the title and
     * close text take the text colour, and the three icon buttons and the search cancel button get
     * a colour filter. It reads every bar view and casts the container background to
     * ColorDrawable, so it needs setupCustomActionBar to have finished and the layout background
     * to be a plain colour.
     */
    private void updateTheme() {
        ColorDrawable bkg = (ColorDrawable)mContainer.getBackground();
        ThemeManager.isBrightColor(bkg.getColor());

        mContainer.setBackgroundColor(ThemeManager.getThemeColor());

        mTitleTextView.setTextColor(ThemeManager.getTextColor());

        // MULTIPLY scales each icon channel by the text colour's channel over 255, so a white icon
        // pixel (255) becomes exactly the text colour and a black pixel stays black.
        ColorFilter filter = new PorterDuffColorFilter(ThemeManager.getTextColor(), PorterDuff.Mode.MULTIPLY);

        mBackButton.getDrawable().setColorFilter(filter);
        mSearchButton.getDrawable().setColorFilter(filter);
        mSettingButton.getDrawable().setColorFilter(filter);
        mCloseButton.setTextColor(ThemeManager.getTextColor());
        mSearchCancelButton.getDrawable().setColorFilter(filter);
    }

    private void setupCustomActionBar() {

        // If the activity has no support action bar, nothing below runs and every bar view field
        // stays null.
        ActionBar supportActionBar = getSupportActionBar();

        if (supportActionBar != null) {
            supportActionBar.setDisplayShowCustomEnabled(true);
            supportActionBar.setDisplayHomeAsUpEnabled(false);
            supportActionBar.setDisplayShowTitleEnabled(false);

            // MATCH_PARENT with zero margins, together with zero content insets on the Toolbar
            // parent, lets the custom view span the whole bar; the cast assumes the support
            // library places custom views in a Toolbar.
            ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
            lp.setMargins(0, 0, 0, 0);

            View customView = LayoutInflater.from(this).inflate(R.layout.actionbar_main, null);
            supportActionBar.setCustomView(customView, lp);
            Toolbar parent = (Toolbar) customView.getParent();
            parent.setContentInsetsAbsolute(0, 0);

            mContainer = (FrameLayout) customView.findViewById(R.id.bar_container);

            // LayoutTransition animates the swap between the default and search rows on KitKat and
            // newer; older versions switch without animation.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                mContainer.setLayoutTransition(new LayoutTransition());
            } else {
                mContainer.setLayoutTransition(null);
            }

            mDefaultContainer = (LinearLayout) customView.findViewById(R.id.default_container);
            mSearchContainer = (LinearLayout) customView.findViewById(R.id.search_container);

            mSearchKeyword = (EditText)customView.findViewById(R.id.keyword);
            mSearchKeyword.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    boolean result = false;
                    // Enter is handled on key up only, so one press runs one search even though
                    // both down and up events arrive. A keyword that trims to empty, such as "
                    // ", still consumes the key but triggers no search.
                    if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                        String keyword = mSearchKeyword.getText().toString();
                        if (keyword.trim().length() > 0 && mCurrentFragment != null) {
                            mCurrentFragment.refreshSearchResult(keyword);
                        }
                        result = true;
                    }
                    return result;
                }
            });

            mTitleTextView = (TextView) customView.findViewById(R.id.title);
            mTitleTextView.setText(R.string.app_name);

            mSearchCancelButton = (ImageButton)customView.findViewById(R.id.cancel_search);
            mSearchCancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    endSearchMode();
                }
            });

            mBackButton = (ImageButton) customView.findViewById(R.id.nav_back);
            mBackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Cached data is kept only when returning to a previous fragment
                    if(getSupportFragmentManager().getBackStackEntryCount() >= 1){
                        getSupportFragmentManager().popBackStack();
                        mSuppressResetCache = true;
                    } else {
                        mSuppressResetCache = false;
                    }

                    endSearchMode();
                }
            });

            mSearchButton = (ImageButton) customView.findViewById(R.id.nav_search);
            mSearchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Search mode starts by swapping the two rows' visibility; endSearchMode later
                    // reverses exactly this swap.
                    mDefaultContainer.setVisibility(View.INVISIBLE);
                    mSearchContainer.setVisibility(View.VISIBLE);
                    if (mCurrentFragment != null) {
                        mCurrentFragment.startSearch();
                    }
                    if (mSearchKeyword != null) {
                        mSearchKeyword.requestFocus();
                        // The field gets focus first so the keyboard has a target; SHOW_IMPLICIT
                        // only asks the system to show it.
                        mInput.showSoftInput(mSearchKeyword, InputMethodManager.SHOW_IMPLICIT);
                    }
                }
            });

            mSettingButton = (ImageButton) customView.findViewById(R.id.nav_setting);
            mSettingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(CustomActionBarActivity.this, SettingActivity_.class);
                    startActivityForResult(intent, SettingActivity.REQUEST_CODE);
                }
            });

            mCloseButton = (TextView) customView.findViewById(R.id.nav_close);
            mCloseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            // Runs last because it reads every view assigned above.
            updateTheme();
        }
    }

    private ImageButton mSearchCancelButton;

    /**
     * Always clears the keyword. It restores the default row, hides the keyboard and calls
     * endSearch only when the search row is visible, so the back button can call it outside search
     * without notifying the fragment.
     */
    protected void endSearchMode() {
        if (mSearchKeyword != null) {
            mSearchKeyword.setText("");
        }
        if (mSearchContainer.getVisibility() == View.VISIBLE) {
            mDefaultContainer.setVisibility(View.VISIBLE);
            mSearchContainer.setVisibility(View.INVISIBLE);
            mInput.hideSoftInputFromWindow(mSearchKeyword.getWindowToken(), 0);
            if (mCurrentFragment != null) {
                mCurrentFragment.endSearch();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Takes a String, so it overloads rather than overrides Activity.setTitle(CharSequence). A
     * call with a String argument lands here and sets the custom title; before setup it does
     * nothing.
     */
    public void setTitle(String title) {
        if (mTitleTextView != null) {
            mTitleTextView.setText(title);
        }
    }

    protected void setTitlePadding(float left, float right) {
        if (mTitleTextView != null) {
            // The arguments are dp values, converted to pixels and truncated to int; top and
            // bottom padding are reset to zero.
            mTitleTextView.setPadding((int)KUnit.DPToPixel(left), 0, (int)KUnit.DPToPixel(right), 0);
        }
    }

    /**
     * Records the flag in mSuppressResetCache even when the bar was never built. The setting and
     * search buttons copy the back button's visibility, so hiding back hides all three. For
     * example, false makes all three GONE and sets the left padding to 0, while true leaves 45dp
     * on the left; the right padding is 5dp either way.
     */
    public void setBackButtonVisible(boolean visible) {
        mSuppressResetCache = visible;
        if (mBackButton != null) {
            mBackButton.setVisibility(visible ? View.VISIBLE : View.GONE);
            mSettingButton.setVisibility(mBackButton.getVisibility());
            mSearchButton.setVisibility(mBackButton.getVisibility());

            if (mBackButton.getVisibility() == View.VISIBLE) {
                mDefaultContainer.setPadding((int)KUnit.DPToPixel(45), 0, (int)KUnit.DPToPixel(5), 0);
            } else {
                mDefaultContainer.setPadding(0, 0, (int)KUnit.DPToPixel(5), 0);
            }
        }
    }

    protected void setSearchButtonVisible(boolean visible) {
        if (mSearchButton != null) {
            mSearchButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    protected void setSettingButtonVisible(boolean visible) {
        if (mSettingButton != null) {
            mSettingButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    protected void setCloseButtonVisible(boolean visible) {
        if (mCloseButton != null) {
            mCloseButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }


}

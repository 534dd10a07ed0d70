/*
 * Shows the stored sites as pages of a ViewPager with a page indicator and reacts to app-wide
 * broadcasts, which are registered in onAttach and unregistered in onDetach. A selection broadcast
 * ends the current login session and records the chosen site. It then either opens the site, tries
 * an auto-login with a cached account, or asks the host activity for a login screen. A delete
 * broadcast asks for confirmation, runs SiteManager.deleteSite and rebuilds the pager. onResume
 * rebuilds the adapter, fetches a service message that is shown only when no sites exist, and
 * starts one sync task per site; the sync and URL-parsing receivers reload BeatDBHelper's site
 * list before refreshing the pager.
 */
package net.zenritra.beatplayer.site;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.androidpagecontrol.PageControl;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.selvevel.lib.data.KKeyValueStore;
import com.selvevel.lib.log.KLog;

import java.util.ArrayList;
import java.util.List;

import net.zenritra.beatplayer.BeatDBHelper;
import net.zenritra.beatplayer.MainActivity;
import net.zenritra.beatplayer.R;
import net.zenritra.beatplayer.common.BeatBroadcastManager;
import net.zenritra.beatplayer.common.CommonFragment;
import net.zenritra.beatplayer.common.CommonManager;
import net.zenritra.beatplayer.common.Constants;
import net.zenritra.beatplayer.common.URLParser;
import net.zenritra.beatplayer.common.httpclient.BeatAsyncHttpClient;
import net.zenritra.beatplayer.member.LoginManager;
import net.zenritra.beatplayer.member.model.Account;
import net.zenritra.beatplayer.site.model.Site;
import net.zenritra.beatplayer.site.task.SiteSyncTask;
import net.zenritra.beatplayer.theme.ThemeManager;

import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.apache.http.Header;
import org.json.JSONObject;

@EFragment(R.layout.fragment_site_list)
public class SiteListFragment extends CommonFragment {
    /**
     * Host activity cast in onAttach and cleared in onDetach; every use checks for null because
     * login results and posted runnables can arrive after detach.
     */
    private OnSiteListInteractionListener mListener;
    @ViewById(R.id.list)
    ViewPager mViewPager;
    @ViewById(R.id.message)
    TextView mMessageTextView;
    @ViewById(R.id.page_control)
    PageControl mPageControl;
    private SitePagerAdapter mPagerAdapter;

    /**
     * Handles SITE_SYNC_COMPLETE_INTENT: reloads the stored site list, then refreshes the pager
     * and moves it and the indicator to the selected site's page.
     */
    private BroadcastReceiver mSiteSyncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BeatDBHelper.getInstance().loadSiteList();
            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // the view is gone when the lists replaced this fragment; the adapter comes in onResume
                    if (mViewPager == null || mPagerAdapter == null) return;
                    mPagerAdapter.notifyDataSetChanged();

                    List<Site> list = BeatDBHelper.getInstance().getSiteList();
                    // The first site whose id equals the selected id wins; if none matches, for
                    // example when no site is selected, the pager keeps its current page.
                    for (int i = 0; i < list.size(); i++) {
                        Site s = list.get(i);
                        if (s.getSiteId().equals(SiteManager.currentSiteId())) {
                            mViewPager.setCurrentItem(i);
                            mPageControl.setPosition(i);
                            break;
                        }
                    }
                }
            });
        }
    };
    /**
     * Handles SITE_SELECT_INTENT; the "pos" extra indexes BeatDBHelper's site list, and a missing
     * extra gives -1, so the broadcast is ignored.
     */
    private BroadcastReceiver mSiteSelectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int pos = intent.getIntExtra("pos", -1);
            if (pos >= 0) {
                final Site selected = BeatDBHelper.getInstance().getSiteList().get(pos);
                // Ending the previous session (on its own site) before any auto-login means an old
                // account never carries over to the new site. The selection is recorded next, so
                // the permission and sample checks below refer to this site.
                LoginManager.getInstance().endSession(getActivity());
                SiteManager.getInstance().setSelectedInfo(selected);
                ThemeManager.update();

                // No login is needed when the account already has permission for this site or
                // every stored lecture of the site is a sample; passing null makes the sample
                // check use the selection recorded just above.
                if (LoginManager.getInstance().hasCurrentSitePermission()
                        || SiteManager.getInstance().checkAllLectureIsSample(null)) {
                    if (mListener != null) mListener.onSiteSelected();
                } else {
                    // An auto-login is tried only with exactly one cached account, or with several
                    // when the ignore-multi-account flag is set. Every other case, and any failed
                    // account lookup, falls through to onLoginRequested at the end.
                    long cachedCount = BeatDBHelper.getInstance().cachedLoginCount(selected.getSiteId());
                    if (cachedCount == 1) {
                        List<Account> lastList = BeatDBHelper.getInstance().cachedLogin(selected.getSiteId(), true);
                        if (lastList.size() == 1) {
                            Account last = null;
                            // A user id from the last parsed URL takes priority over the single
                            // cached account; if that user has no cached account for this site,
                            // last stays null and the login screen is requested.
                            if (URLParser.getInstance().lastQueryUserId != null) {
                                String uid =  URLParser.getInstance().lastQueryUserId;
                                last = LoginManager.getInstance().getCachedAccount(selected.getSiteId(), uid);
                            } else {
                                last = lastList.get(0);
                            }

                            if (last != null) {
                                LoginManager.getInstance().login(getActivity(), last.getUserId(), last.getUserPassword(),
                                        new LoginManager.LoginResultCallback() {
                                            @Override
                                            public void onSuccess() {
                                                // mListener is read only when the posted runnable
                                                // runs, so a detach in between skips the call
                                                // instead of reaching a stale activity.
                                                Handler handler = new Handler();
                                                handler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (mListener != null) mListener.onSiteSelected();
                                                    }
                                                });
                                            }

                                            @Override
                                            public void onFail() {
                                                Handler handler = new Handler();
                                                handler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (mListener != null) mListener.onLoginRequested();
                                                    }
                                                });
                                            }
                                        });
                                // Returning here leaves the decision to the login callback;
                                // without it onLoginRequested below would fire at once while the
                                // login is still running.
                                return;
                            }
                        }
                    } else if (cachedCount > 1 && LoginManager.getInstance().getIgnoreCachedMultiAccount()) {
                        // Here the account is looked up with the site and user ids of the last
                        // parsed URL, not with the selected site's id.
                        String sid = URLParser.getInstance().lastQuerySiteId;
                        String uid = URLParser.getInstance().lastQueryUserId;
                        Account acc = BeatDBHelper.getInstance().cachedLogin(sid, uid, true);
                        if (acc != null) {
                            LoginManager.getInstance().login(getActivity(), acc.getUserId(), acc.getUserPassword(),
                                    new LoginManager.LoginResultCallback() {
                                        @Override
                                        public void onSuccess() {
                                            Handler handler = new Handler();
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (mListener != null) mListener.onSiteSelected();
                                                }
                                            });
                                        }

                                        @Override
                                        public void onFail() {
                                            Handler handler = new Handler();
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (mListener != null) mListener.onLoginRequested();
                                                }
                                            });
                                        }
                                    });
                            return;
                        }
                    }
                    // Reached when neither permission nor samples apply and no cached account was
                    // found to try.
                    if (mListener != null) mListener.onLoginRequested();
                }
            }
        }
    };

    /**
     * Handles SITE_DELETE_INTENT. The site is recorded as selected before the dialog, so the
     * selection changes even if the user cancels. On confirm the dialog closes at once while the
     * deletion runs in the background. Success rebuilds the pager after a delay; failure shows an
     * error only while the fragment is still attached.
     */
    private BroadcastReceiver mSiteDeleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int pos = intent.getIntExtra("pos", -1);
            if (pos >= 0) {
                final Site selected = BeatDBHelper.getInstance().getSiteList().get(pos);
                SiteManager.getInstance().setSelectedInfo(selected);

                new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE)
                        .setTitleText(getString(R.string.alert_title_delete_site))
                        .setConfirmText(getString(R.string.delete))
                        .setCancelText(getString(R.string.cancel))
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                showLoader();
                                SiteManager.getInstance().deleteSite(selected.getSiteId(), new CommonManager.SimpleManagerCallback() {
                                    @Override
                                    public void onSuccess() {
                                        reload();
                                        hideLoader();
                                    }

                                    @Override
                                    public void onFail() {
                                        hideLoader();
                                        if (getActivity() != null) showError(getActivity().getString(R.string.error_delete_site));
                                    }
                                });
                                sweetAlertDialog.dismiss();
                            }
                        }).show();
            }
        }
    };
    private BeatAsyncHttpClient mHttpClient;



    public SiteListFragment() {
        setTitle("BeatPlayer");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both stored tab indices are reset to 0 each time this list resumes.
        KKeyValueStore.putInt("LAST_COURSE_TAB_INDEX", 0);
        KKeyValueStore.putInt("LAST_LECTURE_TAB_INDEX", 0);

        // A fresh adapter on each resume picks up any change to the stored list; the indicator
        // follows whatever page the pager keeps.
        mPagerAdapter = new SitePagerAdapter(getActivity());
        mViewPager.setAdapter(mPagerAdapter);
        mPageControl.setViewPager(mViewPager);
        mPageControl.setPosition(mViewPager.getCurrentItem());

        if (getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).resetCurrentFragment();
        }

        fetchServiceMessage();

        // Each stored site shown here is refreshed from the server (name, icon, splash, options).
        for (Site site : new ArrayList<>(BeatDBHelper.getInstance().getSiteList())) {
            new SiteSyncTask(getActivity(), site.getSiteId()).execute();
        }
    }

    /**
     * Posts to the UI thread and waits 500 ms before rebuilding. removeAllViews drops the old
     * pages before the new adapter is set. With zero sites the pager is hidden and the service
     * message fetched; otherwise the message is hidden.
     */
    private void reload() {
        if (getActivity() != null) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mViewPager.removeAllViews();
                        mPagerAdapter = new SitePagerAdapter(getActivity());
                        mViewPager.setAdapter(mPagerAdapter);
                        mPageControl.setViewPager(mViewPager);
                        mPageControl.setPosition(mViewPager.getCurrentItem());

                        if (mPagerAdapter != null && mPagerAdapter.getCount() == 0) {
                            fetchServiceMessage();
                            mViewPager.setVisibility(View.INVISIBLE);
                        } else {
                            mViewPager.setVisibility(View.VISIBLE);
                            mMessageTextView.setVisibility(View.INVISIBLE);
                        }

                    }
                }, 500);
            }
        });
        }
    }

    /**
     * Fetches Constants.ServiceUrlString and shows its "text" field. The message view is visible
     * only when the adapter has zero sites, and the pager only when it has at least one. Failed
     * requests are ignored, so the view keeps its earlier text and visibility. Each call replaces
     * mHttpClient.
     */
    private void fetchServiceMessage() {
        mHttpClient = new BeatAsyncHttpClient();
        mHttpClient.get(Constants.ServiceUrlString, null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    // The body is decoded with the platform default charset.
                    String json = new String(responseBody);
                    JSONObject obj = new JSONObject(json);

                    if (obj.has("text")) {
                        String msg = obj.getString("text");
                        mMessageTextView.setText(msg);
                    }

                    // With no adapter yet, before the first onResume, only the text is set and
                    // visibility is left alone.
                    if (mPagerAdapter != null) {
                        mMessageTextView.setVisibility(mPagerAdapter.getCount() == 0 ? View.VISIBLE : View.INVISIBLE);
                        mViewPager.setVisibility(mPagerAdapter.getCount() > 0 ? View.VISIBLE : View.INVISIBLE);
                    }
                } catch (Exception ex) {
                    // A body that is not JSON, or an unexpected field type, is only logged; the
                    // views stay as they were.
                    KLog.e(ex);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

            }
        });

    }

    public interface OnSiteListInteractionListener {
        void onLoginRequested();
        void onSiteSelected();
    }

    /**
     * Fails fast when the host activity lacks the listener. The site list is loaded here, before
     * onResume builds the first adapter from it.
     */
    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        if (context instanceof OnSiteListInteractionListener) {
            mListener = (OnSiteListInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }

        BeatDBHelper.getInstance().loadSiteList();
        // One receiver serves both URL-parsing actions and tells them apart by action name.
        BeatBroadcastManager.register(context,
                new String[]{"URL_PARSING_WILL_START_INTENT",
                             "URL_PARSING_DID_COMPLETE_INTENT"},
                mParsingReceiver);
        BeatBroadcastManager.register(context, "SITE_SELECT_INTENT", mSiteSelectionReceiver);
        BeatBroadcastManager.register(context, "SITE_DELETE_INTENT", mSiteDeleteReceiver);
        BeatBroadcastManager.register(context, "SITE_SYNC_COMPLETE_INTENT", mSiteSyncReceiver);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        // The receivers were registered with the activity in onAttach, so they are unregistered
        // only while that activity is still reachable.
        if (getActivity() != null) {
            BeatBroadcastManager.unregister(getActivity(),
                    new BroadcastReceiver[]{mParsingReceiver, mSiteSelectionReceiver, mSiteSyncReceiver, mSiteDeleteReceiver});
        }
    }

    /**
     * When URL parsing completes, it reloads the site list and refreshes the adapter, then shows
     * either the pager or the service message. When parsing starts, it only hides the message.
     */
    private final BroadcastReceiver mParsingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("URL_PARSING_DID_COMPLETE_INTENT")) {
                BeatDBHelper.getInstance().loadSiteList();

                Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // mPagerAdapter can still be null if parsing finishes before the first
                        // onResume; the count check then falls into the else branch and shows the
                        // pager.
                        if (mViewPager == null) return; // the view is gone when the lists replaced this fragment
                        if (mPagerAdapter != null) mPagerAdapter.notifyDataSetChanged();
                        if (mPagerAdapter != null && mPagerAdapter.getCount() == 0) {
                            fetchServiceMessage();
                            mViewPager.setVisibility(View.INVISIBLE);
                        } else {
                            mViewPager.setVisibility(View.VISIBLE);
                            mMessageTextView.setVisibility(View.INVISIBLE);
                        }
                    }
                });
            } else if (intent.getAction().equals("URL_PARSING_WILL_START_INTENT")) {
                Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        mMessageTextView.setVisibility(View.INVISIBLE);
                    }
                });
            }
        }
    };
}

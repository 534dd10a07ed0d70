/*
 * Binds a list of Lecture rows to an AdapterView through BaseAdapter: getView inflates or recycles
 * a row, then updateCell sets its content and buttons, and updateTheme colors it. The adapter
 * holds its own list; refresh replaces it and remove shrinks it, and both redraw. Row buttons look
 * up their lecture at click time: favorite taps go through BeatDBHelper, download taps queue work
 * with DownloadManager, and a tap on the progress ring asks before cancelling. Results and errors
 * go out through BeatBroadcastManager. Button visibility is set in order by the selected site's
 * LMSOption, then the download state, then login permission, and each later step can override the
 * earlier ones.
 */
package net.zenritra.beatplayer.lecture;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.selvevel.lib.log.KLog;

import java.util.ArrayList;
import java.util.List;

import net.zenritra.beatplayer.BeatDBHelper;
import net.zenritra.beatplayer.R;
import net.zenritra.beatplayer.common.BeatBroadcastManager;
import net.zenritra.beatplayer.common.NetworkUtil;
import net.zenritra.beatplayer.download.DownloadManager;
import net.zenritra.beatplayer.lecture.model.Lecture;
import net.zenritra.beatplayer.member.LoginManager;
import net.zenritra.beatplayer.site.SiteManager;
import net.zenritra.beatplayer.site.model.LMSOption;
import net.zenritra.beatplayer.site.model.Site;
import net.zenritra.beatplayer.theme.ThemeManager;

public class LectureAdapter extends BaseAdapter {
    /**
     * Used for inflating rows, reading string resources, building dialogs, sending broadcasts and
     * converting dimensions.
     */
    private Context mContext = null;

    /**
     * Holds the most recent cancel-download dialog, and each tap on a progress ring replaces it.
     */
    private SweetAlertDialog mAlert;

    /**
     * The adapter's own list; the constructor and refresh copy element references into it, so the
     * caller's list can change without affecting rows until refresh is called.
     */
    private List<Lecture> mDataSource = new ArrayList<Lecture>();

    /**
     * dataSource must not be null, since ArrayList.addAll throws NullPointerException on null.
     */
    public LectureAdapter(Context context, List<Lecture> dataSource) {
        mContext = context;
        mDataSource.addAll(dataSource);
    }

    /**
     * Returns the internal list itself, so edits made through it are not followed by
     * notifyDataSetChanged and the view redraws only when something else triggers it.
     */
    public List<Lecture> getCurrentList() {
        return mDataSource;
    }

    /**
     * Clearing first keeps rows from the old list from staying behind the new ones.
     */
    public void refresh(List<Lecture> dataSource) {
        mDataSource.clear();
        mDataSource.addAll(dataSource);
        notifyDataSetChanged();
    }

    /**
     * Removes only the first element equal to lecture; if none matches the list is unchanged but
     * the view is still told to redraw.
     */
    public void remove(Lecture lecture) {
        mDataSource.remove(lecture);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mDataSource.size();
    }

    @Override
    public Lecture getItem(int position) {
        return mDataSource.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so after refresh or remove the same id can point to a different
        // lecture.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Recycled rows are reused as they are, so updateCell must reset every visibility it might
        // have changed for an earlier row.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater
                    .inflate(R.layout.item_lecture_list, parent, false);
        }

        if (position < mDataSource.size()) {
            Lecture data = mDataSource.get(position);
            // updateCell runs first because it sets the favorite drawable with setImageResource,
            // and updateTheme then tints that new drawable; in the other order the tint would land
            // on the drawable about to be replaced.
            LectureAdapter.updateCell(this, data, convertView, position);
            LectureAdapter.updateTheme(this, data, convertView);
        }

        return convertView;
    }

    /**
     * Static and takes the adapter so its listeners can reach the private list and context. The
     * click listeners capture position, not the lecture, so a tap acts on whatever lecture is at
     * that index when the tap happens.
     */
    public static void updateCell(final LectureAdapter adapter, final Lecture data, View convertView, final int position) {

        //Favorite
        ImageView img = (ImageView) convertView.findViewById(R.id.favorite_image);

        if (data.isFavorite()) {
            img.setImageResource(R.mipmap.favorite_on);
        } else {
            img.setImageResource(R.mipmap.favorite_off);
        }

        TextView lectureView = (TextView) convertView.findViewById(R.id.lecture_name);
        lectureView.setText(data.getLectureName());

        // Starts from the local-file format and switches to the streaming format only when no
        // local file exists.
        String lectureTime = String.format(adapter.mContext.getString(R.string.local_file_time_format), data.getLectureTime());

        if (!data.hasLocalFile()) {
            lectureTime = String.format(adapter.mContext.getString(R.string.streaming_time_format), data.getLectureTime());
        }

        TextView timeView = (TextView) convertView.findViewById(R.id.lecture_length);

        timeView.setText(lectureTime);

        // With no selected site or no option, the length and the progress stay hidden, as an
        // option without those keys gives.
        LMSOption shownOption = SiteManager.getInstance().getSelectedSite() != null ? SiteManager.getInstance().getSelectedSite().getOption() : null;
        boolean mediaLengthVisible = shownOption != null && shownOption.getMediaLengthVisible();

        // INVISIBLE keeps the length's space in the layout, while the progress bar below uses GONE
        // and gives its space up.
        timeView.setVisibility(mediaLengthVisible?View.VISIBLE:View.INVISIBLE);

        boolean visible = shownOption != null && shownOption.getStudyProgressVisible();

        int progress = data.getStudyPercent();

        ProgressBar pv = (ProgressBar) convertView.findViewById(R.id.progress);

        pv.setProgress(progress);
        pv.setVisibility(visible ? View.VISIBLE : View.GONE);

        LinearLayout favLayout = (LinearLayout) convertView.findViewById(R.id.favorite);

        favLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Lecture lecture = adapter.mDataSource.get(position);

                // Flips the current state as 1 or 0: a favorite lecture yields 0, which the DB
                // call stores as unfavorited.
                int favorite = (!lecture.isFavorite() ? 1 : 0);

                boolean result = BeatDBHelper.getInstance().toggleFavorite(lecture, favorite);

                // The in-memory flag and the row change only after the database write reports
                // success, so a failed write leaves everything as it was.
                if (result) {
                    lecture.setFavorite(favorite);
                    adapter.notifyDataSetChanged();
                    BeatBroadcastManager.sendFavoriteBroadcast(adapter.mContext, lecture);
                }
            }
        });

        LinearLayout playLayout = (LinearLayout) convertView.findViewById(R.id.play);

        // Reset because a recycled row may have been hidden for an earlier lecture.
        playLayout.setVisibility(View.VISIBLE);

        // With no site or no option both stay true, so play is shown and download depends only on
        // whether a local file already exists.
        boolean hasStreaming = true;
        boolean hasDownload = true;

        Site site = SiteManager.getInstance().getSelectedSite();
        if (null != site) {
            LMSOption option = site.getOption();
            if (null != option) {
                // A local file can always be played; only streaming-only rows are blocked when the
                // site does not stream.
                if (!option.streamingSupported() && !data.hasLocalFile()) {
                    hasStreaming = false;
                }
                // Download needs site support and a non-empty URL; for example, supported
                // downloads with an empty URL give false.
                hasDownload = option.downloadSupported() && data.getDownloadUrl() != null && data.getDownloadUrl().length() > 0;
            }
        }

        if (!hasStreaming) {
            playLayout.setVisibility(View.INVISIBLE);
        }

        ImageView play_imageView = (ImageView)convertView.findViewById(R.id.play_imageView);
        // The play icon copies its layout's state at this point; later changes to playLayout are
        // not copied here.
        play_imageView.setVisibility(playLayout.getVisibility());

        //Download
        LinearLayout downLayout = (LinearLayout) convertView.findViewById(R.id.download);

        // The listener is set only when the button is shown; a recycled row whose button is GONE
        // keeps an old listener but cannot be tapped.
        if (!data.hasLocalFile() && hasDownload) {
            downLayout.setVisibility(View.VISIBLE);
            downLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Lecture lecture = adapter.mDataSource.get(position);
                    KLog.e(lecture.toString());
                    // Checked again at tap time because the lecture now at this position may not
                    // be the one drawn.
                    if (lecture.getDownloadUrl() == null || lecture.getDownloadUrl().length() <= 0) {
                        BeatBroadcastManager.sendErrorBroadcast(adapter.mContext, R.string.error_download_not_available);
                        return;
                    }

                    if (NetworkUtil.hasNetworkConnection(adapter.mContext)) {
                        String filePath = lecture.getLocalPath();
                        // With a null local path nothing starts and no error is sent.
                        if (filePath != null) {
                            DownloadManager.getInstance().startNewTask(lecture);
                        }
                    } else {
                        BeatBroadcastManager.sendErrorBroadcast(adapter.mContext, R.string.error_check_connection);
                    }

                }
            });
        } else {
            downLayout.setVisibility(View.GONE);
        }

        DonutProgress dp = (DonutProgress) convertView.findViewById(R.id.down_progress);

        // A download in progress or queued replaces both buttons with the progress ring.
        if (data.downloading() || DownloadManager.getInstance().isInDownloadQueue(data)) {
            dp.setVisibility(View.VISIBLE);
            playLayout.setVisibility(View.GONE);
            downLayout.setVisibility(View.GONE);
            dp.setProgress(data.downloadProgress());
            dp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    adapter.mAlert = new SweetAlertDialog(adapter.mContext, SweetAlertDialog.WARNING_TYPE)
                            .setTitleText(adapter.mContext.getString(R.string.alert_title_cancel_download))
                            .setConfirmText(adapter.mContext.getString(R.string.confirm))
                            .setCancelText(adapter.mContext.getString(R.string.cancel))
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                    // Cancels the captured lecture, not a position lookup, unlike
                                    // the other row listeners.
                                    DownloadManager.getInstance().cancelDownload(data);
                                    sDialog.dismiss();
                                }
                            });
                    adapter.mAlert.show();
                }
            });
        } else {
            dp.setVisibility(View.GONE);
            // Forcing VISIBLE undoes the earlier INVISIBLE, so the site checks are repeated; for
            // example, streaming off and no local file gives INVISIBLE at 305, VISIBLE here, then
            // INVISIBLE again below.
            playLayout.setVisibility(View.VISIBLE);

            if (site != null) {
                LMSOption option = site.getOption();
                if (option != null) {
                    if (!option.streamingSupported() && !data.hasLocalFile()) {
                        playLayout.setVisibility(View.INVISIBLE);
                    }
                    hasDownload = option.downloadSupported() && data.getDownloadUrl() != null && data.getDownloadUrl().length() > 0;

                }
            }

            if (!data.hasLocalFile() && hasDownload) {
                downLayout.setVisibility(View.VISIBLE);
            } else {
                downLayout.setVisibility(View.GONE);
            }
        }

        // Copies the download layout's final state from either branch above.
        ImageView download_imageView = (ImageView)convertView.findViewById(R.id.download_imageView);
        download_imageView.setVisibility(downLayout.getVisibility());

        // Runs last so it overrides everything before it; sample lectures stay usable without site
        // permission.
        if (!LoginManager.getInstance().hasCurrentSitePermission() && !data.isSample()) {
            play_imageView.setVisibility(View.GONE);
            playLayout.setVisibility(View.GONE);
            downLayout.setVisibility(View.GONE);
            download_imageView.setVisibility(View.GONE);
        }
    }

    /**
     * Sets fixed ring colors first and then lets ThemeManager values replace them where defined.
     */
    public static void updateTheme(LectureAdapter adapter, Lecture data, View convertView) {

        TextView name_textView = (TextView) convertView.findViewById(R.id.lecture_name);
        TextView lecture_length_textView = (TextView) convertView.findViewById(R.id.lecture_length);
        ImageView play_imageView = (ImageView) convertView.findViewById(R.id.play_imageView);
        ImageView down_imageView = (ImageView) convertView.findViewById(R.id.download_imageView);
        DonutProgress dp = (DonutProgress) convertView.findViewById(R.id.down_progress);
        ProgressBar pv = (ProgressBar) convertView.findViewById(R.id.progress);
        ImageView favorIcon = (ImageView) convertView.findViewById(R.id.favorite_image);

        // Converts 2 dp and 13 sp to pixels; at a density of 2.0 this gives 4 px strokes (2 px for
        // the unfinished part) and, at a scale of 2.0, 26 px text.
        int finished_stroke_width = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 2,
                adapter.mContext.getResources().getDisplayMetrics());
        int text_size = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, 13, adapter.mContext.getResources()
                        .getDisplayMetrics());

        dp.setFinishedStrokeWidth(finished_stroke_width);
        dp.setFinishedStrokeColor(Color.BLUE);
        dp.setUnfinishedStrokeWidth(finished_stroke_width / 2f);
        dp.setUnfinishedStrokeColor(Color.WHITE);
        dp.setTextColor(Color.WHITE);
        dp.setTextSize(text_size);

        play_imageView.getDrawable().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);

        name_textView.setTextColor(ThemeManager.getTextColor());
        // The name always takes the theme text color, while the length falls back to gray when
        // none is defined.
        if(ThemeManager.hasTextColor()){
            lecture_length_textView.setTextColor(ThemeManager.getTextColor());
        }else{
            lecture_length_textView.setTextColor(Color.GRAY);
        }

        // SRC_IN paints the icons solid in the accent color, keeping only their shape; without an
        // accent, MULTIPLY with the theme color keeps their shading. The progress bar takes the
        // accent with SRC_IN in both branches.
        if (ThemeManager.hasAccentColor()) {
            ColorFilter cf = new PorterDuffColorFilter(ThemeManager.getAccentColor(), PorterDuff.Mode.SRC_IN);
            down_imageView.getDrawable().setColorFilter(cf);
            play_imageView.getDrawable().setColorFilter(cf);
            dp.setFinishedStrokeColor(ThemeManager.getAccentColor());
            dp.setTextColor(ThemeManager.getAccentColor());
            pv.getProgressDrawable().setColorFilter(cf);
        } else {
            ColorFilter cf = new PorterDuffColorFilter(ThemeManager.getThemeColor(), PorterDuff.Mode.MULTIPLY);
            down_imageView.getDrawable().setColorFilter(cf);
            play_imageView.getDrawable().setColorFilter(cf);
            dp.setFinishedStrokeColor(ThemeManager.getAccentColor());
            dp.setTextColor(ThemeManager.getAccentColor());
            cf = new PorterDuffColorFilter(ThemeManager.getAccentColor(), PorterDuff.Mode.SRC_IN);
            pv.getProgressDrawable().setColorFilter(cf);
        }

        // Favorites take the accent and non-favorites the text color when those are defined; any
        // other case, such as a favorite with no accent color, falls back to the theme color.
        if (ThemeManager.hasAccentColor() && data.isFavorite()) {
            ColorFilter cf = new PorterDuffColorFilter(ThemeManager.getAccentColor(),
                    PorterDuff.Mode.MULTIPLY);
            favorIcon.getDrawable().setColorFilter(cf);
        } else if (ThemeManager.hasTextColor() && !data.isFavorite()) {
            ColorFilter cf = new PorterDuffColorFilter(ThemeManager.getTextColor(),
                    PorterDuff.Mode.MULTIPLY);
            favorIcon.getDrawable().setColorFilter(cf);
        }else{
            ColorFilter cf = new PorterDuffColorFilter(ThemeManager.getThemeColor(), PorterDuff.Mode.MULTIPLY);
            favorIcon.getDrawable().setColorFilter(cf);
        }

    }

}

package net.zenritra.beatplayer.player;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import net.zenritra.beatplayer.BeatDBHelper;
import net.zenritra.beatplayer.R;
import net.zenritra.beatplayer.bookmark.model.Bookmark;
import net.zenritra.beatplayer.common.Util;

/**
 * Cells follow BeatDBHelper's shared bookmark list, read live and in its order, because the
 * player's item listeners use the position as an index into that list.
 */
public class BookmarkAdapter extends BaseAdapter {
    private Context mContext;

    public BookmarkAdapter(Context context) {
        mContext = context;
    }

    @Override
    public int getCount() {
        return BeatDBHelper.getInstance().getBookmarkList().size();
    }

    @Override
    public Bookmark getItem(int position) {
        return BeatDBHelper.getInstance().getBookmarkList().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_bookmark, parent, false);
        }
        // The time is in seconds; formatTime takes milliseconds, as for the seek labels.
        TextView timeTextView = (TextView) convertView.findViewById(R.id.bookmark_time);
        timeTextView.setText(Util.formatTime((long) (getItem(position).getTime() * 1000), true, false));
        return convertView;
    }
}

package net.zenritra.beatplayer.site;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.zenritra.beatplayer.BeatDBHelper;
import net.zenritra.beatplayer.R;
import net.zenritra.beatplayer.common.BeatBroadcastManager;
import net.zenritra.beatplayer.common.FileManager;
import net.zenritra.beatplayer.site.model.Site;

/**
 * One page per site of BeatDBHelper's shared site list, copied when built and on
 * notifyDataSetChanged (the pager insists the count changes only then). A tap sends
 * "SITE_SELECT_INTENT" and a long press "SITE_DELETE_INTENT", each with the page's index into that
 * list as "pos".
 */
public class SitePagerAdapter extends PagerAdapter {
    private Context mContext;
    private List<Site> mSites = new ArrayList<>(BeatDBHelper.getInstance().getSiteList());

    public SitePagerAdapter(Context context) {
        mContext = context;
    }

    @Override
    public int getCount() {
        return mSites.size();
    }

    @Override
    public void notifyDataSetChanged() {
        mSites = new ArrayList<>(BeatDBHelper.getInstance().getSiteList());
        super.notifyDataSetChanged();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * Every page is rebuilt on notifyDataSetChanged, so pages always match the reloaded list.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        Site site = mSites.get(position);
        View page = LayoutInflater.from(mContext).inflate(R.layout.item_site_page, container, false);

        ImageView iconView = (ImageView) page.findViewById(R.id.site_icon);
        File iconFile = FileManager.getSiteIconFile(site);
        Bitmap icon = iconFile.exists() ? BitmapFactory.decodeFile(iconFile.getPath()) : null;
        if (icon != null) iconView.setImageBitmap(icon);
        else iconView.setImageResource(R.mipmap.sample_logo);
        ((TextView) page.findViewById(R.id.site_title)).setText(site.getSiteName());

        page.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                send("SITE_SELECT_INTENT", position);
            }
        });
        page.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                send("SITE_DELETE_INTENT", position);
                return true;
            }
        });

        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /**
     * A page left over from a longer list sends nothing, since the receivers index the list.
     */
    private void send(String action, int position) {
        if (position < getCount()) {
            Intent intent = new Intent(action);
            intent.putExtra("pos", position);
            BeatBroadcastManager.send(mContext, intent);
        }
    }
}

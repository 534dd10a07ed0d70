/*
 * List adapter that inflates item_course_list rows showing each course's name and formatted end
 * date, coloured through ThemeManager. getCount, getItem and getView all read BeatDBHelper's
 * filtered course list at the moment they are called, so what is shown follows that shared list.
 * refresh calls notifyDataSetChanged, and the list view then calls back into those methods to
 * redraw.
 */
package net.zenritra.beatplayer.course;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.zenritra.beatplayer.BeatDBHelper;
import net.zenritra.beatplayer.R;
import net.zenritra.beatplayer.course.model.Course;
import net.zenritra.beatplayer.theme.ThemeManager;

public class CourseAdapter extends BaseAdapter {
    private List<Course> mDataSource = new ArrayList<>();
    private Context mContext;

    public CourseAdapter(Context context, List<Course> itemList) {
        mContext = context;
        mDataSource.addAll(itemList);
    }

    /**
     * Replaces the held list and notifies the list view, which then re-queries getCount and
     * getView.
     */
    public void refresh(List<Course> itemList) {
        mDataSource.clear();
        mDataSource.addAll(itemList);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // The row count is the size of BeatDBHelper's filtered course list at call time.
        return BeatDBHelper.getInstance().getFilteredCourseList().size();
    }

    @Override
    public Course getItem(int position) {
        return BeatDBHelper.getInstance().getFilteredCourseList().get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the row position, so it does not follow a course when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A row is inflated only when the list view offers no recycled view; a recycled row's
        // fields are overwritten below.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_course_list, parent, false);
        }

        // Guards against a position past the end of the filtered list if it shrank after getCount.
        // Such a row is returned with its content left unchanged.
        if (position < BeatDBHelper.getInstance().getFilteredCourseList().size()) {
            Course course = BeatDBHelper.getInstance().getFilteredCourseList().get(position);
            TextView courseTextView = (TextView) convertView.findViewById(R.id.course_name);
            courseTextView.setText(course.getCourseName());
            courseTextView.setTextColor(ThemeManager.getTextColor());

            // The format string takes the course's end date string as its argument.
            String endDateFormat = mContext.getString(R.string.end_date_format);

            TextView endDateTextView = (TextView) convertView.findViewById(R.id.course_expire_date);
            endDateTextView.setText(String.format(endDateFormat, course.getEndDateString()));


            // Uses the theme text colour when one is set and gray otherwise.
            if(ThemeManager.hasTextColor()) endDateTextView.setTextColor(ThemeManager.getTextColor());
            else endDateTextView.setTextColor(Color.GRAY);

            ImageView nextImageView = (ImageView) convertView.findViewById(R.id.img_next);
            // The arrow icon is tinted only when a theme colour exists; otherwise its drawable is
            // left as it is.
            if(ThemeManager.hasTextColor()) nextImageView.getDrawable().setColorFilter(ThemeManager.getTextColor(), PorterDuff.Mode.SRC_IN);
        }

        return convertView;
    }

}

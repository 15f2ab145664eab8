/*
 * Builds five fixed menu rows, each a title string and an icon drawable, in the constructor from
 * resources, and feeds them to a list view. The list view asks getCount and getItem, then getView
 * inflates a row or reuses a recycled one and fills its two views from the Menu at that position.
 * The inner Menu reads its title through the adapter's context, so Menus can only be built after
 * mContext is set.
 */
package com.rallatro.basicapp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class MenuAdapter extends BaseAdapter {
    private Context mContext;
    private ArrayList<Menu> mMenus;

    public MenuAdapter(Context context) {
        mContext = context;

        // The order of these adds is the on-screen row order, and getItemId returns the position
        // as the id.
        mMenus = new ArrayList<Menu>();
        mMenus.add(new Menu(R.string.action_moreapps, R.drawable.ico_more_apps));
        mMenus.add(new Menu(R.string.action_rateus, R.drawable.ico_rate_us));
        mMenus.add(new Menu(R.string.action_share_app, R.drawable.ico_share_app));
        mMenus.add(new Menu(R.string.action_likeus, R.drawable.ico_like_us));
        mMenus.add(new Menu(R.string.action_followus, R.drawable.ico_follow_us));
    }

    public int getCount() {
        return mMenus.size();
    }

    public Object getItem(int position) {
        return mMenus.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    class ViewHolder {
        TextView titleTextView;
        ImageView iconImageView;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        // A null convertView means no recycled row exists, so one is inflated and its child views
        // cached in the tag; reused rows skip the findViewById lookups.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.row_menu, null);

            holder = new ViewHolder();
            holder.titleTextView = (TextView) convertView.findViewById(R.id.title_text);
            holder.iconImageView = (ImageView) convertView.findViewById(R.id.icon_image_view);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }


        Menu menu = (Menu) getItem(position);
        holder.titleTextView.setText(menu.title);
        holder.iconImageView.setImageResource(menu.resId);
        return convertView;

    }

    public class Menu {
        public String title;
        public int resId;

        /**
         * The constructor is private, so only the adapter creates entries; the title resource id
         * is turned into text at once.
         */
        private Menu(int title, int resId) {
            this.title = mContext.getResources().getString(title);
            this.resId = resId;
        }
    }

}

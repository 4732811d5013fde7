/*
 * Pages a fixed list of ImageViews through a ViewPager, adding each view to the pager when it is
 * needed and removing it when it scrolls away.
 */
package com.privolor.fan.iminicams.adapter;

import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

public class ImagePagerAdapter extends PagerAdapter {

    List<ImageView> pages;

    public ImagePagerAdapter(List<ImageView> imagePages) {
        this.pages = imagePages;
    }

    @Override
    public int getCount() {
        Log.e("pageradapter", "getCount");
        return pages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removing the view here frees it of its parent, so instantiateItem can add the same view
        // again later.
        container.removeView((View) object);
        Log.e("pageradapter", "destroyItem" + position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        container.addView(pages.get(position));
        Log.e("pageradapter", "instantiateItem" + position);
        // Every page built here carries this tag, so getItemPosition reports it as gone, and a
        // notifyDataSetChanged makes the pager destroy and rebuild it.
        pages.get(position).setTag("init");
        return pages.get(position);
    }

    /**
     * 如果返回值设置POSITION_NONE,则一直刷新，如果是POSITION_UNCHANGED则只执行一次
     */
    @Override
    public int getItemPosition(Object object) {
        return ((View) object).getTag().equals("init") ? POSITION_NONE : POSITION_UNCHANGED;
    }
}

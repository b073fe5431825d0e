/*
 * An article list adapter that keeps two references: list, the rows shown, and completeList, the
 * full set. Both start as the caller's own list object, so add, addAll and clear change that list
 * directly. ArticleFilter matches titles against completeList by case-insensitive prefix and
 * points list at the result, after which getItem, getCount and getView work on the filtered copy.
 * getView inflates a fresh row each time and fills it with title, synopsis, cloud id and an image
 * read from app storage.
 */
package com.fendavan.data;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendavan.PWApplication;
import com.fendavan.bow.R;
import com.fendavan.utils.PWUiUtils;

import java.util.ArrayList;

public class PWArticleAdapter extends ArrayAdapter<PWArticle> implements Filterable {

    private static final String TAG = "PWArticleAdapter";

    /**
     * Held only while the empty-prefix branch of the filter reads completeList.
     */
    private final Object mLock = new Object();
    /**
     * The rows currently shown; after a non-empty filter it is a new list, not completeList.
     */
    private ArrayList<PWArticle> list = null;
    private ArrayList<PWArticle> completeList = null;
    private ArticleFilter aFilter;
    protected PWApplication pwApp;

    private Activity context;

    /**
     * The caller's list is kept, not copied, and is also what the base ArrayAdapter stores.
     */
    public PWArticleAdapter(Activity context, int layout, ArrayList<PWArticle> list) {
        super(context, layout, list);
        this.list = list;
        this.context = context;
        completeList = list;
        pwApp = (PWApplication)context.getApplication();

    }

    @Override
    public PWArticle getItem(int position) {
        return list.get(position);
    }

    /**
     * Acts on list only, so once a filter has replaced list the new item does not reach
     * completeList.
     */
    @Override
    public void add(PWArticle object) {
        list.add(object);
        notifyDataSetChanged();
    }

    /**
     * Replaces rather than appends: a list of 3 given a collection of 2 ends with 2 rows; if
     * collection is list itself, clear empties it first and nothing is left.
     */
    public void addAll(ArrayList<PWArticle> collection) {
        list.clear();
        list.addAll(collection);
        notifyDataSetChanged();
    }

    @Override
    public boolean isEmpty() {
        return list.isEmpty();
    }

    /**
     * Removes from the shown list and from the complete one; super.remove notifies afterwards.
     */
    @Override
    public void remove(PWArticle object) {
        // When no filter is active both names refer to one list, and removing from it here as well
        // would drop a second equal item.
        if (list != completeList) {
            list.remove(object);
        }
        super.remove(object);
    }

    @Override
    public void clear() {
        list.clear();
        notifyDataSetChanged();
    }

    @Override
    public void insert(PWArticle object, int index) {
        // Goes to the base adapter, which inserts into the caller's original list.
        super.insert(object, index);
    }

    /**
     * The recycled view argument is ignored; every call inflates a new row.
     */
    @Override
    public View getView(int position, View view, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View rowView = inflater.inflate(R.layout.list_row, null);
        rowView.setBackgroundColor(Color.WHITE);

        TextView textView = (TextView) rowView.findViewById(R.id.title);
        textView.setText(list.get(position).getTitle());
        textView.setTextColor(Color.BLUE);

        TextView synTextView = (TextView) rowView.findViewById(R.id.synopsis);
        synTextView.setText(list.get(position).getSynopsis());
        synTextView.setTextColor(Color.BLACK);
        TextView articleIdTextView = (TextView) rowView.findViewById(R.id.articleId);
        articleIdTextView.setText(list.get(position).getCloudId());

        ImageView imageView = (ImageView) rowView.findViewById(R.id.artIcon);
        // On honeycomb tablets in portrait the row shows the title only, with padding adjusted.
        if (PWUiUtils.isHoneycombTablet(this.context)) {
            // Synopsis and image are hidden on honeycomb tablets in portrait
            if (this.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                textView.setPadding(20, 5, 10, 5);
                synTextView.setVisibility(View.GONE);
                imageView.setVisibility(View.GONE);
            }
        }

        PWArticle article = list.get(position);

        // Rows whose image value is null or empty keep the layout's default image.
        if (article.getImageUrl() != null && article.getImageUrl().length() > 0) {
            // Only locally stored images are loaded
            String imagePath = list.get(position).getImageUrl();
            Bitmap bmImg = null;
            // A value containing "http" anywhere is skipped; otherwise "thumb.jpg" with type
            // "news" loads <filesDir>/articles/news/thumb.jpg, and decodeFile returns null when
            // the file is missing.
            if (!imagePath.contains("http")) {
                bmImg = BitmapFactory.decodeFile(this.context.getFilesDir() + "/articles/" + list.get(position).getArticleType() + "/" + list.get(position).getImageUrl());
            }
            if (bmImg !=  null)
                imageView.setImageBitmap(bmImg);
        }

        return rowView;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Counts list, so after filtering it reports the filtered size.
        return list.size();
    }



    // Overriding the filtering method so I can write my own.
    @Override
    public Filter getFilter() {
        // One filter instance is created on first request and reused afterwards.
        if (aFilter == null)
            aFilter = new ArticleFilter();
        return aFilter;
    }

    private class ArticleFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();

            // If the constraint is null or is empty, return the complete list.
            if (prefix == null || prefix.length() == 0) {
                synchronized (mLock) {
				// An empty prefix hands back the completeList object itself, so publishResults
				// makes list and completeList the same again.
				results.values = completeList;
					results.count = completeList.size();
				}
				
				
            } else {

                // Both prefix and titles are lowercased, so matching ignores case.
                final String prefixString = prefix.toString().toLowerCase();

                // The filter always starts from completeList, so a shorter prefix brings back
                // items that a longer one dropped.
                final ArrayList<PWArticle> items = completeList;

                final int count = items.size();

                final ArrayList<PWArticle> newItems = new ArrayList<PWArticle>(count);
                for (int i = 0; i < count; i++) {
                    final PWArticle pwArticle = items.get(i);
                    final String itemName = pwArticle.getTitle().toLowerCase();

                    // Matches only at the start: "mar" keeps "Market report" but not "Stock
                    // market".
                    if (itemName.startsWith(prefixString)) {
                        newItems.add(pwArticle);
                    } 
                }
                results.values = newItems;
                results.count = newItems.size();



            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults filterResults) {
            // Replaces what the adapter shows; a result of zero rows invalidates the data set
            // instead of just signalling a change.
            list = (ArrayList) filterResults.values;
            if (filterResults.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }

}

/*
 * Binds a list of Video results to rows showing a Picasso-loaded thumbnail, the title, the
 * duration and the statistics, reusing recycled row views. Binding the last row also asks the
 * hosting MainActivity to search for more results once the list holds at least
 * API_VALUE_MAX_RESULTS_PER_PAGE items.
 */
package com.raltetix.yoump34.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltetix.yoump34.MainActivity;
import com.raltetix.yoump34.models.Video;
import com.raltetix.yoump34.utils.ConstantHolder;
import com.raltetix.yoump34.utils.Utils;
import com.zaldelor.umg34.R;
import com.squareup.picasso.Picasso;

import java.util.List;

public class SearchResultListAdapter extends ArrayAdapter<Video> implements ConstantHolder {
	private Context context;
	private int layoutResourceId;
	/**
	 * The same list handed to ArrayAdapter; getView reads rows from it directly.
	 */
	private List<Video> videoList;

	public SearchResultListAdapter(Context context, int layoutResourceId, List<Video> videoList) {
		super(context, layoutResourceId, videoList);
		this.context = context;
		this.layoutResourceId = layoutResourceId;
		this.videoList = videoList;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// The context must be a MainActivity, or this cast throws for every row.
		MainActivity mainActivity = (MainActivity)context;

		Utils.logVerbose("position == getCount() - 1 => " + (position == (getCount() - 1)) + " | " + position + " | " + getCount());
		Utils.logVerbose("videoList.size() >= API_VALUE_MAX_RESULTS_PER_PAGE => " + (videoList.size() >= API_VALUE_MAX_RESULTS_PER_PAGE) + " | " + videoList.size());

		// Example: with 25 rows, binding position 24 requests more results only if the list has
		// reached the page size. This fires each time the last row is bound, not just once.
		if (position == (getCount() - 1) && videoList.size() >= API_VALUE_MAX_RESULTS_PER_PAGE) {
			//search more videos
			mainActivity.searchInBackground(true);
		}

		View v = convertView;

		if (v == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflating with a null parent means the layout parameters of the row's root element
			// from XML are not applied.
			v = inflater.inflate(layoutResourceId, null);
		}

		Video video = videoList.get(position);

		ImageView imageView = (ImageView) v.findViewById(R.id.imageViewVideo);
		if (video.getImgUrl() != null) {
			// Picasso loads asynchronously and sets the image on the view when it arrives.
			Picasso.with(context).load(video.getImgUrl()).into(imageView);
		}

		((TextView) v.findViewById(R.id.textViewTitle)).setText(video.getTitle());	//video title
		((TextView) v.findViewById(R.id.textViewVideoDuration)).setText(video.getDuration());	//video duration
		((TextView) v.findViewById(R.id.textViewDesc)).setText(video.getStatistics());	//video statistics

		return v;
	}
	
}

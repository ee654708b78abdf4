/*
 * Adapter that draws each Leaderboard entry as a numbered name line, a details line built from
 * string-resource labels, and an avatar downloaded in the background for each row. updateLeaders
 * swaps in a new list and notifies the ListView. getCount, getItem and getid all index that same
 * list.
 */
package com.dorsafen.assassin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.List;

public class LeaderboardAdapter extends BaseAdapter  {
	
	/**
	 * Starts as an empty immutable list, so getCount is 0 until updateLeaders runs; updateLeaders
	 * stores the caller's list reference.
	 */
	private List<Leaderboard> Leaderboard = Collections.emptyList();
		
	private final Context context;
	
	public LeaderboardAdapter(Context context) {
		this.context = context;
	}

	public void updateLeaders(List<Leaderboard> Leaderboard) {
		this.Leaderboard = Leaderboard;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return Leaderboard.size();
	}
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// A recycled row view is reused as is; a new one is inflated only when none is passed in.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.list_leaderboard, parent, false);
		}

		TextView player = (TextView) convertView.findViewById(R.id.player);
		TextView details = (TextView) convertView.findViewById(R.id.details);
		
		// The rank shown is position + 1, so position 0 is drawn as "1. " followed by the name.
		Leaderboard leader = (Leaderboard) getItem(position);

		//player
		player.setText(String.valueOf(position+1) + ". " + leader.getname_());

		//details
		Context c = parent.getContext();
		String lvlpattern = c.getResources().getString(R.string.lead_det_lvl);
		String exppattern = c.getResources().getString(R.string.lead_det_exp);
		String kdpattern = c.getResources().getString(R.string.lead_det_kdratio);
		// Example: level "5", experience "1200", kills "10" and deaths "3" give the level label,
		// 5, the experience label, 1200, then the ratio label followed by "10/3".
		details.setText(lvlpattern + " " + leader.getlevel_() + " - " + exppattern + " " + leader.getexp_() + " - " + kdpattern + " " + leader.getkills_() + "/" + leader.getdeath_());
	
		// The avatar URL is the servername resource plus the row's dbid, and every getView call
		// starts a new download.
		String url = "http://" + c.getResources().getString(R.string.servername) + "/get_avatar.php?userid=" + leader.getid_();
	    new DownloadImageTask((ImageView) convertView.findViewById(R.id.iavatar)).execute(url);
		
	    details.setSelected(true);
	    details.requestFocus();
	    
		return convertView;
	    
	}
	
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
	    
		ImageView bmImage;

	    public DownloadImageTask(ImageView bmImage) {
	        this.bmImage = bmImage;
	    }

	    /**
	     * Returns null on any failure, and onPostExecute then calls setImageBitmap(null), which
	     * leaves the view with no image.
	     */
	    protected Bitmap doInBackground(String... urls) {
	        String urldisplay = urls[0];
	        Bitmap mIcon11 = null;
	        try {
	            InputStream in = new URL(urldisplay).openStream();
	            mIcon11 = BitmapFactory.decodeStream(in);
	        } catch (Exception e) {
	            e.printStackTrace();
	        }

	        return mIcon11;
	    }

	    protected void onPostExecute(Bitmap result) {
	        bmImage.setImageBitmap(result);
	    }
	    
	}

	@Override
	public Object getItem(int position) {
		return Leaderboard.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is simply the position.
		return position;
	}

	public String getid(int position) {		
		return Leaderboard.get(position).getid_();
	}

	
}

package com.cyvivio.view.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvivio.bplog.R;

/**
 * Holds the child views of one reading row. The public fields are set by whoever inflates the row.
 * The three private views are found on first use.
 */
public final class ReadingHolder {
	private ImageView commentIndicator;
	private TextView plsValue, wghValue;
	
	public ImageView statusIndicator;
	public TextView weightUnitText, dateTimeText, siteText, bpText, positionText;
	public final View itemView;
	public int rowIndex;

	public ReadingHolder(View itemView) {
		this.itemView = itemView;
	}
	
	/**
	 * Get the comment indicator view
	 * 
	 * @return Comment indicator view
	 */
	public final ImageView getCommentIndicator() {
		// Looked up once and cached. A null lookup is not cached, so the next call searches again.
		if (commentIndicator == null) {
			commentIndicator = (ImageView) itemView.findViewById(R.id.CommentIndicator);
		}
		
		return commentIndicator;
	}
	
	/**
	 * Get the pulse text view
	 * 
	 * @return Pulse text view
	 */
	public final TextView getPlsValue() { 
		if (plsValue == null) {
			plsValue = (TextView) itemView.findViewById(R.id.lb_plsvalue);
		}
		
		return plsValue;
	}
	
	/**
	 * Get the weight text view
	 * 
	 * @return Weight text view
	 */
	public final TextView getWghValue() { 
		if (wghValue == null) {
			wghValue = (TextView) itemView.findViewById(R.id.lb_wghvalue);
		}
		
		return wghValue;
	}
}

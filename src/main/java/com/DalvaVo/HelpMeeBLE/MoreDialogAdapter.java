/*
 * Fills a list view with label rows, pairing each label with the icon at the same position in a
 * fixed five-entry drawable array. getView reuses recycled rows through a ViewHolder stored as the
 * view's tag, so a row's child views are looked up only once.
 */
package com.DalvaVo.HelpMeeBLE;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class MoreDialogAdapter extends BaseAdapter {

	private  LayoutInflater minflater = null;
	private Context myContext = null;
	private Intent mIntent = null;
	private String[] mStrMoreDialog = null;
	
	/**
	 * Indexed by row position, so the label array passed in must have at most five entries; a
	 * sixth row would read past this array.
	 */
	private  int[] ImgMoreDialogIcon = {
			  R.drawable.question_more_icon,
			  R.drawable.facebook_more_icon,
			  R.drawable.cooperation_more_icon,
			  R.drawable.dalvavo_more_icon,
			  R.drawable.share_icon
		};
	
	public MoreDialogAdapter(Context  mContext,String[] StrMoreDialog)
	{
		myContext = mContext;
		minflater = LayoutInflater.from(mContext);
		mStrMoreDialog = StrMoreDialog;
	}
	public int getCount() {
		return mStrMoreDialog.length ;
	}

	/**
	 * Both methods return the same value for every row, so click handlers must work from the
	 * position alone.
	 */
	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		//撰写 Item 布局
		ViewHolder Holder = null;

			if (convertView == null) {
				Holder = new ViewHolder();					
				convertView = minflater.inflate(R.layout.add_dialog_contactslist, null);   

				Holder.tv_Add_MoreDialogContext = (TextView) convertView.findViewById(R.id.tv_Add_ContactslistDialogContext);
				Holder.img_Add_MoreDialogIcon = (ImageView) convertView.findViewById(R.id.img_Add_ContactslistDialogIcon);

				convertView.setTag(Holder);
			} else {
				Holder = (ViewHolder) convertView.getTag();
			}
			Holder.tv_Add_MoreDialogContext.setText(mStrMoreDialog [position]);
			Holder.img_Add_MoreDialogIcon.setImageResource(ImgMoreDialogIcon [position]);
			return convertView;
		}

		class ViewHolder {
			TextView tv_Add_MoreDialogContext;
			ImageView img_Add_MoreDialogIcon;
		}


}

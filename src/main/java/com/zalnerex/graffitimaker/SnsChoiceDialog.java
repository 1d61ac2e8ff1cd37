/*
 * Lets the user pick a share target from a two-entry list dialog, then chains into a size dialog
 * before sharing. show records the layout in mLayout and builds the list. A tap runs selectItem,
 * which opens SizeChoiceDialog. Its callback renders the layout to a bitmap of the chosen size,
 * stores it on the app object and switches on the tapped entry's text id to call the matching
 * wrapper. mLayout must be set by show before any size callback reads it.
 */
package com.zalnerex.graffitimaker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class SnsChoiceDialog implements DialogInterface.OnClickListener
{
	public interface OnCompleteListener
	{
		public void onComplete();
	}

	private LatterLayout mLayout;
	private BaseActivity mActivity;
	public SnsChoiceDialog(BaseActivity activity)
	{
		mActivity = activity;
	}

	public void show(LatterLayout layout)
	{
		show(layout, null);
	}

	public void show(LatterLayout layout, final OnCompleteListener listener)
	{
		mLayout = layout;

		// Row order fixes the meaning of which in the click handler: 0 is the twitter entry and 1
		// the facebook entry. The text id doubles as the key that selectItem switches on.
		final ListItemInfo[] items = {
			new ListItemInfo(R.drawable.twitter_btn, R.string.twitter),
			new ListItemInfo(R.drawable.facebook_btn, R.string.facebook),
		};

		// getView below inflates its own row layout, so it does not use the -1 resource id.
		ListAdapter adapter = new ListAdapter(mActivity, -1, items);


		new AlertDialog.Builder(mActivity)
			.setTitle(R.string.dialog_title_sns)
			.setAdapter(adapter, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						selectItem(items[which].nTextId);

						// onComplete fires as soon as the size dialog is opened, before a size is
						// picked or anything is shared.
						if(listener != null)
						{
							listener.onComplete();
						}
					}
				})
			.show();
	}

	private void selectItem(final int nResId)
	{
		SizeChoiceDialog dialog = new SizeChoiceDialog(mActivity);
		dialog.show(mLayout, new SizeChoiceDialog.OnSizeChoiceListener()
				{
					public void onChoice(int nWidth, int nHeight)
					{
						Bitmap bmp = mLayout.getBitmap(nWidth, nHeight);

						// The bitmap is stored before the switch, so it is set whichever target
						// was tapped.
						mActivity.getApp().setEditableBitmap(bmp);

						switch(nResId)
						{
						case R.string.twitter:
							selectTwitter(bmp);
							break;

						case R.string.facebook:
							selectFacebook(bmp);
							break;
						}
					}
				});

	}

	private void selectTwitter(Bitmap bmp)
	{
		TwitterWrapper.share(mActivity, bmp);
	}

	private void selectFacebook(Bitmap bmp)
	{
		// When photo sharing is not available, an install prompt is shown instead of sharing.
		if(FacebookWrapper.canSharePhoto())
		{
			FacebookWrapper.sharePhoto(mActivity, bmp);
		}
		else
		{
			FacebookWrapper.alertInstall(mActivity);
		}
	}

	public void onClick(DialogInterface dialog, int which)
	{
	}

	private class ListItemInfo
	{
		public int nImgId;
		public int nTextId;

		public ListItemInfo(int nImgId, int nTextId)
		{
			this.nImgId = nImgId;
			this.nTextId = nTextId;
		}
	}

	private static class ListAdapter extends ArrayAdapter<ListItemInfo> implements android.widget.ListAdapter
	{
		private LayoutInflater mInflater;

		public ListAdapter(Context context, int nTextResId, ListItemInfo[] items)
		{
			super(context, nTextResId, items);

			mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public View getView(int nPos, View cvView, ViewGroup parent)
		{
			View v = cvView;
			// A row is inflated only when no recycled view is offered; a reused row is refilled
			// with this position's icon and text below.
			if(v == null)
			{
				// レイアウト生成
				v = mInflater.inflate(R.layout.snschoiceitem, null);
			}

			ListItemInfo info = getItem(nPos);

			ImageView img = (ImageView)(v.findViewById(R.id.snschoice_image));
			img.setImageResource(info.nImgId);

			TextView text = (TextView)(v.findViewById(R.id.snschoice_text));
			text.setText(info.nTextId);

			return v;
		}
	}
}

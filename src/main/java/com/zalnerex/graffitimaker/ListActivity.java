/*
 * Shows the saved LatterData entries as a thumbnail grid and lets the user open one, return it to
 * the caller, save it to the gallery, post it, or delete several. An int mode, taken from the
 * intent extra or picked in the long-press menu, decides what a tap on a cell does, and back
 * leaves a temporary mode before it leaves the screen. DataAdapter holds the array loaded in
 * onStart plus a parallel array of check flags, and hands each visible cell to
 * ThumbnailLoadThread, which decodes thumbnails off the UI thread and posts them back through a
 * Handler. onStop empties the adapter and stops that worker, so each onStart reloads the list and
 * starts a new worker.
 */
package com.zalnerex.graffitimaker;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;

import java.util.ArrayList;
import java.util.HashSet;

public class ListActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	
	/**
	 * The private modes are entered only through openMenu or back; MODE_MY_COLOR is public so
	 * callers can pass it as EXTRA_MODE, and in that mode a tap returns the entry's JSON as the
	 * result.
	 */
	private static final int MODE_NORMAL = 0;
	private static final int MODE_GALLERY = 1;
	private static final int MODE_SNS = 2;
	private static final int MODE_DELETE = 3;
	
	public static final int MODE_MY_COLOR = 4;
	public static final String EXTRA_SELECT_ONLY = "select_only";
	public static final String EXTRA_MODE = "mode";
	public static final String EXTRA_JSON = "json";
	public static final String EXTRA_INPUTTEXT = "inputtext";

	/**
	 * One LatterLayout is reused by createLayout for every export; selectGallery replaces it with
	 * a fresh one before each save.
	 */
	private LatterLayout mLayout;
	private DataAdapter mAdapter = null;
	private int mMode;
	private AdView mAdView;

	private ConsentInformation consentInformation;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		mLayout = new LatterLayout(this);
		this.consentInformation = UserMessagingPlatform.getConsentInformation(this);
		setContentView(R.layout.list);
		
		((Button)findViewById(R.id.list_btn_select)).setOnClickListener(this);
		mAdapter = new DataAdapter();
		((GridView)findViewById(R.id.list_datalist)).setOnItemClickListener(this);
		((GridView)findViewById(R.id.list_datalist)).setOnItemLongClickListener(this);

		Intent intent = this.getIntent();
		// Without EXTRA_MODE the screen starts in MODE_NORMAL.
		setMode(intent.getIntExtra(EXTRA_MODE, MODE_NORMAL));
		
		// Cleared here and set again only in onItemClick, so the app's editable data holds just an
		// entry picked on this screen.
		getApp().setEditableData(null);

		MobileAds.initialize(this.getApplicationContext());

		// The banner is requested only when consent allows ads, but its container is shown or
		// hidden separately below, by LimitChecker alone.
		if (this.consentInformation.canRequestAds()) {
			mAdView = this.findViewById(R.id.ad);
			AdRequest adRequest = new AdRequest.Builder().build();
			mAdView.loadAd(adRequest);
		}

		if (LimitChecker.isLatterCountExpand(this)) {
			this.findViewById(R.id.ad_parent).setVisibility(View.GONE);
		} else {
			this.findViewById(R.id.ad_parent).setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onStart() {
		
		super.onStart();
		
		updateList();
	}
	
	@Override
	public void onStop() {
		
		super.onStop();
		
		// Drops the array, clears every bitmap handed to a cell and stops the loader thread;
		// onStart rebuilds all of it through updateList.
		mAdapter.clearDataList();
		System.gc();
	}
	
	@Override
	public void onBackPressed() {
		
		// In gallery, SNS or delete mode, back returns to MODE_NORMAL instead of closing the
		// screen.
		if (mMode == MODE_NORMAL || mMode == MODE_MY_COLOR) {
			super.onBackPressed();
		} else {
			setMode(MODE_NORMAL);
		}
	}
	
	@Override
	public boolean dispatchKeyEvent(final KeyEvent event) {
		
		// Opens the menu on release of the menu key and still passes the event on.
		if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
			openMenu();
		}
		
		return super.dispatchKeyEvent(event);
	}
	
	@Override
	public void onClick(final View v) {
		
		int id = v.getId();
		if (id == R.id.list_btn_select) {
			if (mMode == MODE_DELETE) {
				selectDelete();
			}
		}
	}

	private void updateList() {

		// Reads all entries from storage on each call; with none, the adapter is not filled and
		// the dialog's only button goes back to TopActivity, with CLEAR_TOP removing the screens
		// above it.
		LatterData[] list = LatterData.getLatterData(this);
		
		if (list.length == 0) {
			
			new AlertDialog.Builder(this).setMessage(getString(R.string.blackbook_empty_and_return_top)).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					
					Intent intent = new Intent(ListActivity.this, TopActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			}).show();
		} else {
			
			// setDataList needs at least one entry, which this branch guarantees; setting the
			// adapter again makes the grid rebuild its cells.
			mAdapter.setDataList(list);
			
			((GridView)findViewById(R.id.list_datalist)).setAdapter(mAdapter);
		}
	}
	
	private void selectGallery(final LatterData data) {
		
		// 画像保存
		mLayout = new LatterLayout(this);
		// The wait dialog goes up before the layout is built on a worker thread; it is dismissed
		// only in the save listener's onComplete.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
				getApp().showWaitDialog(ListActivity.this);
			}
		});
		new Thread() {
			
			@Override
			public void run() {
				
				final LatterLayout layout = createLayout(data);
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						
						// The save dialog touches views, so it is created back on the UI thread
						// once the layout is filled.
						SaveDialog dialog = new SaveDialog(ListActivity.this);
						dialog.saveGraffitiToGallery(layout, new SaveDialog.OnGarallyCompleteListener() {
							
							@Override
							public void onComplete() {
								
								setMode(MODE_NORMAL);
								getApp().dismissWaitDialog();
							}
						});
					}
				});
			}
		}.start();
	}

	private void selectSns(final LatterData data) {
		
		// SNS投稿
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				getApp().showWaitDialog(ListActivity.this);
			}
		});
		new Thread() {

			@Override
			public void run() {
				
				final LatterLayout layout = createLayout(data);
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						
						// The wait dialog is dismissed before the choice dialog appears and again
						// in onComplete.
						getApp().dismissWaitDialog();
						SnsChoiceDialog dialog = new SnsChoiceDialog(ListActivity.this);
						dialog.show(layout, new SnsChoiceDialog.OnCompleteListener() {
							
							@Override
							public void onComplete() {
								
								setMode(MODE_NORMAL);
								getApp().dismissWaitDialog();
							}
						});
					}
				});
			}
		}.start();
	}
	
	private void selectDelete() {
		
		// Only entries whose check flag is set are collected; with none, the user is told how to
		// select and nothing is deleted.
		final LatterData[] list = mAdapter.getCheckItem();
		
		if (list.length == 0) {
			new AlertDialog.Builder(this).setMessage(R.string.announce_delete).setPositiveButton(R.string.ok, null).show();
			return;
		}
		
		final String message;
		// For example, three checked entries give check_deleteN formatted with 3, while one entry
		// uses check_delete1 with no count.
		if (list.length == 1) {
			message = String.format(getString(R.string.check_delete1));
		} else {
			message = String.format(getString(R.string.check_deleteN), list.length);
		}
		
		new AlertDialog.Builder(this).setTitle(R.string.check_title).setMessage(message).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				
				// After deleting, MODE_NORMAL hides the checkboxes and resets the flags, then
				// updateList reloads from storage, which shows the return dialog if nothing is
				// left.
				LatterData.deleteLatterData(ListActivity.this, list);
				setMode(MODE_NORMAL);
				updateList();
				Toast.makeText(ListActivity.this, R.string.delete_complete, Toast.LENGTH_SHORT).show();
			}
		}).setNegativeButton(R.string.cancel, null).show();
	}
	
	private void openMenu() {
		
		// No menu while checkboxes show or while any mode other than MODE_NORMAL is active, so a
		// second choice cannot be stacked on a pending one.
		if (mAdapter.getCheckModeEnable()) {
			return;
		}
		
		if (mMode != MODE_NORMAL) {
			return;
		}
		
		new AlertDialog.Builder(this).setTitle(R.string.please_select).setItems(new String[] {
			getString(R.string.save_to_gallery), getString(R.string.post_to_sns), getString(R.string.delete)
		}, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				// The item index maps straight to the mode: picking the second item, 1, enters
				// MODE_SNS.
				switch (which) {
					case 0:	setMode(MODE_GALLERY);	break;
					case 1: setMode(MODE_SNS);		break;
					case 2: setMode(MODE_DELETE);	break;
				}
			}
		}).show();
	}
	
	private void setMode(final int mode) {

		mMode = mode;
		
		// Gallery and SNS only change the prompt text, and MODE_MY_COLOR matches no case, so only
		// mMode changes; delete shows checkboxes and the select button relabelled as delete.
		switch (mode) {
			case MODE_NORMAL:
				setSelectModeEnable(false);
				findViewById(R.id.list_text_title).setVisibility(View.GONE);
				break;
			case MODE_GALLERY:
				findViewById(R.id.list_text_title).setVisibility(View.VISIBLE);
				((TextView)findViewById(R.id.list_text_title)).setText(R.string.please_select_gallery);
				break;
			case MODE_SNS:
				findViewById(R.id.list_text_title).setVisibility(View.VISIBLE);
				((TextView)findViewById(R.id.list_text_title)).setText(R.string.please_select_sns);
				break;
			case MODE_DELETE:
				setSelectModeEnable(true, false);
				((Button)findViewById(R.id.list_btn_select)).setText(R.string.delete);
				break;
		}
	}
	
	private LatterLayout createLayout(final LatterData item) {
		
		// Fills the shared mLayout from the entry's JSON and returns that same object, so each
		// call overwrites the previous result.
		mLayout.setJSON(item.json, true);

		return mLayout;
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		
		// The tag is the LatterData that getView stored on this recycled cell, not an index.
		LatterData data = (LatterData)view.getTag();

		switch (mMode) {
			case MODE_GALLERY:	selectGallery(data);	break;
			case MODE_SNS:		selectSns(data);		break;
			case MODE_MY_COLOR:
				Intent intent = new Intent();
				intent.putExtra(EXTRA_JSON, data.json.toString());
				this.setResult(Activity.RESULT_OK, intent);
				this.finish();
				break;
			default:
				getApp().setEditableData(data);
				Bundle extra = this.getIntent().getExtras();
				// With EXTRA_SELECT_ONLY the chosen entry is only left in the app for the caller;
				// otherwise the editor opens on it.
				if (extra != null && extra.getBoolean(EXTRA_SELECT_ONLY)) {
					this.finish();
				} else {
					startActivity(new Intent(ListActivity.this, CreateActivity.class));
				}
				break;
		}
	}

	@Override
	public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		
		openMenu();
		
		// Returning true consumes the long press, so no item click follows it.
		return true;
	}
	
	public void setSelectModeEnable(final boolean enable) {
		
		setSelectModeEnable(enable, false);
	}
	
	public void setSelectModeEnable(final boolean enable, final boolean single) {
		
		// Setting the adapter again redraws every cell so the checkbox visibility matches the new
		// state.
		findViewById(R.id.list_btn_select).setVisibility(enable ? View.VISIBLE : View.GONE);
		mAdapter.setCheckModeEnable(enable, single);
		((GridView)findViewById(R.id.list_datalist)).setAdapter(mAdapter);
	}
	
	private class DataAdapter extends BaseAdapter {

		private int mImageWidth;
		private int mImageHeight;
		private boolean mCheckModeEnable = false;
		private boolean mSingleCheck = false;
		/**
		 * Parallel to mDataList by position; it is replaced with all false on each new list and
		 * each time check mode is turned off.
		 */
		private boolean[] mCheckItems = null;
		private CompoundButton mOldCheckButton = null;
		/**
		 * Every ImageView given a bitmap, kept so clearDataList can release all of them.
		 */
		private HashSet<ImageView> mHashImageView = new HashSet<ImageView>();
		private ThumbnailLoadThread mLoadThread;
		
		private LatterData[] mDataList = new LatterData[0];

		private CompoundButton.OnCheckedChangeListener mCheckClickListener = new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
				
				// The checkbox tag is its cell position, set in getView before setChecked so this
				// listener writes the right flag.
				int index = (Integer)buttonView.getTag();
				
				// In single mode the previously checked box is unchecked and its flag cleared, so
				// at most one flag stays set.
				if (mSingleCheck) {
					if (mOldCheckButton != null) {
						mOldCheckButton.setChecked(false);
						mCheckItems[(Integer)mOldCheckButton.getTag()] = false;
					}
					mOldCheckButton = buttonView;
				}
				
				mCheckItems[index] = isChecked;
			}
		};
		
		public DataAdapter() {
		}
		
		public void setCheckModeEnable(final boolean enable, final boolean single) {
			
			mCheckModeEnable = enable;
			mSingleCheck = single;
			if (!enable) {
				// Turning check mode off forgets all selections; turning it on keeps the current
				// flags.
				mCheckItems = new boolean[mDataList.length];
			}
		}
		public boolean getCheckModeEnable() {
			
			return mCheckModeEnable;
		}
		
		public void setDataList(final LatterData[] dataList) {
			
			mDataList = dataList;
			mCheckItems = new boolean[dataList.length];
			
			// Every thumbnail cell gets the first entry's thumbnail size as its minimum, so this
			// fails on an empty array.
			BitmapFactory.Options options = mDataList[0].getThumbnailSize(ListActivity.this);
			mImageWidth = options.outWidth;
			mImageHeight = options.outHeight;
			
			// Only one loader runs per list: the old one is told to stop before a new one starts.
			if (mLoadThread != null) {
				mLoadThread.finish();
			}
			
			mLoadThread = new ThumbnailLoadThread();
			mLoadThread.start();
		}
		public void clearDataList() {
			
			mDataList = new LatterData[0];
			for (ImageView imageView : mHashImageView) {
				imageView.setImageBitmap(null);
			}
			mHashImageView.clear();
			if (mLoadThread != null) {
				mLoadThread.finish();
			}
			System.gc();
		}
		
		@Override
		public int getCount() {

			return mDataList.length;
		}

		@Override
		public LatterData getItem(final int position) {

			return mDataList[position];
		}

		@Override
		public long getItemId(final int position) {

			return position;
		}
		
		public LatterData[] getCheckItem() {
			
			ArrayList<LatterData> list = new ArrayList<LatterData>();
			// Walks the flag array, for example flags false, true, true give entries 1 and 2 in
			// that order.
			for (int i = 0; i < mCheckItems.length; i++) {
				if (mCheckItems[i]) {
					list.add(mDataList[i]);
				}
			}
			
			return list.toArray(new LatterData[0]);
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			
			if (convertView == null) {

				convertView = getLayoutInflater().inflate(R.layout.list_item, parent, false);
				CheckBox checkBox = (CheckBox)convertView.findViewById(R.id.list_item_checkbox);
				checkBox.setOnCheckedChangeListener(mCheckClickListener);
				
				ImageView imageView = (ImageView)convertView.findViewById(R.id.list_item_imageview);
				// The minimum size is set only when a cell is inflated; recycled cells keep it.
				imageView.setMinimumWidth(mImageWidth);
				imageView.setMinimumHeight(mImageHeight);
			}
			
			LatterData data = getItem(position);
			ImageView imageView = (ImageView)convertView.findViewById(R.id.list_item_imageview);
			convertView.setTag(data);
			// The cell is queued for loading on each bind, and the loader later skips it if the
			// view was rebound to other data.
			mLoadThread.add(position, data, imageView);
			
			if (!mHashImageView.contains(imageView)) {
				mHashImageView.add(imageView);
			}
			
			CheckBox checkBox = (CheckBox)convertView.findViewById(R.id.list_item_checkbox);

			checkBox.setTag(position);
			checkBox.setVisibility(mCheckModeEnable ? View.VISIBLE : View.GONE);
			checkBox.setChecked(mCheckItems[position]);
			
			return convertView;
		}
	}
	
	// サムネイル読み込み（別スレッド）
	private class ThumbnailLoadThread extends Thread {
		
		/**
		 * Two parallel queues, matched by index, of data to load and the view that should show it;
		 * both are guarded by syncObj.
		 */
		private ArrayList<LatterData> mDatas = new ArrayList<LatterData>();
		private ArrayList<ImageView> mImageViews = new ArrayList<ImageView>();
		/**
		 * Starts true so the loop exits at once unless started through the overridden start, which
		 * clears it first.
		 */
		private boolean mFinish = true;
		/**
		 * Created on the thread that builds the loader, the UI thread via setDataList, so posted
		 * bitmaps are applied on the UI thread.
		 */
		private Handler mHandler = new Handler();
		private final Object syncObj = new Object();
		
		public void add(final int position, final LatterData data, final ImageView imageView) {
			
			synchronized (syncObj) {
				// 同じデータが格納されていたら削除
				// (unless it is queued for this same view, which then waits already)
				if (mDatas.contains(data)) {
					// The same entry queued for the same view needs nothing; queued for another
					// view, the old request is removed and the entry is queued again at the end.
					if (mImageViews.get(mDatas.indexOf(data)) == imageView) {
						return;
					}
					int index = mDatas.indexOf(data);
					mDatas.remove(index);
					mImageViews.remove(index);
				}
				
				// The view stays hidden until its bitmap arrives, and its tag marks which data it
				// now wants.
				imageView.setVisibility(View.INVISIBLE);
				imageView.setTag(data);
				mDatas.add(data);
				mImageViews.add(imageView);
			}
			
			// Wakes the worker if it is waiting on this thread's monitor.
			synchronized (this) {
				this.notifyAll();
			}
		}

		@Override
		public void start() {
			
			synchronized (syncObj) {
				mFinish = false;
			}
			super.start();
		}
		
		public void finish() {
			
			synchronized (this) {
				// The flag is set and the notify sent while holding this monitor, the same one run
				// holds from its check to its wait.
				synchronized (syncObj) {
					mFinish = true;
				}
				this.notifyAll();
			}
		}
		
		public boolean isFinish() {
			
			synchronized (syncObj) {
				return mFinish;
			}
		}
		
		@Override
		public void run() {
			
			LatterData tmpData;
			ImageView tmpImageView;

			while (true) {
				try {
					if (isFinish()) {
						break;
					}
					
					// One item is taken and loaded per pass while syncObj is held, so add blocks
					// until that load returns; the loop continues while items remain.
					synchronized (syncObj) {
						tmpData = null;
						tmpImageView = null;
						
						if (mDatas.size() > 0) {
							tmpData = mDatas.remove(0);
							tmpImageView = mImageViews.remove(0);
							loadThmbnail(tmpData, tmpImageView);
						}
						
						if (!mDatas.isEmpty()) {
							continue;
						}
					}
					
					// Checked under this monitor, which finish() holds while it sets the flag and
					// notifies, so its notify cannot come between the check and the wait.
					synchronized (this) {
						if (!isFinish()) {
							this.wait();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		// サムネイル作成
		private void loadThmbnail(final LatterData data, final ImageView imageView) {
			
			final Bitmap bmpTemp;

			// A view whose tag has changed since it was queued was rebound to other data, so its
			// thumbnail is not decoded.
			if (imageView.getTag() == data) {
				bmpTemp = data.getThumbnail(ListActivity.this);
			} else {
				bmpTemp = null;
			}
			
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					
					if (bmpTemp != null) {
						imageView.setImageBitmap(bmpTemp);
						imageView.setVisibility(View.VISIBLE);
					}
					
					// Each posted result also wakes the worker, even when no bitmap was made.
					synchronized (ThumbnailLoadThread.this) {
						ThumbnailLoadThread.this.notifyAll();
					}
				}
			});
		}
	}
}
